package com.obnodor.report;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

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
