package com.obnodor.rad.remote;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * An <code>ISerializer</code> writes objects to and reads objects from a stream, one after another.
 */
public interface ISerializer
{
	/**
	 * Reads the next object.
	 * 
	 * @param pIn the stream
	 * @return the object
	 * @throws Exception if reading fails
	 */
	public Object read(DataInputStream pIn) throws Exception;
	
	/**
	 * Writes an object.
	 * 
	 * @param pOut the stream
	 * @param pObject the object
	 * @throws Exception if writing fails
	 */
	public void write(DataOutputStream pOut, Object pObject) throws Exception;
	
}	// ISerializer
