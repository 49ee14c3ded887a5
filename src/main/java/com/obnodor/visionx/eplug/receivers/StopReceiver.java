/*
 * Answers a plain string STOP request by stopping the EPlugConnector of this VisionX, both client
 * and server, and replying OK. It is the receiving end of stopOtherInstance called by another
 * VisionX instance.
 */
package com.obnodor.visionx.eplug.receivers;

import com.obnodor.util.net.IReceiver;
import com.obnodor.util.net.Request;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.eplug.EPlugConnector;

/**
 * The {@link StopReceiver} responds to the {@code "STOP"} request.<br>
 * It stops the communication between the eplug and VisionX.
 */
public class StopReceiver implements IReceiver {

    /** Reference to the VisionX application to which the {@link EPlugConnector} is connected to. */
	private VisionX visionX;

	/**
	 * Constructor.
	 * 
	 * @param visionX the instance of VisionX.
	 */
	public StopReceiver(VisionX visionX) {
		this.visionX = visionX;
	}

	/**
    * {@inheritDoc}
    */
	@Override
	public Object receive(Request request) {
		if ("STOP".equals(request.getObject())) {
			request.handle();
			EPlugConnector ecc = visionX.getEPlugConnector();
			if (ecc != null) {
				// OK is returned even when no connector exists, so the requesting instance goes on
				// to retry starting its server.
				ecc.stop();
			}
			return "OK";
		}
		return null;
	}

}
