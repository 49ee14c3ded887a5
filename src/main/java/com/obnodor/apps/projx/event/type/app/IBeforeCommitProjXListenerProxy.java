package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeCommitProjXListener} proxy.
 * 
 * @see IBeforeCommitProjXListener
 * @see AbstractListenerProxy
 */
public class IBeforeCommitProjXListenerProxy extends AbstractListenerProxy 
											 implements IBeforeCommitProjXListener 
{

	/**
	 * Creates a new instance of <code>IBeforeCommitProjXListenerProxy</code>. 
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeCommitProjXListenerProxy(InvocationHandler pHandler)
	{
		// The handler is stored by AbstractListenerProxy, which forwards each beforeCommit call to
		// it.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeCommit(ProjX pApplication) throws Throwable 
	{
		// The literal name and ProjX.class identify the interface method. Renaming the method
		// without updating this string fails only at runtime.
		dispatch(method("beforeCommit", ProjX.class), pApplication);
	}
}
