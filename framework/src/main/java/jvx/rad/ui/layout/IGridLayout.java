package jvx.rad.ui.layout;

import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.IResource;

/**
 * The <code>IGridLayout</code> is the platform independent definition of a layout that places the components in the cells of a grid of equal sized cells.
 */
public interface IGridLayout extends ILayout<IGridLayout.IGridConstraints>
{
	/**
	 * The constraints of a component in a grid layout: its first cell, the number of cells it spans and its insets.
	 */
	public interface IGridConstraints extends IResource
	{
		/**
		 * Gets the column of the first cell.
		 * 
		 * @return the column
		 */
		public int getGridX();

		/**
		 * Sets the column of the first cell.
		 * 
		 * @param pGridX the column
		 */
		public void setGridX(int pGridX);

		/**
		 * Gets the row of the first cell.
		 * 
		 * @return the row
		 */
		public int getGridY();

		/**
		 * Sets the row of the first cell.
		 * 
		 * @param pGridY the row
		 */
		public void setGridY(int pGridY);

		/**
		 * Gets the number of columns the component spans.
		 * 
		 * @return the number of columns
		 */
		public int getGridWidth();

		/**
		 * Sets the number of columns the component spans.
		 * 
		 * @param pGridWidth the number of columns
		 */
		public void setGridWidth(int pGridWidth);

		/**
		 * Gets the number of rows the component spans.
		 * 
		 * @return the number of rows
		 */
		public int getGridHeight();

		/**
		 * Sets the number of rows the component spans.
		 * 
		 * @param pGridHeight the number of rows
		 */
		public void setGridHeight(int pGridHeight);

		/**
		 * Gets the insets of the component inside its cells.
		 * 
		 * @return the insets
		 */
		public IInsets getInsets();

		/**
		 * Sets the insets of the component inside its cells.
		 * 
		 * @param pInsets the insets
		 */
		public void setInsets(IInsets pInsets);
	}

	/**
	 * Gets the number of columns.
	 * 
	 * @return the number of columns
	 */
	public int getColumns();

	/**
	 * Sets the number of columns.
	 * 
	 * @param pColumns the columns
	 */
	public void setColumns(int pColumns);

	/**
	 * Gets the number of rows.
	 * 
	 * @return the number of rows
	 */
	public int getRows();

	/**
	 * Sets the number of rows.
	 * 
	 * @param pRows the rows
	 */
	public void setRows(int pRows);

	/**
	 * Gets the horizontal gap between the cells.
	 * 
	 * @return the horizontal gap between the cells
	 */
	public int getHorizontalGap();

	/**
	 * Sets the horizontal gap between the cells.
	 * 
	 * @param pHorizontalGap the horizontal gap
	 */
	public void setHorizontalGap(int pHorizontalGap);

	/**
	 * Gets the vertical gap between the cells.
	 * 
	 * @return the vertical gap between the cells
	 */
	public int getVerticalGap();

	/**
	 * Sets the vertical gap between the cells.
	 * 
	 * @param pVerticalGap the vertical gap
	 */
	public void setVerticalGap(int pVerticalGap);

	/**
	 * Creates the constraints for one cell.
	 * 
	 * @param pGridX the grid x
	 * @param pGridY the grid y
	 * @return the constraints for one cell
	 */
	public IGridConstraints getConstraints(int pGridX, int pGridY);

	/**
	 * Creates the constraints for a range of cells.
	 * 
	 * @param pGridX the grid x
	 * @param pGridY the grid y
	 * @param pGridWidth the grid width
	 * @param pGridHeight the grid height
	 * @return the constraints for a range of cells
	 */
	public IGridConstraints getConstraints(int pGridX, int pGridY, int pGridWidth, int pGridHeight);

	/**
	 * Creates the constraints for a range of cells with insets.
	 * 
	 * @param pGridX the grid x
	 * @param pGridY the grid y
	 * @param pGridWidth the grid width
	 * @param pGridHeight the grid height
	 * @param pInsets the insets
	 * @return the constraints for a range of cells with insets
	 */
	public IGridConstraints getConstraints(int pGridX, int pGridY, int pGridWidth, int pGridHeight, IInsets pInsets);
}
