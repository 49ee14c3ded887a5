package jvx.rad.ui;

/**
 * The <code>IRectangle</code> is the platform independent definition of a rectangle (location and size).
 */
public interface IRectangle extends IResource
{
	/**
	 * Gets the x coordinate.
	 * 
	 * @return the x coordinate
	 */
	public int getX();

	/**
	 * Sets the x coordinate.
	 * 
	 * @param pX the x
	 */
	public void setX(int pX);

	/**
	 * Gets the y coordinate.
	 * 
	 * @return the y coordinate
	 */
	public int getY();

	/**
	 * Sets the y coordinate.
	 * 
	 * @param pY the y
	 */
	public void setY(int pY);

	/**
	 * Gets the width.
	 * 
	 * @return the width
	 */
	public int getWidth();

	/**
	 * Sets the width.
	 * 
	 * @param pWidth the width
	 */
	public void setWidth(int pWidth);

	/**
	 * Gets the height.
	 * 
	 * @return the height
	 */
	public int getHeight();

	/**
	 * Sets the height.
	 * 
	 * @param pHeight the height
	 */
	public void setHeight(int pHeight);
}
