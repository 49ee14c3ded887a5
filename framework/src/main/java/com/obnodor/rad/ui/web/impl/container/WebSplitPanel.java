/*
 * Holds two children of a container and finds them by the CONSTRAINTS property of their web
 * components, which equals FIRST_COMPONENT or SECOND_COMPONENT. The side setters replace a child
 * by removing the old one and adding the new one with that constraint. Orientation, divider
 * position and divider alignment are plain properties.
 */
package com.obnodor.rad.ui.web.impl.container;

import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebContainer;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.container.ISplitPanel;

/**
 * A split panel of the web UI: two components with a divider. The components are children with the constraints
 * {@link #FIRST_COMPONENT} and {@link #SECOND_COMPONENT}.
 */
public class WebSplitPanel extends WebContainer implements ISplitPanel
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public int getOrientation()
	{
		return getInt("orientation", SPLIT_LEFT_RIGHT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setOrientation(int pOrientation)
	{
		setProperty("orientation", pOrientation);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getDividerPosition()
	{
		// A divider position of -1 is returned when none was set.
		return getInt("dividerPosition", -1);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDividerPosition(int pDividerPosition)
	{
		setProperty("dividerPosition", pDividerPosition);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getDividerAlignment()
	{
		return getInt("dividerAlignment", DIVIDER_TOP_LEFT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDividerAlignment(int pDividerAlignment)
	{
		setProperty("dividerAlignment", pDividerAlignment);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IComponent getFirstComponent()
	{
		return getComponentWithConstraints(FIRST_COMPONENT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setFirstComponent(IComponent pComponent)
	{
		setComponentWithConstraints(pComponent, FIRST_COMPONENT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IComponent getSecondComponent()
	{
		return getComponentWithConstraints(SECOND_COMPONENT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSecondComponent(IComponent pComponent)
	{
		setComponentWithConstraints(pComponent, SECOND_COMPONENT);
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * Gets the child with the given constraints.
	 * 
	 * @param pConstraints {@link #FIRST_COMPONENT} or {@link #SECOND_COMPONENT}
	 * @return the child or <code>null</code>
	 */
	private IComponent getComponentWithConstraints(String pConstraints)
	{
		// A linear scan returns the first child whose constraint matches; children that are not
		// web components are skipped, and no match gives null.
		for (int i = 0, cnt = getComponentCount(); i < cnt; i++)
		{
			IComponent comp = getComponent(i);
			
			WebComponent web = getWebComponent(comp);
			
			// pConstraints must not be null; the private callers pass only the two constants.
			if (web != null && pConstraints.equals(web.getProperty(CONSTRAINTS, null)))
			{
				return comp;
			}
		}
		
		return null;
	}
	
	/**
	 * Replaces the child with the given constraints.
	 * 
	 * @param pComponent the new child or <code>null</code>
	 * @param pConstraints {@link #FIRST_COMPONENT} or {@link #SECOND_COMPONENT}
	 */
	private void setComponentWithConstraints(IComponent pComponent, String pConstraints)
	{
		IComponent compOld = getComponentWithConstraints(pConstraints);
		
		// Setting the same child again does nothing, so it is not removed and added back.
		if (compOld != pComponent)
		{
			if (compOld != null)
			{
				// The old child is removed before the new one is added, so a side never holds two
				// children; passing null just empties that side.
				remove(compOld);
			}
			
			if (pComponent != null)
			{
				add(pComponent, pConstraints);
			}
		}
	}
	
}	// WebSplitPanel
