package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeLogoutProjXListener} proxy.
 * 
 * @see IBeforeLogoutProjXListener
 * @see AbstractListenerProxy
 */
public class IBeforeLogoutProjXListenerProxy extends AbstractListenerProxy
											 implements IBeforeLogoutProjXListener
{

	/**
	 * Creates a new instance of <code>IBeforeLogoutProjXListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeLogoutProjXListenerProxy(InvocationHandler pHandler)
	{
		// The handler is stored by the superclass and receives every forwarded beforeLogout call.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeLogout(ProjX pApplication) throws Throwable 
	{
		// Keep the literal name and parameter class in step with the interface. The compiler does
		// not verify the string.
		dispatch(method("beforeLogout", ProjX.class), pApplication);
	}
}
