/*
 * Carries a key code and a character on top of the base event data, with the id telling typed,
 * pressed and released apart. Typed events are meant to carry only a character, with VK_UNDEFINED
 * as code, and keys with no character carry CHAR_UNDEFINED.
 */
package jvx.rad.ui.event;

import jvx.rad.ui.IComponent;

/**
 * The <code>UIKeyEvent</code> tells that a key was pressed, released or typed on a component.
 */
public class UIKeyEvent extends UIEvent
{
	/** The id of a typed key (a character was entered). */
	public static final int KEY_TYPED = 400;

	/** The id of a pressed key. */
	public static final int KEY_PRESSED = 401;

	/** The id of a released key. */
	public static final int KEY_RELEASED = 402;

	/** The key char of keys that have no character. */
	public static final char CHAR_UNDEFINED = 0xFFFF;

	/** The key code of typed keys, which have only a character. */
	public static final int VK_UNDEFINED = 0;

	/** The serialization version. */
	private static final long serialVersionUID = 1L;

	/** The code of the key. */
	private int keyCode;

	/** The character of the key. */
	private char keyChar;

	/**
	 * Creates a new instance of <code>UIKeyEvent</code>.
	 * 
	 * @param pSource the component that fired the event
	 * @param pId the event id, one of {@link #KEY_TYPED}, {@link #KEY_PRESSED}, {@link #KEY_RELEASED}
	 * @param pWhen the time when the event occurred
	 * @param pModifiers the modifier keys that were down
	 * @param pKeyCode the code of the key ({@link #VK_UNDEFINED} for typed keys)
	 * @param pKeyChar the character of the key ({@link #CHAR_UNDEFINED} if the key has none)
	 */
	public UIKeyEvent(IComponent pSource, int pId, long pWhen, int pModifiers, int pKeyCode, char pKeyChar)
	{
		super(pSource, pId, pWhen, pModifiers);

		// Both values are stored as given; nothing checks that they match the id, so the getters
		// return whatever the caller passed.
		keyCode = pKeyCode;
		keyChar = pKeyChar;
	}

	/**
	 * Gets the code of the key (the codes are the same as the key codes of AWT).
	 * 
	 * @return the key code
	 */
	public int getKeyCode()
	{
		return keyCode;
	}

	/**
	 * Gets the character of the key.
	 * 
	 * @return the key char, or {@link #CHAR_UNDEFINED}
	 */
	public char getKeyChar()
	{
		// Compare the result against CHAR_UNDEFINED before using it as text.
		return keyChar;
	}
}
