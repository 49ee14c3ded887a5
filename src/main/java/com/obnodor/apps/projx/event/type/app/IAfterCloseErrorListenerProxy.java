package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The proxy for a {@link IAfterCloseErrorListener}.
 */
public class IAfterCloseErrorListenerProxy extends AbstractListenerProxy implements IAfterCloseErrorListener
{

	/**
	 * Instantiates a new <code>IAfterCloseErrorListenerProxy</code>.
	 * 
	 * @param pHandler the listener handler
	 */
	public IAfterCloseErrorListenerProxy(InvocationHandler pHandler)
	{
		// The handler is held by the superclass and receives forwarded afterCloseError invocations.
		super(pHandler);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void afterCloseError(ProjX pApplication) throws Throwable 
	{
		// Name and parameter type must match IAfterCloseErrorListener exactly so the lookup finds
		// the declared method.
		dispatch(method("afterCloseError", new Class<?>[] {ProjX.class}), new Object[] {pApplication});	
	}

}
