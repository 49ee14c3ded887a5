package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeInitUserProjXListener} proxy.
 * 
 * @see IBeforeInitUserProjXListener
 * @see AbstractListenerProxy
 */
public class IBeforeInitUserProjXListenerProxy extends AbstractListenerProxy 
											   implements IBeforeInitUserProjXListener 
{

	/**
	 * Creates a new instance of <code>IBeforeInitUserProjXListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeInitUserProjXListenerProxy(InvocationHandler pHandler)
	{
		// The handler is retained by the superclass and receives forwarded beforeInitUser
		// invocations.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeInitUser(ProjX pApplication) throws Throwable 
	{
		// The literal name and ProjX.class must mirror the interface method. Renaming the method
		// without updating this string breaks dispatch only when the event fires.
		dispatch(method("beforeInitUser", ProjX.class), pApplication);
	}
}
