/*
 * Attaches a popup menu and a default menu item to a JVxButton; the framework objects are kept for
 * the getters, while their Swing resources go to the button.
 */
package com.obnodor.rad.ui.swing.impl.component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import com.obnodor.rad.ui.swing.ext.JVxButton;

import jvx.rad.ui.component.IPopupMenuButton;
import jvx.rad.ui.menu.IMenuItem;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * The Swing implementation of {@link IPopupMenuButton}, backed by a {@link JVxButton} with a popup menu.
 */
public class SwingPopupMenuButton extends AbstractSwingButton<JVxButton> implements IPopupMenuButton
{
	/** the popup menu. */
	private IPopupMenu popupMenu;

	/** the default menu item. */
	private IMenuItem defaultMenuItem;

	/**
	 * Creates a popup menu button.
	 */
	public SwingPopupMenuButton()
	{
		super(new JVxButton());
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
		// The menu's resource must be a JPopupMenu or the cast fails; null detaches the menu from
		// the button.
		resource.setPopupMenu(pPopupMenu == null ? null : (JPopupMenu)pPopupMenu.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public IMenuItem getDefaultMenuItem()
	{
		return defaultMenuItem;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDefaultMenuItem(IMenuItem pMenuItem)
	{
		defaultMenuItem = pMenuItem;
		// The same pattern applies to the default item, whose resource must be a JMenuItem; null
		// clears it.
		resource.setDefaultItem(pMenuItem == null ? null : (JMenuItem)pMenuItem.getResource());
	}
}
