package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IBeforeSaveProjXListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IBeforeSaveProjXListenerProxy extends AbstractListenerProxy implements IBeforeSaveProjXListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IBeforeSaveProjXListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeSave(ProjX pApplication) throws Throwable
	{
		// The string and type array must match beforeSave(ProjX) exactly, so changing the
		// interface signature requires the same change in this call.
		dispatch(method("beforeSave", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

}
