package com.obnodor.apps.projx.event.type.app;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeCloseWorkScreenListener} proxy.
 * 
 * @see IBeforeCloseWorkScreenListener
 * @see AbstractListenerProxy
 */
public class IBeforeCloseWorkScreenListenerProxy extends AbstractListenerProxy
												 implements IBeforeCloseWorkScreenListener 
{

	/**
	 * Creates a new instance of <code>IBeforeCloseWorkScreenListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeCloseWorkScreenListenerProxy(InvocationHandler pHandler)
	{
		// The handler is held by the superclass and receives forwarded beforeCloseWorkScreen
		// invocations.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeCloseWorkScreen(WorkScreenEvent pWorkScreenEvent) throws Throwable
	{
		// WorkScreenEvent.class and the name string must mirror the interface declaration. A
		// mismatch is only discovered when a work screen is about to close.
		dispatch(method("beforeCloseWorkScreen", WorkScreenEvent.class), pWorkScreenEvent);
	}
}
