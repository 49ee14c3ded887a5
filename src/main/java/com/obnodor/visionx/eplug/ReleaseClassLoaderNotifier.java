/*
 * Sends RELEASECLASSLOADER with the module name normalized by toClassName. EPlugConnector runs it
 * either directly or in another thread, and a failed send is shown via ExceptionHandler.
 */
package com.obnodor.visionx.eplug;

import com.obnodor.util.net.ProtocolException;

import jvx.rad.util.ExceptionHandler;

class ReleaseClassLoaderNotifier implements Runnable {

	final String className;
	final EPlugConnector connector;

	ReleaseClassLoaderNotifier(EPlugConnector connector, String className) {
		this.connector = connector;
		this.className = className;
	}

	public void run() {
		try {
			connector.send(new Object[] { "RELEASECLASSLOADER",
					connector.toClassName(className) });
		} catch (ProtocolException e) {
			ExceptionHandler.show(e);
		}
	}

}
