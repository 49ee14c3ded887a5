package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IBeforeRollbackProjXListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IBeforeRollbackProjXListenerProxy extends AbstractListenerProxy implements IBeforeRollbackProjXListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IBeforeRollbackProjXListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeRollback(ProjX pApplication) throws Throwable
	{
		// The string and type array must match beforeRollback(ProjX) exactly, so a renamed or
		// retyped interface method has to be updated here too.
		dispatch(method("beforeRollback", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

}
