/*
 * Routes the macOS Quit menu command into the launcher's own close handling instead of letting the
 * system end the process. Creating one instance is all the setup needed, because the constructor
 * registers it at the desktop; after that every quit request arrives in handleQuitRequestWith,
 * which refuses the system quit and calls close on the stored launcher.
 */
package com.obnodor.visionx.apple;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.desktop.QuitStrategy;

import com.obnodor.visionx.DesktopLauncher;

/**
 * The {@link MacHandler} connects VisionX with the application menu of macOS: <i>Quit</i> closes
 * the VisionX window the normal way (with its close handling) instead of ending the process at
 * once.
 */
public final class MacHandler implements QuitHandler
{
	/** the launcher. */
	private final DesktopLauncher launcher;
	
	/**
	 * Creates a new {@link MacHandler} and registers it at the desktop.
	 * 
	 * @param pLauncher the desktop launcher
	 * @throws UnsupportedOperationException if the desktop has no application menu support
	 */
	public MacHandler(DesktopLauncher pLauncher)
	{
		launcher = pLauncher;
		
		Desktop desktop = Desktop.getDesktop();
		
		// The quit strategy is set only where the platform supports it, while setQuitHandler below
		// runs either way.
		if (desktop.isSupported(Desktop.Action.APP_QUIT_STRATEGY))
		{
			desktop.setQuitStrategy(QuitStrategy.CLOSE_ALL_WINDOWS);
		}
		
		desktop.setQuitHandler(this);
	}
	
	/**
	 * Closes VisionX; the quit itself is cancelled, because closing the window ends the process.
	 * 
	 * @param pEvent the quit event
	 * @param pResponse the response to the system
	 */
	@Override
	public void handleQuitRequestWith(QuitEvent pEvent, QuitResponse pResponse)
	{
		// Cancelling first keeps the system from ending the process itself, so shutdown takes only
		// the launcher's close path.
		pResponse.cancelQuit();
		
		launcher.close();
	}
	
}	// MacHandler
