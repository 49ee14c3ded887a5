package com.obnodor.rad.server.http.rest.bean.application.ui.legacy;

import com.obnodor.rad.server.http.rest.bean.application.ui.Component;

/**
 * A <code>Text</code> is a text field of a legacy client with its current text.
 */
public class Text extends Component
{
	/** text. */
	private String text;
	
	/**
	 * Initializes a new instance of <code>Text</code>.
	 */
	public Text()
	{
	}
	
	/**
	 * Sets the text.
	 * 
	 * @param pText the text
	 */
	public void setText(String pText)
	{
		text = pText;
	}
	
	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
	public String getText()
	{
		return text;
	}

}	// Text
