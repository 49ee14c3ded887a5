/*
 * A button whose click either fires its default menu item or opens its popup menu. The constructor
 * hooks showPopup to the Vaadin click listener. The menu and the default item are set separately
 * and read only at click time, so they can change at any moment.
 */
package com.obnodor.rad.ui.vaadin.impl.component;

import com.vaadin.ui.Button;

import jvx.rad.ui.component.IPopupMenuButton;
import jvx.rad.ui.menu.IMenuItem;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * The Vaadin implementation of {@link IPopupMenuButton}: a Vaadin {@link Button} that shows its popup
 * menu below itself when it is clicked, or runs its default menu item if it has one.
 */
public class VaadinPopupMenuButton extends VaadinButton implements IPopupMenuButton
{
	/** the popup menu. */
	private IPopupMenu popupMenu;

	/** the default menu item. */
	private IMenuItem defaultMenuItem;

	/**
	 * Creates a new popup menu button.
	 */
	public VaadinPopupMenuButton()
	{
		super(new Button());

		resource.addClickListener(pEvent -> showPopup());
	}

	/**
	 * Shows the popup menu or runs the default menu item.
	 */
	private void showPopup()
	{
		// A default item wins over the menu, and its click is forwarded only when its resource is
		// a Vaadin Button. With neither a usable item nor a menu, the click does nothing.
		if (defaultMenuItem != null && defaultMenuItem.getResource() instanceof Button)
		{
			((Button)defaultMenuItem.getResource()).click();
		}
		else if (popupMenu != null)
		{
			// The menu is shown at offset 0, 0 relative to this button.
			popupMenu.show(this, 0, 0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IPopupMenu getPopupMenu()
	{
		return popupMenu;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPopupMenu(IPopupMenu pPopupMenu)
	{
		popupMenu = pPopupMenu;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDefaultMenuItem(IMenuItem pMenuItem)
	{
		defaultMenuItem = pMenuItem;
	}

}	// VaadinPopupMenuButton
