package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.remote.MasterConnection;
import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IAutoLoginExceptionListener} proxy.
 * 
 * @see IAutoLoginExceptionListener
 * @see AbstractListenerProxy
 */
public class IAutoLoginExceptionListenerProxy extends AbstractListenerProxy 
											  implements IAutoLoginExceptionListener
{
	
	/**
	 * Creates a new instance of <code>IAutoLoginExceptionListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IAutoLoginExceptionListenerProxy(InvocationHandler pHandler)
	{
		// The handler is passed to AbstractListenerProxy, which routes each autoLoginException
		// call to it.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void autoLoginException(ProjX pApplication, MasterConnection pMasterConnection, Throwable pException) throws Throwable 
	{
		// All three parameter classes must be listed in declaration order and exactly match the
		// interface types. Throwable.class must stay as declared, not a subtype, for the signature
		// to match.
		dispatch(method("autoLoginException", ProjX.class, MasterConnection.class, Throwable.class), pApplication, pMasterConnection, pException);
	}
}
