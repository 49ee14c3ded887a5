package com.obnodor.visionx;

import com.obnodor.util.ObjectCache;

/**
 * A {@link AnonymousException} that refers to the setup.
 */
public class SetupException extends AnonymousException
{
	/**
	 * Creates a new {@link SetupException}.
	 * 
	 * @param pMessage
	 *          additional message for the {@link SetupException}.
	 */
	public SetupException(String pMessage)
	{
		// The cache key of a Boolean.TRUE entry, valid for 30 minutes, is passed as the third
		// argument.
		super(pMessage, "com.obnodor.visionx.Setup", (String)ObjectCache.put(Boolean.TRUE, 30 * 60 * 1000));
	}
}
