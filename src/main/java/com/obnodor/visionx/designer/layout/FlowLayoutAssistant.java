/*
 * Guides component drops and resizes inside a flow-layout container in the designer. For a move
 * action, initialize caches the layout, orientation and container bounds, then computes the
 * insertion index. Any other action keeps the given index and pins the component's preferred size
 * to its current size. setCalculatedComponentBounds passes in where the dragged component would
 * land, and findDropIndex slots that rectangle into the bounds list at the last index. The
 * constraint, drop-area, anchor and dragger queries return null, because a flow layout places
 * components only by order.
 */
package com.obnodor.visionx.designer.layout;

import com.obnodor.visionx.designer.ICalculatedLayoutAssistant;
import com.obnodor.visionx.designer.UIDesignPanel;
import com.obnodor.visionx.designer.UIDesigner;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.layout.IFlowLayout;

/**
 * The <code>FlowLayoutAssistant</code> assists using a flow layout.
 */
public class FlowLayoutAssistant implements ICalculatedLayoutAssistant 
{
	/** the used layout */
	protected IFlowLayout layout;
	/** if the flow direction is horizontal or not */
	private boolean horizontal;
	/** the containers bounds */
	private IRectangle containerBounds;
	/** the actual component index */
	private int componentIndex;
	/** the size of the component at the equivalent mouse position */
	private IRectangle calculatedBounds;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(IContainer container, IComponent component, int x,
			int y, int modifiers, int action, Object constraints,
			int componentIndex, boolean dragging)
	{
		// action 4 is the move action
		if (action == UIDesignPanel.MOVE)
		{
			layout = (IFlowLayout)container.getLayout();
			horizontal = layout.getOrientation() == IFlowLayout.HORIZONTAL;
			containerBounds = container.getBounds();
			// The index is recomputed on each move; it depends on the calculatedBounds and
			// componentIndex left by earlier calls.
			this.componentIndex = findDropIndex(container, x, y);
		}
		else
		{
			this.componentIndex = componentIndex;
			// Pinning the size keeps the component from snapping back to its natural size while it
			// is being resized.
			component.setPreferredSize(component.getSize());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void uninitialize()
	{
		layout = null;
		containerBounds = null;
		calculatedBounds = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void restore(IContainer container) 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCalculatedComponentBounds(IRectangle calculatedBounds)
	{
		this.calculatedBounds = calculatedBounds;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getComponentIndex()
	{
		return componentIndex;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getConstraints()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRectangle getDropArea()
	{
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
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int[] getAllowedDragger(IContainer container, IComponent component, Object constraints, int action)
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetSize(IContainer container, IComponent component, int action) 
	{
		// The action is a 3x3 dragger index, where x = action % 3 - 1 and y = action / 3 - 1.
		// Action 5 gives (1,0), the right edge, so the width returns to its natural value and the
		// pinned height is kept. Action 4 (move) gives (0,0), which restores the old size
		// unchanged. A corner such as 8 gives (1,1) and leaves the preferred size cleared.
		if (component.isPreferredSizeSet())
		{
			int x = action % 3 - 1;
			int y = action / 3 - 1;
			// The pinned size is read before clearing, because after clearing the designer reports
			// the natural size instead.
			IDimension prefSize = UIDesigner.getPreferredSize(component);
			component.setPreferredSize((IDimension)null);
			if (x == 0 || y == 0)
			{
				if (x != 0)
				{
					prefSize.setWidth(UIDesigner.getPreferredSize(component).getWidth());
				}
				else if (y != 0)
				{
					prefSize.setHeight(UIDesigner.getPreferredSize(component).getHeight());
				}
				component.setPreferredSize(prefSize);
			}
		}
	}
	
	/**
	 * Finds out the component index where to drop the special component.
	 * @param container the used container
	 * @param x the x value of the mouse position in container space
	 * @param y the y value of the mouse position in container space
	 * @return the component index where to drop the component
	 */
	private int findDropIndex(IContainer container, int x, int y)
	{
		int componentCount = container.getComponentCount();
		
		if (componentCount == 0)
		{
			// An empty container can only take the component at index 0.
			return 0;
		}
		
		IRectangle componentBounds;
		IRectangle[] allBounds;
		
		// The placeholder rectangle occupies slot componentIndex, and the real components after it
		// shift up one slot, so the scan sees the layout as it would be with the component dropped
		// in.
		if (calculatedBounds != null && componentIndex <= componentCount)
		{
			allBounds = new IRectangle[componentCount + 1];
			allBounds[componentIndex] = calculatedBounds;
		}
		else
		{
			allBounds = new IRectangle[componentCount];
		}
		
		for (int i=0; i<componentCount; i++)
		{
			if (calculatedBounds != null && i >= componentIndex)
			{
				allBounds[i + 1] = container.getComponent(i).getBounds();
			}
			else
			{
				allBounds[i] = container.getComponent(i).getBounds();
			}
		}
		
		// With horizontal gap 10, the slack is 5 when no placeholder is known. With a placeholder,
		// it is 0 left of the placeholder's center and 10 right of it, which keeps the index from
		// jumping back and forth over the placeholder.
		int specialLeft;
		if (calculatedBounds == null)
		{
			specialLeft = layout.getHorizontalGap() / 2;
		}
		else
		{
			specialLeft = x < calculatedBounds.getX() + calculatedBounds.getWidth() / 2 ? 0 : layout.getHorizontalGap();
		}
		int specialTop;
		if (calculatedBounds == null)
		{
			specialTop = layout.getVerticalGap() / 2;
		}
		else
		{
			specialTop = y < calculatedBounds.getY() + calculatedBounds.getHeight() / 2 ? 0 : layout.getVerticalGap();
		}
		
		// The first loop finds the row band that holds y. Example with rows at 0–20 and 30–50 and
		// vertical gap 10: the first row's bottom becomes 25. The component at top 30 starts a new
		// row, so y = 12 stops with top 0 and bottom 25. If y = 40, the band moves to 25–55; when
		// the loop ends without a match, the last band is extended to the container height.
		if (horizontal)
		{
			int top = 0;
			int bottom = 0;
			
			boolean newLine = true;
			
			int c = 0;
			while (newLine && c < allBounds.length)
			{
				componentBounds = allBounds[c];
				int cTop = componentBounds.getY();
				int cBottom = componentBounds.getY() + componentBounds.getHeight() + layout.getVerticalGap() / 2;
				
				if (c > 0 && cTop >= bottom)
				{
					if (y >= top && y < bottom)
					{
						newLine = false;
						break;
					}
					else
					{
						top = bottom;
						bottom = cBottom;
					}
				}
				else if (cBottom > bottom)
				{
					bottom = cBottom;					
				}
				c++;
			}
			
			if (newLine)
			{
				bottom = containerBounds.getHeight();
			}
			
			// Among the components that overlap the band, the first one whose right edge plus the
			// slack lies past x gives the index. Otherwise the slot after the last overlapping one
			// is used, or componentCount if none overlaps.
			int curIndex = componentCount;
			for (c=0; c<allBounds.length; c++)
			{
				componentBounds = allBounds[c];
				
				if (componentBounds.getY() + componentBounds.getHeight() >= top && componentBounds.getY() < bottom)
				{
					int width = componentBounds.getWidth();
					
					if (x < componentBounds.getX() + width + specialLeft)
					{
						return c;
					}
					curIndex = c + 1;
				}
			}
			
			return curIndex;
		}
		else
		{
			// This mirrors the horizontal case with columns. Bands are built from left and right
			// edges using half the horizontal gap, and the index comes from y against each
			// component's bottom plus the vertical slack.
			int left = 0;
			int right = 0;
			
			boolean newColumn = true;
			
			int c = 0;
			while (newColumn && c < allBounds.length)
			{
				componentBounds = allBounds[c];
				int cLeft = componentBounds.getX();
				int cRight = componentBounds.getX() + componentBounds.getWidth() + layout.getHorizontalGap() / 2;
				
				if (c > 0 && cLeft >= right)
				{
					if (x >= left && x < right)
					{
						newColumn = false;
						break;
					}
					else
					{
						left = right;
						right = cRight;
					}
				}
				else if (cRight > right)
				{
					right = cRight;					
				}
				c++;
			}
			
			if (newColumn)
			{
				right = containerBounds.getWidth();
			}
			
			int curIndex = componentCount;
			for (c=0; c<allBounds.length; c++)
			{
				componentBounds = allBounds[c];
				
				if (componentBounds.getX() + componentBounds.getWidth() >= left && componentBounds.getX() < right)
				{
					int height = componentBounds.getHeight();
					
					if (y < componentBounds.getY() + height + specialTop)
					{
						return c;
					}
					curIndex = c + 1;
				}
			}

			return curIndex;
		}
	}
}
