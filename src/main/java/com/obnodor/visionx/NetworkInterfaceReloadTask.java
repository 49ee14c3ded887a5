package com.obnodor.visionx;

/**
 * The {@link NetworkInterfaceReloadTask} reloads the network interfaces.
 */
class NetworkInterfaceReloadTask implements Runnable
{
	/**
	 * The parent application.
	 */
	private final VisionX app;
	
	/**
	 * Create new {@link NetworkInterfaceReloadTask}.
	 * 
	 * @param pApp the VisionX instance
	 */
	NetworkInterfaceReloadTask(VisionX pApp)
	{
		app = pApp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		// The reload itself lives in VisionX; this task only lets it run as a Runnable, for
		// example on a separate thread.
		app.doReloadNetworkInterfaces();
	}
}
