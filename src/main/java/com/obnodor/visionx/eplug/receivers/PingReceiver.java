/*
 * Answers a plain string PING request with PONG and marks it handled. Any other request, including
 * Object[] commands, gets null.
 */
package com.obnodor.visionx.eplug.receivers;

import com.obnodor.util.net.IReceiver;
import com.obnodor.util.net.Request;

/**
 * The {@link PingReceiver} responds to a {@code "PING"} request.<br>
 * It returns the value {@code "PONG"}.
 */
public class PingReceiver implements IReceiver {
	
	/**
    * {@inheritDoc}
    */
	@Override
	public Object receive(Request request) {
		if ("PING".equals(request.getObject())) {
			request.handle();
			return "PONG";
		}
		return null;
	}

}	// PingReceiver
