/*
 * Lays out the visible children of a container in their order along a row, or along a column when
 * vertical. When auto wrap is on and the room runs out, the children are split into further rows.
 * The outer class only reads and writes the fields of the FlowLayoutManager, which AWT calls for
 * sizing and layout. Both preferredLayoutSize and layoutContainer split the children with rows,
 * then measure each row: its extent along the flow is the sum of preferred sizes and gaps, and its
 * extent across is that of its largest child. Setters do not revalidate, so changes apply at the
 * next layout.
 */
package com.obnodor.rad.ui.swing.impl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

import com.obnodor.rad.ui.swing.impl.SwingResource;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.layout.IFlowLayout;

/**
 * The Swing implementation of {@link IFlowLayout}: components in a row (or column) with gaps and margins,
 * the group aligned in the container, each component aligned (or stretched) across the row, and wrapped
 * into further rows if auto wrap is on.
 */
public class SwingFlowLayout extends SwingResource<SwingFlowLayout.FlowLayoutManager> implements IFlowLayout
{
	/**
	 * Creates a horizontal flow layout.
	 */
	public SwingFlowLayout()
	{
		super(new FlowLayoutManager());
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getConstraints(IComponent pComponent)
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setConstraints(IComponent pComponent, Object pConstraints)
	{
		// the flow layout places the components by their order; it has no constraints
		Component comp = (Component)pComponent.getResource();

		if (comp.getParent() != null)
		{
			// Invalidating the parent makes it lay out again, which is the only effect a
			// constraint change can have here.
			comp.getParent().invalidate();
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

		// A null margin becomes zero insets, so the layout code can read the margins without a
		// null check.
		resource.margins = margins == null ? new Insets(0, 0, 0, 0) : margins;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return resource.horizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		resource.horizontalAlignment = pHorizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return resource.verticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		resource.verticalAlignment = pVerticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getOrientation()
	{
		return resource.orientation;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setOrientation(int pOrientation)
	{
		resource.orientation = pOrientation;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getComponentAlignment()
	{
		return resource.componentAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setComponentAlignment(int pComponentAlignment)
	{
		resource.componentAlignment = pComponentAlignment;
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
	public boolean isAutoWrap()
	{
		return resource.autoWrap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoWrap(boolean pAutoWrap)
	{
		resource.autoWrap = pAutoWrap;
	}

	/**
	 * The layout manager of the flow layout.
	 */
	public static final class FlowLayoutManager implements LayoutManager2
	{
		/** the orientation. */
		private int orientation = HORIZONTAL;

		/** the alignment of the group in the container. */
		private int horizontalAlignment = ALIGN_CENTER;

		/** the vertical alignment of the group in the container. */
		private int verticalAlignment = ALIGN_CENTER;

		/** the alignment of each component across the row. */
		private int componentAlignment = ALIGN_CENTER;

		/** the horizontal gap. */
		private int horizontalGap = 5;

		/** the vertical gap. */
		private int verticalGap = 5;

		/** the margins. */
		private Insets margins = new Insets(0, 0, 0, 0);

		/** whether rows are wrapped. */
		private boolean autoWrap;

		/**
		 * Creates the layout manager.
		 */
		FlowLayoutManager()
		{
		}

		/** {@inheritDoc} */
		public void addLayoutComponent(String pName, Component pComponent)
		{
		}

		/** {@inheritDoc} */
		public void addLayoutComponent(Component pComponent, Object pConstraints)
		{
		}

		/** {@inheritDoc} */
		public void removeLayoutComponent(Component pComponent)
		{
		}

		/** {@inheritDoc} */
		public Dimension maximumLayoutSize(Container pTarget)
		{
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

		/** {@inheritDoc} */
		public Dimension minimumLayoutSize(Container pParent)
		{
			// The minimum size equals the preferred size, so a parent that honors minimum sizes
			// never shrinks this container below its preferred extent.
			return preferredLayoutSize(pParent);
		}

		/**
		 * Gets the extent of a size along the flow.
		 *
		 * @param pSize the size
		 * @return width for horizontal, height for vertical flow
		 */
		private int along(Dimension pSize)
		{
			return orientation == HORIZONTAL ? pSize.width : pSize.height;
		}

		/**
		 * Gets the extent of a size across the flow.
		 *
		 * @param pSize the size
		 * @return height for horizontal, width for vertical flow
		 */
		private int across(Dimension pSize)
		{
			return orientation == HORIZONTAL ? pSize.height : pSize.width;
		}

		/**
		 * Splits the visible components into rows.
		 *
		 * @param pParent the container
		 * @param pMaxAlong the room along the flow, or a negative value for no wrapping
		 * @return the rows
		 */
		private List<List<Component>> rows(Container pParent, int pMaxAlong)
		{
			List<List<Component>> rows = new ArrayList<List<Component>>();
			List<Component> row = new ArrayList<Component>();

			int gap = orientation == HORIZONTAL ? horizontalGap : verticalGap;
			int used = 0;

			for (Component comp : pParent.getComponents())
			{
				if (comp.isVisible())
				{
					int size = along(comp.getPreferredSize());

					// Wrapping needs auto wrap, a non-negative room and a non-empty row, so a
					// component larger than the room still gets a row of its own. For example,
					// with room 100, gap 5 and three components 40 long, used grows to 40 and then
					// 85; adding the third would give 130, which exceeds 100, so it starts a new
					// row.
					if (autoWrap && pMaxAlong >= 0 && !row.isEmpty() && used + gap + size > pMaxAlong)
					{
						rows.add(row);
						row = new ArrayList<Component>();
						used = 0;
					}

					// The gap is counted only between components, never before the first one.
					used += (row.isEmpty() ? 0 : gap) + size;
					row.add(comp);
				}
			}

			// An empty last row is not added, so a container without visible children gives no
			// rows.
			if (!row.isEmpty())
			{
				rows.add(row);
			}

			return rows;
		}

		/** {@inheritDoc} */
		public Dimension preferredLayoutSize(Container pParent)
		{
			synchronized (pParent.getTreeLock())
			{
				int room = -1;

				// Wrapping during sizing needs the parent's current size. Before the first layout
				// the width is 0, so the preferred size is that of a single unwrapped row. For a
				// vertical flow the width is tested but the height gives the room.
				if (autoWrap && pParent.getWidth() > 0)
				{
					Insets ins = pParent.getInsets();

					room = orientation == HORIZONTAL ? pParent.getWidth() - ins.left - ins.right - margins.left - margins.right
													 : pParent.getHeight() - ins.top - ins.bottom - margins.top - margins.bottom;
				}

				int gapAlong = orientation == HORIZONTAL ? horizontalGap : verticalGap;
				int gapAcross = orientation == HORIZONTAL ? verticalGap : horizontalGap;

				int maxAlong = 0;
				int sumAcross = 0;

				List<List<Component>> rows = rows(pParent, room);

				for (int r = 0; r < rows.size(); r++)
				{
					int rowAlong = 0;
					int rowAcross = 0;

					for (int i = 0; i < rows.get(r).size(); i++)
					{
						Dimension pref = rows.get(r).get(i).getPreferredSize();

						rowAlong += (i > 0 ? gapAlong : 0) + along(pref);
						rowAcross = Math.max(rowAcross, across(pref));
					}

					maxAlong = Math.max(maxAlong, rowAlong);
					// For example, rows holding two components and one component, each 40 long and
					// 20 thick, with gaps of 5, give maxAlong 85 and sumAcross 20 + 5 + 20 = 45,
					// before insets and margins are added.
					sumAcross += (r > 0 ? gapAcross : 0) + rowAcross;
				}

				Insets ins = pParent.getInsets();

				// Parent insets and margins are added on both sides.
				int width = ins.left + ins.right + margins.left + margins.right;
				int height = ins.top + ins.bottom + margins.top + margins.bottom;

				if (orientation == HORIZONTAL)
				{
					return new Dimension(width + maxAlong, height + sumAcross);
				}

				return new Dimension(width + sumAcross, height + maxAlong);
			}
		}

		/** {@inheritDoc} */
		public void layoutContainer(Container pParent)
		{
			synchronized (pParent.getTreeLock())
			{
				Insets ins = pParent.getInsets();

				int x0 = ins.left + margins.left;
				int y0 = ins.top + margins.top;
				int width = pParent.getWidth() - x0 - ins.right - margins.right;
				int height = pParent.getHeight() - y0 - ins.bottom - margins.bottom;

				boolean horizontal = orientation == HORIZONTAL;

				int roomAlong = horizontal ? width : height;
				int roomAcross = horizontal ? height : width;

				int gapAlong = horizontal ? horizontalGap : verticalGap;
				int gapAcross = horizontal ? verticalGap : horizontalGap;

				// When insets and margins exceed the parent's size, the room is negative, and rows
				// then does not wrap at all.
				List<List<Component>> rows = rows(pParent, roomAlong);

				int[] rowAcross = new int[rows.size()];
				int totalAcross = 0;

				for (int r = 0; r < rows.size(); r++)
				{
					for (Component comp : rows.get(r))
					{
						// Each row is as thick as its thickest component.
						rowAcross[r] = Math.max(rowAcross[r], across(comp.getPreferredSize()));
					}

					totalAcross += (r > 0 ? gapAcross : 0) + rowAcross[r];
				}

				int alignAcross = horizontal ? verticalAlignment : horizontalAlignment;
				int alignAlong = horizontal ? horizontalAlignment : verticalAlignment;

				// Stretching across applies only to a single row, which then fills all the room
				// across.
				if (rows.size() == 1 && alignAcross == ALIGN_STRETCH)
				{
					rowAcross[0] = roomAcross;
					totalAcross = roomAcross;
				}

				// The rows are placed across the room as a group by their alignment; for example,
				// rows totalling 45 in 100 of room, centered, start at 27.
				int posAcross = offset(alignAcross, roomAcross - totalAcross);

				for (int r = 0; r < rows.size(); r++)
				{
					List<Component> row = rows.get(r);

					int rowAlong = 0;

					for (int i = 0; i < row.size(); i++)
					{
						rowAlong += (i > 0 ? gapAlong : 0) + along(row.get(i).getPreferredSize());
					}

					int extra = 0;

					if (alignAlong == ALIGN_STRETCH && !row.isEmpty())
					{
						// Stretching along spreads the free room evenly and drops the remainder of
						// the integer division. For example, 100 of room and a row of two
						// components totalling 85 gives each 7 extra, filling 99. A row longer
						// than the room gets no extra.
						extra = Math.max(0, roomAlong - rowAlong) / row.size();
					}

					// A stretched row starts at the leading edge; any other row is aligned within
					// the room.
					int posAlong = alignAlong == ALIGN_STRETCH ? 0 : offset(alignAlong, roomAlong - rowAlong);

					for (Component comp : row)
					{
						Dimension pref = comp.getPreferredSize();

						int sizeAlong = along(pref) + extra;
						// A stretched component takes the row's full thickness. Otherwise it keeps
						// its preferred thickness, capped at the row's, and is aligned inside the
						// row.
						int sizeAcross = componentAlignment == ALIGN_STRETCH ? rowAcross[r] : Math.min(across(pref), rowAcross[r]);
						int offAcross = componentAlignment == ALIGN_STRETCH ? 0 : offset(componentAlignment, rowAcross[r] - sizeAcross);

						// Along and across map to x and y for a horizontal flow and are swapped
						// for a vertical one.
						if (horizontal)
						{
							comp.setBounds(x0 + posAlong, y0 + posAcross + offAcross, sizeAlong, sizeAcross);
						}
						else
						{
							comp.setBounds(x0 + posAcross + offAcross, y0 + posAlong, sizeAcross, sizeAlong);
						}

						posAlong += sizeAlong + gapAlong;
					}

					// The next row starts one row thickness plus the gap further across.
					posAcross += rowAcross[r] + gapAcross;
				}
			}
		}

		/**
		 * Gets the offset of aligned content in free room.
		 *
		 * @param pAlignment the alignment
		 * @param pFree the free room
		 * @return the offset
		 */
		private static int offset(int pAlignment, int pFree)
		{
			// Content larger than the room starts at the leading edge rather than at a negative
			// offset.
			if (pFree <= 0)
			{
				return 0;
			}

			switch (pAlignment)
			{
				// Center and default split the free room, so 55 free gives 27. Right takes all of
				// it, and any other alignment gives 0.
				case ALIGN_CENTER:
				case ALIGN_DEFAULT:
					return pFree / 2;
				case ALIGN_RIGHT:
					return pFree;
				default:
					return 0;
			}
		}
	}
}
