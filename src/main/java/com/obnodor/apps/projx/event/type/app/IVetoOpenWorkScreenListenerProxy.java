package com.obnodor.apps.projx.event.type.app;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IVetoOpenWorkScreenListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IVetoOpenWorkScreenListenerProxy extends AbstractListenerProxy implements IVetoOpenWorkScreenListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IVetoOpenWorkScreenListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void vetoOpenWorkScreen(WorkScreenEvent pEvent) throws Throwable
	{
		// The declared type WorkScreenEvent must match vetoOpenWorkScreen's parameter exactly.
		// Subclass instances are still passed through as the argument.
		dispatch(method("vetoOpenWorkScreen", new Class<?>[] {WorkScreenEvent.class}), new Object[] {pEvent});
	}

}
