package com.obnodor.apps.projx.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>MenuHandler</code> is a RuntimeEventHandler to serve
 * menu events to their listeners.
 */
public class MenuHandler<L> extends RuntimeEventHandler<L>
{
	/**
	 * Creates a new <code>MenuHandler</code>.
	 * 
	 * @param pInterface the listener interface
	 */
	public MenuHandler(Class<L> pInterface)
	{
		// The listener interface is passed unchanged to RuntimeEventHandler.
		super(pInterface);
	}
}
