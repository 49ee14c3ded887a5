package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IBeforeRedoProjXListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IBeforeRedoProjXListenerProxy extends AbstractListenerProxy implements IBeforeRedoProjXListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IBeforeRedoProjXListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeRedo(ProjX pApplication) throws Throwable
	{
		// The string and type array must match beforeRedo(ProjX) exactly, so renaming or retyping
		// the interface method needs the same edit here.
		dispatch(method("beforeRedo", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

}
