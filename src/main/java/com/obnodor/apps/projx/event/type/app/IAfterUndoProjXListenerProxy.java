package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IAfterUndoProjXListener} proxy.
 * 
 * @see IAfterUndoProjXListener
 * @see AbstractListenerProxy
 */
public class IAfterUndoProjXListenerProxy extends AbstractListenerProxy implements IAfterUndoProjXListener 
{

	/**
	 * Creates a new instance of <code>IAfterUndoProjXListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IAfterUndoProjXListenerProxy(InvocationHandler pHandler)
	{
		// The handler is kept by the superclass and receives the forwarded afterUndo calls.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterUndo(ProjX pApplication) throws Throwable 
	{
		// The literal name and ProjX.class must match the interface method. The compiler does not
		// check the string, so a rename breaks only at runtime.
		dispatch(method("afterUndo", ProjX.class), pApplication);
	}
}
