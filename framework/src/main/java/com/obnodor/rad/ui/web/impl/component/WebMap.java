/*
 * Keeps a map's center, zoom level, point data book and point selection flag as component
 * properties for the client. The center is flattened into one text value, and a point data book is
 * also registered with the launcher so its data can reach the client.
 */
package com.obnodor.rad.ui.web.impl.component;

import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebLauncher;

import jvx.rad.model.IDataBook;
import jvx.rad.ui.component.IMap;

/**
 * A map of the web UI: center, zoom and the points of a data book are shown by the client.
 */
public class WebMap extends WebComponent implements IMap
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public IMap.ILocation createLocation(double pLatitude, double pLongitude)
	{
		// Only builds an immutable value object; the map is unchanged until the location is passed
		// to setCenter.
		return new Location(pLatitude, pLongitude);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCenter(IMap.ILocation pLocation)
	{
		// Stored as latitude and longitude joined by a comma, so 48.2 and 16.37 become
		// "48.2,16.37"; a null location clears the center.
		setProperty("center", pLocation == null ? null : pLocation.getLatitude() + "," + pLocation.getLongitude());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getZoomLevel()
	{
		// Zoom level 10 is reported when none was set.
		return getInt("zoomLevel", 10);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setZoomLevel(int pZoomLevel)
	{
		setProperty("zoomLevel", pZoomLevel);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPointsDataBook(IDataBook pDataBook)
	{
		setProperty("pointsDataBook", pDataBook);
		
		WebLauncher launcher = getLauncher();
		
		// Registration needs both a launcher and a data book; a null book only clears the
		// property.
		if (launcher != null && pDataBook != null)
		{
			launcher.register(pDataBook, null);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPointSelectionEnabled(boolean pEnabled)
	{
		setProperty("pointSelectionEnabled", Boolean.valueOf(pEnabled));
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * A location on the map.
	 */
	public static final class Location implements ILocation
	{
		/** the latitude. */
		private final double latitude;
		
		/** the longitude. */
		private final double longitude;
		
		/**
		 * Creates a new instance of <code>Location</code>.
		 * 
		 * @param pLatitude the latitude
		 * @param pLongitude the longitude
		 */
		public Location(double pLatitude, double pLongitude)
		{
			latitude = pLatitude;
			longitude = pLongitude;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public double getLatitude()
		{
			return latitude;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public double getLongitude()
		{
			return longitude;
		}
		
	}	// Location
	
}	// WebMap
