package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IBeforeReloadProjXListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IBeforeReloadProjXListenerProxy extends AbstractListenerProxy implements IBeforeReloadProjXListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IBeforeReloadProjXListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeReload(ProjX pApplication) throws Throwable
	{
		// The string and type array must match beforeReload(ProjX) exactly, so any change to the
		// interface signature has to be repeated here.
		dispatch(method("beforeReload", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

}
