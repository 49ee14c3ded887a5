package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The proxy for a {@link IAfterConfigureMenuListener}.
 */
public class IAfterConfigureMenuListenerProxy extends AbstractListenerProxy implements IAfterConfigureMenuListener
{

	/**
	 * Instantiates a new <code>IAfterConfigureMenuListenerProxy</code>.
	 * 
	 * @param pHandler the listener handler
	 */
	public IAfterConfigureMenuListenerProxy(InvocationHandler pHandler)
	{
		// Every call made on this proxy is passed to the given handler, which chooses the listener
		// that receives the menu event.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterConfigureMenu(ProjX pApplication, Menu pMenu) throws Throwable 
	{
		// The types are ProjX then Menu, as declared; the argument array must keep that same
		// order.
		dispatch(method("afterConfigureMenu", new Class<?>[] {ProjX.class, Menu.class}), new Object[] {pApplication, pMenu});		
	}
	
}
