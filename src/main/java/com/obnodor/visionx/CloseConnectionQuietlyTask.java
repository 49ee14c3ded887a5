/*
 * Closes the controller's Marketplace connection on a background thread after loading was
 * cancelled, logging any failure only at debug level. It reads controller.masterConnection once
 * and closes that object. It clears the field only if it still holds the same connection, then
 * always restores the proxy settings.
 */
package com.obnodor.visionx;

import com.obnodor.util.log.LoggerFactory;

import jvx.rad.remote.MasterConnection;

/**
 * The {@link CloseConnectionQuietlyTask} closes the Marketplace connection of a
 * {@link MarketplaceController} after cancelled loading, in a background thread. Errors are only
 * logged for debugging, because the user cancelled.
 */
final class CloseConnectionQuietlyTask implements Runnable
{
	/** the controller. */
	private final MarketplaceController controller;
	
	/**
	 * Creates a new {@link CloseConnectionQuietlyTask}.
	 * 
	 * @param pController the Marketplace controller
	 */
	CloseConnectionQuietlyTask(MarketplaceController pController)
	{
		controller = pController;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		// The field is read once so that the close call and the identity check below refer to the
		// same connection.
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
			LoggerFactory.getInstance(CloseConnectionQuietlyTask.class).debug(th);
		}
		finally
		{
			// The field is cleared only if it still holds the closed object, so a connection
			// stored meanwhile by another task is kept.
			if (controller.masterConnection == connection)
			{
				controller.masterConnection = null;
			}
			
			// This runs in finally, so the proxy settings are restored even when there was no
			// connection or close failed.
			controller.restoreProxySettings();
		}
	}
	
}	// CloseConnectionQuietlyTask
