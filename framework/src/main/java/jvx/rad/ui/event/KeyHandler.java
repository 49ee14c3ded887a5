/*
 * Key event handler for a listener type the caller chooses; it adds nothing beyond passing the
 * listener class to RuntimeEventHandler.
 */
package jvx.rad.ui.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>KeyHandler</code> dispatches {@link UIKeyEvent}s to the listeners of one listener type.
 * 
 * @param <L> the listener type
 */
public class KeyHandler<L> extends RuntimeEventHandler<L>
{
	/**
	 * Creates a new instance of <code>KeyHandler</code>.
	 * 
	 * @param pListenerType the listener type
	 */
	public KeyHandler(Class<L> pListenerType)
	{
		super(pListenerType);
	}
}
