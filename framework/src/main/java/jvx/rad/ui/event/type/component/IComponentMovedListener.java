package jvx.rad.ui.event.type.component;

import jvx.rad.ui.event.UIComponentEvent;

/**
 * The <code>IComponentMovedListener</code> is informed when a component was moved.
 */
public interface IComponentMovedListener
{
	/**
	 * Called when a component was moved.
	 * 
	 * @param pComponentEvent the component event
	 * @throws Throwable if it fails
	 */
	public void componentMoved(UIComponentEvent pComponentEvent) throws Throwable;
}
