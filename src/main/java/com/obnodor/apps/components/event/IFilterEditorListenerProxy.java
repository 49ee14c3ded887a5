/*
 * Implements IFilterEditorListener by handing each call to the base proxy's dispatch, using the
 * InvocationHandler the constructor passes up to that base.
 */
package com.obnodor.apps.components.event;

import com.obnodor.apps.components.FilterEditor;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

public class IFilterEditorListenerProxy extends AbstractListenerProxy implements IFilterEditorListener
{
	public IFilterEditorListenerProxy(InvocationHandler pInvocationHandler)
	{
		super(pInvocationHandler);
	}

	/** {@inheritDoc} */
	@Override
	public void configureCustomCondition(FilterEditor pSource) throws Throwable
	{
		// The method is looked up by its string name and exact parameter type FilterEditor, so
		// both must match the interface method.
		dispatch(method("configureCustomCondition", new Class[] { FilterEditor.class}),
						new Object[]{pSource});
	}
}
