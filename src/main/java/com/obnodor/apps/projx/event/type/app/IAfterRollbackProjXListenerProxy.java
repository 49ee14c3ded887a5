package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IAfterRollbackProjXListener} proxy.
 * 
 * @see IAfterRollbackProjXListener
 * @see AbstractListenerProxy
 */
public class IAfterRollbackProjXListenerProxy extends AbstractListenerProxy 
											  implements IAfterRollbackProjXListener
{

	/**
	 * Creates a new instance of <code>IAfterRollbackProjXListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IAfterRollbackProjXListenerProxy(InvocationHandler pHandler)
	{
		// The handler is passed to AbstractListenerProxy, which forwards each afterRollback call
		// to it.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterRollback(ProjX pApplication) throws Throwable 
	{
		// The name and parameter class must match the declared method exactly. The literal string
		// is invisible to refactoring tools and to the compiler.
		dispatch(method("afterRollback", ProjX.class), pApplication);
	}
}
