package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IBeforeUndoProjXListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IBeforeUndoProjXListenerProxy extends AbstractListenerProxy implements IBeforeUndoProjXListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IBeforeUndoProjXListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeUndo(ProjX pApplication) throws Throwable
	{
		// The string and type array must match beforeUndo(ProjX) exactly, so renaming or retyping
		// the interface method needs the same edit here.
		dispatch(method("beforeUndo", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

}
