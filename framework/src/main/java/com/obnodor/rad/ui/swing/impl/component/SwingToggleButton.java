/*
 * Provides a toggle button on a JToggleButton and adds only the selected state, which is read and
 * written on the Swing button directly so no separate copy can differ from it.
 */
package com.obnodor.rad.ui.swing.impl.component;

import javax.swing.JToggleButton;

import jvx.rad.ui.component.IToggleButton;

/**
 * The Swing implementation of {@link IToggleButton}, backed by a {@link JToggleButton}.
 */
public class SwingToggleButton extends AbstractSwingButton<JToggleButton> implements IToggleButton
{
	/**
	 * Creates a toggle button.
	 */
	public SwingToggleButton()
	{
		super(new JToggleButton());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSelected()
	{
		return resource.isSelected();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelected(boolean pSelected)
	{
		resource.setSelected(pSelected);
	}
}
