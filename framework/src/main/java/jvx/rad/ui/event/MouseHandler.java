/*
 * Mouse event handler parameterised by listener type; the constructor passes the class to
 * RuntimeEventHandler and holds no state of its own.
 */
package jvx.rad.ui.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>MouseHandler</code> dispatches {@link UIMouseEvent}s to the listeners of one listener type.
 * 
 * @param <L> the listener type
 */
public class MouseHandler<L> extends RuntimeEventHandler<L>
{
	/**
	 * Creates a new instance of <code>MouseHandler</code>.
	 * 
	 * @param pListenerType the listener type
	 */
	public MouseHandler(Class<L> pListenerType)
	{
		super(pListenerType);
	}
}
