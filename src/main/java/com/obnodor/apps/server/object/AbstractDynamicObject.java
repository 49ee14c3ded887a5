/*
 * Base for server objects injected into a master session: init rejects every other session type,
 * and the default name is built from the subclass's content name. Logging helpers share one logger
 * field, which is created on the first call of any of them. Subclasses only need to supply
 * getContentName; AbstractDynamicDBObject builds its DBAccess lookup on these helpers.
 */
package com.obnodor.apps.server.object;

import com.obnodor.rad.server.IInjectObject;
import com.obnodor.rad.server.IMasterSession;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

import jvx.rad.server.ISession;
import jvx.rad.util.SilentAbortException;

/**
 * This class is a base class for all dynamic objects of the server.
 */
public abstract class AbstractDynamicObject implements IInjectObject
{
	
	/** the internal logger. */
	private ILogger logger;
	
	/**
	 * Initializes the dynamic content.
	 * 
	 * @param pSession the current session
	 * @see com.obnodor.rad.server.IInjectObject#init(jvx.rad.server.ISession)
	 */
	public void init(ISession pSession)
	{
		// The instanceof test also fails for null, so both a null session and a non-master session
		// abort initialization through SilentAbortException.
		if (!(pSession instanceof IMasterSession))
		{
			throw new SilentAbortException("Master session only!");
		}		
	}
	
	/**
	 * Gets the default name. Default is "_dynamicObject_" + getContentName().
	 * 
	 * @return the default name
	 * @see com.obnodor.rad.server.IInjectObject#getDefaultName()
	 */
	public String getDefaultName()
	{
		// For getContentName returning "printer", the name is "_dynamicObject_printer". A null
		// content name yields "_dynamicObject_null".
		return "_dynamicObject_" + getContentName();
	}
	
	/**
	 * Gets the content name of this dynamic object. Every object has a unique ID.
	 * 
	 * @return the name of this object
	 */
	public abstract String getContentName();

	/**
	 * Logs an error. This method creates a logger instance and uses it for logging, if needed.
	 * 
	 * @param pInfo the informations
	 * @see #info(Object...)
	 * @see #debug(Object...)
	 * @see #isLogEnabled(com.obnodor.util.log.ILogger.LogLevel)
	 */
	protected void error(Object... pInfo)
	{
		if (logger == null)
		{
			// The logger is named after AbstractDynamicObject, so all subclasses share one log
			// category. It is created on the first call of error, info, debug or isLogEnabled, and
			// reused by each later call.
			logger = LoggerFactory.getInstance(AbstractDynamicObject.class.getName());
		}
		
		logger.error(pInfo);
	}
	
	/**
	 * Logs an info. This method creates a logger instance and uses it for logging, if needed.
	 * 
	 * @param pInfo the informations
	 * @see #error(Object...)
	 * @see #debug(Object...)
	 * @see #isLogEnabled(com.obnodor.util.log.ILogger.LogLevel)
	 */
	protected void info(Object... pInfo)
	{
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(AbstractDynamicObject.class.getName());
		}
		
		logger.info(pInfo);
	}
	
	/**
	 * Logs a debug. This method creates a logger instance and uses it for logging, if needed.
	 * 
	 * @param pInfo the informations
	 * @see #error(Object...)
	 * @see #info(Object...)
	 * @see #isLogEnabled(com.obnodor.util.log.ILogger.LogLevel)
	 */
	protected void debug(Object... pInfo)
	{
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(AbstractDynamicObject.class.getName());
		}
		
		logger.debug(pInfo);
	}
	
	/**
	 * Gets the status if a log level is enabled or not. This method creates a logger instance and uses it for logging, if needed.
	 * 
	 * @param pLevel the log level to test
	 * @return true if log level is enabled, false otherwise
	 * @see #error(Object...)
	 * @see #info(Object...)
	 * @see #debug(Object...)
	 */
	protected boolean isLogEnabled(ILogger.LogLevel pLevel)
	{
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(AbstractDynamicObject.class.getName());
		}
		
		// Because the logger is created on demand here, callers can test a level before building
		// expensive log arguments.
		return logger.isEnabled(pLevel);
	}
	
}	// AbstractDynamicObject
