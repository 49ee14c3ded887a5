/*
 * Resolves the text of a template tag to a value. get parses the text into a Tag (an optional loop
 * Name before '!', and a Key with column, type and parameter). It then either walks the named loop
 * from getNodes to the requested record and asks that node, or reads the column through the
 * subclass's getValue and passes it through format. format turns a raw value into text or into an
 * Element (CheckBox, ListOfValues, Hyperlink) that the workers render, and a null result becomes
 * the configured null value.
 */
package com.obnodor.report;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

/**
 * The {@link AbstractNode} is the base of the data nodes of reports. It interprets the tags of a
 * template: a tag is <code>[loop(record)!COLUMN(TYPE=PARAMETER)]</code>, where the loop prefix
 * addresses a record of a child loop and the type formats the value of the column:
 * <ul>
 *   <li><code>DATE=pattern</code>: the date as text, e.g. <code>[BIRTHDAY(DATE=dd.MM.yyyy)]</code></li>
 *   <li><code>NUMBER=pattern</code>: the number as text, e.g. <code>[PRICE(NUMBER=#,##0.00)]</code></li>
 *   <li><code>CHECKBOX=selected;deselected</code>: a {@link CheckBox}, e.g. <code>[DONE(CHECKBOX)]</code></li>
 *   <li><code>LIST=allowed values</code>: a {@link ListOfValues}</li>
 *   <li><code>LINK=url</code>: a {@link Hyperlink}</li>
 * </ul>
 */
public abstract class AbstractNode implements INode
{
	/** the logger. */
	private ILogger logger;
	
	/** the value of tags whose column has no value. */
	private Object nullValue;
	
	/**
	 * Gets the value of a column of this node.
	 * 
	 * @param pName the column name
	 * @return the value or <code>null</code>
	 */
	protected abstract Object getValue(String pName);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object get(String pKey)
	{
		// Example: 'ORDERS(2)!AMOUNT(NUMBER=0.00)' gives loop ORDERS, record 2, and key AMOUNT
		// with type NUMBER and parameter 0.00.
		Tag tag = new Tag(pKey);
		
		Name name = tag.getName();
		
		// getNodes returns null when no loop has that name, so a loop prefix that names no loop
		// falls through to this node's own columns.
		Enumeration<INode> en = name.getName() == null ? null : getNodes(name.getName());
		
		if (en != null)
		{
			// Records count from 1; without an identifier the first record is taken.
			int iRecord = name.getRecordIdentifier() == null ? 1 : Integer.parseInt(name.getRecordIdentifier());
			
			// Enumerating moves the child's row, so the loop stops as soon as the record is
			// reached and leaves the child on it; fewer rows than the record number give null, not
			// the null value.
			for (int i = 1; en.hasMoreElements(); i++)
			{
				INode node = en.nextElement();
				
				if (i == iRecord)
				{
					// The key is rebuilt as text, with its type upper-cased, and resolved by the
					// child, so a nested tag may again carry its own loop prefix and format.
					return node.get(tag.getKey().toString());
				}
			}
			
			return null;
		}
		else if (name.getRecordIdentifier() != null)
		{
			// A record identifier without a matching loop yields null.
			return null;
		}
		
		// a tag without loop name, or whose name is no loop, is a value of this node (e.g. a tag of
		// a form, named by the form's data book)
		Key key = tag.getKey();
		
		Object oValue = format(key, getValue(key.getName()));
		
		// Elements returned by format are never null, so CHECKBOX and LIST tags never get the null
		// value.
		return oValue == null ? nullValue : oValue;
	}
	
	/**
	 * Sets the value that tags get whose column has no value (e.g. <code>""</code> instead of a
	 * highlighted tag).
	 * 
	 * @param pNullValue the value for <code>null</code>
	 */
	public void setNullValue(Object pNullValue)
	{
		nullValue = pNullValue;
	}
	
	/**
	 * Formats a value for a tag.
	 * 
	 * @param pKey the key of the tag
	 * @param pValue the value of the column
	 * @return the value for the report
	 */
	protected Object format(Key pKey, Object pValue)
	{
		String sType = pKey.getType();
		
		if (sType == null)
		{
			return pValue;
		}
		
		switch (sType)
		{
			case "DATE":
				if (pValue instanceof Date)
				{
					// Without a parameter, dates use dd.MM.yyyy; values that are not Dates are
					// returned unformatted.
					return new SimpleDateFormat(pKey.getParameter() == null ? "dd.MM.yyyy" : pKey.getParameter()).format((Date)pValue);
				}
				return pValue;
			case "NUMBER":
				if (pValue instanceof Number)
				{
					// Other Number types go through their text into a BigDecimal, so DecimalFormat
					// formats the digits as printed; e.g. Double 1234.5 with '#,##0.00' gives
					// 1,234.50 in an English locale.
					Object oNumber = pValue instanceof BigDecimal ? pValue : new BigDecimal(pValue.toString());
					
					// Without a pattern, the number's own toString is used.
					return pKey.getParameter() == null ? pValue.toString() : new DecimalFormat(pKey.getParameter()).format(oNumber);
				}
				return pValue;
			case "CHECKBOX":
				// A check box is returned even for a null value; toText then yields null through
				// getSelection.
				CheckBox cbx = new CheckBox(pKey.getParameter());
				cbx.setValue(pValue);
				return cbx;
			case "LIST":
				return new ListOfValues(pKey.getParameter(), pValue);
			case "LINK":
			case "HYPERLINK":
				// A null value gives no link, so the tag falls back to the null value.
				if (pValue == null)
				{
					return null;
				}
				String sText = pValue.toString();
				// Every '{0}' in the parameter is replaced by the value's text; e.g. parameter
				// 'page?id={0}' with value 42 gives url 'page?id=42' and text '42'. Without a
				// parameter the text is also the url.
				String sUrl = pKey.getParameter() == null ? sText : pKey.getParameter().replace("{0}", sText);
				return new Hyperlink(sText, sUrl, false);
			default:
				// Unknown types leave the value as it is.
				return pValue;
		}
	}
	
	/**
	 * Gets the logger.
	 * 
	 * @return the logger
	 */
	private ILogger getLogger()
	{
		if (logger == null)
		{
			// The logger is named after the runtime subclass.
			logger = LoggerFactory.getInstance(getClass());
		}
		
		return logger;
	}
	
	/**
	 * Logs debug information.
	 * 
	 * @param pInfo the information
	 */
	protected void debug(Object... pInfo)
	{
		getLogger().debug(pInfo);
	}
	
	/**
	 * Logs information.
	 * 
	 * @param pInfo the information
	 */
	protected void info(Object... pInfo)
	{
		getLogger().info(pInfo);
	}
	
	/**
	 * Logs errors.
	 * 
	 * @param pInfo the information
	 */
	protected void error(Object... pInfo)
	{
		getLogger().error(pInfo);
	}
	
	//****************************************************************************************
	// Subclass definition
	//****************************************************************************************
	
	/**
	 * The {@link Name} of a loop, with an optional record identifier: <code>ORDERS(2)</code> is the
	 * second record of the loop <code>ORDERS</code>.
	 */
	public static class Name
	{
		/** the loop name. */
		private final String name;
		
		/** the record identifier. */
		private final String recordIdentifier;
		
		/**
		 * Creates a new {@link Name}.
		 * 
		 * @param pName the name, e.g. <code>ORDERS</code> or <code>ORDERS(2)</code>, or <code>null</code>
		 *              for a tag without loop name
		 */
		public Name(String pName)
		{
			// null marks a tag without loop prefix, and both parts stay null.
			if (pName == null)
			{
				name = null;
				recordIdentifier = null;
				
				return;
			}
			
			String sName = pName.trim();
			
			int iOpen = sName.indexOf('(');
			int iClose = sName.lastIndexOf(')');
			
			// The name needs text before '(' and a ')' after it; e.g. 'ORDERS(2)' gives ORDERS and
			// 2, while '(2)' or 'ORDERS(' is kept whole as the name.
			if (iOpen > 0 && iClose > iOpen)
			{
				name = sName.substring(0, iOpen).trim();
				recordIdentifier = sName.substring(iOpen + 1, iClose).trim();
			}
			else
			{
				name = sName;
				recordIdentifier = null;
			}
		}
		
		/**
		 * Gets the loop name.
		 * 
		 * @return the name without record identifier, or <code>null</code> for a tag without loop name
		 */
		public String getName()
		{
			return name;
		}
		
		/**
		 * Gets the record identifier.
		 * 
		 * @return the identifier, e.g. <code>2</code>, or <code>null</code>
		 */
		public String getRecordIdentifier()
		{
			return recordIdentifier;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			return recordIdentifier == null ? name : name + "(" + recordIdentifier + ")";
		}
	}
	
	/**
	 * The {@link Key} of a tag: the column name, the type and the parameter of the type, e.g.
	 * <code>BIRTHDAY(DATE=dd.MM.yyyy)</code>.
	 */
	public static class Key
	{
		/** the column name. */
		private final String name;
		
		/** the type. */
		private final String type;
		
		/** the parameter. */
		private final String parameter;
		
		/**
		 * Creates a new {@link Key}.
		 * 
		 * @param pKey the key text
		 */
		public Key(String pKey)
		{
			// A null key is treated as empty text, so the name becomes empty, not null.
			String sKey = pKey == null ? "" : pKey.trim();
			
			int iOpen = sKey.indexOf('(');
			
			// Only a key whose '(' is not its first character and that ends with ')' has a format;
			// e.g. 'DONE(checkbox)' gives name DONE, type CHECKBOX and no parameter.
			if (iOpen > 0 && sKey.endsWith(")"))
			{
				String sFormat = sKey.substring(iOpen + 1, sKey.length() - 1);
				
				int iPos = sFormat.indexOf('=');
				
				name = sKey.substring(0, iOpen).trim();
				// Only the first '=' splits type from parameter, so a parameter may itself contain
				// '='. The type is upper-cased so that format's switch matches any case.
				type = (iPos < 0 ? sFormat : sFormat.substring(0, iPos)).trim().toUpperCase();
				parameter = iPos < 0 ? null : sFormat.substring(iPos + 1);
			}
			else
			{
				name = sKey;
				type = null;
				parameter = null;
			}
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
		 * Gets the type.
		 * 
		 * @return the upper case type or <code>null</code>
		 */
		public String getType()
		{
			return type;
		}
		
		/**
		 * Gets the parameter of the type.
		 * 
		 * @return the parameter or <code>null</code>
		 */
		public String getParameter()
		{
			return parameter;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			// The result has the parse form, so parsing it again yields the same name, type and
			// parameter.
			StringBuilder sb = new StringBuilder(name);
			
			if (type != null)
			{
				sb.append('(').append(type);
				
				if (parameter != null)
				{
					sb.append('=').append(parameter);
				}
				
				sb.append(')');
			}
			
			return sb.toString();
		}
	}
	
	/**
	 * A {@link Tag} of a template: an optional loop name (before <code>!</code>) and the key.
	 */
	public static class Tag
	{
		/** the loop name. */
		private final Name name;
		
		/** the key. */
		private final Key key;
		
		/**
		 * Creates a new {@link Tag}.
		 * 
		 * @param pTag the tag without brackets, e.g. <code>ORDERS(1)!AMOUNT(NUMBER=0.00)</code>
		 */
		public Tag(String pTag)
		{
			String sTag = pTag == null ? "" : pTag;
			
			int iPos = sTag.indexOf('!');
			int iParamStart = sTag.indexOf('=');
			
			// A '!' counts as the loop separator only if it comes before the first '=', so a '!'
			// inside a format parameter such as 'URL(LINK=a!b)' stays part of the key; a leading
			// '!' also leaves the whole text as the key.
			if (iPos > 0 && (iParamStart < 0 || iPos < iParamStart))
			{
				name = new Name(sTag.substring(0, iPos));
				key = new Key(sTag.substring(iPos + 1));
			}
			else
			{
				name = new Name(null);
				key = new Key(sTag);
			}
		}
		
		/**
		 * Gets the loop name.
		 * 
		 * @return the name, whose own name is <code>null</code> if the tag addresses this node
		 */
		public Name getName()
		{
			return name;
		}
		
		/**
		 * Gets the key.
		 * 
		 * @return the key
		 */
		public Key getKey()
		{
			return key;
		}
	}
	
}	// AbstractNode
