package jvx.rad.ui;

/**
 * The <code>IPoint</code> is the platform independent definition of a location.
 */
public interface IPoint extends IResource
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
}
