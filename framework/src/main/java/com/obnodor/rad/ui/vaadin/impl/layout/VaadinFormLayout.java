/*
 * Maps the anchor based form layout onto a GridLayout by reducing every anchor to one grid line
 * index. An anchor's line is fixed when it is created. LAST (Integer.MIN_VALUE) marks the line
 * after the last and is read as -1, and other negative lines count from the end. place and unplace
 * only update the ordered placed map; relayout then rebuilds the whole grid. It sizes columns and
 * rows from the largest positive and negative lines, turns each line into a cell, and moves
 * components whose cells are taken to extra rows at the bottom. Anchor positions and auto size are
 * kept for the interface but do not affect the grid.
 */
package com.obnodor.rad.ui.vaadin.impl.layout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.obnodor.rad.ui.vaadin.impl.VaadinLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.layout.IFormLayout;

/**
 * The Vaadin implementation of {@link IFormLayout}: a Vaadin {@link GridLayout}. Each anchor knows the
 * grid line it stands for: column and row anchors their index, the border and margin anchors the first or
 * last line, created anchors the line of their related anchor (the next one for a positive distance).
 * Negative indices count from the end, as in the form layout. The grid is laid out anew with each change.
 */
public class VaadinFormLayout extends VaadinLayout<GridLayout, IFormLayout.IConstraints> implements IFormLayout
{
	/** the grid line of the first column or row. */
	private static final int FIRST = 0;

	/** the grid line after the last column or row. */
	private static final int LAST = Integer.MIN_VALUE;

	/** the placed components with their constraints, in order. */
	private final Map<Component, IConstraints> placed = new LinkedHashMap<Component, IConstraints>();

	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_LEFT;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_TOP;

	/** the horizontal gap. */
	private int horizontalGap = 5;

	/** the vertical gap. */
	private int verticalGap = 5;

	/**
	 * Creates a new form layout.
	 */
	public VaadinFormLayout()
	{
		// The grid starts at one cell; relayout sets the real size.
		super(new GridLayout(1, 1));

		resource.setSizeUndefined();
		// Spacing starts on because both gaps start at 5.
		resource.setSpacing(true);
		resource.addStyleName("jvxformlayout");
	}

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

		// GridLayout spacing is one switch for both directions, so it stays on while either gap is
		// positive; the pixel values are not applied.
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
	public IAnchor getLeftAnchor()
	{
		return new Anchor(IAnchor.HORIZONTAL, FIRST, null, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRightAnchor()
	{
		// LAST is read as -1 by line(), so right and bottom map to the last cell.
		return new Anchor(IAnchor.HORIZONTAL, LAST, null, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getTopAnchor()
	{
		return new Anchor(IAnchor.VERTICAL, FIRST, null, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getBottomAnchor()
	{
		return new Anchor(IAnchor.VERTICAL, LAST, null, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getLeftMarginAnchor()
	{
		// Margin anchors stand for the same lines as the border anchors.
		return getLeftAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRightMarginAnchor()
	{
		return getRightAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getTopMarginAnchor()
	{
		return getTopAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getBottomMarginAnchor()
	{
		return getBottomAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getColumnLeftAnchor(int pColumnIndex)
	{
		// The left and right anchors of a column share its index, so a component between them
		// covers that one column.
		return new Anchor(IAnchor.HORIZONTAL, pColumnIndex, null, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getColumnRightAnchor(int pColumnIndex)
	{
		return new Anchor(IAnchor.HORIZONTAL, pColumnIndex, null, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRowTopAnchor(int pRowIndex)
	{
		return new Anchor(IAnchor.VERTICAL, pRowIndex, null, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRowBottomAnchor(int pRowIndex)
	{
		return new Anchor(IAnchor.VERTICAL, pRowIndex, null, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor createAnchor(IAnchor pRelatedAnchor)
	{
		return createAnchor(pRelatedAnchor, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor createAnchor(IAnchor pRelatedAnchor, int pPosition)
	{
		// The related anchor must be an Anchor of this class, or the cast fails.
		int iLine = ((Anchor)pRelatedAnchor).line;

		if (pPosition > 0 && iLine != LAST && iLine != -1)
		{
			iLine = iLine + 1;
		}
		else if (pPosition < 0 && iLine != FIRST)
		{
			iLine = (iLine == LAST ? -1 : iLine) - 1;
		}

		return new Anchor(pRelatedAnchor.getOrientation(), iLine, pRelatedAnchor, pPosition);
	}

	/**
	 * {@inheritDoc}
	 */
	public IConstraints getConstraints(int pColumn, int pRow)
	{
		return getConstraints(pColumn, pRow, pColumn, pRow);
	}

	/**
	 * {@inheritDoc}
	 */
	public IConstraints getConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
	{
		// The Constraints constructor takes top, left, bottom, right, so rows and columns are
		// swapped here from the argument order.
		return new Constraints(getRowTopAnchor(pBeginRow), getColumnLeftAnchor(pBeginColumn), getRowBottomAnchor(pEndRow), getColumnRightAnchor(pEndColumn));
	}

	/**
	 * {@inheritDoc}
	 */
	public IConstraints getConstraints(IAnchor pTopAnchor, IAnchor pLeftAnchor, IAnchor pBottomAnchor, IAnchor pRightAnchor)
	{
		return new Constraints(pTopAnchor, pLeftAnchor, pBottomAnchor, pRightAnchor);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IConstraints validateConstraints(IComponent pComponent, IConstraints pConstraints)
	{
		// Without constraints, the component goes to column 0 in the row after the lowest bottom
		// line placed so far; bottoms at rows 0 and 2 give row 3. End lines such as -1 only count
		// as row 0.
		if (pConstraints == null)
		{
			int iRow = 0;

			for (IConstraints cons : placed.values())
			{
				iRow = Math.max(iRow, line(cons.getBottomAnchor(), 0) + 1);
			}

			return getConstraints(0, iRow);
		}

		return pConstraints;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void place(Component pComponent, IConstraints pConstraints, int pIndex)
	{
		// Putting an existing component replaces its constraints but keeps its place in the order,
		// which decides who wins an overlap.
		placed.put(pComponent, pConstraints);

		relayout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void unplace(Component pComponent, IConstraints pConstraints)
	{
		placed.remove(pComponent);

		relayout();
	}

	/**
	 * Gets the grid line of an anchor.
	 *
	 * @param pAnchor the anchor or <code>null</code>
	 * @param pDefault the line without anchor
	 * @return the line, negative counted from the end
	 */
	private static int line(IAnchor pAnchor, int pDefault)
	{
		// Null and foreign anchors give the default line, and LAST becomes -1.
		if (pAnchor instanceof Anchor)
		{
			int iLine = ((Anchor)pAnchor).line;

			return iLine == LAST ? -1 : iLine;
		}

		return pDefault;
	}

	/**
	 * Places all components in the grid: the size is the largest line plus the lines counted from the
	 * end; a component whose cells are taken goes into a new row.
	 */
	private void relayout()
	{
		int iColumns = 0;
		int iRows = 0;
		int iEndColumns = 0;
		int iEndRows = 0;

		for (IConstraints cons : placed.values())
		{
			// The order is left, right, top, bottom, so the first two entries are columns.
			int[] cells = {line(cons.getLeftAnchor(), 0), line(cons.getRightAnchor(), 0), line(cons.getTopAnchor(), 0), line(cons.getBottomAnchor(), 0)};

			for (int i = 0; i < cells.length; i++)
			{
				if (i < 2)
				{
					iColumns = Math.max(iColumns, cells[i] + 1);
					iEndColumns = Math.max(iEndColumns, -cells[i]);
				}
				else
				{
					iRows = Math.max(iRows, cells[i] + 1);
					iEndRows = Math.max(iEndRows, -cells[i]);
				}
			}
		}

		int iAllColumns = Math.max(1, iColumns + iEndColumns);
		int iAllRows = Math.max(1, iRows + iEndRows);

		// Everything is removed and added again, so the grid always matches the placed map.
		resource.removeAllComponents();
		resource.setColumns(iAllColumns);
		resource.setRows(iAllRows);

		List<Component> overflow = new ArrayList<Component>();

		for (Map.Entry<Component, IConstraints> entry : placed.entrySet())
		{
			IConstraints cons = entry.getValue();

			int iCol1 = cell(line(cons.getLeftAnchor(), 0), iAllColumns);
			// The right and bottom cells never come before the left and top; with 4 columns, left
			// 3 and right -2 give cells 3 and 2, and max makes the span 3 to 3.
			int iCol2 = Math.max(iCol1, cell(line(cons.getRightAnchor(), 0), iAllColumns));
			int iRow1 = cell(line(cons.getTopAnchor(), 0), iAllRows);
			int iRow2 = Math.max(iRow1, cell(line(cons.getBottomAnchor(), 0), iAllRows));

			try
			{
				// GridLayout throws OverlapsException for taken cells, so the later entry in map
				// order is the one moved.
				resource.addComponent(entry.getKey(), iCol1, iRow1, iCol2, iRow2);
			}
			catch (GridLayout.OverlapsException oe)
			{
				overflow.add(entry.getKey());
			}
		}

		// Each overlapping component gets a new bottom row spanning all columns.
		for (Component comp : overflow)
		{
			resource.setRows(resource.getRows() + 1);
			resource.addComponent(comp, 0, resource.getRows() - 1, resource.getColumns() - 1, resource.getRows() - 1);
		}

		// The last column takes the spare width.
		if (iAllColumns > 1)
		{
			resource.setColumnExpandRatio(iAllColumns - 1, 1f);
		}
	}

	/**
	 * Gets the grid cell of a line.
	 *
	 * @param pLine the line, negative counted from the end
	 * @param pCount the number of cells
	 * @return the cell
	 */
	private static int cell(int pLine, int pCount)
	{
		// Negative lines count from the end, then the result is clamped; with count 4, -1 gives 3,
		// -5 gives 0 and 7 gives 3.
		return Math.max(0, Math.min(pCount - 1, pLine < 0 ? pCount + pLine : pLine));
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * An anchor: the grid line it stands for.
	 */
	public final class Anchor implements IAnchor
	{
		/** the orientation. */
		private final int orientation;

		/** the grid line. */
		private final int line;

		/** the related anchor. */
		private final IAnchor relatedAnchor;

		/** the position. */
		private int position;

		/** whether the anchor sizes itself. */
		private boolean autoSize;

		/**
		 * Creates an anchor.
		 *
		 * @param pOrientation the orientation
		 * @param pLine the grid line
		 * @param pRelatedAnchor the related anchor or <code>null</code>
		 * @param pPosition the position
		 */
		private Anchor(int pOrientation, int pLine, IAnchor pRelatedAnchor, int pPosition)
		{
			orientation = pOrientation;
			line = pLine;
			relatedAnchor = pRelatedAnchor;
			position = pPosition;
			// Only anchors without a related anchor start as auto size.
			autoSize = pRelatedAnchor == null;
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
		public IFormLayout getLayout()
		{
			return VaadinFormLayout.this;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getOrientation()
		{
			return orientation;
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getRelatedAnchor()
		{
			return relatedAnchor;
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getBorderAnchor()
		{
			// Follows the related chain up to an anchor that has none.
			IAnchor anchor = this;

			while (anchor.getRelatedAnchor() != null)
			{
				anchor = anchor.getRelatedAnchor();
			}

			return anchor;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isAutoSize()
		{
			return autoSize;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setAutoSize(boolean pAutoSize)
		{
			autoSize = pAutoSize;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getPosition()
		{
			return position;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setPosition(int pPosition)
		{
			position = pPosition;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getAbsolutePosition()
		{
			// Positions add up along the chain; position 5 over an anchor with position 10 over a
			// border at 0 gives 15.
			return relatedAnchor == null ? position : relatedAnchor.getAbsolutePosition() + position;
		}

	}	// Anchor

	/**
	 * The constraints of a component: its four anchors.
	 */
	public final class Constraints implements IConstraints
	{
		/** the top anchor. */
		private IAnchor topAnchor;

		/** the left anchor. */
		private IAnchor leftAnchor;

		/** the bottom anchor. */
		private IAnchor bottomAnchor;

		/** the right anchor. */
		private IAnchor rightAnchor;

		/**
		 * Creates constraints.
		 *
		 * @param pTopAnchor the top anchor
		 * @param pLeftAnchor the left anchor
		 * @param pBottomAnchor the bottom anchor
		 * @param pRightAnchor the right anchor
		 */
		private Constraints(IAnchor pTopAnchor, IAnchor pLeftAnchor, IAnchor pBottomAnchor, IAnchor pRightAnchor)
		{
			topAnchor = pTopAnchor;
			leftAnchor = pLeftAnchor;
			// A missing bottom or right takes the top or left anchor, so the component covers a
			// single row or column.
			bottomAnchor = pBottomAnchor == null ? pTopAnchor : pBottomAnchor;
			rightAnchor = pRightAnchor == null ? pLeftAnchor : pRightAnchor;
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
		public IAnchor getTopAnchor()
		{
			return topAnchor;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setTopAnchor(IAnchor pTopAnchor)
		{
			// A null top with a bottom set becomes a new anchor with position 0 on the bottom's
			// line.
			topAnchor = pTopAnchor == null && bottomAnchor != null ? createAnchor(bottomAnchor) : pTopAnchor;
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getLeftAnchor()
		{
			return leftAnchor;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setLeftAnchor(IAnchor pLeftAnchor)
		{
			leftAnchor = pLeftAnchor;
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getBottomAnchor()
		{
			return bottomAnchor;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setBottomAnchor(IAnchor pBottomAnchor)
		{
			bottomAnchor = pBottomAnchor;
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getRightAnchor()
		{
			return rightAnchor;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setRightAnchor(IAnchor pRightAnchor)
		{
			rightAnchor = pRightAnchor;
		}

	}	// Constraints

}	// VaadinFormLayout
