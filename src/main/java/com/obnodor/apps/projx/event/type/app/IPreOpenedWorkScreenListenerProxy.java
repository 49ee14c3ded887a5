package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IPreOpenedWorkScreenListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IPreOpenedWorkScreenListenerProxy extends AbstractListenerProxy implements IPreOpenedWorkScreenListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IPreOpenedWorkScreenListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void preOpenedScreen(ProjX.PreOpenedWorkScreen pEvent) throws Throwable
	{
		// The nested type ProjX.PreOpenedWorkScreen must be given as declared. The method name is
		// preOpenedScreen, which differs from the listener's naming pattern.
		dispatch(method("preOpenedScreen", new Class<?>[] {ProjX.PreOpenedWorkScreen.class}), new Object[] {pEvent});
	}

}
