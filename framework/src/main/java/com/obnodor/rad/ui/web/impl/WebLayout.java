/*
 * Keeps each component's layout constraints and the margins on the server for a layout the client
 * computes. Every constraints change goes both into an identity map, guarded by locking on the
 * map, and onto the component's constraints property, so lookups here and what the client receives
 * stay in step. removeComponent drops the map entry when a component leaves.
 */
package com.obnodor.rad.ui.web.impl;

import java.util.IdentityHashMap;
import java.util.Map;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;

/**
 * The base of the layouts of the web UI. The layout is computed by the client; the server holds the
 * layout settings and the constraints of the components. The constraints of a component are also its
 * <code>constraints</code> property, so they are sent with the component.
 * 
 * @param <C> the type of the constraints
 */
public abstract class WebLayout<C> extends WebResource implements ILayout<C>
{
	/** the constraints by component. */
	private final Map<WebComponent, C> constraints = new IdentityHashMap<WebComponent, C>();
	
	/** the margins. */
	private IInsets margins;
	
	/**
	 * {@inheritDoc}
	 */
	public C getConstraints(IComponent pComponent)
	{
		WebComponent comp = WebComponent.getWebComponent(pComponent);
		
		// Uses the same lock as setConstraints and removeComponent, so a read never sees the map
		// in the middle of an update.
		synchronized (constraints)
		{
			return constraints.get(comp);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setConstraints(IComponent pComponent, C pConstraints)
	{
		WebComponent comp = WebComponent.getWebComponent(pComponent);
		
		// Input that yields no web component is ignored: nothing is stored and no property is set.
		if (comp != null)
		{
			synchronized (constraints)
			{
				if (pConstraints == null)
				{
					constraints.remove(comp);
				}
				else
				{
					constraints.put(comp, pConstraints);
				}
			}
			
			// Runs outside the lock and also for null, so clearing the constraints also clears the
			// property sent to the client.
			comp.setProperty(IWebFieldConstants.CONSTRAINTS, pConstraints);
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
	 * {@inheritDoc}
	 */
	public void setMargins(IInsets pMargins)
	{
		// Copies the four values into a new WebInsets, so later changes to the caller's insets
		// object leave these margins unchanged.
		margins = pMargins == null ? null : new WebInsets(pMargins.getTop(), pMargins.getLeft(), pMargins.getBottom(), pMargins.getRight());
	}
	
	/**
	 * Forgets the constraints of a removed component.
	 * 
	 * @param pComponent the component
	 */
	protected void removeComponent(IComponent pComponent)
	{
		synchronized (constraints)
		{
			constraints.remove(WebComponent.getWebComponent(pComponent));
		}
	}
	
	/**
	 * Gets the margins in string form.
	 * 
	 * @return <code>top,left,bottom,right</code>
	 */
	protected String getMarginsAsString()
	{
		// Without margins the client still gets four values.
		return margins == null ? "0,0,0,0" : asString(margins);
	}
	
	/**
	 * Sets the constraints of a component at a layout without knowing the constraint type.
	 * 
	 * @param pLayout the layout
	 * @param pComponent the component
	 * @param pConstraints the constraints
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	static void setLayoutConstraints(ILayout pLayout, IComponent pComponent, Object pConstraints)
	{
		if (pLayout instanceof WebLayout)
		{
			try
			{
				pLayout.setConstraints(pComponent, pConstraints);
			}
			catch (ClassCastException cce)
			{
				// constraints of another layout stay only on the component
			}
		}
	}
	
}	// WebLayout
