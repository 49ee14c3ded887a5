/*
 * Decides whether a tag value marks a check box as checked, unchecked or neither, by comparing the
 * raw value's text with a selected and a deselected text taken from the tag parameter; a Boolean
 * raw value is taken as it is.
 */
package com.obnodor.report;

/**
 * The {@link CheckBox} is the value of a check box tag
 * (<code>[COLUMN(CHECKBOX=selected;deselected)]</code>, e.g. <code>Y;N</code>): the raw value is
 * compared with the selected and the deselected value.
 */
public class CheckBox extends Element
{
	/** the selected value. */
	private final String selectedValue;
	
	/** the deselected value. */
	private final String deselectedValue;
	
	/**
	 * Creates a new {@link CheckBox}.
	 * 
	 * @param pParameter the selected and deselected value, separated by <code>;</code>, <code>,</code>
	 *                   or <code>/</code> (default <code>Y;N</code>)
	 */
	public CheckBox(String pParameter)
	{
		String sSelected = "Y";
		String sDeselected = "N";
		
		if (pParameter != null && pParameter.length() > 0)
		{
			// The split has limit 2, so 'A;B;C' gives selected A and deselected 'B;C'; a parameter
			// without separator, such as 'X', leaves no deselected value. A null or empty
			// parameter keeps Y and N.
			String[] sParts = pParameter.split("[;,/]", 2);
			
			sSelected = sParts[0];
			sDeselected = sParts.length > 1 ? sParts[1] : null;
		}
		
		selectedValue = sSelected;
		deselectedValue = sDeselected;
	}
	
	/**
	 * Gets the selected value.
	 * 
	 * @return the value of a checked box
	 */
	public String getSelectedValue()
	{
		return selectedValue;
	}
	
	/**
	 * Gets the deselected value.
	 * 
	 * @return the value of an unchecked box
	 */
	public String getDeselectedValue()
	{
		return deselectedValue;
	}
	
	/**
	 * Gets whether the raw value is the selected or the deselected value.
	 * 
	 * @return <code>true</code> if the box has a known state
	 */
	@Override
	public boolean hasValue()
	{
		Object oValue = getRawValue();
		
		// Any Boolean counts as a known state. With Y;N, a raw 'Y' or 'N' is known, while 'y' or 1
		// is not, because the text compare is case sensitive.
		return oValue != null && (oValue.toString().equals(selectedValue) || oValue.toString().equals(deselectedValue) 
				                  || oValue instanceof Boolean);
	}
	
	/**
	 * Gets whether the box is checked.
	 * 
	 * @return <code>true</code> if the raw value is the selected value
	 */
	public boolean isSelected()
	{
		Object oValue = getRawValue();
		
		if (oValue instanceof Boolean)
		{
			// Booleans ignore the configured texts.
			return ((Boolean)oValue).booleanValue();
		}
		
		// A value that is neither the selected nor the deselected text also gives false, so
		// hasValue has to be checked first to tell unchecked from unknown.
		return oValue != null && oValue.toString().equals(selectedValue);
	}
	
	/**
	 * Gets the raw value for the output of a box without known state.
	 * 
	 * @return the raw value
	 */
	public Object getSelection()
	{
		return getRawValue();
	}
	
}	// CheckBox
