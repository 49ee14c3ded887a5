package jvx.rad.ui;

/**
 * The <code>IInsets</code> is the platform independent definition of the margins of a rectangle.
 */
public interface IInsets extends IResource
{
	/**
	 * Gets the top margin.
	 * 
	 * @return the top margin
	 */
	public int getTop();

	/**
	 * Sets the top margin.
	 * 
	 * @param pTop the top
	 */
	public void setTop(int pTop);

	/**
	 * Gets the left margin.
	 * 
	 * @return the left margin
	 */
	public int getLeft();

	/**
	 * Sets the left margin.
	 * 
	 * @param pLeft the left
	 */
	public void setLeft(int pLeft);

	/**
	 * Gets the bottom margin.
	 * 
	 * @return the bottom margin
	 */
	public int getBottom();

	/**
	 * Sets the bottom margin.
	 * 
	 * @param pBottom the bottom
	 */
	public void setBottom(int pBottom);

	/**
	 * Gets the right margin.
	 * 
	 * @return the right margin
	 */
	public int getRight();

	/**
	 * Sets the right margin.
	 * 
	 * @param pRight the right
	 */
	public void setRight(int pRight);
}
