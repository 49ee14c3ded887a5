package jvx.rad.ui;

/**
 * The <code>IDimension</code> is the platform independent definition of a width and a height.
 */
public interface IDimension extends IResource
{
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
