/*
 * Describes a text editor by a content type string and a maximum length. The inherited constructor
 * sets the kind to TextCellEditor.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor;

/**
 * The <code>TextCellEditor</code> describes a text editor of a legacy client.
 */
public class TextCellEditor extends CellEditor
{
	/** content type, e.g. <code>text/plain;singleline</code>. */
	private String contentType;
	
	/** maximum length. */
	private int length;
	
	/**
	 * Initializes a new instance of <code>TextCellEditor</code>.
	 */
	public TextCellEditor()
	{
	}
	
	/**
	 * Sets the content type, e.g. <code>text/plain;singleline</code>.
	 * 
	 * @param pContentType the content type, e.g. <code>text/plain;singleline</code>
	 */
	public void setContentType(String pContentType)
	{
		// The content type is a free string that is not parsed here, so any value is stored as
		// given.
		contentType = pContentType;
	}
	
	/**
	 * Gets the content type, e.g. <code>text/plain;singleline</code>.
	 * 
	 * @return the content type, e.g. <code>text/plain;singleline</code>
	 */
	public String getContentType()
	{
		return contentType;
	}
	
	/**
	 * Sets the maximum length.
	 * 
	 * @param pLength the maximum length
	 */
	public void setLength(int pLength)
	{
		// Starts at 0 until set; no range check is made, so negative values are kept.
		length = pLength;
	}
	
	/**
	 * Gets the maximum length.
	 * 
	 * @return the maximum length
	 */
	public int getLength()
	{
		return length;
	}

}	// TextCellEditor
