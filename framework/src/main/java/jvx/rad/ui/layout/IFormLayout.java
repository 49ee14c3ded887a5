package jvx.rad.ui.layout;

import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.IResource;

/**
 * The <code>IFormLayout</code> is the platform independent definition of a layout that places each component between four anchors. Anchors are related to other anchors (a chain that starts at the border of the container) and have a position (a fixed gap) or are auto sized (they get the size of the components they bound). Column and row anchors give a grid of columns and rows, addressed by index; negative indexes count from the right or bottom (-1 is the last column or row).
 */
public interface IFormLayout extends ILayout<IFormLayout.IConstraints>, IAlignmentConstants
{
	/**
	 * An anchor of a form layout: a horizontal or vertical line whose position is relative to its related anchor.
	 */
	public interface IAnchor extends IResource
	{
		/** The orientation of an anchor that defines a horizontal position (a left or right edge). */
		public static final int HORIZONTAL = 0;

		/** The orientation of an anchor that defines a vertical position (a top or bottom edge). */
		public static final int VERTICAL = 1;

		/**
		 * Gets the layout of the anchor.
		 * 
		 * @return the layout
		 */
		public IFormLayout getLayout();

		/**
		 * Gets the orientation of the anchor.
		 * 
		 * @return {@link #HORIZONTAL} or {@link #VERTICAL}
		 */
		public int getOrientation();

		/**
		 * Gets the anchor this anchor is related to.
		 * 
		 * @return the related anchor, or <code>null</code> for a border anchor
		 */
		public IAnchor getRelatedAnchor();

		/**
		 * Gets the border anchor at the start of the chain of related anchors.
		 * 
		 * @return the border anchor
		 */
		public IAnchor getBorderAnchor();

		/**
		 * Tells whether the anchor gets its position from the size of the components it bounds.
		 * 
		 * @return <code>true</code> if the anchor is auto sized
		 */
		public boolean isAutoSize();

		/**
		 * Sets whether the anchor gets its position from the size of the components it bounds.
		 * 
		 * @param pAutoSize <code>true</code> to auto size the anchor
		 */
		public void setAutoSize(boolean pAutoSize);

		/**
		 * Gets the position relative to the related anchor (the gap, when it is not auto sized).
		 * 
		 * @return the position
		 */
		public int getPosition();

		/**
		 * Sets the position relative to the related anchor. The anchor is no longer auto sized.
		 * 
		 * @param pPosition the position
		 */
		public void setPosition(int pPosition);

		/**
		 * Gets the position relative to the border anchor (the sum of the positions along the chain).
		 * 
		 * @return the absolute position
		 */
		public int getAbsolutePosition();
	}

	/**
	 * The constraints of a component in a form layout: the four anchors it lies between.
	 */
	public interface IConstraints extends IResource
	{
		/**
		 * Gets the anchor of the top edge.
		 * 
		 * @return the top anchor
		 */
		public IAnchor getTopAnchor();

		/**
		 * Sets the anchor of the top edge.
		 * 
		 * @param pTopAnchor the top anchor
		 */
		public void setTopAnchor(IAnchor pTopAnchor);

		/**
		 * Gets the anchor of the left edge.
		 * 
		 * @return the left anchor
		 */
		public IAnchor getLeftAnchor();

		/**
		 * Sets the anchor of the left edge.
		 * 
		 * @param pLeftAnchor the left anchor
		 */
		public void setLeftAnchor(IAnchor pLeftAnchor);

		/**
		 * Gets the anchor of the bottom edge.
		 * 
		 * @return the bottom anchor
		 */
		public IAnchor getBottomAnchor();

		/**
		 * Sets the anchor of the bottom edge.
		 * 
		 * @param pBottomAnchor the bottom anchor
		 */
		public void setBottomAnchor(IAnchor pBottomAnchor);

		/**
		 * Gets the anchor of the right edge.
		 * 
		 * @return the right anchor
		 */
		public IAnchor getRightAnchor();

		/**
		 * Sets the anchor of the right edge.
		 * 
		 * @param pRightAnchor the right anchor
		 */
		public void setRightAnchor(IAnchor pRightAnchor);
	}

	/**
	 * Gets the default horizontal gap between components.
	 * 
	 * @return the default horizontal gap between components
	 */
	public int getHorizontalGap();

	/**
	 * Sets the default horizontal gap between components.
	 * 
	 * @param pHorizontalGap the horizontal gap
	 */
	public void setHorizontalGap(int pHorizontalGap);

	/**
	 * Gets the default vertical gap between components.
	 * 
	 * @return the default vertical gap between components
	 */
	public int getVerticalGap();

	/**
	 * Sets the default vertical gap between components.
	 * 
	 * @param pVerticalGap the vertical gap
	 */
	public void setVerticalGap(int pVerticalGap);

	/**
	 * Gets the anchor of the left border.
	 * 
	 * @return the anchor of the left border
	 */
	public IAnchor getLeftAnchor();

	/**
	 * Gets the anchor of the right border.
	 * 
	 * @return the anchor of the right border
	 */
	public IAnchor getRightAnchor();

	/**
	 * Gets the anchor of the top border.
	 * 
	 * @return the anchor of the top border
	 */
	public IAnchor getTopAnchor();

	/**
	 * Gets the anchor of the bottom border.
	 * 
	 * @return the anchor of the bottom border
	 */
	public IAnchor getBottomAnchor();

	/**
	 * Gets the anchor of the left margin.
	 * 
	 * @return the anchor of the left margin
	 */
	public IAnchor getLeftMarginAnchor();

	/**
	 * Gets the anchor of the right margin.
	 * 
	 * @return the anchor of the right margin
	 */
	public IAnchor getRightMarginAnchor();

	/**
	 * Gets the anchor of the top margin.
	 * 
	 * @return the anchor of the top margin
	 */
	public IAnchor getTopMarginAnchor();

	/**
	 * Gets the anchor of the bottom margin.
	 * 
	 * @return the anchor of the bottom margin
	 */
	public IAnchor getBottomMarginAnchor();

	/**
	 * Gets the left anchor of a column (negative indexes count from the right).
	 * 
	 * @param pColumnIndex the column index
	 * @return the left anchor of a column (negative indexes count from the right)
	 */
	public IAnchor getColumnLeftAnchor(int pColumnIndex);

	/**
	 * Gets the right anchor of a column (negative indexes count from the right).
	 * 
	 * @param pColumnIndex the column index
	 * @return the right anchor of a column (negative indexes count from the right)
	 */
	public IAnchor getColumnRightAnchor(int pColumnIndex);

	/**
	 * Gets the top anchor of a row (negative indexes count from the bottom).
	 * 
	 * @param pRowIndex the row index
	 * @return the top anchor of a row (negative indexes count from the bottom)
	 */
	public IAnchor getRowTopAnchor(int pRowIndex);

	/**
	 * Gets the bottom anchor of a row (negative indexes count from the bottom).
	 * 
	 * @param pRowIndex the row index
	 * @return the bottom anchor of a row (negative indexes count from the bottom)
	 */
	public IAnchor getRowBottomAnchor(int pRowIndex);

	/**
	 * Creates an auto sized anchor related to the given anchor.
	 * 
	 * @param pRelatedAnchor the related anchor
	 * @return an auto sized anchor related to the given anchor
	 */
	public IAnchor createAnchor(IAnchor pRelatedAnchor);

	/**
	 * Creates an anchor related to the given anchor, at the given position.
	 * 
	 * @param pRelatedAnchor the related anchor
	 * @param pPosition the position
	 * @return an anchor related to the given anchor, at the given position
	 */
	public IAnchor createAnchor(IAnchor pRelatedAnchor, int pPosition);

	/**
	 * Gets the constraints for one cell of the column and row grid.
	 * 
	 * @param pColumn the column
	 * @param pRow the row
	 * @return the constraints for one cell of the column and row grid
	 */
	public IConstraints getConstraints(int pColumn, int pRow);

	/**
	 * Gets the constraints for a range of cells of the column and row grid.
	 * 
	 * @param pBeginColumn the begin column
	 * @param pBeginRow the begin row
	 * @param pEndColumn the end column
	 * @param pEndRow the end row
	 * @return the constraints for a range of cells of the column and row grid
	 */
	public IConstraints getConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow);

	/**
	 * Creates constraints between the given anchors (<code>null</code> for an edge that is auto sized from the opposite edge).
	 * 
	 * @param pTopAnchor the top anchor
	 * @param pLeftAnchor the left anchor
	 * @param pBottomAnchor the bottom anchor
	 * @param pRightAnchor the right anchor
	 * @return constraints between the given anchors (<code>null</code> for an edge that is auto sized from the opposite edge)
	 */
	public IConstraints getConstraints(IAnchor pTopAnchor, IAnchor pLeftAnchor, IAnchor pBottomAnchor, IAnchor pRightAnchor);
}
