/*
 * Builds conditions for rows and full text searches, and takes apart existing conditions. The
 * equals and full text builders combine per-column conditions under And (and Or for the words),
 * reading values from a row or column settings from the book's row definition. The reading helpers
 * walk And trees to collect Equals values, and findAndCreateReducedCondition removes compare
 * conditions of given columns while rebuilding the tree around what is left.
 */
package com.obnodor.rad.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.CompareCondition;
import jvx.rad.model.condition.ContainsIgnoreCase;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Or;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.ui.ITableControl;

/**
 * Helpers that create filter conditions and read values out of them.
 */
public final class Filter
{
	/**
	 * No instances.
	 */
	private Filter()
	{
	}

	/**
	 * Creates a condition that finds rows with the current values of columns of a row; null values are compared too.
	 * 
	 * @param pDataRow the row
	 * @param pColumnNames the column names
	 * @return the condition
	 * @throws ModelException if a column does not exist
	 */
	public static ICondition createEqualsFilter(IDataRow pDataRow, String[] pColumnNames) throws ModelException
	{
		// Passing false means a null value still yields an Equals condition on that column.
		return createEqualsFilter(pDataRow, pColumnNames, false);
	}

	/**
	 * Creates a condition that finds rows with the current values of columns of a row.
	 * 
	 * @param pDataRow the row
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @param pIgnoreNull <code>true</code> to skip columns whose value is null
	 * @return the condition
	 * @throws ModelException if a column does not exist
	 */
	public static ICondition createEqualsFilter(IDataRow pDataRow, String[] pColumnNames, boolean pIgnoreNull) throws ModelException
	{
		String[] columns = pColumnNames == null ? pDataRow.getRowDefinition().getColumnNames() : pColumnNames;
		// values[i] belongs to columns[i]; the loop below relies on this pairing.
		Object[] values = pDataRow.getValues(columns);
		
		And and = new And();
		
		for (int i = 0; i < columns.length; i++)
		{
			// Every column adds one Equals, so all of them must match; an empty column list leaves
			// an And with no sub-conditions.
			and.and(new Equals(columns[i], values[i], pIgnoreNull));
		}
		
		return and;
	}

	/**
	 * Creates a full text filter: every word of the search text has to be contained (ignoring case) in one of the
	 * columns.
	 * 
	 * @param pDataBook the data book
	 * @param pSearchString the search text
	 * @param pColumnNames the searched columns; <code>null</code> or empty for the filterable columns of the table view
	 * @return the condition, or <code>null</code> for an empty search text
	 */
	public static ICondition createFullTextFilter(IDataBook pDataBook, String pSearchString, String[] pColumnNames)
	{
		// Blank text gives no condition at all rather than an empty And.
		if (pSearchString == null || pSearchString.trim().length() == 0)
		{
			return null;
		}
		
		String[] columns = getFilterableColumnNames(pDataBook, pColumnNames);
		And and = new And();
		
		// Words are split on runs of whitespace: "foo  Bar" yields (c1 contains foo OR c2 contains
		// foo) AND (c1 contains Bar OR c2 contains Bar).
		for (String sWord : pSearchString.trim().split("\\s+"))
		{
			Or or = new Or();
			
			for (String sColumn : columns)
			{
				or.or(new ContainsIgnoreCase(sColumn, sWord));
			}
			
			and.and(or);
		}
		
		return and;
	}

	/**
	 * Gets the columns that take part in full text filters: the given columns (or the columns of the table view) that
	 * are filterable and not binary.
	 * 
	 * @param pDataBook the data book
	 * @param pColumnNames the columns, <code>null</code> or empty for the table view
	 * @return the filterable columns
	 */
	public static String[] getFilterableColumnNames(IDataBook pDataBook, String[] pColumnNames)
	{
		IRowDefinition rowdef = pDataBook.getRowDefinition();
		// An empty array is treated like null, so the columns of the table view are used.
		String[] columns = pColumnNames == null || pColumnNames.length == 0 ? rowdef.getColumnView(ITableControl.class).getColumnNames() : pColumnNames;
		
		List<String> result = new ArrayList<String>();
		
		for (String sColumn : columns)
		{
			int index = rowdef.getColumnDefinitionIndex(sColumn);
			
			// Column names that the row definition doesn't know are dropped silently instead of
			// throwing.
			if (index >= 0)
			{
				ColumnDefinition coldef = rowdef.getColumnDefinition(index);
				
				// Binary columns are left out even when they are marked filterable.
				if (coldef.isFilterable() && !(coldef.getDataType() instanceof BinaryDataType))
				{
					result.add(sColumn);
				}
			}
		}
		
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Gets the values of the Equals conditions that have to be fulfilled (in the condition itself or in its And
	 * conditions), by column name.
	 * 
	 * @param pCondition the condition
	 * @return the values by column name
	 */
	public static Map<String, Object> getEqualsValues(ICondition pCondition)
	{
		// A LinkedHashMap keeps the columns in the order they appear in the condition tree.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		
		collectEquals(pCondition, result);
		
		return result;
	}

	/**
	 * Collects the Equals values of a condition and its And conditions.
	 * 
	 * @param pCondition the condition
	 * @param pResult the values by column name
	 */
	private static void collectEquals(ICondition pCondition, Map<String, Object> pResult)
	{
		if (pCondition instanceof Equals)
		{
			Equals equals = (Equals)pCondition;
			
			// If one column has several Equals conditions, the last one visited wins.
			pResult.put(equals.getColumnName(), equals.getValue());
		}
		else if (pCondition instanceof And)
		{
			for (ICondition sub : ((And)pCondition).getConditions())
			{
				collectEquals(sub, pResult);
			}
		}
	}

	/**
	 * Gets the value of the Equals condition of a column.
	 * 
	 * @param pCondition the condition
	 * @param pColumnName the column name
	 * @return the value, or <code>null</code>
	 */
	public static Object getEqualsValue(ICondition pCondition, String pColumnName)
	{
		// Returns null both when the column has no Equals condition and when its Equals value is
		// null.
		return getEqualsValues(pCondition).get(pColumnName);
	}

	/**
	 * Takes the compare conditions of some columns out of a condition: they are put into a map, and the condition
	 * without them is returned.
	 * 
	 * @param pCondition the condition
	 * @param pColumnNames the columns whose conditions are taken out
	 * @param pFoundConditions gets the conditions taken out, by column name
	 * @param pIncludeOr <code>true</code> to take them out of Or conditions too
	 * @return the reduced condition, or <code>null</code> if nothing is left
	 */
	public static ICondition findAndCreateReducedCondition(ICondition pCondition, Set<String> pColumnNames, 
			                                                Map<String, ICondition> pFoundConditions, boolean pIncludeOr)
	{
		if (pCondition == null)
		{
			return null;
		}
		
		// Reduction example: And(A=1, Or(B=2, C=3)) with columns {A, B} and pIncludeOr false gives
		// the Or unchanged and A in the map; with pIncludeOr true B is taken out too and the
		// result is just C=3.
		if (pCondition instanceof CompareCondition)
		{
			CompareCondition compare = (CompareCondition)pCondition;
			
			if (pColumnNames.contains(compare.getColumnName()))
			{
				// A second compare condition on the same column replaces the first in the map.
				pFoundConditions.put(compare.getColumnName(), compare);
				return null;
			}
			
			return pCondition;
		}
		
		if (pCondition instanceof And || (pIncludeOr && pCondition instanceof Or))
		{
			List<ICondition> rest = new ArrayList<ICondition>();
			
			for (ICondition sub : pCondition instanceof And ? ((And)pCondition).getConditions() : ((Or)pCondition).getConditions())
			{
				ICondition reduced = findAndCreateReducedCondition(sub, pColumnNames, pFoundConditions, pIncludeOr);
				
				if (reduced != null)
				{
					rest.add(reduced);
				}
			}
			
			// All sub-conditions taken out means this And or Or disappears too, so null travels up
			// to the parent.
			if (rest.isEmpty())
			{
				return null;
			}
			// One remaining sub-condition is returned by itself instead of being wrapped.
			if (rest.size() == 1)
			{
				return rest.get(0);
			}
			
			ICondition[] conds = rest.toArray(new ICondition[rest.size()]);
			
			// The rebuilt condition keeps the kind of the original node; the original object is
			// not changed.
			return pCondition instanceof And ? new And(conds) : new Or(conds);
		}
		
		// Any other condition, including Or when pIncludeOr is false, is kept whole even if it
		// holds compare conditions of the given columns.
		return pCondition;
	}

}	// Filter
