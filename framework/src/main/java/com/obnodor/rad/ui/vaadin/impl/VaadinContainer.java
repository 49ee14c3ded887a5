/*
 * Keeps an ordered list of child components and mirrors that order into Vaadin. When the layout is
 * a VaadinLayout, each child goes to the layout with its constraints and index. Otherwise the
 * child's Vaadin component goes straight into the content container from getContentContainer,
 * which subclasses may point at an inner component. The list is the only record of order:
 * setLayout undoes the current placement and then places every child again from it. Parent links
 * follow the list, since add detaches a child from its old parent first and remove clears the
 * parent.
 */
package com.obnodor.rad.ui.vaadin.impl;

import java.util.ArrayList;
import java.util.List;

import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.SingleComponentContainer;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;

/**
 * The web implementation of {@link IContainer}. With a {@link VaadinLayout} the layout places the
 * children; without one the children's components are added to the wrapped Vaadin container (or
 * shown as content of a single component container).
 *
 * @param <C> the type of the wrapped component
 */
public class VaadinContainer<C extends AbstractComponent> extends VaadinComponent<C> implements IContainer
{
	/** the children. */
	private final List<IComponent> components = new ArrayList<IComponent>();

	/** the layout. */
	private ILayout layout;

	/**
	 * Creates a new container for the given Vaadin component.
	 *
	 * @param pResource the Vaadin component
	 */
	public VaadinContainer(C pResource)
	{
		// No layout is set yet, so children added now go directly into the content container.
		super(pResource);
	}

	/**
	 * {@inheritDoc}
	 */
	public ILayout getLayout()
	{
		return layout;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public void setLayout(ILayout pLayout)
	{
		// The children are taken out of the current placement before the switch: a VaadinLayout is
		// detached from this container, and otherwise each child's Vaadin component is removed
		// from the content container.
		if (layout instanceof VaadinLayout)
		{
			((VaadinLayout<?, ?>)layout).setContainer(null);
		}
		else
		{
			for (IComponent comp : components)
			{
				removeVaadinComponent(getVaadinComponent(comp));
			}
		}

		// A null layout is allowed; children then go directly into the content container.
		layout = pLayout;

		// The new layout is attached before the loop below, so it already has its container when
		// addComponent is called.
		if (layout instanceof VaadinLayout)
		{
			((VaadinLayout<?, Object>)layout).setContainer(this);
		}

		for (IComponent comp : components)
		{
			// Children are placed in list order, with constraints asked from the new layout;
			// without a VaadinLayout no constraints are passed.
			placeComponent(comp, layout instanceof VaadinLayout ? ((VaadinLayout<?, ?>)layout).getConstraints(comp) : null, components.indexOf(comp));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(IComponent pComponent)
	{
		// -1 is out of range and so means append (see the index clamp in the full add).
		add(pComponent, null, -1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(IComponent pComponent, Object pConstraints)
	{
		add(pComponent, pConstraints, -1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(IComponent pComponent, int pIndex)
	{
		add(pComponent, null, pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(IComponent pComponent, Object pConstraints, int pIndex)
	{
		// A component has one parent, so it leaves the old one first; this may be this container,
		// and then pIndex counts positions after that removal.
		if (pComponent.getParent() != null)
		{
			pComponent.getParent().remove(pComponent);
		}

		// Out-of-range indices append: with 3 children, pIndex -1 or 7 gives 3, while pIndex 1
		// inserts before the current second child.
		int iIndex = pIndex < 0 || pIndex > components.size() ? components.size() : pIndex;

		components.add(iIndex, pComponent);

		// The same index is used for the Vaadin side, so the visible order matches the list.
		placeComponent(pComponent, pConstraints, iIndex);

		// The parent is set only after the child is placed.
		pComponent.setParent(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void remove(int pIndex)
	{
		// List.remove throws IndexOutOfBoundsException for a bad index, before anything else
		// changes.
		IComponent comp = components.remove(pIndex);

		// Takes the same branch as placeComponent, so the child is removed from where it was put.
		if (layout instanceof VaadinLayout)
		{
			((VaadinLayout<?, ?>)layout).removeComponent(comp);
		}
		else
		{
			removeVaadinComponent(getVaadinComponent(comp));
		}

		comp.setParent(null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void remove(IComponent pComponent)
	{
		// A component that is not a child is ignored.
		int iIndex = components.indexOf(pComponent);

		if (iIndex >= 0)
		{
			remove(iIndex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAll()
	{
		// Goes from the end so the indices of the children still to be removed stay valid.
		for (int i = components.size() - 1; i >= 0; i--)
		{
			remove(i);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getComponentCount()
	{
		return components.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public IComponent getComponent(int pIndex)
	{
		return components.get(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public int indexOf(IComponent pComponent)
	{
		return components.indexOf(pComponent);
	}

	/**
	 * Gets the Vaadin container that takes the children. By default the wrapped component.
	 *
	 * @return the component
	 */
	protected AbstractComponent getContentContainer()
	{
		return resource;
	}

	/**
	 * Shows the component of a child, through the layout or in the content container.
	 *
	 * @param pComponent the child
	 * @param pConstraints the constraints
	 * @param pIndex the position of the child
	 */
	@SuppressWarnings("unchecked")
	private void placeComponent(IComponent pComponent, Object pConstraints, int pIndex)
	{
		// The layout type alone decides between layout placement and direct insertion.
		if (layout instanceof VaadinLayout)
		{
			((VaadinLayout<?, Object>)layout).addComponent(pComponent, pConstraints, pIndex);
		}
		else
		{
			addVaadinComponent(getVaadinComponent(pComponent), pIndex);
		}
	}

	/**
	 * Adds a Vaadin component to the content container.
	 *
	 * @param pComponent the Vaadin component
	 * @param pIndex the position
	 */
	protected void addVaadinComponent(Component pComponent, int pIndex)
	{
		AbstractComponent content = getContentContainer();

		// A child without a Vaadin component is skipped here and in removeVaadinComponent.
		if (pComponent == null)
		{
			return;
		}

		// Only ordered layouts and CssLayout honour the index. Math.min clamps it because skipped
		// children leave Vaadin with fewer components: with list index 4 and 2 components, the new
		// one goes in at 2. Other ComponentContainers append. A SingleComponentContainer replaces
		// its content, so only the last child placed stays visible. Any other content ignores the
		// call.
		if (content instanceof com.vaadin.ui.AbstractOrderedLayout)
		{
			com.vaadin.ui.AbstractOrderedLayout ordered = (com.vaadin.ui.AbstractOrderedLayout)content;
			ordered.addComponent(pComponent, Math.min(pIndex, ordered.getComponentCount()));
		}
		else if (content instanceof com.vaadin.ui.CssLayout)
		{
			com.vaadin.ui.CssLayout css = (com.vaadin.ui.CssLayout)content;
			css.addComponent(pComponent, Math.min(pIndex, css.getComponentCount()));
		}
		else if (content instanceof ComponentContainer)
		{
			((ComponentContainer)content).addComponent(pComponent);
		}
		else if (content instanceof SingleComponentContainer)
		{
			((SingleComponentContainer)content).setContent(pComponent);
		}
	}

	/**
	 * Removes a Vaadin component from the content container.
	 *
	 * @param pComponent the Vaadin component
	 */
	protected void removeVaadinComponent(Component pComponent)
	{
		AbstractComponent content = getContentContainer();

		if (pComponent == null)
		{
			return;
		}

		// A single component container is cleared only if the child is its current content, so
		// removing an older child does not blank a newer one.
		if (content instanceof ComponentContainer)
		{
			((ComponentContainer)content).removeComponent(pComponent);
		}
		else if (content instanceof SingleComponentContainer && ((SingleComponentContainer)content).getContent() == pComponent)
		{
			((SingleComponentContainer)content).setContent(null);
		}
	}

}	// VaadinContainer
