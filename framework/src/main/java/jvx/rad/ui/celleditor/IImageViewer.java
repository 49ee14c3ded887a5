package jvx.rad.ui.celleditor;

import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IAlignmentConstants;

/**
 * The <code>IImageViewer</code> shows a value (the image bytes or an image name) as an image.
 */
public interface IImageViewer extends ICellEditor, IAlignmentConstants
{
	/**
	 * Gets the image name shown when the value is empty.
	 * 
	 * @return the image name shown when the value is empty
	 */
	public String getDefaultImageName();

	/**
	 * Sets the image name shown when the value is empty.
	 * 
	 * @param pDefaultImageName the default image name
	 */
	public void setDefaultImageName(String pDefaultImageName);
}
