/*
 * Checks that a Style keeps its names in order without duplicates, nulls or empty names, and that
 * the static helpers add and remove names on a component. The component is a dynamic proxy whose
 * getStyle and setStyle read and write the test's style field, so the assertions read back what
 * the helpers set.
 */
package jvx.rad.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * Tests {@link Style}.
 */
public class StyleTest
{
	/** The style of the test component. */
	private Style style;

	/**
	 * Names are kept once, in order; empty and <code>null</code> names are left out.
	 */
	@Test
	public void testNames()
	{
		// The repeated a, the null and the empty name are dropped, leaving a and b.
		Style s = new Style("a", null, "b", "", "a");

		assertArrayEquals(new String[] {"a", "b"}, s.getStyleNames());
		assertEquals(new Style(new String[] {"a", "b"}), s);
		assertEquals(0, new Style().getStyleNames().length);
	}

	/**
	 * Adding and removing names sets a new style on the component.
	 */
	@Test
	public void testAddRemove()
	{
		IComponent comp = component();

		Style.addStyleNames(comp, "label_top", "f_padding_bottom_2");
		Style.addStyleNames(comp, new String[] {"label_top", "selected"});

		// label_top, added twice, keeps its first position; selected is appended at the end.
		assertArrayEquals(new String[] {"label_top", "f_padding_bottom_2", "selected"}, style.getStyleNames());

		// label_left is not in the style, and removing it changes nothing.
		Style.removeStyleNames(comp, "label_top", "label_left");

		assertArrayEquals(new String[] {"f_padding_bottom_2", "selected"}, style.getStyleNames());
	}

	/**
	 * Creates a component that only holds a style.
	 * 
	 * @return the component
	 */
	private IComponent component()
	{
		return (IComponent)Proxy.newProxyInstance(StyleTest.class.getClassLoader(), new Class<?>[] {IComponent.class}, (pProxy, pMethod, pArgs) ->
		{
			// Every other method returns null, which a proxy can return only for methods with an
			// object or void return type.
			if (pMethod.getName().equals("getStyle"))
			{
				return style;
			}
			else if (pMethod.getName().equals("setStyle"))
			{
				// Until the first setStyle, getStyle returns null, so the first addStyleNames
				// starts from no style.
				style = (Style)pArgs[0];
			}
			return null;
		});
	}
}
