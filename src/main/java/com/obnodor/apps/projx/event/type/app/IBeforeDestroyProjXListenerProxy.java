package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeDestroyProjXListener} proxy.
 * 
 * @see IBeforeDestroyProjXListener
 * @see AbstractListenerProxy
 */
public class IBeforeDestroyProjXListenerProxy extends AbstractListenerProxy 
										  	  implements IBeforeDestroyProjXListener
{

	/**
	 * Creates a new instance of <code>IBeforeDestroyProjXListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeDestroyProjXListenerProxy(InvocationHandler pHandler)
	{
		// The handler is stored by the superclass and receives every forwarded beforeDestroy call.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeDestroy(ProjX pApplication) throws Throwable 
	{
		// Keep the "beforeDestroy" literal and ProjX.class aligned with the interface. A mismatch
		// surfaces only when the application is being destroyed.
		dispatch(method("beforeDestroy", ProjX.class), pApplication);
	}
}
