package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeNotifyVisibleListener} proxy.
 * 
 * @see IBeforeNotifyVisibleListener
 * @see AbstractListenerProxy
 */
public class IBeforeNotifyVisibleListenerProxy extends AbstractListenerProxy 
											   implements IBeforeNotifyVisibleListener
{

	/**
	 * Creates a new instance of <code>IBeforeNotifyVisibleListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeNotifyVisibleListenerProxy(InvocationHandler pHandler)
	{
		// The handler is passed to AbstractListenerProxy, which forwards beforeNotifyVisible
		// invocations to it.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeNotifyVisible(ProjX pApplication) throws Throwable 
	{
		// The name string and ProjX.class must match the interface signature. A mismatch is only
		// detected when the event is dispatched at runtime.
		dispatch(method("beforeNotifyVisible", ProjX.class), pApplication);
	}
}
