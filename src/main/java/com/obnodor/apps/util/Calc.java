/*
 * Static helpers let formula code work on plain doubles and then move the results into data rows,
 * controls, labels and work-screen parameters. In these doubles, numbers are plain values, dates
 * are epoch milliseconds, and NaN stands for a missing value. Every value written out first passes
 * through roundDoubleAccuracy, which turns the double into a BigDecimal, or into null for NaN and
 * infinity. The aggregates read the row and column held by a Var. When the row is an IDataBook
 * they walk its rows; any other row counts as the single row. Most aggregates come in pairs: the
 * Null variant returns NaN when no value qualified, and the plain variant maps that NaN to 0.
 */
package com.obnodor.apps.util;

import com.obnodor.apps.components.IValue;
import com.obnodor.util.ImmutableTimestamp;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.NumberUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import jvx.rad.application.IWorkScreen;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.ui.component.ILabel;

/**
 * Holds no state; every member is static, so calls from different screens share nothing.
 */
public class Calc
{
	
	/**
	 * Protected so the class cannot be created from outside its package but can still be
	 * subclassed to add more static helpers.
	 */
	protected Calc()
	{
	}
	
	/**
	 * Writes the value into the Var's column, converted to the Java type that the column's SQL
	 * type id expects. A null Var is ignored, but a Var whose data row is null is not checked
	 * here.
	 */
	public static void set(final Var pVariable, final double pValue) throws ModelException
	{
		if (pVariable == null)
		{
			return;
		}

		IDataRow dataRow = pVariable.getDataRow();
		String columnName = pVariable.getColumnName();
		
		Object value;

		// NaN and infinity have no column representation, so they are stored as null.
		if (Double.isNaN(pValue) || Double.isInfinite(pValue))
		{
			value = null;
		}
		else
		{
			IDataType dataType =
				dataRow.getRowDefinition().getColumnDefinition(columnName).getDataType();
			
			// Only BIGINT and TIMESTAMP get their own conversion; every other type, including
			// DECIMAL, gets a BigDecimal.
			switch (dataType.getTypeIdentifier()) 
			{
				case Types.BIGINT:
					// The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
					value = (long)pValue;
					break;
				case Types.TIMESTAMP:
					// The double is read as epoch milliseconds; the fraction is truncated by the
					// cast.
					value = new ImmutableTimestamp((long)pValue);
					break;
				default:
				    if (dataType.getTypeIdentifier() == Types.DECIMAL) 
				    {
				    	// DECIMAL columns are rounded to their declared scale, e.g. 1.005 at scale
				    	// 2 becomes 1.01.
				    	value = roundDoubleAccuracy(pValue, ((BigDecimalDataType)dataType).getScale());
				    }
				    else
				    {
				    	// Without a declared scale the value keeps up to 15 significant digits,
				    	// with trailing zeros removed, e.g. 2.50 becomes 2.5.
				    	value = roundDoubleAccuracy(pValue, -1);
				    }
			}
		}
		
		// A null value from NaN or infinity clears the column instead of storing a number.
		dataRow.setValue(columnName, value);
	}

	/**
	 * Builds the BigDecimal from the exact binary value and rounds it twice, first to 15
	 * significant digits and then, if a scale is given, to that scale. Example: 2.675 is stored as
	 * 2.67499999999999982236…; at 15 digits it becomes 2.67500000000000, and HALF_UP to scale 2
	 * then gives 2.68, not the 2.67 that direct rounding would give.
	 */
	public static BigDecimal roundDoubleAccuracy(double pValue, int pScale)
	{
		if (Double.isNaN(pValue) || Double.isInfinite(pValue)) 
		{
			// Callers store or show this null as an empty value.
			return null;
		}

		BigDecimal bd;
		
		// The double is rounded to the 15 significant digits that it keeps reliably, so 0.1 + 0.2
		// gives 0.3 rather than 0.30000000000000004 or its full binary expansion.
		bd = new BigDecimal(pValue, new MathContext(15));
		
		// A negative scale means no rounding, only trailing zeros are stripped; removeExponent
		// keeps results like 1E+2 in plain form.
		if (pScale >= 0)
		{
			return BigDecimalDataType.removeExponent(
				 bd.setScale(pScale, RoundingMode.HALF_UP).stripTrailingZeros());
		}
		else
		{
		    return BigDecimalDataType.removeExponent(
			     bd.stripTrailingZeros());
		}
	}
	
	/**
	 * Hands the control a BigDecimal rather than the double, so binary noise in the value never
	 * reaches the control. NaN and infinity arrive as null.
	 */
	public static void setValue(final IValue pControl, final double pValue) 
		throws ModelException
	{
		if (pControl != null)
		{
			pControl.setValue(roundDoubleAccuracy(pValue, -1));
		}
	}
	
	/**
	 * Uses no explicit number format; NaN is shown as 0.
	 */
	public static void setText(final ILabel pLabel, final double pValue)
	{
		Calc.setText(pLabel, pValue, null);
	}	

	public static void setText(final ILabel pLabel, final double pValue, final String pNumberFormat)
	{
		// NaN is shown as 0 here; setTextNull is the variant that shows an empty label instead.
		setTextNull(pLabel, Double.isNaN(pValue) ? 0 : pValue, pNumberFormat);
	}	

	/**
	 * Uses no explicit number format; NaN leaves the label empty.
	 */
	public static void setTextNull(final ILabel pLabel, final double pValue)
	{
		Calc.setTextNull(pLabel, pValue, null);
	}

	/**
	 * Sets the label text according to the value: NaN gives null text and infinity gives
	 * "Infinity" or "-Infinity". Any other value is formatted from its rounded BigDecimal. An
	 * empty format string is treated like null, so "" and null behave alike.
	 */
	public static void setTextNull(final ILabel pLabel, final double pValue, final String pNumberFormat)
	{
		if (pLabel == null)
		{
			return;
		}
		
		if (Double.isNaN(pValue))
		{
			pLabel.setText(null);
		}
		else if (Double.isInfinite(pValue))
		{
			pLabel.setText(Double.toString(pValue));
		}
		else
		{
			try
			{
				pLabel.setText(
						new NumberUtil(("".equals(pNumberFormat) ? null : pNumberFormat)).
								format(roundDoubleAccuracy(pValue, -1)));
			}
			catch (Exception ex)
			{
				// Any failure while formatting, such as an unusable pattern, blanks the label
				// instead of passing the exception to the caller.
				pLabel.setText(null);
			}
		}
	}	
	
	/**
	 * Formats the value as a date with DateUtil's default date pattern; the four methods below
	 * differ only in which default pattern they pass.
	 */
	public static void setDateText(final ILabel pLabel, final double pValue)
	{
		Calc.setDateText(pLabel, pValue, DateUtil.getDefaultDatePattern());
	}
	
	public static void setDateShortText(final ILabel pLabel, final double pValue)
	{
		Calc.setDateText(pLabel, pValue, DateUtil.getDefaultDateShortPattern());
	}
	
	public static void setDateTimeText(final ILabel pLabel, final double pValue)
	{
		Calc.setDateText(pLabel, pValue, DateUtil.getDefaultDateTimePattern());
	}
	
	public static void setDateTimeShortText(final ILabel pLabel, final double pValue)
	{
		Calc.setDateText(pLabel, pValue, DateUtil.getDefaultDateTimeShortPattern());
	}
	
	public static void setTimeText(final ILabel pLabel, final double pValue)
	{
		Calc.setDateText(pLabel, pValue, DateUtil.getDefaultTimePattern());
	}	
	
	/**
	 * Reads the value as epoch milliseconds and formats it with the given pattern; an empty
	 * pattern is handed on as null. NaN and formatting failures both leave the label empty.
	 */
	public static void setDateText(final ILabel pLabel, final double pValue, final String pDateFormat)
	{
		if (pLabel == null)
		{
			return;
		}
		
		if (Double.isNaN(pValue))
		{
			pLabel.setText(null);
		}
		else if (Double.isInfinite(pValue))
		{
			// Negative infinity means an open start and positive infinity an open end of a date
			// range.
			if (pValue < 0d)
			{
				pLabel.setText("Begin of time");
			}
			else
			{
				pLabel.setText("End of time");
			}
		}
		else
		{
			try
			{
				// The cast drops the fraction toward zero, so 1500.7 is formatted as the instant
				// 1500 ms after the epoch.
				pLabel.setText(
						new DateUtil(("".equals(pDateFormat) ? null : pDateFormat)).
								format(new Timestamp((long)pValue)));
			}
			catch (Exception ex)
			{
				pLabel.setText(null);
			}
		}		
	}

	/**
	 * Stores the value as a 15-digit BigDecimal, so NaN or infinity sets the parameter to null. A
	 * null work screen is ignored.
	 */
	public static void setParameter(final IWorkScreen pWorkScreen, final String pName, final double pValue)
	{
		if (pWorkScreen != null)
		{
			pWorkScreen.setParameter(pName, roundDoubleAccuracy(pValue, -1));
		}
	}
	
	/**
	 * Unlike valNull, this never throws: null, strings and any other non-number type all become
	 * NaN. Dates become epoch milliseconds, so min and max of a date column compare instants.
	 */
	private static double getDoubleValue(final Object pValue)
	{
		if (pValue instanceof Number)
		{
			return ((Number)pValue).doubleValue();
		}
		else if (pValue instanceof Date)
		{
			return ((Date)pValue).getTime();
		}
		else
		{
			// Values that are neither numbers nor dates count as NaN, which the aggregates then
			// skip.
			return Double.NaN;
		}
	}
	
	public static double sum(final Var pVariable) throws ModelException
	{
		return sum(pVariable, null);
	}
	
	/**
	 * Same as sumNull, but an empty, all-null or fully filtered column gives 0.
	 */
	public static double sum(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		double value = sumNull(pVariable, pCondition);
		if (Double.isNaN(value))
		{
			return 0d;
		}
		else
		{
			return value;
		}
	}
	
	public static double sumNull(final Var pVariable) throws ModelException
	{
		return sumNull(pVariable, null);
	}
	
	/**
	 * Adds every qualifying numeric value of the column, across all rows of a data book. Example:
	 * for rows 3, null and 4 the sum starts as NaN, becomes 3, skips the null and ends at 7.
	 * pVariable must not be null, because its row is read without a check.
	 */
	public static double sumNull(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		String columnName = pVariable.getColumnName();
		// NaN marks that no value has been added yet, so an empty or all-null column yields NaN,
		// not 0.
		double sum = Double.NaN;

		if (dataRow instanceof IDataBook)
		{
			IDataBook dataBook = (IDataBook)dataRow;
			// All rows are fetched first, otherwise the count and the sum would cover only the
			// rows loaded so far.
			dataBook.fetchAll();
			
			IDataRow dr;

			int rowCount = dataBook.getRowCount();
			
			double val;

			for (int i = 0; i < rowCount; i++)
			{
				dr = dataBook.getDataRow(i);
				
				if (pCondition == null || pCondition.isFulfilled(dr))
				{
					val = getDoubleValue(DataBookUtil.getValue(dr, columnName));
					
					// skips NaN values
					if (val == val)
					{
						if (Double.isNaN(sum))
						{
							sum = val;
						}
						else
						{
							sum += val;
						}
					}
				}
			}
		}
		else
		{
			// A single row that is not a data book is its own result; NaN if the condition rejects
			// it.
			if (pCondition == null || pCondition.isFulfilled(dataRow))
			{
				// A null or non-numeric value makes this NaN, which sum then turns into 0.
				return getDoubleValue(DataBookUtil.getValue(dataRow, columnName));
			}
		}
		
		return sum;
	}
	
	public static double sumToCurrent(final Var pVariable) throws ModelException
	{
		return sumToCurrent(pVariable, null);
	}
	
	/**
	 * Running total up to the selected row, with NaN mapped to 0.
	 */
	public static double sumToCurrent(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		double value = sumToCurrentNull(pVariable, pCondition);
		if (Double.isNaN(value))
		{
			return 0d;
		}
		else
		{
			return value;
		}
	}
	
	public static double sumToCurrentNull(final Var pVariable) throws ModelException
	{
		return sumToCurrentNull(pVariable, null);
	}
	
	/**
	 * Adds the qualifying values from row 0 through the selected row. Example: with rows 5, 6, 7
	 * and 8 and row 2 selected, the result is 5 + 6 + 7 = 18.
	 */
	public static double sumToCurrentNull(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		String columnName = pVariable.getColumnName();
		double sum = Double.NaN;

		if (dataRow instanceof IDataBook)
		{
			IDataBook dataBook = (IDataBook)dataRow;
			
			IDataRow dr;
			
			double val;

			// No fetchAll here: rows up to the selection are already loaded. With no selection
			// (-1) the loop does not run and NaN is returned.
			for (int i = 0; i <= dataBook.getSelectedRow(); i++)
			{
				dr = dataBook.getDataRow(i);
				
				if (pCondition == null || pCondition.isFulfilled(dr))
				{
					val = getDoubleValue(DataBookUtil.getValue(dr, columnName));
					
					if (val == val)
					{
						if (Double.isNaN(sum))
						{
							sum = val;
						}
						else
						{
							sum += val;
						}
					}
				}
			}
		}
		else
		{
			if (pCondition == null || pCondition.isFulfilled(dataRow))
			{
				return getDoubleValue(DataBookUtil.getValue(dataRow, columnName));
			}
		}
		
		return sum;
	}	
	
	public static double sumFromCurrent(final Var pVariable) throws ModelException
	{
		return sumFromCurrent(pVariable, null);
	}
	
	/**
	 * Remaining total from the selected row to the end, with NaN mapped to 0.
	 */
	public static double sumFromCurrent(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		double value = sumFromCurrentNull(pVariable, pCondition);
		if (Double.isNaN(value))
		{
			return 0d;
		}
		else
		{
			return value;
		}
	}
	
	public static double sumFromCurrentNull(final Var pVariable) throws ModelException
	{
		return sumFromCurrentNull(pVariable, null);
	}
	
	/**
	 * Fetches all rows and adds the selected row and every row after it. Example: with rows 5, 6,
	 * 7 and 8 and row 2 selected, the result is 7 + 8 = 15. Added to sumToCurrent's 18 this gives
	 * 33, which is the total of 26 plus the shared row 7 once more.
	 */
	public static double sumFromCurrentNull(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		String columnName = pVariable.getColumnName();
		double sum = Double.NaN;

		if (dataRow instanceof IDataBook)
		{
			IDataBook dataBook = (IDataBook)dataRow;
			dataBook.fetchAll();
			
			IDataRow dr;
			double val;

			// Starts at the selected row, inclusive, so the current row is counted by both
			// sumToCurrent and sumFromCurrent.
			for (int i = dataBook.getSelectedRow(), rowCount = dataBook.getRowCount();
				 i < rowCount; i++)
			{
				dr = dataBook.getDataRow(i);
				
				if (pCondition == null || pCondition.isFulfilled(dr))
				{
					val = getDoubleValue(DataBookUtil.getValue(dr, columnName));
					
					if (val == val)
					{
						if (Double.isNaN(sum))
						{
							sum = val;
						}
						else
						{
							sum += val;
						}
					}
				}
			}
		}
		else
		{
			if (pCondition == null || pCondition.isFulfilled(dataRow))
			{
				return getDoubleValue(DataBookUtil.getValue(dataRow, columnName));
			}
		}
		
		return sum;
	}
	
	public static double avg(final Var pVariable) throws ModelException
	{
		return avg(pVariable, null);
	}
	
	/**
	 * Mean with NaN mapped to 0, so a column with no numeric value averages to 0.
	 */
	public static double avg(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		double value = avgNull(pVariable, pCondition);
		if (Double.isNaN(value))
		{
			return 0d;
		}
		else
		{
			return value;
		}
	}
	
	public static double avgNull(final Var pVariable) throws ModelException
	{
		return avgNull(pVariable, null);
	}
	
	/**
	 * Null and non-numeric values are left out of both the sum and the count. Example: rows 2,
	 * null and 4 give 6 / 2 = 3, not 6 / 3 = 2.
	 */
	public static double avgNull(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		String columnName = pVariable.getColumnName();

		if (dataRow instanceof IDataBook)
		{
			IDataBook dataBook = (IDataBook)dataRow;
			dataBook.fetchAll();
			
			IDataRow dr;
			double sum = Double.NaN;
			double val;
			int count = 0;

			for (int i = 0, rowCount = dataBook.getRowCount(); i < rowCount; i++)
			{
				dr = dataBook.getDataRow(i);
				
				if (pCondition == null || pCondition.isFulfilled(dr))
				{
					val = getDoubleValue(DataBookUtil.getValue(dr, columnName));
					
					if (val == val)
					{
						if (Double.isNaN(sum))
						{
							sum = val;
						}
						else
						{
							sum += val;
						}
						
						count++;
					}
				}
			}
			
			// With count 0 the sum is still NaN, so the result is NaN rather than a division by
			// zero.
			return sum / count;
		}
		else
		{
			if (pCondition == null || pCondition.isFulfilled(dataRow))
			{
				return getDoubleValue(DataBookUtil.getValue(dataRow, columnName));
			}
		}

		// Reached only for a single row that the condition rejects.
		return Double.NaN;
	}
	
	public static double min(final Var pVariable) throws ModelException
	{
		return min(pVariable, null);
	}
	
	/**
	 * Smallest value with NaN mapped to 0; note that a real minimum of 0 looks the same as no
	 * value.
	 */
	public static double min(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		double value = minNull(pVariable, pCondition);
		if (Double.isNaN(value))
		{
			return 0d;
		}
		else
		{
			return value;
		}
	}
	
	public static double minNull(final Var pVariable) throws ModelException
	{
		return minNull(pVariable, null);
	}
	
	/**
	 * Returns the smallest qualifying numeric value across all fetched rows, or NaN if none
	 * qualifies. Example: for rows 4, null and -1 the minimum is first 4 and then -1.
	 */
	public static double minNull(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		String columnName = pVariable.getColumnName();
		
		double min = Double.NaN;

		if (dataRow instanceof IDataBook)
		{
			IDataBook dataBook = (IDataBook)dataRow;
			dataBook.fetchAll();
			
			IDataRow dr;
			double val;

			for (int i = 0, rowCount = dataBook.getRowCount(); i < rowCount; i++)
			{
				dr = dataBook.getDataRow(i);
				
				if (pCondition == null || pCondition.isFulfilled(dr))
				{
					val = getDoubleValue(DataBookUtil.getValue(dr, columnName));
					
					if (val == val)
					{
						// The first non-NaN value sets the minimum; after that only smaller values
						// replace it.
						if (Double.isNaN(min) || val < min)
						{
							min = val;
						}
					}
				}
			}
		}
		else
		{
			if (pCondition == null || pCondition.isFulfilled(dataRow))
			{
				return getDoubleValue(DataBookUtil.getValue(dataRow, columnName));
			}
		}

		return min;
	}
	
	public static double max(final Var pVariable) throws ModelException
	{
		return max(pVariable, null);
	}
	
	/**
	 * Largest value with NaN mapped to 0; a real maximum of 0 looks the same as no value.
	 */
	public static double max(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		double value = maxNull(pVariable, pCondition);
		if (Double.isNaN(value))
		{
			return 0d;
		}
		else
		{
			return value;
		}
	}
	public static double maxNull(final Var pVariable) throws ModelException
	{
		return maxNull(pVariable, null);
	}
	/**
	 * Mirror of minNull with the comparison reversed: it returns the largest qualifying numeric
	 * value or NaN. Example: for rows 4, null and 9 the result is 9.
	 */
	public static double maxNull(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		String columnName = pVariable.getColumnName();
		
		double max = Double.NaN;

		if (dataRow instanceof IDataBook)
		{
			IDataBook dataBook = (IDataBook)dataRow;
			dataBook.fetchAll();
			
			IDataRow dr;
			double val;

			for (int i = 0, rowCount = dataBook.getRowCount(); i < rowCount; i++)
			{
				dr = dataBook.getDataRow(i);
				
				if (pCondition == null || pCondition.isFulfilled(dr))
				{
					val = getDoubleValue(DataBookUtil.getValue(dr, columnName));
					
					if (val == val)
					{
						// The first non-NaN value sets the maximum; after that only larger values
						// replace it.
						if (Double.isNaN(max) || val > max)
						{
							max = val;
						}
					}
				}
			}
		}
		else
		{
			if (pCondition == null || pCondition.isFulfilled(dataRow))
			{
				return getDoubleValue(DataBookUtil.getValue(dataRow, columnName));
			}
		}

		return max;
	}
	
	public static double first(final Var pVariable) throws ModelException
	{
		return first(pVariable, null);
	}
	
	/**
	 * First value with NaN mapped to 0.
	 */
	public static double first(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		double value = firstNull(pVariable, pCondition);
		if (Double.isNaN(value))
		{
			return 0d;
		}
		else
		{
			return value;
		}
	}
	
	public static double firstNull(final Var pVariable) throws ModelException
	{
		return firstNull(pVariable, null);
	}
	
	/**
	 * Returns the value of the earliest qualifying row that holds a number; rows with a null or
	 * non-numeric value are passed over. Example: for rows null, 5 and 3 the result is 5.
	 */
	public static double firstNull(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		String columnName = pVariable.getColumnName();
		
		if (dataRow instanceof IDataBook)
		{
			IDataBook dataBook = (IDataBook)dataRow;
			double val;
			IDataRow dr;
			int i = 0;
			
			// Walks rows until getDataRow returns null, without fetching all rows first; returns
			// the first non-NaN match.
			dr = dataBook.getDataRow(i);
			
			while (dr != null)
			{
				if (pCondition == null || pCondition.isFulfilled(dr))
				{
					val = getDoubleValue(DataBookUtil.getValue(dr, columnName));
					
					if (val == val)
					{
						return val;
					}
				}
				
				i++;
				
				dr = dataBook.getDataRow(i);
			}
		}
		else
		{
			if (pCondition == null || pCondition.isFulfilled(dataRow))
			{
				return getDoubleValue(DataBookUtil.getValue(dataRow, columnName));
			}
		}
	
		return Double.NaN;
	}
	
	public static double last(final Var pVariable) throws ModelException
	{
		return last(pVariable, null);
	}
	
	/**
	 * Last value with NaN mapped to 0.
	 */
	public static double last(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		double value = lastNull(pVariable, pCondition);
		if (Double.isNaN(value))
		{
			return 0d;
		}
		else
		{
			return value;
		}
	}
	
	public static double lastNull(final Var pVariable) throws ModelException
	{
		return lastNull(pVariable, null);
	}
	
	/**
	 * Fetches all rows so that the row count is final, then searches from the end. Example: for
	 * rows 5, 3 and null the null is skipped and the result is 3.
	 */
	public static double lastNull(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		String columnName = pVariable.getColumnName();
		
		if (dataRow instanceof IDataBook)
		{
			IDataBook dataBook = (IDataBook)dataRow;
			dataBook.fetchAll();
			
			double val;
			IDataRow dr;
			
			// Walks backwards from the last row, so the first non-NaN match is the last one.
			for (int i = dataBook.getRowCount() - 1; i >= 0; i--)
			{
				dr = dataBook.getDataRow(i);
				
				if (pCondition == null || pCondition.isFulfilled(dr))
				{
					val = getDoubleValue(DataBookUtil.getValue(dataBook.getDataRow(i), columnName));
					
					if (val == val)
					{
						return val;
					}
				}
			}
		}
		else
		{
			if (pCondition == null || pCondition.isFulfilled(dataRow))
			{
				return getDoubleValue(DataBookUtil.getValue(dataRow, columnName));
			}
		}
	
		return Double.NaN;
	}
	
	/**
	 * Ignores the column and takes no condition. A single row always counts as 1, even when its
	 * value is null.
	 */
	public static double countAll(final Var pVariable) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		if (dataRow instanceof IDataBook)
		{
			IDataBook dataBook = (IDataBook)dataRow;
			dataBook.fetchAll();
			// Counts every row, including rows where the column is null.
			return dataBook.getRowCount();
		}
		else
		{
			return 1;
		}
	}
	
	public static double count(final Var pVariable) throws ModelException
	{
		return count(pVariable, null);
	}
	
	/**
	 * Counts the qualifying rows whose column value is not null. Example: for rows 1, null and "x"
	 * the result is 2. A single row gives 0 or 1. The result is a double so that it fits the other
	 * formula functions.
	 */
	public static double count(final Var pVariable, final ICondition pCondition) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		String columnName = pVariable.getColumnName();
		
		int count = 0;

		if (dataRow instanceof IDataBook)
		{
			IDataBook dataBook = (IDataBook)dataRow;
			dataBook.fetchAll();
			
			IDataRow dr;
			for (int i = 0, rowCount = dataBook.getRowCount(); i < rowCount; i++)
			{
				dr = dataBook.getDataRow(i);
				
				if (pCondition == null || pCondition.isFulfilled(dr))
				{
					// Unlike the other aggregates this tests the raw value for null, so a
					// non-numeric value is still counted.
					if (dr.getValue(columnName) != null)
					{
						count++;
					}
				}
			}
		}
		else
		{
			if (pCondition == null || pCondition.isFulfilled(dataRow))
			{
				if (dataRow.getValue(columnName) != null)
				{
					count++;
				}
			}
		}

		return count;
	}
	
	/**
	 * Value of the Var's column, with a missing value read as 0.
	 */
	public static double val(final Var pVariable) throws ModelException
	{
		double value = valNull(pVariable);
		if (Double.isNaN(value))
		{
			return 0d;
		}
		else
		{
			return value;
		}
	}
	
	/**
	 * Reads through IDataRow.getValue on the Var's row, not through DataBookUtil as the aggregates
	 * do. A string value is parsed and may throw.
	 */
	public static double valNull(final Var pVariable) throws ModelException
	{
		return valNull(pVariable.getDataRow().getValue(pVariable.getColumnName()));
	}
	
	/**
	 * Same conversion as valNull(Object), but null gives 0; unparsable strings still throw.
	 */
	public static double val(final Object pValue)
	{
		double value = valNull(pValue);
		if (Double.isNaN(value))
		{
			return 0d;
		}
		else
		{
			return value;
		}
	}
	
	/**
	 * Converts numbers and dates directly and parses every other type. Example: the string "1e3"
	 * parses as 1000.0, while "abc" throws NumberFormatException instead of giving NaN.
	 */
	public static double valNull(final Object pValue)
	{
		if (pValue == null)
		{
			return Double.NaN;
		}
		if (pValue instanceof Number)
		{
			return ((Number)pValue).doubleValue();
		}
		if (pValue instanceof Date)
		{
			return ((Date)pValue).getTime();
		}
		
		// Any other type is parsed from its string form; a string that is not a number throws
		// NumberFormatException.
		return new BigDecimal(pValue.toString()).doubleValue();
	}
	
	/**
	 * A data book with no selection also returns -1, so the caller cannot tell that case apart
	 * from a missing row.
	 */
	public static double row(final Var pVariable) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		

		if (dataRow == null)
		{
			// -1 means there is no row, 0 the only row of a single data row, otherwise the
			// selected index.
			return -1;
		}
		if (dataRow instanceof IDataBook)
		{
			IDataBook dataBook = (IDataBook)dataRow;
			
			return dataBook.getSelectedRow();
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Adds a possibly fractional number of years through DateUtil and returns the result as epoch
	 * milliseconds. Only NaN is filtered out: infinity reaches the cast and becomes Long.MAX_VALUE
	 * or Long.MIN_VALUE.
	 */
	public static double addYears(final double pDate, final double pYears) throws ModelException
	{
		// pDate == pDate is false only for NaN, which is passed through as NaN; the date is read
		// as epoch milliseconds.
		if (pDate == pDate)
		{
			return DateUtil.addYears(new Date((long)pDate), pYears).getTime();
		}
		
		return Double.NaN;
	}
	
	/**
	 * Same pattern as addYears, for months.
	 */
	public static double addMonths(double pDate, double pMonths) throws ModelException
	{
		if (pDate == pDate)
		{
			return DateUtil.addMonths(new Date((long)pDate), pMonths).getTime();
		}
		
		return Double.NaN;
	}	

	/**
	 * Same pattern as addYears, for days; a negative count moves the date backwards as far as
	 * DateUtil allows.
	 */
	public static double addDays(double pDate, double pDays) throws ModelException
	{
		if (pDate == pDate)
		{
			return DateUtil.addDays(new Date((long)pDate), pDays).getTime();
		}
		
		return Double.NaN;
	}
	
	/**
	 * Same pattern as addYears, for hours.
	 */
	public static double addHours(double pDate, double pHours) throws ModelException
	{
		if (pDate == pDate)
		{
			return DateUtil.addHours(new Date((long)pDate), pHours).getTime();
		}
		
		return Double.NaN;
	}	
	
	/**
	 * Same pattern as addYears, for minutes.
	 */
	public static double addMinutes(double pDate, double pMinutes) throws ModelException
	{
		if (pDate == pDate)
		{
			return DateUtil.addMinutes(new Date((long)pDate), pMinutes).getTime();
		}
		
		return Double.NaN;
	}	
	
	/**
	 * Same pattern as addYears, for seconds.
	 */
	public static double addSeconds(double pDate, double pSeconds) throws ModelException
	{
		if (pDate == pDate)
		{
			return DateUtil.addSeconds(new Date((long)pDate), pSeconds).getTime();
		}
		
		return Double.NaN;
	}		
	
	public static double yearsBetween(double pEndDate, double pBeginDate) throws ModelException
	{
		// NaN in either date gives NaN; the end date comes first and the begin date second.
		if (pEndDate == pEndDate && pBeginDate == pBeginDate)
		{
			return DateUtil.yearsBetween(new Date((long)pEndDate), new Date((long)pBeginDate));
		}
		
		return Double.NaN;
	}
	
	/**
	 * Same contract as yearsBetween, measured in months by DateUtil.
	 */
	public static double monthsBetween(double pEndDate, double pBeginDate) throws ModelException
	{
		if (pEndDate == pEndDate && pBeginDate == pBeginDate)
		{
			return DateUtil.monthsBetween(new Date((long)pEndDate), new Date((long)pBeginDate));
		}
		
		return Double.NaN;
	}

	/**
	 * Same contract as yearsBetween, measured in days.
	 */
	public static double daysBetween(double pEndDate, double pBeginDate) throws ModelException
	{
		if (pEndDate == pEndDate && pBeginDate == pBeginDate)
		{
			return DateUtil.daysBetween(new Date((long)pEndDate), new Date((long)pBeginDate));
		}
		
		return Double.NaN;
	}	
	
	/**
	 * Same contract as yearsBetween, measured in hours.
	 */
	public static double hoursBetween(double pEndDate, double pBeginDate) throws ModelException
	{
		if (pEndDate == pEndDate && pBeginDate == pBeginDate)
		{
			return DateUtil.hoursBetween(new Date((long)pEndDate), new Date((long)pBeginDate));
		}
		
		return Double.NaN;
	}	
	
	/**
	 * Same contract as yearsBetween, measured in minutes.
	 */
	public static double minutesBetween(double pEndDate, double pBeginDate) throws ModelException
	{
		if (pEndDate == pEndDate && pBeginDate == pBeginDate)
		{
			return DateUtil.minutesBetween(new Date((long)pEndDate), new Date((long)pBeginDate));
		}
		
		return Double.NaN;
	}	
	
	/**
	 * Same contract as yearsBetween, measured in seconds.
	 */
	public static double secondsBetween(double pEndDate, double pBeginDate) throws ModelException
	{
		if (pEndDate == pEndDate && pBeginDate == pBeginDate)
		{
			return DateUtil.secondsBetween(new Date((long)pEndDate), new Date((long)pBeginDate));
		}
		
		return Double.NaN;
	}	
	
	/**
	 * Lets DateUtil cut the date down to the start of its year and returns that point in epoch
	 * milliseconds; NaN passes through unchanged.
	 */
	public static double truncYear(final double pDate) throws ModelException
	{
		if (pDate == pDate)
		{
			return DateUtil.truncYear(new Date((long)pDate)).getTime();
		}
		
		return Double.NaN;
	}
	
	/**
	 * Like truncYear, but cut to the start of the month.
	 */
	public static double truncMonth(final double pDate) throws ModelException
	{
		if (pDate == pDate)
		{
			return DateUtil.truncMonth(new Date((long)pDate)).getTime();
		}
		
		return Double.NaN;
	}	

	/**
	 * Like truncYear, but cut to the start of the day.
	 */
	public static double truncDay(final double pDate) throws ModelException
	{
		if (pDate == pDate)
		{
			return DateUtil.truncDay(new Date((long)pDate)).getTime();
		}
		
		return Double.NaN;
	}	
	
	/**
	 * Like truncYear, but cut to the start of the hour.
	 */
	public static double truncHour(final double pDate) throws ModelException
	{
		if (pDate == pDate)
		{
			return DateUtil.truncHour(new Date((long)pDate)).getTime();
		}
		
		return Double.NaN;
	}	

	/**
	 * Like truncYear, but cut to the start of the minute.
	 */
	public static double truncMinute(final double pDate) throws ModelException
	{
		if (pDate == pDate)
		{
			return DateUtil.truncMinute(new Date((long)pDate)).getTime();
		}
		
		return Double.NaN;
	}	

	/**
	 * Like truncYear, but cut to the start of the second.
	 */
	public static double truncSecond(final double pDate) throws ModelException
	{
		if (pDate == pDate)
		{
			return DateUtil.truncSecond(new Date((long)pDate)).getTime();
		}
		
		return Double.NaN;
	}
	
	public static double now()
	{
		// The current time is returned as epoch milliseconds, the same form as the other date
		// values in this class.
		return DateUtil.getCurrentTimestamp().getTime();
	}
	
	
}
