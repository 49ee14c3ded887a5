/*
 * Closes the controller's Marketplace connection on a background thread. Failures are reported
 * through the application's error handling. It then clears the shared field if it still holds that
 * connection and restores the proxy settings.
 */
package com.obnodor.visionx;

import jvx.rad.remote.MasterConnection;

/**
 * The {@link CloseConnectionTask} closes the Marketplace connection of a
 * {@link MarketplaceController} in a background thread and restores the proxy settings. Errors
 * are logged.
 */
final class CloseConnectionTask implements Runnable
{
	/** the controller. */
	private final MarketplaceController controller;
	
	/**
	 * Creates a new {@link CloseConnectionTask}.
	 * 
	 * @param pController the Marketplace controller
	 */
	CloseConnectionTask(MarketplaceController pController)
	{
		controller = pController;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		MasterConnection connection = controller.masterConnection;
		
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (Throwable th)
		{
			// Unlike the quiet variant, a close failure is reported to the user through the
			// application.
			controller.app.error(th);
		}
		finally
		{
			// The field is reset only if no other task has replaced the connection during close.
			if (controller.masterConnection == connection)
			{
				controller.masterConnection = null;
			}
			
			controller.restoreProxySettings();
		}
	}
	
}	// CloseConnectionTask
