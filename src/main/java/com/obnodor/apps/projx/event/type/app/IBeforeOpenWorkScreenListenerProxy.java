package com.obnodor.apps.projx.event.type.app;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeOpenWorkScreenListener} proxy.
 * 
 * @see IBeforeOpenWorkScreenListener
 * @see AbstractListenerProxy
 */
public class IBeforeOpenWorkScreenListenerProxy extends AbstractListenerProxy
											   implements IBeforeOpenWorkScreenListener
{

	/**
	 * Creates a new instance of <code>IBeforeOpenWorkScreenListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeOpenWorkScreenListenerProxy(InvocationHandler pHandler)
	{
		// The handler is retained by the superclass and receives forwarded beforeOpenWorkScreen
		// invocations.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeOpenWorkScreen(WorkScreenEvent pWorkScreenEvent) throws Throwable 
	{
		// WorkScreenEvent.class and the literal name must mirror the interface declaration. Drift
		// between them and the interface is caught only at runtime.
		dispatch(method("beforeOpenWorkScreen", WorkScreenEvent.class), pWorkScreenEvent);
	}
}
