package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.remote.AbstractConnection;
import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeOpenConnectionListener} proxy.
 * 
 * @see IBeforeOpenConnectionListener
 * @see AbstractListenerProxy
 */
public class IBeforeOpenConnectionListenerProxy extends AbstractListenerProxy
												implements IBeforeOpenConnectionListener
{

	/**
	 * Creates a new instance of <code>IBeforeOpenConnectionListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeOpenConnectionListenerProxy(InvocationHandler pHandler)
	{
		// The handler is held by the superclass and receives each forwarded beforeOpenConnection
		// call.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeOpenConnection(ProjX pApplication, AbstractConnection pConnection) throws Throwable 
	{
		// The parameter classes must be listed in declaration order, ProjX then
		// AbstractConnection, matching the values passed. Use the declared AbstractConnection
		// type, not a concrete connection class.
		dispatch(method("beforeOpenConnection", ProjX.class, AbstractConnection.class), pApplication, pConnection);
	}
}
