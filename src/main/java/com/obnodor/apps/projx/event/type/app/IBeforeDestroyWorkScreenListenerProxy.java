package com.obnodor.apps.projx.event.type.app;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeDestroyWorkScreenListener} proxy.
 * 
 * @see IBeforeDestroyWorkScreenListener
 * @see AbstractListenerProxy
 */
public class IBeforeDestroyWorkScreenListenerProxy extends AbstractListenerProxy 
												   implements IBeforeDestroyWorkScreenListener
{

	/**
	 * Creates a new instance of <code>IBeforeDestroyWorkScreenListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeDestroyWorkScreenListenerProxy(InvocationHandler pHandler)
	{
		// The handler is passed to AbstractListenerProxy, which forwards each
		// beforeDestroyWorkScreen call to it.
		super(pHandler);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeDestroyWorkScreen(WorkScreenEvent pWorkScreenEvent) throws Throwable 
	{
		// The name string and WorkScreenEvent.class must match the interface declaration. The
		// compiler cannot detect drift in the literal, so failures appear only at runtime.
		dispatch(method("beforeDestroyWorkScreen", WorkScreenEvent.class), pWorkScreenEvent);
	}
}
