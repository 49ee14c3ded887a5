/*
 * Draws the rows of a data book as clickable point buttons on an absolute layout, using each row's
 * latitude and longitude columns. notifyRepaint places the center and every point on a world
 * square whose pixel size doubles with each zoom level. It then shifts them so the center sits in
 * the middle of a 400 by 300 view and turns the result into percentages of the layout. Changing
 * the center, the zoom or the data book repaints at once, and a click on a button passes that
 * row's index to selectPoint.
 */
package com.obnodor.rad.ui.vaadin.impl.control;

import java.util.Locale;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Button;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.component.IMap;
import jvx.rad.util.ExceptionHandler;

/**
 * The Vaadin implementation of {@link IMap}: a Vaadin {@link AbsoluteLayout} that shows the points of a data
 * book (columns <code>LATITUDE</code> and <code>LONGITUDE</code>) as small buttons, placed in the web
 * mercator projection around the center at the zoom level on a view of 400 by 300 pixels that scales with
 * the component. A click on a point selects its row if point selection is enabled; the point of the
 * selected row has the CSS class <code>jvxmappointselected</code>.
 */
public class VaadinMap extends VaadinComponent<AbsoluteLayout> implements IMap, IControl
{
	/** the latitude column of the points. */
	public static final String LATITUDE = "LATITUDE";

	/** the longitude column of the points. */
	public static final String LONGITUDE = "LONGITUDE";

	/** the width of the view. */
	private static final double WIDTH = 400;

	/** the height of the view. */
	private static final double HEIGHT = 300;

	/** the center. */
	private ILocation center = new Location(0, 0);

	/** the zoom level. */
	private int zoomLevel = 2;

	/** the data book of the points. */
	private IDataBook pointsDataBook;

	/** whether a click selects a point. */
	private boolean pointSelectionEnabled = true;

	/**
	 * Creates a new map.
	 */
	public VaadinMap()
	{
		super(new AbsoluteLayout());

		resource.addStyleName("jvxmap");
		// The starting size matches WIDTH and HEIGHT; since positions are percentages, a larger
		// layout spreads the same points further apart rather than showing more of the map.
		resource.setWidth("400px");
		resource.setHeight("300px");
	}

	/**
	 * {@inheritDoc}
	 */
	public ILocation createLocation(double pLatitude, double pLongitude)
	{
		return new Location(pLatitude, pLongitude);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCenter(ILocation pCenter)
	{
		// A null center falls back to latitude 0, longitude 0, so notifyRepaint always has a
		// center.
		center = pCenter == null ? new Location(0, 0) : pCenter;
		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getZoomLevel()
	{
		return zoomLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setZoomLevel(int pZoomLevel)
	{
		// The zoom is kept within 0..20: 25 becomes 20 and -1 becomes 0.
		zoomLevel = Math.max(0, Math.min(20, pZoomLevel));
		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPointsDataBook(IDataBook pDataBook)
	{
		if (pointsDataBook != null)
		{
			pointsDataBook.removeControl(this);
		}

		pointsDataBook = pDataBook;

		if (pointsDataBook != null)
		{
			pointsDataBook.addControl(this);
		}

		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPointSelectionEnabled(boolean pEnabled)
	{
		pointSelectionEnabled = pEnabled;
	}

	/**
	 * Projects a coordinate in the web mercator projection onto the world square.
	 *
	 * @param pValue the latitude or longitude
	 * @param pLongitude whether it is a longitude
	 * @return the position between 0 and 1
	 */
	private static double project(double pValue, boolean pLongitude)
	{
		if (pLongitude)
		{
			// Longitude maps linearly: -180 gives 0, 0 gives 0.5 and 180 gives 1.
			return (pValue + 180) / 360;
		}

		// The latitude is held within -85..85 degrees, because at the poles sin is ±1 and the
		// division or the logarithm below would be infinite.
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, pValue))));

		// The result grows southwards: latitude 0 gives 0.5, and northern latitudes give less than
		// 0.5.
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	/**
	 * Places a button for each point of the data book that lies in the view.
	 */
	public void notifyRepaint()
	{
		// All buttons are dropped first, so each repaint draws the points anew, and a missing or
		// closed book leaves the map empty.
		resource.removeAllComponents();

		if (pointsDataBook == null || !pointsDataBook.isOpen())
		{
			return;
		}

		// The world is 256 pixels wide at zoom 0 and doubles per level; at zoom 2 it is 1024, so
		// center 0,0 lies at 512,512.
		double world = 256 * Math.pow(2, zoomLevel);

		double cx = project(center.getLongitude(), true) * world;
		double cy = project(center.getLatitude(), false) * world;

		try
		{
			for (int i = 0, count = pointsDataBook.getRowCount(); i < count; i++)
			{
				IDataRow row = pointsDataBook.getDataRow(i);

				Object lat = row.getValue(LATITUDE);
				Object lon = row.getValue(LONGITUDE);

				if (lat instanceof Number && lon instanceof Number)
				{
					// At zoom 2 with center 0,0, longitude 45 projects to 0.625, that is 640
					// pixels, so x = (640 - 512 + 200) / 400 * 100 = 82, and latitude 0 gives y =
					// 50; longitude 90 gives x = 114 and is skipped.
					double x = (project(((Number)lon).doubleValue(), true) * world - cx + WIDTH / 2) / WIDTH * 100;
					double y = (project(((Number)lat).doubleValue(), false) * world - cy + HEIGHT / 2) / HEIGHT * 100;

					if (x >= 0 && x <= 100 && y >= 0 && y <= 100)
					{
						// The loop index is copied into an effectively final local so the click
						// listener can capture it.
						int index = i;

						Button point = new Button();
						point.addStyleName("jvxmappoint");
						point.setStyleName("jvxmappointselected", i == pointsDataBook.getSelectedRow());
						point.setDescription(lat + ", " + lon);
						point.addClickListener(pEvent -> selectPoint(index));

						// Locale.ROOT keeps the decimal point a dot, which the CSS position needs
						// in every locale.
						resource.addComponent(point, String.format(Locale.ROOT, "left: %.2f%%; top: %.2f%%;", Double.valueOf(x), Double.valueOf(y)));
					}
				}
			}
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}

	/**
	 * Selects the row of a clicked point, if point selection is enabled.
	 *
	 * @param pRow the row index
	 */
	private void selectPoint(int pRow)
	{
		// Clicks do nothing while point selection is disabled, although the buttons are still
		// shown.
		if (pointSelectionEnabled && pointsDataBook != null)
		{
			try
			{
				pointsDataBook.setSelectedRow(pRow);
			}
			catch (Throwable th)
			{
				ExceptionHandler.raise(th);
			}
		}
	}

	/**
	 * A map does not edit: there is nothing to save.
	 */
	public void saveEditing()
	{
		// a map does not edit
	}

	/**
	 * A map does not edit: there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// a map does not edit
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * A location.
	 */
	private static final class Location implements ILocation
	{
		/** the latitude. */
		private final double latitude;

		/** the longitude. */
		private final double longitude;

		/**
		 * Creates a location.
		 *
		 * @param pLatitude the latitude
		 * @param pLongitude the longitude
		 */
		private Location(double pLatitude, double pLongitude)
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

}	// VaadinMap
