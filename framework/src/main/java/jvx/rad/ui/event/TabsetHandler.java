/*
 * Tabset event handler for a listener type the caller chooses; it keeps no state and only passes
 * the listener class to RuntimeEventHandler.
 */
package jvx.rad.ui.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>TabsetHandler</code> dispatches {@link UITabsetEvent}s to the listeners of one listener type.
 * 
 * @param <L> the listener type
 */
public class TabsetHandler<L> extends RuntimeEventHandler<L>
{
	/**
	 * Creates a new instance of <code>TabsetHandler</code>.
	 * 
	 * @param pListenerType the listener type
	 */
	public TabsetHandler(Class<L> pListenerType)
	{
		super(pListenerType);
	}
}
