/*
 * Wraps a platform grid layout made by the factory and hands every column, row, gap and constraint
 * call to it unchanged, so this class keeps no layout state of its own. The wrapped layout is
 * created once in the constructor and reached through uiResource for the rest of the object's
 * life.
 */
package jvx.rad.genui.layout;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UILayout;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.layout.IGridLayout;

/**
 * The <code>UIGridLayout</code> places components in the cells of a grid with equal cell sizes.
 */
public class UIGridLayout extends UILayout<IGridLayout, IGridLayout.IGridConstraints> implements IGridLayout
{
	/**
	 * Creates a new <code>UIGridLayout</code> with one column and one row; use {@link #setColumns(int)}
	 * and {@link #setRows(int)} to size the grid.
	 */
	public UIGridLayout()
	{
		// The one-by-one grid is only a start value; later size changes go to this same wrapped
		// layout, since no other instance is ever created.
		super(UIFactoryManager.getFactory().createGridLayout(1, 1));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumns()
	{
		return uiResource.getColumns();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumns(int pColumns)
	{
		uiResource.setColumns(pColumns);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRows()
	{
		return uiResource.getRows();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRows(int pRows)
	{
		uiResource.setRows(pRows);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalGap()
	{
		return uiResource.getHorizontalGap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalGap(int pHorizontalGap)
	{
		uiResource.setHorizontalGap(pHorizontalGap);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalGap()
	{
		return uiResource.getVerticalGap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalGap(int pVerticalGap)
	{
		uiResource.setVerticalGap(pVerticalGap);
	}

	/**
	 * {@inheritDoc}
	 */
	public IGridConstraints getConstraints(int pGridX, int pGridY)
	{
		return uiResource.getConstraints(pGridX, pGridY);
	}

	/**
	 * {@inheritDoc}
	 */
	public IGridConstraints getConstraints(int pGridX, int pGridY, int pGridWidth, int pGridHeight)
	{
		return uiResource.getConstraints(pGridX, pGridY, pGridWidth, pGridHeight);
	}

	/**
	 * {@inheritDoc}
	 */
	public IGridConstraints getConstraints(int pGridX, int pGridY, int pGridWidth, int pGridHeight, IInsets pInsets)
	{
		// The overloads differ only in how many values are passed through, and any value not
		// passed here is left to the platform layout to choose.
		return uiResource.getConstraints(pGridX, pGridY, pGridWidth, pGridHeight, pInsets);
	}
}
