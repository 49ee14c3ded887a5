package com.obnodor.apps.vaadin.web;

/**
 * A view (work screen) that the web menu can expand to the whole browser window and back.
 */
public interface IExpandableView
{
	/**
	 * The view states.
	 */
	public enum ExpandableViewState
	{
		/** the view is reduced to its header. */
		Minimum,
		/** the view is shown in the desktop area of the menu. */
		Default,
		/** the view fills the whole browser window. */
		Maximimum
	}

	/**
	 * Sets the view state.
	 *
	 * @param pState the new state, <code>null</code> means {@link ExpandableViewState#Default}
	 */
	public void setViewState(ExpandableViewState pState);

	/**
	 * Gets the view state.
	 *
	 * @return the current state, never <code>null</code>
	 */
	public ExpandableViewState getViewState();

}	// IExpandableView
