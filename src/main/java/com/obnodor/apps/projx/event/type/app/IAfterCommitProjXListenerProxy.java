package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The proxy for a {@link IAfterCommitProjXListener}.
 */
public class IAfterCommitProjXListenerProxy extends AbstractListenerProxy implements IAfterCommitProjXListener
{ 
	
	/**
	 * Instantiates a new <code>IAfterCommitProjXListenerProxy</code>.
	 * 
	 * @param pHandler the listener handler
	 */
	public IAfterCommitProjXListenerProxy(InvocationHandler pHandler)
	{
		// Every afterCommit call on this proxy goes to the given handler, which chooses the
		// listener that receives it.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterCommit(ProjX pApplication) throws Throwable 
	{	
		// The method name and the ProjX parameter type must match the interface declaration, or
		// the method lookup fails.
		dispatch(method("afterCommit", new Class<?>[] {ProjX.class}), new Object[] {pApplication});		
	}

}
