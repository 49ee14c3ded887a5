/*
 * Implements ISelectionChangedListener by forwarding each call through the base proxy's dispatch
 * with the given InvocationHandler.
 */
package com.obnodor.apps.components.event;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

public class ISelectionChangedListenerProxy extends AbstractListenerProxy implements ISelectionChangedListener
{
	public ISelectionChangedListenerProxy(InvocationHandler pInvocationHandler)
	{
		super(pInvocationHandler);
	}

	/** {@inheritDoc} */
	@Override
	public void selectionChanged(Object newSelectedValue) throws Throwable
	{
		// The lookup uses parameter type Object, matching the interface method's declared
		// signature.
		dispatch(method("selectionChanged", new Class[] { Object.class}),
						new Object[]{newSelectedValue});
	}
}
