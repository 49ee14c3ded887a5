package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The {@link IBeforeLoginProjXListener} proxy.
 * 
 * @see IBeforeLoginProjXListener
 * @see AbstractListenerProxy
 */
public class IBeforeLoginProjXListenerProxy extends AbstractListenerProxy
											implements IBeforeLoginProjXListener
{

	/**
	 * Creates a new instance of <code>IBeforeLoginProjXListenerProxy</code>.
	 * 
	 * @param pHandler the {@link InvocationHandler invocation handler}
	 */
	public IBeforeLoginProjXListenerProxy(InvocationHandler pHandler)
	{
		// The handler is kept in AbstractListenerProxy, which routes each beforeLogin call to it.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeLogin(ProjX pApplication) throws Throwable 
	{
		// The "beforeLogin" string and ProjX.class must match the declaration. A renamed method
		// still compiles here, but fails at runtime.
		dispatch(method("beforeLogin", ProjX.class), pApplication);
	}
}
