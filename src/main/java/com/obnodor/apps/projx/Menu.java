/*
 * Keeps a registry that maps path strings to arrays of components, so the menu item and tool bar
 * button of one action can be shown, enabled, selected or removed with a single call. The
 * constructor creates the menu bar and the standard tool bar and installs them on the launcher.
 * createStandardMenu clears the registry and rebuilds the File, Edit and Help menus and the
 * matching buttons. addItem adds further items under menus that createMenu finds or builds from
 * the path, with an optional normal or toggle tool bar button, and records them all under the
 * item's path. Separate lists keep the menu items, the standard buttons and the item buttons for
 * the getters and for setSmallToolBar. Listener handlers are created on first request, and events
 * fire only after that.
 */
package com.obnodor.apps.projx;

import com.obnodor.apps.projx.event.IMenuListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.application.IApplication;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.AbstractUIButton;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIToolBar;
import jvx.rad.genui.menu.UIMenu;
import jvx.rad.genui.menu.UIMenuBar;
import jvx.rad.genui.menu.UIMenuItem;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.container.IToolBarPanel;
import jvx.rad.ui.menu.IMenuItem;
import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>Menu</code> is the menu of a {@link ProjX} application: a menu bar with menus and items
 * and a tool bar with buttons. Every item is registered under a path like <code>File/Logout</code>
 * (a menu under <code>File/</code>); the components of a path are hidden, enabled, selected or
 * removed together. Listeners are told when items are added or removed and when the standard
 * menu is created.
 */
public class Menu
{
	/** The application. */
	private IApplication application;

	/** The components by path. */
	private Map<String, IComponent[]> components = new LinkedHashMap<String, IComponent[]>();

	/** The menu items. */
	private List<IMenuItem> menuItems = new ArrayList<IMenuItem>();

	/** The buttons of the standard tool bar. */
	private List<IButton> toolBarButtons = new ArrayList<IButton>();

	/** The buttons of the work screen items (the quick bar). */
	private List<IButton> quickBarButtons = new ArrayList<IButton>();

	/** The menu bar. */
	private UIMenuBar menuBar;

	/** The tool bar. */
	private UIToolBar toolBar;

	/** Whether the menu is visible. */
	private boolean visible = true;

	/** Whether the menu bar is visible. */
	private boolean menuBarVisible = true;

	/** Whether the tool bar is visible. */
	private boolean toolBarVisible = true;

	/** Whether the tool bar has small buttons. */
	private boolean smallToolBar = false;

	/** The listeners for added items. */
	private RuntimeEventHandler<IMenuListener> eventAdd;

	/** The listeners for removed items. */
	private RuntimeEventHandler<IMenuListener> eventRemove;

	/** The listeners for enabled items. */
	private RuntimeEventHandler<IMenuListener> eventEnabled;

	/** The listeners for visible items. */
	private RuntimeEventHandler<IMenuListener> eventVisible;

	/** The listeners for the created standard menu. */
	private RuntimeEventHandler<IMenuListener> eventStandardCreate;

	/**
	 * Creates a new <code>Menu</code> for an application; the menu bar and tool bar are added to
	 * the application.
	 * 
	 * @param pApplication the application
	 */
	public Menu(IApplication pApplication)
	{
		application = pApplication;

		// The application must be stored first, because configureApplication reads its launcher.
		configureApplication();
	}

	/**
	 * Adds the menu bar and the tool bar to the launcher of the application.
	 */
	protected void configureApplication()
	{
		menuBar = new UIMenuBar();

		toolBar = new UIToolBar();
		toolBar.setName("Standard");

		// The menu bar is installed only when the application has a launcher.
		if (getMenuBar() != null && application.getLauncher() != null)
		{
			application.getLauncher().setMenuBar(menuBar);
		}

		// The tool bar panel is the launcher itself. Without one, the standard tool bar is created
		// but never added anywhere.
		IToolBarPanel panel = getToolBarPanel();

		if (panel != null)
		{
			panel.addToolBar(toolBar);
		}
	}

	/**
	 * Gets the application.
	 * 
	 * @return the application
	 */
	public ProjX getApplication()
	{
		return (ProjX)application;
	}

	/**
	 * Gets the menu bar.
	 * 
	 * @return the menu bar
	 */
	public UIMenuBar getMenuBar()
	{
		return menuBar;
	}

	/**
	 * Gets the panel that holds the tool bars: the launcher of the application.
	 * 
	 * @return the tool bar panel or <code>null</code>
	 */
	public IToolBarPanel getToolBarPanel()
	{
		return application.getLauncher();
	}

	//****************************************************************
	// Registry of the components
	//****************************************************************

	/**
	 * Sets the components of a path.
	 * 
	 * @param pPath the path, e.g. <code>File/Logout</code>
	 * @param pComponents the components; an empty array removes the path
	 * @return the components that the path had before, or <code>null</code>
	 */
	public IComponent[] put(String pPath, IComponent... pComponents)
	{
		// A null or empty array deletes the path, and removeItem and clear rely on this to drop
		// paths. The previous array is returned either way.
		if (pComponents == null || pComponents.length == 0)
		{
			return components.remove(pPath);
		}

		// The registry keeps a copy of the array, so later changes to the caller's array do not
		// affect it.
		return components.put(pPath, pComponents.clone());
	}

	/**
	 * Adds a component to a path.
	 * 
	 * @param pPath the path
	 * @param pComponent the component
	 */
	protected void add(String pPath, IComponent pComponent)
	{
		IComponent[] old = components.get(pPath);

		if (old == null)
		{
			components.put(pPath, new IComponent[] {pComponent});
		}
		else
		{
			// Appending copies into an array one longer, so a path holding [item] becomes [item,
			// button]. Index 0 is always the earliest registered component, which isItemVisible
			// and clearComponents read.
			IComponent[] comps = new IComponent[old.length + 1];
			System.arraycopy(old, 0, comps, 0, old.length);
			comps[old.length] = pComponent;

			components.put(pPath, comps);
		}
	}

	/**
	 * Gets the components of a path.
	 * 
	 * @param pPath the path
	 * @return the components or <code>null</code> if the path is unknown
	 */
	public IComponent[] get(String pPath)
	{
		IComponent[] comps = components.get(pPath);

		// Callers receive a copy, so they cannot replace or reorder entries in the registry.
		return comps != null ? comps.clone() : null;
	}

	/**
	 * Removes the paths of all components that are (inside) a container.
	 * 
	 * @param pContainer the container
	 */
	protected void clear(IContainer pContainer)
	{
		// The loop runs over a snapshot of the keys because put may remove paths while it runs,
		// which would break a live iteration of the LinkedHashMap.
		for (String path : components.keySet().toArray(new String[components.size()]))
		{
			List<IComponent> keep = new ArrayList<IComponent>();

			for (IComponent comp : components.get(path))
			{
				if (!isInside(comp, pContainer))
				{
					keep.add(comp);
				}
			}

			// A path whose components all lie inside the container ends with an empty array and is
			// removed by put. Other paths keep only their components that lie outside. The
			// components themselves stay attached to their parents.
			put(path, keep.toArray(new IComponent[keep.size()]));
		}
	}

	/**
	 * Gets whether a component is a container or inside it.
	 * 
	 * @param pComponent the component
	 * @param pContainer the container
	 * @return <code>true</code> if inside
	 */
	private static boolean isInside(IComponent pComponent, IContainer pContainer)
	{
		// Walks up through the parents, so the container itself counts as inside. Reaching a null
		// parent ends the walk with false.
		IComponent comp = pComponent;

		while (comp != null)
		{
			if (comp == pContainer)
			{
				return true;
			}

			comp = comp.getParent();
		}

		return false;
	}

	/**
	 * Removes all menus, items and buttons. The paths in the tool bars that others added to the tool bar panel
	 * (e.g. VisionX's tool bar) stay, as their tool bars do.
	 */
	protected void clearComponents()
	{
		IToolBarPanel panel = getToolBarPanel();

		for (String path : components.keySet().toArray(new String[components.size()]))
		{
			boolean keep = false;

			// For each path only the first component is tested, against every tool bar in the
			// panel except this menu's own. If it lies in another tool bar the path is kept;
			// otherwise the path is dropped. Without a panel the count is 0, so every path is
			// removed.
			for (int i = 0, count = panel != null ? panel.getToolBarCount() : 0; i < count; i++)
			{
				keep |= panel.getToolBar(i) != toolBar && isInside(components.get(path)[0], panel.getToolBar(i));
			}

			if (!keep)
			{
				components.remove(path);
			}
		}

		// The lists and both bars are emptied after the registry, so the rebuild starts from empty
		// bars while tool bars belonging to others stay untouched.
		menuItems.clear();
		toolBarButtons.clear();
		quickBarButtons.clear();

		if (menuBar != null)
		{
			menuBar.removeAll();
		}

		if (toolBar != null)
		{
			toolBar.removeAll();
		}
	}

	//****************************************************************
	// Standard menu
	//****************************************************************

	/**
	 * Creates the standard menu (File, Edit, Help) and tool bar; the listeners are told.
	 */
	public void createStandardMenu()
	{
		// Clearing first drops items that addItem added earlier, so they must be added again after
		// a standard rebuild. eventStandardCreate fires after both bars are built, which lets
		// listeners add their items at that point.
		clearComponents();

		createStandardMenuBar();
		createStandardToolBar();

		if (eventStandardCreate != null)
		{
			eventStandardCreate.dispatchEvent(this);
		}
	}

	/**
	 * Creates the standard menus and items.
	 */
	protected void createStandardMenuBar()
	{
		// Menu paths end with "/" and item paths do not, so "File/" and an item such as
		// "File/Exit" never collide in the registry.
		UIMenu file = createMenu("File/", "File");

		addMenuItem(file, "File/Login", "doShowLogin", "Login", null, false);
		addMenuItem(file, "File/Logout", "doLogout", "Logout", null, false);
		addMenuItem(file, "File/ChangePwd", "doShowChangePassword", "Change password", null, false);
		// Separators are requested before Exit, Undo and Rollback, but addMenuItem adds one only
		// when the menu already has entries.
		addMenuItem(file, "File/Exit", "doExit", "Exit", null, true);

		UIMenu edit = createMenu("Edit/", "Edit");

		addMenuItem(edit, "Edit/Save", "doSave", "Save", "SAVE_SMALL", false);
		addMenuItem(edit, "Edit/Reload", "doReload", "Reload", "RELOAD_SMALL", false);
		addMenuItem(edit, "Edit/Undo", "doUndo", "Undo", "UNDO_SMALL", true);
		addMenuItem(edit, "Edit/Redo", "doRedo", "Redo", "REDO_SMALL", false);
		addMenuItem(edit, "Edit/Rollback", "doRollback", "Rollback", null, true);

		UIMenu help = createMenu("Help/", "Help");

		addMenuItem(help, "Help/About", "doAbout", "About...", null, false);
	}

	/**
	 * Creates the standard tool bar buttons.
	 */
	protected void createStandardToolBar()
	{
		// Each button is registered under the same path as its Edit menu item, so
		// setItemEnabled("Edit/Save", false) disables both the item and the button.
		addToolBarButton("Edit/Save", createToolBarButton("doSave", null, "Save", UIImage.getImage("SAVE_LARGE")));
		addToolBarButton("Edit/Reload", createToolBarButton("doReload", null, "Reload", UIImage.getImage("RELOAD_LARGE")));
		addToolBarButton("Edit/Undo", createToolBarButton("doUndo", null, "Undo", UIImage.getImage("UNDO_LARGE")));
		addToolBarButton("Edit/Redo", createToolBarButton("doRedo", null, "Redo", UIImage.getImage("REDO_LARGE")));
	}

	/**
	 * Adds a button of the standard tool bar.
	 * 
	 * @param pPath the path
	 * @param pButton the button
	 */
	private void addToolBarButton(String pPath, UIButton pButton)
	{
		toolBar.add(pButton);
		toolBarButtons.add(pButton);

		add(pPath, pButton);
	}

	/**
	 * Gets or creates the menu of a path in the menu bar, or in the menu of its parent path.
	 * 
	 * @param pPath the path of the menu, e.g. <code>File/</code>
	 * @param pText the text of the menu
	 * @return the menu
	 */
	private UIMenu createMenu(String pPath, String pText)
	{
		// The first UIMenu already registered under the path is reused, so repeated calls never
		// add a second menu for the same path.
		IComponent[] comps = components.get(pPath);

		if (comps != null)
		{
			for (IComponent comp : comps)
			{
				if (comp instanceof UIMenu)
				{
					return (UIMenu)comp;
				}
			}
		}

		UIMenu menu = new UIMenu(pText);

		// The search starts before the trailing slash. For "Data/Customers/" (length 15) it starts
		// at index 13, finds the slash at 4, and makes parent "Data". For "File/" it starts at 3,
		// finds none (-1), and the menu goes into the menu bar.
		int pos = pPath.lastIndexOf('/', pPath.length() - 2);

		if (pos > 0)
		{
			// a deeper level, e.g. Data/Customers/, is a sub menu of its parent level
			String parent = pPath.substring(0, pos);

			// The recursion builds the whole chain of parents, each titled by its last segment:
			// "A/B/C/" creates "A/B/" titled "B" inside "A/" titled "A".
			createMenu(parent + "/", parent.substring(parent.lastIndexOf('/') + 1)).add(menu);
		}
		else
		{
			menuBar.add(menu);
		}

		// The menu is registered only after it is attached, so a menu found in the registry is
		// always already placed.
		add(pPath, menu);

		return menu;
	}

	/**
	 * Adds a menu item for an action of the application.
	 * 
	 * @param pMenu the menu
	 * @param pPath the path of the item
	 * @param pActionMethod the method of the application
	 * @param pText the text
	 * @param pImage the image name or <code>null</code>
	 * @param pSeparator <code>true</code> for a separator before the item
	 */
	private void addMenuItem(UIMenu pMenu, String pPath, String pActionMethod, String pText, String pImage, boolean pSeparator)
	{
		// No separator is added as the first entry of a menu.
		if (pSeparator && pMenu.getComponentCount() > 0)
		{
			pMenu.addSeparator();
		}

		// The item is bound to the application method by name; an image is resolved through
		// UIImage.getImage only when a name is given.
		UIMenuItem item = new UIMenuItem(pText, pImage != null ? UIImage.getImage(pImage) : null, application, pActionMethod);

		pMenu.add(item);

		menuItems.add(item);

		add(pPath, item);
	}

	/**
	 * Creates the button that exits the application.
	 * 
	 * @return the button
	 */
	public UIButton createExitButton()
	{
		// The exit button is neither added to a tool bar nor registered under a path, so the
		// caller must place it, and setSmallToolBar does not reach it.
		return createToolBarButton("doExit", null, "Exit", UIImage.getImage("EXIT_LARGE"));
	}

	/**
	 * Creates a tool bar button.
	 * 
	 * @param pActionMethod the method of the application that the button calls, or <code>null</code>
	 * @param pActionCommand the action command or <code>null</code>
	 * @param pLabel the label or <code>null</code>
	 * @param pImage the image or <code>null</code>
	 * @return the button
	 */
	public UIButton createToolBarButton(String pActionMethod, String pActionCommand, String pLabel, UIImage pImage)
	{
		return configureToolBarButton(new UIButton(), pActionMethod, pActionCommand, pLabel, pImage);
	}

	/**
	 * Creates a tool bar toggle button.
	 * 
	 * @param pActionMethod the method of the application that the button calls, or <code>null</code>
	 * @param pActionCommand the action command or <code>null</code>
	 * @param pLabel the label or <code>null</code>
	 * @param pImage the image or <code>null</code>
	 * @return the button
	 */
	public UIToggleButton createToolBarToggleButton(String pActionMethod, String pActionCommand, String pLabel, UIImage pImage)
	{
		return configureToolBarButton(new UIToggleButton(), pActionMethod, pActionCommand, pLabel, pImage);
	}

	/**
	 * Configures a tool bar button: the image, the label as tooltip (as text without image), the
	 * action command and the action of the application.
	 * 
	 * @param <T> the button type
	 * @param pButton the button
	 * @param pActionMethod the method of the application that the button calls, or <code>null</code>
	 * @param pActionCommand the action command or <code>null</code>
	 * @param pLabel the label or <code>null</code>
	 * @param pImage the image or <code>null</code>
	 * @return the button
	 */
	protected <T extends AbstractUIButton<?>> T configureToolBarButton(T pButton, String pActionMethod, String pActionCommand, String pLabel, UIImage pImage)
	{
		// With an image, the label becomes the tooltip; without one, the label becomes the button
		// text.
		if (pImage != null)
		{
			pButton.setImage(pImage);
			pButton.setToolTipText(pLabel);
		}
		else
		{
			pButton.setText(pLabel);
		}

		pButton.setActionCommand(pActionCommand);
		// Tool bar buttons never take keyboard focus.
		pButton.setFocusable(false);

		if (smallToolBar)
		{
			// Small margins are set here for new buttons; setSmallToolBar changes the existing
			// ones.
			pButton.setMargins(1, 1, 1, 1);
		}

		if (pActionMethod != null)
		{
			// A null method leaves the button without an action. addItem passes null on purpose
			// and binds its own listener instead.
			pButton.eventAction().addListener(application, pActionMethod);
		}

		return pButton;
	}

	//****************************************************************
	// Items
	//****************************************************************

	/**
	 * Adds an item that calls a method of the application.
	 * 
	 * @param pPath the path of the item, e.g. <code>Data/Customers</code>
	 * @param pActionMethod the method to call
	 * @param pActionCommand the action command (e.g. the work screen class)
	 * @param pParent the path of the menu, e.g. <code>Data</code>
	 * @param pImage the image of the item or <code>null</code>
	 * @param pDescription the description or <code>null</code>
	 * @param pText the text
	 * @param pDefaultImage the image if <code>pImage</code> is not set, or <code>null</code>
	 * @param pPreviousSeparator <code>true</code> for a separator before the item
	 * @param pToolBarDescription the text of the tool bar button or <code>null</code>
	 * @param pToolBarImage the image of the tool bar button or <code>null</code>
	 * @param pSubMenuLevel the sub menu path or <code>null</code>
	 * @param pSubMenuTitle the sub menu title or <code>null</code>
	 * @param pToolBarSwitchButton <code>true</code> for a toggle button in the tool bar
	 */
	public void addItem(String pPath, String pActionMethod, String pActionCommand, String pParent, String pImage, String pDescription,
						String pText, String pDefaultImage, boolean pPreviousSeparator, String pToolBarDescription, String pToolBarImage,
						String pSubMenuLevel, String pSubMenuTitle, boolean pToolBarSwitchButton)
	{
		// Delegates with the application as the object whose method the item calls.
		addItem(pPath, pActionMethod, pActionCommand, application, pParent, pImage, pDescription, pText, pDefaultImage, pPreviousSeparator,
				pToolBarDescription, pToolBarImage, pSubMenuLevel, pSubMenuTitle, pToolBarSwitchButton);
	}

	/**
	 * Adds an item that calls a method of a listener.
	 * 
	 * @param pPath the path of the item, e.g. <code>Data/Customers</code>
	 * @param pActionMethod the method to call
	 * @param pActionCommand the action command (e.g. the work screen class)
	 * @param pListener the object whose method is called
	 * @param pParent the path of the menu, e.g. <code>Data</code>
	 * @param pImage the image of the item or <code>null</code>
	 * @param pDescription the description or <code>null</code>
	 * @param pText the text
	 * @param pDefaultImage the image if <code>pImage</code> is not set, or <code>null</code>
	 * @param pPreviousSeparator <code>true</code> for a separator before the item
	 * @param pToolBarDescription the text of the tool bar button or <code>null</code>
	 * @param pToolBarImage the image of the tool bar button or <code>null</code>
	 * @param pSubMenuLevel the sub menu path or <code>null</code>
	 * @param pSubMenuTitle the sub menu title or <code>null</code>
	 * @param pToolBarSwitchButton <code>true</code> for a toggle button in the tool bar
	 */
	public void addItem(String pPath, String pActionMethod, String pActionCommand, Object pListener, String pParent, String pImage, 
						String pDescription, String pText, String pDefaultImage, boolean pPreviousSeparator, String pToolBarDescription, 
						String pToolBarImage, String pSubMenuLevel, String pSubMenuTitle, boolean pToolBarSwitchButton)
	{
		// Without pParent the parent is the path before its last slash: "Data/Customers" gives
		// "Data". A path without a slash gives "", which becomes the menu path "/" with an empty
		// title, placed in the menu bar.
		String parent = pParent != null ? pParent : pPath.substring(0, Math.max(0, pPath.lastIndexOf('/')));

		if (parent.endsWith("/"))
		{
			// A trailing slash is removed, so pParent "Data/" and "Data" lead to the same menu
			// path "Data/".
			parent = parent.substring(0, parent.length() - 1);
		}

		// The menu title is the last segment of the parent: "Data/Master" creates a menu titled
		// "Master" inside "Data".
		UIMenu menu = createMenu(parent + "/", parent.substring(parent.lastIndexOf('/') + 1));

		if (pSubMenuLevel != null && pSubMenuLevel.length() > 0)
		{
			// The sub menu is registered under parent, level and a slash, for example
			// "Data/Reports/". It is reused when the first component registered there is a UIMenu,
			// and its title falls back to the level name.
			String subPath = parent + "/" + pSubMenuLevel + "/";

			UIMenu subMenu = null;

			IComponent[] comps = components.get(subPath);

			if (comps != null && comps.length > 0 && comps[0] instanceof UIMenu)
			{
				subMenu = (UIMenu)comps[0];
			}
			else
			{
				subMenu = new UIMenu(pSubMenuTitle != null ? pSubMenuTitle : pSubMenuLevel);

				menu.add(subMenu);

				add(subPath, subMenu);
			}

			menu = subMenu;
		}

		if (pPreviousSeparator && menu.getComponentCount() > 0)
		{
			menu.addSeparator();
		}

		String image = pImage != null ? pImage : pDefaultImage;

		// Without pText the item shows the last path segment: "Data/Customers" shows "Customers".
		UIMenuItem item = new UIMenuItem(pText != null ? pText : pPath.substring(pPath.lastIndexOf('/') + 1));

		if (image != null)
		{
			item.setImage(UIImage.getImage(image));
		}
		item.setActionCommand(pActionCommand);

		if (pDescription != null)
		{
			item.setToolTipText(pDescription);
		}

		// The item gets a listener only when both a method and a listener are given; otherwise it
		// has no action.
		if (pActionMethod != null && pListener != null)
		{
			item.eventAction().addListener(pListener, pActionMethod);
		}

		menu.add(item);

		menuItems.add(item);

		add(pPath, item);

		// A tool bar button is created only when an image name or a description is given.
		if (pToolBarImage != null || pToolBarDescription != null)
		{
			UIImage toolBarImage = pToolBarImage != null ? UIImage.getImage(pToolBarImage) : null;

			AbstractUIButton<?> button;

			if (pToolBarSwitchButton)
			{
				// A null method is passed so configureToolBarButton does not bind the application;
				// the listener is attached to pListener just below, as for the menu item.
				button = createToolBarToggleButton(null, pActionCommand, pToolBarDescription, toolBarImage);
			}
			else
			{
				button = createToolBarButton(null, pActionCommand, pToolBarDescription, toolBarImage);
			}

			if (pActionMethod != null && pListener != null)
			{
				button.eventAction().addListener(pListener, pActionMethod);
			}

			// The button goes into the same tool bar as the standard buttons but is tracked in
			// quickBarButtons, not toolBarButtons.
			toolBar.add(button);

			quickBarButtons.add(button);

			// Registered after the item, so the path holds [item, button].
			add(pPath, button);
		}

		if (eventAdd != null)
		{
			// Fires only if eventAdd() was requested earlier; otherwise the handler does not
			// exist.
			eventAdd.dispatchEvent(this, pPath);
		}
	}

	/**
	 * Removes the components of a path from their parents; the listeners are told.
	 * 
	 * @param pPath the path
	 */
	public void removeItem(String pPath)
	{
		// The path is deleted and its components are returned. An unknown path returns null,
		// nothing is detached and no event fires.
		IComponent[] comps = put(pPath, new IComponent[0]);

		if (comps != null)
		{
			for (IComponent comp : comps)
			{
				IContainer parent = comp.getParent();

				if (parent != null)
				{
					// Only the components are detached; a menu that becomes empty stays in its
					// parent and keeps its own path.
					parent.remove(comp);
				}

				// Removing a component from a list that does not contain it changes nothing, so
				// all three lists are cleaned without checking which one holds it.
				menuItems.remove(comp);
				toolBarButtons.remove(comp);
				quickBarButtons.remove(comp);
			}

			if (eventRemove != null)
			{
				eventRemove.dispatchEvent(this, pPath);
			}
		}
	}

	/**
	 * Shows or hides the components of a path; the listeners are told.
	 * 
	 * @param pPath the path
	 * @param pVisible <code>true</code> to show them
	 */
	public void setItemVisible(String pPath, boolean pVisible)
	{
		// An unknown path is ignored and no event fires.
		IComponent[] comps = components.get(pPath);

		if (comps != null)
		{
			for (IComponent comp : comps)
			{
				comp.setVisible(pVisible);
			}

			if (eventVisible != null)
			{
				eventVisible.dispatchEvent(this, pPath, Boolean.valueOf(pVisible));
			}
		}
	}

	/**
	 * Gets whether the first component of a path is visible.
	 * 
	 * @param pPath the path
	 * @return <code>true</code> if visible, <code>false</code> if hidden or unknown
	 */
	public boolean isItemVisible(String pPath)
	{
		IComponent[] comps = components.get(pPath);

		// Only the first component is checked: if the item is hidden but the button is visible,
		// the result is false.
		return comps != null && comps.length > 0 && comps[0].isVisible();
	}

	/**
	 * Enables or disables the components of a path; the listeners are told.
	 * 
	 * @param pPath the path
	 * @param pEnabled <code>true</code> to enable them
	 */
	public void setItemEnabled(String pPath, boolean pEnabled)
	{
		IComponent[] comps = components.get(pPath);

		if (comps != null)
		{
			for (IComponent comp : comps)
			{
				comp.setEnabled(pEnabled);
			}

			if (eventEnabled != null)
			{
				eventEnabled.dispatchEvent(this, pPath, Boolean.valueOf(pEnabled));
			}
		}
	}

	/**
	 * Selects the toggle buttons and check box items of a path.
	 * 
	 * @param pPath the path
	 * @param pSelected <code>true</code> to select them
	 */
	public void setItemSelected(String pPath, boolean pSelected)
	{
		IComponent[] comps = components.get(pPath);

		if (comps != null)
		{
			for (IComponent comp : comps)
			{
				// Only toggle buttons and check box menu items are changed; other components are
				// skipped, and no event fires.
				if (comp instanceof UIToggleButton)
				{
					((UIToggleButton)comp).setSelected(pSelected);
				}
				else if (comp instanceof jvx.rad.genui.menu.UICheckBoxMenuItem)
				{
					((jvx.rad.genui.menu.UICheckBoxMenuItem)comp).setSelected(pSelected);
				}
			}
		}
	}

	/**
	 * Gets all menu items.
	 * 
	 * @return the menu items
	 */
	public List<IMenuItem> getMenuItems()
	{
		// A copy is returned, so callers cannot change the internal list.
		return new ArrayList<IMenuItem>(menuItems);
	}

	/**
	 * Gets the buttons of the standard tool bar.
	 * 
	 * @return the buttons
	 */
	public List<IButton> getToolBarButtons()
	{
		return new ArrayList<IButton>(toolBarButtons);
	}

	/**
	 * Gets the tool bar buttons of the added items.
	 * 
	 * @return the buttons
	 */
	public List<IButton> getQuickBarButtons()
	{
		return new ArrayList<IButton>(quickBarButtons);
	}

	//****************************************************************
	// Visibility
	//****************************************************************

	/**
	 * Shows or hides the whole menu.
	 * 
	 * @param pVisible <code>true</code> to show it
	 */
	public void setVisible(boolean pVisible)
	{
		visible = pVisible;

		if (menuBar != null)
		{
			// Each bar is visible only when both the overall flag and its own flag are set, so
			// hiding and then showing the whole menu restores each bar's own setting.
			menuBar.setVisible(pVisible && menuBarVisible);
		}

		if (toolBar != null)
		{
			toolBar.setVisible(pVisible && toolBarVisible);
		}
	}

	/**
	 * Shows or hides the menu bar.
	 * 
	 * @param pVisible <code>true</code> to show it
	 */
	public void setMenuBarVisible(boolean pVisible)
	{
		menuBarVisible = pVisible;

		if (menuBar != null)
		{
			menuBar.setVisible(visible && pVisible);
		}
	}

	/**
	 * Gets whether the menu bar is visible.
	 * 
	 * @return <code>true</code> if visible
	 */
	public boolean isMenuBarVisible()
	{
		return menuBarVisible;
	}

	/**
	 * Shows or hides the tool bar.
	 * 
	 * @param pVisible <code>true</code> to show it
	 */
	public void setToolBarVisible(boolean pVisible)
	{
		toolBarVisible = pVisible;

		if (toolBar != null)
		{
			toolBar.setVisible(visible && pVisible);
		}
	}

	/**
	 * Gets whether the tool bar is visible.
	 * 
	 * @return <code>true</code> if visible
	 */
	public boolean isToolBarVisible()
	{
		return toolBarVisible;
	}

	/**
	 * Sets whether the tool bar has small buttons (small margins).
	 * 
	 * @param pSmall <code>true</code> for small buttons
	 */
	public void setSmallToolBar(boolean pSmall)
	{
		smallToolBar = pSmall;

		// Applies to both the standard and the item buttons: 1 pixel margins when small, 2
		// otherwise.
		List<IButton> buttons = new ArrayList<IButton>(toolBarButtons);
		buttons.addAll(quickBarButtons);

		for (IButton button : buttons)
		{
			if (pSmall)
			{
				button.setMargins(new jvx.rad.genui.UIInsets(1, 1, 1, 1));
			}
			else
			{
				button.setMargins(new jvx.rad.genui.UIInsets(2, 2, 2, 2));
			}
		}
	}

	/**
	 * Gets whether the tool bar has small buttons.
	 * 
	 * @return <code>true</code> for small buttons
	 */
	public boolean isSmallToolBar()
	{
		return smallToolBar;
	}

	//****************************************************************
	// Events
	//****************************************************************

	/**
	 * Gets the listeners that are told when an item was added.
	 * 
	 * @return the event handler
	 */
	public RuntimeEventHandler<IMenuListener> eventAdd()
	{
		// The handler is created on first request; until then the methods that would dispatch this
		// event skip it.
		if (eventAdd == null)
		{
			eventAdd = new RuntimeEventHandler<IMenuListener>(IMenuListener.class, "menuItemAdd");
		}

		return eventAdd;
	}

	/**
	 * Gets the listeners that are told when an item was removed.
	 * 
	 * @return the event handler
	 */
	public RuntimeEventHandler<IMenuListener> eventRemove()
	{
		if (eventRemove == null)
		{
			eventRemove = new RuntimeEventHandler<IMenuListener>(IMenuListener.class, "menuItemRemove");
		}

		return eventRemove;
	}

	/**
	 * Gets the listeners that are told when an item was enabled or disabled.
	 * 
	 * @return the event handler
	 */
	public RuntimeEventHandler<IMenuListener> eventEnabled()
	{
		if (eventEnabled == null)
		{
			eventEnabled = new RuntimeEventHandler<IMenuListener>(IMenuListener.class, "menuItemEnabled");
		}

		return eventEnabled;
	}

	/**
	 * Gets the listeners that are told when an item was shown or hidden.
	 * 
	 * @return the event handler
	 */
	public RuntimeEventHandler<IMenuListener> eventVisible()
	{
		if (eventVisible == null)
		{
			eventVisible = new RuntimeEventHandler<IMenuListener>(IMenuListener.class, "menuItemVisible");
		}

		return eventVisible;
	}

	/**
	 * Gets the listeners that are told when the standard menu was created.
	 * 
	 * @return the event handler
	 */
	public RuntimeEventHandler<IMenuListener> eventStandardCreate()
	{
		if (eventStandardCreate == null)
		{
			eventStandardCreate = new RuntimeEventHandler<IMenuListener>(IMenuListener.class, "menuStandardCreate");
		}

		return eventStandardCreate;
	}

}	// Menu
