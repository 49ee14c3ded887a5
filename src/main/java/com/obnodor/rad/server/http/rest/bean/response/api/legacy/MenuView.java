/*
 * Builds the menu of a legacy client item by item: addItem creates the items list on its first
 * call and appends to that same list afterwards.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.legacy;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.MenuDataItem;
import com.obnodor.rad.server.http.rest.bean.response.api.ViewResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>MenuView</code> shows the menu of a legacy client.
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
	 * Adds a menu item.
	 * 
	 * @param pItem the menu item
	 */
	public void addItem(MenuDataItem pItem)
	{
		// The list is looked up with MenuDataItem.class as element type and cast unchecked.
		List<MenuDataItem> list = (List<MenuDataItem>)get(MenuDataItem.class, "items");
		
		// On the first call no list exists yet, so a new one is stored under items before the item
		// is added; later calls append to it.
		if (list == null)
		{
			list = new ArrayList<MenuDataItem>();
			put("items", list);
		}
		
		list.add(pItem);
	}

}	// MenuView
