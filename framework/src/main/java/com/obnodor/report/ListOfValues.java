/*
 * Pairs a tag's raw value with the allowed-values text of a list tag. getKeyValueMapping parses
 * that text into an ordered key-to-display table, or the reverse, and AbstractWorker.toText uses
 * it to show the display text of a value.
 */
package com.obnodor.report;

import com.obnodor.util.OrderedHashtable;

/**
 * The {@link ListOfValues} is the value of a list tag (<code>[COLUMN(LIST=allowed values)]</code>):
 * the value of the data and the allowed values, either as mapping
 * <code>key=display,key=display</code> (a value without <code>=</code> is its own display) or as
 * spreadsheet formula starting with <code>=</code>.
 */
public class ListOfValues extends Element
{
	/** the allowed values. */
	private final String allowedValues;
	
	/**
	 * Creates a new {@link ListOfValues}.
	 * 
	 * @param pAllowedValues the allowed values
	 * @param pValue the value of the data
	 */
	public ListOfValues(String pAllowedValues, Object pValue)
	{
		// null becomes empty text, so callers can test getAllowedValues with startsWith without a
		// null check.
		allowedValues = pAllowedValues == null ? "" : pAllowedValues;
		
		setValue(pValue);
	}
	
	/**
	 * Gets the value of the data as text.
	 * 
	 * @return the value or <code>null</code>
	 */
	public String getValue()
	{
		Object oValue = getRawValue();
		
		return oValue == null ? null : oValue.toString();
	}
	
	/**
	 * Gets the allowed values.
	 * 
	 * @return the allowed values
	 */
	public String getAllowedValues()
	{
		return allowedValues;
	}
	
	/**
	 * Gets the mapping of the allowed values.
	 * 
	 * @param pAllowedValues the allowed values, <code>key=display,key=display</code>
	 * @param pReverse <code>false</code> for key to display, <code>true</code> for display to key
	 * @return the mapping in the order of the allowed values
	 */
	public static OrderedHashtable<String, String> getKeyValueMapping(String pAllowedValues, boolean pReverse)
	{
		OrderedHashtable<String, String> oht = new OrderedHashtable<String, String>();
		
		if (pAllowedValues == null)
		{
			return oht;
		}
		
		// Entries are split on every ',', so neither keys nor displays can contain one; empty
		// entries, as in 'A,,B', are skipped.
		for (String sEntry : pAllowedValues.split(","))
		{
			if (sEntry.length() == 0)
			{
				continue;
			}
			
			int iPos = sEntry.indexOf('=');
			
			// The first '=' separates key and display: '1=Yes' maps 1 to Yes, 'k=a=b' maps k to
			// 'a=b', and 'A' maps A to itself.
			String sKey = iPos < 0 ? sEntry : sEntry.substring(0, iPos);
			String sDisplay = iPos < 0 ? sEntry : sEntry.substring(iPos + 1);
			
			// Reversed, the display texts become the keys, e.g. Yes maps to 1.
			if (pReverse)
			{
				oht.put(sDisplay, sKey);
			}
			else
			{
				oht.put(sKey, sDisplay);
			}
		}
		
		return oht;
	}
	
}	// ListOfValues
