/*
 * Creates a platform split panel and tracks which generic child holds the first slot and which
 * holds the second. Every add goes through addInternal, which resolves the slot, removes the
 * former occupant and records the new one; removeInternal clears the slot of a removed child. The
 * two setters are shortcuts that either add with the matching constraint or remove the current
 * occupant.
 */
package jvx.rad.genui.container;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.container.ISplitPanel;

/**
 * The <code>UISplitPanel</code> is a generic panel with two components and a movable divider between
 * them. A component is added as first or second component with the constraints
 * {@link #FIRST_COMPONENT} or {@link #SECOND_COMPONENT}; without constraints the free place is used.
 */
public class UISplitPanel extends UIContainer<ISplitPanel> implements ISplitPanel
{
	/** The first component. */
	private transient IComponent firstComponent;

	/** The second component. */
	private transient IComponent secondComponent;

	/**
	 * Creates a new <code>UISplitPanel</code>.
	 */
	public UISplitPanel()
	{
		super(UIFactoryManager.getFactory().createSplitPanel());
	}

	/**
	 * Places the component as first or second component and replaces the component that was there.
	 *
	 * @param pParentUIResource the platform container
	 * @param pParentUIResourceIndex the index in the platform container
	 * @param pComponent the component
	 * @param pConstraints {@link #FIRST_COMPONENT}, {@link #SECOND_COMPONENT} or <code>null</code>
	 * @param pIndex the index
	 */
	@Override
	protected void addInternal(IContainer pParentUIResource, int pParentUIResourceIndex, UIComponent pComponent, Object pConstraints, int pIndex)
	{
		Object constraints = pConstraints;

		if (constraints == null)
		{
			// Without constraints the first slot is used while it is empty, and otherwise the
			// second, even when that is occupied: with A first and B second, add(C) replaces B.
			constraints = firstComponent == null ? FIRST_COMPONENT : SECOND_COMPONENT;
		}

		// equals decides rather than identity, so any constraint object equal to FIRST_COMPONENT
		// selects the first slot.
		if (FIRST_COMPONENT.equals(constraints))
		{
			// The former occupant is removed before the new child is added, so one slot never
			// holds two children; re-adding the current occupant does not remove it.
			if (firstComponent != null && firstComponent != pComponent)
			{
				remove(firstComponent);
			}

			super.addInternal(pParentUIResource, pParentUIResourceIndex, pComponent, constraints, pIndex);

			firstComponent = pComponent;
		}
		else if (SECOND_COMPONENT.equals(constraints))
		{
			if (secondComponent != null && secondComponent != pComponent)
			{
				remove(secondComponent);
			}

			super.addInternal(pParentUIResource, pParentUIResourceIndex, pComponent, constraints, pIndex);

			secondComponent = pComponent;
		}
		else
		{
			// Any other constraint, such as a text, is rejected before the panel changes.
			throw new IllegalArgumentException("Invalid constraints " + pConstraints);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void removeInternal(IComponent pComponent)
	{
		// Slots are cleared by identity after the base removal; a child in neither slot changes no
		// slot.
		super.removeInternal(pComponent);

		if (pComponent == firstComponent)
		{
			firstComponent = null;
		}
		else if (pComponent == secondComponent)
		{
			secondComponent = null;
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
	 * Sets the first component.
	 *
	 * @param pComponent the component or <code>null</code> to remove it
	 */
	public void setFirstComponent(IComponent pComponent)
	{
		// null with an empty slot does nothing.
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
	 * Sets the second component.
	 *
	 * @param pComponent the component or <code>null</code> to remove it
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

	/**
	 * {@inheritDoc}
	 */
	public int getOrientation()
	{
		return uiResource.getOrientation();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setOrientation(int pOrientation)
	{
		uiResource.setOrientation(pOrientation);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getDividerPosition()
	{
		return uiResource.getDividerPosition();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDividerPosition(int pDividerPosition)
	{
		uiResource.setDividerPosition(pDividerPosition);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getDividerAlignment()
	{
		return uiResource.getDividerAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDividerAlignment(int pDividerAlignment)
	{
		uiResource.setDividerAlignment(pDividerAlignment);
	}
}
