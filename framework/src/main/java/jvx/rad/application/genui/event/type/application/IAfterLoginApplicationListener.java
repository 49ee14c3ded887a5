package jvx.rad.application.genui.event.type.application;

import jvx.rad.application.genui.RemoteApplication;

/**
 * The listener that is notified after a user logged in to a {@link RemoteApplication}.
 */
public interface IAfterLoginApplicationListener
{
	/**
	 * Called after the login.
	 *
	 * @param pApplication the application
	 * @throws Throwable if the listener fails
	 */
	public void afterLogin(RemoteApplication pApplication) throws Throwable;
}
