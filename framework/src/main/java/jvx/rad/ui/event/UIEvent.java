/*
 * Holds the data every platform independent UI event shares: the firing component, an int id, a
 * time stamp and a bit set of modifier keys and mouse buttons. Subclasses pass these four values
 * to its constructor and add their own fields. The fields are set once and have no setters, so an
 * event does not change after it is built.
 */
package jvx.rad.ui.event;

import java.util.EventObject;

import jvx.rad.ui.IComponent;

/**
 * The <code>UIEvent</code> is the base of all platform independent UI events. It holds the source
 * component, the event id, the time and the modifier keys and buttons that were down.
 */
public class UIEvent extends EventObject
{
	/** The shift key modifier. */
	public static final int SHIFT_MASK = 1;

	/** The control key modifier. */
	public static final int CTRL_MASK = 2;

	/** The meta key modifier. */
	public static final int META_MASK = 4;

	/** The alt key modifier. */
	public static final int ALT_MASK = 8;

	/** The alt graph key modifier. */
	public static final int ALT_GRAPH_MASK = 32;

	/** The first (left) mouse button modifier. */
	public static final int BUTTON1_MASK = 16;

	/** The second (middle) mouse button modifier. */
	public static final int BUTTON2_MASK = 8;

	/** The third (right) mouse button modifier. */
	public static final int BUTTON3_MASK = 4;

	/** The serialization version. */
	private static final long serialVersionUID = 1L;

	/** The event id. */
	private int id;

	/** The time when the event occurred, in milliseconds since 1970. */
	private long when;

	/** The modifier keys and buttons that were down. */
	private int modifiers;

	/**
	 * Creates a new instance of <code>UIEvent</code>.
	 * 
	 * @param pSource the component that fired the event
	 * @param pId the event id
	 * @param pWhen the time when the event occurred
	 * @param pModifiers the modifier keys and buttons that were down
	 */
	public UIEvent(IComponent pSource, int pId, long pWhen, int pModifiers)
	{
		// EventObject rejects a null source with an IllegalArgumentException, so every event has a
		// component.
		super(pSource);

		// Nothing is checked: any id and any modifier bits are kept as given.
		id = pId;
		when = pWhen;
		modifiers = pModifiers;
	}

	/**
	 * Gets the component that fired the event.
	 * 
	 * @return the source component
	 */
	@Override
	public IComponent getSource()
	{
		return (IComponent)source;
	}

	/**
	 * Gets the event id.
	 * 
	 * @return the event id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Gets the time when the event occurred.
	 * 
	 * @return the time in milliseconds since 1970
	 */
	public long getWhen()
	{
		return when;
	}

	/**
	 * Gets the modifier keys and buttons that were down, a combination of the <code>*_MASK</code> constants.
	 * 
	 * @return the modifiers
	 */
	public int getModifiers()
	{
		return modifiers;
	}

	/**
	 * Tells whether all the given modifiers were down.
	 * 
	 * @param pModifier one or more <code>*_MASK</code> constants
	 * @return <code>true</code> if every given modifier was down
	 */
	public boolean isModifier(int pModifier)
	{
		// All given bits must be set, not just one: with modifiers 3 (SHIFT_MASK | CTRL_MASK), a
		// mask of 9 (SHIFT_MASK | ALT_MASK) gives 3 & 9 = 1, which is not 9, so the result is
		// false; a mask of 0 is always true.
		return (modifiers & pModifier) == pModifier;
	}

	/**
	 * Tells whether the shift key is set in the given modifiers.
	 * 
	 * @param pModifiers the modifiers
	 * @return <code>true</code> if shift is down
	 */
	public static boolean isShiftDown(int pModifiers)
	{
		// Static, so it tests any raw modifier int, not only this event's; unlike isModifier it
		// checks a single bit.
		return (pModifiers & SHIFT_MASK) != 0;
	}

	/**
	 * Tells whether the control key is set in the given modifiers.
	 * 
	 * @param pModifiers the modifiers
	 * @return <code>true</code> if control is down
	 */
	public static boolean isCtrlDown(int pModifiers)
	{
		return (pModifiers & CTRL_MASK) != 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// The runtime class name is printed, but only the base fields follow it, so subclass
		// values such as key codes or indexes do not appear.
		return getClass().getSimpleName() + "[id=" + id + ", when=" + when + ", modifiers=" + modifiers + ", source=" + source + "]";
	}
}
