package com.obnodor.util.log;

/**
 * The <code>ILogger</code> writes log messages of one named logger. A message is made of any
 * objects: they are joined as text, and a {@link Throwable} among them is logged with its stack trace.
 */
public interface ILogger
{
	/**
	 * The log levels, from no output to all output.
	 */
	public enum LogLevel
	{
		/** No output. */
		OFF,
		/** Errors only. */
		ERROR,
		/** Errors and information. */
		INFO,
		/** Errors, information and debug output. */
		DEBUG,
		/** All output. */
		ALL
	}
	
	/**
	 * Logs a debug message.
	 * 
	 * @param pInfo the parts of the message
	 */
	public void debug(Object... pInfo);
	
	/**
	 * Logs an information message.
	 * 
	 * @param pInfo the parts of the message
	 */
	public void info(Object... pInfo);
	
	/**
	 * Logs an error message.
	 * 
	 * @param pInfo the parts of the message
	 */
	public void error(Object... pInfo);
	
	/**
	 * Gets whether messages of a level are written.
	 * 
	 * @param pLevel the level
	 * @return <code>true</code> if messages of the level are written
	 */
	public boolean isEnabled(LogLevel pLevel);
	
	/**
	 * Gets the level of this logger.
	 * 
	 * @return the level
	 */
	public LogLevel getLevel();
	
	/**
	 * Sets the level of this logger.
	 * 
	 * @param pLevel the level
	 */
	public void setLevel(LogLevel pLevel);
	
}	// ILogger
