package com.obnodor.apps.projx.event.type.app;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IAfterOpenWorkScreenListener} proxy.
 * 
 * @see IAfterOpenWorkScreenListener
 * @see AbstractListenerProxy
 */
public class IAfterOpenWorkScreenListenerProxy extends AbstractListenerProxy 
											   implements IAfterOpenWorkScreenListener
{

	/**
	 * Creates a new instance of <code>IAfterOpenWorkScreenListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IAfterOpenWorkScreenListenerProxy(InvocationHandler pHandler)
	{
		// The superclass keeps the handler and every dispatched call is routed through it.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterOpenWorkScreen(WorkScreenEvent pWorkScreenEvent) throws Throwable 
	{
		// WorkScreenEvent.class must match the declared parameter type. The method name string is
		// not checked by the compiler, so keep it in step with the interface.
		dispatch(method("afterOpenWorkScreen", WorkScreenEvent.class), pWorkScreenEvent);
	}
}
