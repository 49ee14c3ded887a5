/*
 * Wraps a split pane with two slots, first (left or top) and second (right or bottom), tracked in
 * fields beside the base container's component list. add picks a slot from the constraints or the
 * index, drops a different component already in that slot, then hands on to the base add, which
 * calls addToContent to put the Swing component on the matching side. removeIntern clears the slot
 * fields before the base removal. The divider alignment is stored and mapped to the split pane's
 * resize weight.
 */
package com.obnodor.rad.ui.swing.impl.container;

import java.awt.Component;

import javax.swing.JSplitPane;

import com.obnodor.rad.ui.swing.ext.JVxSplitPane;
import com.obnodor.rad.ui.swing.impl.SwingContainer;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.container.ISplitPanel;

/**
 * The Swing implementation of {@link ISplitPanel}, backed by a {@link JVxSplitPane}. Components are added
 * with {@link ISplitPanel#FIRST_COMPONENT} or {@link ISplitPanel#SECOND_COMPONENT}; without constraints the
 * first free side is used.
 */
public class SwingSplitPanel extends SwingContainer<JVxSplitPane> implements ISplitPanel
{
	/** the first component. */
	private IComponent firstComponent;

	/** the second component. */
	private IComponent secondComponent;

	/** the divider alignment. */
	private int dividerAlignment = DIVIDER_TOP_LEFT;

	/**
	 * Creates a split panel with left/right orientation.
	 */
	public SwingSplitPanel()
	{
		super(new JVxSplitPane(JSplitPane.HORIZONTAL_SPLIT));

		// Both sides start empty so the pane shows no placeholder components.
		resource.setLeftComponent(null);
		resource.setRightComponent(null);
		setDividerAlignment(DIVIDER_TOP_LEFT);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(IComponent pComponent, Object pConstraints, int pIndex)
	{
		Object constraints = pConstraints;

		if (constraints == null)
		{
			// Without constraints, index 0 always means first; a negative index fills the first
			// slot while it is empty and the second afterwards; any other index means second.
			// Example: add(a), add(b), add(c) with index -1 put a first, b second, then c replaces
			// b.
			if (pIndex == 0 || (pIndex < 0 && firstComponent == null))
			{
				constraints = FIRST_COMPONENT;
			}
			else
			{
				constraints = SECOND_COMPONENT;
			}
		}

		IComponent old = FIRST_COMPONENT.equals(constraints) ? firstComponent : secondComponent;

		// A different component in the target slot is removed first, so each side holds one
		// component; adding the same one again skips the removal.
		if (old != null && old != pComponent)
		{
			remove(old);
		}

		if (FIRST_COMPONENT.equals(constraints))
		{
			firstComponent = pComponent;
		}
		else
		{
			secondComponent = pComponent;
		}

		// The resolved constraints go along so that addToContent picks the side; the index is 0
		// for the first slot and -1 for the second.
		super.add(pComponent, constraints, FIRST_COMPONENT.equals(constraints) ? 0 : -1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addToContent(Component pComponent, Object pConstraints, int pIndex)
	{
		if (FIRST_COMPONENT.equals(pConstraints))
		{
			// Left also means top in vertical orientation, and right also means bottom.
			resource.setLeftComponent(pComponent);
		}
		else
		{
			resource.setRightComponent(pComponent);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean removeIntern(IComponent pComponent)
	{
		// Slots are cleared before the base removal so the getters stop returning a removed
		// component.
		if (pComponent == firstComponent)
		{
			firstComponent = null;
		}
		if (pComponent == secondComponent)
		{
			secondComponent = null;
		}

		return super.removeIntern(pComponent);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getOrientation()
	{
		// Any orientation other than horizontal reports SPLIT_TOP_BOTTOM.
		return resource.getOrientation() == JSplitPane.HORIZONTAL_SPLIT ? SPLIT_LEFT_RIGHT : SPLIT_TOP_BOTTOM;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setOrientation(int pOrientation)
	{
		// Any value other than SPLIT_TOP_BOTTOM gives a left/right split.
		resource.setOrientation(pOrientation == SPLIT_TOP_BOTTOM ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getDividerPosition()
	{
		return resource.getDividerLocation();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDividerPosition(int pDividerPosition)
	{
		resource.setDividerLocation(pDividerPosition);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getDividerAlignment()
	{
		return dividerAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDividerAlignment(int pDividerAlignment)
	{
		dividerAlignment = pDividerAlignment;

		// The resize weight shares out extra space when the pane grows. 0 gives all of it to the
		// second side, so the divider keeps its distance from the top or left. 1 gives all of it
		// to the first side, so the divider keeps its distance from the bottom or right. 0.5
		// splits it, for example growing by 100 pixels adds 50 to each side. Unknown values act
		// like DIVIDER_TOP_LEFT.
		switch (pDividerAlignment)
		{
			case DIVIDER_BOTTOM_RIGHT:
				resource.setResizeWeight(1);
				break;
			case DIVIDER_RELATIVE:
				resource.setResizeWeight(0.5);
				break;
			default:
				resource.setResizeWeight(0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IComponent getFirstComponent()
	{
		return firstComponent;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFirstComponent(IComponent pComponent)
	{
		// Null empties the slot; a non-null component goes through add, which replaces the current
		// one in that slot.
		if (pComponent == null)
		{
			if (firstComponent != null)
			{
				remove(firstComponent);
			}
		}
		else
		{
			add(pComponent, FIRST_COMPONENT);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IComponent getSecondComponent()
	{
		return secondComponent;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSecondComponent(IComponent pComponent)
	{
		// Same as for the first slot, on the second side.
		if (pComponent == null)
		{
			if (secondComponent != null)
			{
				remove(secondComponent);
			}
		}
		else
		{
			add(pComponent, SECOND_COMPONENT);
		}
	}
}
