/*
 * Adapts an invocation handler to IAfterCommunicationExceptionListener. The one listener method
 * names itself by signature and packs both arguments, then hands them to dispatch from
 * AbstractListenerProxy, which forwards them to the handler.
 */
package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.remote.CommunicationException;
import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The proxy for a {@link IAfterCommunicationExceptionListener}.
 */
public class IAfterCommunicationExceptionListenerProxy extends AbstractListenerProxy implements IAfterCommunicationExceptionListener
{
	 /**
	  * Instantiates a new <code>IAfterCommunicationExceptionListenerProxy</code>.
	  * 
	  * @param pHandler the listener handler
	  */
	 public IAfterCommunicationExceptionListenerProxy(InvocationHandler pHandler)
	 {
		 super(pHandler);
	 }
	 
	/**
	 * {@inheritDoc}
	 */	 
	public void afterCommunicationException(ProjX pApplication, CommunicationException pException) throws Throwable 
	{	
		// The method name and the Class array together name the interface method's exact
		// signature. The argument array must list its values in the same order as those parameter
		// types.
		dispatch(method("afterCommunicationException", new Class<?>[] {ProjX.class, CommunicationException.class}), new Object[] {pApplication, pException});		
	}


}
