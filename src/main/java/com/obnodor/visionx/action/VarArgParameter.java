/*
 * Splits a parameter list into single parameters with one pass over the characters. A shared depth
 * counter tracks all bracket kinds together, and a quote tracker covers string and char literals.
 * A comma splits only at depth zero outside a literal. Each piece is normalized by addParameter.
 */
package com.obnodor.visionx.action;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link VarArgParameter} offers the splitting of a parameter list of a method signature.
 */
public final class VarArgParameter
{
	/**
	 * Invisible constructor, because the {@link VarArgParameter} is a utility class.
	 */
	private VarArgParameter()
	{
	}
	
	/**
	 * Splits a parameter list (e.g. <code>String pName, Map&lt;String, Object&gt; pValues</code>)
	 * into the single parameters. Commas inside type arguments don't split; every parameter is
	 * trimmed and its inner white space is reduced to single spaces.
	 * 
	 * @param pParameters the parameter list, may be <code>null</code>
	 * @return the parameters, e.g. <code>String pName</code> and
	 *         <code>Map&lt;String, Object&gt; pValues</code>
	 */
	public static List<String> splitParameter(String pParameters)
	{
		List<String> liParams = new ArrayList<String>();
		
		if (pParameters == null)
		{
			return liParams;
		}
		
		// All bracket kinds share one counter, so "<" opened and ")" closed still balance;
		// unbalanced input can leave the depth nonzero and stop later commas from splitting.
		int iDepth = 0;
		
		// the quote of the string or char literal that is open, or 0
		char chQuote = 0;
		
		StringBuilder sbParam = new StringBuilder();
		
		for (int i = 0; i < pParameters.length(); i++)
		{
			char ch = pParameters.charAt(i);
			
			if (chQuote != 0)
			{
				// commas in literals don't split (parameters may be source expressions)
				if (ch == '\\' && i + 1 < pParameters.length())
				{
					// The backslash is appended here and the escaped character is appended below,
					// so an escaped quote does not end the literal.
					sbParam.append(ch);
					
					ch = pParameters.charAt(++i);
				}
				else if (ch == chQuote)
				{
					chQuote = 0;
				}
			}
			else if (ch == '"' || ch == '\'')
			{
				chQuote = ch;
			}
			else if (ch == '<' || ch == '(' || ch == '[' || ch == '{')
			{
				iDepth++;
			}
			else if (ch == '>' || ch == ')' || ch == ']' || ch == '}')
			{
				iDepth--;
			}
			
			// For "Map<String, Object> pValues, int i", only the second comma is at depth zero, so
			// this gives two parameters.
			if (ch == ',' && iDepth == 0 && chQuote == 0)
			{
				addParameter(liParams, sbParam.toString());
				
				sbParam.setLength(0);
			}
			else
			{
				sbParam.append(ch);
			}
		}
		
		// The last parameter has no closing comma and is added here. A trailing comma leaves empty
		// text, which addParameter drops.
		addParameter(liParams, sbParam.toString());
		
		return liParams;
	}
	
	/**
	 * Adds a normalized parameter, if it is not empty.
	 * 
	 * @param pParams the list
	 * @param pParam the parameter text
	 */
	private static void addParameter(List<String> pParams, String pParam)
	{
		// Whitespace is collapsed, then spaces inside angle brackets are dropped: "Map< String ,
		// Object > p" becomes "Map<String , Object> p".
		String sParam = pParam.trim().replaceAll("\\s+", " ").replace("< ", "<").replace(" >", ">");
		
		if (sParam.length() > 0)
		{
			pParams.add(sParam);
		}
	}
	
}	// VarArgParameter
