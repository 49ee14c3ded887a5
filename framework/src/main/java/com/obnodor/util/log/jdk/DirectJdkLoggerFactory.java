/*
 * Adapts ILogger to java.util.logging: each named logger wraps the JDK logger of the same name,
 * and the two level mappings convert between the two level scales. Messages are assembled from
 * their parts only when the JDK logger would accept the level.
 */
package com.obnodor.util.log.jdk;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

/**
 * The <code>DirectJdkLoggerFactory</code> creates loggers that write directly to java.util.logging.
 */
public class DirectJdkLoggerFactory extends LoggerFactory
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ILogger createLogger(String pName)
	{
		return new JdkLogger(Logger.getLogger(pName));
	}
	
	/**
	 * Maps a log level to the java.util.logging level.
	 * 
	 * @param pLevel the log level
	 * @return the java.util.logging level
	 */
	static Level toJdkLevel(ILogger.LogLevel pLevel)
	{
		// ERROR maps to SEVERE and DEBUG to FINE, so error and debug messages pass exactly when
		// isEnabled reports those levels.
		switch (pLevel)
		{
			case OFF:
				return Level.OFF;
			case ERROR:
				return Level.SEVERE;
			case INFO:
				return Level.INFO;
			case DEBUG:
				return Level.FINE;
			default:
				return Level.ALL;
		}
	}
	
	/**
	 * Maps a java.util.logging level to the log level.
	 * 
	 * @param pLevel the java.util.logging level
	 * @return the log level
	 */
	static ILogger.LogLevel toLogLevel(Level pLevel)
	{
		int iValue = pLevel.intValue();
		
		if (iValue == Level.OFF.intValue())
		{
			return ILogger.LogLevel.OFF;
		}
		else if (iValue >= Level.WARNING.intValue())
		{
			return ILogger.LogLevel.ERROR;
		}
		else if (iValue >= Level.CONFIG.intValue())
		{
			return ILogger.LogLevel.INFO;
		}
		else if (iValue >= Level.FINER.intValue())
		{
			return ILogger.LogLevel.DEBUG;
		}
		
		return ILogger.LogLevel.ALL;
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * The <code>JdkLogger</code> writes to a java.util.logging logger.
	 */
	private static final class JdkLogger implements ILogger
	{
		/** The java.util.logging logger. */
		private final Logger logger;
		
		/**
		 * Creates a new <code>JdkLogger</code>.
		 * 
		 * @param pLogger the java.util.logging logger
		 */
		private JdkLogger(Logger pLogger)
		{
			logger = pLogger;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void debug(Object... pInfo)
		{
			log(Level.FINE, pInfo);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void info(Object... pInfo)
		{
			log(Level.INFO, pInfo);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void error(Object... pInfo)
		{
			log(Level.SEVERE, pInfo);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean isEnabled(LogLevel pLevel)
		{
			// OFF is excluded explicitly because isLoggable accepts the highest level on any
			// logger that is not itself set to OFF.
			return pLevel != LogLevel.OFF && logger.isLoggable(toJdkLevel(pLevel));
		}
		
		/**
		 * {@inheritDoc}
		 */
		public LogLevel getLevel()
		{
			// Walks up to the first ancestor with an explicit level, as java.util.logging does to
			// find the effective level; INFO is assumed if none has one.
			for (Logger log = logger; log != null; log = log.getParent())
			{
				if (log.getLevel() != null)
				{
					return toLogLevel(log.getLevel());
				}
			}
			
			return LogLevel.INFO;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void setLevel(LogLevel pLevel)
		{
			// null clears the logger's own level, so it inherits its parent's level again.
			logger.setLevel(pLevel == null ? null : toJdkLevel(pLevel));
		}
		
		/**
		 * Writes a message: the parts are joined, the first throwable is logged with its stack trace.
		 * 
		 * @param pLevel the level
		 * @param pInfo the parts of the message
		 */
		private void log(Level pLevel, Object[] pInfo)
		{
			if (!logger.isLoggable(pLevel))
			{
				return;
			}
			
			StringBuilder sbMessage = new StringBuilder();
			Throwable thrown = null;
			
			if (pInfo != null)
			{
				for (Object part : pInfo)
				{
					// Only the first throwable becomes the thrown argument, and its text enters
					// the message only when it is the sole part. For example, error(e) logs
					// e.toString() with the stack trace, while error("Load failed: ", e) logs just
					// the prefix. Later throwables are appended as text.
					if (part instanceof Throwable && thrown == null)
					{
						thrown = (Throwable)part;
						
						if (pInfo.length == 1)
						{
							sbMessage.append(thrown.toString());
						}
					}
					else if (part instanceof Object[])
					{
						sbMessage.append(Arrays.deepToString((Object[])part));
					}
					else
					{
						sbMessage.append(part);
					}
				}
			}
			
			// The logger name is given as the source class so that java.util.logging does not
			// infer the caller.
			logger.logp(pLevel, logger.getName(), null, sbMessage.toString(), thrown);
		}
		
	}	// JdkLogger
	
}	// DirectJdkLoggerFactory
