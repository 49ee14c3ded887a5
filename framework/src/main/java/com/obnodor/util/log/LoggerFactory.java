/*
 * Hands out one cached logger per name, created by a factory that is chosen once on first use. The
 * factory class comes from a system property and is instantiated through its no-argument
 * constructor. If the property is missing or blank, or the class cannot be created, loggers go to
 * java.util.logging through DirectJdkLoggerFactory.
 */
package com.obnodor.util.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.obnodor.util.log.jdk.DirectJdkLoggerFactory;

/**
 * The <code>LoggerFactory</code> creates the loggers. The factory class is named by the system
 * property <code>LoggerFactory.default</code>; without it, loggers write to java.util.logging.
 */
public abstract class LoggerFactory
{
	/** The system property that names the factory class. */
	private static final String PROPERTY_DEFAULT = "LoggerFactory.default";
	
	/** The factory in use. */
	private static LoggerFactory factory;
	
	/** The created loggers per name. */
	private static final Map<String, ILogger> LOGGERS = new ConcurrentHashMap<String, ILogger>();
	
	/**
	 * Creates a logger.
	 * 
	 * @param pName the logger name
	 * @return the logger
	 */
	protected abstract ILogger createLogger(String pName);
	
	/**
	 * Gets the factory in use.
	 * 
	 * @return the factory
	 */
	private static synchronized LoggerFactory getFactory()
	{
		if (factory == null)
		{
			String sClass = System.getProperty(PROPERTY_DEFAULT);
			
			if (sClass != null && sClass.trim().length() > 0)
			{
				try
				{
					// The class needs an accessible no-argument constructor and must extend
					// LoggerFactory; otherwise the exception is caught below.
					factory = (LoggerFactory)Class.forName(sClass.trim()).getDeclaredConstructor().newInstance();
				}
				catch (Exception e)
				{
					// Reported on standard error because no logger exists yet; the fallback below
					// still applies.
					System.err.println("Logger factory " + sClass + " not available: " + e);
				}
			}
			
			if (factory == null)
			{
				factory = new DirectJdkLoggerFactory();
			}
		}
		
		return factory;
	}
	
	/**
	 * Gets the logger of a class.
	 * 
	 * @param pClass the class
	 * @return the logger
	 */
	public static ILogger getInstance(Class<?> pClass)
	{
		return getInstance(pClass.getName());
	}
	
	/**
	 * Gets the logger with a name.
	 * 
	 * @param pName the logger name
	 * @return the logger
	 */
	public static ILogger getInstance(String pName)
	{
		// computeIfAbsent creates at most one logger per name, so every caller shares it and a
		// level set through setLevel affects them all.
		return LOGGERS.computeIfAbsent(pName, sName -> getFactory().createLogger(sName));
	}
	
	/**
	 * Sets the level of the named logger.
	 * 
	 * @param pName the logger name
	 * @param pLevel the level
	 */
	public static void setLevel(String pName, ILogger.LogLevel pLevel)
	{
		getInstance(pName).setLevel(pLevel);
	}
	
	/**
	 * Gets the level of the named logger.
	 * 
	 * @param pName the logger name
	 * @return the level
	 */
	public static ILogger.LogLevel getLevel(String pName)
	{
		return getInstance(pName).getLevel();
	}
	
}	// LoggerFactory
