package com.obnodor.rad.server.http.rest;

/**
 * An {@link IncompatibleVersionException} occurs if the version of the project is incompatible.
 * 
 */
public class IncompatibleVersionException extends RuntimeException
{

    /**
     * Creates a {@link IncompatibleVersionException}.
     * 
     * @param pMessage the exception message
     * @see RuntimeException#RuntimeException(String)
     */
	public IncompatibleVersionException(final String pMessage) 
	{
		// Unchecked, so callers need not declare it; it carries only the message.
		super(pMessage);
	}

}
