/*
 * Answers a plain string VERSION request with the fixed string 3.0 and marks it handled; all other
 * requests get null.
 */
package com.obnodor.visionx.eplug.receivers;

import com.obnodor.util.net.IReceiver;
import com.obnodor.util.net.Request;

/**
 * The {@link VersionReceiver} responds to the {@code "VERSION"} request.<br>
 * The returned value is the supported version.
 */
public class VersionReceiver implements IReceiver
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object receive(Request request) 
	{
		if ("VERSION".equals(request.getObject())) 
		{
			request.handle();
			
			return "3.0";
		}
		return null;
	}

} // VersionReceiver
