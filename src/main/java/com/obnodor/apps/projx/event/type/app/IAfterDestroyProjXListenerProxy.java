package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The proxy for a {@link IAfterDestroyProjXListener}.
 */
public class IAfterDestroyProjXListenerProxy extends AbstractListenerProxy implements IAfterDestroyProjXListener
{
	
	/**
	 * Instantiates a new <code>IAfterDestroyProjXListenerProxy</code>.
	 * 
	 * @param pHandler the listener handler
	 */
	public IAfterDestroyProjXListenerProxy(InvocationHandler pHandler)
	{
		// Every call made on this proxy goes to the given handler, which picks the listener that
		// receives afterDestroy.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterDestroy(ProjX pApplication) throws Throwable 
	{
		// The method name and the ProjX parameter type must match the interface declaration
		// exactly for the method lookup.
		dispatch(method("afterDestroy", new Class<?>[] {ProjX.class}), new Object[] {pApplication});		
	}

}
