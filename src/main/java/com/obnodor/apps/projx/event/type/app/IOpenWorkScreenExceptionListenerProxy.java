package com.obnodor.apps.projx.event.type.app;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IOpenWorkScreenExceptionListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IOpenWorkScreenExceptionListenerProxy extends AbstractListenerProxy implements IOpenWorkScreenExceptionListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IOpenWorkScreenExceptionListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void openWorkScreenException(WorkScreenExceptionEvent pEvent) throws Throwable
	{
		// The declared type is WorkScreenExceptionEvent, not the superclass WorkScreenEvent,
		// because it must match the parameter of openWorkScreenException exactly.
		dispatch(method("openWorkScreenException", new Class<?>[] {WorkScreenExceptionEvent.class}), new Object[] {pEvent});
	}

}
