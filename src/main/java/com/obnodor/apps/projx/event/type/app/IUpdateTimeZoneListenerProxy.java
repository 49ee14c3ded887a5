package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IUpdateTimeZoneListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IUpdateTimeZoneListenerProxy extends AbstractListenerProxy implements IUpdateTimeZoneListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IUpdateTimeZoneListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateTimeZone(ProjX pApplication) throws Throwable
	{
		// The string and type array must match updateTimeZone(ProjX) exactly, so renaming or
		// changing the interface method needs the same edit here.
		dispatch(method("updateTimeZone", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

}
