/*
 * Unwraps an authentication error so that the client sees the SecurityException inside its cause
 * chain. The one static helper walks the causes one by one. If it finds no SecurityException, it
 * returns the error it was given, unchanged.
 */
package com.obnodor.rad.server.security;

/**
 * The <code>AbstractSecurity</code> holds the helpers of the security classes.
 */
public abstract class AbstractSecurity
{
	/**
	 * Prepares an error of the authentication for the client: the {@link SecurityException} in the
	 * cause chain is the reason the user has to see, so it is returned instead of the wrapping errors.
	 * 
	 * @param pThrowable the error
	 * @param pSearchCauses <code>true</code> to search the whole cause chain, <code>false</code> to
	 *                      check only the error itself
	 * @return the security exception of the chain, or <code>pThrowable</code> if there is none
	 */
	public static Throwable prepareException(Throwable pThrowable, boolean pSearchCauses)
	{
		Throwable th = pThrowable;
		
		while (th != null)
		{
			if (th instanceof SecurityException)
			{
				return th;
			}
			
			// The walk stops after the first error when pSearchCauses is false, and also at a
			// cause that refers to itself, which would otherwise loop forever; a null cause ends
			// the loop through its condition.
			if (!pSearchCauses || th.getCause() == th)
			{
				break;
			}
			
			th = th.getCause();
		}
		
		return pThrowable;
	}
	
}	// AbstractSecurity
