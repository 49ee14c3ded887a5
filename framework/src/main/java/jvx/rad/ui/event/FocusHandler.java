/*
 * Focus event handler for a listener type the caller chooses; it adds no state and passes the
 * class unchanged to RuntimeEventHandler.
 */
package jvx.rad.ui.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>FocusHandler</code> dispatches {@link UIFocusEvent}s to the listeners of one listener type.
 * 
 * @param <L> the listener type
 */
public class FocusHandler<L> extends RuntimeEventHandler<L>
{
	/**
	 * Creates a new instance of <code>FocusHandler</code>.
	 * 
	 * @param pListenerType the listener type
	 */
	public FocusHandler(Class<L> pListenerType)
	{
		super(pListenerType);
	}
}
