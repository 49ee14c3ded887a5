package jvx.rad.ui.layout;

import jvx.rad.ui.ILayout;

/**
 * The <code>IBorderLayout</code> is the platform independent definition of a layout that places one component in the center and up to four around it. The constraints are the area names.
 */
public interface IBorderLayout extends ILayout<String>
{
	/** The center area. */
	public static final String CENTER = "Center";

	/** The area above the center. */
	public static final String NORTH = "North";

	/** The area below the center. */
	public static final String SOUTH = "South";

	/** The area right of the center. */
	public static final String EAST = "East";

	/** The area left of the center. */
	public static final String WEST = "West";

	/**
	 * Gets the horizontal gap between the areas.
	 * 
	 * @return the horizontal gap between the areas
	 */
	public int getHorizontalGap();

	/**
	 * Sets the horizontal gap between the areas.
	 * 
	 * @param pHorizontalGap the horizontal gap
	 */
	public void setHorizontalGap(int pHorizontalGap);

	/**
	 * Gets the vertical gap between the areas.
	 * 
	 * @return the vertical gap between the areas
	 */
	public int getVerticalGap();

	/**
	 * Sets the vertical gap between the areas.
	 * 
	 * @param pVerticalGap the vertical gap
	 */
	public void setVerticalGap(int pVerticalGap);
}
