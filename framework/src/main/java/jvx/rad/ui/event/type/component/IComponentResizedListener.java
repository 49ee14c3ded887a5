package jvx.rad.ui.event.type.component;

import jvx.rad.ui.event.UIComponentEvent;

/**
 * The <code>IComponentResizedListener</code> is informed when a component was resized.
 */
public interface IComponentResizedListener
{
	/**
	 * Called when a component was resized.
	 * 
	 * @param pComponentEvent the component event
	 * @throws Throwable if it fails
	 */
	public void componentResized(UIComponentEvent pComponentEvent) throws Throwable;
}
