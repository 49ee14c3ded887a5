/*
 * Sends SELECT with the application name converted by toClassName, followed by the work screen and
 * component names unchanged. Send errors are shown to the user through ExceptionHandler.
 */
package com.obnodor.visionx.eplug;

import com.obnodor.util.net.ProtocolException;

import jvx.rad.util.ExceptionHandler;

class SelectNotifier implements Runnable {

	final String name;
	final String first;
	final String second;
	final EPlugConnector connector;

	SelectNotifier(EPlugConnector connector, String name, String first, String second) {
		this.connector = connector;
		this.name = name;
		this.first = first;
		this.second = second;
	}

	public void run() {
		try {
			connector.send(new Object[] { "SELECT", connector.toClassName(name),
					first, second });
		} catch (ProtocolException e) {
			ExceptionHandler.show(e);
		}
	}

}
