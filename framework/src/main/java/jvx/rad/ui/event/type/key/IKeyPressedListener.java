package jvx.rad.ui.event.type.key;

import jvx.rad.ui.event.UIKeyEvent;

/**
 * The <code>IKeyPressedListener</code> is informed when a key was pressed on a component.
 */
public interface IKeyPressedListener
{
	/**
	 * Called when a key was pressed.
	 * 
	 * @param pKeyEvent the key event
	 * @throws Throwable if it fails
	 */
	public void keyPressed(UIKeyEvent pKeyEvent) throws Throwable;
}
