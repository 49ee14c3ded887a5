package com.obnodor.apps.projx.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>ProjXApplicationHandler</code> is a RuntimeEventHandler to serve
 * application events to their listeners.
 */
public class ProjXApplicationHandler<L> extends RuntimeEventHandler<L>
{
	/**
	 * Creates a new <code>ProjXApplicationHandler</code>.
	 * 
	 * @param pInterface the listener interface
	 */
	public ProjXApplicationHandler(Class<L> pInterface)
	{
		// The listener interface is passed unchanged to RuntimeEventHandler, and no behaviour is
		// added.
		super(pInterface);
	}
}
