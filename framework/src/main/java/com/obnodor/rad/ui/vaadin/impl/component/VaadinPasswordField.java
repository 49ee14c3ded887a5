/*
 * A text field whose input is masked; all behaviour, including the default width of 10 em, comes
 * from VaadinTextField through its protected constructor.
 */
package com.obnodor.rad.ui.vaadin.impl.component;

import com.vaadin.ui.PasswordField;

import jvx.rad.ui.component.IPasswordField;

/**
 * The Vaadin implementation of {@link IPasswordField}: a Vaadin {@link PasswordField}.
 */
public class VaadinPasswordField extends VaadinTextField<PasswordField> implements IPasswordField
{
	/**
	 * Creates a new password field.
	 */
	public VaadinPasswordField()
	{
		super(new PasswordField());
	}

}	// VaadinPasswordField
