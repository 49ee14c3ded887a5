/*
 * Sends a CHANGED message carrying the component name (normalized by toClassName), its new value
 * and a boolean flag to the Eclipse plugin when run. A failed send is only logged at debug level.
 */
package com.obnodor.visionx.eplug;

import com.obnodor.util.net.ProtocolException;

class ChangedFlagNotifier implements Runnable {

	final String name;
	final String value;
	final boolean flag;
	final EPlugConnector connector;

	ChangedFlagNotifier(EPlugConnector connector, String name, String value, boolean flag) {
		this.connector = connector;
		this.name = name;
		this.value = value;
		this.flag = flag;
	}

	public void run() {
		try {
			connector.send(new Object[] { "CHANGED", connector.toClassName(name), value,
					flag });
		} catch (ProtocolException e) {
			connector.log.debug("Sending the CHANGED notifier failed.", e);
		}
	}

}
