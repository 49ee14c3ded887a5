/*
 * Hooks into the application's lifecycle callbacks and changes only the steps that legacy mode
 * needs, leaving every other callback empty. Once the work screen manager is initialised it is
 * switched on, so work screens open in internal frames. When the desktop has been created it gets
 * the legacy desktop style. Once the menu is built, its menu bar and tool bar are made visible.
 * Every step checks its object for null first, so a callback without a desktop, menu or manager
 * does nothing.
 */
package com.obnodor.apps.vaadin.web;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.Maintenance;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.IProjXStateListener;

import jvx.rad.ui.Style;
import jvx.rad.ui.container.IDesktopPanel;

/**
 * The <code>LegacyProjXStateListener</code> gives a web application in legacy mode the desktop
 * look: the desktop gets the style <code>legacydesktop</code>, and menu bar and tool bar are shown.
 * The other states need no change in legacy mode.
 */
public class LegacyProjXStateListener implements IProjXStateListener
{
	/** the style of the legacy desktop. */
	public static final String STYLE_DESKTOP = "legacydesktop";

	/**
	 * Nothing to set up for legacy mode.
	 *
	 * @param pProjX the application
	 */
	public void initSetup(ProjX pProjX)
	{
		// the web setup already selected the legacy classes
	}

	/**
	 * Nothing to do before the init in legacy mode.
	 *
	 * @param pProjX the application
	 */
	public void beforeInit(ProjX pProjX)
	{
		// no change for legacy mode
	}

	/**
	 * Enables the work screen manager, that shows the screens in internal frames.
	 *
	 * @param pProjX the application
	 */
	public void initWorkScreenManager(ProjX pProjX)
	{
		// Some applications have no work screen manager, so the null check stops enabling from
		// failing; in that case screens are not managed at all.
		if (pProjX.getWorkScreenManager() != null)
		{
			pProjX.getWorkScreenManager().setEnabled(true);
		}
	}

	/**
	 * Nothing to do after the init in legacy mode.
	 *
	 * @param pProjX the application
	 */
	public void afterInit(ProjX pProjX)
	{
		// no change for legacy mode
	}

	/**
	 * Nothing to do before the desktop is shown.
	 *
	 * @param pProjX the application
	 */
	public void beforeDesktop(ProjX pProjX)
	{
		// no change for legacy mode
	}

	/**
	 * Gives the desktop the legacy style.
	 *
	 * @param pProjX the application
	 * @param pDesktopPane the desktop
	 */
	public void afterDesktop(ProjX pProjX, IDesktopPanel pDesktopPane)
	{
		if (pDesktopPane != null)
		{
			// The style name is added next to any styles the desktop already has, so style sheets
			// can select the desktop by this name without removing other styles.
			Style.addStyleNames(pDesktopPane, STYLE_DESKTOP);
		}
	}

	/**
	 * Nothing to do before the menu is shown.
	 *
	 * @param pProjX the application
	 */
	public void beforeMenu(ProjX pProjX)
	{
		// no change for legacy mode
	}

	/**
	 * Shows menu bar and tool bar of the menu.
	 *
	 * @param pProjX the application
	 * @param pMenu the menu
	 */
	public void afterMenu(ProjX pProjX, Menu pMenu)
	{
		// Both bars are forced visible on every call, so any earlier hiding of them by the menu is
		// undone once the menu has been built.
		if (pMenu != null)
		{
			pMenu.setMenuBarVisible(true);
			pMenu.setToolBarVisible(true);
		}
	}

	/**
	 * Nothing to do before the login is shown.
	 *
	 * @param pProjX the application
	 */
	public void beforeLogin(ProjX pProjX)
	{
		// no change for legacy mode
	}

	/**
	 * Nothing to do after the login is shown.
	 *
	 * @param pProjX the application
	 * @param pLogin the login
	 */
	public void afterLogin(ProjX pProjX, ILogin pLogin)
	{
		// no change for legacy mode
	}

	/**
	 * Nothing to do before the maintenance is shown.
	 *
	 * @param pProjX the application
	 */
	public void beforeMaintenance(ProjX pProjX)
	{
		// no change for legacy mode
	}

	/**
	 * Nothing to do after the maintenance is shown.
	 *
	 * @param pProjX the application
	 * @param pMaintenance the maintenance
	 */
	public void afterMaintenance(ProjX pProjX, Maintenance pMaintenance)
	{
		// no change for legacy mode
	}

}	// LegacyProjXStateListener
