/*
 * Popup menu event handler for one listener type the caller chooses; its only work is handing that
 * class to the RuntimeEventHandler constructor.
 */
package jvx.rad.ui.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>PopupMenuHandler</code> dispatches the events of a popup menu to the listeners of one listener type.
 * 
 * @param <L> the listener type
 */
public class PopupMenuHandler<L> extends RuntimeEventHandler<L>
{
	/**
	 * Creates a new instance of <code>PopupMenuHandler</code>.
	 * 
	 * @param pListenerType the listener type
	 */
	public PopupMenuHandler(Class<L> pListenerType)
	{
		super(pListenerType);
	}
}
