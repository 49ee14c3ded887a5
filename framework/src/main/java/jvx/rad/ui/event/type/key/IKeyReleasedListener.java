package jvx.rad.ui.event.type.key;

import jvx.rad.ui.event.UIKeyEvent;

/**
 * The <code>IKeyReleasedListener</code> is informed when a key was released on a component.
 */
public interface IKeyReleasedListener
{
	/**
	 * Called when a key was released.
	 * 
	 * @param pKeyEvent the key event
	 * @throws Throwable if it fails
	 */
	public void keyReleased(UIKeyEvent pKeyEvent) throws Throwable;
}
