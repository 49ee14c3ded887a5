/*
 * Keeps the items of a popup menu only as components and builds a new Vaadin MenuBar from them on
 * each show, using the same addItem as the menu bar. The bar goes into a window at the given
 * position in the current UI. Every item command is wrapped so that choosing an item closes the
 * window before its action runs. Showing again closes the window of the previous show.
 */
package com.obnodor.rad.ui.vaadin.impl.menu;

import com.obnodor.rad.ui.vaadin.impl.VaadinContainer;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.event.PopupMenuHandler;
import jvx.rad.ui.event.UIEvent;
import jvx.rad.ui.event.type.popupmenu.IPopupMenuWillBecomeVisibleListener;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * The Vaadin implementation of {@link IPopupMenu}: its items are shown in a Vaadin {@link MenuBar} in a
 * small window at the given position, which closes when an item is chosen.
 */
public class VaadinPopupMenu extends VaadinContainer<CssLayout> implements IPopupMenu
{
	/** the will become visible handler. */
	private PopupMenuHandler<IPopupMenuWillBecomeVisibleListener> eventPopupMenuWillBecomeVisible;

	/** the window of the shown menu. */
	private Window window;

	/**
	 * Creates a new popup menu.
	 */
	public VaadinPopupMenu()
	{
		super(new CssLayout());

		resource.addStyleName("jvxpopupmenu");
	}

	/**
	 * The items are shown only in the window of {@link #show(IComponent, int, int)}.
	 *
	 * @param pComponent the Vaadin component
	 * @param pIndex the index
	 */
	@Override
	protected void addVaadinComponent(Component pComponent, int pIndex)
	{
		// the items are built when the menu is shown
	}

	/**
	 * The items are shown only in the window of {@link #show(IComponent, int, int)}.
	 *
	 * @param pComponent the Vaadin component
	 */
	@Override
	protected void removeVaadinComponent(Component pComponent)
	{
		// the items are built when the menu is shown
	}

	/**
	 * {@inheritDoc}
	 */
	public void show(IComponent pComponent, int pX, int pY)
	{
		if (eventPopupMenuWillBecomeVisible != null)
		{
			// Listeners run before the items are read, so items they add or change appear in this
			// popup.
			eventPopupMenuWillBecomeVisible.dispatchEvent(new UIEvent(getEventComponent(), 0, System.currentTimeMillis(), 0));
		}

		UI ui = UI.getCurrent();

		// Without a current UI nothing is shown, though the listeners above have already run.
		if (ui == null)
		{
			return;
		}

		// At most one window is open per popup menu.
		if (window != null)
		{
			window.close();
		}

		MenuBar bar = new MenuBar();
		bar.addStyleName(com.vaadin.ui.themes.ValoTheme.MENUBAR_SMALL);

		for (int i = 0; i < getComponentCount(); i++)
		{
			VaadinMenuBar.addItem(bar, null, getComponent(i));
		}

		window = new Window(null, bar);
		window.addStyleName("jvxpopupmenu");
		window.setResizable(false);
		window.setClosable(true);
		window.setPosition(pX, pY);

		Window win = window;

		// Only top level items are passed here; wrapCommand walks the sub items itself.
		for (MenuBar.MenuItem item : bar.getItems())
		{
			wrapCommand(item, win);
		}

		ui.addWindow(window);
	}

	/**
	 * Makes the commands of an item and its children close the window first.
	 *
	 * @param pItem the item
	 * @param pWindow the window
	 */
	private static void wrapCommand(MenuBar.MenuItem pItem, Window pWindow)
	{
		MenuBar.Command command = pItem.getCommand();

		if (command != null)
		{
			// The window closes before the original command runs, so it is gone even if the
			// command throws.
			pItem.setCommand(pSelected ->
			{
				pWindow.close();
				command.menuSelected(pSelected);
			});
		}

		// Leaf items may have no child list, so null is checked before recursing.
		if (pItem.getChildren() != null)
		{
			for (MenuBar.MenuItem child : pItem.getChildren())
			{
				wrapCommand(child, pWindow);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public PopupMenuHandler<IPopupMenuWillBecomeVisibleListener> eventPopupMenuWillBecomeVisible()
	{
		if (eventPopupMenuWillBecomeVisible == null)
		{
			eventPopupMenuWillBecomeVisible = new PopupMenuHandler<IPopupMenuWillBecomeVisibleListener>(IPopupMenuWillBecomeVisibleListener.class);
		}

		return eventPopupMenuWillBecomeVisible;
	}

}	// VaadinPopupMenu
