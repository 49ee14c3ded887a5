/*
 * Provides a check box on a JCheckBox and adds only the selected state, which is read from and
 * written to the Swing box directly without a copy in this class.
 */
package com.obnodor.rad.ui.swing.impl.component;

import javax.swing.JCheckBox;

import jvx.rad.ui.component.ICheckBox;

/**
 * The Swing implementation of {@link ICheckBox}, backed by a {@link JCheckBox}.
 */
public class SwingCheckBox extends AbstractSwingButton<JCheckBox> implements ICheckBox
{
	/**
	 * Creates a check box.
	 */
	public SwingCheckBox()
	{
		super(new JCheckBox());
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
