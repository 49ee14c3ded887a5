/*
 * Forwards afterLoginVisible calls to the handler given at construction, passing the application,
 * the login panel and the visibility flag through dispatch from AbstractListenerProxy.
 */
package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The proxy for a {@link IAfterLoginVisibleListener}.
 */
public class IAfterLoginVisibleListenerProxy extends AbstractListenerProxy implements IAfterLoginVisibleListener
{

	/**
	 * Instantiates a new <code>IAfterLoginVisibleListenerProxy</code>.
	 * 
	 * @param pHandler the listener handler
	 */
	public IAfterLoginVisibleListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterLoginVisible(ProjX pApplication, ILogin pLoginPanel,
			Boolean pVisible) throws Throwable 
	{
		// The visibility flag is declared as a boxed Boolean, so Boolean.class, not boolean.class,
		// is needed here to name the declared signature.
		dispatch(method("afterLoginVisible", new Class<?>[] {ProjX.class, ILogin.class, Boolean.class}), new Object[] {pApplication, pLoginPanel, pVisible});		
			
	}

}
