package com.obnodor.rad.server.http.rest;

import com.obnodor.rad.ui.web.impl.IPushHandler;

/**
 * Push interface for the mobile JVx.
 */
public interface IMobilePushHandler extends IPushHandler
{
	/**
	 * Pushes a dispose notification. Disposes either the whole MobileLauncher or the current MobileDesktop.
	 */
    public void pushDispose();
    
}
// EOF
