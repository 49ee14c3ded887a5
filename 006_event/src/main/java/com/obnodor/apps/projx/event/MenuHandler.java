package com.obnodor.apps.projx.event;

import javax.rad.util.RuntimeEventHandler;

/**
 * A runtime event handler/proxy for the menu.
 * 
 * @see javax.rad.util.RuntimeEventHandler
 */
public class MenuHandler<L> extends RuntimeEventHandler<L>
{

	/**
	 * Instantiates a new <code>MenuHandler</code>.
	 * 
	 * @param pInterface the interface
	 */
	public MenuHandler(Class<L> pInterface)
	{
		// The interface class is passed on so the handler dispatches calls for that listener type.
		super(pInterface);
	}

}
