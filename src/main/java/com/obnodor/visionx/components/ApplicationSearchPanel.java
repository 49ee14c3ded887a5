/*
 * Shows a "Search" label followed by a SearchBox that filters an application data book on NAME,
 * TITLE and DESCRIPTION. The label is added once in the constructor. setDataBook swaps the search
 * box for each new data book and starts it with the search value that VisionX remembers, so an
 * earlier search carries over to the new list.
 */
package com.obnodor.visionx.components;

import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;

/**
 * The {@link ApplicationSearchPanel} is a search field for an application list. It filters the
 * applications by name, title and description, and starts with the search value of the
 * application list of VisionX.
 */
public class ApplicationSearchPanel extends UIPanel
{
	/** the searched columns. */
	private static final String[] SEARCH_COLUMNS = {"NAME", "TITLE", "DESCRIPTION"};
	
	/** the VisionX instance. */
	private AbstractVisionX visionX;
	
	/** the layout. */
	private UIFormLayout layout;
	
	/** the current search box. */
	private SearchBox searchBox;
	
	/**
	 * Creates a new {@link ApplicationSearchPanel}.
	 * 
	 * @param pVisionX the VisionX instance
	 */
	public ApplicationSearchPanel(AbstractVisionX pVisionX)
	{
		visionX = pVisionX;
		
		layout = new UIFormLayout();
		layout.setMargins(0, 0, 0, 0);
		
		setLayout(layout);
		// A null background lets the parent's background show through.
		setBackground(null);
		
		add(new UILabel("Search"), layout.getConstraints(0, 0));
	}
	
	/**
	 * Sets the application list to filter. The search starts with the current search value of
	 * VisionX.
	 * 
	 * @param pDataBook the data book with the applications
	 * @throws ModelException if the search can not be bound
	 */
	public void setDataBook(IDataBook pDataBook) throws ModelException
	{
		// The old box is removed first so that at most one search box ever sits next to the label.
		if (searchBox != null)
		{
			remove(searchBox);
			
			searchBox = null;
		}
		
		// With a null data book only the label stays, and searchBox remains null.
		if (pDataBook != null)
		{
			searchBox = new SearchBox(pDataBook, SEARCH_COLUMNS);
			
			add(searchBox, layout.getConstraints(1, 0, -1, 0));
			
			String sValue = visionX.getApplicationSearchValue();
			
			// An empty or null remembered value leaves the new box empty, so the list starts
			// unfiltered.
			if (!StringUtil.isEmpty(sValue))
			{
				searchBox.setValue(sValue);
			}
		}
	}
	
}	// ApplicationSearchPanel
