/*
 * Provides a radio button on a JRadioButton and adds only the selected state, which is read and
 * written on the Swing button directly without a copy in this class.
 */
package com.obnodor.rad.ui.swing.impl.component;

import javax.swing.JRadioButton;

import jvx.rad.ui.component.IRadioButton;

/**
 * The Swing implementation of {@link IRadioButton}, backed by a {@link JRadioButton}.
 */
public class SwingRadioButton extends AbstractSwingButton<JRadioButton> implements IRadioButton
{
	/**
	 * Creates a radio button.
	 */
	public SwingRadioButton()
	{
		super(new JRadioButton());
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
