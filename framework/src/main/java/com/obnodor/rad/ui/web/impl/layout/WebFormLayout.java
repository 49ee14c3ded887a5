/*
 * Builds a form layout as a graph of named anchors. Each anchor holds a position relative to one
 * related anchor, or is auto sized, and every chain ends at one of four border anchors. Column and
 * row anchors are created lazily on first request and cached in an insertion ordered map under
 * names such as l0, r2, t-1 or b-2, so later requests for the same index return the same object.
 * Constraints group four anchors. The whole graph, with margins, gaps and alignments, is written
 * out as text; no pixel positions are computed here.
 */
package com.obnodor.rad.ui.web.impl.layout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.obnodor.rad.ui.web.impl.WebLayout;
import com.obnodor.rad.ui.web.impl.WebResource;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.layout.IFormLayout;

/**
 * The form layout of the web UI: components are bound to anchors. The border and margin anchors, the
 * anchors of the columns and rows (negative indexes count from the right and bottom), and anchors related
 * to other anchors are kept by name; the client computes the pixel positions. The string form of the
 * layout lists margins, gaps and all anchors as <code>name,related,a|f,position</code>.
 */
public class WebFormLayout extends WebLayout<IFormLayout.IConstraints> implements IFormLayout
{
	/** the horizontal orientation. */
	private static final int HORIZONTAL = IAnchor.HORIZONTAL;
	
	/** the vertical orientation. */
	private static final int VERTICAL = IAnchor.VERTICAL;
	
	/** the default margin of the margin anchors. */
	private static final int DEFAULT_MARGIN = 10;
	
	/** the default gap. */
	private static final int DEFAULT_GAP = 5;
	
	/** all anchors of the layout by name. */
	private final Map<String, Anchor> anchors = new LinkedHashMap<String, Anchor>();
	
	/** the horizontal gap. */
	private int horizontalGap = DEFAULT_GAP;
	
	/** the vertical gap. */
	private int verticalGap = DEFAULT_GAP;
	
	/** the horizontal alignment of the whole layout. */
	private int horizontalAlignment = ALIGN_STRETCH;
	
	/** the vertical alignment of the whole layout. */
	private int verticalAlignment = ALIGN_STRETCH;
	
	/** the counter for the names of created anchors. */
	private int createdAnchors;
	
	/** the left border anchor. */
	private final Anchor left;
	
	/** the right border anchor. */
	private final Anchor right;
	
	/** the top border anchor. */
	private final Anchor top;
	
	/** the bottom border anchor. */
	private final Anchor bottom;
	
	/** the left margin anchor. */
	private final Anchor leftMargin;
	
	/** the right margin anchor. */
	private final Anchor rightMargin;
	
	/** the top margin anchor. */
	private final Anchor topMargin;
	
	/** the bottom margin anchor. */
	private final Anchor bottomMargin;
	
	/**
	 * Creates a new instance of <code>WebFormLayout</code>.
	 */
	public WebFormLayout()
	{
		// The border anchors have no related anchor and position 0; every other anchor chain ends
		// at one of them.
		left = addAnchor(new Anchor(this, "l", HORIZONTAL, null, false, 0));
		right = addAnchor(new Anchor(this, "r", HORIZONTAL, null, false, 0));
		top = addAnchor(new Anchor(this, "t", VERTICAL, null, false, 0));
		bottom = addAnchor(new Anchor(this, "b", VERTICAL, null, false, 0));
		
		// The margin anchors sit 10 inside the borders: the left and top ones at +10, the right
		// and bottom ones at -10, because positions on the far side count back from their border.
		leftMargin = addAnchor(new Anchor(this, "lm", HORIZONTAL, left, false, DEFAULT_MARGIN));
		rightMargin = addAnchor(new Anchor(this, "rm", HORIZONTAL, right, false, -DEFAULT_MARGIN));
		topMargin = addAnchor(new Anchor(this, "tm", VERTICAL, top, false, DEFAULT_MARGIN));
		bottomMargin = addAnchor(new Anchor(this, "bm", VERTICAL, bottom, false, -DEFAULT_MARGIN));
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
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pAlignment)
	{
		horizontalAlignment = pAlignment;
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
	public void setVerticalAlignment(int pAlignment)
	{
		verticalAlignment = pAlignment;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAnchor getLeftAnchor()
	{
		return left;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRightAnchor()
	{
		return right;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAnchor getTopAnchor()
	{
		return top;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAnchor getBottomAnchor()
	{
		return bottom;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAnchor getLeftMarginAnchor()
	{
		return leftMargin;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRightMarginAnchor()
	{
		return rightMargin;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAnchor getTopMarginAnchor()
	{
		return topMargin;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAnchor getBottomMarginAnchor()
	{
		return bottomMargin;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized IAnchor getColumnLeftAnchor(int pColumnIndex)
	{
		// Anchors are cached by name, so only the first call creates one. The gap is read only at
		// creation, so changing horizontalGap later leaves existing column anchors as they are.
		String sName = "l" + pColumnIndex;
		
		Anchor anchor = anchors.get(sName);
		
		if (anchor == null)
		{
			// Non-negative columns chain from the left margin, negative ones from the right
			// margin. Example for column 2: l2 is related to r1 at +gap, r1 is the auto sized end
			// of l1, l1 is related to r0 at +gap, r0 is the auto sized end of l0, and l0 sits on
			// lm at 0. The mutual recursion with getColumnRightAnchor stops at column 0 or -1.
			if (pColumnIndex >= 0)
			{
				// the first column starts at the margin, the next after the gap to the previous column
				if (pColumnIndex == 0)
				{
					anchor = new Anchor(this, sName, HORIZONTAL, leftMargin, false, 0);
				}
				else
				{
					anchor = new Anchor(this, sName, HORIZONTAL, (Anchor)getColumnRightAnchor(pColumnIndex - 1), false, horizontalGap);
				}
			}
			else
			{
				// columns from the right: the left side follows the size of the column
				anchor = new Anchor(this, sName, HORIZONTAL, (Anchor)getColumnRightAnchor(pColumnIndex), true, 0);
			}
			
			// The anchor is stored only after the recursive call has created and stored its
			// related anchor, so in the map every related anchor comes before the anchors that
			// point to it.
			addAnchor(anchor);
		}
		
		return anchor;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized IAnchor getColumnRightAnchor(int pColumnIndex)
	{
		// Mirrors getColumnLeftAnchor. For a non-negative column the right side is the auto sized
		// end of its left anchor. Column -1 ends on the right margin, and lower columns end one
		// gap left of the left side of the next column.
		String sName = "r" + pColumnIndex;
		
		Anchor anchor = anchors.get(sName);
		
		if (anchor == null)
		{
			if (pColumnIndex >= 0)
			{
				anchor = new Anchor(this, sName, HORIZONTAL, (Anchor)getColumnLeftAnchor(pColumnIndex), true, 0);
			}
			else if (pColumnIndex == -1)
			{
				anchor = new Anchor(this, sName, HORIZONTAL, rightMargin, false, 0);
			}
			else
			{
				// Example with gap 5: r-2 is related to l-1 at -5, l-1 is the auto sized start of
				// r-1, and r-1 sits on rm at 0.
				anchor = new Anchor(this, sName, HORIZONTAL, (Anchor)getColumnLeftAnchor(pColumnIndex + 1), false, -horizontalGap);
			}
			
			addAnchor(anchor);
		}
		
		return anchor;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized IAnchor getRowTopAnchor(int pRowIndex)
	{
		// Rows work like columns on the vertical axis: they are named t or b plus the index, start
		// at the top margin, and use verticalGap as read at creation time.
		String sName = "t" + pRowIndex;
		
		Anchor anchor = anchors.get(sName);
		
		if (anchor == null)
		{
			if (pRowIndex >= 0)
			{
				if (pRowIndex == 0)
				{
					anchor = new Anchor(this, sName, VERTICAL, topMargin, false, 0);
				}
				else
				{
					anchor = new Anchor(this, sName, VERTICAL, (Anchor)getRowBottomAnchor(pRowIndex - 1), false, verticalGap);
				}
			}
			else
			{
				anchor = new Anchor(this, sName, VERTICAL, (Anchor)getRowBottomAnchor(pRowIndex), true, 0);
			}
			
			addAnchor(anchor);
		}
		
		return anchor;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized IAnchor getRowBottomAnchor(int pRowIndex)
	{
		// For non-negative rows the bottom is auto sized under the row top. Row -1 ends on the
		// bottom margin, and lower rows end one vertical gap above the top of the next row.
		String sName = "b" + pRowIndex;
		
		Anchor anchor = anchors.get(sName);
		
		if (anchor == null)
		{
			if (pRowIndex >= 0)
			{
				anchor = new Anchor(this, sName, VERTICAL, (Anchor)getRowTopAnchor(pRowIndex), true, 0);
			}
			else if (pRowIndex == -1)
			{
				anchor = new Anchor(this, sName, VERTICAL, bottomMargin, false, 0);
			}
			else
			{
				anchor = new Anchor(this, sName, VERTICAL, (Anchor)getRowTopAnchor(pRowIndex + 1), false, -verticalGap);
			}
			
			addAnchor(anchor);
		}
		
		return anchor;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAnchor createAnchor(IAnchor pRelatedAnchor)
	{
		// Without a position the new anchor is auto sized, so its extent comes from the component,
		// not from a stored distance.
		return createAnchor(pRelatedAnchor, true, 0);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAnchor createAnchor(IAnchor pRelatedAnchor, int pPosition)
	{
		return createAnchor(pRelatedAnchor, false, pPosition);
	}
	
	/**
	 * Creates an anchor related to another anchor of this layout.
	 * 
	 * @param pRelatedAnchor the related anchor
	 * @param pAutoSize whether the anchor follows the size of the component
	 * @param pPosition the position relative to the related anchor
	 * @return the anchor
	 */
	private synchronized IAnchor createAnchor(IAnchor pRelatedAnchor, boolean pAutoSize, int pPosition)
	{
		// Wrappers are resolved through getResource. A null argument, or an anchor of another
		// layout, yields null, and the call fails with IllegalArgumentException before the counter
		// changes.
		Anchor related = toAnchor(pRelatedAnchor);
		
		if (related == null)
		{
			throw new IllegalArgumentException("The related anchor must be an anchor of this layout!");
		}
		
		// The counter only grows, so names such as hc1, vc2 and hc3 are never reused within one
		// layout, even when both orientations are mixed. The new anchor takes the orientation of
		// its related anchor.
		createdAnchors++;
		
		String sName = (related.orientation == HORIZONTAL ? "h" : "v") + "c" + createdAnchors;
		
		return addAnchor(new Anchor(this, sName, related.orientation, related, pAutoSize, pPosition));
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
		// Anchors are passed in the order top, left, bottom, right. Example: columns 1 to 2 in row
		// 0 give t0, l1, b0, r2, and any of them and their chains are created on first use.
		return new Constraints(getRowTopAnchor(pBeginRow), getColumnLeftAnchor(pBeginColumn), 
							   getRowBottomAnchor(pEndRow), getColumnRightAnchor(pEndColumn));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IConstraints getConstraints(IAnchor pTopAnchor, IAnchor pLeftAnchor, IAnchor pBottomAnchor, IAnchor pRightAnchor)
	{
		IAnchor anchorTop = pTopAnchor;
		IAnchor anchorLeft = pLeftAnchor;
		IAnchor anchorBottom = pBottomAnchor;
		IAnchor anchorRight = pRightAnchor;
		
		// a missing side follows the size of the component
		if (anchorTop == null && anchorBottom != null)
		{
			// Only one missing side per axis is filled in: the opposite anchor becomes the related
			// anchor of a new auto sized anchor. If both sides of an axis are null they stay null,
			// and a given anchor of another layout makes createAnchor throw.
			anchorTop = createAnchor(anchorBottom);
		}
		else if (anchorBottom == null && anchorTop != null)
		{
			anchorBottom = createAnchor(anchorTop);
		}
		
		if (anchorLeft == null && anchorRight != null)
		{
			anchorLeft = createAnchor(anchorRight);
		}
		else if (anchorRight == null && anchorLeft != null)
		{
			anchorRight = createAnchor(anchorLeft);
		}
		
		// When both sides of an axis are given, the anchors are stored as passed, with no check
		// that they belong to this layout.
		return new Constraints(anchorTop, anchorLeft, anchorBottom, anchorRight);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConstraints(IComponent pComponent, IConstraints pConstraints)
	{
		// Null is passed on unchanged. Any other value must be Constraints, or a wrapper whose
		// resource is Constraints, otherwise IllegalArgumentException is thrown; the unwrapped
		// object is what gets passed on.
		if (pConstraints != null && toConstraints(pConstraints) == null)
		{
			throw new IllegalArgumentException("The constraints are no constraints of a form layout!");
		}
		
		super.setConstraints(pComponent, toConstraints(pConstraints));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized String getAsString()
	{
		// Example with the defaults: FormLayout, the margins text, then 5,5 and the ALIGN_STRETCH
		// value twice, followed by one semicolon separated entry per anchor.
		StringBuilder sb = new StringBuilder("FormLayout,");
		
		sb.append(getMarginsAsString());
		sb.append(',');
		sb.append(horizontalGap);
		sb.append(',');
		sb.append(verticalGap);
		sb.append(',');
		sb.append(horizontalAlignment);
		sb.append(',');
		sb.append(verticalAlignment);
		
		// The map keeps insertion order, so the list always starts with l, r, t, b, lm, rm, tm, bm
		// and then follows creation order. Synchronizing with the anchor factories keeps the map
		// from changing while it is iterated.
		for (Anchor anchor : anchors.values())
		{
			sb.append(';');
			sb.append(anchor.getAsString());
		}
		
		return sb.toString();
	}
	
	/**
	 * Gets the names of all anchors.
	 * 
	 * @return the anchor names
	 */
	public synchronized List<String> getAnchorNames()
	{
		// Returns a copy, so callers can keep or change the list without touching the map.
		return new ArrayList<String>(anchors.keySet());
	}
	
	/**
	 * Adds an anchor to the anchors of this layout.
	 * 
	 * @param pAnchor the anchor
	 * @return the anchor
	 */
	private Anchor addAnchor(Anchor pAnchor)
	{
		// The name is the key, so an anchor with an existing name would replace the stored one.
		// The column and row factories call this only after a lookup by that name returned null,
		// and created anchors get a fresh counter in their name.
		anchors.put(pAnchor.name, pAnchor);
		
		return pAnchor;
	}
	
	/**
	 * Gets the anchor of this layout for an anchor or a wrapper of an anchor.
	 * 
	 * @param pAnchor the anchor
	 * @return the anchor or <code>null</code> if it is no anchor of this layout
	 */
	private Anchor toAnchor(IAnchor pAnchor)
	{
		Object obj = pAnchor;
		
		// An IAnchor that is not an Anchor is unwrapped once through getResource. The layout check
		// keeps anchors of other form layouts out of this graph.
		if (!(obj instanceof Anchor) && pAnchor != null)
		{
			obj = pAnchor.getResource();
		}
		
		return obj instanceof Anchor && ((Anchor)obj).layout == this ? (Anchor)obj : null;
	}
	
	/**
	 * Gets the constraints of this layout for constraints or a wrapper of constraints.
	 * 
	 * @param pConstraints the constraints
	 * @return the constraints or <code>null</code>
	 */
	private static Constraints toConstraints(IConstraints pConstraints)
	{
		Object obj = pConstraints;
		
		// Unwraps the same way as toAnchor but with no layout check, so Constraints made by
		// another form layout pass.
		if (!(obj instanceof Constraints) && pConstraints != null)
		{
			obj = pConstraints.getResource();
		}
		
		return obj instanceof Constraints ? (Constraints)obj : null;
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * An anchor of the form layout: a position relative to a related anchor, or the size of the component
	 * if the anchor is auto sized.
	 */
	public static class Anchor extends WebResource implements IAnchor
	{
		/** the layout. */
		private final WebFormLayout layout;
		
		/** the name of the anchor. */
		private final String name;
		
		/** the orientation. */
		private final int orientation;
		
		/** the related anchor or <code>null</code> for a border anchor. */
		private final Anchor relatedAnchor;
		
		/** whether the anchor is auto sized. */
		private boolean autoSize;
		
		/** the position relative to the related anchor. */
		private int position;
		
		/**
		 * Creates a new instance of <code>Anchor</code>.
		 * 
		 * @param pLayout the layout
		 * @param pName the name
		 * @param pOrientation the orientation
		 * @param pRelatedAnchor the related anchor
		 * @param pAutoSize whether the anchor is auto sized
		 * @param pPosition the position
		 */
		Anchor(WebFormLayout pLayout, String pName, int pOrientation, Anchor pRelatedAnchor, boolean pAutoSize, int pPosition)
		{
			layout = pLayout;
			name = pName;
			orientation = pOrientation;
			relatedAnchor = pRelatedAnchor;
			autoSize = pAutoSize;
			position = pPosition;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public IFormLayout getLayout()
		{
			return layout;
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
			// Follows relatedAnchor links until the chain ends; for l2 it walks r1, l1, r0, l0, lm
			// and returns l. The links are final and always point to an anchor that existed
			// before, so no cycle can form and the loop ends.
			Anchor anchor = this;
			
			while (anchor.relatedAnchor != null)
			{
				anchor = anchor.relatedAnchor;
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
			// Setting a position also turns off auto size, so the anchor becomes fixed at that
			// position.
			position = pPosition;
			autoSize = false;
		}
		
		/**
		 * Gets the position relative to the border anchor: the sum of the positions of the chain.
		 * 
		 * @return the absolute position
		 */
		public int getAbsolutePosition()
		{
			// Auto size is ignored, so an auto sized anchor adds only its stored position. Example
			// with gap 5 and margin 10: r-2 gives -5 + 0 + 0 - 10 + 0 = -15 from the right border.
			int iPos = 0;
			
			for (Anchor anchor = this; anchor != null; anchor = anchor.relatedAnchor)
			{
				iPos += anchor.position;
			}
			
			return iPos;
		}
		
		/**
		 * Gets the name of the anchor.
		 * 
		 * @return the name
		 */
		public String getName()
		{
			return name;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getAsString()
		{
			// Example: the left margin anchor gives lm,l,f,10. A border anchor shows - as its
			// related name, and an auto sized anchor shows a.
			return name + "," + (relatedAnchor == null ? "-" : relatedAnchor.name) + "," + (autoSize ? "a" : "f") + "," + position;
		}
		
	}	// Anchor
	
	/**
	 * The constraints of a component in the form layout: its four anchors. The string form is
	 * <code>top;left;bottom;right</code> with the anchor names.
	 */
	public static class Constraints extends WebResource implements IConstraints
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
		 * Creates a new instance of <code>Constraints</code>.
		 * 
		 * @param pTopAnchor the top anchor
		 * @param pLeftAnchor the left anchor
		 * @param pBottomAnchor the bottom anchor
		 * @param pRightAnchor the right anchor
		 */
		public Constraints(IAnchor pTopAnchor, IAnchor pLeftAnchor, IAnchor pBottomAnchor, IAnchor pRightAnchor)
		{
			topAnchor = pTopAnchor;
			leftAnchor = pLeftAnchor;
			bottomAnchor = pBottomAnchor;
			rightAnchor = pRightAnchor;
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
		public void setTopAnchor(IAnchor pAnchor)
		{
			topAnchor = pAnchor;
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
		public void setLeftAnchor(IAnchor pAnchor)
		{
			leftAnchor = pAnchor;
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
		public void setBottomAnchor(IAnchor pAnchor)
		{
			bottomAnchor = pAnchor;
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
		public void setRightAnchor(IAnchor pAnchor)
		{
			rightAnchor = pAnchor;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getAsString()
		{
			// Example for the single cell at column 1, row 0: t0;l1;b0;r1.
			return anchorName(topAnchor) + ";" + anchorName(leftAnchor) + ";" + anchorName(bottomAnchor) + ";" + anchorName(rightAnchor);
		}
		
		/**
		 * Gets the name of an anchor.
		 * 
		 * @param pAnchor the anchor or a wrapper
		 * @return the name or <code>-</code>
		 */
		private static String anchorName(IAnchor pAnchor)
		{
			if (pAnchor == null)
			{
				return "-";
			}
			
			// A non Anchor is unwrapped once. If the resource is still not an Anchor, the side is
			// written as -, the same as a null side.
			Object obj = pAnchor instanceof Anchor ? pAnchor : pAnchor.getResource();
			
			return obj instanceof Anchor ? ((Anchor)obj).name : "-";
		}
		
	}	// Constraints
	
}	// WebFormLayout
