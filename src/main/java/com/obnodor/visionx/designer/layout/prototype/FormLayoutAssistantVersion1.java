package com.obnodor.visionx.designer.layout.prototype;

import com.obnodor.visionx.designer.ICalculatedLayoutAssistant;
import com.obnodor.visionx.designer.ILayoutAssistant;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIRectangle;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.layout.IFormLayout;

/**
 * The <code>FormLayoutAssistantVersion1</code> calculates constraints for a <code>FormLayout</code>.
 * It snaps to existing anchors and to anchors with a gap next to the components.
 */
public class FormLayoutAssistantVersion1 implements ICalculatedLayoutAssistant, ILayoutAssistant
{
	/** The FormLayout of the container. */
	private IFormLayout layout;

	/** The bounds of the container. */
	private IRectangle bounds;

	/** All vertical anchors to snap to. */
	private List<IFormLayout.IAnchor> verticalAnchors = new ArrayList<IFormLayout.IAnchor>();
	/** All horizontal anchors to snap to. */
	private List<IFormLayout.IAnchor> horizontalAnchors = new ArrayList<IFormLayout.IAnchor>();

	/** The existing top anchor close to the component, or null. */
	private IFormLayout.IAnchor topAnchor;
	/** The existing left anchor close to the component, or null. */
	private IFormLayout.IAnchor leftAnchor;
	/** The existing bottom anchor close to the component, or null. */
	private IFormLayout.IAnchor bottomAnchor;
	/** The existing right anchor close to the component, or null. */
	private IFormLayout.IAnchor rightAnchor;

	/** The anchors. */
	private IRectangle[][] anchors;
	/** The index of the component behind the component bounds. */
	private int componentIndex;

	/** The currently calculated constraints. */
	private IFormLayout.IConstraints constraints = null;

	/** The container whose alignment and minimum size were changed, or null. */
	private IContainer changedParent = null;
	/** The original horizontal alignment of the changed layout. */
	private int oldHorizontalAlignment;
	/** The original vertical alignment of the changed layout. */
	private int oldVerticalAlignment;
	/** The original minimum size of the changed container, or null if not set. */
	private IDimension oldMinimumSize;

	
	/**
	 * {@inheritDoc}
	 */
	public void initialize(IContainer pcoParent, IComponent pcoComponent, int piX, int piY, int piClassAlignment, int piAlignment, Object poConstraints, int piDraggerID, boolean plIsDrop)
	{
		// The layout is cast without a check; its alignment is set to 3 on both axes after the
		// anchors are measured.
		layout = (IFormLayout)pcoParent.getLayout();

		bounds = pcoParent.getBounds();

		IRectangle loBounds = pcoComponent.getBounds();
		
		int liX = loBounds.getX();
		int liY = loBounds.getY();
		int liWidth = loBounds.getWidth();
		int liHeight = loBounds.getHeight();
		
		// Must run before createConstraints, which reads the snapped top, left, bottom and right
		// anchors found here.
		updateAnchors(pcoParent, liX, liY, liWidth, liHeight);
		createConstraints(pcoParent, liX, liY, liWidth, liHeight, plIsDrop);

		componentIndex = findComponentIndex(pcoParent, liX, liY, liWidth, liHeight);

		if (changedParent != pcoParent)
		{
			changedParent = pcoParent;
			oldHorizontalAlignment = layout.getHorizontalAlignment();
			oldVerticalAlignment = layout.getVerticalAlignment();
			oldMinimumSize = pcoParent.isMinimumSizeSet() ? pcoParent.getMinimumSize() : null;
		}

		layout.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		layout.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		
		// A zero minimum size keeps the container from enforcing a minimum while the component is
		// placed.
		pcoParent.setMinimumSize(new UIDimension(0, 0));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void uninitialize()
	{
		// A drop ends without restore, so the changed container gets its alignment and minimum
		// size back here.
		restore(changedParent);
		
		layout = null;
		bounds = null;

		horizontalAnchors.clear();
		verticalAnchors.clear();

		topAnchor = null;
		leftAnchor = null;
		bottomAnchor = null;
		rightAnchor = null;

		anchors = null;
		constraints = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void restore(IContainer pcoParent)
	{
		if (changedParent != null && changedParent == pcoParent)
		{
			IFormLayout loLayout = (IFormLayout)pcoParent.getLayout();
			loLayout.setHorizontalAlignment(oldHorizontalAlignment);
			loLayout.setVerticalAlignment(oldVerticalAlignment);
			pcoParent.setMinimumSize(oldMinimumSize);
			changedParent = null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCalculatedComponentBounds(IRectangle poBounds)
	{
		// Not needed here.
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getComponentIndex()
	{
		return componentIndex;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getConstraints()
	{
		return constraints;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IRectangle getDropArea()
	{
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getConstraintsText()
	{
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IRectangle[][] getAnchors()
	{
		return anchors;
	}

	/**
	 * {@inheritDoc}
	 */
	public int[] getAllowedDragger(IContainer pcoParent, IComponent pcoComponent, Object poConstraints, int piAlignment)
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void resetSize(IContainer pcoParent, IComponent pcoComponent, int piOrientation)
	{
		// Reads the layout again because resetSize may be called without initialize.
		layout = (IFormLayout)pcoParent.getLayout();

		IFormLayout.IConstraints loConstraints = layout.getConstraints(pcoComponent);
		
		int liHorizontal = (piOrientation % 3) - 1;
		int liVertical   = (piOrientation / 3) - 1;
		
		pcoComponent.setPreferredSize(null);

		if (liHorizontal < 0)
		{
			// Auto size is only switched on where the opposite edge is anchored directly to this
			// edge, meaning the width depends only on the component.
			if (loConstraints.getRightAnchor().equals(loConstraints.getLeftAnchor().getRelatedAnchor()))
			{
				loConstraints.getLeftAnchor().setAutoSize(true);
			}
		}
		else if (liHorizontal > 0)
		{
			if (loConstraints.getLeftAnchor().equals(loConstraints.getRightAnchor().getRelatedAnchor()))
			{
				loConstraints.getRightAnchor().setAutoSize(true);
			}
		}
		
		if (liVertical < 0)
		{
			if (loConstraints.getBottomAnchor().equals(loConstraints.getTopAnchor().getRelatedAnchor()))
			{
				loConstraints.getTopAnchor().setAutoSize(true);
			}
		}
		else if (liVertical > 0)
		{
			if (loConstraints.getTopAnchor().equals(loConstraints.getBottomAnchor().getRelatedAnchor()))
			{
				loConstraints.getBottomAnchor().setAutoSize(true);
			}
		}
	}

	
	/**
	 * Calculates the new constraints at the given position.
	 * 
	 * @param pcoParent the parent container
	 * @param piX the x position
	 * @param piY the y position
	 * @param piWidth the width
	 * @param piHeight the height
	 * @param plIsNewConstraints true, if new anchors are created relative to the found anchors, otherwise false
	 */
	private void createConstraints(IContainer pcoParent, int piX, int piY, int piWidth, int piHeight, boolean plIsNewConstraints)
	{
		IFormLayout.IAnchor loTopAnchor;
		IFormLayout.IAnchor loLeftAnchor;
		IFormLayout.IAnchor loBottomAnchor;
		IFormLayout.IAnchor loRightAnchor;
		
		// When a bottom anchor was found the top is derived from it by the negative height;
		// otherwise the bottom hangs from the top by the height.
		if (bottomAnchor == null)
		{
			if (topAnchor == null)
			{
				// Without a snapped top anchor a new one is placed at the absolute pixel position
				// relative to the layout top.
				loTopAnchor = layout.createAnchor(layout.getTopAnchor(), piY - layout.getTopAnchor().getAbsolutePosition());
			}
			else if (plIsNewConstraints)
			{
				// For a drop a new zero-offset anchor is chained to the found one, so the new
				// component gets its own anchor instead of sharing it.
				loTopAnchor = layout.createAnchor(topAnchor, 0);
			}
			else
			{
				loTopAnchor = topAnchor;
			}
			
			loBottomAnchor = layout.createAnchor(loTopAnchor, piHeight);
				
		}
		else 
		{
			loBottomAnchor = bottomAnchor;
			
			if (topAnchor == null)
			{
				loTopAnchor = layout.createAnchor(loBottomAnchor,  -piHeight);
			}
			else if (plIsNewConstraints)
			{
				loTopAnchor = layout.createAnchor(topAnchor, 0);
			}
			else
			{
				loTopAnchor = topAnchor;
			}
		}
		
		if (rightAnchor == null)
		{
			if (leftAnchor == null)
			{
				loLeftAnchor = layout.createAnchor(layout.getLeftAnchor(), piX - layout.getLeftAnchor().getAbsolutePosition());
			}
			else if (plIsNewConstraints)
			{
				loLeftAnchor = layout.createAnchor(leftAnchor, 0);
			}
			else
			{
				loLeftAnchor = leftAnchor;
			}
			
			loRightAnchor = layout.createAnchor(loLeftAnchor, piWidth);
		}
		else 
		{
			loRightAnchor = rightAnchor;
			
			if (leftAnchor == null)
			{
				loLeftAnchor = layout.createAnchor(loRightAnchor,  -piWidth);
			}
			else if (plIsNewConstraints)
			{
				loLeftAnchor = layout.createAnchor(leftAnchor, 0);
			}
			else
			{
				loLeftAnchor = leftAnchor;
			}
		
		}

		constraints = layout.getConstraints(loTopAnchor, loLeftAnchor, loBottomAnchor, loRightAnchor);
	}

	/**
	 * Calculates the supported anchors.
	 * 
	 * @param pcoParent the parent container
	 * @param piX the x position
	 * @param piY the y position
	 * @param piWidth the width
	 * @param piHeight the height
	 */
	private void updateAnchors(IContainer pcoParent, int piX, int piY, int piWidth, int piHeight)
	{
		IFormLayout.IAnchor loAnchor;
		IFormLayout.IConstraints loConstraints;
		int liIndex;

		IFormLayout.IAnchor loTopAnchor;
		IFormLayout.IAnchor loLeftAnchor;
		IFormLayout.IAnchor loBottomAnchor;
		IFormLayout.IAnchor loRightAnchor;

		verticalAnchors.clear();
		horizontalAnchors.clear();
		
		loTopAnchor = layout.getTopAnchor();
		loLeftAnchor = layout.getLeftAnchor();
		loBottomAnchor = layout.getBottomAnchor();
		loRightAnchor = layout.getRightAnchor();

		IFormLayout.IAnchor loTopMarginAnchor = layout.getTopMarginAnchor();
		IFormLayout.IAnchor loLeftMarginAnchor = layout.getLeftMarginAnchor();
		IFormLayout.IAnchor loBottomMarginAnchor = layout.getBottomMarginAnchor();
		IFormLayout.IAnchor loMarginAnchor = layout.getRightMarginAnchor();

		addAnchor(verticalAnchors, loTopAnchor);
		addAnchor(horizontalAnchors, loLeftAnchor);
		addAnchor(verticalAnchors, loBottomAnchor);
		addAnchor(horizontalAnchors, loRightAnchor);
		
		addAnchor(verticalAnchors, loTopMarginAnchor);
		addAnchor(horizontalAnchors, loLeftMarginAnchor);
		addAnchor(verticalAnchors, loBottomMarginAnchor);
		addAnchor(horizontalAnchors, loMarginAnchor);

		for (int i = 0; i < pcoParent.getComponentCount(); i++)
		{
			loConstraints = layout.getConstraints(pcoParent.getComponent(i));
			
			addAnchor(verticalAnchors, loConstraints.getTopAnchor());
			addAnchor(horizontalAnchors, loConstraints.getLeftAnchor());
			addAnchor(verticalAnchors, loConstraints.getBottomAnchor());
			addAnchor(horizontalAnchors, loConstraints.getRightAnchor());
		}
		
		int liHorizontalGap = layout.getHorizontalGap();
		int liVerticalGap = layout.getVerticalGap();
		int liHorizontalPosition;
		int liVerticalPosition;
		
		for (int i = 0; i < pcoParent.getComponentCount(); i++)
		{
			loConstraints = layout.getConstraints(pcoParent.getComponent(i));
			
			loTopAnchor = loConstraints.getTopAnchor();
			loLeftAnchor = loConstraints.getLeftAnchor();
			loBottomAnchor = loConstraints.getBottomAnchor();
			loRightAnchor = loConstraints.getRightAnchor();
			
			liHorizontalPosition = loRightAnchor.getAbsolutePosition();

			// Adds a gap anchor right of a component only if it would not reach the right margin
			// and no fixed anchor on that side already exists.
			if (liHorizontalPosition < (loMarginAnchor.getAbsolutePosition() - liHorizontalGap) && !hasRelatedAnchor(horizontalAnchors, loRightAnchor, liHorizontalGap))
			{
				loAnchor = layout.createAnchor(loRightAnchor, liHorizontalGap);

				addAnchor(horizontalAnchors, loAnchor);
			}
			
			liHorizontalPosition = loLeftAnchor.getAbsolutePosition();

			if (liHorizontalPosition > (loLeftMarginAnchor.getAbsolutePosition() + liHorizontalGap) && !hasRelatedAnchor(horizontalAnchors, loLeftAnchor, -liHorizontalGap))
			{
				loAnchor = layout.createAnchor(loLeftAnchor, -liHorizontalGap);

				addAnchor(horizontalAnchors, loAnchor);
			}
			
			liVerticalPosition = loBottomAnchor.getAbsolutePosition();
			
			if (liVerticalPosition < (loBottomMarginAnchor.getAbsolutePosition() - liVerticalGap) && !hasRelatedAnchor(verticalAnchors, loBottomAnchor, liVerticalGap))
			{
				loAnchor = layout.createAnchor(loBottomAnchor, liVerticalGap);

				addAnchor(verticalAnchors, loAnchor);
			}

			liVerticalPosition = loTopAnchor.getAbsolutePosition();
			
			if (liVerticalPosition > (loTopMarginAnchor.getAbsolutePosition() + liVerticalGap) && !hasRelatedAnchor(verticalAnchors, loTopAnchor, -liVerticalGap))
			{
				loAnchor = layout.createAnchor(loTopAnchor, -liVerticalGap);

				addAnchor(verticalAnchors, loAnchor);
			}
		}

		List<IRectangle> loAnchorList = new ArrayList<IRectangle>();

		// The top snap is applied before the bottom search, so the bottom is looked up at the
		// snapped top plus the height, e.g. top snapped from 13 to 10 with height 20 searches at
		// 30.
		topAnchor = findClosestAnchor(verticalAnchors, piY);
		
		if (topAnchor != null)
		{
			piY = topAnchor.getAbsolutePosition();
			loAnchorList.add(createRectangle(topAnchor));
		}
		
		// Same for the left edge before the right search.
		leftAnchor = findClosestAnchor(horizontalAnchors, piX);
		
		if (leftAnchor != null)
		{
			piX = leftAnchor.getAbsolutePosition();
			loAnchorList.add(createRectangle(leftAnchor));
		}
		
		bottomAnchor = findClosestAnchor(verticalAnchors, piY + piHeight);
		rightAnchor = findClosestAnchor(horizontalAnchors, piX + piWidth);
		
		if (bottomAnchor != null)
		{
			loAnchorList.add(createRectangle(bottomAnchor));
		}
		
		if (rightAnchor != null)
		{
			loAnchorList.add(createRectangle(rightAnchor));
		}

		anchors = new IRectangle[loAnchorList.size()][1];

		for (liIndex = 0; liIndex < anchors.length; liIndex++)
		{
			anchors[liIndex][0] = loAnchorList.get(liIndex);
		}
	}

	/**
	 * Returns true, if the list contains an anchor, which is not auto sized, related to <code>poAnchor</code> and 
	 * whose position has the same sign as <code>piCloseSide</code>, otherwise false.
	 * 
	 * @param poAnchors the anchor list
	 * @param poAnchor the related anchor
	 * @param piCloseSide the direction
	 * 
	 * @return true, if such an anchor exists, otherwise false
	 */
	private boolean hasRelatedAnchor(List<IFormLayout.IAnchor> poAnchors, IFormLayout.IAnchor poAnchor, int piCloseSide)
	{
		IFormLayout.IAnchor loRelatedAnchor;

		for (int i = 0; i < poAnchors.size(); i++)
		{
			loRelatedAnchor = poAnchors.get(i);

			if (poAnchor.equals(loRelatedAnchor.getRelatedAnchor()))
			{
				// Only fixed anchors whose offset points in the same direction count, e.g. a gap
				// of 5 matches a related anchor with position 3 but not -3.
				if (!loRelatedAnchor.isAutoSize() && loRelatedAnchor.getPosition() * piCloseSide > 0)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the closest anchor within 8 pixels of position <code>piPosition</code>. Null, if no close anchor was found.
	 * 
	 * @param poAnchors the anchor list
	 * @param piPosition the position of the closest anchor 
	 * 
	 * @return the closest anchor near pixel position <code>piPosition</code>
	 */
	private IFormLayout.IAnchor findClosestAnchor(List<IFormLayout.IAnchor> poAnchors, int piPosition)
	{
		IFormLayout.IAnchor loClosestAnchor = null;
		IFormLayout.IAnchor loAnchor;
		int liDistance;
		int liMinDistance = Integer.MAX_VALUE;
		
		for (int i = 0; i < poAnchors.size(); i++)
		{
			loAnchor = poAnchors.get(i);

			liDistance = Math.abs(loAnchor.getAbsolutePosition() - piPosition);
			
			// Snapping range is strictly less than 8 pixels; on equal distance the first anchor in
			// the list wins.
			if (liDistance < 8 && liDistance < liMinDistance)
			{
				loClosestAnchor = loAnchor;
				liMinDistance = liDistance;
			}
		}
		
		return loClosestAnchor;
	}
	
	/**
	 * Creates a new rectangle at the position of <code>poAnchor</code>. Anchors with orientation 0
	 * return a vertical line at the x position, all others a horizontal line at the y position.
	 * 
	 * @param poAnchor the anchor on which the new rectangle lies
	 * 
	 * @return the new rectangle
	 */
	private IRectangle createRectangle(IFormLayout.IAnchor poAnchor)
	{
		// Orientation 0 anchors yield a vertical line spanning the container height.
		if (poAnchor.getOrientation() == IFormLayout.IAnchor.HORIZONTAL)
		{
			return new UIRectangle(poAnchor.getAbsolutePosition(), 0, 0, bounds.getHeight());
		}
			
		return new UIRectangle(0, poAnchor.getAbsolutePosition(), bounds.getWidth(), 0);
	}
	
	/**
	 * Adds the anchor <code>poAnchor</code> to the anchor list <code>poAnchors</code> if <code>poAnchors</code> does not contain <code>poAnchor</code>.
	 * 
	 * @param poAnchors the anchor list
	 * @param poAnchor the anchor which will be added to the anchor list
	 */
	private void addAnchor(List<IFormLayout.IAnchor> poAnchors, IFormLayout.IAnchor poAnchor)
	{
		if (!poAnchors.contains(poAnchor))
		{
			poAnchors.add(poAnchor);
		}
	}
	
	/**
	 * Returns the index of the first component lying behind the given bounds.
	 * 
	 * @param pcoParent the parent container
	 * @param piX the x position of the bounds
	 * @param piY the y position of the bounds
	 * @param piWidth the width of the bounds
	 * @param piHeight the height of the bounds
	 * 
	 * @return the index of the component behind the bounds
	 */
	private int findComponentIndex(IContainer pcoParent, int piX, int piY, int piWidth, int piHeight)
	{
		int liLeft;
		int liTop;
		int liBottom;

		int liLeftIndex;
		int liTopIndex;
		int liBottomIndex;

		int liCount = pcoParent.getComponentCount();

		for (int i = 0; i < liCount; i++)
		{
			IRectangle loBounds = pcoParent.getComponent(i).getBounds();

			liLeft   = piX;
			liTop    = piY;
			liBottom = liTop + piHeight; 

			liLeftIndex   = loBounds.getX();
			liTopIndex    = loBounds.getY();
			liBottomIndex = liTopIndex + loBounds.getHeight();

			// Only the top, bottom and left of the bounds are compared; if no component matches,
			// the count is returned to append at the end.
			if (liBottom <= liTopIndex || (liTop < liBottomIndex && liTopIndex < liBottom && liLeft <= liLeftIndex))
			{
				return i;
			}
		}
		
		return liCount;
	}
}
