package com.obnodor.apps.projx.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>DataSourceWorkScreenHandler</code> is a RuntimeEventHandler to serve
 * data source work screen events to their listeners.
 */
public class DataSourceWorkScreenHandler<L> extends RuntimeEventHandler<L>
{
	/**
	 * Creates a new <code>DataSourceWorkScreenHandler</code>.
	 * 
	 * @param pInterface the listener interface
	 */
	public DataSourceWorkScreenHandler(Class<L> pInterface)
	{
		// The listener interface is passed unchanged to RuntimeEventHandler, and this class adds
		// no behaviour of its own.
		super(pInterface);
	}
}
