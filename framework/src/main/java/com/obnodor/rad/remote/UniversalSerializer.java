/*
 * Serializes objects for the remote protocol with Java serialization, framing each object as a
 * four-byte length followed by its bytes. The framing lets a reader take exactly one object and
 * leave the rest of the stream unread. write buffers the serialized form first because the length
 * must come before the bytes. read resolves classes with the thread's context class loader before
 * the default lookup.
 */
package com.obnodor.rad.remote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * The <code>UniversalSerializer</code> writes each object as its length followed by its Java
 * serialization, so several objects can follow each other in one stream. <code>null</code> is
 * written as the length <code>-1</code>. Classes are resolved with the context class loader.
 */
public class UniversalSerializer implements ISerializer
{
	/**
	 * Creates a new <code>UniversalSerializer</code>.
	 */
	public UniversalSerializer()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object read(DataInputStream pIn) throws Exception
	{
		int iLength = pIn.readInt();
		
		// Any negative length, which write produces only as -1, means null.
		if (iLength < 0)
		{
			return null;
		}
		
		byte[] byData = new byte[iLength];
		
		// Blocks until exactly iLength bytes are read, and throws EOFException if the stream ends
		// first.
		pIn.readFully(byData);
		
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(byData))
		{
			/**
			 * Resolves the class with the context class loader first.
			 * 
			 * @param pDesc the class description
			 * @return the class
			 * @throws IOException if reading fails
			 * @throws ClassNotFoundException if the class is unknown
			 */
			@Override
			protected Class<?> resolveClass(ObjectStreamClass pDesc) throws IOException, ClassNotFoundException
			{
				// Trying the context class loader first can find classes that the default lookup
				// in resolveClass would not. If the class is not found there, the default lookup
				// is used.
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				
				if (loader != null)
				{
					try
					{
						return Class.forName(pDesc.getName(), false, loader);
					}
					catch (ClassNotFoundException cnfe)
					{
						//try the default
					}
				}
				
				return super.resolveClass(pDesc);
			}
		};
		
		try
		{
			return ois.readObject();
		}
		finally
		{
			ois.close();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void write(DataOutputStream pOut, Object pObject) throws Exception
	{
		if (pObject == null)
		{
			pOut.writeInt(-1);
			
			return;
		}
		
		// The check comes before anything is written, so a failed write leaves no half-written
		// length in the stream.
		if (!(pObject instanceof Serializable))
		{
			throw new NotSerializableException(pObject.getClass().getName());
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		
		oos.writeObject(pObject);
		// Closing flushes the object stream's block data into baos, so size() below counts every
		// byte.
		oos.close();
		
		// An object that serializes to 57 bytes is written as the int 57 and then those 57 bytes,
		// 61 bytes in all.
		pOut.writeInt(baos.size());
		baos.writeTo(pOut);
		pOut.flush();
	}
	
}	// UniversalSerializer
