/*
 * Base for layouts that wrap one Vaadin layout component. The component is sized to fill and is
 * attached to a container at index 0 by setContainer, and children are placed in it through the
 * abstract steps validateConstraints, place and unplace. Constraints are remembered per child, so
 * they survive from being set until the child is added, and setConstraints places a child again if
 * it is already in the container. Margins are kept as insets but reach Vaadin only as an on/off
 * margin.
 */
package com.obnodor.rad.ui.vaadin.impl;

import java.util.IdentityHashMap;
import java.util.Map;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;

/**
 * The base of the web layouts: a layout owns a Vaadin layout component that is shown as content of
 * its container and places the children's components in it.
 *
 * @param <L> the type of the Vaadin layout component
 * @param <CO> the type of the constraints
 */
public abstract class VaadinLayout<L extends AbstractComponent, CO> implements ILayout<CO>
{
	/** the Vaadin layout component. */
	protected L resource;

	/** the constraints of the children. */
	private final Map<IComponent, CO> constraints = new IdentityHashMap<IComponent, CO>();

	/** the container that uses the layout. */
	private VaadinContainer<?> container;

	/** the margins. */
	private IInsets margins = new VaadinInsets(0, 0, 0, 0);

	/**
	 * Creates a new layout.
	 *
	 * @param pResource the Vaadin layout component
	 */
	protected VaadinLayout(L pResource)
	{
		resource = pResource;
		resource.setSizeFull();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getResource()
	{
		return resource;
	}

	/**
	 * {@inheritDoc}
	 */
	public CO getConstraints(IComponent pComponent)
	{
		return constraints.get(pComponent);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setConstraints(IComponent pComponent, CO pConstraints)
	{
		// A child already in the container is unplaced and placed again at its current index so
		// the new constraints take effect. Otherwise the constraints are only stored, and the next
		// addComponent with null constraints picks them up.
		if (container != null && container.indexOf(pComponent) >= 0)
		{
			removeComponent(pComponent);
			addComponent(pComponent, pConstraints, container.indexOf(pComponent));
		}
		else
		{
			constraints.put(pComponent, pConstraints);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IInsets getMargins()
	{
		return margins;
	}

	/**
	 * Sets the margins: they become the padding of the layout component.
	 *
	 * @param pMargins the margins, <code>null</code> means no margins
	 */
	public void setMargins(IInsets pMargins)
	{
		margins = pMargins == null ? new VaadinInsets(0, 0, 0, 0) : pMargins;

		// Vaadin margins are only switched on or off, so the pixel values decide just that: insets
		// (0, 0, 0, 4) turn margins on, and all zeros turn them off. A layout component without
		// MarginHandler keeps the insets here with no effect on the component.
		if (resource instanceof com.vaadin.ui.Layout.MarginHandler)
		{
			((com.vaadin.ui.Layout.MarginHandler)resource).setMargin(margins.getTop() > 0 || margins.getLeft() > 0
					|| margins.getBottom() > 0 || margins.getRight() > 0);
		}
	}

	/**
	 * Sets the container that uses this layout: the layout component becomes its content.
	 *
	 * @param pContainer the container or <code>null</code> if the layout is no longer used
	 */
	void setContainer(VaadinContainer<?> pContainer)
	{
		// The layout component leaves the old container first, so it is never shown in two
		// containers at once.
		if (container != null)
		{
			container.removeVaadinComponent(resource);
		}

		container = pContainer;

		if (container != null)
		{
			container.addVaadinComponent(resource, 0);
		}
	}

	/**
	 * Gets the container that uses this layout.
	 *
	 * @return the container or <code>null</code>
	 */
	public VaadinContainer<?> getContainer()
	{
		return container;
	}

	/**
	 * Places the component of a child.
	 *
	 * @param pComponent the child
	 * @param pConstraints the constraints, <code>null</code> keeps the constraints set before
	 * @param pIndex the position of the child in its container
	 */
	public void addComponent(IComponent pComponent, CO pConstraints, int pIndex)
	{
		CO cons = pConstraints;

		// With null, the constraints stored by an earlier setConstraints are used, and
		// validateConstraints completes them. The result is stored before placing, so
		// removeComponent later passes the same constraints to unplace.
		if (cons == null)
		{
			cons = constraints.get(pComponent);
		}

		cons = validateConstraints(pComponent, cons);

		constraints.put(pComponent, cons);

		Component comp = VaadinComponent.getVaadinComponent(pComponent);

		// A child without a Vaadin component keeps its constraints but is not placed.
		if (comp != null)
		{
			place(comp, cons, pIndex);
		}
	}

	/**
	 * Removes the component of a child.
	 *
	 * @param pComponent the child
	 */
	public void removeComponent(IComponent pComponent)
	{
		Component comp = VaadinComponent.getVaadinComponent(pComponent);

		if (comp != null)
		{
			unplace(comp, constraints.get(pComponent));
		}
	}

	/**
	 * Checks and completes the constraints of a new child.
	 *
	 * @param pComponent the child
	 * @param pConstraints the given constraints or <code>null</code>
	 * @return the constraints to use
	 */
	protected abstract CO validateConstraints(IComponent pComponent, CO pConstraints);

	/**
	 * Places a Vaadin component in the layout component.
	 *
	 * @param pComponent the Vaadin component
	 * @param pConstraints the constraints
	 * @param pIndex the position of the child in its container
	 */
	protected abstract void place(Component pComponent, CO pConstraints, int pIndex);

	/**
	 * Removes a Vaadin component from the layout component.
	 *
	 * @param pComponent the Vaadin component
	 * @param pConstraints the constraints
	 */
	protected abstract void unplace(Component pComponent, CO pConstraints);

}	// VaadinLayout
