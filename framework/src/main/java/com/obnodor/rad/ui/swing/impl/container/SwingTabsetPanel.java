/*
 * Wraps a tabbed pane for the framework's tabset API, keeping a Tab settings object per component
 * in a list parallel to the base container's component list; the two lists must always stay in the
 * same order. Only visible tabs live in the Swing tabbed pane, so public indices are model indices
 * into the component list, and toModelIndex and toVisibleIndex translate to and from the pane's
 * positions. Moving and hiding rebuild the pane with ignoreEvents set, then report the net
 * selection change once. selectionChanged compares against lastSelectedIndex to fire deactivated
 * and activated events. The close button notifies the closed listeners, or removes the tab when
 * there are none.
 */
package com.obnodor.rad.ui.swing.impl.container;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import com.obnodor.rad.ui.swing.ext.JVxUtil;
import com.obnodor.rad.ui.swing.impl.SwingContainer;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.event.TabsetHandler;
import jvx.rad.ui.event.UITabsetEvent;
import jvx.rad.ui.event.type.tabset.ITabActivatedListener;
import jvx.rad.ui.event.type.tabset.ITabClosedListener;
import jvx.rad.ui.event.type.tabset.ITabDeactivatedListener;
import jvx.rad.ui.event.type.tabset.ITabMovedListener;

/**
 * The Swing implementation of {@link ITabsetPanel}, backed by a {@link JTabbedPane}. The constraints of
 * {@link #add(IComponent, Object)} are the tab text. Tabs can be closable (a close button on the tab),
 * invisible (removed from the tabbed pane but kept) and, if draggable, moved with the mouse.
 */
public class SwingTabsetPanel extends SwingContainer<JTabbedPane> implements ITabsetPanel
{
	/** the tabs, also the invisible ones, in the order of {@link #components}. */
	private final List<Tab> tabs = new ArrayList<Tab>();

	/** the tab activated handler. */
	private TabsetHandler<ITabActivatedListener> eventTabActivated;

	/** the tab deactivated handler. */
	private TabsetHandler<ITabDeactivatedListener> eventTabDeactivated;

	/** the tab closed handler. */
	private TabsetHandler<ITabClosedListener> eventTabClosed;

	/** the tab moved handler. */
	private TabsetHandler<ITabMovedListener> eventTabMoved;

	/** the selected index reported last. */
	private int lastSelectedIndex = -1;

	/** whether tabs can be moved with the mouse. */
	private boolean draggable;

	/** whether the navigation keys switch tabs. */
	private boolean navigationKeysEnabled = true;

	/** the tab where a drag started. */
	private int dragIndex = -1;

	/** whether selection events are ignored while the tabs are changed. */
	private boolean ignoreEvents;

	/**
	 * Creates a tabset panel.
	 */
	public SwingTabsetPanel()
	{
		super(new JTabbedPane());

		// Every selection change in the pane, including those caused by adding or removing tabs,
		// passes through selectionChanged.
		resource.addChangeListener(pEvent -> selectionChanged());

		MouseAdapter drag = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent pEvent)
			{
				// Records the visible position under the mouse, or -1 when dragging is off or the
				// press missed every tab.
				dragIndex = draggable ? resource.indexAtLocation(pEvent.getX(), pEvent.getY()) : -1;
			}

			@Override
			public void mouseReleased(MouseEvent pEvent)
			{
				if (dragIndex >= 0)
				{
					int target = resource.indexAtLocation(pEvent.getX(), pEvent.getY());

					// Releasing outside a tab or on the start tab does nothing; otherwise both
					// visible positions are turned into model indices before moving.
					if (target >= 0 && target != dragIndex)
					{
						moveTab(toModelIndex(dragIndex), toModelIndex(target));
					}
				}

				// Reset on every release so the next press starts a new drag.
				dragIndex = -1;
			}
		};

		resource.addMouseListener(drag);
	}

	/**
	 * Gets the index in the component list of a visible tab index.
	 *
	 * @param pVisibleIndex the index in the tabbed pane
	 * @return the index of the component
	 */
	private int toModelIndex(int pVisibleIndex)
	{
		if (pVisibleIndex < 0)
		{
			return -1;
		}

		// Matched by identity against the component resources. Example: tabs A, B and C with B
		// invisible: visible position 1 shows C, which is model index 2.
		Component comp = resource.getComponentAt(pVisibleIndex);

		for (int i = 0; i < components.size(); i++)
		{
			if (components.get(i).getResource() == comp)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Gets the visible tab index of a component index.
	 *
	 * @param pModelIndex the component index
	 * @return the index in the tabbed pane or -1 if the tab is invisible
	 */
	private int toVisibleIndex(int pModelIndex)
	{
		if (pModelIndex < 0 || pModelIndex >= components.size())
		{
			return -1;
		}

		// indexOfComponent gives -1 for a component not in the pane, which is how an invisible tab
		// shows up.
		return resource.indexOfComponent((Component)components.get(pModelIndex).getResource());
	}

	/**
	 * Moves a tab.
	 *
	 * @param pFrom the old component index
	 * @param pTo the new component index
	 */
	private void moveTab(int pFrom, int pTo)
	{
		if (pFrom < 0 || pTo < 0 || pFrom == pTo)
		{
			return;
		}

		ignoreEvents = true;

		try
		{
			// The same index is removed from and inserted into both lists so components and tabs
			// stay parallel. Example: moving 0 to 2 in A, B, C gives B, C, A.
			IComponent comp = components.remove(pFrom);
			Tab tab = tabs.remove(pFrom);

			components.add(pTo, comp);
			tabs.add(pTo, tab);

			// Rebuilding changes the pane's selection, and ignoreEvents keeps those changes from
			// firing events.
			rebuildTabs();

			resource.setSelectedComponent((Component)comp.getResource());
			// Set to the new position so the next real selection change compares against where the
			// moved tab is now.
			lastSelectedIndex = pTo;
		}
		finally
		{
			ignoreEvents = false;
		}

		// Fired after the flag is reset, with the old and new model indices.
		dispatch(eventTabMoved, new UITabsetEvent(getSourceForEvents(), UITabsetEvent.TABSET_MOVED, System.currentTimeMillis(), 0, pFrom, pTo));
	}

	/**
	 * Adds all visible tabs to the tabbed pane again.
	 */
	private void rebuildTabs()
	{
		// Drops all tabs, then appends the visible ones in model order; the current tab count as
		// the position always appends.
		resource.removeAll();

		for (int i = 0; i < components.size(); i++)
		{
			Tab tab = tabs.get(i);

			if (tab.visible)
			{
				insertVisible((Component)components.get(i).getResource(), tab, resource.getTabCount());
			}
		}
	}

	/**
	 * Inserts a tab into the tabbed pane.
	 *
	 * @param pComponent the component
	 * @param pTab the tab
	 * @param pIndex the index in the tabbed pane
	 */
	private void insertVisible(Component pComponent, Tab pTab, int pIndex)
	{
		// The tab gets no tooltip.
		resource.insertTab(pTab.text, pTab.icon, pComponent, null, pIndex);
		resource.setEnabledAt(pIndex, pTab.enabled);

		if (pTab.closable)
		{
			// The custom tab component takes the place of the plain title, so it shows the text
			// and icon itself.
			resource.setTabComponentAt(pIndex, createTabComponent(pComponent, pTab));
		}
	}

	/**
	 * Creates the tab component with a close button.
	 *
	 * @param pComponent the component of the tab
	 * @param pTab the tab
	 * @return the tab component
	 */
	private Component createTabComponent(Component pComponent, Tab pTab)
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		panel.setOpaque(false);

		JLabel label = new JLabel(pTab.text, pTab.icon, JLabel.LEFT);
		panel.add(label);

		Icon closeIcon = JVxUtil.getIcon("/com/obnodor/rad/ui/swing/ext/images/tabclose.png");

		// Falls back to a text button when no close icon is found; the rollover and pressed icons
		// are set either way.
		JButton close = closeIcon != null ? new JButton(closeIcon) : new JButton("\u00d7");
		close.setRolloverIcon(JVxUtil.getIcon("/com/obnodor/rad/ui/swing/ext/images/tabclose_over.png"));
		close.setPressedIcon(JVxUtil.getIcon("/com/obnodor/rad/ui/swing/ext/images/tabclose_press.png"));
		close.setBorder(BorderFactory.createEmptyBorder());
		close.setMargin(new Insets(0, 0, 0, 0));
		close.setContentAreaFilled(false);
		// Not focusable, so clicking close leaves the focus in the tab content.
		close.setFocusable(false);
		// Captures the component and not an index, because moves and hidden tabs change positions
		// after the button is built.
		close.addActionListener(pEvent -> closeTab(pComponent));

		panel.add(close);

		return panel;
	}

	/**
	 * Closes the tab of a component: notifies the listeners that decide what to do.
	 *
	 * @param pComponent the component of the tab
	 */
	private void closeTab(Component pComponent)
	{
		int index = -1;

		// Finds the model index by identity; a component no longer in the list leaves -1 and
		// nothing happens.
		for (int i = 0; i < components.size(); i++)
		{
			if (components.get(i).getResource() == pComponent)
			{
				index = i;
			}
		}

		if (index >= 0)
		{
			// Registered close listeners decide what to do with the tab, and the event carries its
			// model index; without any listener the tab is removed at once.
			if (eventTabClosed != null && eventTabClosed.getListenerCount() > 0)
			{
				dispatch(eventTabClosed, new UITabsetEvent(getSourceForEvents(), UITabsetEvent.TABSET_CLOSED, System.currentTimeMillis(), 0, index, -1));
			}
			else
			{
				remove(index);
			}
		}
	}

	/**
	 * Fires deactivated and activated events when the selection changed.
	 */
	private void selectionChanged()
	{
		// Skipped during moves and rebuilds; moveTab sets lastSelectedIndex itself and
		// setVisibleAt calls this again afterwards.
		if (ignoreEvents)
		{
			return;
		}

		int newIndex = getSelectedIndex();
		int oldIndex = lastSelectedIndex;

		// Example: switching from tab 0 to tab 2 fires deactivated, then activated, both carrying
		// old index 0 and new index 2; the first selection after the first tab is added reports an
		// old index of -1.
		if (newIndex != oldIndex)
		{
			lastSelectedIndex = newIndex;

			long when = System.currentTimeMillis();

			dispatch(eventTabDeactivated, new UITabsetEvent(getSourceForEvents(), UITabsetEvent.TABSET_DEACTIVATED, when, 0, oldIndex, newIndex));
			dispatch(eventTabActivated, new UITabsetEvent(getSourceForEvents(), UITabsetEvent.TABSET_ACTIVATED, when, 0, oldIndex, newIndex));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addToContent(Component pComponent, Object pConstraints, int pIndex)
	{
		Tab tab = new Tab();
		// The constraints become the tab text; null gives a tab without text.
		tab.text = pConstraints == null ? null : String.valueOf(pConstraints);

		// Clamped so that an index past the end appends the settings.
		tabs.add(Math.min(pIndex, tabs.size()), tab);

		int visibleIndex = 0;

		// Counts the visible tabs before the insert position, which is where the new tab goes in
		// the pane. Example: A visible, B invisible, C visible and inserting at 3 gives visible
		// position 2.
		for (int i = 0; i < pIndex && i < components.size(); i++)
		{
			if (tabs.get(i).visible)
			{
				visibleIndex++;
			}
		}

		// Clamped to the tab count so the position stays within the pane.
		insertVisible(pComponent, tab, Math.min(visibleIndex, resource.getTabCount()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean removeIntern(IComponent pComponent)
	{
		int index = components.indexOf(pComponent);

		if (index >= 0)
		{
			// Removed before the base removal, while components.indexOf still finds the component,
			// so the lists stay parallel.
			tabs.remove(index);
		}

		return super.removeIntern(pComponent);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSelectedIndex()
	{
		// -1 when the pane has no selection.
		return toModelIndex(resource.getSelectedIndex());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelectedIndex(int pIndex)
	{
		int visible = toVisibleIndex(pIndex);

		// An invisible or out-of-range index maps to -1, which clears the pane's selection.
		resource.setSelectedIndex(visible);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getTabPlacement()
	{
		// Unknown placements read back as PLACEMENT_TOP.
		switch (resource.getTabPlacement())
		{
			case JTabbedPane.LEFT:
				return PLACEMENT_LEFT;
			case JTabbedPane.BOTTOM:
				return PLACEMENT_BOTTOM;
			case JTabbedPane.RIGHT:
				return PLACEMENT_RIGHT;
			default:
				return PLACEMENT_TOP;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTabPlacement(int pPlacement)
	{
		switch (pPlacement)
		{
			case PLACEMENT_LEFT:
				resource.setTabPlacement(JTabbedPane.LEFT);
				break;
			case PLACEMENT_BOTTOM:
				resource.setTabPlacement(JTabbedPane.BOTTOM);
				break;
			case PLACEMENT_RIGHT:
				resource.setTabPlacement(JTabbedPane.RIGHT);
				break;
			default:
				// Any other value puts the tabs on top.
				resource.setTabPlacement(JTabbedPane.TOP);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getTabLayoutPolicy()
	{
		// Anything other than the scroll policy reads back as wrap.
		return resource.getTabLayoutPolicy() == JTabbedPane.SCROLL_TAB_LAYOUT ? TAB_LAYOUT_SCROLL : TAB_LAYOUT_WRAP;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTabLayoutPolicy(int pLayoutPolicy)
	{
		resource.setTabLayoutPolicy(pLayoutPolicy == TAB_LAYOUT_SCROLL ? JTabbedPane.SCROLL_TAB_LAYOUT : JTabbedPane.WRAP_TAB_LAYOUT);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDraggable()
	{
		return draggable;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDraggable(boolean pDraggable)
	{
		draggable = pDraggable;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isNavigationKeysEnabled()
	{
		return navigationKeysEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNavigationKeysEnabled(boolean pEnabled)
	{
		navigationKeysEnabled = pEnabled;

		// The map for ancestors of the focused component lets the keys work while focus is inside
		// a tab's content.
		javax.swing.InputMap map = resource.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		javax.swing.KeyStroke next = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_PAGE_DOWN, java.awt.event.InputEvent.CTRL_DOWN_MASK);
		javax.swing.KeyStroke previous = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_PAGE_UP, java.awt.event.InputEvent.CTRL_DOWN_MASK);

		// Ctrl+Page Down and Ctrl+Page Up are bound to the tabbed pane's own navigation actions;
		// "none" names no action, so when disabled the keys do nothing.
		if (pEnabled)
		{
			map.put(next, "navigatePageDown");
			map.put(previous, "navigatePageUp");
		}
		else
		{
			map.put(next, "none");
			map.put(previous, "none");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosableAt(int pTabPosition)
	{
		// Positions are model indices, so invisible tabs can be asked too; out-of-range positions
		// throw from the list.
		return tabs.get(pTabPosition).closable;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setClosableAt(int pTabPosition, boolean pClosable)
	{
		Tab tab = tabs.get(pTabPosition);

		tab.closable = pClosable;

		// Redraws only a visible tab; a hidden tab takes the setting when it is shown again.
		updateTab(pTabPosition);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabledAt(int pTabPosition)
	{
		return tabs.get(pTabPosition).enabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEnabledAt(int pTabPosition, boolean pEnabled)
	{
		tabs.get(pTabPosition).enabled = pEnabled;

		updateTab(pTabPosition);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isVisibleAt(int pTabPosition)
	{
		return tabs.get(pTabPosition).visible;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVisibleAt(int pTabPosition, boolean pVisible)
	{
		Tab tab = tabs.get(pTabPosition);

		// Nothing happens when the visibility does not change.
		if (tab.visible != pVisible)
		{
			tab.visible = pVisible;

			// The selected model index is saved first, because the rebuild resets the pane's
			// selection.
			int selected = getSelectedIndex();

			ignoreEvents = true;

			try
			{
				rebuildTabs();

				int visible = toVisibleIndex(selected);

				// A tab that was just hidden has no visible position, so the pane keeps the
				// selection the rebuild left.
				if (visible >= 0)
				{
					resource.setSelectedIndex(visible);
				}
			}
			finally
			{
				ignoreEvents = false;
			}

			// Reports the net change once, after suppression ends. Example: hiding the selected
			// tab 1 while tab 0 is visible fires events from 1 to 0.
			selectionChanged();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTextAt(int pIndex)
	{
		return tabs.get(pIndex).text;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTextAt(int pIndex, String pText)
	{
		tabs.get(pIndex).text = pText;

		updateTab(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getIconAt(int pIndex)
	{
		return tabs.get(pIndex).image;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIconAt(int pIndex, IImage pImage)
	{
		Tab tab = tabs.get(pIndex);

		tab.image = pImage;
		// The converted icon is kept beside the image so rebuilds and updates can reuse it.
		tab.icon = SwingUtil.toIcon(pImage);

		updateTab(pIndex);
	}

	/**
	 * Updates a visible tab from its settings.
	 *
	 * @param pIndex the component index
	 */
	private void updateTab(int pIndex)
	{
		// Invisible tabs are skipped; rebuildTabs applies their settings when they become visible.
		int visible = toVisibleIndex(pIndex);

		if (visible >= 0)
		{
			Tab tab = tabs.get(pIndex);

			resource.setTitleAt(visible, tab.text);
			resource.setIconAt(visible, tab.icon);
			resource.setEnabledAt(visible, tab.enabled);
			// A new close-button component replaces the old one so its label shows the current
			// text and icon; null returns the tab to the plain title.
			resource.setTabComponentAt(visible, tab.closable ? createTabComponent(resource.getComponentAt(visible), tab) : null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public TabsetHandler<ITabActivatedListener> eventTabActivated()
	{
		// Created on first request and reused afterwards; the other handlers below follow the same
		// pattern.
		if (eventTabActivated == null)
		{
			eventTabActivated = new TabsetHandler<ITabActivatedListener>(ITabActivatedListener.class);
		}

		return eventTabActivated;
	}

	/**
	 * {@inheritDoc}
	 */
	public TabsetHandler<ITabDeactivatedListener> eventTabDeactivated()
	{
		if (eventTabDeactivated == null)
		{
			eventTabDeactivated = new TabsetHandler<ITabDeactivatedListener>(ITabDeactivatedListener.class);
		}

		return eventTabDeactivated;
	}

	/**
	 * {@inheritDoc}
	 */
	public TabsetHandler<ITabClosedListener> eventTabClosed()
	{
		if (eventTabClosed == null)
		{
			eventTabClosed = new TabsetHandler<ITabClosedListener>(ITabClosedListener.class);
		}

		return eventTabClosed;
	}

	/**
	 * {@inheritDoc}
	 */
	public TabsetHandler<ITabMovedListener> eventTabMoved()
	{
		if (eventTabMoved == null)
		{
			eventTabMoved = new TabsetHandler<ITabMovedListener>(ITabMovedListener.class);
		}

		return eventTabMoved;
	}

	/**
	 * The settings of a tab.
	 */
	private static final class Tab
	{
		/** the text. */
		private String text;

		/** the image. */
		private IImage image;

		/** the icon of the image. */
		private Icon icon;

		/** whether the tab is enabled. */
		private boolean enabled = true;

		/** whether the tab is visible. */
		private boolean visible = true;

		/** whether the tab has a close button. */
		private boolean closable;
	}
}
