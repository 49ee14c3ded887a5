/*
 * Callback that receives the RadioButtonGroupEditor whose buttons changed. Implementations may
 * throw any Throwable, and listeners are Serializable.
 */
package com.obnodor.apps.components.event;

import com.obnodor.apps.components.RadioButtonGroupEditor;

import java.io.Serializable;

public interface IRadioButtonGroupListener extends Serializable     
{
	void radioButtonsChanged(RadioButtonGroupEditor pEditor) throws Throwable;
}
