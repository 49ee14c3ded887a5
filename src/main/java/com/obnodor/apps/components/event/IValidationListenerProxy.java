/*
 * Implements IValidationListener by forwarding each call through the base proxy's dispatch with
 * the given InvocationHandler.
 */
package com.obnodor.apps.components.event;

import com.obnodor.apps.components.IValidator;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

public class IValidationListenerProxy extends AbstractListenerProxy implements IValidationListener
{
	public IValidationListenerProxy(InvocationHandler pInvocationHandler)
	{
		super(pInvocationHandler);
	}

	/** {@inheritDoc} */
	@Override
	public void validate(IValidator pSource) throws Throwable
	{
		// The name and IValidator parameter type must match the interface method, so this lookup
		// resolves it.
		dispatch(method("validate", new Class[] {IValidator.class}), new Object[]{pSource});
	}
}
