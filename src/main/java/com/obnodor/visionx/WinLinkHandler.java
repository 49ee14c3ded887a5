package com.obnodor.visionx;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.WString;

/**
 * Special handling for windows lnk files to differentiate the tool bar icon and the launcher icon.
 */
@SuppressWarnings("nls")
public final class WinLinkHandler 
{
    /**
     * Register the lib "shell32.dll" so they can be accessed via native.
     */
    static
    {
    	// Binds the native methods declared in this class to shell32.dll when the class is loaded.
    	Native.register("shell32");
    }

    /**
     * No instance allowed.
     */
    private WinLinkHandler()
    {
    }

    /**
     * Get the native command to set app id.
     *
     * @param appId the id of the application
     * @return 0 if all was successful
     */
    private static native NativeLong SetCurrentProcessExplicitAppUserModelID(WString appId);

    /**
     * Set the current app id. This will set the current process id so that the correct icon can be used. This has to be done at the earliest start of the application.
     *
     * @param appId the app id
     */
    public static void setCurrentProcessExplicitAppUserModelID(String appId)
    {
    	NativeLong nl = SetCurrentProcessExplicitAppUserModelID(new WString(appId));
    	
    	// The native call returns an HRESULT; 0 means success, and any other value is treated as a
    	// failure.
    	if (nl.longValue() != 0)
    	{
    		throw (new RuntimeException("Unable to set current process explicit AppUserModelID to: " + appId));
    	}
    }
}
