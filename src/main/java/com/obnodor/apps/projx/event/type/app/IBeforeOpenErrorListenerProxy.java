package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.application.Error;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeOpenErrorListener} proxy.
 * 
 * @see IBeforeOpenErrorListener
 * @see AbstractListenerProxy
 */
public class IBeforeOpenErrorListenerProxy extends AbstractListenerProxy
										   implements IBeforeOpenErrorListener
{

	/**
	 * Creates a new instance of <code>IBeforeOpenErrorListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeOpenErrorListenerProxy(InvocationHandler pHandler)
	{
		// The handler is stored in AbstractListenerProxy, which routes beforeOpenError calls to
		// it.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeOpenError(ProjX pApplication, Error pError) throws Throwable 
	{
		// Error here is com.obnodor.rad.application.Error, as imported above, not
		// java.lang.Error. Using the wrong class would fail to match the declared method.
		dispatch(method("beforeOpenError", ProjX.class, Error.class), pApplication, pError);
	}
}
