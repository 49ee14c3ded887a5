/*
 * Keeps the ordered list of children for one web container and the ids of removed children that
 * still have to be reported to the client. Adding a child detaches it from any old parent, inserts
 * it at a position, and cancels any pending removal of it. It then sets the child's constraints
 * and parent, renumbers every child's INDEXOF property and calls the addedComponent hook. Removing
 * a child clears its constraints and index and marks its whole subtree as new, and records its id
 * if the client knew it. removeRemovedComponents hands those ids out once and forgets them, and
 * getChanges refreshes the layout string before the superclass collects the changed properties.
 */
package com.obnodor.rad.ui.web.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;

/**
 * The server-side model of a container of the web UI. The container holds its children; every child
 * knows its parent, its index and its layout constraints as properties. Removed children are remembered
 * until the launcher sent their removal to the client.
 */
public class WebContainer extends WebComponent implements IContainer, IWebContainer
{
	/** the children. */
	private final List<IComponent> components = new ArrayList<IComponent>();
	
	/** the ids of the removed children that the client does not know about. */
	private final List<String> removedComponents = new ArrayList<String>();
	
	/** the layout. */
	@SuppressWarnings("rawtypes")
	private ILayout layout;
	
	/**
	 * Creates a new instance of <code>WebContainer</code>.
	 */
	public WebContainer()
	{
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
		layout = pLayout;
		
		// The layout goes to the client as its string form, and a null layout clears the property.
		setProperty(LAYOUT, pLayout == null ? null : asString(pLayout));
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
		
		if (pComponent == this)
		{
			throw new IllegalArgumentException("A container can not be added to itself!");
		}
		
		IContainer oldParent = pComponent.getParent();
		
		// The old parent is asked to let go only while it still lists the child. Otherwise, when
		// the child is already in this container or its parent reference is stale, any existing
		// entry here is dropped, so re-adding moves the child instead of listing it twice.
		if (oldParent != null && oldParent != this && oldParent.indexOf(pComponent) >= 0)
		{
			oldParent.remove(pComponent);
		}
		else
		{
			synchronized (components)
			{
				components.remove(pComponent);
			}
		}
		
		synchronized (components)
		{
			// The index is clamped after the child was taken out, so positions refer to the list
			// without it. An index that is negative or past the end appends: with 3 children, both
			// -1 and 5 give 3, while 1 inserts before the current second child.
			int index = pIndex < 0 || pIndex > components.size() ? components.size() : pIndex;
			
			components.add(index, pComponent);
		}
		
		WebComponent comp = getWebComponent(pComponent);
		
		if (comp != null)
		{
			synchronized (removedComponents)
			{
				// Adding a child again that was removed in the same round cancels its pending
				// removal, so the client is not told to drop a component that is still shown.
				removedComponents.remove(comp.propertyName());
			}
			
			comp.setProperty(CONSTRAINTS, pConstraints);
		}
		
		pComponent.setParent(this);
		
		// Every child is renumbered, because an insertion shifts the indexes of all children after
		// it.
		updateIndexes();
		
		addedComponent(pComponent, pConstraints);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void remove(int pIndex)
	{
		// An index that is out of range fails in the list lookup before anything is removed.
		remove(getComponent(pIndex));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void remove(IComponent pComponent)
	{
		int index;
		
		synchronized (components)
		{
			index = components.indexOf(pComponent);
			
			if (index < 0)
			{
				// An unknown component changes nothing and calls no hook.
				return;
			}
			
			components.remove(index);
		}
		
		pComponent.setParent(null);
		
		WebComponent comp = getWebComponent(pComponent);
		
		if (comp != null)
		{
			// This is read before markNew, so it tells whether the client had the component before
			// this removal.
			boolean bKnown = !comp.isNewComponent();
			
			comp.setProperty(CONSTRAINTS, null);
			comp.setProperty(INDEXOF, null);
			
			// the client forgets the component and its children, a new parent sends them again
			markNew(comp);
			
			// Only ids the client knew are queued, because a component that was never sent needs
			// no removal message.
			if (bKnown)
			{
				synchronized (removedComponents)
				{
					removedComponents.add(comp.propertyName());
				}
			}
		}
		
		updateIndexes();
		
		// The hook gets the index the child had before it was taken out.
		removedComponent(pComponent, index);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void removeAll()
	{
		// Removing from the end keeps the indexes of the children still to be removed unchanged
		// during the loop.
		for (int i = getComponentCount() - 1; i >= 0; i--)
		{
			remove(i);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getComponentCount()
	{
		synchronized (components)
		{
			return components.size();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IComponent getComponent(int pIndex)
	{
		synchronized (components)
		{
			return components.get(pIndex);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int indexOf(IComponent pComponent)
	{
		synchronized (components)
		{
			return components.indexOf(pComponent);
		}
	}
	
	/**
	 * Gets the changes; the layout is compared by its string form, because its settings change without a
	 * new layout.
	 * 
	 * @return the changes or <code>null</code> if nothing was changed
	 */
	@Override
	public Map<String, Object> getChanges()
	{
		if (layout != null)
		{
			// The string form is set again on every call, so a setting changed inside the same
			// layout object shows up as a changed property.
			setProperty(LAYOUT, asString(layout));
		}
		
		return super.getChanges();
	}
	
	/**
	 * Gets the ids of the children that were removed since the last call and that the client knew, and
	 * forgets them.
	 * 
	 * @return the ids of the removed children
	 */
	public List<String> removeRemovedComponents()
	{
		synchronized (removedComponents)
		{
			// The ids are copied and cleared under one lock, so an id queued afterwards goes to
			// the next call and none is lost or reported twice.
			List<String> liRemoved = new ArrayList<String>(removedComponents);
			
			removedComponents.clear();
			
			return liRemoved;
		}
	}
	
	/**
	 * Notifies that a component was added. Subclasses react, e.g. a tabset with its tab texts.
	 * 
	 * @param pComponent the component
	 * @param pConstraints the constraints
	 */
	protected void addedComponent(IComponent pComponent, Object pConstraints)
	{
		// Constraints reach the layout only when both a layout and constraints are present.
		if (layout != null && pConstraints != null)
		{
			WebLayout.setLayoutConstraints(layout, pComponent, pConstraints);
		}
	}
	
	/**
	 * Notifies that a component was removed. Subclasses react, e.g. a tabset with its selection.
	 * 
	 * @param pComponent the component
	 * @param pIndex the index that the component had
	 */
	protected void removedComponent(IComponent pComponent, int pIndex)
	{
		// Only a WebLayout keeps per-component state that has to be dropped here.
		if (layout instanceof WebLayout)
		{
			((WebLayout<?>)layout).removeComponent(pComponent);
		}
	}
	
	/**
	 * Sets the index property of every child.
	 */
	private void updateIndexes()
	{
		synchronized (components)
		{
			for (int i = 0; i < components.size(); i++)
			{
				WebComponent comp = getWebComponent(components.get(i));
				
				if (comp != null)
				{
					comp.setProperty(INDEXOF, Integer.valueOf(i));
				}
			}
		}
	}
	
	/**
	 * Marks a component and its children as unknown to the client.
	 * 
	 * @param pComponent the component
	 */
	private static void markNew(WebComponent pComponent)
	{
		pComponent.markNew();
		
		// The recursion covers the children of containers and each component's additional
		// components, so everything under the removed child is sent again when it gets a new
		// parent.
		if (pComponent instanceof IWebContainer)
		{
			IWebContainer cont = (IWebContainer)pComponent;
			
			for (int i = 0, cnt = cont.getComponentCount(); i < cnt; i++)
			{
				WebComponent comp = getWebComponent(cont.getComponent(i));
				
				if (comp != null)
				{
					markNew(comp);
				}
			}
		}
		
		for (WebComponent comp : pComponent.getAdditionalComponents())
		{
			markNew(comp);
		}
	}
	
}	// WebContainer
