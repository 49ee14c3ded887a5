package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IAfterRedoProjXListener} proxy.
 * 
 * @see IAfterRedoProjXListener
 * @see AbstractListenerProxy
 */
public class IAfterRedoProjXListenerProxy extends AbstractListenerProxy implements IAfterRedoProjXListener 
{

	/**
	 * Creates a new instance of <code>IAfterRedoProjXListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IAfterRedoProjXListenerProxy(InvocationHandler pHandler)
	{
		// The handler is held by AbstractListenerProxy and receives the forwarded afterRedo calls.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterRedo(ProjX pApplication) throws Throwable 
	{
		// The literal name and ProjX.class identify the interface method. If either drifts from
		// the declaration, the mismatch surfaces at runtime rather than at compile time.
		dispatch(method("afterRedo", ProjX.class), pApplication);
	}
}
