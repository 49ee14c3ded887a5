/*
 * Base for hand written proxies that route listener calls to an InvocationHandler. A subclass
 * looks up its interface method through the static method helper, which finds the calling class
 * with a StackWalker and caches the result per class and signature; it then passes that method and
 * the arguments to dispatch. equals, hashCode and toString also go through the handler, as with
 * java.lang.reflect.Proxy, with local fallbacks when the handler fails or answers with the wrong
 * type.
 */
package jvx.rad.util.event.proxy.impl;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The <code>AbstractListenerProxy</code> is the base of hand written listener proxies. A proxy
 * implements one listener interface and forwards every call of an interface method to an
 * {@link InvocationHandler}, the same way a dynamic proxy would do, but without generating classes
 * at runtime.
 */
public abstract class AbstractListenerProxy implements Serializable
{
	/** The walker that finds the proxy class calling {@link #method(String, Class...)}. */
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	
	/** The cache of resolved listener methods, per proxy class and method signature. */
	private static final Map<String, Method> METHODS = new ConcurrentHashMap<String, Method>();
	
	/** The handler that gets all calls. */
	private InvocationHandler handler;
	
	/**
	 * Creates a new <code>AbstractListenerProxy</code>.
	 * 
	 * @param pHandler the handler that gets all listener calls
	 */
	protected AbstractListenerProxy(InvocationHandler pHandler)
	{
		if (pHandler == null)
		{
			throw new IllegalArgumentException("The invocation handler is null!");
		}
		
		handler = pHandler;
	}
	
	/**
	 * Gets the handler that gets all listener calls.
	 * 
	 * @return the invocation handler
	 */
	public InvocationHandler getHandler()
	{
		return handler;
	}
	
	/**
	 * Finds the listener interface method with the given name and parameter types. The method is
	 * searched in the interfaces implemented by the calling proxy class.
	 * 
	 * @param pName the method name
	 * @param pParamTypes the parameter types
	 * @return the method of the listener interface
	 */
	protected static Method method(String pName, Class<?>... pParamTypes)
	{
		// RETAIN_CLASS_REFERENCE is required for getCallerClass. The result is the class whose
		// code called this helper, so the helper has to be called directly from the proxy
		// subclass.
		Class<?> clsCaller = WALKER.getCallerClass();
		
		Class<?>[] params = pParamTypes == null ? new Class<?>[0] : pParamTypes;
		
		// Example key: class p.MyProxy asking for actionPerformed(ActionEvent) gives
		// 'p.MyProxy#actionPerformed[class java.awt.event.ActionEvent]'.
		String sKey = clsCaller.getName() + "#" + pName + Arrays.toString(params);
		
		Method method = METHODS.get(sKey);
		
		if (method == null)
		{
			method = findMethod(clsCaller, pName, params);
			
			if (method == null)
			{
				throw new IllegalArgumentException("Method " + pName + Arrays.toString(params) 
						                           + " not found in the listener interfaces of " + clsCaller.getName());
			}
			
			// Two threads may resolve the same key at once; both find the same method, so the
			// second put stores an equal value.
			METHODS.put(sKey, method);
		}
		
		return method;
	}
	
	/**
	 * Searches the interfaces of a class and its super classes for a method.
	 * 
	 * @param pClass the class
	 * @param pName the method name
	 * @param pParamTypes the parameter types
	 * @return the found interface method or <code>null</code>
	 */
	private static Method findMethod(Class<?> pClass, String pName, Class<?>[] pParamTypes)
	{
		for (Class<?> cls = pClass; cls != null; cls = cls.getSuperclass())
		{
			// getInterfaces lists only directly declared interfaces, but getMethod on an interface
			// also finds methods of its super interfaces; the first interface that has the method
			// wins.
			for (Class<?> clsInterface : cls.getInterfaces())
			{
				try
				{
					return clsInterface.getMethod(pName, pParamTypes);
				}
				catch (NoSuchMethodException nsme)
				{
					// try the next interface
				}
			}
		}
		
		// not declared by an interface: use the method of the proxy itself
		try
		{
			// getMethod also returns public methods inherited from Object, such as toString().
			return pClass.getMethod(pName, pParamTypes);
		}
		catch (NoSuchMethodException nsme)
		{
			return null;
		}
	}
	
	/**
	 * Hands a listener call to the invocation handler.
	 * 
	 * @param pMethod the called listener method
	 * @param pArgs the arguments of the call
	 * @return the result of the handler
	 * @throws Throwable if the handler fails
	 */
	protected Object dispatch(Method pMethod, Object... pArgs) throws Throwable
	{
		// The proxy itself is passed as the handler's proxy argument, as with a dynamic proxy.
		return handler.invoke(this, pMethod, pArgs);
	}
	
	/**
	 * Calls a method of {@link Object} through the handler, the way a dynamic proxy does.
	 * 
	 * @param pName the method name
	 * @param pTypes the parameter types
	 * @param pArgs the arguments
	 * @return the result of the handler, or <code>null</code> if the handler does not answer it
	 */
	private Object invokeObjectMethod(String pName, Class<?>[] pTypes, Object[] pArgs)
	{
		try
		{
			return handler.invoke(this, Object.class.getMethod(pName, pTypes), pArgs);
		}
		catch (Throwable th)
		{
			// Any failure, including a handler that throws, yields null, so the callers below fall
			// back.
			return null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// Identity is answered locally, so a proxy always equals itself whatever the handler says.
		if (pObject == this)
		{
			return true;
		}
		
		Object result = invokeObjectMethod("equals", new Class<?>[] {Object.class}, new Object[] {pObject});
		
		return result instanceof Boolean && ((Boolean)result).booleanValue();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// As with a dynamic proxy, the arguments are null for a method without parameters. An
		// answer that is no Integer falls back to the identity hash.
		Object result = invokeObjectMethod("hashCode", new Class<?>[0], null);
		
		return result instanceof Integer ? ((Integer)result).intValue() : System.identityHashCode(this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		Object result = invokeObjectMethod("toString", new Class<?>[0], null);
		
		return result instanceof String ? (String)result : getClass().getName() + "[" + handler + "]";
	}
	
}	// AbstractListenerProxy
