package jvx.rad.ui.component;

import jvx.rad.model.IDataBook;
import jvx.rad.ui.IComponent;

/**
 * The <code>IMap</code> is the platform independent definition of a map that shows points of a data book.
 */
public interface IMap extends IComponent
{
	/**
	 * A geographic location.
	 */
	public interface ILocation
	{
		/**
		 * Gets the latitude.
		 * 
		 * @return the latitude in degrees
		 */
		public double getLatitude();

		/**
		 * Gets the longitude.
		 * 
		 * @return the longitude in degrees
		 */
		public double getLongitude();
	}

	/**
	 * Creates a location.
	 * 
	 * @param pLatitude the latitude
	 * @param pLongitude the longitude
	 * @return a location
	 */
	public ILocation createLocation(double pLatitude, double pLongitude);

	/**
	 * Sets the location in the center of the map.
	 * 
	 * @param pCenter the center
	 */
	public void setCenter(ILocation pCenter);

	/**
	 * Gets the zoom level.
	 * 
	 * @return the zoom level
	 */
	public int getZoomLevel();

	/**
	 * Sets the zoom level.
	 * 
	 * @param pZoomLevel the zoom level
	 */
	public void setZoomLevel(int pZoomLevel);

	/**
	 * Sets the data book with the points (columns LATITUDE and LONGITUDE) that the map shows.
	 * 
	 * @param pDataBook the data book
	 */
	public void setPointsDataBook(IDataBook pDataBook);

	/**
	 * Sets whether a click into the map sets the location of the selected point.
	 * 
	 * @param pEnabled the enabled
	 */
	public void setPointSelectionEnabled(boolean pEnabled);
}
