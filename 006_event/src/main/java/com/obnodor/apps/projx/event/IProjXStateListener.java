package com.obnodor.apps.projx.event;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.Maintenance;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;

import javax.rad.ui.container.IDesktopPanel;

/**
 * The {@link IProjXStateListener} informs the listener about the init state of the ProjX
 * application.
 */
public interface IProjXStateListener
{
	/**
	 * Called directly after the setup is done.
	 * 
	 * @param pProjX the Application
	 */
	public void initSetup(ProjX pProjX);
	
	/**
	 * Called directly before the init method is called.
	 * 
	 * @param pProjX the Application
	 */
	public void beforeInit(ProjX pProjX);
	
	/**
	 * Called when the work screen manager is initialized.
	 * 
	 * @param pProjX the Application
	 */
	public void initWorkScreenManager(ProjX pProjX);
	
	/**
	 * Called directly after the init method is called.
	 * 
	 * @param pProjX the Application
	 */
	public void afterInit(ProjX pProjX);
	
	/**
	 * Called before the desktop is run.
	 * 
	 * @param pProjX the Application
	 */
	public void beforeDesktop(ProjX pProjX);
	
	/**
	 * Called after the desktop is run.
	 * 
	 * @param pProjX the Application
	 * @param pDesktopPanel the desktop after run
	 */
	public void afterDesktop(ProjX pProjX, IDesktopPanel pDesktopPanel);
	
	/**
	 * Called directly before the menu is run.
	 * 
	 * @param pProjX the Application
	 */
	public void beforeMenu(ProjX pProjX);
	
	/**
	 * Called directly after the menu is run.
	 * 
	 * @param pProjX the Application
	 * @param pMenu the menu after it is displayed
	 */
	public void afterMenu(ProjX pProjX, Menu pMenu);
	
	/**
	 * Called before the login is triggered.
	 * 
	 * @param pProjX the Application
	 */
	public void beforeLogin(ProjX pProjX);
	
	/**
	 * Called after the login.
	 * 
	 * @param pProjX the Application
	 * @param pLogin the login screen
	 */
	public void afterLogin(ProjX pProjX, ILogin pLogin);
	
	/**
	 * Called before the maintenance panel is triggered.
	 * 
	 * @param pProjX the Application
	 */
	public void beforeMaintenance(ProjX pProjX);
	
	/**
	 * Called after the maintenance panel is displayed.
	 * 
	 * @param pProjX the Application
	 * @param pMaintenance the maintenance screen
	 */
	public void afterMaintenance(ProjX pProjX, Maintenance pMaintenance);
}
