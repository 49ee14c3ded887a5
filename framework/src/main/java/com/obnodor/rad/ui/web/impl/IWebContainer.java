package com.obnodor.rad.ui.web.impl;

import jvx.rad.ui.IComponent;

/**
 * A web resource that holds child components (containers, menus, tool bars). The launcher walks
 * the children to collect the changed components of a session.
 */
public interface IWebContainer
{
	/**
	 * Gets the number of child components.
	 * 
	 * @return the number of children
	 */
	public int getComponentCount();
	
	/**
	 * Gets the child component at the given index.
	 * 
	 * @param pIndex the index
	 * @return the child
	 */
	public IComponent getComponent(int pIndex);
	
}	// IWebContainer
