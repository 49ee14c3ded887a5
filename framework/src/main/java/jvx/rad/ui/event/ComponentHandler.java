/*
 * Component event handler that works for any listener type: the caller picks the class, and the
 * constructor only hands it to RuntimeEventHandler.
 */
package jvx.rad.ui.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>ComponentHandler</code> dispatches {@link UIComponentEvent}s to the listeners of one listener type.
 * 
 * @param <L> the listener type
 */
public class ComponentHandler<L> extends RuntimeEventHandler<L>
{
	/**
	 * Creates a new instance of <code>ComponentHandler</code>.
	 * 
	 * @param pListenerType the listener type
	 */
	public ComponentHandler(Class<L> pListenerType)
	{
		super(pListenerType);
	}
}
