package com.obnodor.visionx;

/**
 * The <code>TrialExpiredException</code> is thrown if the trial period is over.
 */
public class TrialExpiredException extends AnonymousException
{

	public TrialExpiredException(String pMessageKey)
	{
		super(pMessageKey);
	}

}	// TrialExpiredException
