/*
 * Describes an accelerator key stroke as a value built only through the static factories, since
 * the constructor is private and is the only place the fields are assigned. getKey turns a
 * character into either a pressed key identified by code or a typed key identified by character,
 * while getKeyOnPressed builds pressed keys from a code directly. equals and hashCode compare the
 * code for pressed keys and the character for typed keys, so keys from different factories can
 * match and can serve as map or set keys.
 */
package jvx.rad.ui.event;

import java.io.Serializable;

/**
 * The <code>Key</code> is a platform independent key stroke: a key code or a key character, the modifier keys
 * and the kind of key event (pressed, released or typed) it reacts on. It is used for accelerators of buttons
 * and menu items.
 */
public final class Key implements Serializable
{
	/** The serialization version. */
	private static final long serialVersionUID = 1L;

	/** The kind of key event: {@link UIKeyEvent#KEY_PRESSED}, {@link UIKeyEvent#KEY_RELEASED} or {@link UIKeyEvent#KEY_TYPED}. */
	private int keyEventType;

	/** The key code, or {@link UIKeyEvent#VK_UNDEFINED}. */
	private int keyCode;

	/** The key character, or {@link UIKeyEvent#CHAR_UNDEFINED}. */
	private char keyChar;

	/** The modifier keys, a combination of the <code>*_MASK</code> constants of {@link UIEvent}. */
	private int modifiers;

	/**
	 * Creates a new instance of <code>Key</code>.
	 * 
	 * @param pKeyEventType the kind of key event
	 * @param pKeyCode the key code
	 * @param pKeyChar the key character
	 * @param pModifiers the modifier keys
	 */
	private Key(int pKeyEventType, int pKeyCode, char pKeyChar, int pModifiers)
	{
		keyEventType = pKeyEventType;
		keyCode = pKeyCode;
		keyChar = pKeyChar;
		modifiers = pModifiers;
	}

	/**
	 * Gets the key for a character together with modifier keys, as used for accelerators
	 * (e.g. <code>getKey('A', UIEvent.CTRL_MASK | UIEvent.SHIFT_MASK)</code>).
	 * A letter or a digit gives a key that reacts when its key is pressed (the key code of a letter or digit is
	 * its upper case character, as in AWT), independent of the case of the character.
	 * Any other character gives a key that reacts when the character is typed.
	 * 
	 * @param pKeyChar the character
	 * @param pModifiers the modifier keys, a combination of the <code>*_MASK</code> constants of {@link UIEvent}
	 * @return the key
	 */
	public static Key getKey(char pKeyChar, int pModifiers)
	{
		// Upper-casing lets 'a' and 'A' give the same key code; non-ASCII letters such as 'ä' fall
		// outside the ranges below and become typed keys.
		char upper = Character.toUpperCase(pKeyChar);

		if ((upper >= 'A' && upper <= 'Z') || (upper >= '0' && upper <= '9'))
		{
			// Example: getKey('a', CTRL_MASK) gives type KEY_PRESSED, code 'A' (65) and char 'a';
			// the given character is kept, but equals ignores it for pressed keys.
			return new Key(UIKeyEvent.KEY_PRESSED, upper, pKeyChar, pModifiers);
		}

		// Example: getKey('+', 0) is still '+' after upper-casing, so it becomes a typed key with
		// code VK_UNDEFINED and is matched only by character.
		return new Key(UIKeyEvent.KEY_TYPED, UIKeyEvent.VK_UNDEFINED, pKeyChar, pModifiers);
	}

	/**
	 * Gets the key that reacts when the key with the given code is pressed, without modifier keys
	 * (e.g. <code>getKeyOnPressed(27)</code> for escape).
	 * 
	 * @param pKeyCode the key code (the codes are the same as the key codes of AWT)
	 * @return the key
	 */
	public static Key getKeyOnPressed(int pKeyCode)
	{
		return getKeyOnPressed(pKeyCode, 0);
	}

	/**
	 * Gets the key that reacts when the key with the given code is pressed together with the given modifier keys.
	 * 
	 * @param pKeyCode the key code (the codes are the same as the key codes of AWT)
	 * @param pModifiers the modifier keys, a combination of the <code>*_MASK</code> constants of {@link UIEvent}
	 * @return the key
	 */
	public static Key getKeyOnPressed(int pKeyCode, int pModifiers)
	{
		// The character is CHAR_UNDEFINED because pressed keys are compared by code alone.
		return new Key(UIKeyEvent.KEY_PRESSED, pKeyCode, UIKeyEvent.CHAR_UNDEFINED, pModifiers);
	}

	/**
	 * Gets the kind of key event this key reacts on.
	 * 
	 * @return {@link UIKeyEvent#KEY_PRESSED}, {@link UIKeyEvent#KEY_RELEASED} or {@link UIKeyEvent#KEY_TYPED}
	 */
	public int getKeyEventType()
	{
		return keyEventType;
	}

	/**
	 * Gets the key code.
	 * 
	 * @return the key code, or {@link UIKeyEvent#VK_UNDEFINED} for a key that reacts on a typed character
	 */
	public int getKeyCode()
	{
		return keyCode;
	}

	/**
	 * Gets the key character.
	 * 
	 * @return the key character, or {@link UIKeyEvent#CHAR_UNDEFINED} for a key defined by its code only
	 */
	public char getKeyChar()
	{
		return keyChar;
	}

	/**
	 * Gets the modifier keys.
	 * 
	 * @return a combination of the <code>*_MASK</code> constants of {@link UIEvent}
	 */
	public int getModifiers()
	{
		return modifiers;
	}

	/**
	 * Two keys are equal when they react on the same kind of event, the same key and the same modifiers.
	 * 
	 * @param pObject the other object
	 * @return <code>true</code> if both keys are equal
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (this == pObject)
		{
			return true;
		}

		if (!(pObject instanceof Key))
		{
			return false;
		}

		Key other = (Key)pObject;

		// Type and modifiers must agree, so CTRL+A pressed never equals plain A pressed or A
		// typed.
		if (keyEventType != other.keyEventType || modifiers != other.modifiers)
		{
			return false;
		}

		// Typed keys all carry VK_UNDEFINED as code, so comparing codes would make every typed key
		// with equal modifiers equal; the character tells them apart instead.
		if (keyEventType == UIKeyEvent.KEY_TYPED)
		{
			return keyChar == other.keyChar;
		}

		// Pressed keys compare by code only, so getKey('a', m), getKey('A', m) and
		// getKeyOnPressed(65, m) are all equal even though their characters differ.
		return keyCode == other.keyCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Hashes the same field that equals compares, so equal keys get equal hash codes; hashing
		// keyChar for pressed keys would split 'a' and 'A'.
		int key = keyEventType == UIKeyEvent.KEY_TYPED ? keyChar : keyCode;

		return (keyEventType * 31 + key) * 31 + modifiers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// The character is printed as a number so that CHAR_UNDEFINED and control characters stay
		// readable.
		return "Key[type=" + keyEventType + ", code=" + keyCode + ", char=" + (int)keyChar + ", modifiers=" + modifiers + "]";
	}
}
