package com.obnodor.visionx.api.embed;

import jvx.rad.application.IApplication;
import jvx.rad.ui.event.IActionListener;

/**
 * The {@link IEmbeddedButton} is a button that an add-on contributes to the application view of
 * VisionX.
 */
public interface IEmbeddedButton
{
	/**
	 * Sets the VisionX application.
	 * 
	 * @param pApplication the application
	 */
	public void setApplication(IApplication pApplication);
	
	/**
	 * Gets the listener for the button action.
	 * 
	 * @return the listener or <code>null</code>
	 */
	public IActionListener getActionListener();
	
	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
	public String getText();
	
	/**
	 * Gets the image name.
	 * 
	 * @return the image name or <code>null</code>
	 */
	public String getImage();
	
	/**
	 * Gets the sort order among the buttons.
	 * 
	 * @return the sort order
	 */
	public int getSortOrder();
	
}	// IEmbeddedButton
