package jvx.rad.ui.component;

import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;

/**
 * The <code>ITextField</code> is the platform independent definition of a single line text field.
 */
public interface ITextField extends IComponent, IAlignmentConstants, IEditable, IPlaceholder
{
	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
	public String getText();

	/**
	 * Sets the text.
	 * 
	 * @param pText the text
	 */
	public void setText(String pText);

	/**
	 * Gets the number of columns, which sets the preferred width.
	 * 
	 * @return the number of columns, which sets the preferred width
	 */
	public int getColumns();

	/**
	 * Sets the number of columns, which sets the preferred width.
	 * 
	 * @param pColumns the columns
	 */
	public void setColumns(int pColumns);

	/**
	 * Tells whether the border is visible.
	 * 
	 * @return whether the border is visible
	 */
	public boolean isBorderVisible();

	/**
	 * Sets whether the border is visible.
	 * 
	 * @param pVisible the visible
	 */
	public void setBorderVisible(boolean pVisible);

	/**
	 * Selects the whole text.
	 */
	public void selectAll();
}
