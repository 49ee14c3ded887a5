/*
 * Describes an image cell editor with one setting, the image name used when a cell has no image.
 * The inherited constructor sets the kind to ImageCellEditor.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor;

/**
 * The <code>ImageCellEditor</code> describes an image viewer of a legacy client.
 */
public class ImageCellEditor extends CellEditor
{
	/** image name which is shown without image. */
	private String defaultImageName;
	
	/**
	 * Initializes a new instance of <code>ImageCellEditor</code>.
	 */
	public ImageCellEditor()
	{
	}
	
	/**
	 * Sets the image name which is shown without image.
	 * 
	 * @param pDefaultImageName the image name which is shown without image
	 */
	public void setDefaultImageName(String pDefaultImageName)
	{
		// Null is stored as given; the constructor sets no default image name.
		defaultImageName = pDefaultImageName;
	}
	
	/**
	 * Gets the image name which is shown without image.
	 * 
	 * @return the image name which is shown without image
	 */
	public String getDefaultImageName()
	{
		return defaultImageName;
	}

}	// ImageCellEditor
