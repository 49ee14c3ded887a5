/*
 * A SilentAbortException subtype carrying only a message, thrown to stop a work screen from
 * closing; callers can recognise it by its type.
 */
package com.obnodor.apps.projx.screens;

import jvx.rad.util.SilentAbortException;

/**
 * The <code>CancelCloseException</code> cancels the close of a work screen without showing an
 * error, for example while the user is asked whether to save the changes.
 */
public class CancelCloseException extends SilentAbortException
{
	/**
	 * Creates a new instance of <code>CancelCloseException</code>.
	 * 
	 * @param pMessage the message
	 */
	public CancelCloseException(String pMessage)
	{
		// The message is passed unchanged to the superclass.
		super(pMessage);
	}

}	// CancelCloseException
