/*
 * Adds a position relative to the source, a click count and the platform's popup trigger flag to
 * the base event data, with the id telling clicks, presses, releases, enters and exits apart.
 * Button state has no field of its own: it is read from the inherited modifier bits, as
 * isButton1Down shows.
 */
package jvx.rad.ui.event;

import jvx.rad.ui.IComponent;

/**
 * The <code>UIMouseEvent</code> tells that a mouse button was clicked, pressed or released on a component, or
 * that the mouse entered or left a component.
 */
public class UIMouseEvent extends UIEvent
{
	/** The id of a click (press and release). */
	public static final int MOUSE_CLICKED = 500;

	/** The id of a pressed button. */
	public static final int MOUSE_PRESSED = 501;

	/** The id of a released button. */
	public static final int MOUSE_RELEASED = 502;

	/** The id of the mouse entering a component. */
	public static final int MOUSE_ENTERED = 504;

	/** The id of the mouse leaving a component. */
	public static final int MOUSE_EXITED = 505;

	/** The serialization version. */
	private static final long serialVersionUID = 1L;

	/** The x position, relative to the source. */
	private int x;

	/** The y position, relative to the source. */
	private int y;

	/** The number of clicks in short succession. */
	private int clickCount;

	/** Whether this event is the popup menu trigger of the platform. */
	private boolean popupTrigger;

	/**
	 * Creates a new instance of <code>UIMouseEvent</code>.
	 * 
	 * @param pSource the component that fired the event
	 * @param pId the event id, one of the <code>MOUSE_*</code> constants
	 * @param pWhen the time when the event occurred
	 * @param pModifiers the modifier keys and buttons that were down
	 * @param pX the x position, relative to the source
	 * @param pY the y position, relative to the source
	 * @param pClickCount the number of clicks
	 * @param pPopupTrigger whether the event is the popup menu trigger
	 */
	public UIMouseEvent(IComponent pSource, int pId, long pWhen, int pModifiers, int pX, int pY, int pClickCount, boolean pPopupTrigger)
	{
		// The base data is stored first; the mouse values below are kept as given with no range
		// checks, so a position may be any int, even negative or past the source's bounds.
		super(pSource, pId, pWhen, pModifiers);

		x = pX;
		y = pY;
		clickCount = pClickCount;
		popupTrigger = pPopupTrigger;
	}

	/**
	 * Gets the x position, relative to the source.
	 * 
	 * @return the x position
	 */
	public int getX()
	{
		return x;
	}

	/**
	 * Gets the y position, relative to the source.
	 * 
	 * @return the y position
	 */
	public int getY()
	{
		return y;
	}

	/**
	 * Gets the number of clicks in short succession (2 for a double click).
	 * 
	 * @return the click count
	 */
	public int getClickCount()
	{
		// Returns the constructor value unchanged; listeners that want double clicks compare it
		// with 2.
		return clickCount;
	}

	/**
	 * Tells whether this event is the popup menu trigger of the platform.
	 * 
	 * @return <code>true</code> if a popup menu should be shown
	 */
	public boolean isPopupTrigger()
	{
		// Whoever built the event decides the flag; this class only stores it.
		return popupTrigger;
	}

	/**
	 * Tells whether the first (left) mouse button was down.
	 * 
	 * @return <code>true</code> if button 1 was down
	 */
	public boolean isButton1Down()
	{
		// Goes through isModifier, so only bit 16 matters: modifiers 17 (SHIFT_MASK |
		// BUTTON1_MASK) give 17 & 16 = 16, which is true, while modifiers 1 give 0, which is
		// false.
		return isModifier(BUTTON1_MASK);
	}
}
