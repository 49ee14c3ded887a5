package com.obnodor.apps.components.mobile;

import jvx.rad.genui.component.UIButton;
import jvx.rad.ui.IImage;

/**
 * The <code>OfflineButton</code> represent the interactive {@link IButton button} indicating offline/online status of the connection to the backend (if supported).
 */
public class OfflineButton extends UIButton
{
	/**
	 * Constructor.
	 */
	public OfflineButton()
	{
		// UIButton does not call this private init itself, so each constructor adds the style.
		init();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param pText the button's text.
	 */
	public OfflineButton(String pText)
	{
		super(pText);
		init();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param pText the button's text.
	 * @param pImage the image of the button.
	 */
	public OfflineButton(String pText, IImage pImage)
	{
		super(pText, pImage);
		init();
	}
	
	/**
	 * Initializes this button. Adds {@link OfflineButton} specific styles
	 */
	private void init() 
	{
    	addStyleNames("mobile-offline");
	}
}
