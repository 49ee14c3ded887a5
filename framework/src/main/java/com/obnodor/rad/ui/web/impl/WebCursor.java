/*
 * Represents a cursor either by a predefined type number, named from a fixed table, or as a custom
 * cursor known only by its name. Equality and hashing both go through the string form, so two
 * cursors with the same type or the same custom name are equal.
 */
package com.obnodor.rad.ui.web.impl;

import jvx.rad.ui.ICursor;

/**
 * A mouse cursor of the web UI: a predefined type or a named system cursor. Its string form is the type
 * or the name of a custom cursor.
 */
public class WebCursor extends WebResource implements ICursor
{
	/** the names of the predefined cursors, by type. */
	private static final String[] NAMES = {"default", "crosshair", "text", "wait", "sw-resize", "se-resize", "nw-resize", 
		                                   "ne-resize", "n-resize", "s-resize", "w-resize", "e-resize", "pointer", "move"};
	
	/** the cursor type. */
	private final int type;
	
	/** the cursor name. */
	private final String name;
	
	/**
	 * Creates a new instance of a predefined <code>WebCursor</code>.
	 * 
	 * @param pType the cursor type
	 */
	public WebCursor(int pType)
	{
		type = pType;
		// A type outside the table keeps its number but gets the first name. With type 20 the name
		// is "default", yet getAsString still gives "20".
		name = pType >= 0 && pType < NAMES.length ? NAMES[pType] : NAMES[0];
	}
	
	/**
	 * Creates a new instance of a custom <code>WebCursor</code>.
	 * 
	 * @param pName the name of the system cursor
	 */
	public WebCursor(String pName)
	{
		type = CUSTOM_CURSOR;
		name = pName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getType()
	{
		return type;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		// A predefined cursor is sent as its type number and a custom cursor as its name.
		return type == CUSTOM_CURSOR ? name : String.valueOf(type);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// Comparing the string forms keeps equals consistent with hashCode, which hashes the same
		// string.
		return pObject instanceof WebCursor && getAsString().equals(((WebCursor)pObject).getAsString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return getAsString().hashCode();
	}
	
}	// WebCursor
