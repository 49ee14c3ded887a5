/*
 * Lays out components by resolving each of their four anchors to an offset from a border anchor:
 * offset() follows the chain of related anchors and adds the fixed positions or, for auto size
 * anchors, the distance that autoSize() derives from the sizes of the components using them.
 * Offsets are cached per pass, a counter that size calculations, layout runs, constraint changes
 * and position changes all bump, so a cached value is reused only within one calculation.
 * calculateSize() turns the offsets into a preferred or minimum size; layoutContainer() fits that
 * size into the container by the alignments and converts the offsets into bounds through
 * absolute() and place(). Grid cells are anchor chains built on demand by gridAnchor().
 */
package com.obnodor.rad.ui.swing.ext.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A layout that places components between anchors. Every component has four anchors (top, left, bottom,
 * right). An anchor lies at a fixed distance from its related anchor, or, when it is an auto size anchor, at
 * the distance that the preferred sizes of the components between the two anchors need. The border anchors
 * lie on the edges of the container, the margin anchors at the margins inside them. Grid anchors (columns
 * and rows) are created on demand: positive indexes count from the left/top margin, negative indexes from
 * the right/bottom margin.
 */
public class JVxFormLayout implements LayoutManager2
{
	/** Alignment left/top. */
	public static final int ALIGN_LEFT = 0;

	/** Alignment center. */
	public static final int ALIGN_CENTER = 1;

	/** Alignment right/bottom. */
	public static final int ALIGN_RIGHT = 2;

	/** Alignment stretch: the layout fills the container. */
	public static final int ALIGN_STRETCH = 3;

	/** Horizontal orientation of an anchor. */
	public static final int HORIZONTAL = 0;

	/** Vertical orientation of an anchor. */
	public static final int VERTICAL = 1;

	/** the left border anchor. */
	private final Anchor leftAnchor;

	/** the right border anchor. */
	private final Anchor rightAnchor;

	/** the top border anchor. */
	private final Anchor topAnchor;

	/** the bottom border anchor. */
	private final Anchor bottomAnchor;

	/** the left margin anchor. */
	private final Anchor leftMarginAnchor;

	/** the right margin anchor. */
	private final Anchor rightMarginAnchor;

	/** the top margin anchor. */
	private final Anchor topMarginAnchor;

	/** the bottom margin anchor. */
	private final Anchor bottomMarginAnchor;

	/** the left anchors of the columns. */
	private final Map<Integer, Anchor> columnLeftAnchors = new HashMap<Integer, Anchor>();

	/** the right anchors of the columns. */
	private final Map<Integer, Anchor> columnRightAnchors = new HashMap<Integer, Anchor>();

	/** the top anchors of the rows. */
	private final Map<Integer, Anchor> rowTopAnchors = new HashMap<Integer, Anchor>();

	/** the bottom anchors of the rows. */
	private final Map<Integer, Anchor> rowBottomAnchors = new HashMap<Integer, Anchor>();

	/** the constraints of the components. */
	private final Map<Component, Constraint> constraints = new IdentityHashMap<Component, Constraint>();

	/** the components in the order they were added. */
	private final List<Component> components = new ArrayList<Component>();

	/** the gap between columns, used for newly created column anchors. */
	private int horizontalGap = 5;

	/** the gap between rows, used for newly created row anchors. */
	private int verticalGap = 5;

	/** the horizontal alignment of the laid out area. */
	private int horizontalAlignment = ALIGN_STRETCH;

	/** the vertical alignment of the laid out area. */
	private int verticalAlignment = ALIGN_STRETCH;

	/** the counter of calculation passes, to cache anchor offsets per pass. */
	private int pass;

	/** whether minimum sizes are used instead of preferred sizes in the current pass. */
	private boolean useMinimumSize;

	/**
	 * Creates a form layout with margins of 10 pixels and gaps of 5 pixels.
	 */
	public JVxFormLayout()
	{
		// Border anchors have no related anchor and are the roots of all offsets; endBorder on
		// right and bottom makes absolute() count their chains back from the end of the layout
		// area.
		leftAnchor = new Anchor(this, HORIZONTAL);
		rightAnchor = new Anchor(this, HORIZONTAL);
		rightAnchor.endBorder = true;
		topAnchor = new Anchor(this, VERTICAL);
		bottomAnchor = new Anchor(this, VERTICAL);
		bottomAnchor.endBorder = true;

		// The margin anchors are fixed anchors 10 pixels inside the borders; negative positions on
		// the end side point back into the container.
		leftMarginAnchor = new Anchor(leftAnchor, 10);
		rightMarginAnchor = new Anchor(rightAnchor, -10);
		topMarginAnchor = new Anchor(topAnchor, 10);
		bottomMarginAnchor = new Anchor(bottomAnchor, -10);
	}

	//****************************************************************
	// Interface implementation
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public void addLayoutComponent(String pName, Component pComponent)
	{
		// A component added by name gets the default cell, column 0 and row 0.
		addLayoutComponent(pComponent, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addLayoutComponent(Component pComponent, Object pConstraints)
	{
		Constraint constraint;

		// A Constraint is taken as it is; completing it in setConstraint changes that same object.
		if (pConstraints instanceof Constraint)
		{
			constraint = (Constraint)pConstraints;
		}
		else if (pConstraints == null)
		{
			// A component without a constraint is put in cell 0,0; the grid anchors of that cell
			// are created if they do not exist.
			constraint = createConstraint(0, 0);
		}
		else if (pConstraints instanceof Integer)
		{
			// the layer of a component in a layered pane, e.g. an internal frame of a desktop: it keeps
			// its own bounds and is not laid out
			removeLayoutComponent(pComponent);

			return;
		}
		else
		{
			// Any other constraint type is rejected before anything is stored.
			throw new IllegalArgumentException("Constraint expected, but got " + pConstraints);
		}

		setConstraint(pComponent, constraint);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeLayoutComponent(Component pComponent)
	{
		// The grid anchors that the constraint used stay in the grid maps and keep their
		// positions.
		constraints.remove(pComponent);
		components.remove(pComponent);
	}

	/**
	 * {@inheritDoc}
	 */
	public Dimension preferredLayoutSize(Container pParent)
	{
		return calculateSize(pParent, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public Dimension minimumLayoutSize(Container pParent)
	{
		return calculateSize(pParent, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public Dimension maximumLayoutSize(Container pTarget)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * {@inheritDoc}
	 */
	public float getLayoutAlignmentX(Container pTarget)
	{
		return 0.5f;
	}

	/**
	 * {@inheritDoc}
	 */
	public float getLayoutAlignmentY(Container pTarget)
	{
		return 0.5f;
	}

	/**
	 * {@inheritDoc}
	 */
	public void invalidateLayout(Container pTarget)
	{
		// The new pass discards all cached anchor offsets, so the next size or layout call
		// computes the auto size anchors again.
		pass++;
	}

	/**
	 * {@inheritDoc}
	 */
	public void layoutContainer(Container pParent)
	{
		synchronized (pParent.getTreeLock())
		{
			// Placement always works with preferred sizes, whatever the last size calculation
			// used.
			useMinimumSize = false;
			pass++;

			Insets insets = pParent.getInsets();
			// calculateSize includes the insets, so they are subtracted again below. E.g. a width
			// of 300, insets of 2 on each side and a preferred width of 200 give 296 and 196; with
			// ALIGN_CENTER the area becomes start 52, extent 196.
			Dimension pref = calculateSize(pParent, false);

			int width = pParent.getWidth() - insets.left - insets.right;
			int height = pParent.getHeight() - insets.top - insets.bottom;
			int prefWidth = pref.width - insets.left - insets.right;
			int prefHeight = pref.height - insets.top - insets.bottom;

			// a component stretched from the start to the end border fills the container, whatever the alignment
			int[] horizontal = area(insets.left, width, prefWidth, spansBorders(pParent, true) ? ALIGN_STRETCH : horizontalAlignment);
			int[] vertical = area(insets.top, height, prefHeight, spansBorders(pParent, false) ? ALIGN_STRETCH : verticalAlignment);

			// A fresh pass for the placement, so the offsets are computed again while
			// currentParent is this container and the area is fixed.
			pass++;

			// currentParent lets autoSize find this container's components; the previous value is
			// restored in finally, even if the placement throws.
			Container previous = currentParent;
			currentParent = pParent;

			try
			{
				layoutComponents(pParent, horizontal, vertical);
			}
			finally
			{
				currentParent = previous;
			}
		}
	}

	/**
	 * Lays out the components in the given area.
	 *
	 * @param pParent the container
	 * @param pHorizontal the horizontal area (start, extent)
	 * @param pVertical the vertical area (start, extent)
	 */
	private void layoutComponents(Container pParent, int[] pHorizontal, int[] pVertical)
	{
		// Border anchors lie at the edges of the layout area, not of the container; with
		// ALIGN_CENTER the left anchor lies at the area's start.
		leftAnchor.absolutePosition = pHorizontal[0];
		rightAnchor.absolutePosition = pHorizontal[0] + pHorizontal[1];
		topAnchor.absolutePosition = pVertical[0];
		bottomAnchor.absolutePosition = pVertical[0] + pVertical[1];

		// the margin and grid anchors know their positions also where no component uses them
		absolute(leftMarginAnchor, pHorizontal);
		absolute(rightMarginAnchor, pHorizontal);
		absolute(topMarginAnchor, pVertical);
		absolute(bottomMarginAnchor, pVertical);

		for (Map<Integer, Anchor> anchors : java.util.Arrays.asList(columnLeftAnchors, columnRightAnchors))
		{
			for (Anchor anchor : anchors.values())
			{
				absolute(anchor, pHorizontal);
			}
		}

		for (Map<Integer, Anchor> anchors : java.util.Arrays.asList(rowTopAnchors, rowBottomAnchors))
		{
			for (Anchor anchor : anchors.values())
			{
				absolute(anchor, pVertical);
			}
		}

		for (Component comp : getLayoutComponents(pParent))
		{
			Constraint cons = constraints.get(comp);
			// Every component is measured at its preferred size; when both of its anchors are
			// given, place() uses the distance between them instead.
			Dimension size = comp.getPreferredSize();

			int[] x = place(cons.leftAnchor, cons.rightAnchor, size.width, pHorizontal);
			int[] y = place(cons.topAnchor, cons.bottomAnchor, size.height, pVertical);

			// absolute() has already stored the absolute positions of the component's anchors, so
			// getAbsolutePosition reflects this layout.
			comp.setBounds(x[0], y[0], x[1], y[1]);
		}
	}

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Gets the area (start, extent) that the layout uses in the container.
	 *
	 * @param pStart the start of the container's inner area
	 * @param pExtent the extent of the container's inner area
	 * @param pPreferred the preferred extent of the layout
	 * @param pAlignment the alignment of the layout
	 * @return start and extent
	 */
	private static int[] area(int pStart, int pExtent, int pPreferred, int pAlignment)
	{
		// Stretch, or an area no larger than the preferred extent, uses the whole inner area. E.g.
		// start 0, extent 300 and preferred 200 give {50, 200} for ALIGN_CENTER, {100, 200} for
		// ALIGN_RIGHT and {0, 200} for ALIGN_LEFT.
		if (pAlignment == ALIGN_STRETCH || pPreferred >= pExtent)
		{
			return new int[] {pStart, pExtent};
		}
		else if (pAlignment == ALIGN_CENTER)
		{
			return new int[] {pStart + (pExtent - pPreferred) / 2, pPreferred};
		}
		else if (pAlignment == ALIGN_RIGHT)
		{
			return new int[] {pStart + pExtent - pPreferred, pPreferred};
		}
		else
		{
			// Any value not matched above, ALIGN_LEFT included, is aligned at the start.
			return new int[] {pStart, pPreferred};
		}
	}

	/**
	 * Whether a component is stretched between an anchor of the start border and an anchor of the end
	 * border, e.g. from column 0 to column -1.
	 *
	 * @param pParent the container
	 * @param pHorizontal <code>true</code> for the columns, <code>false</code> for the rows
	 * @return <code>true</code> if a component spans from the start to the end border
	 */
	private boolean spansBorders(Container pParent, boolean pHorizontal)
	{
		for (Component comp : getLayoutComponents(pParent))
		{
			Constraint cons = constraints.get(comp);

			Anchor start = pHorizontal ? cons.leftAnchor : cons.topAnchor;
			Anchor end = pHorizontal ? cons.rightAnchor : cons.bottomAnchor;

			// The start chain must end on a start border and the end chain on an end border, e.g.
			// from the left anchor of column 0 (left margin) to the right anchor of column -1
			// (right margin). Centred components do not count, because their own anchors are
			// placed by place().
			if (start != null && end != null && !isCentered(start, end) && !offset(start).root.endBorder && offset(end).root.endBorder)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Places a component between its start and end anchor.
	 *
	 * @param pStart the start anchor or <code>null</code>
	 * @param pEnd the end anchor or <code>null</code>
	 * @param pPreferred the preferred extent of the component
	 * @param pArea the area of the layout (start, extent)
	 * @return the position and extent of the component
	 */
	private int[] place(Anchor pStart, Anchor pEnd, int pPreferred, int[] pArea)
	{
		// A centred component's anchors are positioned here: its preferred extent is put midway
		// between the related anchors. E.g. from 10, to 110 and preferred 40 give pos 40 and end
		// 80, so the calculated positions become 30 and -30.
		if (isCentered(pStart, pEnd))
		{
			int from = absolute(pStart.relatedAnchor, pArea);
			int to = absolute(pEnd.relatedAnchor, pArea);

			int pos = from + (to - from - pPreferred) / 2;

			pStart.absolutePosition = pos;
			pStart.calculatedPosition = pos - from;
			pEnd.absolutePosition = pos + pPreferred;
			pEnd.calculatedPosition = pos + pPreferred - to;

			return new int[] {pos, pPreferred};
		}

		// With both anchors the component fills the distance between them; if the end lies before
		// the start, the extent is 0.
		if (pStart != null && pEnd != null)
		{
			int from = absolute(pStart, pArea);
			int to = absolute(pEnd, pArea);

			return new int[] {from, Math.max(0, to - from)};
		}
		else if (pStart != null)
		{
			// With only one anchor the component keeps its preferred extent, growing from the
			// start anchor or ending at the end anchor.
			return new int[] {absolute(pStart, pArea), pPreferred};
		}
		else if (pEnd != null)
		{
			return new int[] {absolute(pEnd, pArea) - pPreferred, pPreferred};
		}
		else
		{
			// Without anchors the component starts at the start of the layout area.
			return new int[] {pArea[0], pPreferred};
		}
	}

	/**
	 * Gets the absolute position of an anchor in the given layout area and remembers it in the anchor.
	 *
	 * @param pAnchor the anchor
	 * @param pArea the area of the layout (start, extent)
	 * @return the absolute position
	 */
	private int absolute(Anchor pAnchor, int[] pArea)
	{
		Offset offset = offset(pAnchor);

		// Offsets from an end border count back from the end of the area: for area {0, 300},
		// offset -10 from the right border gives 290, and offset 10 from the left border gives 10.
		int abs = offset.root.endBorder ? pArea[0] + pArea[1] + offset.value : pArea[0] + offset.value;

		pAnchor.absolutePosition = abs;

		return abs;
	}

	/**
	 * Whether a component with the given anchors is centered between the related anchors of its two auto
	 * size anchors.
	 *
	 * @param pStart the start anchor
	 * @param pEnd the end anchor
	 * @return <code>true</code> if both anchors are auto size and not related to each other
	 */
	private static boolean isCentered(Anchor pStart, Anchor pEnd)
	{
		// The anchors must not be related to each other: setConstraint completes a missing anchor
		// as an auto size anchor related to the opposite one, so such a component is not centred,
		// while two auto size anchors hanging from different anchors are.
		return pStart != null && pEnd != null && pStart.autoSize && pEnd.autoSize
			   && pStart.relatedAnchor != null && pEnd.relatedAnchor != null
			   && pStart.relatedAnchor != pEnd && pEnd.relatedAnchor != pStart;
	}

	/**
	 * Gets the visible components that this layout lays out in the given container.
	 *
	 * @param pParent the container
	 * @return the components with a constraint
	 */
	private List<Component> getLayoutComponents(Container pParent)
	{
		List<Component> result = new ArrayList<Component>();

		// Follows the container's own child order; invisible children and children without a
		// constraint in this layout are skipped, so hidden components take no space and push no
		// auto size anchor.
		for (Component comp : pParent.getComponents())
		{
			if (comp.isVisible() && constraints.containsKey(comp))
			{
				result.add(comp);
			}
		}

		return result;
	}

	/**
	 * Gets the size of a component that the layout respects.
	 *
	 * @param pComponent the component
	 * @return the preferred or, during a minimum size pass, the minimum size
	 */
	private Dimension sizeOf(Component pComponent)
	{
		// useMinimumSize is set only for the duration of a minimum size calculation and reset in
		// its finally block.
		return useMinimumSize ? pComponent.getMinimumSize() : pComponent.getPreferredSize();
	}

	/**
	 * Calculates the preferred or minimum size of the container.
	 *
	 * @param pParent the container
	 * @param pMinimum <code>true</code> for the minimum size
	 * @return the size including the container's insets
	 */
	private Dimension calculateSize(Container pParent, boolean pMinimum)
	{
		synchronized (pParent.getTreeLock())
		{
			// The caller's currentParent is saved and restored in finally, so the state of a run
			// already in progress survives this calculation.
			Container previous = currentParent;

			// The new pass drops offsets cached with the other kind of size, since auto size
			// anchors depend on whether sizeOf gives minimum or preferred sizes.
			useMinimumSize = pMinimum;
			pass++;

			try
			{
				currentParent = pParent;

				// The margins alone are the smallest size: with the default margins an empty
				// layout needs 20x20 plus insets. Math.max ignores margins placed outside the
				// borders.
				int width = Math.max(0, leftMarginAnchor.position) + Math.max(0, -rightMarginAnchor.position);
				int height = Math.max(0, topMarginAnchor.position) + Math.max(0, -bottomMarginAnchor.position);

				// the extents of the components related to the start borders and of those related to the end
				// borders (negative cells): both chains need their space, with the gap between them
				int[] horizontal = new int[2];
				int[] vertical = new int[2];

				for (Component comp : getLayoutComponents(pParent))
				{
					Constraint cons = constraints.get(comp);
					Dimension size = sizeOf(comp);

					// E.g. a component in column 0 with width 80: the left anchor is the left
					// margin at 10, the auto size right anchor lies at 90, so the width needed is
					// max(90, 90) plus the right margin of 10, which is 100.
					width = Math.max(width, required(cons.leftAnchor, cons.rightAnchor, size.width,
													 leftMarginAnchor.position, -rightMarginAnchor.position));
					height = Math.max(height, required(cons.topAnchor, cons.bottomAnchor, size.height,
													   topMarginAnchor.position, -bottomMarginAnchor.position));

					// The chain extents collect what the cells hanging from each border need, so
					// cells on both sides can be checked for overlap below.
					chainExtent(cons.leftAnchor, cons.rightAnchor, size.width, horizontal);
					chainExtent(cons.topAnchor, cons.bottomAnchor, size.height, vertical);
				}

				// Cells from both margins must fit side by side with the gap of column -1 between
				// them: e.g. a start chain of 90 (column 0, width 80) and an end chain of 60
				// (column -1, width 50) with a gap of 5 need 155.
				if (horizontal[0] > 0 && horizontal[1] > 0)
				{
					width = Math.max(width, horizontal[0] + rightMarginAnchor.chainGap + horizontal[1]);
				}

				// The same check for rows, with the gap that row -1 stored in the bottom margin
				// anchor.
				if (vertical[0] > 0 && vertical[1] > 0)
				{
					height = Math.max(height, vertical[0] + bottomMarginAnchor.chainGap + vertical[1]);
				}

				Insets insets = pParent.getInsets();

				return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
			}
			finally
			{
				// The closing pass keeps offsets computed with minimum sizes or for this container
				// out of later calls.
				currentParent = previous;
				useMinimumSize = false;
				pass++;
			}
		}
	}

	/** the container of the current calculation. */
	private Container currentParent;

	/**
	 * Adds the extent of a component to the extent of its chain: a component related only to the start
	 * border needs the space from the start border to its end, one related only to the end border the space
	 * from its start to the end border.
	 *
	 * @param pStart the start anchor or <code>null</code>
	 * @param pEnd the end anchor or <code>null</code>
	 * @param pSize the size of the component
	 * @param pExtents the extents of the start chain [0] and the end chain [1]
	 */
	private void chainExtent(Anchor pStart, Anchor pEnd, int pSize, int[] pExtents)
	{
		// Centred components, and components missing an anchor, belong to no chain; a component
		// from a start border to an end border is covered by required() alone.
		if (pStart == null || pEnd == null || isCentered(pStart, pEnd))
		{
			return;
		}

		Offset start = offset(pStart);
		Offset end = offset(pEnd);

		if (!start.root.endBorder && !end.root.endBorder)
		{
			// The start chain extent is the farthest point from the start border: start 10, size
			// 80 and end 90 give 90.
			pExtents[0] = Math.max(pExtents[0], Math.max(end.value, start.value + pSize));
		}
		else if (start.root.endBorder && end.root.endBorder)
		{
			// End chain offsets are negative from the end border and are negated: start -60, size
			// 50 and end -10 give max(60, 60) = 60.
			pExtents[1] = Math.max(pExtents[1], Math.max(-start.value, pSize - end.value));
		}
	}

	/**
	 * Gets the extent that a component needs between the borders of the layout.
	 *
	 * @param pStart the start anchor or <code>null</code>
	 * @param pEnd the end anchor or <code>null</code>
	 * @param pSize the size of the component
	 * @param pStartMargin the start margin
	 * @param pEndMargin the end margin
	 * @return the needed extent
	 */
	private int required(Anchor pStart, Anchor pEnd, int pSize, int pStartMargin, int pEndMargin)
	{
		if (isCentered(pStart, pEnd))
		{
			// A centred component needs its size between the anchors it is centred between, so
			// those anchors are measured instead of its own.
			return required(pStart.relatedAnchor, pEnd.relatedAnchor, pSize, pStartMargin, pEndMargin);
		}

		Offset start = pStart != null ? offset(pStart) : null;
		Offset end = pEnd != null ? offset(pEnd) : null;

		if (start != null && end != null)
		{
			// A component from the start to the end border spans the whole layout; the margins are
			// already in the offsets, e.g. start 10, size 80 and end -10 give 100.
			if (!start.root.endBorder && end.root.endBorder)
			{
				return start.value + pSize - end.value;
			}
			else if (!start.root.endBorder)
			{
				// Both anchors on the start border: the farthest point plus the end margin.
				return Math.max(end.value, start.value + pSize) + pEndMargin;
			}
			else if (end.root.endBorder)
			{
				// Both on the end border: the mirrored distance from the end border plus the start
				// margin.
				return Math.max(-start.value, pSize - end.value) + pStartMargin;
			}
			else
			{
				// The start hangs from the end border and the end from the start border, so only
				// the component's size can be counted.
				return pSize;
			}
		}
		else if (start != null)
		{
			// A lone start anchor on the end border needs the distance back to it; on the start
			// border it needs its offset plus the size.
			return start.root.endBorder ? -start.value + pStartMargin : start.value + pSize + pEndMargin;
		}
		else if (end != null)
		{
			// A lone end anchor mirrors the start case: on the end border the size plus the
			// distance to the border, otherwise the offset itself.
			return end.root.endBorder ? pSize - end.value + pStartMargin : end.value + pEndMargin;
		}
		else
		{
			// Without anchors the component needs its size between both margins.
			return pSize + pStartMargin + pEndMargin;
		}
	}

	/**
	 * Gets the offset of an anchor from its border anchor, with auto size anchors calculated from the
	 * components.
	 *
	 * @param pAnchor the anchor
	 * @return the border anchor and the offset
	 */
	private Offset offset(Anchor pAnchor)
	{
		// A cached offset counts only within the pass it was computed in; setPosition and
		// setAutoSize reset offsetPass to -1 for their anchor.
		if (pAnchor.offsetPass == pass && pAnchor.offset != null)
		{
			return pAnchor.offset;
		}

		Offset result;

		if (pAnchor.relatedAnchor == null)
		{
			// A border anchor is its own root at offset 0.
			result = new Offset(pAnchor, 0);
		}
		else if (pAnchor.calculating)
		{
			// a cycle: the anchor counts as lying on its related anchor
			Offset rel = offset(pAnchor.relatedAnchor);

			// This result is not cached, so the anchor that started the cycle caches its own
			// offset when its outer call ends.
			return new Offset(rel.root, rel.value);
		}
		else
		{
			// calculating stays set during the recursion, so a chain that comes back to this
			// anchor stops, and it is cleared in finally.
			pAnchor.calculating = true;

			try
			{
				Offset rel = offset(pAnchor.relatedAnchor);

				int pos;

				if (pAnchor.autoSize)
				{
					pos = autoSize(pAnchor, rel);
					// calculatedPosition keeps the last auto size result; getPosition reports it,
					// and autoSize falls back to it when there is no container.
					pAnchor.calculatedPosition = pos;
				}
				else
				{
					pos = pAnchor.position;
				}

				// Offsets add up along the chain: a related offset of 10 plus a position of 5
				// gives 15 from the same root.
				result = new Offset(rel.root, rel.value + pos);
			}
			finally
			{
				pAnchor.calculating = false;
			}
		}

		pAnchor.offset = result;
		pAnchor.offsetPass = pass;

		return result;
	}

	/**
	 * Calculates the position of an auto size anchor from the components that use it.
	 *
	 * @param pAnchor the auto size anchor
	 * @param pRelated the offset of the related anchor
	 * @return the position relative to the related anchor
	 */
	private int autoSize(Anchor pAnchor, Offset pRelated)
	{
		// Outside a size or layout run currentParent is null, so the container recorded by
		// setConstraint is used.
		Container parent = currentParent;

		if (parent == null)
		{
			parent = pAnchor.lastParent;
		}

		// Without any container the last calculated position is kept.
		if (parent == null)
		{
			return pAnchor.calculatedPosition;
		}

		boolean endUse = false;
		boolean startUse = false;
		int max = 0;
		int min = 0;

		for (Component comp : getLayoutComponents(parent))
		{
			Constraint cons = constraints.get(comp);

			Anchor start;
			Anchor end;
			int size;

			// The anchor's orientation picks which pair of constraint anchors and which size
			// dimension are compared.
			if (pAnchor.orientation == HORIZONTAL)
			{
				start = cons.leftAnchor;
				end = cons.rightAnchor;
				size = sizeOf(comp).width;
			}
			else
			{
				start = cons.topAnchor;
				end = cons.bottomAnchor;
				size = sizeOf(comp).height;
			}

			if (isCentered(start, end))
			{
				// a centred component needs its size between the anchors that it is centred between
				if (end.relatedAnchor != pAnchor || start.relatedAnchor == pAnchor)
				{
					continue;
				}

				// The centred component counts as if it ran from its start's related anchor to
				// this anchor, so this anchor makes room for its whole size.
				start = start.relatedAnchor;
				end = pAnchor;
			}

			// Components ending on this anchor push it forward: the need is the distance from the
			// related anchor to the component's end.
			if (end == pAnchor && start != pAnchor)
			{
				// Without a comparable start the component's size alone is needed.
				int need = size;

				// a start that hangs off this anchor (preferred size from it) only needs the size
				if (start != null && !(start.autoSize && start.relatedAnchor == pAnchor))
				{
					Offset so = offset(start);

					// Only a start on the same border chain gives a comparable offset, e.g. start
					// 10, size 80 and related 10 give 80.
					if (so.root == pRelated.root)
					{
						need = so.value + size - pRelated.value;
					}
				}

				// The first end use replaces the initial 0 and later ones keep the largest need.
				max = endUse ? Math.max(max, need) : need;
				endUse = true;
			}
			else if (start == pAnchor && end != pAnchor)
			{
				// Components starting on this anchor pull it back; a start related to an end
				// border needs at least the component's size before it, one on a start border
				// needs 0.
				int need = pRelated.root.endBorder ? -size : 0;

				// an end that hangs off this anchor (preferred size from it) only needs the size, before an end border
				if (end != null && !(end.autoSize && end.relatedAnchor == pAnchor))
				{
					Offset eo = offset(end);

					if (eo.root == pRelated.root)
					{
						// E.g. end -10, size 50 and related -10 give -50, so the anchor lies 50
						// before the end.
						need = eo.value - size - pRelated.value;
					}
				}

				// The first start use replaces the initial 0 and later ones keep the smallest,
				// i.e. farthest back, need.
				min = startUse ? Math.min(min, need) : need;
				startUse = true;
			}
		}

		// End uses take precedence over start uses; the clamping keeps an end result at 0 or more
		// and a start result at 0 or less from the related anchor.
		if (endUse)
		{
			return Math.max(0, max);
		}
		else if (startUse)
		{
			return Math.min(0, min);
		}

		// An anchor no component uses lies on its related anchor.
		return 0;
	}

	/**
	 * Sets the constraint of a component.
	 *
	 * @param pComponent the component
	 * @param pConstraint the constraint
	 */
	public void setConstraint(Component pComponent, Constraint pConstraint)
	{
		// A null constraint removes the component.
		if (pConstraint == null)
		{
			removeLayoutComponent(pComponent);
		}
		else
		{
			// Only new components are appended, so setting a constraint again keeps the
			// component's place in the list.
			if (!constraints.containsKey(pComponent))
			{
				components.add(pComponent);
			}

			// complete() fills the missing anchors in the given object, so the caller's Constraint
			// is changed.
			complete(pConstraint);

			constraints.put(pComponent, pConstraint);

			// The parent recorded here lets autoSize work in calls made outside a size or layout
			// run.
			rememberParent(pComponent, pConstraint);
		}

		// The new pass drops offsets cached for the old constraints.
		pass++;
	}

	/**
	 * Completes missing anchors of a constraint: a missing anchor becomes an auto size anchor related to
	 * the opposite anchor, so the component keeps its preferred size there; if both are missing, the
	 * component starts at the left/top margin.
	 *
	 * @param pConstraint the constraint
	 */
	private void complete(Constraint pConstraint)
	{
		// With no horizontal anchor at all the component starts at the left margin, and its right
		// anchor becomes an auto size anchor below.
		if (pConstraint.leftAnchor == null && pConstraint.rightAnchor == null)
		{
			pConstraint.leftAnchor = leftMarginAnchor;
		}
		if (pConstraint.leftAnchor == null)
		{
			// The new left anchor is auto size and related to the right one, so the component
			// extends back from the right anchor by its width.
			pConstraint.leftAnchor = new Anchor(pConstraint.rightAnchor);
		}
		else if (pConstraint.rightAnchor == null)
		{
			pConstraint.rightAnchor = new Anchor(pConstraint.leftAnchor);
		}

		// The same rules for the vertical pair: top margin first, then an auto size anchor
		// opposite the given one.
		if (pConstraint.topAnchor == null && pConstraint.bottomAnchor == null)
		{
			pConstraint.topAnchor = topMarginAnchor;
		}
		if (pConstraint.topAnchor == null)
		{
			pConstraint.topAnchor = new Anchor(pConstraint.bottomAnchor);
		}
		else if (pConstraint.bottomAnchor == null)
		{
			pConstraint.bottomAnchor = new Anchor(pConstraint.topAnchor);
		}
	}

	/**
	 * Remembers the parent of the component in the anchors, for auto size calculations outside a layout run.
	 *
	 * @param pComponent the component
	 * @param pConstraint its constraint
	 */
	private static void rememberParent(Component pComponent, Constraint pConstraint)
	{
		// Without a parent nothing is recorded, and autoSize relies on currentParent.
		Container parent = pComponent.getParent();

		if (parent != null)
		{
			for (Anchor anchor : new Anchor[] {pConstraint.leftAnchor, pConstraint.rightAnchor, pConstraint.topAnchor, pConstraint.bottomAnchor})
			{
				if (anchor != null)
				{
					anchor.lastParent = parent;
				}
			}
		}
	}

	/**
	 * Gets the constraint of a component.
	 *
	 * @param pComponent the component
	 * @return the constraint or <code>null</code> if the component is not in this layout
	 */
	public Constraint getConstraint(Component pComponent)
	{
		return constraints.get(pComponent);
	}

	/**
	 * Creates a constraint for the cell of the given column and row.
	 *
	 * @param pColumn the column (negative: counted from the right)
	 * @param pRow the row (negative: counted from the bottom)
	 * @return the constraint
	 */
	public Constraint createConstraint(int pColumn, int pRow)
	{
		// A single cell is a span from the cell to itself.
		return createConstraint(pColumn, pRow, pColumn, pRow);
	}

	/**
	 * Creates a constraint that spans the cells from the begin column and row to the end column and row.
	 *
	 * @param pBeginColumn the first column
	 * @param pBeginRow the first row
	 * @param pEndColumn the last column
	 * @param pEndRow the last row
	 * @return the constraint
	 */
	public Constraint createConstraint(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
	{
		// The Constraint constructor takes top, left, bottom, right; e.g. createConstraint(0, 0,
		// 2, 1) spans columns 0 to 2 and rows 0 to 1.
		return new Constraint(getRowTopAnchor(pBeginRow), getColumnLeftAnchor(pBeginColumn),
							  getRowBottomAnchor(pEndRow), getColumnRightAnchor(pEndColumn));
	}

	/**
	 * Gets the left anchor of a column; it is created with the current horizontal gap if it does not exist.
	 *
	 * @param pColumn the column
	 * @return the left anchor
	 */
	public Anchor getColumnLeftAnchor(int pColumn)
	{
		// Columns and rows share gridAnchor; only the maps, margin anchors and gap differ.
		return gridAnchor(pColumn, true, columnLeftAnchors, columnRightAnchors, leftMarginAnchor, rightMarginAnchor, horizontalGap);
	}

	/**
	 * Gets the right anchor of a column; it is created with the current horizontal gap if it does not exist.
	 *
	 * @param pColumn the column
	 * @return the right anchor
	 */
	public Anchor getColumnRightAnchor(int pColumn)
	{
		return gridAnchor(pColumn, false, columnLeftAnchors, columnRightAnchors, leftMarginAnchor, rightMarginAnchor, horizontalGap);
	}

	/**
	 * Gets the top anchor of a row; it is created with the current vertical gap if it does not exist.
	 *
	 * @param pRow the row
	 * @return the top anchor
	 */
	public Anchor getRowTopAnchor(int pRow)
	{
		return gridAnchor(pRow, true, rowTopAnchors, rowBottomAnchors, topMarginAnchor, bottomMarginAnchor, verticalGap);
	}

	/**
	 * Gets the bottom anchor of a row; it is created with the current vertical gap if it does not exist.
	 *
	 * @param pRow the row
	 * @return the bottom anchor
	 */
	public Anchor getRowBottomAnchor(int pRow)
	{
		return gridAnchor(pRow, false, rowTopAnchors, rowBottomAnchors, topMarginAnchor, bottomMarginAnchor, verticalGap);
	}

	/**
	 * Gets or creates a grid anchor. Cells with index &gt;= 0 start at the start margin: their start anchor
	 * lies a gap after the end anchor of the previous cell and their end anchor is an auto size anchor.
	 * Cells with negative index start at the end margin in the same way.
	 *
	 * @param pIndex the cell index
	 * @param pStart <code>true</code> for the start anchor, <code>false</code> for the end anchor
	 * @param pStarts the start anchors by index
	 * @param pEnds the end anchors by index
	 * @param pStartMargin the start margin anchor
	 * @param pEndMargin the end margin anchor
	 * @param pGap the gap for new anchors
	 * @return the anchor
	 */
	private static Anchor gridAnchor(int pIndex, boolean pStart, Map<Integer, Anchor> pStarts, Map<Integer, Anchor> pEnds,
									 Anchor pStartMargin, Anchor pEndMargin, int pGap)
	{
		// The same index in both maps holds the start and end anchors of one cell.
		Integer key = Integer.valueOf(pIndex);

		Anchor start = pStarts.get(key);
		Anchor end = pEnds.get(key);

		// Both anchors of a cell are stored together, so a cell either exists completely or is
		// created here.
		if (start == null || end == null)
		{
			if (pIndex >= 0)
			{
				if (pIndex == 0)
				{
					// Cell 0 starts on the start margin itself.
					start = pStartMargin;
				}
				else
				{
					// Cell n starts one gap after the end of cell n-1, which is built recursively,
					// e.g. column 2 creates columns 0 and 1 first.
					start = new Anchor(gridAnchor(pIndex - 1, false, pStarts, pEnds, pStartMargin, pEndMargin, pGap), pGap);
				}
				// The end is auto size, so the cell takes the extent its components need.
				end = new Anchor(start);
			}
			else
			{
				if (pIndex == -1)
				{
					end = pEndMargin;

					// the gap that separates the negative cells from the positive ones
					pEndMargin.chainGap = pGap;
				}
				else
				{
					// Cell -n ends one gap before the start of cell -n+1, e.g. column -2 ends a
					// gap left of where column -1 starts.
					end = new Anchor(gridAnchor(pIndex + 1, true, pStarts, pEnds, pStartMargin, pEndMargin, pGap), -pGap);
				}
				// The start is auto size and related to the end, so a negative cell grows back
				// towards the start border.
				start = new Anchor(end);
			}

			// Stored anchors are reused later, so a gap changed afterwards does not move existing
			// cells.
			pStarts.put(key, start);
			pEnds.put(key, end);
		}

		return pStart ? start : end;
	}

	/**
	 * Gets the left border anchor.
	 *
	 * @return the left anchor
	 */
	public Anchor getLeftAnchor()
	{
		return leftAnchor;
	}

	/**
	 * Gets the right border anchor.
	 *
	 * @return the right anchor
	 */
	public Anchor getRightAnchor()
	{
		return rightAnchor;
	}

	/**
	 * Gets the top border anchor.
	 *
	 * @return the top anchor
	 */
	public Anchor getTopAnchor()
	{
		return topAnchor;
	}

	/**
	 * Gets the bottom border anchor.
	 *
	 * @return the bottom anchor
	 */
	public Anchor getBottomAnchor()
	{
		return bottomAnchor;
	}

	/**
	 * Gets the left margin anchor.
	 *
	 * @return the left margin anchor
	 */
	public Anchor getLeftMarginAnchor()
	{
		return leftMarginAnchor;
	}

	/**
	 * Gets the right margin anchor.
	 *
	 * @return the right margin anchor
	 */
	public Anchor getRightMarginAnchor()
	{
		return rightMarginAnchor;
	}

	/**
	 * Gets the top margin anchor.
	 *
	 * @return the top margin anchor
	 */
	public Anchor getTopMarginAnchor()
	{
		return topMarginAnchor;
	}

	/**
	 * Gets the bottom margin anchor.
	 *
	 * @return the bottom margin anchor
	 */
	public Anchor getBottomMarginAnchor()
	{
		return bottomMarginAnchor;
	}

	/**
	 * Sets the margins, i.e. the positions of the margin anchors.
	 *
	 * @param pMargins the margins
	 */
	public void setMargins(Insets pMargins)
	{
		// A null argument sets all margins to 0; each setPosition below bumps the pass.
		Insets margins = pMargins == null ? new Insets(0, 0, 0, 0) : pMargins;

		topMarginAnchor.setPosition(margins.top);
		leftMarginAnchor.setPosition(margins.left);
		// End margins are stored as negative positions, e.g. a bottom margin of 8 becomes -8.
		bottomMarginAnchor.setPosition(-margins.bottom);
		rightMarginAnchor.setPosition(-margins.right);
	}

	/**
	 * Gets the margins.
	 *
	 * @return the margins
	 */
	public Insets getMargins()
	{
		// The end positions are negated back, so getMargins returns what setMargins got.
		return new Insets(topMarginAnchor.position, leftMarginAnchor.position, -bottomMarginAnchor.position, -rightMarginAnchor.position);
	}

	/**
	 * Sets the gap between columns; it is used for column anchors created from now on.
	 *
	 * @param pHorizontalGap the gap
	 */
	public void setHorizontalGap(int pHorizontalGap)
	{
		// Existing column anchors keep the gap they were created with.
		horizontalGap = pHorizontalGap;
	}

	/**
	 * Gets the gap between columns.
	 *
	 * @return the gap
	 */
	public int getHorizontalGap()
	{
		return horizontalGap;
	}

	/**
	 * Sets the gap between rows; it is used for row anchors created from now on.
	 *
	 * @param pVerticalGap the gap
	 */
	public void setVerticalGap(int pVerticalGap)
	{
		verticalGap = pVerticalGap;
	}

	/**
	 * Gets the gap between rows.
	 *
	 * @return the gap
	 */
	public int getVerticalGap()
	{
		return verticalGap;
	}

	/**
	 * Sets the horizontal alignment of the laid out area in a container wider than its preferred width
	 * ({@link #ALIGN_LEFT}, {@link #ALIGN_CENTER}, {@link #ALIGN_RIGHT}, {@link #ALIGN_STRETCH}).
	 *
	 * @param pHorizontalAlignment the alignment
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		// layoutContainer ignores this value when a component spans from the start border to the
		// end border, and also when the container is no wider than the preferred width.
		horizontalAlignment = pHorizontalAlignment;
	}

	/**
	 * Gets the horizontal alignment.
	 *
	 * @return the alignment
	 */
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	/**
	 * Sets the vertical alignment of the laid out area in a container higher than its preferred height
	 * ({@link #ALIGN_LEFT} = top, {@link #ALIGN_CENTER}, {@link #ALIGN_RIGHT} = bottom, {@link #ALIGN_STRETCH}).
	 *
	 * @param pVerticalAlignment the alignment
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		verticalAlignment = pVerticalAlignment;
	}

	/**
	 * Gets the vertical alignment.
	 *
	 * @return the alignment
	 */
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * The offset of an anchor from its border anchor.
	 */
	private static final class Offset
	{
		/** the border anchor. */
		private final Anchor root;

		/** the offset. */
		private final int value;

		/**
		 * Creates an offset.
		 *
		 * @param pRoot the border anchor
		 * @param pValue the offset
		 */
		private Offset(Anchor pRoot, int pValue)
		{
			root = pRoot;
			value = pValue;
		}
	}

	/**
	 * An anchor: a position at a fixed or automatically sized distance from its related anchor.
	 */
	public static class Anchor
	{
		/** the layout of a border anchor. */
		private JVxFormLayout layout;

		/** the orientation ({@link JVxFormLayout#HORIZONTAL} or {@link JVxFormLayout#VERTICAL}). */
		private int orientation;

		/** the related anchor, <code>null</code> for a border anchor. */
		private Anchor relatedAnchor;

		/** whether the position comes from the sizes of the components. */
		private boolean autoSize;

		/** the position relative to the related anchor. */
		private int position;

		/** the position calculated for an auto size anchor. */
		private int calculatedPosition;

		/** the absolute position of the last layout. */
		private int absolutePosition;

		/** whether this border anchor lies at the right/bottom edge. */
		private boolean endBorder;

		/** the cached offset. */
		private Offset offset;

		/** the pass of the cached offset. */
		private int offsetPass = -1;

		/** guards against cycles. */
		private boolean calculating;

		/** the gap between the cells related to the start margin and those related to this end margin. */
		private int chainGap;

		/** the container of the last component using this anchor. */
		private Container lastParent;

		/**
		 * Creates a border anchor.
		 *
		 * @param pLayout the layout
		 * @param pOrientation the orientation
		 */
		public Anchor(JVxFormLayout pLayout, int pOrientation)
		{
			layout = pLayout;
			orientation = pOrientation;
		}

		/**
		 * Creates an auto size anchor related to the given anchor.
		 *
		 * @param pRelatedAnchor the related anchor
		 */
		public Anchor(Anchor pRelatedAnchor)
		{
			// The position stays 0; the real distance comes from autoSize when offset() resolves
			// the anchor.
			this(pRelatedAnchor, 0);
			autoSize = true;
		}

		/**
		 * Creates an anchor at a fixed distance from the given anchor.
		 *
		 * @param pRelatedAnchor the related anchor
		 * @param pPosition the distance (negative: to the left/top)
		 */
		public Anchor(Anchor pRelatedAnchor, int pPosition)
		{
			if (pRelatedAnchor == null)
			{
				throw new IllegalArgumentException("The related anchor must not be null!");
			}

			relatedAnchor = pRelatedAnchor;
			// Layout and orientation are inherited, so a chain of anchors stays within one layout
			// and one direction.
			layout = pRelatedAnchor.layout;
			orientation = pRelatedAnchor.orientation;
			position = pPosition;
		}

		/**
		 * Gets the layout of this anchor.
		 *
		 * @return the layout
		 */
		public JVxFormLayout getLayout()
		{
			return layout;
		}

		/**
		 * Gets the orientation.
		 *
		 * @return {@link JVxFormLayout#HORIZONTAL} or {@link JVxFormLayout#VERTICAL}
		 */
		public int getOrientation()
		{
			return orientation;
		}

		/**
		 * Gets the related anchor.
		 *
		 * @return the related anchor, <code>null</code> for a border anchor
		 */
		public Anchor getRelatedAnchor()
		{
			return relatedAnchor;
		}

		/**
		 * Gets the border anchor this anchor is finally related to.
		 *
		 * @return the border anchor
		 */
		public Anchor getBorderAnchor()
		{
			Anchor anchor = this;

			// Unlike offset(), this ignores positions and auto sizes and only follows the chain to
			// its root.
			while (anchor.relatedAnchor != null)
			{
				anchor = anchor.relatedAnchor;
			}

			return anchor;
		}

		/**
		 * Whether the position is calculated from the components.
		 *
		 * @return <code>true</code> for an auto size anchor
		 */
		public boolean isAutoSize()
		{
			return autoSize;
		}

		/**
		 * Sets whether the position is calculated from the components.
		 *
		 * @param pAutoSize <code>true</code> for an auto size anchor
		 */
		public void setAutoSize(boolean pAutoSize)
		{
			autoSize = pAutoSize;
			// Only this anchor's cached offset is reset; unlike setPosition, the layout's pass is
			// not bumped.
			offsetPass = -1;
		}

		/**
		 * Gets the position relative to the related anchor; for an auto size anchor the last calculated one.
		 *
		 * @return the position
		 */
		public int getPosition()
		{
			return autoSize ? calculatedPosition : position;
		}

		/**
		 * Sets the position relative to the related anchor.
		 *
		 * @param pPosition the position
		 */
		public void setPosition(int pPosition)
		{
			position = pPosition;
			offsetPass = -1;

			// Bumping the layout's pass drops every cached offset, including those of anchors
			// computed from this one.
			if (layout != null)
			{
				layout.pass++;
			}
		}

		/**
		 * Gets the absolute position in the container, from the last layout.
		 *
		 * @return the absolute position
		 */
		public int getAbsolutePosition()
		{
			return absolutePosition;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			return "Anchor[" + (orientation == HORIZONTAL ? "H" : "V") + ", autoSize=" + autoSize + ", position=" + getPosition()
				   + ", absolute=" + absolutePosition + "]";
		}
	}

	/**
	 * The four anchors of a component.
	 */
	public static class Constraint
	{
		/** the top anchor. */
		private Anchor topAnchor;

		/** the left anchor. */
		private Anchor leftAnchor;

		/** the bottom anchor. */
		private Anchor bottomAnchor;

		/** the right anchor. */
		private Anchor rightAnchor;

		/**
		 * Creates a constraint; a <code>null</code> anchor means the component takes its preferred size from
		 * the opposite anchor.
		 *
		 * @param pTopAnchor the top anchor
		 * @param pLeftAnchor the left anchor
		 * @param pBottomAnchor the bottom anchor
		 * @param pRightAnchor the right anchor
		 */
		public Constraint(Anchor pTopAnchor, Anchor pLeftAnchor, Anchor pBottomAnchor, Anchor pRightAnchor)
		{
			// Anchors are stored as given; the layout fills in missing ones when the constraint is
			// set.
			topAnchor = pTopAnchor;
			leftAnchor = pLeftAnchor;
			bottomAnchor = pBottomAnchor;
			rightAnchor = pRightAnchor;
		}

		/**
		 * Gets the top anchor.
		 *
		 * @return the top anchor
		 */
		public Anchor getTopAnchor()
		{
			return topAnchor;
		}

		/**
		 * Sets the top anchor; <code>null</code> gives the component its preferred size from the bottom anchor.
		 *
		 * @param pTopAnchor the top anchor
		 */
		public void setTopAnchor(Anchor pTopAnchor)
		{
			// Only when the opposite anchor exists is null replaced by an auto size anchor related
			// to it; otherwise null is stored.
			topAnchor = pTopAnchor == null && bottomAnchor != null ? new Anchor(bottomAnchor) : pTopAnchor;
		}

		/**
		 * Gets the left anchor.
		 *
		 * @return the left anchor
		 */
		public Anchor getLeftAnchor()
		{
			return leftAnchor;
		}

		/**
		 * Sets the left anchor; <code>null</code> gives the component its preferred size from the right anchor.
		 *
		 * @param pLeftAnchor the left anchor
		 */
		public void setLeftAnchor(Anchor pLeftAnchor)
		{
			// The same rule as for the top anchor: null becomes an auto size anchor related to the
			// right anchor, if there is one.
			leftAnchor = pLeftAnchor == null && rightAnchor != null ? new Anchor(rightAnchor) : pLeftAnchor;
		}

		/**
		 * Gets the bottom anchor.
		 *
		 * @return the bottom anchor
		 */
		public Anchor getBottomAnchor()
		{
			return bottomAnchor;
		}

		/**
		 * Sets the bottom anchor; <code>null</code> gives the component its preferred size from the top anchor.
		 *
		 * @param pBottomAnchor the bottom anchor
		 */
		public void setBottomAnchor(Anchor pBottomAnchor)
		{
			bottomAnchor = pBottomAnchor == null && topAnchor != null ? new Anchor(topAnchor) : pBottomAnchor;
		}

		/**
		 * Gets the right anchor.
		 *
		 * @return the right anchor
		 */
		public Anchor getRightAnchor()
		{
			return rightAnchor;
		}

		/**
		 * Sets the right anchor; <code>null</code> gives the component its preferred size from the left anchor.
		 *
		 * @param pRightAnchor the right anchor
		 */
		public void setRightAnchor(Anchor pRightAnchor)
		{
			rightAnchor = pRightAnchor == null && leftAnchor != null ? new Anchor(leftAnchor) : pRightAnchor;
		}
	}
}
