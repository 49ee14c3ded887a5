package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The proxy for a {@link IAfterNotifyVisibleListener}.
 */
public class IAfterNotifyVisibleListenerProxy extends AbstractListenerProxy implements IAfterNotifyVisibleListener
{

	/**
	 * Instantiates a new <code>IAfterNotifyVisibleListenerProxy</code>.
	 * 
	 * @param pHandler the listener handler
	 */
	public IAfterNotifyVisibleListenerProxy(InvocationHandler pHandler)
	{
		// Every call made on this proxy goes to the given handler, which picks the listener that
		// receives afterNotifyVisible.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterNotifyVisible(ProjX pApplication) throws Throwable 
	{
		// The method name and the ProjX parameter type must match the interface declaration
		// exactly for the method lookup.
		dispatch(method("afterNotifyVisible", new Class<?>[] {ProjX.class}), new Object[] {pApplication});		
			
	}

}
