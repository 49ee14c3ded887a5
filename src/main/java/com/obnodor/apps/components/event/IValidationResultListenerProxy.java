/*
 * Implements IValidationResultListener by forwarding each call through the base proxy's dispatch
 * with the given InvocationHandler.
 */
package com.obnodor.apps.components.event;

import com.obnodor.apps.components.ValidationResult;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

public class IValidationResultListenerProxy extends AbstractListenerProxy implements IValidationResultListener
{
	public IValidationResultListenerProxy(InvocationHandler pInvocationHandler)
	{
		super(pInvocationHandler);
	}

	/** {@inheritDoc} */
	@Override
	public void validate(ValidationResult pResult) throws Throwable
	{
		// The method is resolved by the name "validate" together with the ValidationResult
		// parameter type.
		dispatch(method("validate", new Class[] {ValidationResult.class}), new Object[]{pResult});
	}
}
