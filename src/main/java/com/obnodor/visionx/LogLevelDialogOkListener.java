package com.obnodor.visionx;

import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.application.event.type.IOkDialogListener;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.ILogger.LogLevel;

import java.util.HashMap;

import jvx.rad.model.IDataRow;

/**
 * Change the log level for the loggers of the application server.
 * 
 * @see IOkDialogListener
 */
class LogLevelDialogOkListener implements IOkDialogListener
{

	/**
	 * Placeholder for the DataBook to read in order to retrieve the selected log-levels.
	 */
	final MemDataBook logBook;
	
	/**
	 * Placeholder for the {@link VisionX} to manipulate.
	 */
	final VisionX visionX;
	
	/**
	 * Creates a new instance of <code>LogLevelDialogOkListener</code>.
	 *  
	 * @param visionX 	  the {@link VisionX} to manipulate.
	 * @param logBook     the DataBook to read in order to access the selected log-levels.
	 */
	LogLevelDialogOkListener(VisionX visionX, MemDataBook logBook)
	{
		this.visionX = visionX;
		this.logBook = logBook;
	}

	/**
	 * Collects all log levels and logger names from the DataBook and sends them to the server: <br>
	 * <ul>
	 * <li>All loggers of a row get the same level.</li>
	 * <li>Loggers of unchecked rows are set to OFF, a missing level means ALL.</li>
	 * </ul>
	 * 
	 * @param e {@inheritDoc}.
	 */
	public void dialogOk(Dialog e) throws Throwable 
	{
		// prepare log-levels for server request
		HashMap<String, ILogger.LogLevel> loggerMapping = new HashMap<>();

		// determine the selected (checked) loggers and their level
		for (int i = 0, cnt = logBook.getRowCount(); i < cnt; i++)
		{
			IDataRow row = logBook.getDataRow(i);

			// Each row holds a whole group of logger names, and all of them get one level.
			String[] loggers = (String[])row.getValue("LOGGER");
			boolean selected = Boolean.TRUE.equals(row.getValue("CHECK"));
			LogLevel logLevel = (LogLevel)row.getValue("LEVEL");

			if (logLevel == null)
			{
				logLevel = LogLevel.ALL;
			}

			// When a logger name appears in several rows, the last row wins.
			for (int j = 0; j < loggers.length; j++)
			{
				// set the logger's new Level or OFF
				loggerMapping.put(loggers[j], selected ? logLevel : LogLevel.OFF);
			}
		}

		// The full map is sent in one call, including the loggers set to OFF.
		visionX.getConnection().call("resourceAccess", "setLogLevel", new Object[]{loggerMapping});
	}

}
