package com.obnodor.apps.projx.event.type.app;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The proxy for a {@link IAfterCloseWorkScreenListener}.
 */
public class IAfterCloseWorkScreenListenerProxy extends AbstractListenerProxy implements IAfterCloseWorkScreenListener
{
	/**
	 * Instantiates a new <code>IAfterCloseWorkScreenListenerProxy</code>.
	 * 
	 * @param pHandler the listener handler
	 */
	public IAfterCloseWorkScreenListenerProxy(InvocationHandler pHandler)
	{
		// The handler is held by the superclass and receives forwarded afterCloseWorkScreen
		// invocations.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterCloseWorkScreen(WorkScreenEvent event) throws Throwable 
	{
		// Name and parameter types must match IAfterCloseWorkScreenListener exactly for the method
		// lookup to succeed.
		dispatch(method("afterCloseWorkScreen", new Class<?>[] {WorkScreenEvent.class}), new Object[] {event});	
	}
	
}
