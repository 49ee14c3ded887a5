package com.obnodor.visionx;

import com.obnodor.rad.server.GenericBean;
import com.obnodor.util.FileWatchdog;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.persist.AddOnStorage;
import com.obnodor.visionx.server.LicenseObserver;

/**
 * Application bean of VisionX. Starts the license observer and the startup threads.
 * 
 */
public class Application extends GenericBean
{


	
	
	/**
	 * Creates a new instance of <code>Application</code>.
	 */
	public Application()
	{
		// only for this class, not for subclasses
	
		if (getClass() == Application.class)
		{
			// Startup work runs only for this exact class, so subclasses skip it.
			FileWatchdog.setEnabled(false);
			
			// A failing license observer is logged and does not stop the bean from being created.
			startLicenseObserver();
			
			startFirstStartupThread();
			startSecondStartupThread();
	    	
	    	// Add-ons are checked after the first two threads are started and before the third
	    	// one.
	    	AddOnStorage.checkAddOns();
	    
	    	startThirdStartupThread();
		}
	}

	/**
	 * Starts the license observer.
	 */
	private void startLicenseObserver()
	{
		try
		{
			LicenseObserver.startup();
		}
		catch (Throwable th)
		{
			LoggerFactory.getInstance(LicenseObserver.class).error(th);
		}
	}
	
	/**
	 * Starts apps manager.
	 */
	private void startFirstStartupThread()
	{
		// Each thread runs in the background, so the constructor does not wait for it.
		new AppManagerStartThread(this).start();
	}
	
	/**
	 * Starts compiler warm up thread.
	 */
	private void startSecondStartupThread()
	{
		new CompilerWarmupThread(this).start();
	}

	/**
	 * Starts unhide files thread.
	 */
	private void startThirdStartupThread()
	{
		new UnhideFilesThread(this).start();
	}

}
