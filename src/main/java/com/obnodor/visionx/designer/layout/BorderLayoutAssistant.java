package com.obnodor.visionx.designer.layout;

import com.obnodor.visionx.designer.ILayoutAssistant;
import com.obnodor.visionx.designer.UIDesignPanel;
import com.obnodor.visionx.designer.UIDesigner;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIRectangle;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.event.UIEvent;
import jvx.rad.ui.layout.IBorderLayout;

/**
 * The <code>BorderLayoutAssistant</code> assists using a border layout.
 */
public class BorderLayoutAssistant implements ILayoutAssistant 
{
	/** the used layout */
	private IBorderLayout borderLayout;
	/** the bounds of the container */
	private IRectangle containerBounds;
	/** the cut points of the container */
	private IRectangle[][] anchors;
	/** the actual constraints */
	private Object constraints;
	/** the actual component index */
	private int componentIndex;
	/** the actual drop area */
	private IRectangle dropArea;
	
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
			borderLayout = (IBorderLayout)container.getLayout();
			containerBounds = container.getBounds();
			
			updateAnchors(container, x, y, modifiers);
			updateDropTarget(container, x, y, modifiers);
		}
		else
		{
			anchors = null;
			this.constraints = constraints;
			this.componentIndex = componentIndex;
			this.dropArea = null;
			// When not moving, only the dimension that is free in the region is fixed. North and
			// South keep their preferred width but take the current height; West and East do the
			// reverse.
			if ("North".equals(this.constraints) || "South".equals(this.constraints))
			{
				component.setPreferredSize(new UIDimension(UIDesigner.getPreferredSize(component).getWidth(), component.getSize().getHeight()));
			}
			else if ("West".equals(this.constraints) || "East".equals(this.constraints))
			{
				component.setPreferredSize(new UIDimension(component.getSize().getWidth(), UIDesigner.getPreferredSize(component).getHeight()));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void uninitialize()
	{
		this.borderLayout = null;
		this.containerBounds = null;
		this.anchors = null;
		this.constraints = null;
		this.dropArea = null;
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
		return constraints;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRectangle getDropArea()
	{
		return dropArea;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getConstraintsText()
	{
		if ("North".equals(constraints))
		{
			return "Top";
		}
		else if ("South".equals(constraints))
		{
			return "Bottom";
		}
		else if ("West".equals(constraints))
		{
			return "Left";
		}
		else if ("East".equals(constraints))
		{
			return "Right";
		}
		return "Stretch";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IRectangle[][] getAnchors() 
	{
		return anchors;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int[] getAllowedDragger(IContainer container, IComponent component, Object constraints, int action)
	{
		// 4 is the move action, the other values are dragger positions in a 3x3 grid
		if ("North".equals(constraints))
		{
			return new int[] {4, 7};
		}
		else if ("South".equals(constraints))
		{
			return new int[] {4, 1};
		}
		else if ("West".equals(constraints))
		{
			return new int[] {4, 5};
		}
		else if ("East".equals(constraints))
		{
			return new int[] {4, 3};
		}
		
		return new int[] {4};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetSize(IContainer container, IComponent component, int action) 
	{
		component.setPreferredSize(null);
	}

	/**
	 * Checks if the given container has a center component.
	 * @param container the container to check
	 * @return if the container has a center component
	 */
	private boolean hasCenterComponent(IContainer container)
	{
		IComponent component;
		int count = container.getComponentCount();
		
		for (int i=0; i<count; i++)
		{
			component = container.getComponent(i);			
			// Components flagged "temporary" do not count, so a drag preview in Center does not
			// block drops elsewhere.
			if (component instanceof UIComponent && Boolean.TRUE.equals(((UIComponent)component).getObject("temporary")))
			{
				continue;
			}
			
			if ("Center".equals(borderLayout.getConstraints(component)))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Updates the anchors. 
	 * @param container the used container
	 * @param x the x value of the mouse position in container space
	 * @param y the y value of the mouse position in container space
	 * @param modifiers if the shift key is pressed (around border layout only) or not
	 */
	private void updateAnchors(IContainer container, int x, int y, int modifiers)
	{
		IComponent component;
		IRectangle bounds;
		Object constraints;
		
		int top = -1;
		int bottom = -1;
		int left = -1;
		int right = -1;

		if (anchors == null)
		{
			// Four one-cell anchors are created once and reused: the top line, the bottom line,
			// the left line and the right line.
			anchors = new IRectangle[4][1];
			for (int i=0; i<anchors.length; i++)
			{
				anchors[i][0] = new UIRectangle();
			}
		}

		for (int i=0; i<container.getComponentCount(); i++)
		{
			component = container.getComponent(i);
			bounds = component.getBounds();
			constraints = borderLayout.getConstraints(component);
			
			// The edges are taken from the existing border components; -1 means that region is
			// empty.
			if ("North".equals(constraints))
			{
				top = bounds.getY() + bounds.getHeight();
			}
			else if ("South".equals(constraints))
			{
				bottom = bounds.getY();
			}
			else if ("West".equals(constraints))
			{
				left = bounds.getX() + bounds.getWidth();
			}
			else if ("East".equals(constraints))
			{
				right = bounds.getX();
			}
		}
		// With no center and no Shift pressed, empty regions collapse to the container edge so the
		// drop goes to Center.
		boolean emptyContainer = !hasCenterComponent(container) && !UIEvent.isShiftDown(modifiers);
		if (top < 0)
		{
			// Otherwise an empty region gets a default quarter band; for a height of 400, top is
			// 99 and bottom is 300.
			top = emptyContainer ? 0 : containerBounds.getHeight() / 4 - 1;
		}
		if (bottom < 0)
		{
			bottom = emptyContainer ? containerBounds.getHeight() : containerBounds.getHeight() * 3 / 4;
		}
		if (left < 0)
		{
			left = emptyContainer ? 0 : containerBounds.getWidth() / 4 - 1;
		}
		if (right < 0)
		{
			right = emptyContainer ? containerBounds.getWidth() : containerBounds.getWidth() * 3 / 4;
		}
		
		anchors[0][0].setY(top);
		anchors[0][0].setWidth(containerBounds.getWidth());

		anchors[1][0].setY(bottom);
		anchors[1][0].setWidth(containerBounds.getWidth());

		anchors[2][0].setX(left);
		anchors[2][0].setY(top);
		anchors[2][0].setHeight(bottom - top);

		anchors[3][0].setX(right);
		anchors[3][0].setY(top);
		anchors[3][0].setHeight(bottom - top);
	}

	/**
	 * Updates the drop target.
	 * @param container the used container
	 * @param x the x value of the mouse position in container space
	 * @param y the y value of the mouse position in container space
	 * @param modifiers if the shift key is pressed (around border layout only) or not
	 */
	private void updateDropTarget(IContainer container, int x, int y, int modifiers)
	{
		IComponent component;
		Object constraints;
		
		// Side regions are offered only when a center exists or Shift is held; otherwise every
		// drop goes to Center.
		if (hasCenterComponent(container) || UIEvent.isShiftDown(modifiers))
		{
			if (y < anchors[0][0].getY())
			{
				this.constraints = "North";
				dropArea = new UIRectangle(0, 0, containerBounds.getWidth(), anchors[0][0].getY());
			}
			else if (y >= anchors[1][0].getY())
			{
				this.constraints = "South";
				dropArea = new UIRectangle(0, anchors[1][0].getY(), containerBounds.getWidth(), containerBounds.getHeight() - anchors[1][0].getY());
			}
			else if (x < anchors[2][0].getX())
			{
				this.constraints = "West";
				dropArea = new UIRectangle(0, anchors[2][0].getY(), anchors[2][0].getX(), anchors[2][0].getHeight());
			}
			else if (x >= anchors[3][0].getX())
			{
				this.constraints = "East";
				dropArea = new UIRectangle(anchors[3][0].getX(), anchors[3][0].getY(), containerBounds.getWidth() - anchors[3][0].getX(), anchors[3][0].getHeight());
			}
			else
			{
				this.constraints = "Center";
				dropArea = new UIRectangle(anchors[2][0].getX(), anchors[2][0].getY(), anchors[3][0].getX() - anchors[2][0].getX(), anchors[2][0].getHeight());
			}
		}
		else
		{
			this.constraints = "Center";
			dropArea = new UIRectangle(anchors[2][0].getX(), anchors[2][0].getY(), anchors[3][0].getX() - anchors[2][0].getX(), anchors[2][0].getHeight());
		}
		
		// componentIndex counts the existing components ordered before the target region, in the
		// order North, West, Center, East, South.
		int newOrder = getConstraintOrder(this.constraints);
		
		componentIndex = 0;
		for (int i=0; i<container.getComponentCount(); i++)
		{
			component = container.getComponent(i);
			constraints = borderLayout.getConstraints(component);
			
			// A region that is already occupied cancels the drop: constraints and drop area become
			// null and the index becomes -1.
			if (this.constraints.equals(constraints))
			{
				this.constraints = null;
				dropArea = null;
				componentIndex = -1;
				break;
			}
			else if (getConstraintOrder(constraints) < newOrder)
			{
				componentIndex++;
			}
		}
	}
	
	/**
	 * Gets the order of the given constraints.
	 * @param constraints the contraints to order
	 * @return the order
	 */
	private int getConstraintOrder(Object constraints)
	{
		if ("North".equals(constraints))
		{
			return 0;
		}
		else if ("South".equals(constraints))
		{
			return 4;
		}
		else if ("West".equals(constraints))
		{
			return 1;
		}
		else if ("East".equals(constraints))
		{
			return 3;
		}
		return 2;
	}
}
