/*
 * Wraps an AWT container so UI components can be added, moved, removed and relaid out, while the
 * components list is kept in step with the AWT children of the content container. Every add and
 * remove updates that list and then calls addToContent or removeFromContent, so a subclass that
 * routes children into an inner container overrides getContentContainer and those two hooks
 * together. Parent links are kept on both sides: adding takes a component away from its old
 * parent, and removing clears its parent. Each change ends with revalidateContent so the layout is
 * recomputed and repainted.
 */
package com.obnodor.rad.ui.swing.impl;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.IResource;

/**
 * The Swing implementation of {@link IContainer}: adds the resources of the components to an AWT container
 * (the resource itself or, e.g. for frames and scroll panes, an inner container).
 *
 * @param <C> the type of the wrapped container
 */
public class SwingContainer<C extends Container> extends SwingComponent<C> implements IContainer
{
	/** the components in their order. */
	protected final List<IComponent> components = new ArrayList<IComponent>();

	/** the layout. */
	private ILayout<?> layout;

	/**
	 * Creates a container for an AWT container.
	 *
	 * @param pContainer the container
	 */
	public SwingContainer(C pContainer)
	{
		super(pContainer);
	}

	/**
	 * Gets the AWT container that holds the components.
	 *
	 * @return the container, by default the resource
	 */
	protected Container getContentContainer()
	{
		return resource;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("rawtypes")
	public ILayout getLayout()
	{
		return layout;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("rawtypes")
	public void setLayout(ILayout pLayout)
	{
		// Constraints are read from the old layout before the field is replaced, one entry per
		// component in the same order, so each child can keep its constraints when their type
		// suits the new layout.
		Container content = getContentContainer();

		List<Object> constraints = new ArrayList<Object>();

		for (IComponent comp : components)
		{
			// With no previous layout every entry is null, and getLayoutConstraints turns a
			// failing lookup into null, so the list always lines up with components by index.
			constraints.add(layout == null ? null : getLayoutConstraints(layout, comp));
		}

		layout = pLayout;

		// A null layout clears the AWT layout manager, which leaves the children absolutely
		// positioned.
		content.setLayout(pLayout == null ? null : (LayoutManager)pLayout.getResource());

		// the components are added again, so the new layout knows them
		if (!components.isEmpty())
		{
			List<IComponent> comps = new ArrayList<IComponent>(components);

			// Removing and re-adding every child makes the container pass each one to the new
			// manager, which would otherwise never learn of children added before it was set.
			content.removeAll();

			for (int i = 0; i < comps.size(); i++)
			{
				// IResource wrappers are unwrapped to the manager's own constraint objects; with a
				// null layout the constraints are dropped.
				Object cons = pLayout == null ? null : convertConstraints(constraints.get(i));

				Component comp = (Component)comps.get(i).getResource();

				try
				{
					// Example: going from a form layout to a BorderLayout, a form Constraint fails
					// isCompatible and the child is added with null constraints, which
					// BorderLayout places in the center.
					content.add(comp, isCompatible(pLayout, cons) ? cons : null);
				}
				catch (IllegalArgumentException iae)
				{
					// the constraints belong to another layout
					content.add(comp, null);
				}
			}
		}

		revalidateContent();
	}

	/**
	 * Gets the constraints of a component from a layout.
	 *
	 * @param pLayout the layout
	 * @param pComponent the component
	 * @return the constraints or <code>null</code>
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Object getLayoutConstraints(ILayout pLayout, IComponent pComponent)
	{
		try
		{
			// Any RuntimeException from the layout yields null, so one failing lookup does not
			// stop the layout change.
			return pLayout.getConstraints(pComponent);
		}
		catch (RuntimeException re)
		{
			return null;
		}
	}

	/**
	 * Whether constraints fit a layout (constraints of another layout are dropped when the layout changes).
	 *
	 * @param pLayout the layout
	 * @param pConstraints the AWT constraints
	 * @return <code>true</code> if they can be used
	 */
	@SuppressWarnings("rawtypes")
	private static boolean isCompatible(ILayout pLayout, Object pConstraints)
	{
		// False makes the caller add the child with null constraints.
		if (pLayout == null || pConstraints == null)
		{
			return false;
		}

		Object manager = pLayout.getResource();

		if (manager instanceof java.awt.BorderLayout)
		{
			return pConstraints instanceof String;
		}
		if (manager instanceof com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout)
		{
			return pConstraints instanceof com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout.Constraint;
		}

		// Other managers accept any constraints here; setLayout catches an
		// IllegalArgumentException from a manager that rejects them.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(IComponent pComponent)
	{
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
		if (pComponent == null)
		{
			throw new IllegalArgumentException("The component must not be null!");
		}

		IContainer oldParent = pComponent.getParent();

		// A component still held by another container is taken out through that container's
		// remove, which clears its parent and revalidates there; a component already in this one
		// is only unlinked with removeIntern so it can be reinserted at a new position.
		if (oldParent != null && oldParent != this && oldParent.indexOf(pComponent) >= 0)
		{
			oldParent.remove(pComponent);
		}
		else if (components.contains(pComponent))
		{
			removeIntern(pComponent);
		}

		// The index counts the list after that removal; negative or too large values append.
		// Example: with A, B, C, add(A, 2) removes A, leaving B, C, then inserts at 2, giving B,
		// C, A.
		int index = pIndex < 0 || pIndex > components.size() ? components.size() : pIndex;

		// The AWT child is added before the list is updated, so if the AWT add throws, the
		// component is not recorded here.
		addToContent((Component)pComponent.getResource(), convertConstraints(pConstraints), index);

		components.add(index, pComponent);

		pComponent.setParent(this);

		revalidateContent();
	}

	/**
	 * Adds the resource of a component to the content container.
	 *
	 * @param pComponent the AWT component
	 * @param pConstraints the AWT constraints
	 * @param pIndex the index
	 */
	protected void addToContent(Component pComponent, Object pConstraints, int pIndex)
	{
		Container content = getContentContainer();

		// An index at or past the AWT child count becomes -1, which AWT treats as append, because
		// Container.add throws for an out-of-range index.
		content.add(pComponent, pConstraints, pIndex >= content.getComponentCount() ? -1 : pIndex);
	}

	/**
	 * Converts UI constraints to the constraints of the layout manager.
	 *
	 * @param pConstraints the constraints
	 * @return the AWT constraints
	 */
	protected Object convertConstraints(Object pConstraints)
	{
		if (pConstraints instanceof IResource)
		{
			return ((IResource)pConstraints).getResource();
		}

		return pConstraints;
	}

	/**
	 * {@inheritDoc}
	 */
	public void remove(int pIndex)
	{
		remove(components.get(pIndex));
	}

	/**
	 * {@inheritDoc}
	 */
	public void remove(IComponent pComponent)
	{
		// Only a component actually found here has its parent cleared, so removing a component
		// from another container does nothing.
		if (removeIntern(pComponent))
		{
			pComponent.setParent(null);
			revalidateContent();
		}
	}

	/**
	 * Removes a component without notifying it.
	 *
	 * @param pComponent the component
	 * @return <code>true</code> if the component was in this container
	 */
	protected boolean removeIntern(IComponent pComponent)
	{
		// Unlike remove, this keeps the parent link and does not revalidate; add relies on that to
		// move a component inside this container.
		int index = components.indexOf(pComponent);

		if (index < 0)
		{
			return false;
		}

		components.remove(index);

		removeFromContent((Component)pComponent.getResource());

		return true;
	}

	/**
	 * Removes the resource of a component from the content container.
	 *
	 * @param pComponent the AWT component
	 */
	protected void removeFromContent(Component pComponent)
	{
		getContentContainer().remove(pComponent);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAll()
	{
		// Each component goes through remove, so each gets its parent cleared and the content is
		// revalidated once per component.
		while (!components.isEmpty())
		{
			remove(components.get(components.size() - 1));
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
	 * Revalidates and repaints the content container.
	 */
	protected void revalidateContent()
	{
		Container content = getContentContainer();

		// JComponent.revalidate queues the layout pass on the event thread; a plain AWT container
		// is invalidated and validated at once.
		if (content instanceof JComponent)
		{
			((JComponent)content).revalidate();
		}
		else
		{
			content.invalidate();
			content.validate();
		}

		content.repaint();
	}
}
