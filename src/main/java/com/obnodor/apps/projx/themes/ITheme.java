package com.obnodor.apps.projx.themes;

import jvx.rad.application.genui.Application;

/**
 * The {@link ITheme} is the interface that needs to be implemented
 * to register custom themes to ProjX.
 */
public interface ITheme
{

	/**
	 * Applies this theme to the given {@link Application}.
	 * 
	 * @param pApplication the related application
	 */
	public void apply(Application pApplication);
	
}   // ITheme
