package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeConfigureMenuListener} proxy.
 * 
 * @see IBeforeConfigureMenuListener
 * @see AbstractListenerProxy
 */
public class IBeforeConfigureMenuListenerProxy extends AbstractListenerProxy 
											   implements IBeforeConfigureMenuListener
{

	/**
	 * Creates a new instance of <code>IBeforeConfigureMenuListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeConfigureMenuListenerProxy(InvocationHandler pHandler)
	{
		// The handler is kept in AbstractListenerProxy, which routes beforeConfigureMenu
		// invocations to it.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeConfigureMenu(ProjX pApplication, Menu pMenu) throws Throwable 
	{
		// The parameter classes must be listed in declaration order, ProjX then Menu, matching the
		// arguments. The name string is unchecked by the compiler.
		dispatch(method("beforeConfigureMenu", ProjX.class, Menu.class), pApplication, pMenu);
	}
}
