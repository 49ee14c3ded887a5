package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The proxy for a {@link IAfterInitUserProjXListener}.
 */
public class IAfterInitUserProjXListenerProxy extends AbstractListenerProxy implements IAfterInitUserProjXListener
{
	
	/**
	 * Instantiates a new <code>IAfterInitUserProjXListenerProxy</code>.
	 * 
	 * @param pHandler the listener handler
	 */
	public IAfterInitUserProjXListenerProxy(InvocationHandler pHandler)
	{
		// Every call made on this proxy goes to the given handler, which picks the listener that
		// receives afterInitUser.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterInitUser(ProjX pApplication) throws Throwable 
	{
		// The method name and the ProjX parameter type must match the interface declaration
		// exactly for the method lookup.
		dispatch(method("afterInitUser", new Class<?>[] {ProjX.class}), new Object[] {pApplication});		
	}

}
