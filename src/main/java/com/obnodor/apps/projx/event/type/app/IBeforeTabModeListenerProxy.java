package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IBeforeTabModeListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IBeforeTabModeListenerProxy extends AbstractListenerProxy implements IBeforeTabModeListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IBeforeTabModeListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeTabMode(ProjX pApplication, boolean pTabMode) throws Throwable
	{
		// boolean.class is used because the parameter is primitive. pTabMode is autoboxed into the
		// argument array, whose order must follow the type array.
		dispatch(method("beforeTabMode", new Class<?>[] {ProjX.class, boolean.class}), new Object[] {pApplication, pTabMode});
	}

}
