/*
 * Wraps a Vaadin MenuBar in a CSS layout styled jvxmenubar, which holds the menu bar's place in
 * the page. The inner PopupStyledMenuBar remembers a popup style name. It applies that name to
 * every top level item, both those present when the name is set and those added later, so the sub
 * menus of all top level items carry it.
 */
package com.obnodor.rad.ui.vaadin.impl.menu;

import com.vaadin.ui.CssLayout;
import com.vaadin.ui.MenuBar;

/**
 * The <code>WrappedMenuBar</code> is the web component of a menu bar: a wrapper element around a
 * Vaadin {@link MenuBar}. The wrapper takes the size and the style of the menu bar in the page,
 * while the menu bar itself can be moved to another place (for example into an options area).
 */
public class WrappedMenuBar extends CssLayout
{
	/** the style name of the wrapper. */
	public static final String STYLE_WRAPPER = "jvxmenubar";

	/** the wrapped menu bar. */
	private final PopupStyledMenuBar menuBar;

	/**
	 * Creates a new wrapper with a new menu bar.
	 */
	public WrappedMenuBar()
	{
		this(new PopupStyledMenuBar());
	}

	/**
	 * Creates a new wrapper for the given menu bar.
	 *
	 * @param pMenuBar the menu bar
	 */
	public WrappedMenuBar(PopupStyledMenuBar pMenuBar)
	{
		// The wrapper keeps this instance, and getMenuBar returns the same one, which
		// VaadinMenuBar fills.
		menuBar = pMenuBar;

		addStyleName(STYLE_WRAPPER);
		addComponent(menuBar);
	}

	/**
	 * Gets the wrapped menu bar.
	 *
	 * @return the menu bar
	 */
	public PopupStyledMenuBar getMenuBar()
	{
		return menuBar;
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * A menu bar whose popups (sub menus) get a style name: the browser shows the sub menu of a
	 * top level item with the style class <code>v-menubar-submenu-&lt;style&gt;</code>.
	 */
	public static class PopupStyledMenuBar extends MenuBar
	{
		/** the style name of the popups. */
		private String popupStyleName;

		/**
		 * Gets the style name of the popups.
		 *
		 * @return the style name or <code>null</code>
		 */
		public String getPopupStyleName()
		{
			return popupStyleName;
		}

		/**
		 * Sets the style name of the popups of all top level items, also of items added later.
		 *
		 * @param pStyleName the style name or <code>null</code>
		 */
		public void setPopupStyleName(String pStyleName)
		{
			popupStyleName = pStyleName;

			for (MenuItem item : getItems())
			{
				// Existing items take the new name, replacing their style; null clears it.
				item.setStyleName(pStyleName);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public MenuItem addItem(String pCaption, com.vaadin.server.Resource pIcon, Command pCommand)
		{
			MenuItem item = super.addItem(pCaption, pIcon, pCommand);

			// Only top level items pass through here; items added to a MenuItem do not get the
			// name.
			if (popupStyleName != null)
			{
				item.setStyleName(popupStyleName);
			}

			return item;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public MenuItem addItemBefore(String pCaption, com.vaadin.server.Resource pIcon, Command pCommand, MenuItem pItemToAddBefore)
		{
			MenuItem item = super.addItemBefore(pCaption, pIcon, pCommand, pItemToAddBefore);

			if (popupStyleName != null)
			{
				// Same rule as addItem, for items inserted before another one.
				item.setStyleName(popupStyleName);
			}

			return item;
		}

	}	// PopupStyledMenuBar

}	// WrappedMenuBar
