/*
 * Turns exceptions into text and walks their cause chains. getThrowables builds the chain from the
 * outermost exception inward, and getRootCause and getThrowable both read that list, so they share
 * its stop on cycles.
 */
package com.obnodor.util.type;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Exception helpers: cause chains and stack trace texts.
 */
public final class ExceptionUtil
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private ExceptionUtil()
	{
	}
	
	/**
	 * Gets the text of an exception.
	 * 
	 * @param pThrowable the exception
	 * @param pDeep <code>true</code> for the stack trace with all causes, <code>false</code> for the class and
	 *              message only
	 * @return the text, or <code>null</code> for <code>null</code>
	 */
	public static String dump(Throwable pThrowable, boolean pDeep)
	{
		if (pThrowable == null)
		{
			return null;
		}
		
		if (!pDeep)
		{
			// toString gives the class name and, if present, the localized message, without the
			// stack trace or causes.
			return pThrowable.toString();
		}
		
		StringWriter writer = new StringWriter();
		
		// Closing the PrintWriter flushes the trace into the StringWriter before it is read;
		// printStackTrace also writes the Caused by sections.
		try (PrintWriter pw = new PrintWriter(writer))
		{
			pThrowable.printStackTrace(pw);
		}
		
		return writer.toString();
	}
	
	/**
	 * Gets the exception and its causes, the exception first.
	 * 
	 * @param pThrowable the exception
	 * @return the chain (empty for <code>null</code>)
	 */
	public static List<Throwable> getThrowables(Throwable pThrowable)
	{
		List<Throwable> list = new ArrayList<Throwable>();
		
		Throwable th = pThrowable;
		
		// The contains check stops on a cycle: A caused by B caused by A gives [A, B].
		while (th != null && !list.contains(th))
		{
			list.add(th);
			
			th = th.getCause();
		}
		
		return list;
	}
	
	/**
	 * Gets the last cause of an exception.
	 * 
	 * @param pThrowable the exception
	 * @return the root cause, the exception itself if it has no cause, or <code>null</code>
	 */
	public static Throwable getRootCause(Throwable pThrowable)
	{
		List<Throwable> list = getThrowables(pThrowable);
		
		// The last element is the deepest cause; a null input gives an empty list and so null.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}
	
	/**
	 * Gets the first exception of a type in the cause chain.
	 * 
	 * @param <T> the type
	 * @param pThrowable the exception
	 * @param pClass the type
	 * @return the exception or <code>null</code> if the chain has none of the type
	 */
	public static <T extends Throwable> T getThrowable(Throwable pThrowable, Class<T> pClass)
	{
		for (Throwable th : getThrowables(pThrowable))
		{
			// isInstance also accepts subclasses, and the list is walked outermost first, so the
			// outermost matching exception is returned.
			if (pClass.isInstance(th))
			{
				return pClass.cast(th);
			}
		}
		
		return null;
	}
	
}	// ExceptionUtil
