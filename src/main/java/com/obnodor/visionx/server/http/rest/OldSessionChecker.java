/*
 * Listener that registers for the application's after-login event, but only when its relaunch
 * state lists screens. On the first login it unregisters itself. If the logged-in user equals the
 * stored user, it opens each listed screen that is not open yet. Without a screen list it never
 * registers and does nothing.
 */
package com.obnodor.visionx.server.http.rest;

import java.util.List;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.util.type.StringUtil;

import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.application.genui.event.type.application.IAfterLoginApplicationListener;

/**
 * The {@link OldSessionChecker} restores the work screens of a relaunched preview: when the user of
 * the old session logs in again, the screens that were open in the old session are opened again.
 * The relaunch state holds the user name (index 0), a label (index 1) and the class names of the
 * open screens, separated by <code>;</code> (index 2).
 */
final class OldSessionChecker implements IAfterLoginApplicationListener
{
	/** the relaunch state of the old session. */
	private final Object[] relaunchState;
	
	/**
	 * Creates a new {@link OldSessionChecker} and waits for the login of the application.
	 * 
	 * @param pApplication the relaunched application
	 * @param pRelaunchState the state of the old session
	 */
	OldSessionChecker(ProjX pApplication, Object[] pRelaunchState)
	{
		relaunchState = pRelaunchState;
		
		// Needs at least three entries and a non-empty screen list; otherwise nothing is
		// registered.
		if (relaunchState != null && relaunchState.length > 2 && !StringUtil.isEmpty((String)relaunchState[2]))
		{
			pApplication.eventAfterLogin().addListener(this);
		}
	}
	
	/**
	 * Opens the screens of the old session, if the same user logged in.
	 * 
	 * @param pApplication the application
	 * @throws Throwable if a screen can not be opened
	 */
	@Override
	public void afterLogin(RemoteApplication pApplication) throws Throwable
	{
		// The listener is removed first, so the restore runs for the first login only, even when a
		// different user logs in.
		pApplication.eventAfterLogin().removeListener(this);
		
		ProjX projX = (ProjX)pApplication;
		
		// A missing connection yields no user, and then no screens are opened.
		String sUser = pApplication.getConnection() == null ? null : pApplication.getConnection().getUserName();
		
		if (sUser != null && sUser.equals(relaunchState[0]))
		{
			// For example, "a.ScreenA;b.ScreenB" gives two class names, which are opened in that
			// order.
			List<String> screens = StringUtil.separateList((String)relaunchState[2], ";", false);
			
			for (String screen : screens)
			{
				// Screens that are already open are skipped, so none is opened twice.
				if (!projX.isOpen(screen))
				{
					projX.openWorkScreen(screen);
				}
			}
		}
	}
	
}	// OldSessionChecker
