/*
 * Provides the plain push button: a JVxButton handed to the shared button base, with no behavior
 * of its own.
 */
package com.obnodor.rad.ui.swing.impl.component;

import com.obnodor.rad.ui.swing.ext.JVxButton;

import jvx.rad.ui.component.IButton;

/**
 * The Swing implementation of {@link IButton}, backed by a {@link JVxButton}.
 */
public class SwingButton extends AbstractSwingButton<JVxButton> implements IButton
{
	/**
	 * Creates a button.
	 */
	public SwingButton()
	{
		super(new JVxButton());
	}
}
