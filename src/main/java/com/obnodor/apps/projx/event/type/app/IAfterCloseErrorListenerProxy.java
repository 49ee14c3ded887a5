package com.obnodor.apps.projx.event.type.app;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The proxy for a {@link IAfterCloseWorkScreenListener}.
 */
public class IAfterCloseErrorListenerProxy extends AbstractListenerProxy implements IAfterCloseWorkScreenListener
{

	/**
	 * Instantiates a new <code>IAfterCloseErrorListenerProxy</code>.
	 * 
	 * @param pHandler the listener handler
	 */
	public IAfterCloseErrorListenerProxy(InvocationHandler pHandler)
	{
		// The class name says close error, but it implements the work screen close listener, so it
		// dispatches afterCloseWorkScreen.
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
