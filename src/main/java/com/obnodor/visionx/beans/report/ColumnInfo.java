/*
 * Describes one report column in a serializable bean. Name and label are fixed by the constructor,
 * while format, type identifier and yes/no values are filled in afterwards through setters and may
 * stay unset: null for the texts and the array, 0 for the type identifier. isYesNo is the only
 * derived answer, and it depends only on the stored yes/no array.
 */
package com.obnodor.visionx.beans.report;

import java.io.Serializable;

/**
 * The {@link ColumnInfo} describes a column of a report: name, label, format, data type and the yes and no values of a yes/no column.
 */
public class ColumnInfo implements Serializable
{
	/** the column name. */
	private final String name;
	
	/** the label. */
	private final String label;
	
	/** the number or date format. */
	private String format;
	
	/** the type identifier of the data type. */
	private int typeIdentifier;
	
	/** the yes and the no value. */
	private String[] yesNoValues;
	
	/**
	 * Creates a new {@link ColumnInfo}.
	 * 
	 * @param pName the column name
	 * @param pLabel the label of the column
	 */
	public ColumnInfo(String pName, String pLabel)
	{
		// Name and label are final, so a column's identity can't change after construction;
		// neither is checked for null.
		name = pName;
		label = pLabel;
	}
	
	/**
	 * Gets the column name.
	 * 
	 * @return the column name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Gets the label.
	 * 
	 * @return the label
	 */
	public String getLabel()
	{
		return label;
	}
	
	/**
	 * Gets the number or date format.
	 * 
	 * @return the number or date format
	 */
	public String getFormat()
	{
		return format;
	}
	
	/**
	 * Sets the number or date format.
	 * 
	 * @param pFormat the number or date format
	 */
	public void setFormat(String pFormat)
	{
		format = pFormat;
	}
	
	/**
	 * Gets the type identifier of the data type.
	 * 
	 * @return the type identifier of the data type
	 */
	public int getTypeIdentifier()
	{
		// 0 until setTypeIdentifier is called.
		return typeIdentifier;
	}
	
	/**
	 * Sets the type identifier of the data type.
	 * 
	 * @param pTypeIdentifier the type identifier of the data type
	 */
	public void setTypeIdentifier(int pTypeIdentifier)
	{
		typeIdentifier = pTypeIdentifier;
	}
	
	/**
	 * Gets the yes and the no value.
	 * 
	 * @return the yes and the no value
	 */
	public String[] getYesNoValues()
	{
		return yesNoValues;
	}
	
	/**
	 * Sets the yes and the no value.
	 * 
	 * @param pYesNoValues the yes and the no value
	 */
	public void setYesNoValues(String[] pYesNoValues)
	{
		// Stores the array reference, not a copy, so later changes to the caller's array also
		// change isYesNo.
		yesNoValues = pYesNoValues;
	}
	
	/**
	 * Gets whether the column is a yes/no column (with yes and no values).
	 * 
	 * @return <code>true</code> if yes and no values are set
	 */
	public boolean isYesNo()
	{
		// Needs at least two entries: {"Y", "N"} counts as yes/no, while null or a one-element
		// array does not. Entries beyond the second don't affect this check.
		return yesNoValues != null && yesNoValues.length >= 2;
	}
	
}	// ColumnInfo
