/*
 * Base class for parsers that compare a filled document with its template and build the resulting
 * xml data tree. Subclasses implement compare and build the result with the helpers: getDataBook
 * finds or creates a named databook under a parent, getDataRow finds or adds rows by position, and
 * addExceptionLog collects messages in one exceptions node. Error logging uses a logger that is
 * created on first use.
 */
package com.obnodor.report.parser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import com.obnodor.report.AbstractNode;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.xml.XmlNode;

/**
 * The {@link AbstractParser} is the base of report parsers: a parser compares a filled document
 * with its template and reads the data back. The result is xml, as the import of a screen
 * (<code>ProjXUtil.fillInXmlData</code>) reads it:
 * <pre>
 * &lt;result&gt;
 *   &lt;exceptions&gt;&lt;message&gt;message&lt;/message&gt;&lt;/exceptions&gt;
 *   &lt;databook name="ORDERS"&gt;
 *     &lt;datarow&gt;&lt;column name="AMOUNT"&gt;10&lt;/column&gt;&lt;/datarow&gt;
 *   &lt;/databook&gt;
 * &lt;/result&gt;
 * </pre>
 */
public abstract class AbstractParser
{
	/** the format of the dates in the result. */
	protected final SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/** the logger. */
	private ILogger logger;
	
	/**
	 * Compares a document with its template and reads the data.
	 * 
	 * @param pTemplate the template
	 * @param pSource the filled document
	 * @return the result
	 * @throws Exception if a document can not be read
	 */
	public abstract XmlNode compare(InputStream pTemplate, InputStream pSource) throws Exception;
	
	/**
	 * Adds a message about a difference to the result.
	 * 
	 * @param pResult the result node, or the document that holds it
	 * @param pMessage the message
	 */
	protected void addExceptionLog(XmlNode pResult, String pMessage)
	{
		// The caller may pass the result node itself or a node that holds it; in both cases
		// messages end up under the same result node.
		XmlNode result = pResult.getNode("/result") != null ? pResult.getNode("/result") : pResult;
		
		// The exceptions node is created only once, on the first message, so all later messages
		// are added to it.
		if (result.getNode("/exceptions") == null)
		{
			result.add(new XmlNode(XmlNode.TYPE_NODE, "exceptions"));
		}
		
		result.getNode("/exceptions").add(new XmlNode(XmlNode.TYPE_NODE, "message", pMessage));
	}
	
	/**
	 * Gets the data book node of a loop below a node, created if it does not exist.
	 * 
	 * @param pParent the parent node (result or data row)
	 * @param pName the loop name
	 * @param pForm <code>true</code> if the data book is a form (one record)
	 * @return the data book node
	 */
	protected XmlNode getDataBook(XmlNode pParent, AbstractNode.Name pName, boolean pForm)
	{
		// indexOf matches the name attribute of the databook children, so repeated calls with the
		// same loop name reuse one databook instead of adding a duplicate.
		int iIndex = pParent.indexOf("/databook/name", pName.getName());
		
		if (iIndex >= 0)
		{
			// The index from indexOf is used to pick from the databook list, which assumes both
			// count the databook children in the same order.
			return pParent.getNodes("/databook").get(iIndex);
		}
		
		XmlNode book = new XmlNode(XmlNode.TYPE_NODE, "databook");
		book.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", pName.getName()));
		
		// The type attribute is written only for forms; a list databook has just its name
		// attribute.
		if (pForm)
		{
			book.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "type", "form"));
		}
		
		pParent.add(book);
		
		return book;
	}
	
	/**
	 * Gets a row of a data book, created (with the rows before it) if it does not exist.
	 * 
	 * @param pDataBook the data book node
	 * @param pRow the row number
	 * @return the row node
	 */
	protected XmlNode getDataRow(XmlNode pDataBook, int pRow)
	{
		List<XmlNode> liRows = pDataBook.getNodes("/datarow");
		
		// A data book without rows may return null here, which is treated as zero rows.
		int iCount = liRows == null ? 0 : liRows.size();
		
		XmlNode row = iCount > pRow ? liRows.get(pRow) : null;
		
		// Missing rows are added up to pRow so that row positions stay continuous. Example: with 2
		// rows and pRow 4, rows 2, 3 and 4 are added and row 4 is returned; with pRow 1 the loop
		// does not run and the existing row 1 is returned.
		for (int i = iCount; i <= pRow; i++)
		{
			row = new XmlNode(XmlNode.TYPE_NODE, "datarow");
			
			pDataBook.add(row);
		}
		
		return row;
	}
	
	/**
	 * Logs errors.
	 * 
	 * @param pInfo the information
	 */
	protected void error(Object... pInfo)
	{
		// The logger is created on the first error and uses getClass(), so messages are logged
		// under the concrete parser subclass.
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(getClass());
		}
		
		logger.error(pInfo);
	}
	
}	// AbstractParser
