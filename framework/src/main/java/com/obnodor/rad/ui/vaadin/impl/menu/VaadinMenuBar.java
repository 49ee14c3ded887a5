/*
 * Shows the menus of a menu bar as items of a Vaadin MenuBar inside a WrappedMenuBar. Adding or
 * removing a menu, and every change a menu or item reports through update, clears the Vaadin bar
 * and builds all items again with addItem, which recurses through menus. The popup menu uses the
 * same addItem for its own bar. Choosing a leaf item clicks that item's button, so the button's
 * listeners run.
 */
package com.obnodor.rad.ui.vaadin.impl.menu;

import com.obnodor.rad.ui.vaadin.impl.VaadinContainer;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.MenuBar.MenuItem;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.menu.IMenuBar;
import jvx.rad.ui.menu.ISeparator;

/**
 * The Vaadin implementation of {@link IMenuBar}: a {@link WrappedMenuBar}. The menus and menu items are
 * buttons; the menu bar shows them as the items of its Vaadin {@link MenuBar}, built anew whenever a menu
 * or item changes. Choosing an item clicks its button, which dispatches the item's action.
 */
public class VaadinMenuBar extends VaadinContainer<WrappedMenuBar> implements IMenuBar
{
	/**
	 * Creates a new menu bar.
	 */
	public VaadinMenuBar()
	{
		super(new WrappedMenuBar());
	}

	/**
	 * Builds the items anew instead of adding the Vaadin component.
	 *
	 * @param pComponent the Vaadin component
	 * @param pIndex the index
	 */
	@Override
	protected void addVaadinComponent(Component pComponent, int pIndex)
	{
		rebuild();
	}

	/**
	 * Builds the items anew instead of removing the Vaadin component.
	 *
	 * @param pComponent the Vaadin component
	 */
	@Override
	protected void removeVaadinComponent(Component pComponent)
	{
		rebuild();
	}

	/**
	 * Builds the items of the Vaadin menu bar from the menus.
	 */
	public void rebuild()
	{
		MenuBar bar = resource.getMenuBar();

		// All items are removed first, so the bar always mirrors the current components and their
		// state.
		bar.removeItems();

		for (int i = 0; i < getComponentCount(); i++)
		{
			addItem(bar, null, getComponent(i));
		}
	}

	/**
	 * Builds the Vaadin menu bar, that holds a component, anew.
	 *
	 * @param pComponent a menu, menu item or separator
	 */
	static void update(IComponent pComponent)
	{
		IContainer parent = pComponent.getParent();

		// The search stops at the first menu bar or popup menu. A popup menu builds its items only
		// when shown, so nothing is rebuilt for it. A component with no such ancestor changes
		// nothing.
		while (parent != null && !(parent instanceof VaadinMenuBar) && !(parent instanceof VaadinPopupMenu))
		{
			parent = parent.getParent();
		}

		if (parent instanceof VaadinMenuBar)
		{
			((VaadinMenuBar)parent).rebuild();
		}
	}

	/**
	 * Adds the Vaadin menu item of a component, and those of its children if it is a menu.
	 *
	 * @param pBar the menu bar, for a top level item
	 * @param pParent the parent item or <code>null</code> for a top level item
	 * @param pComponent a menu, menu item or separator
	 */
	static void addItem(MenuBar pBar, MenuItem pParent, IComponent pComponent)
	{
		if (pComponent instanceof ISeparator)
		{
			// Separators appear only inside a menu; at top level they are skipped.
			if (pParent != null)
			{
				pParent.addSeparator();
			}

			return;
		}

		if (!(pComponent instanceof IActionComponent))
		{
			return;
		}

		IActionComponent action = (IActionComponent)pComponent;

		Resource icon = action.getImage() != null && action.getImage().getResource() instanceof Resource ? (Resource)action.getImage().getResource() : null;

		MenuBar.Command command = null;

		// Only leaf items get a command, which clicks their Vaadin button; a menu opens its sub
		// items instead.
		if (!(pComponent instanceof IContainer) && pComponent.getResource() instanceof Button)
		{
			Button button = (Button)pComponent.getResource();

			command = pItem -> button.click();
		}

		MenuItem item = pParent == null ? pBar.addItem(action.getText(), icon, command) : pParent.addItem(action.getText(), icon, command);

		// The resource must be an AbstractComponent, else the cast throws; its enabled, visible
		// and description values are copied into the item.
		AbstractComponent res = (AbstractComponent)pComponent.getResource();

		item.setEnabled(res.isEnabled());
		item.setVisible(res.isVisible());
		item.setDescription(res.getDescription());

		if (pComponent instanceof IToggleActionComponent)
		{
			item.setCheckable(true);
			item.setChecked(((IToggleActionComponent)pComponent).isSelected());
		}

		if (pComponent instanceof IContainer)
		{
			IContainer container = (IContainer)pComponent;

			for (int i = 0; i < container.getComponentCount(); i++)
			{
				// Sub items go under the new item in the container's order.
				addItem(pBar, item, container.getComponent(i));
			}
		}
	}

}	// VaadinMenuBar
