/*
 * Builds the five-element SELECT message: the command, the application name via toClassName, then
 * first, second and third unchanged. EPlugConnector fills these with work screen, component and
 * select mode. Errors go to ExceptionHandler.
 */
package com.obnodor.visionx.eplug;

import com.obnodor.util.net.ProtocolException;

import jvx.rad.util.ExceptionHandler;

class SelectWithArgNotifier implements Runnable {

	final String name;
	final String first;
	final String second;
	final String third;
	final EPlugConnector connector;

	SelectWithArgNotifier(EPlugConnector connector, String name, String first, String second, String third) {
		this.connector = connector;
		this.name = name;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public void run() {
		try {
			connector.send(new Object[] { "SELECT", connector.toClassName(name),
					first, second, third });
		} catch (ProtocolException e) {
			ExceptionHandler.show(e);
		}
	}
	
}
