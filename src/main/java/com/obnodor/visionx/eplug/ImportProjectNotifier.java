/*
 * Sends IMPORTPROJECT with the unchanged project name to the Eclipse plugin when run. Unlike the
 * CHANGED notifiers, a failure is shown to the user via ExceptionHandler.
 */
package com.obnodor.visionx.eplug;

import com.obnodor.util.net.ProtocolException;

import jvx.rad.util.ExceptionHandler;

class ImportProjectNotifier implements Runnable {

	final String projectName;
	final EPlugConnector connector;

	ImportProjectNotifier(EPlugConnector connector, String projectName) {
		this.connector = connector;
		this.projectName = projectName;
	}

	public void run() {
		try {
			connector.send(new Object[] { "IMPORTPROJECT", projectName });
		} catch (ProtocolException e) {
			ExceptionHandler.show(e);
		}
	}

}
