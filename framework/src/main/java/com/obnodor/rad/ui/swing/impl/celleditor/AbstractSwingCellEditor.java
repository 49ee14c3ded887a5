/*
 * Keeps the horizontal and vertical alignment that every Swing cell editor shares, both starting
 * as ALIGN_DEFAULT, which the handlers read as "use this editor's own default", such as left for
 * dates or centered for choices. The values are stored as given, without any range check.
 */
package com.obnodor.rad.ui.swing.impl.celleditor;

import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IAlignmentConstants;

/**
 * The base of the Swing cell editors: the alignment of the value in the editor component.
 */
public abstract class AbstractSwingCellEditor implements ICellEditor, IAlignmentConstants
{
	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_DEFAULT;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_DEFAULT;

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		horizontalAlignment = pHorizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		verticalAlignment = pVerticalAlignment;
	}
}
