/*
 * Collects helpers shared by action parameters. mergeImports keeps the IMPORTS column of an action
 * row as a comma-separated list without duplicates. getSourceFromScript turns user text into Java
 * source for the parameter class: bracketed text is passed through, text values are quoted and
 * escaped, boolean and numeric text is wrapped, and anything else is returned as is.
 * getCastForParamClass builds a simple-name cast that relies on the class being imported.
 */
package com.obnodor.visionx.action;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;

/**
 * The {@link AbstractParameter} is the base of action parameters. It keeps the imports of the
 * action row (column <code>IMPORTS</code>, comma separated) and converts values to source code
 * for the parameter class.
 */
public abstract class AbstractParameter implements IParameter
{
	/** the column with the imports of an action row. */
	private static final String COLUMN_IMPORTS = "IMPORTS";
	
	/**
	 * Adds imports to the imports of an action row. Imports that are already there are not added
	 * again.
	 * 
	 * @param pDataRow the action row
	 * @param pImports the imports (class names or packages with <code>.*</code>)
	 * @throws ModelException if the row can not be changed
	 */
	protected void mergeImports(IDataRow pDataRow, String... pImports) throws ModelException
	{
		List<String> liImports = new ArrayList<String>();
		
		String sCurrent = pDataRow.getValueAsString(COLUMN_IMPORTS);
		
		// Existing entries are trimmed and deduplicated, but this cleanup is only saved if a new
		// import is added too.
		if (sCurrent != null)
		{
			for (String sImport : sCurrent.split(","))
			{
				sImport = sImport.trim();
				
				if (sImport.length() > 0 && !liImports.contains(sImport))
				{
					liImports.add(sImport);
				}
			}
		}
		
		boolean bChanged = false;
		
		if (pImports != null)
		{
			for (String sImport : pImports)
			{
				if (sImport != null)
				{
					// '$' becomes '.', so a nested class name such as "a.B$C" is stored in import
					// form "a.B.C".
					String sName = sImport.trim().replace('$', '.');
					
					// "java.lang." is 10 characters, so classes directly in java.lang are skipped
					// ("java.lang.String") while subpackages are kept
					// ("java.lang.reflect.Method").
					if (sName.length() > 0 && !(sName.startsWith("java.lang.") && sName.indexOf('.', 10) < 0) && !liImports.contains(sName))
					{
						liImports.add(sName);
						
						bChanged = true;
					}
				}
			}
		}
		
		// The row is only written when something was added, so an unchanged row is never modified.
		if (bChanged)
		{
			pDataRow.setValue(COLUMN_IMPORTS, String.join(",", liImports));
		}
	}
	
	/**
	 * Gets the cast for a parameter class, that is put in front of a source that returns
	 * <code>Object</code>, e.g. <code>(String)</code>.
	 * 
	 * @param pClass the parameter class
	 * @return the cast, or an empty string for <code>Object</code> and <code>null</code>
	 */
	public static String getCastForParamClass(Class<?> pClass)
	{
		if (pClass == null || pClass == Object.class)
		{
			return "";
		}
		
		// Only the simple name is used, so the class must be imported where the source is used.
		return "(" + pClass.getSimpleName() + ")";
	}
	
	/**
	 * Converts a text that the user entered for a parameter into source code for the parameter
	 * class. Text in square brackets is source code already.
	 * 
	 * @param pScript the entered text
	 * @param pClass the parameter class
	 * @return the source code
	 */
	public static String getSourceFromScript(String pScript, Class<?> pClass)
	{
		if (pScript == null)
		{
			// A null script gives a typed null, e.g. "(String)null"; for Object or null it is
			// plain "null".
			return getCastForParamClass(pClass) + "null";
		}
		
		String sScript = pScript.trim();
		
		// Bracketed text is raw source with the brackets removed: "[getName()]" becomes
		// "getName()".
		if (sScript.startsWith("[") && sScript.endsWith("]"))
		{
			return sScript.substring(1, sScript.length() - 1);
		}
		
		if (pClass == null || pClass == String.class || pClass == Object.class || pClass == CharSequence.class)
		{
			// The untrimmed text is escaped, so surrounding spaces are kept, and a"b becomes
			// "a\"b" in source.
			return "\"" + pScript.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
		}
		
		if (pClass == Boolean.class || pClass == boolean.class)
		{
			// The match ignores case: "True" becomes "Boolean.TRUE". Any other text is taken as
			// source.
			if ("true".equalsIgnoreCase(sScript) || "false".equalsIgnoreCase(sScript))
			{
				return "Boolean." + sScript.toUpperCase();
			}
			
			return sScript;
		}
		
		// Primitive number classes like int.class fail this check and reach the final return,
		// which passes the text through.
		if (Number.class.isAssignableFrom(pClass))
		{
			try
			{
				// Parsing only validates the text; text that is not a number is caught below and
				// returned as source.
				BigDecimal bd = new BigDecimal(sScript);
				
				if (pClass == BigDecimal.class || pClass == Number.class)
				{
					return "new BigDecimal(\"" + bd.toPlainString() + "\")";
				}
				else if (pClass == BigInteger.class)
				{
					// The fraction is dropped: "2.7" becomes new BigInteger("2").
					return "new BigInteger(\"" + bd.toBigInteger() + "\")";
				}
				
				else if (pClass == Short.class || pClass == Byte.class || pClass == Float.class)
				{
					// These get a primitive cast so the literal fits: "5" for Short becomes
					// "Short.valueOf((short)5)".
					return pClass.getSimpleName() + ".valueOf((" + pClass.getSimpleName().toLowerCase() + ")" + sScript + ")";
				}
				
				// Other number classes get the text directly, e.g. "Integer.valueOf(5)" for
				// Integer.
				return pClass.getSimpleName() + ".valueOf(" + sScript + ")";
			}
			catch (NumberFormatException nfe)
			{
				return sScript;
			}
		}
		
		return sScript;
	}
	
}	// AbstractParameter
