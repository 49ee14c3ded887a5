/*
 * Walks a model condition tree recursively and builds an SQL where fragment. Each compared value
 * is appended to a shared parameter list in the same order as its ? placeholder appears in the
 * text. And, Or and Not become bracketed SQL operators. Each column comparison becomes a bracketed
 * test: the column name comes from DBAccess, and when meta data is known the value is first
 * converted to the column's type. Model like patterns are rewritten to SQL wildcards, and the
 * contains, starts with and ends with forms escape the value so that it matches literally.
 */
package com.obnodor.rad.persist.jdbc;

import java.util.List;

import jvx.rad.model.condition.And;
import jvx.rad.model.condition.CompareCondition;
import jvx.rad.model.condition.ContainsIgnoreCase;
import jvx.rad.model.condition.EndsWithIgnoreCase;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Greater;
import jvx.rad.model.condition.GreaterEquals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Less;
import jvx.rad.model.condition.LessEquals;
import jvx.rad.model.condition.Like;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.condition.LikeReverse;
import jvx.rad.model.condition.LikeReverseIgnoreCase;
import jvx.rad.model.condition.Not;
import jvx.rad.model.condition.OperatorCondition;
import jvx.rad.model.condition.Or;
import jvx.rad.model.condition.StartsWithIgnoreCase;

/**
 * The <code>ConditionTranslator</code> turns a model {@link ICondition} into an SQL condition whose values
 * are JDBC parameters (<code>?</code>). Like patterns use <code>*</code> for any text and <code>?</code>
 * for one character, as the model conditions do.
 */
final class ConditionTranslator
{
	/** the condition that is always true. */
	private static final String TRUE = "1 = 1";

	/** the condition that is always false. */
	private static final String FALSE = "1 = 0";

	/** the access (quoting). */
	private DBAccess access;

	/** the meta data of the columns, or <code>null</code>. */
	private ServerMetaData metaData;

	/**
	 * Creates a translator.
	 * 
	 * @param pAccess the access
	 * @param pMetaData the meta data of the columns, or <code>null</code>
	 */
	ConditionTranslator(DBAccess pAccess, ServerMetaData pMetaData)
	{
		access = pAccess;
		metaData = pMetaData;
	}

	/**
	 * Translates a condition.
	 * 
	 * @param pCondition the condition
	 * @param pParameters the list that gets the parameter values
	 * @return the SQL condition, in brackets
	 */
	String translate(ICondition pCondition, List<Object> pParameters)
	{
		if (pCondition instanceof OperatorCondition)
		{
			ICondition[] conditions = ((OperatorCondition)pCondition).getConditions();

			// Any operator condition that is not an Or joins its parts with AND.
			String operator = pCondition instanceof Or ? " OR " : " AND ";

			if (conditions == null || conditions.length == 0)
			{
				// An empty And yields the always true condition and an empty Or the always false
				// one, the neutral value of each operator; any other empty operator also yields
				// true.
				return pCondition instanceof And ? TRUE : (pCondition instanceof Or ? FALSE : TRUE);
			}

			StringBuilder sb = new StringBuilder("(");

			// Recursing left to right keeps the parameters in text order. Example with columns A,
			// B and C: And(Equals(A, 1), Or(Like(B, "x*"), Less(C, 5))) gives ((A = ?) AND ((B
			// LIKE ?) OR (C < ?))) with the parameters 1, "x%" and 5.
			for (int i = 0; i < conditions.length; i++)
			{
				if (i > 0)
				{
					sb.append(operator);
				}

				sb.append(translate(conditions[i], pParameters));
			}

			return sb.append(')').toString();
		}
		else if (pCondition instanceof Not)
		{
			// Compare and operator conditions come back bracketed, so NOT applies to the whole
			// inner condition.
			return "NOT " + translate(((Not)pCondition).getCondition(), pParameters);
		}
		else if (pCondition instanceof CompareCondition)
		{
			return translateCompare((CompareCondition)pCondition, pParameters);
		}
		else if (pCondition == null)
		{
			// A null condition restricts nothing.
			return TRUE;
		}

		throw new IllegalArgumentException("Condition can not be used in SQL: " + pCondition);
	}

	/**
	 * Translates a comparison of a column with a value.
	 * 
	 * @param pCondition the comparison
	 * @param pParameters the list that gets the parameter values
	 * @return the SQL condition
	 */
	private String translateCompare(CompareCondition pCondition, List<Object> pParameters)
	{
		Object value = pCondition.getValue();

		// When the condition ignores null, a missing value drops the test entirely instead of
		// searching for nulls.
		if (value == null && pCondition.isIgnoreNull())
		{
			return TRUE;
		}

		String column = access.getColumnSql(metaData, pCondition.getColumnName());

		// The conversion runs before the null checks below and never turns a non-null value into
		// null.
		value = convertToColumnType(pCondition.getColumnName(), value);

		if (pCondition instanceof Equals)
		{
			if (value == null)
			{
				// SQL equality with NULL is never true, so equality with null is written as IS
				// NULL and adds no parameter.
				return "(" + column + " IS NULL)";
			}

			pParameters.add(value);

			return "(" + column + " = ?)";
		}

		if (value == null)
		{
			// Ordering and like tests against null can never match, so they become a false test
			// without a parameter.
			return "(" + FALSE + ")";
		}

		// Only the four ordering comparisons keep the column in its own type; every other test
		// below works on text, so a non-text column is cast first.
		if (!(pCondition instanceof Greater || pCondition instanceof GreaterEquals || pCondition instanceof Less || pCondition instanceof LessEquals))
		{
			// like conditions compare texts
			column = toTextColumn(pCondition.getColumnName(), column);
		}

		if (pCondition instanceof GreaterEquals)
		{
			pParameters.add(value);
			return "(" + column + " >= ?)";
		}
		else if (pCondition instanceof Greater)
		{
			pParameters.add(value);
			return "(" + column + " > ?)";
		}
		else if (pCondition instanceof LessEquals)
		{
			pParameters.add(value);
			return "(" + column + " <= ?)";
		}
		else if (pCondition instanceof Less)
		{
			pParameters.add(value);
			return "(" + column + " < ?)";
		}
		else if (pCondition instanceof LikeIgnoreCase)
		{
			// Both sides are upper-cased, so the pattern ab* becomes AB% and also matches abc in
			// any case.
			pParameters.add(toSqlPattern(value.toString()).toUpperCase());
			return "(UPPER(" + column + ") LIKE ?)";
		}
		else if (pCondition instanceof Like)
		{
			pParameters.add(toSqlPattern(value.toString()));
			return "(" + column + " LIKE ?)";
		}
		else if (pCondition instanceof LikeReverseIgnoreCase)
		{
			pParameters.add(value.toString().toUpperCase());
			// Here the column holds the pattern and the value is the text tested against it; the
			// column's * and ? are rewritten in SQL so that stored model patterns work.
			return "(? LIKE UPPER(" + sqlPatternOfColumn(column) + "))";
		}
		else if (pCondition instanceof LikeReverse)
		{
			pParameters.add(value.toString());
			return "(? LIKE " + sqlPatternOfColumn(column) + ")";
		}
		else if (pCondition instanceof ContainsIgnoreCase)
		{
			// The value is escaped before the wildcards are added, so a search for 50% matches
			// only that literal text: it becomes %50\%%, and the ESCAPE clause names the
			// backslash.
			pParameters.add("%" + escapeLike(value.toString()).toUpperCase() + "%");
			return "(UPPER(" + column + ") LIKE ? ESCAPE '\\')";
		}
		else if (pCondition instanceof StartsWithIgnoreCase)
		{
			pParameters.add(escapeLike(value.toString()).toUpperCase() + "%");
			return "(UPPER(" + column + ") LIKE ? ESCAPE '\\')";
		}
		else if (pCondition instanceof EndsWithIgnoreCase)
		{
			pParameters.add("%" + escapeLike(value.toString()).toUpperCase());
			return "(UPPER(" + column + ") LIKE ? ESCAPE '\\')";
		}

		// Any other compare type has no SQL form here and raises an error instead of being
		// dropped.
		throw new IllegalArgumentException("Condition can not be used in SQL: " + pCondition);
	}

	/**
	 * Converts a value into the type of its column, where the database would not compare them: texts for
	 * number columns become numbers, numbers for text columns become texts.
	 * 
	 * @param pColumnName the column name
	 * @param pValue the value
	 * @return the value to compare with
	 */
	private Object convertToColumnType(String pColumnName, Object pValue)
	{
		// Without meta data, or for a null value, the value passes through unchanged.
		if (metaData == null || pValue == null)
		{
			return pValue;
		}

		ServerColumnMetaData column = metaData.getServerColumnMetaData(pColumnName);

		if (column == null)
		{
			return pValue;
		}

		switch (column.getTypeIdentifier())
		{
			case java.sql.Types.TINYINT:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.BIGINT:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.REAL:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
				if (pValue instanceof String)
				{
					try
					{
						// Example: the text " 42 " compared with an INTEGER column becomes
						// BigDecimal 42 after trimming; text that is no number, such as "abc",
						// stays text.
						return new java.math.BigDecimal(((String)pValue).trim());
					}
					catch (NumberFormatException nfe)
					{
						return pValue;
					}
				}
				return pValue;
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.NCHAR:
			case java.sql.Types.NVARCHAR:
			case java.sql.Types.CLOB:
				if (pValue instanceof Number)
				{
					// toPlainString avoids exponent notation, so BigDecimal 1E+3 is compared as
					// "1000" rather than "1E+3".
					return pValue instanceof java.math.BigDecimal ? ((java.math.BigDecimal)pValue).toPlainString() : pValue.toString();
				}
				return pValue;
			default:
				return pValue;
		}
	}

	/**
	 * Gets the SQL of a column as text: text columns as they are, other columns converted.
	 * 
	 * @param pColumnName the column name
	 * @param pColumnSql the SQL of the column
	 * @return the SQL of the column as text
	 */
	private String toTextColumn(String pColumnName, String pColumnSql)
	{
		// Without meta data for the column its type is unknown, and the SQL is used as it is.
		ServerColumnMetaData column = metaData == null ? null : metaData.getServerColumnMetaData(pColumnName);

		if (column == null)
		{
			return pColumnSql;
		}

		switch (column.getTypeIdentifier())
		{
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.NCHAR:
			case java.sql.Types.NVARCHAR:
			case java.sql.Types.LONGNVARCHAR:
			case java.sql.Types.CLOB:
			case java.sql.Types.NCLOB:
				return pColumnSql;
			default:
				// Any other type is cast to VARCHAR(4000), so like tests on numbers or dates
				// compare their text form.
				return "CAST(" + pColumnSql + " AS VARCHAR(4000))";
		}
	}

	/**
	 * Converts a model like pattern (<code>*</code>, <code>?</code>) into an SQL pattern.
	 * 
	 * @param pPattern the model pattern
	 * @return the SQL pattern
	 */
	private static String toSqlPattern(String pPattern)
	{
		// Example: a*b? becomes a%b_. Every other character, including SQL's own % and _, is
		// copied unchanged and keeps its wildcard meaning.
		StringBuilder sb = new StringBuilder(pPattern.length());

		for (int i = 0; i < pPattern.length(); i++)
		{
			char ch = pPattern.charAt(i);

			if (ch == '*')
			{
				sb.append('%');
			}
			else if (ch == '?')
			{
				sb.append('_');
			}
			else
			{
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	/**
	 * Gets the SQL expression that converts a column holding model like patterns into SQL patterns.
	 * 
	 * @param pColumn the column
	 * @return the expression
	 */
	private static String sqlPatternOfColumn(String pColumn)
	{
		// The same rewrite as toSqlPattern, done by the database on each stored pattern.
		return "REPLACE(REPLACE(" + pColumn + ", '*', '%'), '?', '_')";
	}

	/**
	 * Escapes the like wild cards <code>%</code> and <code>_</code> (and the escape character
	 * <code>\</code>) in a value that is meant literally.
	 * 
	 * @param pValue the value
	 * @return the escaped value, for <code>LIKE ? ESCAPE '\'</code>
	 */
	private static String escapeLike(String pValue)
	{
		StringBuilder sb = new StringBuilder(pValue.length());

		for (int i = 0; i < pValue.length(); i++)
		{
			char ch = pValue.charAt(i);

			// The backslash is escaped as well, so that a\b becomes a\\b and a_b becomes a\_b, and
			// both match literally.
			if (ch == '\\' || ch == '%' || ch == '_')
			{
				sb.append('\\');
			}

			sb.append(ch);
		}

		return sb.toString();
	}
}
