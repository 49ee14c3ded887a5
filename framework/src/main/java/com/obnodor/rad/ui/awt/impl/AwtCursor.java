/*
 * Wraps a java.awt.Cursor as ICursor, built either from a predefined type or from an existing
 * cursor, and reads the type and name from the wrapped cursor.
 */
package com.obnodor.rad.ui.awt.impl;

import java.awt.Cursor;

import jvx.rad.ui.ICursor;

/**
 * A cursor backed by {@link Cursor}; the cursor types of {@link ICursor} are those of {@link Cursor}.
 */
public class AwtCursor extends AwtResource<Cursor> implements ICursor
{
	/**
	 * Creates a predefined cursor.
	 *
	 * @param pType the type, e.g. {@link ICursor#WAIT_CURSOR}
	 */
	public AwtCursor(int pType)
	{
		// getPredefinedCursor throws IllegalArgumentException for a type outside the predefined
		// range.
		this(Cursor.getPredefinedCursor(pType));
	}

	/**
	 * Creates a cursor for an AWT cursor.
	 *
	 * @param pCursor the AWT cursor
	 */
	public AwtCursor(Cursor pCursor)
	{
		// A null cursor falls back to the default cursor, so getType and getName have a cursor to
		// read.
		super(pCursor == null ? Cursor.getDefaultCursor() : pCursor);
	}

	/** {@inheritDoc} */
	public int getType()
	{
		return resource.getType();
	}

	/** {@inheritDoc} */
	public String getName()
	{
		return resource.getName();
	}
}
