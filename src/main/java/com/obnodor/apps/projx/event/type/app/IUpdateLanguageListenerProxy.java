package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IUpdateLanguageListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IUpdateLanguageListenerProxy extends AbstractListenerProxy implements IUpdateLanguageListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IUpdateLanguageListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateLanguage(ProjX pApplication) throws Throwable
	{
		// The string and type array must match updateLanguage(ProjX) exactly, so renaming or
		// changing the interface method needs the same edit here.
		dispatch(method("updateLanguage", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

}
