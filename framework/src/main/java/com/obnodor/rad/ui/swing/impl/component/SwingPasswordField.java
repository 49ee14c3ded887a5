/*
 * Gives a password field the text field behavior, with the text read back from the password
 * characters of the JPasswordField.
 */
package com.obnodor.rad.ui.swing.impl.component;

import javax.swing.JPasswordField;

import jvx.rad.ui.component.IPasswordField;

/**
 * The Swing implementation of {@link IPasswordField}, backed by a {@link JPasswordField}.
 */
public class SwingPasswordField extends SwingTextField implements IPasswordField
{
	/**
	 * Creates a password field.
	 */
	public SwingPasswordField()
	{
		super(new JPasswordField());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getText()
	{
		return new String(((JPasswordField)resource).getPassword());
	}
}
