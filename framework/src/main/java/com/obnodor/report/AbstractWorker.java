/*
 * Base for the report writers. getWorker picks the writer by the template's file extension, and
 * the caller then runs loadDocument, fillInData with the root INode, and saveDocument, in that
 * order. toText is the shared rule for turning tag values, including the Element kinds produced by
 * AbstractNode.format, into plain text. The highlightNull flag, true by default, is kept here for
 * subclasses to read.
 */
package com.obnodor.report;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;

import com.obnodor.report.rtf.RtfWorker;
import com.obnodor.report.xls.XlsWorker;
import com.obnodor.report.xml.XmlWorker;
import com.obnodor.util.OrderedHashtable;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;

/**
 * The {@link AbstractWorker} is the base of report workers: a worker loads a template document,
 * fills the tags with the data of an {@link INode} and saves the document.
 */
public abstract class AbstractWorker
{
	/** the marker color of tags without value. */
	protected static final Color COL_NOVALUE = new Color(255, 255, 0);
	
	/** the marker color of loops without data. */
	protected static final Color COL_UNDEFINEDLOOP = new Color(64, 224, 208);
	
	/** the marker color of loops without end tag. */
	protected static final Color COL_MISSING = new Color(255, 0, 0);
	
	/** the logger. */
	private ILogger logger;
	
	/** whether tags without value are highlighted. */
	private boolean highlightNull = true;
	
	/**
	 * Gets a new worker for a template, by the extension of its file name: <code>rtf</code>,
	 * <code>xls</code>, <code>xlsx</code> or <code>xml</code>.
	 * 
	 * @param pFileName the file name of the template, e.g. <code>Orders$OrdersList.xlsx</code>
	 * @return the worker
	 * @throws IllegalArgumentException if there is no worker for the file type
	 */
	public static AbstractWorker getWorker(String pFileName)
	{
		String sExtension = FileUtil.getExtension(pFileName);
		
		// Extensions are compared without regard to case, and xls and xlsx share one writer.
		if ("rtf".equalsIgnoreCase(sExtension))
		{
			return new RtfWorker();
		}
		else if ("xls".equalsIgnoreCase(sExtension) || "xlsx".equalsIgnoreCase(sExtension))
		{
			return new XlsWorker();
		}
		else if ("xml".equalsIgnoreCase(sExtension))
		{
			return new XmlWorker();
		}
		
		// Any other extension, including a file name without one, is rejected.
		throw new IllegalArgumentException("Report format of '" + pFileName + "' is not supported!");
	}
	
	/**
	 * Loads the template.
	 * 
	 * @param pInputStream the template
	 * @throws Exception if the template can not be read
	 */
	public abstract void loadDocument(InputStream pInputStream) throws Exception;
	
	/**
	 * Fills the data into the template.
	 * 
	 * @param pData the data
	 */
	public abstract void fillInData(INode pData);
	
	/**
	 * Saves the filled document.
	 * 
	 * @param pOutputStream the stream
	 * @throws Exception if the document can not be written
	 */
	public abstract void saveDocument(OutputStream pOutputStream) throws Exception;
	
	/**
	 * Sets whether tags without value are highlighted in the document.
	 * 
	 * @param pHighlightNull <code>true</code> to highlight
	 */
	public void setHightlightNull(boolean pHighlightNull)
	{
		highlightNull = pHighlightNull;
	}
	
	/**
	 * Gets whether tags without value are highlighted in the document.
	 * 
	 * @return <code>true</code> to highlight
	 */
	public boolean isHighlightNull()
	{
		return highlightNull;
	}
	
	/**
	 * Converts the value of a tag into text.
	 * 
	 * @param pValue the value
	 * @return the text or <code>null</code> if there is no value
	 */
	protected static String toText(Object pValue)
	{
		if (pValue == null)
		{
			// null means no value, so the caller can mark the tag instead of writing text.
			return null;
		}
		
		if (pValue instanceof CheckBox)
		{
			CheckBox cbx = (CheckBox)pValue;
			
			// A box whose value matches its selected or deselected text, or is a Boolean, becomes
			// one of two box characters; otherwise the raw value is written as it is, or null when
			// there is none.
			if (cbx.hasValue())
			{
				return cbx.isSelected() ? "\u2612" : "\u2610";
			}
			
			Object oSelection = cbx.getSelection();
			
			return oSelection == null ? null : oSelection.toString();
		}
		
		if (pValue instanceof ListOfValues)
		{
			ListOfValues lov = (ListOfValues)pValue;
			
			String sValue = lov.getValue();
			
			// A formula list (starting with '=') has no mapping, so its raw value is written.
			// Example: allowed values '1=Yes,2=No' with value '1' give 'Yes', and a value not in
			// the mapping is written as it is.
			if (sValue != null && !lov.getAllowedValues().startsWith("="))
			{
				OrderedHashtable<String, String> mapping = ListOfValues.getKeyValueMapping(lov.getAllowedValues(), false);
				
				String sDisplay = mapping.get(sValue);
				
				if (sDisplay != null)
				{
					return sDisplay;
				}
			}
			
			return sValue;
		}
		
		if (pValue instanceof Hyperlink)
		{
			// Only the text of a link is written; the url is dropped here.
			return ((Hyperlink)pValue).getText();
		}
		
		// Everything else, including text already formatted by AbstractNode.format, uses toString.
		return pValue.toString();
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
	 * Logs errors.
	 * 
	 * @param pInfo the information
	 */
	protected void error(Object... pInfo)
	{
		getLogger().error(pInfo);
	}
	
}	// AbstractWorker
