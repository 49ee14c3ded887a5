/*
 * Marks a component gaining or losing the focus; it adds no fields, so only the id, FOCUS_GAINED
 * or FOCUS_LOST, tells the two apart.
 */
package jvx.rad.ui.event;

import jvx.rad.ui.IComponent;

/**
 * The <code>UIFocusEvent</code> tells that a component gained or lost the focus.
 */
public class UIFocusEvent extends UIEvent
{
	/** The id of a gained focus. */
	public static final int FOCUS_GAINED = 1004;

	/** The id of a lost focus. */
	public static final int FOCUS_LOST = 1005;

	/** The serialization version. */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of <code>UIFocusEvent</code>.
	 * 
	 * @param pSource the component that fired the event
	 * @param pId the event id: {@link #FOCUS_GAINED} or {@link #FOCUS_LOST}
	 * @param pWhen the time when the event occurred
	 * @param pModifiers the modifier keys that were down
	 */
	public UIFocusEvent(IComponent pSource, int pId, long pWhen, int pModifiers)
	{
		// The id is passed on unchecked, so a value other than the two constants is kept as given.
		super(pSource, pId, pWhen, pModifiers);
	}
}
