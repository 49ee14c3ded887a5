/*
 * Checks the opposite way round from Like: the pattern is the row's column value, and the text to
 * test is the value, which is fixed or read from a column of another data row. The constructors
 * forward to the superclass, which supplies both values. isFulfilled swaps them when calling
 * LikeMatcher and keeps case.
 */
package jvx.rad.model.condition;

import jvx.rad.model.IDataRow;
import jvx.rad.model.datatype.IDataType;

/**
 * The value matches the pattern held in the column: <code>*</code> stands for any text, <code>?</code> for one character.
 */
public class LikeReverse extends CompareCondition
{
	/**
	 * Compares a column with a fixed value; null is compared too.
	 * 
	 * @param pColumnName the column name
	 * @param pValue the value
	 */
	public LikeReverse(String pColumnName, Object pValue)
	{
		// Forwards unchanged; the class holds no fields of its own, so all forms differ only in
		// how the superclass finds the value.
		super(pColumnName, pValue);
	}

	/**
	 * Compares a column with a fixed value.
	 * 
	 * @param pColumnName the column name
	 * @param pValue the value
	 * @param pIgnoreNull <code>true</code> if a null value makes the condition always fulfilled
	 */
	public LikeReverse(String pColumnName, Object pValue, boolean pIgnoreNull)
	{
		super(pColumnName, pValue, pIgnoreNull);
	}

	/**
	 * Compares a column with the value of the same column in a data row; a null value is ignored.
	 * 
	 * @param pDataRow the row that holds the value
	 * @param pColumnName the column name
	 */
	public LikeReverse(IDataRow pDataRow, String pColumnName)
	{
		super(pDataRow, pColumnName);
	}

	/**
	 * Compares a column with the value of the same column in a data row.
	 * 
	 * @param pDataRow the row that holds the value
	 * @param pColumnName the column name
	 * @param pIgnoreNull <code>true</code> if a null value makes the condition always fulfilled
	 */
	public LikeReverse(IDataRow pDataRow, String pColumnName, boolean pIgnoreNull)
	{
		super(pDataRow, pColumnName, pIgnoreNull);
	}

	/**
	 * Compares a column with the value of another column in a data row; a null value is ignored.
	 * 
	 * @param pDataRow the row that holds the value
	 * @param pDataRowColumnName the column of the value in the data row
	 * @param pColumnName the compared column name
	 */
	public LikeReverse(IDataRow pDataRow, String pDataRowColumnName, String pColumnName)
	{
		super(pDataRow, pDataRowColumnName, pColumnName);
	}

	/**
	 * Compares a column with the value of another column in a data row.
	 * 
	 * @param pDataRow the row that holds the value
	 * @param pDataRowColumnName the column of the value in the data row
	 * @param pColumnName the compared column name
	 * @param pIgnoreNull <code>true</code> if a null value makes the condition always fulfilled
	 */
	public LikeReverse(IDataRow pDataRow, String pDataRowColumnName, String pColumnName, boolean pIgnoreNull)
	{
		super(pDataRow, pDataRowColumnName, pColumnName, pIgnoreNull);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isFulfilled(Object pRowValue, Object pValue, IDataType pDataType)
	{
		// The arguments are swapped compared with Like: the value is the text and the row value is
		// the pattern. A row holding A* passes for value Apple. A row holding Apple fails for
		// value A*, since a star in the text is no wildcard. Nulls give false.
		return pRowValue != null && pValue != null && LikeMatcher.matches(pValue.toString(), pRowValue.toString(), false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getOperator()
	{
		// Distinguishes this from the plain like of Like; LikeReverseIgnoreCase prints the same
		// text.
		return "like reverse";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LikeReverse clone()
	{
		// Narrows the return type to LikeReverse; the superclass does the copying.
		return (LikeReverse)super.clone();
	}

}	// LikeReverse
