/*
 * Holds one CSS setting as plain serializable data that the server fills in and CssExtension turns
 * into JSON for its shared state. The property name, value, target element class name, search
 * direction and class flag are all read through the getters at the moment CssExtension writes its
 * state. A setter call made after adding therefore only reaches the state when that state is
 * written again, as on the next add or remove. The class defines no equals, so lists find an
 * attribute by identity and not by its values.
 */
package com.obnodor.rad.ui.vaadin.ext.ui.client;

import java.io.Serializable;

/**
 * A <code>CssExtensionAttribute</code> describes one CSS setting that the browser applies to an
 * element found from the extended component: either a style property (for example
 * <code>min-width: 20px</code>) or, as class attribute, a style class name. The element is the
 * component's own element, or the nearest element with {@link #getElementClassName()} in the
 * {@link #getSearchDirection() search direction}.
 */
public class CssExtensionAttribute implements Serializable
{
	/** search the element below the component (the component itself included). */
	public static final int SEARCH_DOWN = 0;

	/** search the element in the parents of the component (the component itself included). */
	public static final int SEARCH_UP = 1;

	/** search below the component first, then in its parents. */
	public static final int SEARCH_BOTH = 2;

	/** search the element in the whole document. */
	public static final int SEARCH_DOCUMENT = 3;

	/** the CSS property name. */
	private String attribute;

	/** the CSS value or the class name. */
	private String value;

	/** the class name of the element that gets the attribute. */
	private String elementClassName;

	/** the search direction. */
	private int searchDirection = SEARCH_DOWN;

	/** whether the value is a style class name. */
	private boolean classAttribute;

	/**
	 * Creates a new attribute for the component's own element.
	 *
	 * @param pAttribute the CSS property name (ignored for class attributes)
	 * @param pValue the CSS value or class name
	 */
	public CssExtensionAttribute(String pAttribute, String pValue)
	{
		// Passes no element class name, so the setting targets the component's own element;
		// SEARCH_DOWN is given explicitly and matches the field default.
		this(pAttribute, pValue, null, SEARCH_DOWN);
	}

	/**
	 * Creates a new attribute for an element with the given class name.
	 *
	 * @param pAttribute the CSS property name
	 * @param pValue the CSS value or class name
	 * @param pElementClassName the class name of the element, or <code>null</code> for the component's element
	 * @param pSearchDirection one of the SEARCH_* constants
	 */
	public CssExtensionAttribute(String pAttribute, String pValue, String pElementClassName, int pSearchDirection)
	{
		// No argument is checked. A null property or value is kept here and written by
		// CssExtension as an empty string, and a search direction outside the four constants is
		// stored as given.
		attribute = pAttribute;
		value = pValue;
		elementClassName = pElementClassName;
		// Neither constructor sets the class flag, so it stays false until setClassAttribute(true)
		// marks the value as a style class name.
		searchDirection = pSearchDirection;
	}

	/**
	 * Gets the CSS property name.
	 *
	 * @return the property name
	 */
	public String getAttribute()
	{
		return attribute;
	}

	/**
	 * Gets the CSS value or class name.
	 *
	 * @return the value
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Sets the CSS value or class name.
	 *
	 * @param pValue the value
	 */
	public void setValue(String pValue)
	{
		value = pValue;
	}

	/**
	 * Gets the class name of the element that gets the attribute.
	 *
	 * @return the class name or <code>null</code> for the component's element
	 */
	public String getElementClassName()
	{
		return elementClassName;
	}

	/**
	 * Sets the class name of the element that gets the attribute.
	 *
	 * @param pElementClassName the class name or <code>null</code> for the component's element
	 */
	public void setElementClassName(String pElementClassName)
	{
		elementClassName = pElementClassName;
	}

	/**
	 * Gets the search direction.
	 *
	 * @return one of the SEARCH_* constants
	 */
	public int getSearchDirection()
	{
		return searchDirection;
	}

	/**
	 * Sets the search direction.
	 *
	 * @param pSearchDirection one of the SEARCH_* constants
	 */
	public void setSearchDirection(int pSearchDirection)
	{
		searchDirection = pSearchDirection;
	}

	/**
	 * Gets whether the value is a style class name.
	 *
	 * @return <code>true</code> for a class name, <code>false</code> for a style property
	 */
	public boolean isClassAttribute()
	{
		return classAttribute;
	}

	/**
	 * Sets whether the value is a style class name.
	 *
	 * @param pClassAttribute <code>true</code> for a class name, <code>false</code> for a style property
	 */
	public void setClassAttribute(boolean pClassAttribute)
	{
		classAttribute = pClassAttribute;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Example: property min-width with value 20px and no element class gives "min-width: 20px
		// [null, 0]". With the class flag set the property name is left out, as in "class
		// highlight [null, 0]".
		return (classAttribute ? "class " : attribute + ": ") + value + " [" + elementClassName + ", " + searchDirection + "]";
	}

}	// CssExtensionAttribute
