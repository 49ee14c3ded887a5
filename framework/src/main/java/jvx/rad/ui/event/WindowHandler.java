/*
 * Binds the generic RuntimeEventHandler to one listener type and adds no methods of its own, so
 * all its behaviour comes from the superclass.
 */
package jvx.rad.ui.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>WindowHandler</code> dispatches {@link UIWindowEvent}s to the listeners of one listener type.
 * 
 * @param <L> the listener type
 */
public class WindowHandler<L> extends RuntimeEventHandler<L>
{
	/**
	 * Creates a new instance of <code>WindowHandler</code>.
	 * 
	 * @param pListenerType the listener type
	 */
	public WindowHandler(Class<L> pListenerType)
	{
		// The class object tells the superclass which listener type this handler serves.
		super(pListenerType);
	}
}
