package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IAfterSaveProjXListener} proxy.
 * 
 * @see IAfterSaveProjXListener
 * @see AbstractListenerProxy
 */
public class IAfterSaveProjXListenerProxy extends AbstractListenerProxy 
										  implements IAfterSaveProjXListener 
{

	/**
	 * Creates a new instance of <code>IAfterSaveProjXListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IAfterSaveProjXListenerProxy(InvocationHandler pHandler)
	{
		// The handler is retained by the superclass and receives every afterSave call routed
		// through dispatch.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterSave(ProjX pApplication) throws Throwable 
	{
		// Keep the "afterSave" literal and ProjX.class in step with the interface. A mismatch only
		// shows up when the event is actually fired.
		dispatch(method("afterSave", ProjX.class), pApplication);
	}
}
