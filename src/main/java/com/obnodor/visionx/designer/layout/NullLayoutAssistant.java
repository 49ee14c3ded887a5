package com.obnodor.visionx.designer.layout;

import com.obnodor.visionx.designer.ILayoutAssistant;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IRectangle;

/**
 * The <code>NullLayoutAssistant</code> calculates the index of the dragged component between the other 
 * components of the container.
 */
public class NullLayoutAssistant implements ILayoutAssistant
{
	/** The index of the component behind the dragged bounds. */
	private int componentIndex;
	
	
	/**
	 * {@inheritDoc}
	 */
	public void initialize(IContainer pcoParent, IComponent pcoComponent, int piX, int piY, int piClassAlignment, int piAlignment, Object poConstraints, int piDraggerID, boolean plIsDrop)
	{
		// The index is computed from the drag position and the component size.
		IRectangle loBounds = pcoComponent.getBounds();
		
		componentIndex = findComponentIndex(pcoParent, piX, piY, loBounds.getWidth(), loBounds.getHeight());
	}

	/**
	 * {@inheritDoc}
	 */
	public void uninitialize()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void restore(IContainer pcoParent)
	{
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
		return null;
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
		return null;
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
		// Orientation is a 3x3 grid index like the alignment; -1 means left/top edge, 1
		// right/bottom, 0 unchanged.
		int liHorizontal = (piOrientation % 3) - 1;
		int liVertical   = (piOrientation / 3) - 1;
		
		// Clearing the preferred size first makes the following getPreferredSize return the
		// computed size.
		pcoComponent.setPreferredSize(null);

		IDimension loPreferredSize = pcoComponent.getPreferredSize();
		IRectangle loBounds = pcoComponent.getBounds();

		if (liHorizontal < 0)
		{
			// Resizing from the left keeps the right edge fixed, e.g. x 10, width 100 and
			// preferred width 60 give x 50.
			loBounds.setX(loBounds.getX() + loBounds.getWidth() - loPreferredSize.getWidth());
		}

		if (liHorizontal != 0)
		{
			loBounds.setWidth(loPreferredSize.getWidth());
		}

		if (liVertical < 0)
		{
			loBounds.setY(loBounds.getY() + loBounds.getHeight() - loPreferredSize.getHeight());
		}

		if (liVertical != 0)
		{
			loBounds.setHeight(loPreferredSize.getHeight());
		}
		
		pcoComponent.setBounds(loBounds);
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
			// Only the top, bottom and left of the bounds are compared; the right edge and the
			// width do not affect the result.
			liBottom = liTop + piHeight; 

			liLeftIndex   = loBounds.getX();
			liTopIndex    = loBounds.getY();
			liBottomIndex = liTopIndex + loBounds.getHeight();

			// Returns the first component lying fully below, or overlapping vertically and not
			// left of the bounds; if none, the count, meaning append.
			if (liBottom <= liTopIndex || (liTop < liBottomIndex && liTopIndex < liBottom && liLeft <= liLeftIndex))
			{
				return i;
			}
		}
		
		return liCount;
	}
}
