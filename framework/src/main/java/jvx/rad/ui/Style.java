/*
 * Keeps a fixed, ordered list of trimmed style names with no nulls, no empty names and no
 * duplicates. Every constructor call passes through clean, so the rule holds for each instance.
 * The static helpers never change a style: they read the component's current style, build a new
 * name list and set a new Style on the component, whose constructor cleans the list again.
 * Equality and hashing use the cleaned array, so name order counts.
 */
package jvx.rad.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The <code>Style</code> holds the style names of a component. A UI implementation uses the style names to
 * give the component a look (e.g. CSS classes in a browser). A style is not changed after creation: to change
 * the style of a component, a new style is set.
 */
public class Style implements Serializable
{
	/** The serialization version. */
	private static final long serialVersionUID = 1L;

	/** The style names, without duplicates, in the order they were given. */
	private String[] styleNames;

	/**
	 * Creates a new instance of <code>Style</code>. Empty and <code>null</code> names are left out, and each
	 * name is kept once.
	 * 
	 * @param pStyleNames the style names
	 */
	public Style(String... pStyleNames)
	{
		styleNames = clean(pStyleNames);
	}

	/**
	 * Gets the style names.
	 * 
	 * @return a copy of the style names
	 */
	public String[] getStyleNames()
	{
		// The clone keeps callers from changing the array this style holds.
		return styleNames.clone();
	}

	/**
	 * Gets whether the style has the given style name.
	 * 
	 * @param pStyleName the style name
	 * @return <code>true</code> if the style has the style name
	 */
	public boolean containsStyleName(String pStyleName)
	{
		// The argument is trimmed to match the stored form, so " a " finds "a"; null gives false.
		return pStyleName != null && Arrays.asList(styleNames).contains(pStyleName.trim());
	}

	/**
	 * Adds style names to the style of a component. Names that the style already has are not added again.
	 * 
	 * @param pComponent the component
	 * @param pStyleNames the style names to add
	 */
	public static void addStyleNames(IComponent pComponent, String... pStyleNames)
	{
		List<String> names = new ArrayList<String>();

		Style style = pComponent.getStyle();

		if (style != null)
		{
			names.addAll(Arrays.asList(style.styleNames));
		}

		if (pStyleNames != null)
		{
			names.addAll(Arrays.asList(pStyleNames));
		}

		// Duplicates and blanks are left to the constructor: existing "a","b" plus "b"," c",""
		// gives a new style "a","b","c".
		pComponent.setStyle(new Style(names.toArray(new String[names.size()])));
	}

	/**
	 * Removes style names from the style of a component.
	 * 
	 * @param pComponent the component
	 * @param pStyleNames the style names to remove
	 */
	public static void removeStyleNames(IComponent pComponent, String... pStyleNames)
	{
		Style style = pComponent.getStyle();

		if (style == null || pStyleNames == null)
		{
			return;
		}

		List<String> names = new ArrayList<String>(Arrays.asList(style.styleNames));
		// Names are removed only on an exact match, without trimming, so " a" does not remove "a".
		names.removeAll(Arrays.asList(pStyleNames));

		// A new style is set only if something was removed; removing every name sets an empty
		// style, not null.
		if (names.size() != style.styleNames.length)
		{
			pComponent.setStyle(new Style(names.toArray(new String[names.size()])));
		}
	}

	/**
	 * Removes empty and <code>null</code> names and duplicates.
	 * 
	 * @param pStyleNames the style names
	 * @return the cleaned names
	 */
	private static String[] clean(String[] pStyleNames)
	{
		List<String> names = new ArrayList<String>();

		if (pStyleNames != null)
		{
			for (String name : pStyleNames)
			{
				if (name != null)
				{
					String trimmed = name.trim();

					// Because the list is checked after trimming, "a" and " a " count as the same
					// name and only the first one is kept.
					if (trimmed.length() > 0 && !names.contains(trimmed))
					{
						names.add(trimmed);
					}
				}
			}
		}

		return names.toArray(new String[names.size()]);
	}

	/**
	 * Two styles are equal when they have the same style names in the same order.
	 * 
	 * @param pObject the other object
	 * @return <code>true</code> if both styles are equal
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// Order matters here: Style("a","b") does not equal Style("b","a").
		return pObject instanceof Style && Arrays.equals(styleNames, ((Style)pObject).styleNames);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(styleNames);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Names are joined by single spaces, e.g. "a b"; an empty style gives an empty string.
		return String.join(" ", styleNames);
	}
}
