/*
 * Adds a selection state to the generic menu item by wrapping a JCheckBoxMenuItem. Text, icon,
 * accelerator and action events come from SwingMenuItem; selection reads and writes the Swing item
 * directly.
 */
package com.obnodor.rad.ui.swing.impl.menu;

import javax.swing.JCheckBoxMenuItem;

import jvx.rad.ui.menu.ICheckBoxMenuItem;

/**
 * The Swing implementation of {@link ICheckBoxMenuItem}, backed by a {@link JCheckBoxMenuItem}.
 */
public class SwingCheckBoxMenuItem extends SwingMenuItem<JCheckBoxMenuItem> implements ICheckBoxMenuItem
{
	/**
	 * Creates a check box menu item.
	 */
	public SwingCheckBoxMenuItem()
	{
		super(new JCheckBoxMenuItem());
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
