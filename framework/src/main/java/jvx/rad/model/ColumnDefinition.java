/*
 * Holds what is known about one column: its name, data type, label and the flags that say how
 * tables and editors may treat it. The name and type are fixed at construction; the constructor
 * rejects an empty name and falls back to an object data type. The label is computed from the name
 * by createDefaultLabel unless one is set. A column joins at most one row definition through
 * setRowDefinition. Once bound, a change of read only repaints every control of that definition,
 * and clone yields an unbound copy that can join another definition.
 */
package jvx.rad.model;

import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.ui.IControl;

/**
 * Describes one column of a row: its name, data type, label and the flags for editing and showing it.
 */
public class ColumnDefinition implements Cloneable
{
	/** the column name. */
	private String name;
	
	/** the data type. */
	private IDataType dataType;
	
	/** the label, or <code>null</code> for the default label. */
	private String label;
	
	/** the comment. */
	private String comment;
	
	/** the preferred width, or -1. */
	private int width = -1;
	
	/** whether null values are allowed. */
	private boolean nullable = true;
	
	/** whether the column is read only. */
	private boolean readOnly = false;
	
	/** whether the column is written back even when it is read only. */
	private boolean writable = false;
	
	/** whether the column can be moved in a table. */
	private boolean movable = true;
	
	/** whether the column can be resized in a table. */
	private boolean resizable = true;
	
	/** whether the rows can be sorted by this column. */
	private boolean sortable = true;
	
	/** whether the column takes part in full text filters. */
	private boolean filterable = true;
	
	/** whether the column is never cached between calls. */
	private boolean forcedStateless = false;
	
	/** the allowed values, or <code>null</code>. */
	private Object[] allowedValues;
	
	/** the value of the column in a new row. */
	private Object defaultValue;
	
	/** the row definition that holds this column. */
	private IRowDefinition rowDefinition;

	/**
	 * Creates a column of objects.
	 * 
	 * @param pName the column name
	 */
	public ColumnDefinition(String pName)
	{
		// Delegates with a null type, which the two-argument constructor turns into an
		// ObjectDataType, so a column always has a data type.
		this(pName, null);
	}

	/**
	 * Creates a column with a data type.
	 * 
	 * @param pName the column name
	 * @param pDataType the data type, <code>null</code> for objects
	 */
	public ColumnDefinition(String pName, IDataType pDataType)
	{
		// A null or empty name is rejected here, so getDefaultLabel and toString can rely on name
		// being set.
		if (pName == null || pName.length() == 0)
		{
			throw new IllegalArgumentException("A column needs a name!");
		}
		
		name = pName;
		dataType = pDataType == null ? new ObjectDataType() : pDataType;
	}

	/**
	 * Gets the column name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the data type.
	 * 
	 * @return the data type
	 */
	public IDataType getDataType()
	{
		return dataType;
	}

	/**
	 * Gets the label: the set label, or the default label made from the name.
	 * 
	 * @return the label
	 */
	public String getLabel()
	{
		// A set label wins. Only while label is null is it computed again from the name on each
		// call, e.g. a column named FIRST_NAME yields First Name.
		return label != null ? label : getDefaultLabel();
	}

	/**
	 * Sets the label.
	 * 
	 * @param pLabel the label, <code>null</code> for the default label
	 */
	public void setLabel(String pLabel)
	{
		label = pLabel;
	}

	/**
	 * Gets the label made from the column name: underscores become spaces, the first letter of each word is upper case,
	 * a trailing "_ID" is dropped.
	 * 
	 * @return the default label
	 */
	public String getDefaultLabel()
	{
		return createDefaultLabel(name);
	}

	/**
	 * Makes a label from a column name.
	 * 
	 * @param pName the column name
	 * @return the label
	 */
	public static String createDefaultLabel(String pName)
	{
		String sName = pName;
		
		// The suffix check ignores case and needs more than three characters. So CUSTOMER_ID and
		// customer_id become CUSTOMER and customer, while a name that is only _ID keeps it and
		// ends up as Id. The name must not be null, as length() is called on it.
		if (sName.length() > 3 && sName.toUpperCase().endsWith("_ID"))
		{
			sName = sName.substring(0, sName.length() - 3);
		}
		
		StringBuilder sb = new StringBuilder();
		// bNewWord is true at the start and after each separator, so the next letter is upper
		// cased and every other letter is lower cased. Camel case is not split, so firstName gives
		// Firstname.
		boolean bNewWord = true;
		
		for (int i = 0; i < sName.length(); i++)
		{
			char ch = sName.charAt(i);
			
			if (ch == '_' || ch == ' ')
			{
				// One space is written only when a word has been written since the last separator.
				// Runs of separators therefore collapse and leading ones add nothing: __A__B gives
				// A B.
				if (sb.length() > 0 && !bNewWord)
				{
					sb.append(' ');
				}
				bNewWord = true;
			}
			else if (bNewWord)
			{
				sb.append(Character.toUpperCase(ch));
				bNewWord = false;
			}
			else
			{
				sb.append(Character.toLowerCase(ch));
			}
		}
		
		// trim removes the single space a trailing separator leaves, e.g. NAME_ first builds "Name
		// " and returns Name.
		return sb.toString().trim();
	}

	/**
	 * Gets the comment.
	 * 
	 * @return the comment
	 */
	public String getComment()
	{
		return comment;
	}

	/**
	 * Sets the comment.
	 * 
	 * @param pComment the comment
	 */
	public void setComment(String pComment)
	{
		comment = pComment;
	}

	/**
	 * Gets the preferred width.
	 * 
	 * @return the width, -1 for the default
	 */
	public int getWidth()
	{
		return width;
	}

	/**
	 * Sets the preferred width.
	 * 
	 * @param pWidth the width, -1 for the default
	 */
	public void setWidth(int pWidth)
	{
		width = pWidth;
	}

	/**
	 * Gets whether null values are allowed.
	 * 
	 * @return <code>true</code> if null is allowed
	 */
	public boolean isNullable()
	{
		return nullable;
	}

	/**
	 * Sets whether null values are allowed.
	 * 
	 * @param pNullable <code>true</code> if null is allowed
	 */
	public void setNullable(boolean pNullable)
	{
		nullable = pNullable;
	}

	/**
	 * Gets whether the column is read only.
	 * 
	 * @return <code>true</code> if read only
	 */
	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * Sets whether the column is read only.
	 * 
	 * @param pReadOnly <code>true</code> if read only
	 */
	public void setReadOnly(boolean pReadOnly)
	{
		// The old value is compared first so that setting the same value again does no repaint
		// work.
		boolean bChanged = readOnly != pReadOnly;
		
		readOnly = pReadOnly;
		
		// the editors of the rows of this definition lock or unlock at once
		if (bChanged && rowDefinition != null)
		{
			// Controls are only reached through the row definition, so a column not yet added to
			// one changes its flag without any repaint. Every control of that definition is told
			// to repaint, not only those showing this column.
			for (IControl control : rowDefinition.getControls())
			{
				control.notifyRepaint();
			}
		}
	}

	/**
	 * Gets whether the column is written back to the storage even if it is read only.
	 * 
	 * @return <code>true</code> if writable
	 */
	public boolean isWritable()
	{
		return writable;
	}

	/**
	 * Sets whether the column is written back to the storage even if it is read only.
	 * 
	 * @param pWritable <code>true</code> if writable
	 */
	public void setWritable(boolean pWritable)
	{
		writable = pWritable;
	}

	/**
	 * Gets whether the column can be moved in a table.
	 * 
	 * @return <code>true</code> if movable
	 */
	public boolean isMovable()
	{
		return movable;
	}

	/**
	 * Sets whether the column can be moved in a table.
	 * 
	 * @param pMovable <code>true</code> if movable
	 */
	public void setMovable(boolean pMovable)
	{
		movable = pMovable;
	}

	/**
	 * Gets whether the column can be resized in a table.
	 * 
	 * @return <code>true</code> if resizable
	 */
	public boolean isResizable()
	{
		return resizable;
	}

	/**
	 * Sets whether the column can be resized in a table.
	 * 
	 * @param pResizable <code>true</code> if resizable
	 */
	public void setResizable(boolean pResizable)
	{
		resizable = pResizable;
	}

	/**
	 * Gets whether rows can be sorted by this column.
	 * 
	 * @return <code>true</code> if sortable
	 */
	public boolean isSortable()
	{
		return sortable;
	}

	/**
	 * Sets whether rows can be sorted by this column.
	 * 
	 * @param pSortable <code>true</code> if sortable
	 */
	public void setSortable(boolean pSortable)
	{
		sortable = pSortable;
	}

	/**
	 * Gets whether the column takes part in full text filters.
	 * 
	 * @return <code>true</code> if filterable
	 */
	public boolean isFilterable()
	{
		return filterable;
	}

	/**
	 * Sets whether the column takes part in full text filters.
	 * 
	 * @param pFilterable <code>true</code> if filterable
	 */
	public void setFilterable(boolean pFilterable)
	{
		filterable = pFilterable;
	}

	/**
	 * Gets whether the column is never cached between calls.
	 * 
	 * @return <code>true</code> if forced stateless
	 */
	public boolean isForcedStateless()
	{
		return forcedStateless;
	}

	/**
	 * Sets whether the column is never cached between calls.
	 * 
	 * @param pForcedStateless <code>true</code> if forced stateless
	 */
	public void setForcedStateless(boolean pForcedStateless)
	{
		forcedStateless = pForcedStateless;
	}

	/**
	 * Gets the allowed values.
	 * 
	 * @return the allowed values, or <code>null</code> if any value is allowed
	 */
	public Object[] getAllowedValues()
	{
		return allowedValues;
	}

	/**
	 * Sets the allowed values.
	 * 
	 * @param pAllowedValues the allowed values, or <code>null</code> if any value is allowed
	 */
	public void setAllowedValues(Object[] pAllowedValues)
	{
		allowedValues = pAllowedValues;
	}

	/**
	 * Gets the value of the column in a new row.
	 * 
	 * @return the default value
	 */
	public Object getDefaultValue()
	{
		return defaultValue;
	}

	/**
	 * Sets the value of the column in a new row.
	 * 
	 * @param pDefaultValue the default value
	 */
	public void setDefaultValue(Object pDefaultValue)
	{
		defaultValue = pDefaultValue;
	}

	/**
	 * Gets the row definition that holds this column.
	 * 
	 * @return the row definition
	 */
	public IRowDefinition getRowDefinition()
	{
		return rowDefinition;
	}

	/**
	 * Sets the row definition that holds this column. A column belongs to one row definition only.
	 * 
	 * @param pRowDefinition the row definition
	 * @throws ModelException if the column already belongs to another row definition
	 */
	public void setRowDefinition(IRowDefinition pRowDefinition) throws ModelException
	{
		// Binding only fails when a different definition is already set. Setting the same one
		// again is accepted, and null always passes, which unbinds the column so it can then join
		// another definition.
		if (rowDefinition != null && pRowDefinition != null && rowDefinition != pRowDefinition)
		{
			throw new ModelException("Column '" + name + "' already belongs to another row definition!");
		}
		
		rowDefinition = pRowDefinition;
	}

	/**
	 * Creates a copy that belongs to no row definition; the data type is copied too.
	 * 
	 * @return the copy
	 */
	@Override
	public ColumnDefinition clone()
	{
		try
		{
			// super.clone copies all fields as they are, so the row definition, data type and
			// allowed values are shared with the original until they are replaced below.
			ColumnDefinition cd = (ColumnDefinition)super.clone();
			
			// The copy starts unbound, because keeping the original's definition would make
			// setRowDefinition throw when the copy is added to a different one.
			cd.rowDefinition = null;
			// The data type is cloned so that changes to the copy's type do not reach the original
			// column.
			cd.dataType = dataType.clone();
			
			if (allowedValues != null)
			{
				// Only the array is copied; its elements and the default value stay shared with
				// the original.
				cd.allowedValues = allowedValues.clone();
			}
			
			return cd;
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so Object.clone does not throw here; the catch only
			// satisfies the checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Names the column and its data type, e.g. AMOUNT (x), where x is whatever the data type's
		// toString returns.
		return name + " (" + dataType + ")";
	}

}	// ColumnDefinition
