/*
 * A component move or resize notice that adds only its two id constants to UIEvent; the id alone
 * tells which change happened.
 */
package jvx.rad.ui.event;

import jvx.rad.ui.IComponent;

/**
 * The <code>UIComponentEvent</code> tells that a component was moved or resized.
 */
public class UIComponentEvent extends UIEvent
{
	/** The id of a moved component. */
	public static final int COMPONENT_MOVED = 100;

	/** The id of a resized component. */
	public static final int COMPONENT_RESIZED = 101;

	/** The serialization version. */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of <code>UIComponentEvent</code>.
	 * 
	 * @param pSource the component that fired the event
	 * @param pId the event id: {@link #COMPONENT_MOVED} or {@link #COMPONENT_RESIZED}
	 * @param pWhen the time when the event occurred
	 * @param pModifiers the modifier keys that were down
	 */
	public UIComponentEvent(IComponent pSource, int pId, long pWhen, int pModifiers)
	{
		// All four values go to UIEvent unchanged; no new bounds are stored, and any int id is
		// accepted, not just the two constants.
		super(pSource, pId, pWhen, pModifiers);
	}
}
