/*
 * Unchecked; it carries both a message meant for the user and the underlying cause, so callers
 * need not declare it.
 */
package com.obnodor.rad.application;

/**
 * The <code>ClientException</code> reports an error of the client that the user can fix (e.g. an
 * invalid file); its message is meant for the user.
 */
public class ClientException extends RuntimeException
{
	/**
	 * Creates a new <code>ClientException</code>.
	 *
	 * @param pMessage the message for the user
	 * @param pCause the cause
	 */
	public ClientException(String pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}
}
