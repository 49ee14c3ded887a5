package jvx.rad.application.genui.event.type.application;

import jvx.rad.application.genui.RemoteApplication;

/**
 * The listener that is notified after a user logged out of a {@link RemoteApplication}.
 */
public interface IAfterLogoutApplicationListener
{
	/**
	 * Called after the logout.
	 *
	 * @param pApplication the application
	 * @throws Throwable if the listener fails
	 */
	public void afterLogout(RemoteApplication pApplication) throws Throwable;
}
