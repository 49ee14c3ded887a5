/*
 * Lays out components on a grid of equal cells. The interface side stores its settings and the
 * per-component GridConstraints in a GridLayoutManager, which AWT calls to size and place the
 * children. Constraints live in an identity map keyed by the AWT component and are filled either
 * by setConstraints or by addLayoutComponent when a component is added. The grid's dimensions come
 * from gridSize: a positive column or row count is fixed, otherwise the grid grows to the furthest
 * cell any constraint reaches. Settings changed through the setters take effect at the container's
 * next layout; only setConstraints triggers one itself.
 */
package com.obnodor.rad.ui.swing.impl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.IdentityHashMap;
import java.util.Map;

import com.obnodor.rad.ui.swing.impl.SwingResource;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.layout.IGridLayout;

/**
 * The Swing implementation of {@link IGridLayout}: a grid of equally sized cells (with gaps and margins);
 * each component covers the cells of its constraints, minus its insets. Without a number of columns or rows
 * the grid is as big as the constraints need.
 */
public class SwingGridLayout extends SwingResource<SwingGridLayout.GridLayoutManager> implements IGridLayout
{
	/**
	 * Creates a grid layout.
	 *
	 * @param pColumns the number of columns (&lt;= 0 for as many as needed)
	 * @param pRows the number of rows (&lt;= 0 for as many as needed)
	 */
	public SwingGridLayout(int pColumns, int pRows)
	{
		// Column and row counts of zero or less let the grid grow to fit its constraints; see
		// gridSize.
		super(new GridLayoutManager());

		resource.columns = pColumns;
		resource.rows = pRows;
	}

	/**
	 * {@inheritDoc}
	 */
	public IGridConstraints getConstraints(IComponent pComponent)
	{
		// Returns the stored GridConstraints itself, not a copy, so changing it changes the live
		// layout data; null when the component has none.
		return resource.constraints.get(pComponent.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setConstraints(IComponent pComponent, IGridConstraints pConstraints)
	{
		Component comp = (Component)pComponent.getResource();

		if (pConstraints == null)
		{
			// Null removes the entry, and the manager then neither measures nor places the
			// component.
			resource.constraints.remove(comp);
		}
		else
		{
			// The cast works for constraints made by getConstraints, whose resource is the
			// GridConstraints itself.
			resource.constraints.put(comp, (GridConstraints)pConstraints.getResource());
		}

		// Layout is redone at once only for a component that already sits in a container.
		if (comp.getParent() != null)
		{
			comp.getParent().invalidate();
			comp.getParent().validate();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IInsets getMargins()
	{
		return SwingUtil.fromInsets(resource.margins);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMargins(IInsets pMargins)
	{
		Insets margins = SwingUtil.toInsets(pMargins);

		// Null margins become zero insets, so the layout arithmetic never meets null.
		resource.margins = margins == null ? new Insets(0, 0, 0, 0) : margins;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumns()
	{
		return resource.columns;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumns(int pColumns)
	{
		resource.columns = pColumns;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRows()
	{
		return resource.rows;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRows(int pRows)
	{
		resource.rows = pRows;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalGap()
	{
		return resource.horizontalGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalGap(int pHorizontalGap)
	{
		resource.horizontalGap = pHorizontalGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalGap()
	{
		return resource.verticalGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalGap(int pVerticalGap)
	{
		resource.verticalGap = pVerticalGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public IGridConstraints getConstraints(int pGridX, int pGridY)
	{
		// One cell, with the zero insets that setInsets gives for null.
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
		// A fresh GridConstraints on every call; it is not registered with the layout until
		// setConstraints or an add with it as constraints.
		GridConstraints cons = new GridConstraints();

		cons.gridX = pGridX;
		cons.gridY = pGridY;
		cons.gridWidth = pGridWidth;
		cons.gridHeight = pGridHeight;
		cons.setInsets(pInsets);

		return cons;
	}

	/**
	 * The cells of a component.
	 */
	public static final class GridConstraints implements IGridConstraints
	{
		/** the column. */
		private int gridX;

		/** the row. */
		private int gridY;

		/** the number of columns. */
		private int gridWidth = 1;

		/** the number of rows. */
		private int gridHeight = 1;

		/** the insets inside the cells. */
		private Insets insets = new Insets(0, 0, 0, 0);

		/** {@inheritDoc} */
		public Object getResource()
		{
			// Returns itself, which is what setConstraints casts back to GridConstraints.
			return this;
		}

		/** {@inheritDoc} */
		public int getGridX()
		{
			return gridX;
		}

		/** {@inheritDoc} */
		public void setGridX(int pGridX)
		{
			gridX = pGridX;
		}

		/** {@inheritDoc} */
		public int getGridY()
		{
			return gridY;
		}

		/** {@inheritDoc} */
		public void setGridY(int pGridY)
		{
			gridY = pGridY;
		}

		/** {@inheritDoc} */
		public int getGridWidth()
		{
			return gridWidth;
		}

		/** {@inheritDoc} */
		public void setGridWidth(int pGridWidth)
		{
			gridWidth = pGridWidth;
		}

		/** {@inheritDoc} */
		public int getGridHeight()
		{
			return gridHeight;
		}

		/** {@inheritDoc} */
		public void setGridHeight(int pGridHeight)
		{
			gridHeight = pGridHeight;
		}

		/** {@inheritDoc} */
		public IInsets getInsets()
		{
			return SwingUtil.fromInsets(insets);
		}

		/** {@inheritDoc} */
		public void setInsets(IInsets pInsets)
		{
			Insets ins = SwingUtil.toInsets(pInsets);

			// Null becomes zero insets, so layout code can read insets fields without a check.
			insets = ins == null ? new Insets(0, 0, 0, 0) : ins;
		}
	}

	/**
	 * The layout manager of the grid layout.
	 */
	public static final class GridLayoutManager implements LayoutManager2
	{
		/** the constraints by component. */
		private final Map<Object, GridConstraints> constraints = new IdentityHashMap<Object, GridConstraints>();

		/** the number of columns. */
		private int columns;

		/** the number of rows. */
		private int rows;

		/** the horizontal gap. */
		private int horizontalGap = 5;

		/** the vertical gap. */
		private int verticalGap = 5;

		/** the margins. */
		private Insets margins = new Insets(0, 0, 0, 0);

		/**
		 * Creates the layout manager.
		 */
		GridLayoutManager()
		{
		}

		/** {@inheritDoc} */
		public void addLayoutComponent(String pName, Component pComponent)
		{
		}

		/** {@inheritDoc} */
		public void addLayoutComponent(Component pComponent, Object pConstraints)
		{
			// Constraints given with an add call are stored as they are.
			if (pConstraints instanceof GridConstraints)
			{
				constraints.put(pComponent, (GridConstraints)pConstraints);
			}
			else
			{
				// Without grid constraints the component goes into row 0 at a column equal to the
				// number of entries already stored, since size is read before the put. For
				// example, with two entries it lands at gridX 2, with width and height 1.
				GridConstraints cons = new GridConstraints();
				cons.gridX = constraints.size();
				constraints.put(pComponent, cons);
			}
		}

		/** {@inheritDoc} */
		public void removeLayoutComponent(Component pComponent)
		{
			constraints.remove(pComponent);
		}

		/** {@inheritDoc} */
		public Dimension maximumLayoutSize(Container pTarget)
		{
			// No upper limit on the container's size.
			return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		/** {@inheritDoc} */
		public float getLayoutAlignmentX(Container pTarget)
		{
			return 0.5f;
		}

		/** {@inheritDoc} */
		public float getLayoutAlignmentY(Container pTarget)
		{
			return 0.5f;
		}

		/** {@inheritDoc} */
		public void invalidateLayout(Container pTarget)
		{
		}

		/**
		 * Gets the number of columns and rows.
		 *
		 * @return columns and rows
		 */
		private int[] gridSize()
		{
			// At least one column and one row, even with no constraints, so the division in
			// layoutContainer never divides by zero.
			int cols = Math.max(1, columns);
			int rws = Math.max(1, rows);

			for (GridConstraints cons : constraints.values())
			{
				// Only a count of zero or less lets constraints widen the grid. With columns 0 and
				// a constraint at gridX 2, width 2, the grid has 4 columns; with columns 3 it
				// stays at 3, and layoutContainer places that component past the right edge.
				if (columns <= 0)
				{
					cols = Math.max(cols, cons.gridX + cons.gridWidth);
				}
				if (rows <= 0)
				{
					rws = Math.max(rws, cons.gridY + cons.gridHeight);
				}
			}

			return new int[] {cols, rws};
		}

		/** {@inheritDoc} */
		public Dimension minimumLayoutSize(Container pParent)
		{
			// The minimum size is the preferred size.
			return preferredLayoutSize(pParent);
		}

		/** {@inheritDoc} */
		public Dimension preferredLayoutSize(Container pParent)
		{
			// The tree lock keeps the child list stable while it is read.
			synchronized (pParent.getTreeLock())
			{
				int[] size = gridSize();

				int cellWidth = 0;
				int cellHeight = 0;

				for (Component comp : pParent.getComponents())
				{
					GridConstraints cons = constraints.get(comp);

					// Invisible components and components without constraints add nothing to the
					// cell size.
					if (cons != null && comp.isVisible())
					{
						Dimension pref = comp.getPreferredSize();

						// The cell size is worked back from the preferred size: the gaps inside a
						// span are subtracted and the rest is shared by the spanned cells,
						// rounding up. For example, preferred width 100, span 2, gap 5 and no
						// insets give w = 95 and a cell width of (95 + 1) / 2 = 48; 2 * 48 + 5 =
						// 101 covers it.
						int w = pref.width + cons.insets.left + cons.insets.right - (cons.gridWidth - 1) * horizontalGap;
						int h = pref.height + cons.insets.top + cons.insets.bottom - (cons.gridHeight - 1) * verticalGap;

						// Math.max(1, …) keeps the divisor positive for a span of zero or less.
						cellWidth = Math.max(cellWidth, (w + cons.gridWidth - 1) / Math.max(1, cons.gridWidth));
						cellHeight = Math.max(cellHeight, (h + cons.gridHeight - 1) / Math.max(1, cons.gridHeight));
					}
				}

				Insets ins = pParent.getInsets();

				// The total is parent insets + margins + cells + the gaps between cells. For
				// example, 3 columns of 48 with gap 5 give 3 * 48 + 2 * 5 = 154, plus insets and
				// margins.
				return new Dimension(ins.left + ins.right + margins.left + margins.right + size[0] * cellWidth + (size[0] - 1) * horizontalGap,
									 ins.top + ins.bottom + margins.top + margins.bottom + size[1] * cellHeight + (size[1] - 1) * verticalGap);
			}
		}

		/** {@inheritDoc} */
		public void layoutContainer(Container pParent)
		{
			synchronized (pParent.getTreeLock())
			{
				int[] size = gridSize();

				Insets ins = pParent.getInsets();

				// The content area is what remains inside the container insets and margins; the
				// cells share it evenly.
				int x0 = ins.left + margins.left;
				int y0 = ins.top + margins.top;
				int width = pParent.getWidth() - x0 - ins.right - margins.right;
				int height = pParent.getHeight() - y0 - ins.bottom - margins.bottom;

				// The cell size is kept as a double, and each edge is rounded from the origin, so
				// rounding errors do not add up across many columns.
				double cellWidth = (double)(width - (size[0] - 1) * horizontalGap) / size[0];
				double cellHeight = (double)(height - (size[1] - 1) * verticalGap) / size[1];

				for (Component comp : pParent.getComponents())
				{
					GridConstraints cons = constraints.get(comp);

					// Components without constraints are left where they are; invisible ones with
					// constraints are placed too.
					if (cons != null)
					{
						// Edges are the cell index times cell-plus-gap, and the far edge drops the
						// trailing gap. For example, a width of 300 from x0 = 10 with 3 columns
						// and gap 5 gives cells of 96.67; gridX 1 with width 2 gives x1 = 10 +
						// round(101.67) = 112 and x2 = 10 + round(305 - 5) = 310.
						int x1 = x0 + (int)Math.round(cons.gridX * (cellWidth + horizontalGap));
						int y1 = y0 + (int)Math.round(cons.gridY * (cellHeight + verticalGap));
						int x2 = x0 + (int)Math.round((cons.gridX + cons.gridWidth) * (cellWidth + horizontalGap) - horizontalGap);
						int y2 = y0 + (int)Math.round((cons.gridY + cons.gridHeight) * (cellHeight + verticalGap) - verticalGap);

						// The insets shrink the component inside its cells, and width and height
						// never go below zero.
						comp.setBounds(x1 + cons.insets.left, y1 + cons.insets.top,
									   Math.max(0, x2 - x1 - cons.insets.left - cons.insets.right),
									   Math.max(0, y2 - y1 - cons.insets.top - cons.insets.bottom));
					}
				}
			}
		}
	}
}
