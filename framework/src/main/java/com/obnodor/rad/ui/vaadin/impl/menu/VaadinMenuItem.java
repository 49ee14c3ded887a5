/*
 * Makes a button act as a menu item. Each change of text, image, enabled or visible state rebuilds
 * the menu bar above it, which reads the new values from the button. Choosing the item in the bar
 * clicks the button.
 */
package com.obnodor.rad.ui.vaadin.impl.menu;

import com.obnodor.rad.ui.vaadin.impl.component.VaadinButton;

import jvx.rad.ui.IImage;
import jvx.rad.ui.menu.IMenuItem;

/**
 * The Vaadin implementation of {@link IMenuItem}: a button, which its menu bar shows as menu item. A
 * change of text, image, state or visibility updates the menu bar.
 */
public class VaadinMenuItem extends VaadinButton implements IMenuItem
{
	/**
	 * Creates a new menu item.
	 */
	public VaadinMenuItem()
	{
		resource.addStyleName("jvxmenuitem");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setText(String pText)
	{
		super.setText(pText);

		// The text is set first, so the rebuilt bar shows the new value.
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

}	// VaadinMenuItem
