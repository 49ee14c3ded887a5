/*
 * Hosts two components in a Vaadin split panel that sits inside a CssLayout, and records the two
 * sides in firstComponent and secondComponent. add picks the side from the constraints, clears
 * whatever occupies it, sets the field and then calls the base add, which leads to
 * addVaadinComponent. That method compares against firstComponent's Vaadin component to choose the
 * side, so the field must be set first. Changing the orientation builds a new split panel of the
 * other kind, moves both children into it, swaps it into the layout, and reapplies the divider
 * position and alignment.
 */
package com.obnodor.rad.ui.vaadin.impl.container;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.obnodor.rad.ui.vaadin.impl.VaadinContainer;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractSplitPanel;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.VerticalSplitPanel;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.container.ISplitPanel;

/**
 * The Vaadin implementation of {@link ISplitPanel}: a Vaadin split panel in a {@link CssLayout}, which
 * replaces it with a split panel of the other direction when the orientation changes. The constraints
 * {@link #FIRST_COMPONENT} and {@link #SECOND_COMPONENT} choose the side; without, the first free side is used.
 */
public class VaadinSplitPanel extends VaadinContainer<CssLayout> implements ISplitPanel
{
	/** the split panel. */
	private AbstractSplitPanel splitPanel;

	/** the orientation. */
	private int orientation = SPLIT_LEFT_RIGHT;

	/** the divider position. */
	private int dividerPosition = -1;

	/** the divider alignment. */
	private int dividerAlignment = DIVIDER_TOP_LEFT;

	/** the first component. */
	private IComponent firstComponent;

	/** the second component. */
	private IComponent secondComponent;

	/**
	 * Creates a new split panel.
	 */
	public VaadinSplitPanel()
	{
		super(new CssLayout());

		resource.addStyleName("jvxsplitpanel");

		splitPanel = new HorizontalSplitPanel();
		splitPanel.setSizeFull();

		resource.addComponent(splitPanel);
	}

	/**
	 * Adds a component to the side that the constraints name.
	 *
	 * @param pComponent the component
	 * @param pConstraints {@link #FIRST_COMPONENT}, {@link #SECOND_COMPONENT} or <code>null</code>
	 * @param pIndex the index
	 */
	@Override
	public void add(IComponent pComponent, Object pConstraints, int pIndex)
	{
		// For example, null constraints with an empty first side give the first side, while null
		// constraints with the first side taken give the second side, even if that side is
		// occupied too; its occupant is then replaced.
		boolean bFirst = FIRST_COMPONENT.equals(pConstraints) || (pConstraints == null && firstComponent == null);

		IComponent old = bFirst ? firstComponent : secondComponent;

		// Only one component fits on each side: the current occupant is removed, unless it is the
		// same component being added again.
		if (old != null && old != pComponent)
		{
			remove(old);
		}

		// A component moving from the other side is removed there first, so it never sits on both
		// sides.
		if (pComponent != null && pComponent == (bFirst ? secondComponent : firstComponent))
		{
			remove(pComponent);
		}

		// This must be set before super.add, because addVaadinComponent reads firstComponent to
		// choose the side.
		if (bFirst)
		{
			firstComponent = pComponent;
		}
		else
		{
			secondComponent = pComponent;
		}

		super.add(pComponent, pConstraints, pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(int pIndex)
	{
		// The component is fetched before removal, because the index no longer points to it
		// afterwards.
		IComponent comp = getComponent(pIndex);

		super.remove(pIndex);

		if (comp == firstComponent)
		{
			firstComponent = null;
		}
		else if (comp == secondComponent)
		{
			secondComponent = null;
		}
	}

	/**
	 * Places the components in the split panel.
	 *
	 * @param pComponent the Vaadin component
	 * @param pIndex the index
	 */
	@Override
	protected void addVaadinComponent(com.vaadin.ui.Component pComponent, int pIndex)
	{
		// Any component that is not the first component goes to the second side.
		if (pComponent == VaadinComponent.getVaadinComponent(firstComponent))
		{
			splitPanel.setFirstComponent(pComponent);
		}
		else
		{
			splitPanel.setSecondComponent(pComponent);
		}
	}

	/**
	 * Removes a component from the split panel.
	 *
	 * @param pComponent the Vaadin component
	 */
	@Override
	protected void removeVaadinComponent(com.vaadin.ui.Component pComponent)
	{
		if (pComponent != null)
		{
			splitPanel.removeComponent(pComponent);
		}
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
	public void setOrientation(int pOrientation)
	{
		if (pOrientation == orientation)
		{
			return;
		}

		orientation = pOrientation;

		// A Vaadin split panel has a fixed direction, so a switch needs a new instance; any value
		// other than SPLIT_TOP_BOTTOM gives a horizontal panel.
		AbstractSplitPanel split = pOrientation == SPLIT_TOP_BOTTOM ? new VerticalSplitPanel() : new HorizontalSplitPanel();
		split.setSizeFull();

		com.vaadin.ui.Component first = splitPanel.getFirstComponent();
		com.vaadin.ui.Component second = splitPanel.getSecondComponent();

		// The children are detached from the old panel before they are placed on the new one.
		splitPanel.removeAllComponents();

		split.setFirstComponent(first);
		split.setSecondComponent(second);

		resource.replaceComponent(splitPanel, split);

		splitPanel = split;

		// The new panel has default split settings, so the stored position and alignment are
		// applied again.
		setDividerPosition(dividerPosition);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getDividerPosition()
	{
		return dividerPosition;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDividerPosition(int pDividerPosition)
	{
		dividerPosition = pDividerPosition;

		// A negative position, such as the initial -1, keeps Vaadin's default split. The last
		// argument makes the pixel position count from the bottom or right edge when the alignment
		// is DIVIDER_BOTTOM_RIGHT.
		if (pDividerPosition >= 0)
		{
			splitPanel.setSplitPosition(pDividerPosition, Unit.PIXELS, dividerAlignment == DIVIDER_BOTTOM_RIGHT);
		}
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

		// Reapplies the stored position so that the new alignment takes effect at once.
		setDividerPosition(dividerPosition);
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
		// Null clears the side through remove, which also resets the field; a non-null value goes
		// through add with explicit constraints.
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

}	// VaadinSplitPanel
