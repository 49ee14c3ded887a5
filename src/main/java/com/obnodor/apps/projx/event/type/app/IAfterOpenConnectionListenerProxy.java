package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.remote.AbstractConnection;
import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IAfterOpenConnectionListener} proxy.
 * 
 * @see IAfterOpenConnectionListener
 * @see AbstractListenerProxy
 */
public class IAfterOpenConnectionListenerProxy extends AbstractListenerProxy
                                               implements IAfterOpenConnectionListener
{

	/**
	 * Creates a new instance of <code>IAfterOpenConnectionListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IAfterOpenConnectionListenerProxy(InvocationHandler pHandler)
	{
		// The handler goes to AbstractListenerProxy, which receives every call that dispatch
		// forwards from this proxy.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterOpenConnection(ProjX pApplication, AbstractConnection pConnection) throws Throwable 
	{
		// The string and parameter classes must match the interface declaration exactly. A rename
		// compiles fine but only fails when the event fires, since the name is a plain literal.
		dispatch(method("afterOpenConnection", ProjX.class, AbstractConnection.class), pApplication, pConnection);
	}
}
