/*
 * Keeps an ordered list of tool bars for a web container and mirrors that order onto the tool
 * bars' web components. Every add or remove goes through the list, which is locked by
 * synchronizing on itself, and then calls updateToolBars. That method stamps each bar still in the
 * list with this container as PARENT and with its list position as "toolBarIndex".
 * getAdditionalComponents appends those same components, so they are sent to the client with the
 * container. A removed bar has both properties cleared and is marked new.
 */
package com.obnodor.rad.ui.web.impl.container;

import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebContainer;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.container.IToolBarPanel;

/**
 * A container of the web UI with tool bars around its content. The tool bars are sent to the client with the
 * container, as additional components.
 */
public class WebToolBarPanel extends WebContainer implements IToolBarPanel
{
	/** the tool bars. */
	private final List<IToolBar> toolBars = new ArrayList<IToolBar>();
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar)
	{
		// An index of -1 means the bar is appended at the end.
		addToolBar(pToolBar, -1);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar, int pIndex)
	{
		if (pToolBar == null)
		{
			throw new IllegalArgumentException("The tool bar must not be null!");
		}
		
		synchronized (toolBars)
		{
			// Removing first turns re-adding a bar that is already present into a move, so the
			// list never holds duplicates. The index is checked against the reduced size: adding A
			// at index 5 to [A,B,C] removes A to give [B,C], and since 5 > 2 the result is
			// [B,C,A].
			toolBars.remove(pToolBar);
			
			toolBars.add(pIndex < 0 || pIndex > toolBars.size() ? toolBars.size() : pIndex, pToolBar);
		}
		
		// Called outside the lock; updateToolBars takes the lock again itself.
		updateToolBars();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void removeAllToolBars()
	{
		// Runs backwards so each removal does not shift the indices still to be visited.
		for (int i = getToolBarCount() - 1; i >= 0; i--)
		{
			removeToolBar(i);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getToolBarCount()
	{
		synchronized (toolBars)
		{
			return toolBars.size();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IToolBar getToolBar(int pIndex)
	{
		synchronized (toolBars)
		{
			return toolBars.get(pIndex);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int indexOfToolBar(IToolBar pToolBar)
	{
		synchronized (toolBars)
		{
			return toolBars.indexOf(pToolBar);
		}
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(int pIndex)
	{
		// An out-of-range index throws from ArrayList.get before anything is removed.
		removeToolBar(getToolBar(pIndex));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(IToolBar pToolBar)
	{
		boolean bRemoved;
		
		synchronized (toolBars)
		{
			bRemoved = toolBars.remove(pToolBar);
		}
		
		// Only a bar that was actually in the list is detached and triggers renumbering; an
		// unknown bar is ignored.
		if (bRemoved)
		{
			WebComponent comp = getWebComponent(pToolBar);
			
			if (comp != null)
			{
				comp.setProperty(PARENT, null);
				comp.setProperty("toolBarIndex", null);
				comp.markNew();
			}
			
			// The bars that remain are renumbered so the indices stay contiguous: removing B from
			// [A,B,C] gives C the index 1.
			updateToolBars();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<WebComponent> getAdditionalComponents()
	{
		// The superclass list is copied into a new list before the tool bars are appended.
		List<WebComponent> liComps = new ArrayList<WebComponent>(super.getAdditionalComponents());
		
		synchronized (toolBars)
		{
			for (IToolBar bar : toolBars)
			{
				// A bar without a web component is skipped and is not sent.
				WebComponent comp = getWebComponent(bar);
				
				if (comp != null)
				{
					liComps.add(comp);
				}
			}
		}
		
		return liComps;
	}
	
	/**
	 * Sets the parent and index properties of the tool bars.
	 */
	private void updateToolBars()
	{
		synchronized (toolBars)
		{
			for (int i = 0; i < toolBars.size(); i++)
			{
				WebComponent comp = getWebComponent(toolBars.get(i));
				
				if (comp != null)
				{
					comp.setProperty(PARENT, propertyName());
					// The index is the 0-based position in the list at the time of the last add or
					// remove.
					comp.setProperty("toolBarIndex", Integer.valueOf(i));
				}
			}
		}
	}
	
}	// WebToolBarPanel
