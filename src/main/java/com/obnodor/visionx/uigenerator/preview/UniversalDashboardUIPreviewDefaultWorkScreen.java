package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

/**
 * This class represents the {@link UniversalDashboardUIPreviewDefaultWorkScreen} Work Screen.
 */
public class UniversalDashboardUIPreviewDefaultWorkScreen extends UniversalDashboardUIPreviewWorkScreen 
{ 
	
	/**
	 * Constructs the {@link UniversalDashboardUIPreviewDefaultWorkScreen} Work Screen.
	 */
	public UniversalDashboardUIPreviewDefaultWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> parameter) throws Throwable 
	{
		// Adds nothing of its own, so this screen shows exactly the dashboard built by the parent
		// constructor from the same arguments.
		super(pApplication, pConnection, parameter);
	}
	
}
