/*
 * Routes exceptions from anywhere in the program to a static, ordered list of listeners, and
 * writes them to the error log when the list is empty. The list is shared by all callers and
 * guarded by its own monitor; raise copies it under that lock and calls the listeners outside it.
 * Silent aborts are logged at debug level and never reach a listener.
 */
package jvx.rad.util;

import java.util.ArrayList;
import java.util.List;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

import jvx.rad.util.event.IExceptionListener;

/**
 * The <code>ExceptionHandler</code> hands raised exceptions to the registered
 * {@link IExceptionListener}s, in order. Without a listener the exception is logged.
 * {@link SilentAbortException}s are not handed on.
 */
public final class ExceptionHandler
{
	/** The registered listeners. */
	private static final List<IExceptionListener> LISTENERS = new ArrayList<IExceptionListener>();
	
	/**
	 * Invisible constructor, because the <code>ExceptionHandler</code> is a utility class.
	 */
	private ExceptionHandler()
	{
	}
	
	/**
	 * Adds a listener at the end.
	 * 
	 * @param pListener the listener
	 */
	public static void addExceptionListener(IExceptionListener pListener)
	{
		addExceptionListener(pListener, -1);
	}
	
	/**
	 * Adds a listener at the given position.
	 * 
	 * @param pListener the listener
	 * @param pIndex the position, or a negative value to add at the end
	 */
	public static void addExceptionListener(IExceptionListener pListener, int pIndex)
	{
		if (pListener == null)
		{
			throw new IllegalArgumentException("The listener is null!");
		}
		
		synchronized (LISTENERS)
		{
			// An index past the end, like 5 with two listeners, appends instead of throwing; index
			// 0 makes the listener the first one called. Duplicates are kept.
			if (pIndex < 0 || pIndex > LISTENERS.size())
			{
				LISTENERS.add(pListener);
			}
			else
			{
				LISTENERS.add(pIndex, pListener);
			}
		}
	}
	
	/**
	 * Removes a listener.
	 * 
	 * @param pListener the listener
	 */
	public static void removeExceptionListener(IExceptionListener pListener)
	{
		synchronized (LISTENERS)
		{
			// Compares by identity, so every entry of a listener added twice goes at once; an
			// unknown or null listener changes nothing.
			LISTENERS.removeIf(l -> l == pListener);
		}
	}
	
	/**
	 * Raises an exception: it is handed to every registered listener, or logged when there is none.
	 * Exceptions that wrap a {@link SilentAbortException} are ignored.
	 * 
	 * @param pThrowable the exception
	 */
	public static void raise(Throwable pThrowable)
	{
		if (pThrowable == null)
		{
			return;
		}
		
		// The silent check below applies to what this call returns, not to the raw argument.
		Throwable th = EventHandler.getWrappedExceptionAllowSilent(pThrowable);
		
		ILogger logger = LoggerFactory.getInstance(ExceptionHandler.class);
		
		if (th instanceof SilentAbortException)
		{
			logger.debug(th);
			
			return;
		}
		
		IExceptionListener[] listeners;
		
		synchronized (LISTENERS)
		{
			// The copy lets a listener add or remove listeners while it is called, and keeps the
			// lock free during the calls.
			listeners = LISTENERS.toArray(new IExceptionListener[LISTENERS.size()]);
		}
		
		if (listeners.length == 0)
		{
			logger.error(th);
		}
		else
		{
			for (IExceptionListener listener : listeners)
			{
				try
				{
					listener.handleException(th);
				}
				catch (Throwable thListener)
				{
					// A failing listener is only logged, so the remaining listeners still get the
					// exception.
					logger.error("Exception listener failed: ", listener, thListener);
				}
			}
		}
	}
	
	/**
	 * Shows an exception to the user: it is handed to the registered listeners like with
	 * {@link #raise(Throwable)}.
	 * 
	 * @param pThrowable the exception
	 */
	public static void show(Throwable pThrowable)
	{
		raise(pThrowable);
	}
	
}	// ExceptionHandler
