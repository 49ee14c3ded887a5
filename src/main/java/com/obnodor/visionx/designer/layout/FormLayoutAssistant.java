/*
 * Supports moving components into cells of a UIFormLayout container in the designer, resizing
 * their cell span and dragging their edge anchors. When a drag starts, collectAnchors orders the
 * column and row anchors from each border, gives each a compact cell index and snapshots every
 * component's constraints and every anchor position. Each later initialize call puts the anchor
 * positions back from that snapshot. updateAnchors then picks the target cell under the pointer,
 * shifts all constraints to open a column or row when needed, and builds highlight lines. restore
 * reapplies the snapshot; initialize, getAnchorDragger and dragAnchor refresh width, height and
 * insets before reading absolute positions.
 */
package com.obnodor.visionx.designer.layout;

import com.obnodor.visionx.designer.IAnchorLayoutAssistant;
import com.obnodor.visionx.designer.UIDesignPanel;
import com.obnodor.visionx.designer.UIDesigner;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.IPopupMenuButton;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.ui.layout.IFormLayout.IAnchor;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * {@link FormLayoutAssistant} the layout assistant for the {@link UIFormLayout}.
 */
public class FormLayoutAssistant implements IAnchorLayoutAssistant
{
	/** default constraint. */
	public static final int DEFAULT_CONSTRAINT  = 0;
	
	/** hcenter constraint */
	public static final int HCENTER_CONSTRAINT  = 1;
	
	/** vcenter constraint */
	public static final int VCENTER_CONSTRAINT  = 2;
	
	/** center constraint. */
	public static final int CENTER_CONSTRAINT   = 3;
	
	/** left constraint */
	public static final int LEFT_CONSTRAINT		= 4;
	
	/** top constraint */
	public static final int TOP_CONSTRAINT		= 5;
	
	/** right constraint */
	public static final int RIGHT_CONSTRAINT	= 6;
	
	/** bottom constraint */
	public static final int BOTTOM_CONSTRAINT	= 7;
	
	/** default value for the form-layout. */
	public static final UIFormLayout REFERENCE = new UIFormLayout();
	
	/** the container get every call updated */
	private IContainer container;
	
	/** the layout of the container */
	private UIFormLayout layout;
	
	/** container width */
	private int width;
	
	/** container height */
	private int height;
	
	/** insets of the container */
	private IInsets insets = null;
	
	/** the anchors of left insets */
	private List<IAnchor> leftAnchors = new ArrayList<IAnchor>();
	
	/** the anchors of top insets */
	private List<IAnchor> topAnchors = new ArrayList<IAnchor>();
	
	/** the anchors of right insets */
	private List<IAnchor> rightAnchors = new ArrayList<IAnchor>();
	
	/** the anchors of bottom insets */
	private List<IAnchor> bottomAnchors = new ArrayList<IAnchor>();
	
	/** the start anchors of columns */
	private List<IAnchor> columnStartAnchors = new ArrayList<IAnchor>();
	
	/** the start anchors of rows */
	private List<IAnchor> rowStartAnchors = new ArrayList<IAnchor>();
	
	/** the end anchors of columns */
	private List<IAnchor> columnEndAnchors = new ArrayList<IAnchor>();
	
	/** the end anchors of rows */
	private List<IAnchor> rowEndAnchors = new ArrayList<IAnchor>();
	
	/** the indexed anchors */
	private Map<IAnchor, Integer> anchorIndexes = new HashMap<IAnchor, Integer>();
	
	/** the converted constraints */
	private Map<IComponent, int[]> convertedConstraints = new HashMap<IComponent, int[]>();
	
	/** the constraints of the component */
	private Map<IComponent, IFormLayout.IConstraints> componentConstraints = new HashMap<IComponent, IFormLayout.IConstraints>();
	
	/** the positions of the anchors */
	private Map<IAnchor, Integer> anchorPositions = new HashMap<IAnchor, Integer>();
	
	/** the usedAnchors */
	private Map<IAnchor, IAnchor> usedAnchors = new HashMap<IAnchor, IAnchor>();
	
	/** the anchors of the component */
	private Map<IAnchor, IAnchor> componentAnchors = new HashMap<IAnchor, IAnchor>();
	
	/** the source constraints */
	private IFormLayout.IConstraints sourceConstraints;
	
	/** is the preferred size is set */
	private boolean preferredSizeAdjusted;
	
	/** the anchor positions */
	private IRectangle[][] anchorRectangles;
	
	/** the componentindex */
	private int componentIndex;
	
	/** the constraints of the component */
	private IFormLayout.IConstraints constraints = null;
	
	/** the saved anchor of the layout. */
	private IAnchor savedAnchor = null;
	
	/** the current layout mode */
	private int layoutMode;
	
	/** is currently dragging. */
	private boolean dragging = false;
	
	/** is currently rebuilding. */
	private boolean rebuilding = false;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(IContainer pContainer, IComponent pComponent, int pX, int pY, int pPreferredDragger,
	        int pLayoutMode, Object pLayoutOperationSource, int pDragFlags, boolean pStartDrag)
    {
		// set the layout mode.
		layoutMode = pLayoutMode; 
		
		// set the source constraints, when the parameter is the constraints of the form-layout.
		if (pLayoutOperationSource instanceof IFormLayout.IConstraints)
		{
		    // updateAnchors reads these constraints in every layout mode other than MOVE, so those
		    // modes depend on getting a form-layout constraints object here.
		    sourceConstraints = (IFormLayout.IConstraints)pLayoutOperationSource;
		}
		else
		{
		    // Any other source clears the value, so constraints from an earlier operation are not
		    // carried into this one.
		    sourceConstraints = null;
		}		
		
		// get the bounds of the container.
		IRectangle layoutBounds = pContainer.getBounds();
		
		// set the width and height.
		width = layoutBounds.getWidth();
		// width and height give the length of the highlight lines built by getAnchorRectangle and
		// getAnchorDragger.
		height = layoutBounds.getHeight();
		
		// get the insets of the container.
		insets = getInsets(pContainer);
		
		// Set only when a drag ends after the preferred size was enlarged; the sizes are cleared
		// after updateAnchors has run with the enlarged bounds.
		boolean restorePreferredSize = false;
		
		// The snapshot is rebuilt only when the container changes, its component count no longer
		// matches the stored constraints, or the drag state flips; otherwise every pointer move
		// reuses the snapshot from the drag start.
		if (pContainer != container || convertedConstraints.size() != pContainer.getComponentCount() || dragging != pStartDrag)
		{
			if (pStartDrag)
			{
				// initialize the layout.
				initialize(pContainer);
				
				// is there a preferred-size set.
				preferredSizeAdjusted = !pContainer.isPreferredSizeSet() && layoutMode == UIDesignPanel.MOVE;
				
				// In MOVE mode without an explicit preferred size, the container grows by the
				// dragged component's preferred size plus one gap per axis, and that extra size is
				// stored under "additionalLayoutSize". Example: preferred 300x200, component 80x20
				// and gaps of 5 give 385x225.
				if (preferredSizeAdjusted)
				{
					// get the preferred size of the container.
					IDimension preferredSize = pContainer.getPreferredSize();
					// get the preferred size of the component which is under the pointer.
					IDimension compPreferredSize = UIDesigner.getPreferredSize(pComponent);
					// add the horizontal gap to the width of the component.
					compPreferredSize.setWidth(compPreferredSize.getWidth() + layout.getHorizontalGap());
					// add the vertical gap to the height of the component.
					compPreferredSize.setHeight(compPreferredSize.getHeight() + layout.getVerticalGap());
					
					((UIComponent)pContainer).putObject("additionalLayoutSize", compPreferredSize);
					
					// update the size of the container.
					pContainer.setPreferredSize(new UIDimension(preferredSize.getWidth() + compPreferredSize.getWidth(), 
							                                    preferredSize.getHeight() + compPreferredSize.getHeight()));
					// The old preferred size becomes the minimum; restore or the end of the drag
					// sets both values back to null.
					pContainer.setMinimumSize(new UIDimension(preferredSize.getWidth(), preferredSize.getHeight()));
				}
			}
			else if (preferredSizeAdjusted)
			{
				// The enlargement is undone only after updateAnchors below has used the current
				// bounds.
				restorePreferredSize = true;
			}
		}
		// Remembered so the next call can tell whether a drag has just started or just ended.
		dragging = pStartDrag;
		
		// get the bounds of the component
		layoutBounds = pComponent.getBounds();

		// Computes the target constraints, componentIndex and anchor rectangles for the pointer,
		// always starting from the snapshot taken at drag start.
		updateAnchors(pContainer, pComponent, pX, pY, layoutBounds.getX(), layoutBounds.getY(), 
				      layoutBounds.getWidth(), layoutBounds.getHeight(), pStartDrag);

		if (restorePreferredSize)
		{		
			// Clears the explicit sizes that were set when the drag started.
			pContainer.setPreferredSize(null);
			pContainer.setMinimumSize(null);
		}
    }

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void uninitialize()
	{
		// Drops every reference and snapshot; because container becomes null, the next initialize
		// call always collects the anchors again.
		container = null;
		preferredSizeAdjusted = false;
		layout=null;
		leftAnchors.clear();
		topAnchors.clear();
		rightAnchors.clear();
		bottomAnchors.clear();
		columnStartAnchors.clear();
		rowStartAnchors.clear();
		columnEndAnchors.clear();
		rowEndAnchors.clear();
		anchorIndexes.clear();
		convertedConstraints.clear();
		componentConstraints.clear();
		anchorPositions.clear();
		usedAnchors.clear();
		componentAnchors.clear();
		sourceConstraints = null;
		anchorRectangles = null;
		constraints = null;
		savedAnchor = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void restore(IContainer pContainer)
	{
		// restore all constraints.
		for (Entry<IComponent, IFormLayout.IConstraints> entry : componentConstraints.entrySet())
		{
			// Puts back each constraints object captured by the last collectAnchors, which undoes
			// the temporary cell shifts made by updateAnchors.
			layout.setConstraints(entry.getKey(), entry.getValue());
		}
		
		// restore the anchor positions.
		for (Entry<IAnchor, Integer> entry : anchorPositions.entrySet())
		{
			// Anchor positions come from the same snapshot; a null entry turns the anchor back to
			// autosize.
			setAnchorPosition(entry.getKey(), entry.getValue());
		}
		
		// Undoes the container enlargement made at drag start.
		if (preferredSizeAdjusted)
		{
			container.setPreferredSize(null);
			container.setMinimumSize(null);
		}
		
		// Rolls back an anchor drag still in progress: dragAnchor created savedAnchor with the
		// dragged anchor as its related anchor and copied the original position and autosize flag
		// into it.
		if (savedAnchor != null)
		{
			savedAnchor.getRelatedAnchor().setPosition(savedAnchor.getPosition());
			savedAnchor.getRelatedAnchor().setAutoSize(savedAnchor.isAutoSize());
			savedAnchor = null;
			pContainer.setPreferredSize(null);
			pContainer.setMinimumSize(null);
		}
		
		// The next initialize or dragAnchor call then treats its call as a fresh start.
		dragging = false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getComponentIndex()
	{
		// Set by updateAnchors through findComponentIndexAt for the current target cell.
		return componentIndex;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getConstraints()
	{
		// Target constraints from the last updateAnchors run, null before one: a single cell when
		// moving, the chosen span when resizing.
		return constraints;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRectangle getDropArea()
	{
		// No drop area is computed for form layouts.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getConstraintsText()
	{
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRectangle[][] getAnchors()
	{
		// Rebuilt by updateAnchors and set to null by dragAnchor and uninitialize, so callers can
		// receive null.
		return anchorRectangles;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int[] getAllowedDragger(IContainer pContainer, IComponent pComponent, 
    		Object pLayoutOperationSource, int pDraggerType)
    {
		return null;
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetSize(IContainer pContainer, IComponent pComponent, 
    		int pPosition)
    {
		// Reassigns the layout field as a side effect, so later getConstraints(int[]) calls work
		// on this container's layout.
		layout = (UIFormLayout)pContainer.getLayout();
		IFormLayout.IConstraints constraints = layout.getConstraints(pComponent);
				
		// pPosition is a cell of a 3x3 grid numbered row by row; column minus one gives the
		// horizontal side, row minus one the vertical side. Example: 3 gives 3%3-1 = -1 and 3/3-1
		// = 0, the left edge only; 7 gives 0 and 1, the bottom edge only; 4 touches no edge.
		int horizontalAutoResizing = pPosition % 3 - 1;
		int verticalAutoResizing = pPosition / 3 - 1;
		
		// With both horizontal anchors autosize, each horizontal reset below only sets autosize
		// again instead of a fixed offset.
		boolean dragSizeX = constraints.getLeftAnchor().isAutoSize() && constraints.getRightAnchor().isAutoSize();
		
		boolean dragSizeY = constraints.getTopAnchor().isAutoSize() && constraints.getBottomAnchor().isAutoSize();	
		
		// horizontal resizing.
		if (horizontalAutoResizing < 0)
		{
			// when not dragsize and not right to left anchor, then reset the position to the corresponding
			// reference object value else set autosize.
			if (dragSizeX || constraints.getLeftAnchor().getBorderAnchor().equals(layout.getRightAnchor()))
			{
				constraints.getLeftAnchor().setAutoSize(true);
			}
			else
			{
				if (constraints.getLeftAnchor().equals(layout.getLeftMarginAnchor()))
				{
					// An edge on the layout's left margin anchor gets the margin offset of the
					// fresh REFERENCE layout; any other left edge gets one horizontal gap.
					constraints.getLeftAnchor().setPosition(REFERENCE.getLeftMarginAnchor().getPosition());
				}
				else
				{
					constraints.getLeftAnchor().setPosition(layout.getHorizontalGap());
				}
			}
		}
		else if (horizontalAutoResizing > 0)
		{
			if (dragSizeX || constraints.getRightAnchor().getBorderAnchor().equals(layout.getLeftAnchor()))
			{
				constraints.getRightAnchor().setAutoSize(true);
			}
			else
			{
				if (constraints.getRightAnchor().equals(layout.getRightMarginAnchor()))
				{
					constraints.getRightAnchor().setPosition(REFERENCE.getRightMarginAnchor().getPosition());
				}
				else
				{
					// Right and bottom edges store their default as a negative gap, mirroring the
					// positive left and top defaults.
					constraints.getRightAnchor().setPosition(-layout.getHorizontalGap());
				}
			}
		}
		
		// vertical resizing.
		if (verticalAutoResizing < 0)
		{
			// As in the horizontal branch, an anchor measured from the opposite border goes back
			// to autosize.
			if (dragSizeY || constraints.getTopAnchor().getBorderAnchor().equals(layout.getBottomAnchor()))
			{
				constraints.getTopAnchor().setAutoSize(true);
			}
			else
			{
				if (constraints.getTopAnchor().equals(layout.getTopMarginAnchor()))
				{
					// Same rules as the horizontal case, using the top margin of REFERENCE and the
					// vertical gap.
					constraints.getTopAnchor().setPosition(REFERENCE.getTopMarginAnchor().getPosition());
				}
				else
				{
					constraints.getTopAnchor().setPosition(layout.getVerticalGap());
				}
			}
		}
		else if (verticalAutoResizing > 0)
		{
			if (dragSizeY || constraints.getBottomAnchor().getBorderAnchor().equals(layout.getTopAnchor()))
			{
				constraints.getBottomAnchor().setAutoSize(true);
			}
			else
			{
				if (constraints.getBottomAnchor().equals(layout.getBottomMarginAnchor()))
				{
					// A bottom edge on the bottom margin anchor takes the REFERENCE margin; other
					// bottom edges get minus one vertical gap.
					constraints.getBottomAnchor().setPosition(REFERENCE.getBottomMarginAnchor().getPosition());
				}
				else
				{
					constraints.getBottomAnchor().setPosition(-layout.getVerticalGap());
				}
			}
		}
	    
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRectangle[][] getAnchorDragger(IContainer pContainer, IComponent pComponent, 
    		Object pLayoutOperationSource, int pDraggerType)
    {
		// Returns null for a component without constraints; the cast requires the container to use
		// a form layout.
		IFormLayout.IConstraints constraints = (IFormLayout.IConstraints)pContainer.getLayout().getConstraints(pComponent);
		
		if (constraints != null)
		{
			// Size and insets are refreshed first because getAbsolutePosition adds the insets and
			// the lines span the full width or height.
			IRectangle layoutBounds = pContainer.getBounds();
			width = layoutBounds.getWidth();
			height = layoutBounds.getHeight();
			
			insets = getInsets(pContainer);
			
			int left = getAbsolutePosition(constraints.getLeftAnchor());
			// End edges are drawn one pixel inside, so a right anchor at absolute 120 puts its
			// line at 119.
			int right = getAbsolutePosition(constraints.getRightAnchor()) - 1;
			int top = getAbsolutePosition(constraints.getTopAnchor());
			int bottom = getAbsolutePosition(constraints.getBottomAnchor()) - 1;
			
			// Each edge's partner line is at its related anchor; for left and top edges that
			// partner line is shifted one pixel back.
			int rightAnchor = getRelatedAnchorAbsolutePosition(constraints.getLeftAnchor()) - 1;
			int left2Anchor = getRelatedAnchorAbsolutePosition(constraints.getRightAnchor());
			int bottomAnchor = getRelatedAnchorAbsolutePosition(constraints.getTopAnchor()) - 1;
			int top2Anchor = getRelatedAnchorAbsolutePosition(constraints.getBottomAnchor());

			// Four pairs in the order left, right, top, bottom, matching dragger types 0 to 3 in
			// dragAnchor and resetAnchor; horizontal pairs are zero-width lines of full height,
			// vertical pairs zero-height lines of full width.
			return new IRectangle[][] {{new UIRectangle(left, 0, 0, height), new UIRectangle(rightAnchor, 0, 0, height)},
									   {new UIRectangle(right, 0, 0, height), new UIRectangle(left2Anchor, 0, 0, height)},
					                   {new UIRectangle(0, top, width, 0), new UIRectangle(0, bottomAnchor, width, 0)},
					                   {new UIRectangle(0, bottom, width, 0), new UIRectangle(0, top2Anchor, width, 0)}};
		}
		return null;
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean[] isAnchorDraggerDefault(IContainer pContainer, IComponent pComponent)
	{
		// Reports per edge, in order left, right, top, bottom, whether it already holds the value
		// resetSize would set, except that both edges of an axis whose two anchors are autosize
		// report false.
		IFormLayout layout = (IFormLayout)pContainer.getLayout();
		IFormLayout.IConstraints constraints = layout.getConstraints(pComponent);
		
		if (constraints != null)
		{
			boolean isLeftAnchorDraggerSet;
			boolean isRightAnchorDraggerSet;
			
			boolean isDragSizeX = constraints.getRightAnchor().isAutoSize() && constraints.getLeftAnchor().isAutoSize();
			
			boolean isDragSizeY = constraints.getBottomAnchor().isAutoSize() && constraints.getTopAnchor().isAutoSize();	
			
			if (isDragSizeX)
			{
				// An axis with both anchors autosize has no default to compare against, so both
				// flags are false.
				isLeftAnchorDraggerSet = isRightAnchorDraggerSet = false;
			}
			else
			{
				// An edge measured from the opposite border counts as default only while it is
				// autosize.
				if (constraints.getLeftAnchor().getBorderAnchor().equals(layout.getRightAnchor()))
				{
					isLeftAnchorDraggerSet = constraints.getLeftAnchor().isAutoSize();
				}
				else
				{
					if (constraints.getLeftAnchor().equals(layout.getLeftMarginAnchor()))
					{
						// Margin edges are compared with the REFERENCE margin, other left edges
						// with exactly one horizontal gap.
						isLeftAnchorDraggerSet = constraints.getLeftAnchor().getPosition() == REFERENCE.getLeftMarginAnchor().getPosition();
					}
					else
					{
						isLeftAnchorDraggerSet = constraints.getLeftAnchor().getPosition() == layout.getHorizontalGap();
					}
				}
			}
			
			if (isDragSizeX)
			{
				isRightAnchorDraggerSet = false;
			}
			else
			{
				if (constraints.getRightAnchor().getBorderAnchor().equals(layout.getLeftAnchor()))
				{
					isRightAnchorDraggerSet = constraints.getRightAnchor().isAutoSize();
				}
				else
				{
					if (constraints.getRightAnchor().equals(layout.getRightMarginAnchor()))
					{
						isRightAnchorDraggerSet = constraints.getRightAnchor().getPosition() == REFERENCE.getRightMarginAnchor().getPosition();
					}
					else
					{
						// Right edges compare with minus one gap, the value resetSize writes.
						isRightAnchorDraggerSet = constraints.getRightAnchor().getPosition() == -layout.getHorizontalGap();
					}
				}
			}
			
			boolean isTopAnchorDraggerSet;
			boolean isBottomAnchorDraggerSet;
			
			// The vertical checks mirror the horizontal ones with top, bottom and the vertical
			// gap.
			if (isDragSizeY)
			{
				isTopAnchorDraggerSet = isBottomAnchorDraggerSet = false;
			}
			else
			{
				if (constraints.getTopAnchor().getBorderAnchor().equals(layout.getBottomAnchor()))
				{
					isTopAnchorDraggerSet = constraints.getTopAnchor().isAutoSize();
				}
				else
				{
					if (constraints.getTopAnchor().equals(layout.getTopMarginAnchor()))
					{
						isTopAnchorDraggerSet = constraints.getTopAnchor().getPosition() == REFERENCE.getTopMarginAnchor().getPosition();
					}
					else
					{
						isTopAnchorDraggerSet = constraints.getTopAnchor().getPosition() == layout.getVerticalGap();
					}
				}
			}
			
			if (isDragSizeY)
			{
				isBottomAnchorDraggerSet = false;
			}
			else
			{
				if (constraints.getBottomAnchor().getBorderAnchor().equals(layout.getTopAnchor()))
				{
					isBottomAnchorDraggerSet = constraints.getBottomAnchor().isAutoSize();
				}
				else
				{
					if (constraints.getBottomAnchor().equals(layout.getBottomMarginAnchor()))
					{
						isBottomAnchorDraggerSet = constraints.getBottomAnchor().getPosition() == REFERENCE.getBottomMarginAnchor().getPosition();
					}
					else
					{
						isBottomAnchorDraggerSet = constraints.getBottomAnchor().getPosition() == -layout.getVerticalGap();
					}
				}
			}
			
			return new boolean[] {isLeftAnchorDraggerSet, isRightAnchorDraggerSet, isTopAnchorDraggerSet, isBottomAnchorDraggerSet};
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dragAnchor(IContainer pContainer, IComponent pComponent, int pDraggerType, 
			int pDeltaX, int pDeltaY, boolean pInitialDeltaValues)
	{
		// pDeltaX and pDeltaY act as absolute target coordinates: each branch shifts the anchor by
		// the difference between the target and its current absolute position.
		UIFormLayout layout = (UIFormLayout)pContainer.getLayout();
		IFormLayout.IConstraints constraints = layout.getConstraints(pComponent);
		if (constraints != null)
		{
			// On the first call of a drag the preferred size is pinned at its current value and
			// the minimum set to 0 until the drag ends.
			if (pInitialDeltaValues && !dragging)
			{
				pContainer.setPreferredSize(pContainer.getPreferredSize());
				pContainer.setMinimumSize(new UIDimension(0, 0));
			}
			IRectangle layoutBounds = pContainer.getBounds();
			width = layoutBounds.getWidth();
			height = layoutBounds.getHeight();
			
			insets = getInsets(pContainer);

			boolean dragSizeX = constraints.getLeftAnchor().isAutoSize() && constraints.getRightAnchor().isAutoSize();
			
			boolean dragSizeY = constraints.getTopAnchor().isAutoSize() && constraints.getBottomAnchor().isAutoSize();	
			
			// dragger types: 0 = left, 1 = right, 2 = top, 3 = bottom
		  	if (pDraggerType == 0 && !dragSizeX)
			{
		  		IAnchor anchor = constraints.getLeftAnchor();
				if (pInitialDeltaValues && !dragging)
				{
					// Copies the original position and autosize flag into a new anchor related to
					// the dragged one, so restore can write them back.
					savedAnchor = layout.createAnchor(anchor, anchor.getPosition());
					savedAnchor.setAutoSize(anchor.isAutoSize());
				}
				int pos = getAbsolutePosition(anchor);					
				// Example: position 10 at absolute 110 with target 125 gives 10+125-110 = 25; with
				// the related anchor unchanged the edge lands at 125. Autosize is switched off so
				// the layout uses the new position.
				anchor.setPosition(anchor.getPosition() + pDeltaX - pos);
				anchor.setAutoSize(false);
				
				// The cached move highlight no longer matches the layout, so it is dropped.
				anchorRectangles = null;
			}
			else if (pDraggerType == 1 && !dragSizeX)
			{
				IAnchor anchor = constraints.getRightAnchor();
				
				if (pInitialDeltaValues && !dragging)
				{
					savedAnchor = layout.createAnchor(anchor, anchor.getPosition());
					savedAnchor.setAutoSize(anchor.isAutoSize());
				}
				
				// The minus one matches the line drawn one pixel inside by getAnchorDragger, so
				// the edge ends one pixel past the target: target 119 puts the right edge at 120.
				int pos = getAbsolutePosition(anchor) - 1;				
				anchor.setPosition(anchor.getPosition() + pDeltaX - pos);
				anchor.setAutoSize(false);

				anchorRectangles = null;
			}
			else if (pDraggerType == 2 && !dragSizeY)
			{				
				IAnchor anchor = constraints.getTopAnchor();
				
				if (pInitialDeltaValues && !dragging)
				{
					savedAnchor = layout.createAnchor(anchor, anchor.getPosition());
					savedAnchor.setAutoSize(anchor.isAutoSize());
				}
				
				int pos = getAbsolutePosition(anchor);					
				anchor.setPosition(anchor.getPosition()+pDeltaY - pos);
				anchor.setAutoSize(false);
				
				anchorRectangles = null;
			}
			else if (pDraggerType == 3 && !dragSizeY)
			{				
				IAnchor anchor = constraints.getBottomAnchor();

				if (pInitialDeltaValues && !dragging)
				{
					savedAnchor = layout.createAnchor(anchor, anchor.getPosition());
					savedAnchor.setAutoSize(anchor.isAutoSize());
				}				
				
				int pos = getAbsolutePosition(anchor) - 1;				
				anchor.setPosition(anchor.getPosition()+pDeltaY - pos);
				anchor.setAutoSize(false); 
				
				anchorRectangles = null;
			}
		}		
		// The drag ends when pInitialDeltaValues turns false: the saved anchor is dropped so
		// restore no longer reverts the edge, and the sizes pinned at the start are cleared.
		if (!pInitialDeltaValues && dragging)
		{
			savedAnchor = null;
			pContainer.setPreferredSize(null);
			pContainer.setMinimumSize(null);
		}
		// A true value on the next call continues the same drag without saving the anchor again.
		dragging = pInitialDeltaValues;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetAnchor(IContainer pContainer, IComponent pComponent, int pDraggerType)
	{
		// the reset position is an index in a 3x3 grid (middle left, middle right, top center, bottom center)
		switch (pDraggerType)
		{
		    case 0:
				 resetSize(pContainer, pComponent, 3);
				 break;
		    case 1:
				 resetSize(pContainer, pComponent, 5);
				 break;
		    case 2:
				 resetSize(pContainer, pComponent, 1);
				 break;
		    case 3:
				 resetSize(pContainer, pComponent, 7);
				 break;
			default:
				 break;
		}
    }
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void setCalculatedComponentBounds(IRectangle pRect) {	
	}
	
    /**
     * Checks whether the given component is a button or a popup menu button.
     * 
     * @param pComp the component.
     * @return true if the component is a button.
     */
	public boolean isButton(IComponent pComp) {
		if(pComp instanceof IButton || pComp instanceof IPopupMenuButton) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gets the insets of the given container.
	 * 
	 * @param pContainer the container.
	 * @return the insets.
	 */
	public static IInsets getInsets(IContainer pContainer)
	{
		// Only a UIContainer supplies insets; for any other container null is returned and
		// getAbsolutePosition adds nothing.
		if (pContainer instanceof UIContainer)
		{
			return ((UIContainer)pContainer).getInsets();
		}
		return null;
	}
	
	/**
	 * Gets the anchor position.
	 * 
	 * @param pAnchor the anchor.
	 * @return the anchor position.
	 */
	public static Integer getAnchorPosition(IAnchor pAnchor)
	{
		// An autosize anchor is stored as null so setAnchorPosition can tell it from a fixed
		// position of 0.
		return pAnchor.isAutoSize() ? null : Integer.valueOf(pAnchor.getPosition());
	}
	
	/**
	 * Sets the anchor position.
	 * 
	 * @param pAnchor the anchor to set to.
	 * @param pPos the position.
	 */
	public static void setAnchorPosition(IAnchor pAnchor, Integer pPos)
	{
		// null switches autosize on and leaves the stored position untouched; a number switches
		// autosize off and sets the position.
		pAnchor.setAutoSize(pPos == null);
		if (pPos != null)
		{
			pAnchor.setPosition(pPos);
		}
	}
	
	/**
	 * Gets the absolute anchor position.
	 * 
	 * @param pAnchor the anchor.
	 * @return the absolute anchor position.
	 */
	public int getAbsolutePosition(IAnchor pAnchor)
	{
		// Adds the left or top inset by orientation. Example: an anchor at 40 with a left inset of
		// 5 gives 45.
		int pos = pAnchor.getAbsolutePosition();
		if (insets != null)
		{
			if (pAnchor.getOrientation() == IAnchor.HORIZONTAL)
			{
				pos += insets.getLeft();
			}
			else
			{
				pos += insets.getTop();
			}
		}
		return pos;
	}
	
	/**
	 * Gets the absolute anchor position.
	 * 
	 * @param pAnchor the anchor to get the position from.
	 * @return the absolute anchor position.
	 */
	public int getRelatedAnchorAbsolutePosition(IAnchor pAnchor)
	{
		// Without a related anchor the anchor's own position is returned, so the partner line
		// coincides with it.
		int pos = getAbsolutePosition(pAnchor);
		IAnchor relatedAnchor = pAnchor.getRelatedAnchor();
		
		if (relatedAnchor != null)
		{
			// The related anchor's own absolute position gives the far end of the gap.
			return getAbsolutePosition(relatedAnchor);
		}
		return pos;
	}
	
	/**
	 * updates the anchor values.
	 * 
	 * @param pContainer the container.
	 * @param pComponent the component.
	 * @param pX the x-value.
	 * @param pY the y-value.
	 * @param pCompX the component x-value.
	 * @param pCompY the component y-value.
	 * @param pCompWidth the component width.
	 * @param pCompHeight the component height.
	 * @param pInitialize is initializing.
	 */
	private void updateAnchors(IContainer pContainer, IComponent pComponent, int pX, int pY, int pCompX, int pCompY, int pCompWidth, int pCompHeight, boolean pInitialize)
	{
		// Each call starts from the anchor positions captured at drag start, undoing the shifts of
		// the previous call; otherwise gaps would keep moving further on each pointer move.
		for (Entry<IAnchor, Integer> entry : anchorPositions.entrySet())
		{
			setAnchorPosition(entry.getKey(), entry.getValue());
		}
		
		List<IRectangle[]> rects = new ArrayList<IRectangle[]>();
		
		IAnchor anchor;
				
		int leftIndex;
		int rightIndex;
		int bottomIndex;
		int topIndex;
		
		// leftAnchors holds the left border, then the left and right anchors of each column
		// counted from the left, then one trailing left anchor; the scans skip the last two
		// entries.
		if (layoutMode == UIDesignPanel.MOVE)
		{
			// leftIndex is the first anchor right of the pointer. Example: border 0, column 0 from
			// 10 to 50, next column at 60; pointer 30 stops at index 2, inside column 0, while
			// pointer 55 stops at index 3, the gap before column 1.
			for (leftIndex=0; leftIndex < leftAnchors.size() - 2; leftIndex++)
			{				
				if (pX < getAbsolutePosition(leftAnchors.get(leftIndex)))
				{					
					break;
				}
			}
			// rightAnchors runs from the right border inward over the right and left anchors of
			// columns -1, -2 and so on, so rightIndex is the first anchor at or left of the
			// pointer.
			for (rightIndex=0; rightIndex < rightAnchors.size() - 2; rightIndex++)
			{					
				if (pX >= getAbsolutePosition(rightAnchors.get(rightIndex)))
				{					
					break;
				}
			}
			for (topIndex=0; topIndex < topAnchors.size() - 2; topIndex++)
			{
				if (pY < getAbsolutePosition(topAnchors.get(topIndex)))
				{					
					break;
				}
			}
			for (bottomIndex=0; bottomIndex < bottomAnchors.size() - 2; bottomIndex++)
			{
				if (pY >= getAbsolutePosition(bottomAnchors.get(bottomIndex)))
				{					
					break;
				}
			}
			
			int tNewColumn;
			int tCol = 0;
			int tRow = 0;
			
			// Left-based numbering applies when no scanned right-side anchor is at or left of the
			// pointer and the pointer is not past the midpoint between the innermost scanned
			// right-side and left-side anchors; otherwise the cell is numbered from the right with
			// negative indices.
			if (rightIndex >= rightAnchors.size() - 2 && pX <= (getAbsolutePosition(rightAnchors.get(rightAnchors.size() - 3)) + 
							getAbsolutePosition(leftAnchors.get(leftAnchors.size() - 3))) / 2)
			{
				// An odd index is a column's left anchor, so the pointer is in the gap before it
				// and a column is opened; an even index above 0 is a right anchor inside an
				// existing column. Index 0, left of the border, also opens a column.
				if (leftIndex < leftAnchors.size() - 3)
				{
					tNewColumn = leftIndex == 0 || leftIndex % 2 == 1 ? 1 : 0;
				}
				else
				{
					// Past the last scanned column nothing is inserted, and the anchor second from
					// the end of the list, the right anchor of the column after the scanned ones,
					// goes back to autosize.
					tNewColumn = 0;
					if (leftAnchors.size() >= 2 && !leftAnchors.get(leftAnchors.size() - 2).isAutoSize())
					{
						leftAnchors.get(leftAnchors.size() - 2).setAutoSize(true);
					}
				}
				// Example: leftIndex 3 or 4 gives column 1; 0 or 1 gives column 0 because Java
				// integer division truncates toward zero.
				tCol = (leftIndex-1)/2;
			}
			else
			{
				if (rightIndex < rightAnchors.size() - 3)
				{
					tNewColumn = rightIndex == 0 || rightIndex % 2 == 1 ? 1 : 0;
				}
				else
				{
					tNewColumn = 0;
					if (rightAnchors.size() >= 2 && !rightAnchors.get(rightAnchors.size() - 2).isAutoSize())
					{
						rightAnchors.get(rightAnchors.size() - 2).setAutoSize(true);
					}
				}
				// Right-side cells are negative: rightIndex 0, 1 or 2 gives -1, and 3 or 4 gives
				// -2.
				tCol = -(rightIndex-1)/2 - 1;
			}
			
			int tNewRow = 1;
			// Rows repeat the column decision with the top and bottom lists and pY.
			if (bottomIndex >= bottomAnchors.size() - 2 && pY <= (getAbsolutePosition(bottomAnchors.get(bottomAnchors.size() - 3)) + 
							getAbsolutePosition(topAnchors.get(topAnchors.size() - 3))) / 2)
			{
				if (topIndex < topAnchors.size() - 3)
				{
					tNewRow = topIndex == 0 || topIndex % 2 == 1 ? 1 : 0;
				}
				else
				{
					tNewRow = 0;
					if (topAnchors.size() >= 2 && !topAnchors.get(topAnchors.size() - 2).isAutoSize())
					{
						topAnchors.get(topAnchors.size() - 2).setAutoSize(true);
					}
				}
				tRow = (topIndex-1)/2;
			}
			else
			{
				if (bottomIndex < bottomAnchors.size() - 3)
				{
					tNewRow = bottomIndex == 0 || bottomIndex % 2 == 1 ? 1 : 0;
				}
				else
				{
					tNewRow = 0;
					if (bottomAnchors.size() >= 2 && !bottomAnchors.get(bottomAnchors.size() - 2).isAutoSize())
					{
						bottomAnchors.get(bottomAnchors.size() - 2).setAutoSize(true);
					}
				}
				tRow = -(bottomIndex-1)/2 - 1;
			}
					
			int tNewColumnBound = 0;
			int tNewRowBound = 0;
			int tCenter = 0;
			
			// Each component's indexed constraints are cloned and shifted around the opened cell;
			// the stored arrays stay untouched so the next call starts from the snapshot again.
			for (Entry<IComponent, int[]> entry : convertedConstraints.entrySet())
			{
				int[] tConstraints = entry.getValue().clone();				
				
				if (tNewColumn != 0)
				{
					// Negative columns count from the right, so opening tCol pushes every index at
					// or beyond it one further out. Example: with tCol -1, a component at -1 moves
					// to -2 and one at 0 stays.
					if (tCol < 0)
					{
					    if (tConstraints[1] <= tCol)
					    {
					    	tConstraints[1]--;
					    }
					    if (tConstraints[3] <= tCol)
					    {
					    	tConstraints[3]--;
					    }
					    if (tConstraints[1] < tNewColumnBound)
					    {
					    	tNewColumnBound = tConstraints[1];
					    }
					}
					else
					{
					    // Example: opening column 1 moves a component spanning columns 1 to 2 to
					    // columns 2 to 3; one in column 0 stays.
					    if (tConstraints[1] >= tCol)
					    {
					    	tConstraints[1]++;
					    }
					    if (tConstraints[3] >= tCol)
					    {
					    	tConstraints[3]++;
					    }
					    if (tConstraints[3] > tNewColumnBound)
					    {
					    	tNewColumnBound = tConstraints[3];
					    }
					}
				}
				
				// Single-row buttons: when the dragged component is not a button and the button's
				// row is not the target row, or a row is being opened, the button falls back to
				// default alignment unless a non-button shares its row, in which case it is
				// centered vertically.
				if (tConstraints[2] == tConstraints[4])
				{					
					if ((tRow != tConstraints[2] || tNewRow != 0) && isButton(entry.getKey()))
					{
						if (!(isButton(pComponent)))
						{
							tConstraints[0] = DEFAULT_CONSTRAINT;
						    for (Entry<IComponent, int[]> entryTwo : convertedConstraints.entrySet())
						    {
						    	int[] tConstraints2 = entryTwo.getValue();
							    if (tConstraints[2] == tConstraints2[2] && tConstraints[2] == tConstraints2[4] && !isButton(entryTwo.getKey()))
							    {
							    	tConstraints[0] = VCENTER_CONSTRAINT;
							    	break;
							    }
						    }
						}
					}
				}
				
				if (tNewRow != 0)
				{
					if (tRow < 0)
					{
					    if (tConstraints[2] <= tRow)
					    {
					    	tConstraints[2]--;
					    }
					    if (tConstraints[4] <= tRow)
					    {
					    	tConstraints[4]--;
					    }
					    if (tConstraints[2] < tNewRowBound)
					    {
					    	tNewRowBound = tConstraints[2];
					    }
					}
					else
					{
					    if (tConstraints[2] >= tRow)
					    {
					    	tConstraints[2]++;
					    }
					    if (tConstraints[4] >= tRow)
					    {
					    	tConstraints[4]++;
					    }
					    if (tConstraints[2] < tNewRowBound)
					    {
					    	tNewRowBound = tConstraints[2];
					    }
					}
				}
				else if (tRow == tConstraints[2] && tRow == tConstraints[4])
				{
				    if (isButton(pComponent) && !isButton(entry.getKey()))
				    {
				    	tCenter = VCENTER_CONSTRAINT;
				    }
				    else if (isButton(entry.getKey()) && !isButton(pComponent))
				    {
				    	tConstraints[0] = VCENTER_CONSTRAINT;
				    }
				}
				
				// Real constraints are rebuilt from the shifted indexes through the layout's
				// factory methods.
				layout.setConstraints(entry.getKey(), getConstraints(new int[]{tConstraints[0], 
						              tConstraints[1], tConstraints[2], tConstraints[3], 
						              tConstraints[4]}));
			}	

			// shift the anchor positions to make room for the new column
			if (tNewColumn != 0)
			{
				// Anchor positions move two entries, one column, outward: each anchor beyond the
				// opened column takes the snapshot position of the one a column nearer the border,
				// so gap sizes travel with their columns. Example: tCol -1 gives tIndex 2, the
				// left anchor of column -1.
				if (tCol < 0)
				{
					int tIndex = -tCol * 2;
					for (int i=tIndex+2; i < rightAnchors.size(); i++)
					{
						Integer tPosition = anchorPositions.get(rightAnchors.get(i-2));
						setAnchorPosition(rightAnchors.get(i), tPosition);						
					}				    
				    
				    // The opened column's left anchor becomes autosize and the right anchor of the
				    // next column outward is fixed at minus one gap; the size checks keep both
				    // indexes inside the list.
				    if (tIndex < rightAnchors.size()-1)
				    {
					    if (tIndex+1 < rightAnchors.size()-1)
					    {
					    	rightAnchors.get(tIndex+1).setAutoSize(false);
							rightAnchors.get(tIndex+1).setPosition(-layout.getHorizontalGap());
					    }
					    rightAnchors.get(tIndex).setAutoSize(true);
				    }
				}
				else
				{
					// In leftAnchors the right anchor of column tCol sits at 2*tCol+2; example:
					// tCol 1 gives index 4.
					int tIndex = tCol * 2 + 2;
					for (int i=tIndex+2; i < leftAnchors.size(); i++)
					{
						Integer tPosition = anchorPositions.get(leftAnchors.get(i-2));
						setAnchorPosition(leftAnchors.get(i), tPosition);						
					}					    
				    
				    // The opened column's right anchor becomes autosize and the next column's left
				    // anchor gets one horizontal gap.
				    if (tIndex < leftAnchors.size()-1)
				    {
					    if (tIndex+1 < leftAnchors.size()-1)
					    {
					    	leftAnchors.get(tIndex+1).setAutoSize(false);
							leftAnchors.get(tIndex+1).setPosition(layout.getHorizontalGap());
					    }
					    leftAnchors.get(tIndex).setAutoSize(true);
				    }
				}
			}
			
			// shift the anchor positions to make room for the new row
			if (tNewRow != 0)
			{
				// Rows mirror the column shifting with the bottom and top lists and the vertical
				// gap.
				if (tRow < 0)
				{
					int tIndex = -tRow * 2;
					for (int i=tIndex+2; i < bottomAnchors.size(); i++)
					{
						Integer tPosition = anchorPositions.get(bottomAnchors.get(i-2));
						setAnchorPosition(bottomAnchors.get(i), tPosition);						
					}				    
				    
				    if (tIndex < bottomAnchors.size()-1)
				    {
					    if (tIndex+1 < bottomAnchors.size()-1)
					    {
					    	bottomAnchors.get(tIndex+1).setAutoSize(false);
							bottomAnchors.get(tIndex+1).setPosition(-layout.getVerticalGap());
					    }
					    bottomAnchors.get(tIndex).setAutoSize(true);
				    }
				}
				else
				{
					int tIndex = tRow * 2 + 2;
					for (int i=tIndex+2; i < topAnchors.size(); i++)
					{
						Integer tPosition = anchorPositions.get(topAnchors.get(i-2));
						setAnchorPosition(topAnchors.get(i), tPosition);						
					}					    
				    
				    if (tIndex < topAnchors.size()-1)
				    {
					    if (tIndex+1 < topAnchors.size()-1)
					    {
					    	topAnchors.get(tIndex+1).setAutoSize(false);
							topAnchors.get(tIndex+1).setPosition(layout.getVerticalGap());
					    }
					    topAnchors.get(tIndex).setAutoSize(true);
				    }
				}
			}
			
			// The container is laid out again at once so the absolute positions read below reflect
			// the shifted constraints; its resource must be an AWT Component.
			if (layoutMode == UIDesignPanel.MOVE)
			{
				((Component)pContainer.getResource()).invalidate();
				((Component)pContainer.getResource()).validate();
			}
			
			// The dragged component targets the single cell tCol, tRow, vertically centered when
			// it is a button paired with a non-button in that row.
			constraints = getConstraints(new int[]{tCenter, tCol, tRow, tCol, tRow});
			
			// componentIndex comes from comparing the target cell's edges with every component's
			// anchors.
			componentIndex = findComponentIndexAt(pContainer, getAbsolutePosition(layout.getColumnLeftAnchor(tCol)), 
					getAbsolutePosition(layout.getRowTopAnchor(tRow)), 
					getAbsolutePosition(layout.getColumnRightAnchor(tCol)), 
					getAbsolutePosition(layout.getRowBottomAnchor(tRow)));		     

			// Each pair is an edge and its related anchor; end edges are drawn one pixel inside,
			// the same offsets getAnchorDragger uses.
			rects.add(new IRectangle[]{getAnchorRectangle(constraints.getLeftAnchor(), 0), 
								       getAnchorRectangle(constraints.getLeftAnchor().getRelatedAnchor(), -1)});
		    
			rects.add(new IRectangle[]{getAnchorRectangle(constraints.getRightAnchor(), -1), 
								       getAnchorRectangle(constraints.getRightAnchor().getRelatedAnchor(), 0)});
			rects.add(new IRectangle[]{getAnchorRectangle(constraints.getTopAnchor(), 0), 
								       getAnchorRectangle(constraints.getTopAnchor().getRelatedAnchor(), -1)});
			rects.add(new IRectangle[]{getAnchorRectangle(constraints.getBottomAnchor(), -1), 
								       getAnchorRectangle(constraints.getBottomAnchor().getRelatedAnchor(), 0)});
		}
		else
		{
			// Resizing starts from the source component's indexed span and replaces only the edges
			// the mode moves; corner modes change two.
			int[] tConstraints = toIndexedConstraints(sourceConstraints);
		    if (layoutMode == UIDesignPanel.RESIZE_LEFT || layoutMode == UIDesignPanel.RESIZE_LEFT_TOP || layoutMode == UIDesignPanel.RESIZE_LEFT_BOTTOM)
			{
			    // The new left edge is the column start nearest the pointer at or left of the
			    // component's right edge, so the span cannot turn inside out.
			    anchor = findNearestAnchor(columnStartAnchors, pX, 0, getAbsolutePosition(sourceConstraints.getRightAnchor()));
			    leftIndex = anchorIndexes.get(anchor); 
				tConstraints[1] = leftIndex;
				
				rects.add(new IRectangle[]{getAnchorRectangle(layout.getColumnLeftAnchor(leftIndex), 0),
									       getAnchorRectangle(layout.getColumnLeftAnchor(leftIndex).getRelatedAnchor(), -1)});				
			}
		    
		    if (layoutMode == UIDesignPanel.RESIZE_RIGHT || layoutMode == UIDesignPanel.RESIZE_RIGHT_TOP || layoutMode == UIDesignPanel.RESIZE_RIGHT_BOTTOM)
			{
			    // A right edge is limited to column ends at or right of the component's left edge;
			    // the row cases below use the same bounds.
			    anchor = findNearestAnchor(columnEndAnchors, pX, getAbsolutePosition(sourceConstraints.getLeftAnchor()), Integer.MAX_VALUE);
			    rightIndex = anchorIndexes.get(anchor);
				tConstraints[3] = rightIndex;

				rects.add(new IRectangle[]{getAnchorRectangle(layout.getColumnRightAnchor(rightIndex), -1),
									       getAnchorRectangle(layout.getColumnRightAnchor(rightIndex).getRelatedAnchor(), 0)});
			}
		    
		    if (layoutMode == UIDesignPanel.RESIZE_TOP || layoutMode == UIDesignPanel.RESIZE_LEFT_TOP || layoutMode == UIDesignPanel.RESIZE_RIGHT_TOP)
			{
			    anchor = findNearestAnchor(rowStartAnchors, pY, 0, getAbsolutePosition(sourceConstraints.getBottomAnchor()));
			    topIndex = anchorIndexes.get(anchor);
				tConstraints[2] = topIndex;
				rects.add(new IRectangle[]{getAnchorRectangle(layout.getRowTopAnchor(topIndex), 0),
									       getAnchorRectangle(layout.getRowTopAnchor(topIndex).getRelatedAnchor(), -1)});
			}
		    
		    if (layoutMode == UIDesignPanel.RESIZE_BOTTOM || layoutMode == UIDesignPanel.RESIZE_LEFT_BOTTOM || layoutMode == UIDesignPanel.RESIZE_RIGHT_BOTTOM)
			{
			    anchor = findNearestAnchor(rowEndAnchors, pY, getAbsolutePosition(sourceConstraints.getTopAnchor()), Integer.MAX_VALUE);
			    bottomIndex = anchorIndexes.get(anchor);
				tConstraints[4] = bottomIndex;
				rects.add(new IRectangle[]{getAnchorRectangle(layout.getRowBottomAnchor(bottomIndex), -1),
									       getAnchorRectangle(layout.getRowBottomAnchor(bottomIndex).getRelatedAnchor(), 0)});
			}
		    // Resizing always yields default-alignment constraints over the chosen span.
		    constraints = layout.getConstraints(tConstraints[1], tConstraints[2], tConstraints[3], tConstraints[4]); 
			componentIndex = findComponentIndexAt(pContainer, getAbsolutePosition(layout.getColumnLeftAnchor(tConstraints[1])), 
					getAbsolutePosition(layout.getRowTopAnchor(tConstraints[2])), 
					getAbsolutePosition(layout.getColumnRightAnchor(tConstraints[3])), 
					getAbsolutePosition(layout.getRowBottomAnchor(tConstraints[4])));		     
		}
		
		// A buffer of the right length is reused and toArray fills it in place; otherwise a new
		// one of exactly that size is made.
		if (anchorRectangles == null || anchorRectangles.length != rects.size())
		{
			anchorRectangles = new IRectangle[rects.size()][];
		}
		
		rects.toArray(anchorRectangles);
	}
	
	/**
	 * Gets the converted constraints for the given component.
	 * 
	 * @param pComponent the component.
	 * @return the converted constraints.
	 */
	public int[] getConvertedConstraints(IComponent pComponent)
	{
		// Returns the stored snapshot array itself, in the order type, left column, top row, right
		// column, bottom row.
		return convertedConstraints.get(pComponent);
	}
	
	/**
	 * Gets the constraint source of the component.
	 * 
	 * @param pComponent the component.
	 * @return the source code of the component.
	 */
	public String getConstraintSource(IComponent pComponent)
	{
		// Example: {0,1,2,1,2} gives .getConstraints(1,2) and {2,0,1,2,1} gives
		// .getVCenterConstraints(0,1,2,1).
		return buildConstraintSource(convertedConstraints.get(pComponent));
	}

	/**
	 * Gets the constraint which are represented by the given type, left,top,right,bottom positions.
	 * 
	 * @param pConstraint the positions.
	 * @return the constraint.
	 */
	private String buildConstraintSource(int[] pConstraint) 
	{
    	StringBuilder result = new StringBuilder();
    	
    	// Type codes match the class constants and the factory methods used by
    	// getConstraints(int[]); any other code throws.
    	switch (pConstraint[0])
    	{
		    case DEFAULT_CONSTRAINT:  result.append(".getConstraints(");
									  break;			   
		    case HCENTER_CONSTRAINT:  result.append(".getHCenterConstraints(");
									  break;	
		    case VCENTER_CONSTRAINT:  result.		 append(".getVCenterConstraints(");
									  break;				   
		    case CENTER_CONSTRAINT:   result.		 append(".getCenterConstraints(");
									  break;	
		    case LEFT_CONSTRAINT:     result.append(".getLeftAlignedConstraints(");
			  						  break;			   
		    case TOP_CONSTRAINT:      result.append(".getTopAlignedConstraints(");
			  						  break;	
			case RIGHT_CONSTRAINT:    result.append(".getRightAlignedConstraints(");
									  break;				   
			case BOTTOM_CONSTRAINT:   result.append(".getBottomAlignedConstraints(");
			  						  break;		    
			default :				  throw new IllegalArgumentException("Unsupported constraint!");			
    	}
    	result.append(pConstraint[1]); result.append(",");
    	result.append(pConstraint[2]);
    	
    	// A single cell prints only its column and row; a span adds the right column and bottom
    	// row.
    	if (pConstraint[1] != pConstraint[3] || pConstraint[2] != pConstraint[4])
    	{
    		result.append(",");
    		result.append(pConstraint[3]);
    		result.append(",");
    		result.append(pConstraint[4]);
    	}
    	
    	result.append(")");
    	
    	return result.toString();
    }
	
	/**
	 * Gets the {@link IConstraints} for the given constraint positions.
	 * 
	 * @param pConstraint the constraints as indices.
	 * @return the constraints.
	 */
	public IConstraints getConstraints(int[] pConstraint) 
	{    	
    	// Uses the layout field, so an initialize method or resetSize must have set it first.
    	switch (pConstraint[0])
    	{
		    case DEFAULT_CONSTRAINT:  return layout.getConstraints(pConstraint[1], pConstraint[2], pConstraint[3], pConstraint[4]);				   
		    case HCENTER_CONSTRAINT:  return layout.getHCenterConstraints(pConstraint[1], pConstraint[2], pConstraint[3], pConstraint[4]);	
		    case VCENTER_CONSTRAINT:  return layout.getVCenterConstraints(pConstraint[1], pConstraint[2], pConstraint[3], pConstraint[4]);				   
		    case CENTER_CONSTRAINT:   return layout.getCenterConstraints(pConstraint[1], pConstraint[2], pConstraint[3], pConstraint[4]);	
		    case LEFT_CONSTRAINT:     return layout.getLeftAlignedConstraints(pConstraint[1], pConstraint[2], pConstraint[3], pConstraint[4]);			   
		    case TOP_CONSTRAINT:      return layout.getTopAlignedConstraints(pConstraint[1], pConstraint[2], pConstraint[3], pConstraint[4]);	
			case RIGHT_CONSTRAINT:    return layout.getRightAlignedConstraints(pConstraint[1], pConstraint[2], pConstraint[3], pConstraint[4]);				   
			case BOTTOM_CONSTRAINT:   return layout.getBottomAlignedConstraints(pConstraint[1], pConstraint[2], pConstraint[3], pConstraint[4]);		    
			default :				  throw new IllegalArgumentException("Unsupported constraint!");			
    	}
    }
	
	/**
	 * Adds for the anchor the complete anchor chain.
	 * 
	 * @param pAnchor the anchor start point.
	 */
	private void addAnchorChain(IAnchor pAnchor)
	{
		// The start anchor is recorded as directly used by a component; the walk then marks it and
		// each related anchor as used, stopping at the first marked one so shared chains are
		// walked once.
		componentAnchors.put(pAnchor, pAnchor);
		IAnchor anchor = pAnchor;
		while (anchor != null && !usedAnchors.containsKey(anchor))
		{
			usedAnchors.put(anchor, anchor);
			anchor = anchor.getRelatedAnchor();  
		}
	}
	
	/**
	 * Collects all anchors from layout.
	 * 
	 * @param pContainer the container.
	 */
	private void collectAnchors(IContainer pContainer)
	{
		// usedAnchors must be complete before the loops below, which test it to find where the
		// used columns and rows end.
		clearAnchorLists();
		
		for (int i = 0; i < pContainer.getComponentCount(); i++) 
		{
			IFormLayout.IConstraints constraints = layout.getConstraints(pContainer.getComponent(i));
			
			addAnchorChain(constraints.getLeftAnchor());
			addAnchorChain(constraints.getTopAnchor());
			addAnchorChain(constraints.getRightAnchor());
			addAnchorChain(constraints.getBottomAnchor());
		}
		
		boolean doRebuild = false;
		
		// Index the default columns.
		int counter = 0;
		// c walks real column numbers while counter is the compacted index; they differ once a
		// column not bounded by components on both sides has been skipped in MOVE mode.
		int c = 0;
		
		boolean hasColumnAnchors = true;
		IAnchor anchor = layout.getLeftAnchor();
		IAnchor anchor2;
		leftAnchors.add(anchor);
		while (hasColumnAnchors)
		{
			// The loop runs while column c's right anchor lies on a chain, plus one last pass for
			// the first column whose right anchor does not.
			hasColumnAnchors = usedAnchors.containsKey(layout.getColumnRightAnchor(c));	
			anchor = layout.getColumnLeftAnchor(c);
			anchor2 = layout.getColumnRightAnchor(c);
			Integer tIndex = counter;
			leftAnchors.add(anchor);
			leftAnchors.add(anchor2); 
			columnStartAnchors.add(anchor);
			columnEndAnchors.add(anchor2);  
			anchorIndexes.put(anchor, tIndex);
			anchorIndexes.put(anchor2, tIndex);
			
			// Positions are captured before the compaction below can change them.
			Integer tPosition = getAnchorPosition(anchor);
			Integer tPosition2 = getAnchorPosition(anchor2);
			anchorPositions.put(anchor, tPosition);
			anchorPositions.put(anchor2, tPosition2);

			if (!rebuilding)
			{
				// After a skipped column, this column's positions move onto column counter and
				// this column is reset to one gap and autosize, closing the empty gap; a rebuild
				// pass does not repeat this.
				if (c != counter && hasColumnAnchors)
				{									
					setAnchorPosition(layout.getColumnLeftAnchor(counter), tPosition);
					setAnchorPosition(layout.getColumnRightAnchor(counter), tPosition2);
					setAnchorPosition(anchor, layout.getHorizontalGap());
					setAnchorPosition(anchor2, null);
				}
			}
			c++;
			
			// True when both anchors are used directly by components, or the mode is not MOVE;
			// only such columns advance the index. An empty column in MOVE mode shares its index
			// with the next one and, when more columns follow, requests a rebuild.
			if (!(!componentAnchors.containsKey(anchor) || !componentAnchors.containsKey(anchor2)) || layoutMode != UIDesignPanel.MOVE)
			{
			     counter++;
			} 
			else
			{
				if (!rebuilding)
				{
					if (hasColumnAnchors)
					{
				        doRebuild = true;
					}
				}
			}
		}
		
		// The column after the used ones adds the trailing entry of leftAnchors, so updateAnchors
		// has an anchor past the last used column.
		anchor = layout.getColumnLeftAnchor(c);
		anchor2 = layout.getColumnRightAnchor(c);
		Integer tIndex = counter;
		leftAnchors.add(anchor);
		anchorIndexes.put(anchor, tIndex);
		anchorIndexes.put(anchor2, tIndex);
		
		// Rows from the top repeat the same walk with top and bottom anchors and the vertical gap.
		int counter2 = 0;
		int r = 0;
		
		boolean hasRowAnchors = true;
		topAnchors.add(layout.getTopAnchor());
		while (hasRowAnchors)
		{
			hasRowAnchors = usedAnchors.containsKey(layout.getRowBottomAnchor(r));
			anchor = layout.getRowTopAnchor(r);
			anchor2 = layout.getRowBottomAnchor(r);
			tIndex = counter2;
			topAnchors.add(anchor);
			topAnchors.add(anchor2);
			rowStartAnchors.add(anchor);
			rowEndAnchors.add(anchor2); 
			anchorIndexes.put(anchor, tIndex); 
			anchorIndexes.put(anchor2, tIndex);
			
			Integer tPosition = getAnchorPosition(anchor);
			Integer tPosition2 = getAnchorPosition(anchor2);
			anchorPositions.put(anchor, tPosition);
			anchorPositions.put(anchor2, tPosition2);

			if (!rebuilding)
			{
				if (r != counter2 && hasRowAnchors)
				{					
					setAnchorPosition(layout.getRowTopAnchor(counter2), tPosition);
					setAnchorPosition(layout.getRowBottomAnchor(counter2), tPosition2);
					setAnchorPosition(anchor, layout.getVerticalGap());
					setAnchorPosition(anchor2, null);
				}
			}
			r++;
			
			if (!(!componentAnchors.containsKey(anchor) || !componentAnchors.containsKey(anchor2)) || layoutMode != UIDesignPanel.MOVE)
			{
			     counter2++;
			} 
			else
			{
				if (!rebuilding)
				{
					if (hasRowAnchors)
					{
				        doRebuild = true;
					}
				}
			}
		}
		
		anchor = layout.getRowTopAnchor(r);
		anchor2 = layout.getRowBottomAnchor(r);
		tIndex = counter2;
		topAnchors.add(anchor);
		anchorIndexes.put(anchor, tIndex);
		anchorIndexes.put(anchor2, tIndex);
		
		// Columns counted from the right start at -1 and go down; each column's right anchor is
		// listed before its left one, so the list runs from the border inward.
		int counter3 = -1;
		int c2 = -1;

		boolean hasColumnAnchors2 = true;
		rightAnchors.add(layout.getRightAnchor());
		while (hasColumnAnchors2)
		{
			// Here the test is on the column's left anchor, the inner edge seen from the right
			// border.
			hasColumnAnchors2 = usedAnchors.containsKey(layout.getColumnLeftAnchor(c2));
			anchor = layout.getColumnLeftAnchor(c2);
			anchor2 = layout.getColumnRightAnchor(c2);
			tIndex = counter3;
			rightAnchors.add(anchor2);
			rightAnchors.add(anchor); 
			columnStartAnchors.add(anchor);
			columnEndAnchors.add(anchor2); 
			anchorIndexes.put(anchor2, tIndex);
			anchorIndexes.put(anchor, tIndex);
			
			Integer tPosition = getAnchorPosition(anchor2);
			Integer tPosition2 = getAnchorPosition(anchor);
			anchorPositions.put(anchor2, tPosition);
			anchorPositions.put(anchor, tPosition2);
			
			if (!rebuilding)
			{
				if (c2 != counter3 && hasColumnAnchors2)
				{				
					setAnchorPosition(layout.getColumnRightAnchor(counter3), tPosition);
					setAnchorPosition(layout.getColumnLeftAnchor(counter3), tPosition2);
					// Compaction sets the outer edge to minus one gap, mirroring the positive gap
					// on the left side.
					setAnchorPosition(anchor2, -layout.getHorizontalGap());
					setAnchorPosition(anchor, null);
				}
			}
			c2--;
			
			if (!(!componentAnchors.containsKey(anchor) || !componentAnchors.containsKey(anchor2)) || layoutMode != UIDesignPanel.MOVE)
			{
			     counter3--;
			}
			else
			{
				if (!rebuilding)
				{
					if (hasColumnAnchors2)
					{
				        doRebuild = true;
					}
				}
			}
		}
		
		anchor = layout.getColumnLeftAnchor(c2);
		anchor2 = layout.getColumnRightAnchor(c2);
		Integer tIndex2 = counter3;
		rightAnchors.add(anchor2);
		anchorIndexes.put(anchor2, tIndex2);
		anchorIndexes.put(anchor, tIndex2);
		
		// Bottom rows mirror the right-hand columns with negative indexes.
		int counter4 = -1;
		int r2 = -1;

		boolean hasRowAnchors2 = true;
		bottomAnchors.add(layout.getBottomAnchor());
		while (hasRowAnchors2)
		{
			hasRowAnchors2 = usedAnchors.containsKey(layout.getRowTopAnchor(r2));
			anchor = layout.getRowTopAnchor(r2);
			anchor2 = layout.getRowBottomAnchor(r2);
			tIndex2 = counter4;
			bottomAnchors.add(anchor2);
			bottomAnchors.add(anchor);
			rowStartAnchors.add(anchor);
			rowEndAnchors.add(anchor2); 
			anchorIndexes.put(anchor2, tIndex2);
			anchorIndexes.put(anchor, tIndex2);
			
			Integer tPosition = getAnchorPosition(anchor2);
			Integer tPosition2 = getAnchorPosition(anchor);
			anchorPositions.put(anchor2, tPosition);
			anchorPositions.put(anchor, tPosition2);
			
			if (!rebuilding)
			{
				if (r2 != counter4 && hasRowAnchors2)
				{				
					setAnchorPosition(layout.getRowBottomAnchor(counter4), tPosition);
					setAnchorPosition(layout.getRowTopAnchor(counter4), tPosition2);
					setAnchorPosition(anchor2, -layout.getVerticalGap());
					setAnchorPosition(anchor, null);
				}
			}
			r2--;
			
			if (!(!componentAnchors.containsKey(anchor) || !componentAnchors.containsKey(anchor2)) || layoutMode != UIDesignPanel.MOVE)
			{
				counter4--;
			}
			else
			{
				if (!rebuilding)
				{
					if (hasRowAnchors2)
					{
				        doRebuild = true;
					}
				}
			}
		}
		
		anchor = layout.getRowTopAnchor(r2);
		anchor2 = layout.getRowBottomAnchor(r2);
		tIndex2 = counter4;
		bottomAnchors.add(anchor2);
		anchorIndexes.put(anchor2, tIndex2);
		anchorIndexes.put(anchor, tIndex2);
		
		clearComponentMaps();
		
		// Each component is stored both as its constraints object, for restore, and as an indexed
		// array, for updateAnchors and getConstraintSource.
		for (int i = 0; i < pContainer.getComponentCount(); i++) 
		{
			IComponent component = pContainer.getComponent(i);
			IConstraints constraints = layout.getConstraints(component);
			int[] constraint = toIndexedConstraints(constraints);
			componentConstraints.put(component, constraints);
			convertedConstraints.put(component, constraint);
			// After compaction each component gets constraints built from the compacted indexes,
			// so it follows the columns and rows that moved.
			if (doRebuild)
			{
				layout.setConstraints(component, getConstraints(constraint));		
			}
		}
		
		// A second pass with rebuilding set re-collects from the rebuilt constraints; doRebuild is
		// only set while rebuilding is false, so this recurses at most once, and afterwards the
		// snapshots describe the compacted layout.
		if (doRebuild)
		{
			rebuilding = true;
			collectAnchors(pContainer);
			rebuilding = false;
		}
	}
	
	/**
	 * Converts the constraints to indexed constraints.
	 * 
	 * @param pConstraints the constraints to convert.
	 * @return the indexed constraints.
	 */
	private int[] toIndexedConstraints(IConstraints pConstraints)
	{
		Integer tLeftIndex;
		Integer tRightIndex;
		Integer tTopIndex;
		Integer tBottomIndex;	
		
		int tCenter;
		
		// An anchor missing from anchorIndexes is not a cell edge but an alignment anchor whose
		// related anchor is the cell edge; which edges are missing decides the type code.
		tLeftIndex = anchorIndexes.get(pConstraints.getLeftAnchor());
		tRightIndex = anchorIndexes.get(pConstraints.getRightAnchor());
	    tTopIndex = anchorIndexes.get(pConstraints.getTopAnchor());
		tBottomIndex = anchorIndexes.get(pConstraints.getBottomAnchor());
	    
		if (tLeftIndex != null && tRightIndex != null && (tTopIndex != null && tBottomIndex != null))
		{
		    tCenter = 0;
		}
		else if (tLeftIndex != null && tRightIndex != null && tTopIndex == null && tBottomIndex == null)
		{
			// Top and bottom not indexed means vertically centered, type 2, with the rows read
			// from the related anchors.
			tCenter = 2;			
			tTopIndex = anchorIndexes.get(pConstraints.getTopAnchor().getRelatedAnchor());
			tBottomIndex = anchorIndexes.get(pConstraints.getBottomAnchor().getRelatedAnchor());
		}
		else if (tLeftIndex == null && tRightIndex == null && tTopIndex != null && tBottomIndex != null)
		{
			tCenter = 1;
			tLeftIndex = anchorIndexes.get(pConstraints.getLeftAnchor().getRelatedAnchor());				
			tRightIndex = anchorIndexes.get(pConstraints.getRightAnchor().getRelatedAnchor());
		}
		else if (tLeftIndex == null && tRightIndex == null && tTopIndex == null && tBottomIndex == null)
		{
			tCenter = 3;
			tLeftIndex = anchorIndexes.get(pConstraints.getLeftAnchor().getRelatedAnchor());				
			tRightIndex = anchorIndexes.get(pConstraints.getRightAnchor().getRelatedAnchor());
			tTopIndex = anchorIndexes.get(pConstraints.getTopAnchor().getRelatedAnchor());
			tBottomIndex = anchorIndexes.get(pConstraints.getBottomAnchor().getRelatedAnchor());
		}
		else if (tLeftIndex == null && tRightIndex != null && tTopIndex != null && tBottomIndex != null)
		{
			// Only the left edge missing means right aligned, type 6; only the right missing gives
			// left aligned, type 4; the vertical pair works the same with bottom 7 and top 5.
			tCenter = 6;
			tLeftIndex = anchorIndexes.get(pConstraints.getLeftAnchor().getRelatedAnchor());
		}
		else if (tLeftIndex != null && tRightIndex == null && tTopIndex != null && tBottomIndex != null)
		{
			tCenter = 4;
			tRightIndex = anchorIndexes.get(pConstraints.getRightAnchor().getRelatedAnchor());				
		}
		else if (tLeftIndex != null && tRightIndex != null && tTopIndex == null && tBottomIndex != null)
		{
			tCenter = 7;
			tTopIndex = anchorIndexes.get(pConstraints.getTopAnchor().getRelatedAnchor());
		}
		else if (tLeftIndex != null && tRightIndex != null && tTopIndex != null && tBottomIndex == null) 
		{
			tCenter = 5;
			tBottomIndex = anchorIndexes.get(pConstraints.getBottomAnchor().getRelatedAnchor());
		}
		else 
		{
			// Any other mix, such as one horizontal and one vertical edge missing, is printed and
			// rejected.
			System.err.println(tLeftIndex + "  " + tTopIndex + "  " + tRightIndex + "  " + tBottomIndex);
			throw new IllegalArgumentException("Unknown Constraint !!!");
		}
		
	    // Indexes still missing after the related lookup default to 0.
	    if (tLeftIndex == null)
	    {
	    	tLeftIndex = 0;
	    }
	    if (tRightIndex == null)
	    {
	    	tRightIndex = 0;
	    }
	    if (tTopIndex == null)
	    {
	    	tTopIndex = 0;
	    }
	    if (tBottomIndex == null)
	    {
	    	tBottomIndex = 0;
	    }
	    
	    return new int[] {tCenter, tLeftIndex, tTopIndex, tRightIndex, tBottomIndex};
	}
	
	/**
	 * Checks if one anchor is related directly or indirectly with another anchor.
	 * 
	 * @param pRelatedAnchor the related anchor.
	 * @param pAnchor the anchor object to check.
	 * @return true with the <code>pAnchor</code> is part of the <code>pRelatedAnchor</code> chain, false
	 * overwise.
	 */
	protected boolean isRelatedAnchor(IAnchor pRelatedAnchor, IAnchor pAnchor)
	{
		// Follows the related-anchor chain from pRelatedAnchor, comparing by identity, until an
		// anchor has no related anchor.
		while (pRelatedAnchor != null)
		{
			if (pRelatedAnchor == pAnchor)
			{
				return true;
			}
			pRelatedAnchor = pRelatedAnchor.getRelatedAnchor();
		}
		return false;
	}
	
	/**
	 * Finds the insertion index for the given position.
	 * 
	 * @param pAnchors the anchors.
	 * @param pPosition the position.
	 * @return the insertion index.
	 */
	private int findInsertionIndex(List<IAnchor> pAnchors, int pPosition)
	{
	    // Binary search over anchors sorted by absolute position, returning the index after every
	    // anchor at or left of pPosition. Example: positions 10, 20, 30 with pPosition 20 give 2;
	    // an empty list gives 0.
	    int index = 0;
	    int length = pAnchors.size();
	    
	    int m = length / 2;
	    
	    while (index < length)
	    {			
	    	if (pPosition < getAbsolutePosition(pAnchors.get(m)))
	    	{
	    		length = m;
	    	}
	    	else
	    	{
	    		index = m + 1;
	    	}
	    	
	    	m = index + (length - index) / 2;
	  	}
	    return m;
	}
	
	/**
	 * Gets the nearest anchor for the given position.
	 * 
	 * @param pAnchors the anchors to check.
	 * @param pPos the position.
	 * @param pFrom start checking from this point.
	 * @param pTo end checking with this point.
	 * @return the nearest anchor.
	 */
	protected IAnchor findNearestAnchor(List<IAnchor> pAnchors, int pPos, int pFrom, int pTo)
	{
		// Linear scan: only anchors within pFrom to pTo count, ties keep the earlier one, and null
		// is returned when none qualifies.
		IAnchor result = null;
		
		int distance = Integer.MAX_VALUE;
		
		for (int i=0; i < pAnchors.size(); i++)
		{
			IAnchor anchor = pAnchors.get(i);
			int newDist = Math.abs(getAbsolutePosition(anchor) - pPos);
			if (newDist < distance && getAbsolutePosition(anchor) >= pFrom && getAbsolutePosition(anchor) <= pTo)
			{
				distance = newDist;
				result = anchor;
			}
		}
		return result;
	}
	
	/**
	 * Gets the anchor rectangle for the given anchor.
	 *  
	 * @param pAnchor the anchor.
	 * @param pDiff the difference.
	 * @return the anchor rectangle.
	 */
	protected IRectangle getAnchorRectangle(IAnchor pAnchor, int pDiff)
	{
		// Shifted by pDiff pixels; the callers pass -1 for end edges.
		if (pAnchor.getOrientation() == IAnchor.HORIZONTAL)
		{
			return new UIRectangle(getAbsolutePosition(pAnchor) + pDiff, 0, 0, height);
		}
		else
		{
			return new UIRectangle(0, getAbsolutePosition(pAnchor) + pDiff, width, 0);
		}
	}
	
	/**
	 * Adds the anchor uniquely.
	 * 
	 * @param pAnchors the anchor list.
	 * @param pAnchor the anchor.
	 */
	protected void addUniqueAnchor(List<IAnchor> pAnchors, IAnchor pAnchor)
	{
		// Inserts at the sorted position so the list stays ordered for findInsertionIndex; an
		// anchor already present is skipped.
		if (!pAnchors.contains(pAnchor))
		{
			pAnchors.add(findInsertionIndex(pAnchors, getAbsolutePosition(pAnchor)), pAnchor);
		}
	}
	
	/**
	 * Finds the component index at the given point.
	 * 
	 * @param pContainer the container.
	 * @param pLeft the left position.
	 * @param pTop the top position.
	 * @param pRight the right position.
	 * @param pBottom the bottom position.
	 * @return the component index.
	 */
	private int findComponentIndexAt(IContainer pContainer, int pLeft, int pTop, int pRight, int pBottom)
	{
    	// Returns the first component that starts at or below the cell's bottom, or that overlaps
    	// the cell vertically with its left edge at or right of the cell's left; else the
    	// component count. Example: cell top 50, bottom 70, left 100 matches a component spanning
    	// 55 to 75 with left 120.
    	int count = pContainer.getComponentCount();
    	
	    for (int i = 0; i < count; i++) 
		{
			IComponent component = pContainer.getComponent(i);
			IFormLayout.IConstraints constraints = layout.getConstraints(component);
			
			int left = getAbsolutePosition(constraints.getLeftAnchor());
			int top = getAbsolutePosition(constraints.getTopAnchor());
			int bottom = getAbsolutePosition(constraints.getBottomAnchor());
			
			if (pBottom <= top || (pTop < bottom && top < pBottom && pLeft <= left))
			{
				return i;
			}
		}
	    return count;
    }
	
	/**
	 * Initializes the assistant with the given layout.
	 * 
	 * @param pLayout the form layout.
	 */
	public void initialize(ILayout pLayout) 
	{
		// Only sets the layout used by getConstraints(int[]); no anchors are collected.
		layout = (UIFormLayout)pLayout; 
	}
	
	/**
	 * Initializes the assistant with the given container and collects the anchors of its layout.
	 * 
	 * @param pContainer the container.
	 */
	public void initialize(IContainer pContainer) 
	{
		container = pContainer;
		layout = (UIFormLayout)pContainer.getLayout(); 
		
		// The layout itself is switched to stretch alignment in both directions before anchors are
		// collected.
		if (layout.getHorizontalAlignment() != IAlignmentConstants.ALIGN_STRETCH || 
				layout.getVerticalAlignment() != IAlignmentConstants.ALIGN_STRETCH)
		{
			layout.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
			layout.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		}
		
		collectAnchors(pContainer);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearSnapAnchors() 
	{
	}
	
	/**
	 * Clears anchor lists.
	 */
	private void clearAnchorLists()
	{
		// Index and position maps are cleared here as well; the component maps are cleared later,
		// once the new indexes exist.
		leftAnchors.clear();
		topAnchors.clear();
		rightAnchors.clear();
		bottomAnchors.clear();
		columnStartAnchors.clear();
		rowStartAnchors.clear();
		columnEndAnchors.clear();
		rowEndAnchors.clear();
		anchorIndexes.clear();
		usedAnchors.clear();
		componentAnchors.clear();
		anchorPositions.clear();
	}
	
	/**
	 * Clears component maps.
	 */
	private void clearComponentMaps()
	{
		// Emptied right before being refilled from the freshly built anchor indexes.
		convertedConstraints.clear();
		componentConstraints.clear();
	}
}
