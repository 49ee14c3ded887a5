/*
 * A check box with the extra CSS class jvxradiobutton; the implicit superclass constructor already
 * sets up the value listener and the action dispatch.
 */
package com.obnodor.rad.ui.vaadin.impl.component;

import jvx.rad.ui.component.IRadioButton;

/**
 * The Vaadin implementation of {@link IRadioButton}: a check box with the CSS class
 * <code>jvxradiobutton</code>, which the theme shows round.
 */
public class VaadinRadioButton extends VaadinCheckBox implements IRadioButton
{
	/**
	 * Creates a new radio button.
	 */
	public VaadinRadioButton()
	{
		resource.addStyleName("jvxradiobutton");
	}

}	// VaadinRadioButton
