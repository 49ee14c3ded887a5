/*
 * Makes a toggle button act as a checkable menu item. Each change of text, image, enabled or
 * visible state, and of the selection once the item has a parent, rebuilds the menu bar above it,
 * which then reads the new values.
 */
package com.obnodor.rad.ui.vaadin.impl.menu;

import com.obnodor.rad.ui.vaadin.impl.component.VaadinToggleButton;

import jvx.rad.ui.IImage;
import jvx.rad.ui.menu.ICheckBoxMenuItem;

/**
 * The Vaadin implementation of {@link ICheckBoxMenuItem}: a toggle button, which its menu bar shows as
 * checkable menu item. A change updates the menu bar.
 */
public class VaadinCheckBoxMenuItem extends VaadinToggleButton implements ICheckBoxMenuItem
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setText(String pText)
	{
		super.setText(pText);

		VaadinMenuBar.update(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setImage(IImage pImage)
	{
		super.setImage(pImage);

		VaadinMenuBar.update(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnabled(boolean pEnabled)
	{
		super.setEnabled(pEnabled);

		VaadinMenuBar.update(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVisible(boolean pVisible)
	{
		super.setVisible(pVisible);

		VaadinMenuBar.update(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSelected(boolean pSelected)
	{
		super.setSelected(pSelected);

		// Without a parent, update could find no menu bar, so the call is skipped.
		if (getParent() != null)
		{
			VaadinMenuBar.update(this);
		}
	}

}	// VaadinCheckBoxMenuItem
