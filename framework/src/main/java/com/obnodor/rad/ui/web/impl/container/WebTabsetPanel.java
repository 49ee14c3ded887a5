/*
 * Manages a tabset in which every child is a tab. The selected index is kept as a property, and
 * every per-tab setting is a property of the child's own web component, with a name starting with
 * tab_. The container callbacks addedComponent and removedComponent keep the stored selection on
 * the same tab as children come and go, and select a neighbour when the selected tab disappears.
 * setSelectedIndex checks the range and fires deactivated before activated, closeTabAt only fires
 * the closed event, and moveTab re-adds a child at its new index. The tabset handlers are created
 * lazily and stay null until first requested.
 */
package com.obnodor.rad.ui.web.impl.container;

import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebContainer;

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
 * A tabset of the web UI. Every child is a tab; the tab text is the constraint of the child. The client selects tabs
 * with {@link #setSelectedIndex(int)} and closes them with {@link #closeTabAt(int)}; both fire the tabset events.
 */
public class WebTabsetPanel extends WebContainer implements ITabsetPanel
{
	/** the tab activated event. */
	private TabsetHandler<ITabActivatedListener> eventTabActivated;
	
	/** the tab deactivated event. */
	private TabsetHandler<ITabDeactivatedListener> eventTabDeactivated;
	
	/** the tab closed event. */
	private TabsetHandler<ITabClosedListener> eventTabClosed;
	
	/** the tab moved event. */
	private TabsetHandler<ITabMovedListener> eventTabMoved;
	
	/**
	 * Creates a new instance of <code>WebTabsetPanel</code>.
	 */
	public WebTabsetPanel()
	{
		// The tabset starts with no selection, so addedComponent selects the first tab that is
		// added.
		setProperty("selectedIndex", Integer.valueOf(-1));
	}
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public int getSelectedIndex()
	{
		return getInt("selectedIndex", -1);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSelectedIndex(int pIndex)
	{
		int iOld = getSelectedIndex();
		
		// Valid values run from -1, meaning no selection, to the last tab; with 3 tabs, index 3
		// throws.
		if (pIndex < -1 || pIndex >= getComponentCount())
		{
			throw new IndexOutOfBoundsException("Tab index " + pIndex + " is out of range!");
		}
		
		if (iOld != pIndex)
		{
			// The property is stored before any event is fired, so listeners read the new index.
			setProperty("selectedIndex", Integer.valueOf(pIndex));
			
			// A stored index that is no longer below the count names no tab, so no deactivation is
			// fired for it; -1 fires none either.
			if (iOld >= 0 && iOld < getComponentCount())
			{
				dispatch(eventTabDeactivated, new UITabsetEvent(getSourceForEvents(), UITabsetEvent.TABSET_DEACTIVATED, System.currentTimeMillis(), 0, iOld, pIndex));
			}
			
			if (pIndex >= 0)
			{
				dispatch(eventTabActivated, new UITabsetEvent(getSourceForEvents(), UITabsetEvent.TABSET_ACTIVATED, System.currentTimeMillis(), 0, iOld, pIndex));
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getTabPlacement()
	{
		return getInt("tabPlacement", PLACEMENT_TOP);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTabPlacement(int pTabPlacement)
	{
		setProperty("tabPlacement", pTabPlacement);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getTabLayoutPolicy()
	{
		return getInt("tabLayoutPolicy", TAB_LAYOUT_WRAP);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTabLayoutPolicy(int pTabLayoutPolicy)
	{
		setProperty("tabLayoutPolicy", pTabLayoutPolicy);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isDraggable()
	{
		return getBoolean("draggable", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDraggable(boolean pDraggable)
	{
		setProperty("draggable", pDraggable);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isNavigationKeysEnabled()
	{
		return getBoolean("navigationKeysEnabled", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setNavigationKeysEnabled(boolean pNavigationKeysEnabled)
	{
		setProperty("navigationKeysEnabled", pNavigationKeysEnabled);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isClosableAt(int pIndex)
	{
		// Tabs are not closable unless set; enabled and visible default to true.
		return getTabBoolean(pIndex, "tab_closable_", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setClosableAt(int pIndex, boolean pClosable)
	{
		setTabProperty(pIndex, "tab_closable_", Boolean.valueOf(pClosable));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabledAt(int pIndex)
	{
		return getTabBoolean(pIndex, "tab_enabled_", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setEnabledAt(int pIndex, boolean pEnabled)
	{
		setTabProperty(pIndex, "tab_enabled_", Boolean.valueOf(pEnabled));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isVisibleAt(int pIndex)
	{
		return getTabBoolean(pIndex, "tab_visible_", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVisibleAt(int pIndex, boolean pVisible)
	{
		setTabProperty(pIndex, "tab_visible_", Boolean.valueOf(pVisible));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getTextAt(int pIndex)
	{
		// Reads the tab component directly, so an index whose child is not a web component throws
		// IllegalStateException.
		return (String)getTab(pIndex).getProperty("tab_text_", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTextAt(int pIndex, String pText)
	{
		setTabProperty(pIndex, "tab_text_", pText);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IImage getIconAt(int pIndex)
	{
		return (IImage)getTab(pIndex).getProperty("tab_icon_", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setIconAt(int pIndex, IImage pImage)
	{
		setTabProperty(pIndex, "tab_icon_", pImage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public TabsetHandler<ITabActivatedListener> eventTabActivated()
	{
		// Created on first request and reused afterwards.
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
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addedComponent(IComponent pComponent, Object pConstraints)
	{
		int index = indexOf(pComponent);
		
		// A String constraint becomes the tab text; any other constraint clears the text to null.
		setTextAt(index, pConstraints instanceof String ? (String)pConstraints : null);
		
		int iSelected = getInt("selectedIndex", -1);
		
		// With no selection, the new tab is selected through setSelectedIndex, which fires the
		// activated event. Otherwise an insert at or before the selected index only shifts the
		// stored index without events: with tab 2 selected, an insert at 1 makes the selection 3.
		if (iSelected < 0)
		{
			setSelectedIndex(index);
		}
		else if (index <= iSelected)
		{
			// the selected tab moved one position to the right
			setProperty("selectedIndex", Integer.valueOf(iSelected + 1));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void removedComponent(IComponent pComponent, int pIndex)
	{
		int iSelected = getInt("selectedIndex", -1);
		
		// Removing a tab before the selected one shifts the index down without events: with tab 3
		// selected, removing tab 1 makes the selection 2.
		if (pIndex < iSelected)
		{
			setProperty("selectedIndex", Integer.valueOf(iSelected - 1));
		}
		else if (pIndex == iSelected)
		{
			// the tab that takes the place of the removed one is selected
			setProperty("selectedIndex", Integer.valueOf(-1));
			
			// The index was reset to -1 first, so the following setSelectedIndex sees a change,
			// fires no deactivation for the removed tab and fires activated for the new one.
			int iCount = getComponentCount();
			
			if (iCount > 0)
			{
				// Math.min keeps the choice inside the remaining tabs: removing the selected last
				// tab 4 of five leaves 4 tabs and selects tab 3; with no tabs left the selection
				// stays -1.
				setSelectedIndex(Math.min(pIndex, iCount - 1));
			}
		}
	}
	
	/**
	 * The client closes the tab at the given index: fires the tab closed event. The listeners remove the tab.
	 * 
	 * @param pIndex the index of the tab
	 */
	public void closeTabAt(int pIndex)
	{
		// Called only for its check: a child that is not a web component throws before any event
		// is fired.
		getTab(pIndex);
		
		// The event carries the index as both the old and the new value; the tab stays until a
		// listener removes it.
		dispatch(eventTabClosed, new UITabsetEvent(getSourceForEvents(), UITabsetEvent.TABSET_CLOSED, System.currentTimeMillis(), 0, pIndex, pIndex));
	}
	
	/**
	 * The client moves a tab: the component moves to the new index and the tab moved event is fired.
	 * 
	 * @param pOldIndex the old index
	 * @param pNewIndex the new index
	 */
	public void moveTab(int pOldIndex, int pNewIndex)
	{
		if (pOldIndex != pNewIndex)
		{
			IComponent comp = getComponent(pOldIndex);
			
			WebComponent tab = getTab(pOldIndex);
			
			// The selection and the tab text are read before the add, so the old position's values
			// are kept whatever the add does.
			boolean bSelected = getSelectedIndex() == pOldIndex;
			
			// The text is passed as the constraint, the form addedComponent turns into tab text;
			// the other tab properties live on the component itself and move with it.
			add(comp, tab.getProperty("tab_text_", null), pNewIndex);
			
			if (bSelected)
			{
				// The selection follows the moved tab to wherever indexOf finds it after the add.
				setProperty("selectedIndex", Integer.valueOf(indexOf(comp)));
			}
			
			// The event carries the requested old and new index.
			dispatch(eventTabMoved, new UITabsetEvent(getSourceForEvents(), UITabsetEvent.TABSET_MOVED, System.currentTimeMillis(), 0, pOldIndex, pNewIndex));
		}
	}
	
	/**
	 * Gets the web component of the tab at the given index.
	 * 
	 * @param pIndex the index
	 * @return the web component
	 */
	private WebComponent getTab(int pIndex)
	{
		WebComponent comp = getWebComponent(getComponent(pIndex));
		
		// Tab settings live on the child's web component, so a child without one cannot serve as a
		// tab here and fails at once.
		if (comp == null)
		{
			throw new IllegalStateException("Tab " + pIndex + " is no web component!");
		}
		
		return comp;
	}
	
	/**
	 * Sets a tab property; it is a property of the tab component, so the client gets it with the tab.
	 * 
	 * @param pIndex the index
	 * @param pName the property name
	 * @param pValue the value
	 */
	private void setTabProperty(int pIndex, String pName, Object pValue)
	{
		getTab(pIndex).setProperty(pName, pValue);
	}
	
	/**
	 * Gets a boolean tab property.
	 * 
	 * @param pIndex the index
	 * @param pName the property name
	 * @param pDefault the value if the property is not set
	 * @return the value
	 */
	private boolean getTabBoolean(int pIndex, String pName, boolean pDefault)
	{
		Object oValue = getTab(pIndex).getProperty(pName, null);
		
		// An unset value, or one that is not a Boolean, gives the default.
		return oValue instanceof Boolean ? ((Boolean)oValue).booleanValue() : pDefault;
	}
	
}	// WebTabsetPanel
