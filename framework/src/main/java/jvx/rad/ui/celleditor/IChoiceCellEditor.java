package jvx.rad.ui.celleditor;

import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IAlignmentConstants;

/**
 * The <code>IChoiceCellEditor</code> edits a value by clicking through a list of allowed values, each shown as an image.
 */
public interface IChoiceCellEditor extends ICellEditor, IAlignmentConstants
{
	/**
	 * Gets the allowed values, in the order a click steps through them.
	 * 
	 * @return the allowed values, in the order a click steps through them
	 */
	public Object[] getAllowedValues();

	/**
	 * Sets the allowed values, in the order a click steps through them.
	 * 
	 * @param pAllowedValues the allowed values
	 */
	public void setAllowedValues(Object[] pAllowedValues);

	/**
	 * Gets the image names, one for each allowed value.
	 * 
	 * @return the image names, one for each allowed value
	 */
	public String[] getImageNames();

	/**
	 * Sets the image names, one for each allowed value.
	 * 
	 * @param pImageNames the image names
	 */
	public void setImageNames(String[] pImageNames);

	/**
	 * Gets the display values, the texts shown for the allowed values that have no image.
	 * 
	 * @return the display values, one for each allowed value
	 */
	public String[] getDisplayValues();

	/**
	 * Sets the display values, the texts shown for the allowed values that have no image.
	 * 
	 * @param pDisplayValues the display values, one for each allowed value
	 */
	public void setDisplayValues(String[] pDisplayValues);

	/**
	 * Gets the image name shown for a value that is not allowed.
	 * 
	 * @return the image name shown for a value that is not allowed
	 */
	public String getDefaultImageName();

	/**
	 * Sets the image name shown for a value that is not allowed.
	 * 
	 * @param pDefaultImageName the default image name
	 */
	public void setDefaultImageName(String pDefaultImageName);
}
