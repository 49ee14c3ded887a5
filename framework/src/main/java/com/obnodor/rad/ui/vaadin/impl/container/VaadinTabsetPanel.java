/*
 * Shows components as the tabs of a Vaadin TabSheet and maps between the container's indices and
 * Vaadin Tab objects. getTab and getSelectedIndex find a tab by comparing each child's Vaadin
 * component with the sheet's, so indices follow the container's order. The sheet's selection
 * listener drives selectionChanged, which compares with the cached selectedIndex and dispatches a
 * deactivated event and then an activated event. The close handler goes through closeTab, so a
 * closed tab is also removed from the container before the closed event fires. Icons are kept per
 * component in an identity map, so getIconAt returns the IImage that was set.
 */
package com.obnodor.rad.ui.vaadin.impl.container;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.obnodor.rad.ui.vaadin.impl.VaadinContainer;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TabSheet.Tab;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.event.TabsetHandler;
import jvx.rad.ui.event.UITabsetEvent;
import jvx.rad.ui.event.type.tabset.ITabActivatedListener;
import jvx.rad.ui.event.type.tabset.ITabDeactivatedListener;
import jvx.rad.ui.event.type.tabset.ITabClosedListener;
import jvx.rad.ui.event.type.tabset.ITabMovedListener;

/**
 * The Vaadin implementation of {@link ITabsetPanel}: a Vaadin {@link TabSheet}. The constraints of a
 * component are the text of its tab. Selecting a tab dispatches the deactivated and activated events,
 * closing one removes it and dispatches the closed event.
 */
public class VaadinTabsetPanel extends VaadinContainer<TabSheet> implements ITabsetPanel
{
	/** the tab placement. */
	private int tabPlacement = PLACEMENT_TOP;

	/** the tab layout policy. */
	private int tabLayoutPolicy = TAB_LAYOUT_SCROLL;

	/** whether tabs can be dragged. */
	private boolean draggable;

	/** whether the navigation keys are enabled. */
	private boolean navigationKeysEnabled = true;

	/** the selected index. */
	private int selectedIndex = -1;

	/** the icons of the tabs. */
	private final java.util.Map<IComponent, IImage> icons = new java.util.IdentityHashMap<IComponent, IImage>();

	/** the tab activated handler. */
	private TabsetHandler<ITabActivatedListener> eventTabActivated;

	/** the tab deactivated handler. */
	private TabsetHandler<ITabDeactivatedListener> eventTabDeactivated;

	/** the tab closed handler. */
	private TabsetHandler<ITabClosedListener> eventTabClosed;

	/** the tab moved handler. */
	private TabsetHandler<ITabMovedListener> eventTabMoved;

	/**
	 * Creates a new tabset panel.
	 */
	public VaadinTabsetPanel()
	{
		super(new TabSheet());

		resource.addStyleName("jvxtabsetpanel");
		// Both callbacks route user actions in the sheet into this class's bookkeeping and events.
		resource.addSelectedTabChangeListener(pEvent -> selectionChanged());
		// Setting a close handler replaces the sheet's default closing, so closeTab does the
		// removal through the container.
		resource.setCloseHandler((pTabSheet, pComponent) -> closeTab(pComponent));
	}

	/**
	 * Adds a component as tab with the constraints as text.
	 *
	 * @param pComponent the component
	 * @param pConstraints the text of the tab
	 * @param pIndex the index
	 */
	@Override
	public void add(IComponent pComponent, Object pConstraints, int pIndex)
	{
		// The tab exists only after the base add has placed the Vaadin component, so the caption
		// is set afterwards; a null constraint keeps the default caption.
		super.add(pComponent, pConstraints, pIndex);

		Tab tab = getTab(indexOf(pComponent));

		if (tab != null && pConstraints != null)
		{
			tab.setCaption(pConstraints.toString());
		}
	}

	/**
	 * Adds the Vaadin component as tab at the index.
	 *
	 * @param pComponent the Vaadin component
	 * @param pIndex the index
	 */
	@Override
	protected void addVaadinComponent(Component pComponent, int pIndex)
	{
		if (pComponent != null)
		{
			// The position is capped at the current tab count; for example, index 5 on a sheet
			// with 2 tabs appends at position 2.
			resource.addTab(pComponent, Math.min(pIndex, resource.getComponentCount()));
		}
	}

	/**
	 * Gets the tab at an index.
	 *
	 * @param pIndex the index
	 * @return the tab or <code>null</code>
	 */
	private Tab getTab(int pIndex)
	{
		// An out-of-range index returns null instead of throwing.
		if (pIndex < 0 || pIndex >= getComponentCount())
		{
			return null;
		}

		Component comp = VaadinComponent.getVaadinComponent(getComponent(pIndex));

		return comp == null ? null : resource.getTab(comp);
	}

	/**
	 * Dispatches the deactivated and activated events after the selection changed.
	 */
	private void selectionChanged()
	{
		int iOld = selectedIndex;

		// The index is recomputed from the sheet, because the Vaadin event carries no container
		// index.
		selectedIndex = getSelectedIndex();

		// Events fire only on a real change. For example, moving from tab 0 to tab 2 sends
		// deactivated and then activated, both carrying 0 and 2. The first selection, coming from
		// -1, sends only activated.
		if (iOld != selectedIndex)
		{
			if (eventTabDeactivated != null && iOld >= 0)
			{
				eventTabDeactivated.dispatchEvent(new UITabsetEvent(getEventComponent(), UITabsetEvent.TABSET_DEACTIVATED, System.currentTimeMillis(), 0, iOld, selectedIndex));
			}

			if (eventTabActivated != null && selectedIndex >= 0)
			{
				eventTabActivated.dispatchEvent(new UITabsetEvent(getEventComponent(), UITabsetEvent.TABSET_ACTIVATED, System.currentTimeMillis(), 0, iOld, selectedIndex));
			}
		}
	}

	/**
	 * Closes a tab: the component is removed and the closed event dispatched.
	 *
	 * @param pComponent the Vaadin component of the tab
	 */
	private void closeTab(Component pComponent)
	{
		// A linear search maps the Vaadin component back to its container index.
		for (int i = 0; i < getComponentCount(); i++)
		{
			if (VaadinComponent.getVaadinComponent(getComponent(i)) == pComponent)
			{
				// Removal comes before the event, so listeners see the container without the tab;
				// the event carries the old index i and -1 as the new index.
				remove(i);

				if (eventTabClosed != null)
				{
					eventTabClosed.dispatchEvent(new UITabsetEvent(getEventComponent(), UITabsetEvent.TABSET_CLOSED, System.currentTimeMillis(), 0, i, -1));
				}

				// At most one child can match, so the search stops here.
				return;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSelectedIndex()
	{
		Component selected = resource.getSelectedTab();

		// Returns -1 when nothing is selected or when the selected component is not a child of
		// this container.
		for (int i = 0; i < getComponentCount(); i++)
		{
			if (VaadinComponent.getVaadinComponent(getComponent(i)) == selected)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelectedIndex(int pIndex)
	{
		Tab tab = getTab(pIndex);

		// An out-of-range index is ignored.
		if (tab != null)
		{
			resource.setSelectedTab(tab);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getTabPlacement()
	{
		return tabPlacement;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTabPlacement(int pPlacement)
	{
		tabPlacement = pPlacement;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getTabLayoutPolicy()
	{
		return tabLayoutPolicy;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTabLayoutPolicy(int pLayoutPolicy)
	{
		tabLayoutPolicy = pLayoutPolicy;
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
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosableAt(int pTabPosition)
	{
		Tab tab = getTab(pTabPosition);

		return tab != null && tab.isClosable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setClosableAt(int pTabPosition, boolean pClosable)
	{
		getTab(pTabPosition).setClosable(pClosable);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabledAt(int pTabPosition)
	{
		Tab tab = getTab(pTabPosition);

		return tab != null && tab.isEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEnabledAt(int pTabPosition, boolean pEnabled)
	{
		getTab(pTabPosition).setEnabled(pEnabled);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isVisibleAt(int pTabPosition)
	{
		Tab tab = getTab(pTabPosition);

		return tab != null && tab.isVisible();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVisibleAt(int pTabPosition, boolean pVisible)
	{
		getTab(pTabPosition).setVisible(pVisible);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTextAt(int pIndex)
	{
		Tab tab = getTab(pIndex);

		return tab == null ? null : tab.getCaption();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTextAt(int pIndex, String pText)
	{
		getTab(pIndex).setCaption(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getIconAt(int pIndex)
	{
		// The icon is keyed by component identity, so it follows its tab when tabs shift position.
		return icons.get(getComponent(pIndex));
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIconAt(int pIndex, IImage pImage)
	{
		icons.put(getComponent(pIndex), pImage);

		// The tab shows an icon only when the image's resource is a Vaadin Resource; otherwise the
		// tab icon is cleared, although the map still keeps the IImage.
		getTab(pIndex).setIcon(pImage == null || !(pImage.getResource() instanceof Resource) ? null : (Resource)pImage.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public TabsetHandler<ITabActivatedListener> eventTabActivated()
	{
		// Handlers are created lazily; until one exists, selectionChanged and closeTab skip
		// dispatching that event.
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

}	// VaadinTabsetPanel
