/*
 * Builds keys through the Key factory methods and checks which key event type each reacts to,
 * along with its code, character, modifiers and equality. It then builds a mouse event and checks
 * the modifier queries of UIEvent. The event source is a proxy component that answers every call
 * with null, since the events only need some component.
 */
package jvx.rad.ui.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import jvx.rad.ui.IComponent;

import org.junit.jupiter.api.Test;

/**
 * Tests {@link Key} and the modifier checks of {@link UIEvent}.
 */
public class KeyTest
{
	/**
	 * A letter with modifiers is an accelerator on the pressed key, independent of the case.
	 */
	@Test
	public void testLetterAccelerator()
	{
		// The lower case a gives key code A, so an accelerator does not depend on the case of the
		// letter.
		Key key = Key.getKey('a', UIEvent.CTRL_MASK | UIEvent.SHIFT_MASK);

		assertEquals(UIKeyEvent.KEY_PRESSED, key.getKeyEventType());
		assertEquals('A', key.getKeyCode());
		// CTRL_MASK | SHIFT_MASK equals 3, so the key built with 3 is equal; with control alone
		// the modifiers differ and so do the keys.
		assertEquals(3, key.getModifiers());
		assertEquals(Key.getKey('A', 3), key);
		assertNotEquals(Key.getKey('A', UIEvent.CTRL_MASK), key);
	}

	/**
	 * A key code without modifiers, e.g. escape for a cancel button.
	 */
	@Test
	public void testKeyOnPressed()
	{
		Key key = Key.getKeyOnPressed(27);

		assertEquals(UIKeyEvent.KEY_PRESSED, key.getKeyEventType());
		assertEquals(27, key.getKeyCode());
		assertEquals(0, key.getModifiers());
		// A key built from a key code has no character, so its key char is CHAR_UNDEFINED.
		assertEquals(UIKeyEvent.CHAR_UNDEFINED, key.getKeyChar());
		assertEquals(key, Key.getKeyOnPressed(27));
		// Equal keys also give equal hash codes, which keeps them usable as hash keys.
		assertEquals(key.hashCode(), Key.getKeyOnPressed(27).hashCode());
	}

	/**
	 * A character that is no letter or digit reacts when it is typed.
	 */
	@Test
	public void testTypedCharacter()
	{
		Key key = Key.getKey('+', 0);

		// Reacting on typed rather than pressed, the key is identified by its character.
		assertEquals(UIKeyEvent.KEY_TYPED, key.getKeyEventType());
		assertEquals('+', key.getKeyChar());
		assertNotEquals(Key.getKey('-', 0), key);
	}

	/**
	 * The modifier checks: right button (4) without left button (16), shift and control.
	 */
	@Test
	public void testModifiers()
	{
		// The modifiers hold button 3 and shift only, so button 1 and control are reported as not
		// down.
		UIMouseEvent event = new UIMouseEvent(source(), UIMouseEvent.MOUSE_PRESSED, 0, UIEvent.BUTTON3_MASK | UIEvent.SHIFT_MASK, 1, 2, 1, true);

		assertTrue(event.isModifier(4));
		assertFalse(event.isModifier(16));
		assertFalse(event.isButton1Down());
		assertTrue(UIEvent.isShiftDown(event.getModifiers()));
		assertFalse(UIEvent.isCtrlDown(event.getModifiers()));
		// The static checks work on a plain modifier value, without an event.
		assertTrue(UIEvent.isCtrlDown(UIEvent.CTRL_MASK));
	}

	/**
	 * Creates a component that only serves as event source.
	 * 
	 * @return the component
	 */
	private static IComponent source()
	{
		return (IComponent)Proxy.newProxyInstance(KeyTest.class.getClassLoader(), new Class<?>[] {IComponent.class}, (pProxy, pMethod, pArgs) -> null);
	}
}
