/*
 * Sends a CHANGED message with the component name, converted by toClassName, and its new value to
 * the Eclipse plugin when run. Send failures are logged at debug level and swallowed.
 */
package com.obnodor.visionx.eplug;

import com.obnodor.util.net.ProtocolException;

class ChangedNotifier implements Runnable {

	final String name;
	final String value;
	final EPlugConnector connector;

	ChangedNotifier(EPlugConnector connector, String name, String value) {
		this.connector = connector;
		this.name = name;
		this.value = value;
	}

	public void run() {
		try {
			connector.send(new Object[] { "CHANGED", connector.toClassName(name), value });
		} catch (ProtocolException e) {
			connector.log.debug("Sending the CHANGED notifier failed.", e);
		}
	}

}
