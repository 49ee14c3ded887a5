/*
 * Generic map that forwards the center, zoom level, points data book and point selection to the
 * platform map created by the factory, holding no state itself.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.component.IMap;

/**
 * The <code>UIMap</code> is a generic map that shows the points of a data book.
 */
public class UIMap extends UIComponent<IMap> implements IMap
{
	/**
	 * Creates a new <code>UIMap</code>.
	 */
	public UIMap()
	{
		super(UIFactoryManager.getFactory().createMap());
	}

	/**
	 * {@inheritDoc}
	 */
	public ILocation createLocation(double pLatitude, double pLongitude)
	{
		// Locations are made by the platform map, so create one here before passing it to
		// setCenter.
		return uiResource.createLocation(pLatitude, pLongitude);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCenter(ILocation pCenter)
	{
		uiResource.setCenter(pCenter);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getZoomLevel()
	{
		return uiResource.getZoomLevel();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setZoomLevel(int pZoomLevel)
	{
		uiResource.setZoomLevel(pZoomLevel);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPointsDataBook(IDataBook pDataBook)
	{
		// The data book is handed to the platform map as is; nothing here reads its rows.
		uiResource.setPointsDataBook(pDataBook);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPointSelectionEnabled(boolean pEnabled)
	{
		uiResource.setPointSelectionEnabled(pEnabled);
	}
}
