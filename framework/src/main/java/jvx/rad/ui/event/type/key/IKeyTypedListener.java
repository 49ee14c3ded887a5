package jvx.rad.ui.event.type.key;

import jvx.rad.ui.event.UIKeyEvent;

/**
 * The <code>IKeyTypedListener</code> is informed when a key was typed on a component.
 */
public interface IKeyTypedListener
{
	/**
	 * Called when a key was typed.
	 * 
	 * @param pKeyEvent the key event
	 * @throws Throwable if it fails
	 */
	public void keyTyped(UIKeyEvent pKeyEvent) throws Throwable;
}
