package com.obnodor.apps.projx.event.type.app;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The proxy for a {@link IAfterDestroyWorkScreenListener}.
 */
public class IAfterDestroyWorkScreenListenerProxy extends AbstractListenerProxy implements IAfterDestroyWorkScreenListener
{
	/**
	 * Instantiates a new <code>IAfterDestroyWorkScreenListenerProxy</code>.
	 * 
	 * @param pHandler the listener handler
	 */
	public IAfterDestroyWorkScreenListenerProxy(InvocationHandler pHandler)
	{
		// Every call made on this proxy goes to the given handler, which picks the listener for
		// the work screen event.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterDestroyWorkScreen(WorkScreenEvent event) throws Throwable 
	{
		// The method name and the WorkScreenEvent parameter type must match the interface
		// declaration exactly for the method lookup.
		dispatch(method("afterDestroyWorkScreen", new Class<?>[] {WorkScreenEvent.class}), new Object[] {event});	
	}
	
}
