/*
 * Gives every service a logger and a per-call trace id. A subclass calls initLogging to draw a new
 * id, then logs through debug, info or error. Each of these creates the logger on first use,
 * checks the level, and passes the messages on with the id prepended as the first element. If the
 * log methods run without initLogging, the logger receives null instead of the messages.
 */
package com.obnodor.apps.services;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

import java.util.UUID;

/**
 * Base class for all services. <code>AbstractService</code> allows a common logging for all services.
 */
public abstract class AbstractService
{

    //****************************************************************************************************
    //Members
    //****************************************************************************************************

    /** the underlying logger. */
    private ILogger logger = null;
    
    /** a unique Log identifier (trace id).	 */
    private String sLogId;
    
    //****************************************************************************************************
    //Initialization
    //****************************************************************************************************
    
    /**
     * Initialization of logging. Must be called if log method are used (e.g. {@link #error(Object...)}).<br>
     * If no log is needed, it must not be called.
     */
    protected void initLogging()
    {
        // Each call draws a new random UUID, so every message logged until the next call carries
        // the same id. Until this is called, sLogId stays null and addLogId yields null instead of
        // the prefixed array.
        sLogId = UUID.randomUUID().toString();
    }

    
    //****************************************************************************************************
    //Public methods
    //****************************************************************************************************
    
    /**
     * Logs a message if log level <code>DEBUG</code> is enabled.
     * 
     * @param pMessage the messages  (not <code>null)</code>
     */     
    public void debug(Object... pMessage)
    {
        // The logger is created lazily from getClass(), so it is named after the concrete subclass
        // rather than AbstractService. The three log methods share this one instance.
        if (logger == null)
        {
            logger = LoggerFactory.getInstance(getClass());
        }            
        
        // Checking the level first skips building the prefixed array when DEBUG output is off.
        if (logger.isEnabled(ILogger.LogLevel.DEBUG))
        {
            logger.debug(addLogId(pMessage));
        }                
    } //debug

    /**
     * Logs a message if log level <code>INFO</code> is enabled.
     * 
     * @param pMessage the messages  (not <code>null)</code>
     */     
    public void info(Object... pMessage)
    {
        if (logger == null)
        {
            logger = LoggerFactory.getInstance(getClass());
        }            
        
        if (logger.isEnabled(ILogger.LogLevel.INFO))
        {
            logger.info(addLogId(pMessage));
        }                
    } //info

    /**
     * Logs a message if log level <code>ERROR</code> is enabled.
     * 
     * @param pMessage the messages  (not <code>null)</code>
     */     
    public void error(Object... pMessage)
    {
        if (logger == null)
        {
            logger = LoggerFactory.getInstance(getClass());
        }            
        
        if (logger.isEnabled(ILogger.LogLevel.ERROR))
        {
            logger.error(addLogId(pMessage));
        }                
    } //error
        
    //****************************************************************************************************
    //Private methods
    //****************************************************************************************************
    
    /**
     * Adds the log id to the message.
     * 
     * @param pMessage the original message
     * @return the message with prefix (trace id) prepended   
     */
    private Object[] addLogId(Object... pMessage)
    {
        // Inserts the trace id at index 0 through ArrayUtil.add. For id X, info("Login User: '",
        // "bob", "'") passes {"X> ", "Login User: '", "bob", "'"}.
        if (pMessage != null && sLogId != null)
        {
            return ArrayUtil.add(pMessage, 0, sLogId + "> ");
        }
        
        // Reached when the message array is null or initLogging was never called; the logger then
        // receives null instead of the messages.
        return null;
    } //addLogId

} //AbstractService
