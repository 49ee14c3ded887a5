/*
 * Holds the raw value of a tag value that needs special rendering. Subclasses read it through
 * getRawValue and may redefine hasValue, as CheckBox does to mean a recognized state rather than
 * non-null.
 */
package com.obnodor.report;

/**
 * An {@link Element} is a value of a report tag that needs special output (e.g. a check box or a
 * list of values). It holds the raw value of the data.
 */
public abstract class Element
{
	/** the raw value. */
	private Object value;
	
	/**
	 * Sets the raw value.
	 * 
	 * @param pValue the value
	 */
	public void setValue(Object pValue)
	{
		value = pValue;
	}
	
	/**
	 * Gets the raw value.
	 * 
	 * @return the value
	 */
	public Object getRawValue()
	{
		return value;
	}
	
	/**
	 * Gets whether the element has a value.
	 * 
	 * @return <code>true</code> if the value is not <code>null</code>
	 */
	public boolean hasValue()
	{
		return value != null;
	}
	
}	// Element
