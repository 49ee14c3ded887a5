package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.remote.CommunicationException;
import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeCommunicationExceptionListener} proxy.
 * 
 * @see IBeforeCommunicationExceptionListener
 * @see AbstractListenerProxy
 */
public class IBeforeCommunicationExceptionListenerProxy extends AbstractListenerProxy 
														implements IBeforeCommunicationExceptionListener
{

	/**
	 * Creates a new instance of <code>IBeforeCommunicationExceptionListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeCommunicationExceptionListenerProxy(InvocationHandler pHandler)
	{
		// The handler is retained by the superclass and receives forwarded
		// beforeCommunicationException calls.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeCommunicationException(ProjX pApplication, CommunicationException pException) throws Throwable 
	{
		// CommunicationException.class must match the declared parameter type exactly, not a
		// supertype. The order of the class arguments must follow the order of the values passed.
		dispatch(method("beforeCommunicationException", ProjX.class, CommunicationException.class), pApplication, pException);
	}
}
