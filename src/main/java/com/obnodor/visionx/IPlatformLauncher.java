package com.obnodor.visionx;

import com.obnodor.rad.ui.swing.impl.SwingApplication;

/**
 * The interface <code>IPlatformLauncher</code> is implemented by launchers to
 * call some platform dependent functions of the launcher.
 */
public interface IPlatformLauncher 
{
	/**
	 * Gets the application for an embedded test run.
	 * 
	 * @return the application or <code>null</code> if no application is available
	 */
    public SwingApplication getEmbeddedApplication();
    
    /**
     * Closes the currently embedded application.
     */
    public void closeEmbeddedApplication();
}	// IPlatformLauncher
