/*
 * Defers the work screen selection of a SELECT request until the freshly started application has
 * logged in.
 */
package com.obnodor.visionx.eplug.receivers;

import com.obnodor.apps.projx.ProjX;

import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.application.genui.event.type.application.IAfterLoginApplicationListener;

/**
 * Supporting class for {@link SelectReceiver#doOpenWorkScreen()}.
 */
class AfterLoginListener implements IAfterLoginApplicationListener {
	
	final ProjX projx;
	final SelectReceiver receiver;

	/**
	 * Constructor
	 * 
	 * @param sr the select receiver
	 * @param projx the Application <code>ProjX</code>
	 */
	AfterLoginListener(SelectReceiver sr, ProjX projx) {
		receiver = sr;
		this.projx = projx;
	}

	public void afterLogin(RemoteApplication application) {
		// Reads the receiver's fields at login time, so values from a later SELECT replace those
		// of the request that registered this listener.
		receiver.selectWorkScreen(receiver.workScreenName, receiver.fieldName, receiver.className);
		// Removes itself after the first login, so the selection is not repeated on later logins
		// of the same application.
		projx.eventAfterLogin().removeListener(this);
	}
	
}
