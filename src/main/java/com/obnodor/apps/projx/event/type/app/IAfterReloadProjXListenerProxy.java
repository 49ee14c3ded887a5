package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IAfterReloadProjXListener} proxy.
 * 
 * @see IAfterReloadProjXListener
 * @see AbstractListenerProxy
 */
public class IAfterReloadProjXListenerProxy extends AbstractListenerProxy 
											implements IAfterReloadProjXListener
{

	/**
	 * Creates a new instance of <code>IAfterReloadProjXListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IAfterReloadProjXListenerProxy(InvocationHandler pHandler)
	{
		// The handler is stored by the superclass, which performs the actual forwarding of
		// afterReload.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterReload(ProjX pApplication) throws Throwable 
	{
		// The string and ProjX.class must mirror the interface signature. A renamed method would
		// still compile here but would fail at runtime when dispatched.
		dispatch(method("afterReload", ProjX.class), pApplication);
	}
}
