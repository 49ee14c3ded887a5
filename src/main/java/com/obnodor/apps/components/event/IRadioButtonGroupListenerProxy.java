/*
 * Implements IRadioButtonGroupListener by handing each call to the base proxy's dispatch, using
 * the InvocationHandler supplied at construction.
 */
package com.obnodor.apps.components.event;

import com.obnodor.apps.components.RadioButtonGroupEditor;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

public class IRadioButtonGroupListenerProxy extends AbstractListenerProxy implements IRadioButtonGroupListener
{
	public IRadioButtonGroupListenerProxy(InvocationHandler pInvocationHandler)
	{
		super(pInvocationHandler);
	}

	/** {@inheritDoc} */
	@Override
	public void radioButtonsChanged(RadioButtonGroupEditor pEditor) throws Throwable
	{
		// The name string and the RadioButtonGroupEditor parameter type must match the interface
		// method for the lookup to succeed.
		dispatch(method("radioButtonsChanged", new Class[] { RadioButtonGroupEditor.class}),
						new Object[]{pEditor});
	}
}
