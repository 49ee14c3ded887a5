package com.obnodor.apps.components.web;

/**
 * An <code>ITabsetNavigator</code> is a component that can switch the pages of a tabset panel, e.g.
 * to the detail page after a new row was inserted.
 */
public interface ITabsetNavigator
{
	/**
	 * Gets whether the component switches the pages of its tabset panel.
	 *
	 * @return <code>true</code> if the navigation is enabled
	 */
	public boolean isTabsetNavigationEnabled();

	/**
	 * Sets whether the component switches the pages of its tabset panel.
	 *
	 * @param pEnabled <code>true</code> to enable the navigation
	 */
	public void setTabsetNavigationEnabled(boolean pEnabled);
}
