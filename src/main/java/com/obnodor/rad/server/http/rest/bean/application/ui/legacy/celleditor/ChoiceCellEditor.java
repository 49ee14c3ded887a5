/*
 * Describes an editor whose values come from a fixed list, each with an image name, plus a
 * fallback image for values outside the list. The inherited constructor sets the kind to
 * ChoiceCellEditor.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor;

import java.util.List;

/**
 * The <code>ChoiceCellEditor</code> describes an editor which cycles through allowed values,
 * each shown with an image.
 */
public class ChoiceCellEditor extends CellEditor
{
	/** allowed values. */
	private List<Object> allowedValues;
	
	/** image names of the allowed values. */
	private List<String> imageNames;
	
	/** image name for values which are not allowed. */
	private String defaultImageName;
	
	/**
	 * Initializes a new instance of <code>ChoiceCellEditor</code>.
	 */
	public ChoiceCellEditor()
	{
	}
	
	/**
	 * Sets the allowed values.
	 * 
	 * @param pAllowedValues the allowed values
	 */
	public void setAllowedValues(List<Object> pAllowedValues)
	{
		// Stored by reference without a copy, so later changes to the caller's list show through.
		// Nothing here checks that it has as many entries as the image name list, e.g. three
		// values with two image names are accepted.
		allowedValues = pAllowedValues;
	}
	
	/**
	 * Gets the allowed values.
	 * 
	 * @return the allowed values
	 */
	public List<Object> getAllowedValues()
	{
		return allowedValues;
	}
	
	/**
	 * Sets the image names of the allowed values.
	 * 
	 * @param pImageNames the image names of the allowed values
	 */
	public void setImageNames(List<String> pImageNames)
	{
		// Kept by reference like the allowed values; null is stored as given.
		imageNames = pImageNames;
	}
	
	/**
	 * Gets the image names of the allowed values.
	 * 
	 * @return the image names of the allowed values
	 */
	public List<String> getImageNames()
	{
		return imageNames;
	}
	
	/**
	 * Sets the image name for values which are not allowed.
	 * 
	 * @param pDefaultImageName the image name for values which are not allowed
	 */
	public void setDefaultImageName(String pDefaultImageName)
	{
		// Null is stored as given; the constructor sets no fallback image.
		defaultImageName = pDefaultImageName;
	}
	
	/**
	 * Gets the image name for values which are not allowed.
	 * 
	 * @return the image name for values which are not allowed
	 */
	public String getDefaultImageName()
	{
		return defaultImageName;
	}

}	// ChoiceCellEditor
