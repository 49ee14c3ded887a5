/*
 * Reports window state changes through the inherited id alone, which takes one of the WINDOW_*
 * values from 200 to 206. It adds no fields of its own, so a listener tells opened, closing,
 * closed, iconified, deiconified, activated and deactivated apart only by getId.
 */
package jvx.rad.ui.event;

import jvx.rad.ui.IComponent;

/**
 * The <code>UIWindowEvent</code> tells that the state of a window changed (opened, closing, closed,
 * iconified, deiconified, activated, deactivated).
 */
public class UIWindowEvent extends UIEvent
{
	/** The id of an opened window. */
	public static final int WINDOW_OPENED = 200;

	/** The id of a window that the user asks to close. */
	public static final int WINDOW_CLOSING = 201;

	/** The id of a closed window. */
	public static final int WINDOW_CLOSED = 202;

	/** The id of an iconified window. */
	public static final int WINDOW_ICONIFIED = 203;

	/** The id of a deiconified window. */
	public static final int WINDOW_DEICONIFIED = 204;

	/** The id of an activated window. */
	public static final int WINDOW_ACTIVATED = 205;

	/** The id of a deactivated window. */
	public static final int WINDOW_DEACTIVATED = 206;

	/** The serialization version. */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of <code>UIWindowEvent</code>.
	 * 
	 * @param pSource the window that fired the event
	 * @param pId the event id, one of the <code>WINDOW_*</code> constants
	 * @param pWhen the time when the event occurred
	 * @param pModifiers the modifier keys that were down
	 */
	public UIWindowEvent(IComponent pSource, int pId, long pWhen, int pModifiers)
	{
		// The source is the window, and the id is passed on unchecked.
		super(pSource, pId, pWhen, pModifiers);
	}
}
