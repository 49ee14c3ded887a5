/*
 * Lays out components in a Vaadin grid whose columns share the width equally. The grid is sized to
 * the larger of the configured counts and the cells the components cover. The base class passes
 * each new component through validateConstraints and then place. place and unplace keep an ordered
 * map of components and their constraints, and every change of components, columns or rows
 * rebuilds the whole Vaadin grid in relayout. A count of 0 means as many as the components need.
 */
package com.obnodor.rad.ui.vaadin.impl.layout;

import java.util.LinkedHashMap;
import java.util.Map;

import com.obnodor.rad.ui.vaadin.impl.VaadinInsets;
import com.obnodor.rad.ui.vaadin.impl.VaadinLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.layout.IGridLayout;

/**
 * The Vaadin implementation of {@link IGridLayout}: a Vaadin {@link GridLayout} with cells of equal size.
 * Without a number of columns or rows, the grid is as large as its components need.
 */
public class VaadinGridLayout extends VaadinLayout<GridLayout, IGridLayout.IGridConstraints> implements IGridLayout
{
	/** the placed components with their constraints, in order. */
	private final Map<Component, IGridConstraints> placed = new LinkedHashMap<Component, IGridConstraints>();

	/** the columns. */
	private int columns;

	/** the rows. */
	private int rows;

	/** the horizontal gap. */
	private int horizontalGap;

	/** the vertical gap. */
	private int verticalGap;

	/**
	 * Creates a new grid layout.
	 *
	 * @param pColumns the columns, <code>0</code> for as many as needed
	 * @param pRows the rows, <code>0</code> for as many as needed
	 */
	public VaadinGridLayout(int pColumns, int pRows)
	{
		// The Vaadin grid gets at least one column and row, while the fields keep the values as
		// given, so 0 still means as many as needed in relayout.
		super(new GridLayout(Math.max(1, pColumns), Math.max(1, pRows)));

		columns = pColumns;
		rows = pRows;

		resource.addStyleName("jvxgridlayout");
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumns()
	{
		return columns;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumns(int pColumns)
	{
		columns = pColumns;

		relayout();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRows()
	{
		return rows;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRows(int pRows)
	{
		rows = pRows;

		relayout();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalGap()
	{
		return horizontalGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalGap(int pHorizontalGap)
	{
		horizontalGap = pHorizontalGap;

		// Vaadin spacing is a single switch for both directions, so it is on while either gap is
		// positive. For example, a horizontal gap of 5 and a vertical gap of 0 turn on spacing in
		// both directions. The pixel values are only stored and returned.
		resource.setSpacing(horizontalGap > 0 || verticalGap > 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalGap()
	{
		return verticalGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalGap(int pVerticalGap)
	{
		verticalGap = pVerticalGap;

		resource.setSpacing(horizontalGap > 0 || verticalGap > 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public IGridConstraints getConstraints(int pGridX, int pGridY)
	{
		return getConstraints(pGridX, pGridY, 1, 1, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public IGridConstraints getConstraints(int pGridX, int pGridY, int pGridWidth, int pGridHeight)
	{
		return getConstraints(pGridX, pGridY, pGridWidth, pGridHeight, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public IGridConstraints getConstraints(int pGridX, int pGridY, int pGridWidth, int pGridHeight, IInsets pInsets)
	{
		// Without insets the constraints get zero insets, so this path never yields null insets.
		return new GridConstraints(pGridX, pGridY, pGridWidth, pGridHeight, pInsets == null ? new VaadinInsets(0, 0, 0, 0) : pInsets);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IGridConstraints validateConstraints(IComponent pComponent, IGridConstraints pConstraints)
	{
		// Without constraints, the component takes the first free cell, scanning row by row with
		// at least one column. For example, 3 columns with (0,0), (1,0) and (2,0) covered give
		// count 3, which is column 0 of row 1. With 0 columns the scan runs down column 0. It
		// always ends, since only finitely many cells are covered.
		if (pConstraints == null)
		{
			int iCount = 0;
			int iColumns = Math.max(1, columns);

			while (isOccupied(iCount % iColumns, iCount / iColumns))
			{
				iCount++;
			}

			return getConstraints(iCount % iColumns, iCount / iColumns);
		}

		return pConstraints;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void place(Component pComponent, IGridConstraints pConstraints, int pIndex)
	{
		// The whole grid is rebuilt from the map, so pIndex has no effect on the position.
		placed.put(pComponent, pConstraints);

		relayout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void unplace(Component pComponent, IGridConstraints pConstraints)
	{
		placed.remove(pComponent);

		relayout();
	}

	/**
	 * Gets whether a placed component covers the given cell.
	 *
	 * @param pX the column
	 * @param pY the row
	 * @return <code>true</code> if the cell is covered
	 */
	private boolean isOccupied(int pX, int pY)
	{
		// Negative positions count as 0 and sizes below 1 as 1, the same clamping relayout uses
		// when it adds the component.
		for (IGridConstraints cons : placed.values())
		{
			int iX = Math.max(0, cons.getGridX());
			int iY = Math.max(0, cons.getGridY());

			if (pX >= iX && pX < iX + Math.max(1, cons.getGridWidth())
				&& pY >= iY && pY < iY + Math.max(1, cons.getGridHeight()))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Places all components in the grid; the cells share the space equally.
	 */
	private void relayout()
	{
		int iColumns = Math.max(1, columns);
		int iRows = Math.max(1, rows);

		for (IGridConstraints cons : placed.values())
		{
			// For example, 2 configured columns and a component at column 1 with width 3 give 4
			// columns.
			iColumns = Math.max(iColumns, cons.getGridX() + Math.max(1, cons.getGridWidth()));
			iRows = Math.max(iRows, cons.getGridY() + Math.max(1, cons.getGridHeight()));
		}

		// Components are removed before resizing, so the new size never has to fit around the
		// previous layout.
		resource.removeAllComponents();
		resource.setColumns(iColumns);
		resource.setRows(iRows);

		for (int i = 0; i < iColumns; i++)
		{
			resource.setColumnExpandRatio(i, 1f);
		}

		for (Map.Entry<Component, IGridConstraints> entry : placed.entrySet())
		{
			IGridConstraints cons = entry.getValue();

			int iX = Math.max(0, cons.getGridX());
			int iY = Math.max(0, cons.getGridY());

			try
			{
				// Vaadin takes inclusive first and last cells, so column 1 with width 2 covers
				// columns 1 to 2.
				resource.addComponent(entry.getKey(), iX, iY, iX + Math.max(1, cons.getGridWidth()) - 1, iY + Math.max(1, cons.getGridHeight()) - 1);
			}
			catch (GridLayout.OverlapsException oe)
			{
				// If an earlier component covers these cells, the grid gets one more row and this
				// component takes one cell at its start. For example, in a 3-row grid it lands in
				// column 0 of row 3.
				resource.setRows(resource.getRows() + 1);
				resource.addComponent(entry.getKey(), 0, resource.getRows() - 1);
			}
		}
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * The constraints of a component: its cells and insets.
	 */
	public static final class GridConstraints implements IGridConstraints
	{
		/** the first column. */
		private int gridX;

		/** the first row. */
		private int gridY;

		/** the number of columns. */
		private int gridWidth;

		/** the number of rows. */
		private int gridHeight;

		/** the insets. */
		private IInsets insets;

		/**
		 * Creates constraints.
		 *
		 * @param pGridX the first column
		 * @param pGridY the first row
		 * @param pGridWidth the number of columns
		 * @param pGridHeight the number of rows
		 * @param pInsets the insets
		 */
		public GridConstraints(int pGridX, int pGridY, int pGridWidth, int pGridHeight, IInsets pInsets)
		{
			gridX = pGridX;
			gridY = pGridY;
			gridWidth = pGridWidth;
			gridHeight = pGridHeight;
			insets = pInsets;
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getResource()
		{
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getGridX()
		{
			return gridX;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setGridX(int pGridX)
		{
			// The setters only change the stored value; the layout reads it at its next rebuild.
			gridX = pGridX;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getGridY()
		{
			return gridY;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setGridY(int pGridY)
		{
			gridY = pGridY;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getGridWidth()
		{
			return gridWidth;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setGridWidth(int pGridWidth)
		{
			gridWidth = pGridWidth;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getGridHeight()
		{
			return gridHeight;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setGridHeight(int pGridHeight)
		{
			gridHeight = pGridHeight;
		}

		/**
		 * {@inheritDoc}
		 */
		public IInsets getInsets()
		{
			return insets;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setInsets(IInsets pInsets)
		{
			insets = pInsets;
		}

	}	// GridConstraints

}	// VaadinGridLayout
