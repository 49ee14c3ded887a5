/*
 * Runs one external program and collects what it writes. The setters configure the run, and
 * execute then builds the command, starts the process and starts two daemon reader threads. These
 * copy standard and error output into size-limited buffers and into the optional forwarders. A
 * third daemon thread waits for the exit, lets the readers drain and then notifies the listeners.
 * The output and error builders are shared between the reader threads and the getters, so every
 * access locks on the builder itself. The process field is read by isRunning, destroy and send,
 * and stays null until the first execute.
 */
package com.obnodor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.obnodor.util.event.IExecuteListener;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

/**
 * Runs an external program. The standard and error output are collected (and forwarded, if wanted), input
 * can be sent to the program, and listeners are notified when the program ends.
 */
public class Execute
{
	/** the default number of characters kept from each output. */
	private static final int DEFAULT_BUFFER = 1024 * 1024;
	
	/** the logger. */
	private static ILogger logger = LoggerFactory.getInstance(Execute.class);
	
	/** the program. */
	private String program;
	
	/** the parameters. */
	private List<String> parameters = new ArrayList<String>();
	
	/** additional environment variables. */
	private Map<String, String> environment = new LinkedHashMap<String, String>();
	
	/** the working directory. */
	private File workingDirectory;
	
	/** the target for a copy of the standard output. */
	private OutputStream outputForwarder;
	
	/** the target for a copy of the error output. */
	private OutputStream errorForwarder;
	
	/** the listeners. */
	private List<IExecuteListener> listeners = new ArrayList<IExecuteListener>();
	
	/** the collected standard output. */
	private final StringBuilder output = new StringBuilder();
	
	/** the collected error output. */
	private final StringBuilder error = new StringBuilder();
	
	/** the number of characters kept from each output, negative for all. */
	private int bufferCharacterCount = DEFAULT_BUFFER;
	
	/** whether the parameters are logged. */
	private boolean paramsLogEnabled = true;
	
	/** the running process. */
	private Process process;
	
	/** the output reader threads. */
	private Thread[] readers;
	
	/**
	 * Creates a new execution.
	 */
	public Execute()
	{
	}
	
	/**
	 * Sets the program.
	 * 
	 * @param pProgram the program path or name
	 */
	public void setProgram(String pProgram)
	{
		program = pProgram;
	}
	
	/**
	 * Adds a parameter.
	 * 
	 * @param pParameter the parameter
	 */
	public void addParameter(String pParameter)
	{
		parameters.add(pParameter);
	}
	
	/**
	 * Removes all parameters.
	 */
	public void clearParameters()
	{
		parameters.clear();
	}
	
	/**
	 * Adds an environment variable for the program.
	 * 
	 * @param pName the name
	 * @param pValue the value
	 */
	public void addEnvironmentParameter(String pName, String pValue)
	{
		environment.put(pName, pValue);
	}
	
	/**
	 * Sets the working directory.
	 * 
	 * @param pDirectory the directory
	 */
	public void setWorkingDirectory(File pDirectory)
	{
		workingDirectory = pDirectory;
	}
	
	/**
	 * Sets the target for a copy of the standard output.
	 * 
	 * @param pStream the target or <code>null</code>
	 */
	public void setOutputForwarder(OutputStream pStream)
	{
		outputForwarder = pStream;
	}
	
	/**
	 * Sets the target for a copy of the error output.
	 * 
	 * @param pStream the target or <code>null</code>
	 */
	public void setErrorForwarder(OutputStream pStream)
	{
		errorForwarder = pStream;
	}
	
	/**
	 * Sets how many characters of each output are kept. Older characters are dropped.
	 * 
	 * @param pCount the number of characters, negative for all
	 */
	public void setBufferCharacterCount(int pCount)
	{
		bufferCharacterCount = pCount;
	}
	
	/**
	 * Sets whether the parameters are logged when the program starts. Disable it for secret parameters.
	 * 
	 * @param pEnabled <code>true</code> to log
	 */
	public void setParamsLogEnabled(boolean pEnabled)
	{
		paramsLogEnabled = pEnabled;
	}
	
	/**
	 * Adds a listener for the end of the program.
	 * 
	 * @param pListener the listener
	 */
	public void addListener(IExecuteListener pListener)
	{
		synchronized (listeners)
		{
			listeners.add(pListener);
		}
	}
	
	/**
	 * Removes a listener.
	 * 
	 * @param pListener the listener
	 */
	public void removeListener(IExecuteListener pListener)
	{
		synchronized (listeners)
		{
			listeners.remove(pListener);
		}
	}
	
	/**
	 * Starts the program.
	 * 
	 * @param pWait <code>true</code> to wait until the program ended
	 * @return if waiting: <code>true</code> if the program ended with exit code 0; otherwise <code>true</code>
	 * @throws IOException if the program can't be started
	 * @throws InterruptedException if waiting was interrupted
	 */
	public boolean execute(boolean pWait) throws IOException, InterruptedException
	{
		// The program is always the first element, followed by the parameters in the order they
		// were added.
		List<String> command = new ArrayList<String>();
		command.add(program);
		command.addAll(parameters);
		
		if (paramsLogEnabled)
		{
			// The full command is logged only when enabled; otherwise only the program is logged,
			// so the parameters stay out of the log.
			logger.debug("Execute ", command);
		}
		else
		{
			logger.debug("Execute ", program);
		}
		
		ProcessBuilder builder = new ProcessBuilder(command);
		
		if (workingDirectory != null)
		{
			builder.directory(workingDirectory);
		}
		
		// ProcessBuilder starts with the environment of the current process, so these variables
		// are added on top of it, and a variable with the same name replaces the inherited value.
		builder.environment().putAll(environment);
		
		// Both buffers are emptied before the start, so a reused instance never mixes text from an
		// earlier run into the new one.
		clearOutput();
		
		synchronized (error)
		{
			error.setLength(0);
		}
		
		final Process proc = builder.start();
		// The field gives isRunning, destroy and send access to the latest process, while the
		// threads below use the local proc.
		process = proc;
		
		readers = new Thread[] {startReader(proc.getInputStream(), output, outputForwarder, "out"),
				                startReader(proc.getErrorStream(), error, errorForwarder, "err")};
		
		// The waiter captures this local copy, so it joins exactly the readers of its own process.
		final Thread[] procReaders = readers;
		
		Thread waiter = new Thread(new Runnable()
		{
			/**
			 * Runs the task of the thread.
			 */
			public void run()
			{
				try
				{
					// Waits for the exit, then gives each reader up to 2 seconds to take the
					// remaining output, so listeners usually see the final text; if interrupted,
					// no listener is notified.
					proc.waitFor();
					
					for (Thread reader : procReaders)
					{
						reader.join(2000);
					}
				}
				catch (InterruptedException ie)
				{
					return;
				}
				
				fireDestroyed();
			}
		}, "Execute wait " + program);
		// Daemon threads don't keep the JVM alive when only they are left.
		waiter.setDaemon(true);
		waiter.start();
		
		if (pWait)
		{
			// The caller's own wait, separate from the waiter thread; each reader then gets up to
			// 5 seconds so the collected output is complete on return.
			int iExit = proc.waitFor();
			
			for (Thread reader : procReaders)
			{
				reader.join(5000);
			}
			
			// Exit code 0 gives true; for example, exit code 1 gives false.
			return iExit == 0;
		}
		
		// Without waiting, the result is true as soon as the program started.
		return true;
	}
	
	/**
	 * Gets whether the program runs.
	 * 
	 * @return <code>true</code> if running
	 */
	public boolean isRunning()
	{
		Process proc = process;
		
		// False before the first execute and after the program ended.
		return proc != null && proc.isAlive();
	}
	
	/**
	 * Stops the program and its child processes.
	 */
	public void destroy()
	{
		Process proc = process;
		
		if (proc != null)
		{
			// The child processes are signalled first, while they can still be found through the
			// parent.
			proc.descendants().forEach(ProcessHandle::destroy);
			proc.destroy();
			
			try
			{
				// Allows 3 seconds for a normal end before the process is killed.
				if (!proc.waitFor(3, java.util.concurrent.TimeUnit.SECONDS))
				{
					proc.destroyForcibly();
				}
			}
			catch (InterruptedException ie)
			{
				proc.destroyForcibly();
				// Restores the interrupt flag so the caller can still see the interruption.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Sends bytes to the standard input of the program.
	 * 
	 * @param pData the bytes
	 * @throws IOException if the program doesn't run or writing fails
	 */
	public void send(byte[] pData) throws IOException
	{
		Process proc = process;
		
		// Only null before the first execute.
		if (proc == null)
		{
			throw new IOException("Program is not running");
		}
		
		OutputStream out = proc.getOutputStream();
		out.write(pData);
		// Flushing hands the bytes to the program now instead of leaving them in a buffer.
		out.flush();
	}
	
	/**
	 * Gets the collected standard output.
	 * 
	 * @return the output
	 */
	public String getOutput()
	{
		synchronized (output)
		{
			return output.toString();
		}
	}
	
	/**
	 * Gets the collected error output.
	 * 
	 * @return the error output
	 */
	public String getError()
	{
		synchronized (error)
		{
			return error.toString();
		}
	}
	
	/**
	 * Forgets the collected standard output.
	 */
	public void clearOutput()
	{
		synchronized (output)
		{
			output.setLength(0);
		}
	}
	
	/**
	 * Gets the collected standard output and forgets it.
	 * 
	 * @return the output
	 */
	public String getAndClearOutput()
	{
		synchronized (output)
		{
			// Reading and clearing under one lock means no text that a reader appends in between
			// is lost.
			String sOutput = output.toString();
			output.setLength(0);
			
			return sOutput;
		}
	}
	
	/**
	 * Notifies the listeners that the program ended.
	 */
	private void fireDestroyed()
	{
		IExecuteListener[] list;
		
		synchronized (listeners)
		{
			// The listeners are copied under the lock and called outside it, so a listener may add
			// or remove listeners while the loop runs.
			list = listeners.toArray(new IExecuteListener[listeners.size()]);
		}
		
		for (IExecuteListener listener : list)
		{
			try
			{
				listener.destroyed(this);
			}
			catch (Throwable th)
			{
				// A failing listener is only logged, and the remaining listeners are still
				// notified.
				logger.error(th);
			}
		}
	}
	
	/**
	 * Starts a thread that reads an output of the program.
	 * 
	 * @param pStream the output
	 * @param pBuffer the buffer that collects the text
	 * @param pForwarder the target for a copy, or <code>null</code>
	 * @param pName the name of the output
	 * @return the started thread
	 */
	private Thread startReader(final InputStream pStream, final StringBuilder pBuffer, final OutputStream pForwarder, String pName)
	{
		Thread thread = new Thread(new Runnable()
		{
			/**
			 * Runs the task of the thread.
			 */
			public void run()
			{
				byte[] buffer = new byte[4096];
				int len;
				
				try
				{
					// read returns -1 once the program closes this output, which ends the loop.
					while ((len = pStream.read(buffer)) >= 0)
					{
						if (pForwarder != null)
						{
							try
							{
								// The copy goes out before the text is decoded into the buffer,
								// and a failing forwarder doesn't stop the collection.
								pForwarder.write(buffer, 0, len);
								pForwarder.flush();
							}
							catch (IOException ioe)
							{
								// the copy is optional
							}
						}
						
						synchronized (pBuffer)
						{
							pBuffer.append(new String(buffer, 0, len, Charset.defaultCharset()));
							
							// Keeps only the last bufferCharacterCount characters: with 10, a
							// buffer of 8 plus 5 appended gives 13, so the first 3 are deleted; a
							// negative count never trims, and 0 empties the buffer after every
							// chunk.
							if (bufferCharacterCount >= 0 && pBuffer.length() > bufferCharacterCount)
							{
								pBuffer.delete(0, pBuffer.length() - bufferCharacterCount);
							}
						}
					}
				}
				catch (IOException ioe)
				{
					// stream closed
				}
			}
		}, "Execute " + pName + " " + program);
		thread.setDaemon(true);
		thread.start();
		
		return thread;
	}
	
}	// Execute
