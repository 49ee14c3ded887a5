/*
 * Collects the application's menu entries and tool bar entries into two lists kept in the view's
 * property map under entries and toolBarEntries. Each list is created on the first add and reused
 * after that, so entries keep the order in which they were added.
 */
package com.obnodor.rad.server.http.rest.bean.response.api;

import com.obnodor.rad.server.http.rest.bean.application.ui.ListEntry;
import com.obnodor.rad.server.http.rest.bean.application.ui.MenuEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>MenuView</code> holds the menu entries and the tool bar entries of the application.
 */
public class MenuView extends ViewResponse
{
	/** the bean name of this object. */
	public static final String NAME = "menu";
	
	/**
	 * Initializes a new instance of <code>MenuView</code>.
	 */
	public MenuView()
	{
		setName(NAME);
	}
	
	/**
	 * Adds a menu entry.
	 * 
	 * @param pEntry the menu entry
	 */
	public void addEntry(MenuEntry pEntry)
	{
		// Looks up the list created by an earlier call. On the first call it is null, so a new
		// list is created and stored before the entry is appended.
		List<MenuEntry> list = (List<MenuEntry>)get(MenuEntry.class, "entries");
		
		if (list == null)
		{
			list = new ArrayList<MenuEntry>();
			put("entries", list);
		}
		
		list.add(pEntry);
	}
	
	/**
	 * Adds a tool bar entry.
	 * 
	 * @param pEntry the tool bar entry
	 */
	public void addToolBarEntry(ListEntry pEntry)
	{
		List<ListEntry> list = (List<ListEntry>)get(ListEntry.class, "toolBarEntries");
		
		if (list == null)
		{
			list = new ArrayList<ListEntry>();
			put("toolBarEntries", list);
		}
		
		list.add(pEntry);
	}

}	// MenuView
