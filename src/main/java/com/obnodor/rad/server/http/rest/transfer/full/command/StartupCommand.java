/*
 * Starts the application as LaunchCommand does, with three changes. The client properties
 * legacyView and genericScreenView are set to false, every launcher created here has full
 * analyzation switched on, and the launcher parameters force responsive mode. isResponsive always
 * reports true.
 */
package com.obnodor.rad.server.http.rest.transfer.full.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.ClientProperties;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.StartupRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.LaunchCommand;

import java.util.Hashtable;

/**
 * This command initializes the application and starts it.
 * 
 */
public class StartupCommand extends LaunchCommand
{
	
	/**
	 * Creates a new instance of <b>StartupCommand</b>.
	 * 
	 * @param pRouter the handling message router
	 * @param pRequest the REST request object
	 */
	public StartupCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
		
		ClientProperties props = getClientProperties();
		props.setProperty("legacyView", Boolean.FALSE);
		props.setProperty("genericScreenView", Boolean.FALSE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MobileLauncher createLauncher(StartupRequest pRequest, String pApplicationClassName, String pResourceName, Hashtable<String, String> pParams, Hashtable<String, String> pRegistry)
	{
		// The base class builds the launcher, and this override only adjusts it afterwards.
		MobileLauncher launcher = super.createLauncher(pRequest, pApplicationClassName, pResourceName, pParams, pRegistry);
		
		launcher.setFullAnalyzation(true);
		
		return launcher;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setAdditionalLauncherParameters(StartupRequest pRequest, Hashtable<String, String> pParams)
	{
		super.setAdditionalLauncherParameters(pRequest, pParams);
		
		// This is put after the base parameters, so Hashtable.put replaces any value the base
		// method stored under this key; the stored value is the string "true".
		pParams.put("Application.responsive.force", Boolean.TRUE.toString());
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isResponsive()
	{
		// Always true for this command, whatever the request contains.
		return true;
	}
	
}
