/*
 * Stores the column and row counts and the gaps of a grid layout, and writes them after the
 * inherited margins. Each component gets a GridConstraints object naming its first cell, its span
 * and its insets. The constructor and setters store values without any range check, and both gaps
 * start at 0. Every getConstraints call builds a new object; the layout keeps no list of them.
 */
package com.obnodor.rad.ui.web.impl.layout;

import com.obnodor.rad.ui.web.impl.WebInsets;
import com.obnodor.rad.ui.web.impl.WebLayout;
import com.obnodor.rad.ui.web.impl.WebResource;

import jvx.rad.ui.IInsets;
import jvx.rad.ui.layout.IGridLayout;

/**
 * The grid layout of the web UI: every component takes a range of cells of a grid. The string form is
 * <code>GridLayout,margins,hgap,vgap,columns,rows</code>.
 */
public class WebGridLayout extends WebLayout<IGridLayout.IGridConstraints> implements IGridLayout
{
	/** the number of columns. */
	private int columns;
	
	/** the number of rows. */
	private int rows;
	
	/** the horizontal gap. */
	private int horizontalGap;
	
	/** the vertical gap. */
	private int verticalGap;
	
	/**
	 * Creates a new instance of <code>WebGridLayout</code>.
	 * 
	 * @param pColumns the number of columns
	 * @param pRows the number of rows
	 */
	public WebGridLayout(int pColumns, int pRows)
	{
		// The counts are stored as given; zero or negative values are not rejected here.
		columns = pColumns;
		rows = pRows;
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
	public void setHorizontalGap(int pGap)
	{
		horizontalGap = pGap;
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
	public void setVerticalGap(int pGap)
	{
		verticalGap = pGap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IGridConstraints getConstraints(int pGridX, int pGridY)
	{
		// A single cell: width and height 1 with no insets, which the constraints turn into zero
		// insets.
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
		// Each call returns a fresh object, so components never share constraints made here.
		return new GridConstraints(pGridX, pGridY, pGridWidth, pGridHeight, pInsets);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		// Example: a grid of 3 columns and 2 rows with gaps 4 and 6 gives GridLayout, the margins
		// text, then ,4,6,3,2; columns come before rows.
		return "GridLayout," + getMarginsAsString() + "," + horizontalGap + "," + verticalGap + "," + columns + "," + rows;
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * The cells of a component in the grid. The string form is <code>x;y;width;height;insets</code>.
	 */
	public static class GridConstraints extends WebResource implements IGridConstraints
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
		 * Creates a new instance of <code>GridConstraints</code>.
		 * 
		 * @param pGridX the first column
		 * @param pGridY the first row
		 * @param pGridWidth the number of columns
		 * @param pGridHeight the number of rows
		 * @param pInsets the insets or <code>null</code>
		 */
		public GridConstraints(int pGridX, int pGridY, int pGridWidth, int pGridHeight, IInsets pInsets)
		{
			gridX = pGridX;
			gridY = pGridY;
			gridWidth = pGridWidth;
			gridHeight = pGridHeight;
			
			// Goes through setInsets so the constructor gets the same copying and null handling as
			// later changes.
			setInsets(pInsets);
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
			// The values are copied into a new WebInsets in the order top, left, bottom, right, so
			// later changes to the caller's object do not reach these constraints. Null becomes
			// 0,0,0,0, so getInsets never returns null.
			insets = pInsets == null ? new WebInsets(0, 0, 0, 0) : new WebInsets(pInsets.getTop(), pInsets.getLeft(), pInsets.getBottom(), pInsets.getRight());
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getAsString()
		{
			// Example: column 1, row 2, spanning 3 columns and 1 row gives 1;2;3;1; followed by
			// the text of the insets.
			return gridX + ";" + gridY + ";" + gridWidth + ";" + gridHeight + ";" + asString(insets);
		}
		
	}	// GridConstraints
	
}	// WebGridLayout
