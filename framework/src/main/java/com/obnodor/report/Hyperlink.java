/*
 * Carries the text, url and plain flag of a link tag value; AbstractNode.format builds it, and
 * AbstractWorker.toText writes only its text.
 */
package com.obnodor.report;

/**
 * The {@link Hyperlink} is the value of a link tag (<code>[COLUMN(LINK)]</code> or
 * <code>[COLUMN(LINK=url)]</code> where <code>{0}</code> in the url is replaced with the value).
 */
public class Hyperlink extends Element
{
	/** the shown text. */
	private final String text;
	
	/** the address. */
	private final String url;
	
	/** whether the link is shown as plain text (without link style). */
	private final boolean plain;
	
	/**
	 * Creates a new {@link Hyperlink}.
	 * 
	 * @param pText the shown text
	 * @param pURL the address
	 * @param pPlain <code>true</code> to show the link without link style
	 */
	public Hyperlink(String pText, String pURL, boolean pPlain)
	{
		text = pText;
		url = pURL;
		plain = pPlain;
		
		// The raw value is the shown text, so hasValue is false for a link without text, and code
		// using the Element sees the text as the value.
		setValue(pText);
	}
	
	/**
	 * Gets the shown text.
	 * 
	 * @return the text
	 */
	public String getText()
	{
		return text;
	}
	
	/**
	 * Gets the address.
	 * 
	 * @return the address
	 */
	public String getURL()
	{
		return url;
	}
	
	/**
	 * Gets whether the link is shown as plain text.
	 * 
	 * @return <code>true</code> without link style
	 */
	public boolean isPlain()
	{
		return plain;
	}
	
}	// Hyperlink
