package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.lang.reflect.InvocationHandler;

import jvx.rad.application.IContent;
import jvx.rad.ui.IContainer;
import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * {@link IOpenContainerListener} implementation.
 * <p>
 * Use {@link #getProxy(Object)} to cast an object to this interface.
 */
public class IOpenContainerListenerProxy extends AbstractListenerProxy implements IOpenContainerListener
{

	/**
	 * @param pHandler the invocation handler
	 */
	public IOpenContainerListenerProxy(InvocationHandler pHandler)
	{
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void openContainer(ProjX pApplication, IContainer pContainer, IContent pContent) throws Throwable
	{
		// Both arrays must keep the interface's parameter order: application, container, content.
		// Swapping either array, or changing one without the other, breaks the dispatch.
		dispatch(method("openContainer", new Class<?>[] {ProjX.class, IContainer.class, IContent.class}), new Object[] {pApplication, pContainer, pContent});
	}

}
