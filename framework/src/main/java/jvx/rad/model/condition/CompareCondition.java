/*
 * Serves as the base for conditions that test one column of a row against a value; subclasses
 * supply only the comparison and the operator text. The value is either fixed or read from a
 * column of another data row each time it is needed, so a bound condition follows that row until
 * setValue fixes a value. isFulfilled reads the value, applies ignore null, converts the value
 * through the column's data type when the tested row has a definition, and then hands both values
 * and the type to the subclass. compare gives subclasses one ordering for typed and untyped
 * values.
 */
package jvx.rad.model.condition;

import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;

/**
 * Compares the value of a column with a value. The value is either fixed or read from a data row (then it follows
 * that row). With ignore null, a null value makes the condition always fulfilled.
 */
public abstract class CompareCondition implements ICondition
{
	/** the compared column. */
	private String columnName;
	
	/** the fixed value. */
	private Object value;
	
	/** the row that holds the value, or <code>null</code>. */
	private transient IDataRow dataRow;
	
	/** the column of the value in the data row. */
	private String dataRowColumnName;
	
	/** whether a null value makes the condition always fulfilled. */
	private boolean ignoreNull;

	/**
	 * Compares a column with a fixed value; null is compared too.
	 * 
	 * @param pColumnName the column name
	 * @param pValue the value
	 */
	protected CompareCondition(String pColumnName, Object pValue)
	{
		// Without ignore null, a null value reaches the subclass; Equals, for example, then
		// matches only null row values.
		this(pColumnName, pValue, false);
	}

	/**
	 * Compares a column with a fixed value.
	 * 
	 * @param pColumnName the column name
	 * @param pValue the value
	 * @param pIgnoreNull <code>true</code> if a null value makes the condition always fulfilled
	 */
	protected CompareCondition(String pColumnName, Object pValue, boolean pIgnoreNull)
	{
		columnName = pColumnName;
		value = pValue;
		ignoreNull = pIgnoreNull;
	}

	/**
	 * Compares a column with the value of the same column in a data row; a null value is ignored.
	 * 
	 * @param pDataRow the row that holds the value
	 * @param pColumnName the column name
	 */
	protected CompareCondition(IDataRow pDataRow, String pColumnName)
	{
		// The row-bound forms ignore null by default, so a condition that follows an empty field
		// lets every row through.
		this(pDataRow, pColumnName, pColumnName, true);
	}

	/**
	 * Compares a column with the value of the same column in a data row.
	 * 
	 * @param pDataRow the row that holds the value
	 * @param pColumnName the column name
	 * @param pIgnoreNull <code>true</code> if a null value makes the condition always fulfilled
	 */
	protected CompareCondition(IDataRow pDataRow, String pColumnName, boolean pIgnoreNull)
	{
		this(pDataRow, pColumnName, pColumnName, pIgnoreNull);
	}

	/**
	 * Compares a column with the value of another column in a data row; a null value is ignored.
	 * 
	 * @param pDataRow the row that holds the value
	 * @param pDataRowColumnName the column of the value in the data row
	 * @param pColumnName the compared column name
	 */
	protected CompareCondition(IDataRow pDataRow, String pDataRowColumnName, String pColumnName)
	{
		this(pDataRow, pDataRowColumnName, pColumnName, true);
	}

	/**
	 * Compares a column with the value of another column in a data row.
	 * 
	 * @param pDataRow the row that holds the value
	 * @param pDataRowColumnName the column of the value in the data row
	 * @param pColumnName the compared column name
	 * @param pIgnoreNull <code>true</code> if a null value makes the condition always fulfilled
	 */
	protected CompareCondition(IDataRow pDataRow, String pDataRowColumnName, String pColumnName, boolean pIgnoreNull)
	{
		// The fixed value stays null here, because getValue prefers the row whenever one is set.
		dataRow = pDataRow;
		dataRowColumnName = pDataRowColumnName;
		columnName = pColumnName;
		ignoreNull = pIgnoreNull;
	}

	/**
	 * Gets the compared column name.
	 * 
	 * @return the column name
	 */
	public String getColumnName()
	{
		return columnName;
	}

	/**
	 * Gets the value: the current value in the data row, or the fixed value.
	 * 
	 * @return the value
	 */
	public Object getValue()
	{
		if (dataRow != null)
		{
			try
			{
				// Read on every call, so the condition reflects the row as it is when evaluated. A
				// failing read becomes an unchecked IllegalArgumentException.
				return dataRow.getValue(dataRowColumnName);
			}
			catch (ModelException me)
			{
				throw new IllegalArgumentException(me.getMessage(), me);
			}
		}
		
		return value;
	}

	/**
	 * Sets a fixed value; the condition no longer follows a data row.
	 * 
	 * @param pValue the value
	 */
	public void setValue(Object pValue)
	{
		// The row must be cleared, since otherwise getValue would keep returning the row's value
		// and ignore this one.
		dataRow = null;
		value = pValue;
	}

	/**
	 * Gets the row that holds the value.
	 * 
	 * @return the data row, or <code>null</code>
	 */
	public IDataRow getDataRow()
	{
		return dataRow;
	}

	/**
	 * Gets the column of the value in the data row.
	 * 
	 * @return the column name, or <code>null</code>
	 */
	public String getDataRowColumnName()
	{
		return dataRowColumnName;
	}

	/**
	 * Gets whether a null value makes the condition always fulfilled.
	 * 
	 * @return <code>true</code> if null is ignored
	 */
	public boolean isIgnoreNull()
	{
		return ignoreNull;
	}

	/**
	 * Sets whether a null value makes the condition always fulfilled.
	 * 
	 * @param pIgnoreNull <code>true</code> if null is ignored
	 */
	public void setIgnoreNull(boolean pIgnoreNull)
	{
		ignoreNull = pIgnoreNull;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isFulfilled(IDataRow pDataRow)
	{
		Object oValue = getValue();
		
		// Checked before the tested row is read, so an ignored null never touches that row or its
		// definition.
		if (oValue == null && ignoreNull)
		{
			return true;
		}
		
		Object oRowValue;
		IDataType dataType = null;
		
		try
		{
			oRowValue = pDataRow.getValue(columnName);
			
			IRowDefinition rowdef = pDataRow.getRowDefinition();
			
			if (rowdef != null)
			{
				// The condition value is converted through the column's data type. A conversion
				// that throws leaves the value unchanged rather than failing the test.
				dataType = rowdef.getColumnDefinition(columnName).getDataType();
				
				try
				{
					oValue = dataType.convertToTypeClass(oValue);
				}
				catch (ModelException me)
				{
					// the value is compared as it is
				}
			}
		}
		catch (ModelException me)
		{
			// A failure to read the row value or its definition is rethrown unchecked, because
			// isFulfilled declares no checked exception.
			throw new IllegalArgumentException(me.getMessage(), me);
		}
		
		return isFulfilled(oRowValue, oValue, dataType);
	}

	/**
	 * Compares the value of the row with the condition value.
	 * 
	 * @param pRowValue the value of the row
	 * @param pValue the condition value
	 * @param pDataType the data type of the column, or <code>null</code>
	 * @return <code>true</code> if the condition is fulfilled
	 */
	protected abstract boolean isFulfilled(Object pRowValue, Object pValue, IDataType pDataType);

	/**
	 * Compares two not null values, with the data type if there is one.
	 * 
	 * @param pValue1 the first value
	 * @param pValue2 the second value
	 * @param pDataType the data type, or <code>null</code>
	 * @return &lt; 0, 0 or &gt; 0
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static int compare(Object pValue1, Object pValue2, IDataType pDataType)
	{
		// When a data type is given, it alone decides the order.
		if (pDataType != null)
		{
			return pDataType.compareTo(pValue1, pValue2);
		}
		if (pValue1 instanceof Number && pValue2 instanceof Number)
		{
			// Numbers of different classes compare by decimal value: Integer 5 and Long 5 give 0,
			// and 1.50 against 1.5 also gives 0 because BigDecimal.compareTo ignores scale.
			return new java.math.BigDecimal(pValue1.toString()).compareTo(new java.math.BigDecimal(pValue2.toString()));
		}
		// Used only when the second value is an instance of the first value's class. Otherwise
		// both are ordered by their text: Integer 10 against String "9" compares "10" with "9" and
		// gives a negative result.
		if (pValue1 instanceof Comparable && pValue1.getClass().isInstance(pValue2))
		{
			return ((Comparable)pValue1).compareTo(pValue2);
		}
		
		return String.valueOf(pValue1).compareTo(String.valueOf(pValue2));
	}

	/**
	 * Gets the comparison operator for {@link #toString()}.
	 * 
	 * @return the operator
	 */
	protected abstract String getOperator();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CompareCondition clone()
	{
		try
		{
			// Shallow copy: the copy shares the bound data row and the fixed value object.
			return (CompareCondition)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		Object oValue;
		
		try
		{
			oValue = getValue();
		}
		catch (RuntimeException re)
		{
			// A failing row read is shown as ?, so toString does not throw.
			oValue = "?";
		}
		
		// Example: column NAME, operator = and value "abc" print NAME = 'abc'. Other values print
		// unquoted, and null prints as null.
		return columnName + " " + getOperator() + " " + (oValue instanceof String ? "'" + oValue + "'" : String.valueOf(oValue));
	}

}	// CompareCondition
