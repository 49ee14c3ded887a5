package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IAfterTabModeListener} proxy.
 * 
 * @see IAfterTabModeListener
 * @see AbstractListenerProxy
 */
public class IAfterTabModeListenerProxy extends AbstractListenerProxy 
										implements IAfterTabModeListener
{

	/**
	 * Creates a new instance of <code>IAfterTabModeListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IAfterTabModeListenerProxy(InvocationHandler pHandler)
	{
		// The handler is stored in AbstractListenerProxy, which forwards afterTabMode invocations
		// to it.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterTabMode(ProjX pApplication, boolean pEnabled) throws Throwable 
	{
		// boolean.class, not Boolean.class, is required to match the primitive parameter in the
		// declaration. pEnabled itself is autoboxed when passed as a dispatch argument.
		dispatch(method("afterTabMode", ProjX.class, boolean.class), pApplication, pEnabled);
	}
}
