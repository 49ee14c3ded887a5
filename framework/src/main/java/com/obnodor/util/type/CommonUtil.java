/*
 * Small static helpers: equality that handles null and arrays, a null default, quiet closing of
 * any object with a close method, and finding a free local TCP port. Both close overloads return
 * null so a caller can write x = close(x). The port search combines a bind test with an optional
 * connect test on 127.0.0.1.
 */
package com.obnodor.util.type;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Common helpers: null safe comparison, default values, closing resources and network ports.
 */
public final class CommonUtil
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private CommonUtil()
	{
	}
	
	/**
	 * Compares two objects, null safe. Arrays are compared element by element.
	 * 
	 * @param pFirst the first object
	 * @param pSecond the second object
	 * @return <code>true</code> if both are <code>null</code> or equal
	 */
	public static boolean equals(Object pFirst, Object pSecond)
	{
		if (pFirst == pSecond)
		{
			return true;
		}
		
		if (pFirst == null || pSecond == null)
		{
			return false;
		}
		
		if (pFirst.getClass().isArray() && pSecond.getClass().isArray())
		{
			// Wrapping each array in a one-element Object array lets deepEquals pick the matching
			// comparison: element by element for primitive arrays and recursive for nested object
			// arrays. An int[] and a long[] holding the same numbers are not equal.
			return Arrays.deepEquals(new Object[] {pFirst}, new Object[] {pSecond});
		}
		
		return pFirst.equals(pSecond);
	}
	
	/**
	 * Gets a value or a default.
	 * 
	 * @param <T> the value type
	 * @param pValue the value
	 * @param pDefault the default
	 * @return pValue, or pDefault if pValue is <code>null</code>
	 */
	public static <T> T nvl(T pValue, T pDefault)
	{
		return pValue == null ? pDefault : pValue;
	}
	
	/**
	 * Closes an object quietly: {@link AutoCloseable}s and objects with a public <code>close()</code> method.
	 * The elements of an array are closed one by one.
	 * 
	 * @param <T> the object type
	 * @param pObject the object, or <code>null</code>
	 * @return always <code>null</code>, to clear the variable that held the object
	 */
	public static <T> T close(T pObject)
	{
		if (pObject != null)
		{
			if (pObject.getClass().isArray())
			{
				// Primitive arrays have nothing to close and are skipped. Elements of object
				// arrays go back through close, so nested arrays are closed recursively and null
				// elements are ignored.
				if (!pObject.getClass().getComponentType().isPrimitive())
				{
					for (int i = 0, len = Array.getLength(pObject); i < len; i++)
					{
						close(Array.get(pObject, i));
					}
				}
			}
			else
			{
				closeQuietly(pObject);
			}
		}
		
		return null;
	}
	
	/**
	 * Closes objects quietly, in the given order.
	 * 
	 * @param pObjects the objects
	 * @return always <code>null</code>, to clear the variable that held the object
	 */
	public static Object close(Object... pObjects)
	{
		if (pObjects != null)
		{
			for (Object object : pObjects)
			{
				// Each object is closed even when an earlier one fails, because closeQuietly
				// swallows every error.
				close(object);
			}
		}
		
		return null;
	}
	
	/**
	 * Searches a free port in a range.
	 * 
	 * @param pFrom the first port
	 * @param pTo the last port
	 * @return the free port, or -1 if none is free
	 */
	public static int getFreePort(int pFrom, int pTo)
	{
		return getFreePort(pFrom, pTo, false);
	}
	
	/**
	 * Searches a free port in a range. A port is free if a server socket can be bound to it.
	 * 
	 * @param pFrom the first port
	 * @param pTo the last port
	 * @param pCheckConnect <code>true</code> to check also that nobody answers on the port at localhost
	 * @return the free port, or -1 if none is free
	 */
	public static int getFreePort(int pFrom, int pTo, boolean pCheckConnect)
	{
		for (int port = pFrom; port <= pTo; port++)
		{
			// A port is taken only if the bind succeeds and, when asked, no local server answers.
			// For example, for 8080..8082 with 8080 bound, 8081 is returned. Each connect check
			// may wait up to three seconds.
			if (isFree(port) && (!pCheckConnect || !isReachable("127.0.0.1", port)))
			{
				return port;
			}
		}
		
		return -1;
	}
	
	/**
	 * Gets whether a TCP connection to a host and port can be opened within 3 seconds.
	 * 
	 * @param pHost the host
	 * @param pPort the port
	 * @return <code>true</code> if reachable
	 */
	public static boolean isReachable(String pHost, int pPort)
	{
		Socket socket = new Socket();
		
		try
		{
			socket.connect(new InetSocketAddress(pHost, pPort), 3000);
			
			return true;
		}
		catch (IOException ioe)
		{
			return false;
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException ioe)
			{
				// ignore
			}
		}
	}
	
	/**
	 * Gets whether a server socket can be bound to a port.
	 * 
	 * @param pPort the port
	 * @return <code>true</code> if free
	 */
	private static boolean isFree(int pPort)
	{
		try (ServerSocket socket = new ServerSocket())
		{
			// Reuse must be switched off before bind to take effect, so a port still held by a
			// closing connection is reported busy. Try-with-resources releases the port again
			// before returning.
			socket.setReuseAddress(false);
			socket.bind(new InetSocketAddress(pPort));
			
			return true;
		}
		catch (IOException ioe)
		{
			return false;
		}
	}
	
	/**
	 * Closes one object and ignores all errors.
	 * 
	 * @param pObject the object
	 */
	private static void closeQuietly(Object pObject)
	{
		try
		{
			if (pObject instanceof AutoCloseable)
			{
				((AutoCloseable)pObject).close();
			}
			else
			{
				// Objects that are not AutoCloseable are closed through a public close method
				// found by reflection. An object without one throws NoSuchMethodException, which
				// the catch below ignores.
				Method method = pObject.getClass().getMethod("close");
				method.setAccessible(true);
				method.invoke(pObject);
			}
		}
		catch (Throwable th)
		{
			// closing is best effort
		}
	}
	
}	// CommonUtil
