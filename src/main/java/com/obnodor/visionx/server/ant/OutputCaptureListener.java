/*
 * Ant build listener that writes into a StringBuilder owned by the caller. messageLogged appends
 * log lines of info level or more important. The finished events of task, target and build append
 * a failure message, but only once. Every append locks on the buffer, so a caller that locks on
 * the same builder can read it while a build runs.
 */
package com.obnodor.visionx.server.ant;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * The {@link OutputCaptureListener} collects the log messages of an ant task (up to info level)
 * as text, one message per line. A failed build adds the message of its exception.
 */
final class OutputCaptureListener implements BuildListener
{
	/** the collected output. */
	private final StringBuilder console;
	
	/**
	 * Creates a new {@link OutputCaptureListener}.
	 * 
	 * @param pConsole the buffer for the output
	 */
	OutputCaptureListener(StringBuilder pConsole)
	{
		console = pConsole;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void buildStarted(BuildEvent pEvent)
	{
		// nothing to capture
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void buildFinished(BuildEvent pEvent)
	{
		appendException(pEvent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void targetStarted(BuildEvent pEvent)
	{
		// nothing to capture
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void targetFinished(BuildEvent pEvent)
	{
		appendException(pEvent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void taskStarted(BuildEvent pEvent)
	{
		// nothing to capture
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void taskFinished(BuildEvent pEvent)
	{
		appendException(pEvent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void messageLogged(BuildEvent pEvent)
	{
		// Ant priorities grow toward less important (error 0, warning 1, info 2), so errors,
		// warnings and info are kept while verbose and debug are dropped. Null messages are
		// skipped.
		if (pEvent.getPriority() <= Project.MSG_INFO && pEvent.getMessage() != null)
		{
			synchronized (console)
			{
				console.append(pEvent.getMessage());
				console.append('\n');
			}
		}
	}
	
	/**
	 * Appends the exception of an event, if there is one.
	 * 
	 * @param pEvent the event
	 */
	private void appendException(BuildEvent pEvent)
	{
		Throwable th = pEvent.getException();
		
		if (th != null)
		{
			synchronized (console)
			{
				// An exception without a message falls back to toString, which gives at least the
				// class name.
				String sMessage = th.getMessage() == null ? th.toString() : th.getMessage();
				
				// the same exception is reported by task, target and build
				if (console.indexOf(sMessage) < 0)
				{
					// The check searches the whole buffer, so a failure text that already appeared
					// as a log line is not written again either.
					console.append(sMessage);
					console.append('\n');
				}
			}
		}
	}
	
}	// OutputCaptureListener
