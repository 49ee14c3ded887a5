package com.obnodor.visionx.designer.layout;

/**
 * The <code>ConvertedConstraints</code> represents constraints from a UIFreeFormLayout converted to the {x,y,width,height} format.
 */
public class FreeFormLayoutAssistant$ConvertedConstraints implements Cloneable
{
	/** the start column */
	int startColumn;
	/** the start row */
	int startRow;
	/** the end column */
	int endColumn;
	/** the end row */
	int endRow;
	/** the constraint type */
	FreeFormLayoutAssistant$ConstraintType constraintType;
	
	/**
	 * Creates a new instance of <code>ConvertedConstraints</code>.
	 */
	public FreeFormLayoutAssistant$ConvertedConstraints()
	{
		constraintType = FreeFormLayoutAssistant$ConstraintType.DEFAULT_CONSTRAINT;
	}
	
	/**
	 * Creates a new instance of <code>ConvertedConstraints</code>.
	 * @param constraintType the constraint type
	 * @param cellLeft the cell left index
	 * @param cellTop the cell top index
	 */
	public FreeFormLayoutAssistant$ConvertedConstraints(FreeFormLayoutAssistant$ConstraintType constraintType, int cellLeft, int cellTop)
	{
		this.constraintType = constraintType;
		startColumn = cellLeft;
		startRow = cellTop;
		endColumn = cellLeft;
		endRow = cellTop;
	}
	
	/**
	 * Creates a new instance of <code>ConvertedConstraints</code>.
	 * @param constraintType the constraint type
	 * @param cellLeft the cell left index
	 * @param cellTop the cell top index
	 * @param cellRight the cell right index
	 * @param cellBottom the cell bottm index
	 */
	public FreeFormLayoutAssistant$ConvertedConstraints(FreeFormLayoutAssistant$ConstraintType constraintType, int cellLeft, int cellTop, int cellRight, int cellBottom)
	{
		this.constraintType = constraintType;
		startColumn = cellLeft;
		startRow = cellTop;
		endColumn = cellRight;
		endRow = cellBottom;
	}

	/**
	 * Get the constraint type.
	 * @return the constraint type
	 */
	public final FreeFormLayoutAssistant$ConstraintType getConstraintType()
	{
		return constraintType;
	}

	/**
	 * Set the constraint type.
	 * @param constraintType the constraint type
	 */
	public final void setConstraintType(FreeFormLayoutAssistant$ConstraintType constraintType)
	{
		this.constraintType = constraintType;
	}

	/**
	 * Get the start column index.
	 * @return the start column index
	 */
	public final int getStartColumn()
	{
		return startColumn;
	}

	/**
	 * Set the start column index.
	 * @param startColumn the start column index
	 */
	public final void setStartColumn(int startColumn) 
	{
		this.startColumn = startColumn;
	}

	/**
	 * Get the end column index.
	 * @return the end column index
	 */
	public final int getEndColumn()
	{
		return endColumn;
	}

	/**
	 * Set the end column index.
	 * @param endColumn the end column index
	 */
	public final void setEndColumn(int endColumn) 
	{
		this.endColumn = endColumn;
	}

	/**
	 * Get the start row index.
	 * @return the start row index
	 */
	public final int getStartRow()
	{
		return startRow;
	}

	/**
	 * Set the start row index.
	 * @param row the start row index
	 */
	public final void setStartRow(int row) 
	{
		this.startRow = row;
	}

	/**
	 * Get the end row index.
	 * @return the end row index
	 */
	public final int getEndRow()
	{
		return endRow;
	}

	/**
	 * Set the end row index.
	 * @param endRow the end row index
	 */
	public final void setEndRow(int endRow) 
	{
		this.endRow = endRow;
	}
	
	/**
	 * Gets if the cell contains the given value. 
	 * @param column the column which should contained by the cell
	 * @return if the cell contains the column or not
	 */
	public final boolean containsColumn(int column)
	{
		// All checks compare magnitudes with the sign bit masked off, so negative indices are
		// ordered as their masked values.
		column = convertToPositiv(column);
		return column >= convertToPositiv(startColumn) && column <= convertToPositiv(endColumn);
	}
	
	/**
	 * Gets if the cell contains the given value. 
	 * @param row the row which should contained by the cell
	 * @return if the row contains the column or not
	 */
	public final boolean containsRow(int row)
	{
		row = convertToPositiv(row);
		return row >= convertToPositiv(startRow) && row <= convertToPositiv(endRow);
	}
	
	/**
	 * Gets if the cell contains the given value. 
	 * @param column the column which should contained by the cell
	 * @param row the row which should contained by the cell
	 * @return if the cell contains the column and row or not
	 */
	public final boolean contains(int column, int row)
	{
		return containsColumn(column) && containsRow(row);
	}
	
	/**
	 * Gets if the two cell have intersecting range. 
	 * @param other the other cell to check
	 * @return if the two cell have intersecting range or not
	 */
	public final boolean intersects(FreeFormLayoutAssistant$ConvertedConstraints other)
	{
		return convertToPositiv(startColumn) <= convertToPositiv(other.endColumn) && convertToPositiv(endColumn) >= convertToPositiv(other.startColumn)
				&& convertToPositiv(startRow) <= convertToPositiv(other.endRow) && convertToPositiv(endRow) >= convertToPositiv(other.startRow);
	}
	
	/**
	 * Gets if the cell has intersecting range on the given column. 
	 * @param column the column to check
	 * @return if the cell has intersecting range on the column or not
	 */
	public final boolean isColumnBetween(int column)
	{
		int intClm = convertToPositiv(column);
		return intClm > convertToPositiv(startColumn) && intClm < convertToPositiv(endColumn);
	}
	
	/**
	 * Gets if the cell has intersecting range on the given row. 
	 * @param row the row to check
	 * @return if the cell has intersecting range on the row or not
	 */
	public final boolean isRowBetween(int row)
	{
		int intRow = convertToPositiv(row);
		return intRow > convertToPositiv(startRow) && intRow < convertToPositiv(endRow);
	}
	
	/**
	 * Inserts a new column in the constraints.
	 * @param column the new column to insert(a negative number compact an existing column)
	 * @param fillInsertingCell if the new column should fill the constraints or not
	 */
	public final void insertColumn(int column, boolean fillInsertingCell)
	{
		// A negative column removes that position: values at or past it move down by one.
		// fillInsertingCell also shrinks an end that lies exactly on it.
		if (column < 0)
		{
			if (startColumn <= column)
			{
				startColumn--;
			}
			if ((fillInsertingCell && endColumn == column) || endColumn < column)
			{
				endColumn--;
			}
		}
		else
		{
			// For a positive insert, a start on the inserted column stays put unless
			// fillInsertingCell is set. The end always shifts, so a span covering the column grows
			// by one.
			if ((fillInsertingCell && startColumn == column) || startColumn > column)
			{
				startColumn++;
			}
			if (endColumn >= column)
			{
				endColumn++;
			}
		}
	}
	
	/**
	 * Inserts a new row in the constraints.
	 * @param row the new row to insert(a negative number compact an existing row)
	 * @param fillInsertingCell if the new row should fill the constraints or not
	 */
	public final void insertRow(int row, boolean fillInsertingCell)
	{
		if (row < 0)
		{
			if (startRow <= row)
			{
				startRow--;
			}
			if ((fillInsertingCell && endRow == row) || endRow < row)
			{
				endRow--;
			}
		}
		else
		{
			if ((fillInsertingCell && startRow == row) || startRow > row)
			{
				startRow++;
			}
			if (endRow >= row)
			{
				endRow++;
			}
		}
	}
	
	/**
	 * Checks if the constraints is a single column.
	 * @return if the constraints is a single column or not
	 */
	public final boolean isSingleColumn()
	{
		return startColumn == endColumn;
	}
	
	/**
	 * Checks if the constraints is a single row.
	 * @return if the constraints is a single row or not
	 */
	public final boolean isSingleRow()
	{
		return startRow == endRow;
	}

	/**
	 * Converts the given value to a positive value (0 or bigger). 
	 * @param value the value to convert
	 * @return the positive value
	 */
	public static final int convertToPositiv(int value)
	{
		// This only clears the sign bit, it is not an absolute value; for example -1 becomes
		// 0x7FFFFFFF.
		return value & 0x7FFFFFFF;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public FreeFormLayoutAssistant$ConvertedConstraints clone()
	{
		try
		{
			return (FreeFormLayoutAssistant$ConvertedConstraints)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen, since the class implements Cloneable.
			return null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuilder sbReturn = new StringBuilder();
		sbReturn.append("ConvertedConstraints [");
		sbReturn.append(startColumn);
		sbReturn.append(", ");
		sbReturn.append(startRow);
		sbReturn.append(", ");
		sbReturn.append(endColumn);
		sbReturn.append(", ");
		sbReturn.append(endRow);
		sbReturn.append(", ");
		sbReturn.append(constraintType);
		sbReturn.append("]");
		
		return sbReturn.toString();
	}
}
