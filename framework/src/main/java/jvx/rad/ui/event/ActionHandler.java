/*
 * Binds the runtime event handler to IActionListener, so callers get an action handler without
 * passing a listener class.
 */
package jvx.rad.ui.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>ActionHandler</code> dispatches {@link UIActionEvent}s to {@link IActionListener}s.
 */
public class ActionHandler extends RuntimeEventHandler<IActionListener>
{
	/**
	 * Creates a new instance of <code>ActionHandler</code>.
	 */
	public ActionHandler()
	{
		super(IActionListener.class);
	}
}
