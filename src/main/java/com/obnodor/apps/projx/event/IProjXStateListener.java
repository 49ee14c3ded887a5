package com.obnodor.apps.projx.event;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.Maintenance;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;

import jvx.rad.ui.container.IDesktopPanel;

/**
 * This listener is an internal listener that is used to 
 * handle the states of a running ProjX application.
 */
public interface IProjXStateListener
{
	/**
	 * Called to set up the init of the application.
	 */
	public void initSetup(ProjX pProjX);	
	
	/**
	 * Called before init of the application is started.
	 */
	public void beforeInit(ProjX pProjX);

	/**
	 * Called to initialize the work screen manager.
	 */
	public void initWorkScreenManager(ProjX pProjX);
	
	/**
	 * Called after init of the application.
	 */
	public void afterInit(ProjX pProjX);

	/**
	 * Called before desktop is shown.
	 */
	public void beforeDesktop(ProjX pProjX);

	/**
	 * Called after desktop is shown.
	 */
	public void afterDesktop(ProjX pProjX, IDesktopPanel pDesktopPane);

	/**
	 * Called before menu is shown.
	 */
	public void beforeMenu(ProjX pProjX);

	/**
	 * Called after menu is shown.
	 */
	public void afterMenu(ProjX pProjX, Menu pMenu);
	
	/**
	 * Called before the login is visible
	 */
	public void beforeLogin(ProjX pProjX);
	
	/**
	 * Called after the login is visible
	 */
	public void afterLogin(ProjX pProjX, ILogin pLogin);
	
	/**
	 * Called before the maintenance is visible
	 */
	public void beforeMaintenance(ProjX pProjX);
	
	/**
	 * Called after the maintenance is visible
	 */
	public void afterMaintenance(ProjX pProjX, Maintenance pMaintenance);
}
