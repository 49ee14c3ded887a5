/*
 * Adds a menu bar to the window: the menu bar is kept as a property, linked to the frame through
 * its PARENT property, and put first in the list of additional components.
 */
package com.obnodor.rad.ui.web.impl.container;

import com.obnodor.rad.ui.web.impl.WebComponent;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.menu.IMenuBar;

/**
 * A frame of the web UI: a window with a menu bar and tool bars.
 */
public class WebFrame extends AbstractWebWindow implements IFrame
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public IMenuBar getMenuBar()
	{
		return (IMenuBar)getProperty("menuBar", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMenuBar(IMenuBar pMenuBar)
	{
		// The old menu bar is read before the property is overwritten; it loses its PARENT link
		// and is passed to markNew before the new one takes its place.
		WebComponent compOld = getWebComponent(getMenuBar());
		
		if (compOld != null)
		{
			compOld.setProperty(PARENT, null);
			compOld.markNew();
		}
		
		setProperty("menuBar", pMenuBar);
		
		WebComponent comp = getWebComponent(pMenuBar);
		
		if (comp != null)
		{
			comp.setProperty(PARENT, propertyName());
		}
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<WebComponent> getAdditionalComponents()
	{
		WebComponent comp = getWebComponent(getMenuBar());
		
		if (comp == null)
		{
			return super.getAdditionalComponents();
		}
		
		// A new list is needed to put the menu bar ahead of the inherited components.
		List<WebComponent> liComps = new ArrayList<WebComponent>();
		liComps.add(comp);
		liComps.addAll(super.getAdditionalComponents());
		
		return liComps;
	}
	
}	// WebFrame
