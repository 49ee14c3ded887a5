/*
 * Keeps the content type and the alignment of a text cell editor as named properties, read back
 * through getProperty and getInt with a default passed each time.
 */
package com.obnodor.rad.ui.web.impl.celleditor;

import jvx.rad.ui.celleditor.ITextCellEditor;

/**
 * A cell editor of the web UI for text; the content type tells plain, multi line, password or html text.
 */
public class WebTextCellEditor extends AbstractWebCellEditor implements ITextCellEditor
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public String getContentType()
	{
		// TEXT_PLAIN_SINGLELINE is the default passed, so an unset editor reports single-line
		// plain text.
		return (String)getProperty("contentType", TEXT_PLAIN_SINGLELINE);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setContentType(String pContentType)
	{
		// Any string is handed on; nothing here checks it against the known content types.
		setProperty("contentType", pContentType);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		// Alignments pass ALIGN_DEFAULT, as in the other cell editors.
		return getInt("horizontalAlignment", ALIGN_DEFAULT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		setProperty("horizontalAlignment", pHorizontalAlignment);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return getInt("verticalAlignment", ALIGN_DEFAULT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		setProperty("verticalAlignment", pVerticalAlignment);
	}
	
}	// WebTextCellEditor
