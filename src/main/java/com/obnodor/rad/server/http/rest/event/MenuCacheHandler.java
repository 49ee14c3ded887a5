package com.obnodor.rad.server.http.rest.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The {@code MenuCacheHandler} handles the listeners for the menu cache.
 * 
 */
public class MenuCacheHandler<L> extends RuntimeEventHandler<L>
{
	/**
	 * Creates a new instance of {@code MenuCacheHandler}.
	 * 
	 * @param pListenerClass the listener class
	 */
	public MenuCacheHandler(Class<L> pListenerClass)
	{
		// All listener handling is inherited; this subclass only fixes the listener type.
		super(pListenerClass);
	}
}
