/*
 * Draws each row of a data book that has numeric LATITUDE and LONGITUDE values as a dot on a plain
 * background. Each dot is placed by web mercator projection relative to a center location and a
 * zoom level, and a click within 10 pixels of a dot selects that dot's row. The outer control
 * holds all the state (center, zoom, points book, selection flag), and the inner MapPanel reads it
 * through a back reference when it paints. Painting and click hit testing both go through position
 * and toPixel, so a dot is found exactly where it was drawn. The map registers as a control of its
 * points book, which lets the book ask it to repaint.
 */
package com.obnodor.rad.ui.swing.impl.control;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.obnodor.rad.ui.swing.impl.SwingComponent;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.component.IMap;
import jvx.rad.util.ExceptionHandler;

/**
 * The Swing implementation of {@link IMap}: paints the points of a data book (columns <code>LATITUDE</code>
 * and <code>LONGITUDE</code>) in the web mercator projection around the center at the zoom level; a click
 * on a point selects its row if point selection is enabled.
 */
public class SwingMap extends SwingComponent<SwingMap.MapPanel> implements IMap, IControl
{
	/** the latitude column of the points. */
	public static final String LATITUDE = "LATITUDE";

	/** the longitude column of the points. */
	public static final String LONGITUDE = "LONGITUDE";

	/** the center. */
	private ILocation center = new Location(0, 0);

	/** the zoom level. */
	private int zoomLevel = 2;

	/** the data book of the points. */
	private IDataBook pointsDataBook;

	/** whether a click selects a point. */
	private boolean pointSelectionEnabled = true;

	/**
	 * Creates a map.
	 */
	public SwingMap()
	{
		super(new MapPanel());

		// The panel paints from this map's fields, so the back reference must be set before the
		// panel can be shown and painted.
		resource.map = this;

		resource.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent pEvent)
			{
				// Every click, including each click of a double click, tries a selection at the
				// pixel under the mouse.
				selectPointAt(pEvent.getX(), pEvent.getY());
			}
		});
	}

	/**
	 * Gets the pixel position of a location.
	 *
	 * @param pLatitude the latitude
	 * @param pLongitude the longitude
	 * @return x and y in the component
	 */
	double[] toPixel(double pLatitude, double pLongitude)
	{
		// The whole world is a square of 256 pixels at zoom 0 and doubles with each level; at zoom
		// 2 it is 1024 pixels wide.
		double world = 256 * Math.pow(2, zoomLevel);

		double cx = project(center.getLongitude(), true) * world;
		double cy = project(center.getLatitude(), false) * world;

		// The center's projected position is moved to the middle of the component. For example, at
		// zoom 2 with center (0, 0), cx is 512, so a point at longitude 90 (projected 0.75, which
		// is 768 pixels) lands at width / 2 + 256.
		return new double[] {project(pLongitude, true) * world - cx + resource.getWidth() / 2.0,
							 project(pLatitude, false) * world - cy + resource.getHeight() / 2.0};
	}

	/**
	 * Projects a coordinate into the unit square of the web mercator projection.
	 *
	 * @param pValue the latitude or longitude
	 * @param pLongitude whether it is a longitude
	 * @return the projected value between 0 and 1
	 */
	private static double project(double pValue, boolean pLongitude)
	{
		if (pLongitude)
		{
			// Longitude maps linearly: -180 gives 0, 0 gives 0.5, and 180 gives 1.
			return (pValue + 180) / 360;
		}

		// Latitude is clamped to plus or minus 85 degrees, so sin stays strictly between -1 and 1
		// and the logarithm below never divides by zero or becomes infinite.
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, pValue))));

		// Northern latitudes give values below 0.5 and southern ones above, matching screen y that
		// grows downwards; latitude 0 gives exactly 0.5.
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	/**
	 * Selects the point nearest to a position, if it is close enough.
	 *
	 * @param pX the x position
	 * @param pY the y position
	 */
	private void selectPointAt(int pX, int pY)
	{
		if (!pointSelectionEnabled || pointsDataBook == null)
		{
			return;
		}

		try
		{
			int best = -1;
			// Only points closer than 10 pixels count, so a point at exactly 10 pixels is not
			// chosen.
			double bestDistance = 10;

			for (int i = 0, count = pointsDataBook.getRowCount(); i < count; i++)
			{
				double[] pos = position(pointsDataBook.getDataRow(i));

				if (pos != null)
				{
					double distance = Math.hypot(pos[0] - pX, pos[1] - pY);

					// The strict comparison keeps the earliest row when two points are equally
					// close.
					if (distance < bestDistance)
					{
						best = i;
						bestDistance = distance;
					}
				}
			}

			// A click far from every dot leaves the selection unchanged.
			if (best >= 0)
			{
				pointsDataBook.setSelectedRow(best);
			}
		}
		catch (Throwable th)
		{
			// Any failure, including model errors while reading rows or selecting, is passed to
			// the shared exception handler rather than thrown into the event thread.
			ExceptionHandler.raise(th);
		}
	}

	/**
	 * Gets the pixel position of a point row.
	 *
	 * @param pRow the row
	 * @return the position or <code>null</code> if the row has no location
	 * @throws ModelException if the values can not be read
	 */
	double[] position(IDataRow pRow) throws ModelException
	{
		Object lat = pRow.getValue(LATITUDE);
		Object lon = pRow.getValue(LONGITUDE);

		// Rows with a missing or non-numeric coordinate get no position, so they are neither drawn
		// nor selectable.
		if (lat instanceof Number && lon instanceof Number)
		{
			return toPixel(((Number)lat).doubleValue(), ((Number)lon).doubleValue());
		}

		return null;
	}

	/** {@inheritDoc} */
	public ILocation createLocation(double pLatitude, double pLongitude)
	{
		return new Location(pLatitude, pLongitude);
	}

	/** {@inheritDoc} */
	public ILocation getCenter()
	{
		return center;
	}

	/** {@inheritDoc} */
	public void setCenter(ILocation pCenter)
	{
		// A null center resets to (0, 0), so toPixel always has a center to read.
		center = pCenter == null ? new Location(0, 0) : pCenter;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public int getZoomLevel()
	{
		return zoomLevel;
	}

	/** {@inheritDoc} */
	public void setZoomLevel(int pZoomLevel)
	{
		// The zoom level is clamped to 0..20; for example, 25 becomes 20 and -1 becomes 0.
		zoomLevel = Math.max(0, Math.min(20, pZoomLevel));
		resource.repaint();
	}

	/** {@inheritDoc} */
	public IDataBook getPointsDataBook()
	{
		return pointsDataBook;
	}

	/** {@inheritDoc} */
	public void setPointsDataBook(IDataBook pDataBook)
	{
		// Unregistering from the old book first stops it from asking this map to repaint after it
		// is replaced. Setting the same book again removes it and then adds it back.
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

	/** {@inheritDoc} */
	public boolean isPointSelectionEnabled()
	{
		return pointSelectionEnabled;
	}

	/** {@inheritDoc} */
	public void setPointSelectionEnabled(boolean pEnabled)
	{
		pointSelectionEnabled = pEnabled;
	}

	/** {@inheritDoc} */
	public void notifyRepaint()
	{
		// The repaint is queued on the event dispatch thread, so notifications may arrive from any
		// thread.
		SwingUtilities.invokeLater(resource::repaint);
	}

	/** {@inheritDoc} */
	public void saveEditing()
	{
		// a map does not edit
	}

	/** {@inheritDoc} */
	public void cancelEditing()
	{
		// a map does not edit
	}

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

		/** {@inheritDoc} */
		public double getLatitude()
		{
			return latitude;
		}

		/** {@inheritDoc} */
		public double getLongitude()
		{
			return longitude;
		}
	}

	/**
	 * The component that paints the map.
	 */
	public static final class MapPanel extends JComponent
	{
		/** the map. */
		private SwingMap map;

		/**
		 * Creates the panel.
		 */
		MapPanel()
		{
			setPreferredSize(new Dimension(300, 300));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void paintComponent(Graphics pGraphics)
		{
			// A copy of the graphics takes the antialiasing hint and the colors, leaving the
			// caller's graphics unchanged; the copy is released in the finally block.
			Graphics2D g = (Graphics2D)pGraphics.create();

			try
			{
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				g.setColor(new Color(0xaad3df));
				g.fillRect(0, 0, getWidth(), getHeight());

				IDataBook book = map.pointsDataBook;

				// If there is no book or the book is closed, only the background is drawn. A model
				// error stops the loop, and the dots drawn before it remain.
				if (book != null && book.isOpen())
				{
					int selected = book.getSelectedRow();

					for (int i = 0, count = book.getRowCount(); i < count; i++)
					{
						double[] pos = map.position(book.getDataRow(i));

						if (pos != null)
						{
							// The selected row is drawn in a color of its own.
							g.setColor(i == selected ? new Color(0xd32f2f) : new Color(0x1565c0));
							// Each dot is a 10 pixel circle centered on its position, with the
							// coordinates truncated to whole pixels.
							g.fillOval((int)pos[0] - 5, (int)pos[1] - 5, 10, 10);
						}
					}
				}
			}
			catch (ModelException me)
			{
				// the points read so far are shown
			}
			finally
			{
				g.dispose();
			}
		}
	}
}
