/*
 * Keeps an ordered list of listeners for one listener interface and calls them by reflection when
 * an event is dispatched. Objects with a named method are wrapped in a ListenerHandler, which sits
 * inside a proxy of the interface: a hand-written `<interface>Proxy` class when one exists,
 * otherwise a dynamic proxy. dispatchEvent copies the regular and internal lists under the lock of
 * `listeners`, and adds the default listener only when the regular list is empty. It then resolves
 * one interface method, fits the event parameters to it, and calls every listener in turn. Proxy
 * classes are cached per interface in a static map shared by all handlers.
 */
package jvx.rad.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The <code>EventHandler</code> holds the listeners of one event and dispatches the event to them,
 * in the order they were added. A listener is either an instance of the listener interface
 * <code>L</code>, or any object with a named method ({@link #addListener(Object, String)}): that
 * method gets the event parameters when it takes them, or is called without parameters.
 * 
 * @param <L> the listener interface
 */
public class EventHandler<L> implements Serializable
{
	/** The cache of listener proxy classes per listener interface (Void.class if there is none). */
	private static final Map<Class<?>, Class<?>> PROXY_CLASSES = new ConcurrentHashMap<Class<?>, Class<?>>();
	
	/** The listener interface. */
	private Class<L> listenerType;
	
	/** The name of the listener method to call, or <code>null</code> if the interface decides. */
	private String methodName;
	
	/** The parameter types of the listener method, or <code>null</code> if not known. */
	private Class<?>[] parameterTypes;
	
	/** The listener proxy class given by the creator, or <code>null</code> to find it by name. */
	private Class<?> proxyClass;
	
	/** The resolved listener method. */
	private transient Method listenerMethod;
	
	/** The registered listeners in dispatch order. */
	private List<L> listeners = new ArrayList<L>();
	
	/** The internal listeners: they get every event after the listeners, but are not in {@link #getListeners()}. */
	private List<L> internalListeners = new ArrayList<L>();
	
	/** The listener that gets the event when no other listener is registered. */
	private L defaultListener;
	
	/** Whether events are dispatched. */
	private boolean dispatchEventsEnabled = true;
	
	/**
	 * Creates a new <code>EventHandler</code> for a listener interface with one method.
	 * 
	 * @param pListenerType the listener interface
	 */
	public EventHandler(Class<L> pListenerType)
	{
		// With no method name and no parameter types, getListenerMethod picks the method at the
		// first dispatch, which only succeeds without parameters when the interface has exactly
		// one candidate or the event parameters fit one.
		this(pListenerType, (String)null, (Class<?>[])null);
	}
	
	/**
	 * Creates a new <code>EventHandler</code> that calls the named method of the listener interface.
	 * 
	 * @param pListenerType the listener interface
	 * @param pMethodName the listener method to call, when the interface has several
	 */
	public EventHandler(Class<L> pListenerType, String pMethodName)
	{
		this(pListenerType, pMethodName, (Class<?>[])null);
	}
	
	/**
	 * Creates a new <code>EventHandler</code> whose listener method has the given parameter types.
	 * 
	 * @param pListenerType the listener interface
	 * @param pParameterTypes the parameter types of the listener method, or the listener proxy class
	 */
	public EventHandler(Class<L> pListenerType, Class<?>... pParameterTypes)
	{
		this(pListenerType, (String)null, pParameterTypes);
	}
	
	/**
	 * Creates a new <code>EventHandler</code> that calls the named method with the given parameter types.
	 * 
	 * @param pListenerType the listener interface
	 * @param pMethodName the listener method to call, or <code>null</code>
	 * @param pParameterTypes the parameter types of the listener method, or <code>null</code>
	 */
	public EventHandler(Class<L> pListenerType, String pMethodName, Class<?>... pParameterTypes)
	{
		if (pListenerType == null)
		{
			throw new IllegalArgumentException("The listener type is null!");
		}
		
		listenerType = pListenerType;
		methodName = pMethodName;
		
		// A single class that both extends AbstractListenerProxy and implements the listener
		// interface, for example `new EventHandler(IFoo.class, IFooProxy.class)`, is taken as the
		// proxy class; any other single class counts as a parameter type.
		if (pParameterTypes != null && pParameterTypes.length == 1 && pParameterTypes[0] != null
			&& AbstractListenerProxy.class.isAssignableFrom(pParameterTypes[0]) 
			&& pListenerType.isAssignableFrom(pParameterTypes[0]))
		{
			// a listener proxy class instead of parameter types
			proxyClass = pParameterTypes[0];
		}
		else
		{
			parameterTypes = pParameterTypes;
		}
	}
	
	/**
	 * Adds a listener at the end.
	 * 
	 * @param pListener the listener
	 */
	public void addListener(L pListener)
	{
		// A negative index is the append marker understood by the indexed overload.
		addListener(pListener, -1);
	}
	
	/**
	 * Adds a listener at the given position.
	 * 
	 * @param pListener the listener
	 * @param pIndex the position, or a negative value to add at the end
	 */
	public void addListener(L pListener, int pIndex)
	{
		if (pListener == null)
		{
			throw new IllegalArgumentException("The listener is null!");
		}
		
		// The `listeners` list is the one lock for both lists, so mutations and the snapshot in
		// dispatchEvent never see them half-changed.
		synchronized (listeners)
		{
			// An index past the end appends instead of throwing: with two listeners, index 5
			// appends, and index 2 also ends up last.
			if (pIndex < 0 || pIndex > listeners.size())
			{
				listeners.add(pListener);
			}
			else
			{
				listeners.add(pIndex, pListener);
			}
		}
	}
	
	/**
	 * Adds the named method of an object as listener, at the end.
	 * 
	 * @param pListener the object
	 * @param pMethodName the public method of the object to call
	 * @return the created listener
	 */
	public L addListener(Object pListener, String pMethodName)
	{
		return addListener(pListener, pMethodName, -1);
	}
	
	/**
	 * Adds the named method of an object as listener, at the given position.
	 * 
	 * @param pListener the object
	 * @param pMethodName the public method of the object to call
	 * @param pIndex the position, or a negative value to add at the end
	 * @return the created listener
	 */
	public L addListener(Object pListener, String pMethodName, int pIndex)
	{
		// createListener throws before anything is added, so a failed lookup leaves the list
		// unchanged.
		L listener = createListener(pListener, pMethodName);
		
		addListener(listener, pIndex);
		
		return listener;
	}
	
	/**
	 * Adds an internal listener at the end. An internal listener belongs to the framework: it gets
	 * every event after the listeners, but is not one of {@link #getListeners()}, so user code and
	 * checks for custom listeners don't see it, and {@link #removeAllListeners()} keeps it.
	 * 
	 * @param pListener the listener
	 */
	public void addInternalListener(L pListener)
	{
		if (pListener == null)
		{
			throw new IllegalArgumentException("The listener is null!");
		}
		
		// Internal listeners are guarded by the same `listeners` lock, not by their own list.
		synchronized (listeners)
		{
			internalListeners.add(pListener);
		}
	}
	
	/**
	 * Adds the named method of an object as internal listener, at the end.
	 * 
	 * @param pListener the object
	 * @param pMethodName the public method of the object to call
	 * @return the created listener
	 * @see #addInternalListener(Object)
	 */
	public L addInternalListener(Object pListener, String pMethodName)
	{
		L listener = createListener(pListener, pMethodName);
		
		addInternalListener(listener);
		
		return listener;
	}
	
	/**
	 * Removes an internal listener: the listener itself, or every internal listener created for
	 * the given object.
	 * 
	 * @param pListener the listener or the object whose internal listeners to remove
	 */
	public void removeInternalListener(Object pListener)
	{
		synchronized (listeners)
		{
			// Matching is by identity, either the listener itself or the target object held in its
			// ListenerHandler, so one call removes all internal listeners made for that object.
			internalListeners.removeIf(l -> l == pListener || getTarget(l) == pListener);
		}
	}
	
	/**
	 * Creates a listener that calls the named method of an object. The method gets the event
	 * parameters when it takes them; otherwise it is called without parameters.
	 * 
	 * @param pListener the object
	 * @param pMethodName the method of the object to call
	 * @return a listener of the listener interface
	 */
	public L createListener(Object pListener, String pMethodName)
	{
		if (pListener == null || pMethodName == null)
		{
			throw new IllegalArgumentException("Listener object and method name are required!");
		}
		
		// The ListenerHandler constructor throws IllegalArgumentException when the object has no
		// method of that name, so a mistyped name fails here and not at dispatch.
		ListenerHandler handler = new ListenerHandler(pListener, pMethodName);
		
		return createProxy(handler);
	}
	
	/**
	 * Creates an instance of the listener interface that hands all calls to the given handler. The
	 * proxy class <code>&lt;listener interface&gt;Proxy</code> is used when it exists, otherwise a
	 * dynamic proxy.
	 * 
	 * @param pHandler the invocation handler
	 * @return the listener
	 */
	protected L createProxy(InvocationHandler pHandler)
	{
		// A proxy class given to the constructor bypasses the cache; otherwise the first call for
		// an interface runs findProxyClass once and every later handler reuses its result.
		Class<?> clsProxy = proxyClass != null ? proxyClass : PROXY_CLASSES.computeIfAbsent(listenerType, EventHandler::findProxyClass);
		
		if (clsProxy != Void.class)
		{
			try
			{
				// The proxy class needs a public constructor taking an InvocationHandler; any
				// failure here silently falls back to the dynamic proxy below.
				return listenerType.cast(clsProxy.getConstructor(InvocationHandler.class).newInstance(pHandler));
			}
			catch (Exception e)
			{
				// use a dynamic proxy
			}
		}
		
		// The dynamic proxy implements only the listener interface and sends every call, Object
		// methods included, to the handler.
		return listenerType.cast(Proxy.newProxyInstance(getClassLoader(listenerType), new Class<?>[] {listenerType}, pHandler));
	}
	
	/**
	 * Finds the hand written proxy class of a listener interface.
	 * 
	 * @param pListenerType the listener interface
	 * @return the proxy class or <code>Void.class</code> if there is none
	 */
	private static Class<?> findProxyClass(Class<?> pListenerType)
	{
		try
		{
			// The lookup name is the interface name plus "Proxy", so `a.b.IFoo` looks for
			// `a.b.IFooProxy`; passing false loads the class without running its static
			// initializer.
			Class<?> cls = Class.forName(pListenerType.getName() + "Proxy", false, getClassLoader(pListenerType));
			
			if (AbstractListenerProxy.class.isAssignableFrom(cls) && pListenerType.isAssignableFrom(cls)
				&& !Modifier.isAbstract(cls.getModifiers()))
			{
				// This throws NoSuchMethodException when the constructor is missing, which the
				// catch below turns into "no proxy class".
				cls.getConstructor(InvocationHandler.class);
				
				return cls;
			}
		}
		catch (Throwable th)
		{
			// no proxy class
		}
		
		// Void.class marks "no proxy" because a ConcurrentHashMap cannot hold null values and
		// computeIfAbsent stores nothing for a null result, which would repeat the lookup every
		// time.
		return Void.class;
	}
	
	/**
	 * Gets the class loader of a class, or the loader of this class for system classes.
	 * 
	 * @param pClass the class
	 * @return the class loader
	 */
	private static ClassLoader getClassLoader(Class<?> pClass)
	{
		ClassLoader loader = pClass.getClassLoader();
		
		// Bootstrap classes such as `java.*` interfaces report a null loader, so the loader of
		// this class is used instead.
		return loader != null ? loader : EventHandler.class.getClassLoader();
	}
	
	/**
	 * Sets the listener that gets the event when no other listener is registered.
	 * 
	 * @param pListener the default listener or <code>null</code>
	 */
	public void setDefaultListener(L pListener)
	{
		defaultListener = pListener;
	}
	
	/**
	 * Sets the named method of an object as the listener that gets the event when no other listener
	 * is registered.
	 * 
	 * @param pListener the object or <code>null</code> to remove the default listener
	 * @param pMethodName the method of the object to call
	 */
	public void setDefaultListener(Object pListener, String pMethodName)
	{
		// A null object clears the default listener; otherwise a method name is required, because
		// createListener rejects null.
		defaultListener = pListener == null ? null : createListener(pListener, pMethodName);
	}
	
	/**
	 * Gets the listener that gets the event when no other listener is registered.
	 * 
	 * @return the default listener or <code>null</code>
	 */
	public L getDefaultListener()
	{
		return defaultListener;
	}
	
	/**
	 * Removes a listener: the listener itself, or every listener created for the given object.
	 * 
	 * @param pListener the listener or the object whose listeners to remove
	 */
	public void removeListener(Object pListener)
	{
		synchronized (listeners)
		{
			// Identity comparison: a listener built by addListener(Object, String) is removed by
			// passing either the returned listener or the original object.
			listeners.removeIf(l -> l == pListener || getTarget(l) == pListener);
		}
	}
	
	/**
	 * Removes the listeners created for the named method of the given object.
	 * 
	 * @param pListener the object
	 * @param pMethodName the method name
	 */
	public void removeListener(Object pListener, String pMethodName)
	{
		synchronized (listeners)
		{
			listeners.removeIf(l -> 
			{
				ListenerHandler handler = getListenerHandler(l);
				
				// Only listeners made by createListener have a handler; a null method name never
				// matches, because equals(null) is false.
				return handler != null && handler.target == pListener && handler.methodName.equals(pMethodName);
			});
		}
	}
	
	/**
	 * Removes all listeners. The default listener and the internal listeners stay.
	 */
	public void removeAllListeners()
	{
		synchronized (listeners)
		{
			// Only the regular list is cleared; internal listeners and the default listener are
			// separate fields and stay.
			listeners.clear();
		}
	}
	
	/**
	 * Gets the number of listeners that get the event, the internal listeners included.
	 * 
	 * @return the number of listeners
	 */
	public int getListenerCount()
	{
		synchronized (listeners)
		{
			// The default listener is not counted even when it would be the one called.
			return listeners.size() + internalListeners.size();
		}
	}
	
	/**
	 * Gets a copy of the listeners in dispatch order, without the internal listeners.
	 * 
	 * @return the listeners
	 */
	@SuppressWarnings("unchecked")
	public L[] getListeners()
	{
		synchronized (listeners)
		{
			// The array is created with the runtime listener type, so callers get a real `L[]` and
			// no ClassCastException from an `Object[]`.
			return listeners.toArray((L[])Array.newInstance(listenerType, listeners.size()));
		}
	}
	
	/**
	 * Sets whether events are dispatched.
	 * 
	 * @param pEnabled <code>true</code> to dispatch events, <code>false</code> to drop them
	 */
	public void setDispatchEventsEnabled(boolean pEnabled)
	{
		dispatchEventsEnabled = pEnabled;
	}
	
	/**
	 * Gets whether events are dispatched.
	 * 
	 * @return <code>true</code> if events are dispatched
	 */
	public boolean isDispatchEventsEnabled()
	{
		return dispatchEventsEnabled;
	}
	
	/**
	 * Dispatches the event to every listener in order; to the default listener when no other
	 * listener is registered; then to the internal listeners.
	 * 
	 * @param pEventParameter the event parameters
	 * @return the last non-<code>null</code> result of a listener
	 * @throws Throwable if a listener fails; the remaining listeners are not called
	 */
	public Object dispatchEvent(Object... pEventParameter) throws Throwable
	{
		// While dispatching is disabled, events are dropped without touching the listeners and the
		// result is null.
		if (!dispatchEventsEnabled)
		{
			return null;
		}
		
		// A null varargs array, as in `dispatchEvent((Object[])null)`, is treated as an event
		// without parameters.
		Object[] params = pEventParameter == null ? new Object[0] : pEventParameter;
		
		List<L> liCurrent;
		List<L> liInternal;
		
		synchronized (listeners)
		{
			// Copying lets listeners add or remove listeners during dispatch without changing this
			// run, and no lock is held while listener code runs.
			liCurrent = new ArrayList<L>(listeners);
			liInternal = new ArrayList<L>(internalListeners);
		}
		
		// The field is read once, so a concurrent setDefaultListener cannot change it between the
		// check and the use.
		L lDefault = defaultListener;
		
		// Only regular listeners suppress the default: with no regular listener, one internal
		// listener and a default set, the default runs first and then the internal one.
		if (liCurrent.isEmpty() && lDefault != null)
		{
			liCurrent.add(lDefault);
		}
		
		liCurrent.addAll(liInternal);
		
		if (liCurrent.isEmpty())
		{
			return null;
		}
		
		// One method and one argument array serve every listener, because all listeners implement
		// the same interface.
		Method method = getListenerMethod(params);
		Object[] args = adaptParameters(method, params);
		
		Object result = null;
		
		for (L listener : liCurrent)
		{
			// An exception from a listener leaves this loop, so later listeners, internal ones
			// included, are not called.
			Object value = invoke(method, listener, args);
			
			// The last non-null value wins: results "a", then null, then "b" return "b"; results
			// "a", then null return "a".
			if (value != null)
			{
				result = value;
			}
		}
		
		return result;
	}
	
	/**
	 * Calls a listener method and unwraps exceptions of the reflection call.
	 * 
	 * @param pMethod the listener method
	 * @param pListener the listener
	 * @param pArgs the arguments
	 * @return the result of the listener
	 * @throws Throwable the exception of the listener
	 */
	private static Object invoke(Method pMethod, Object pListener, Object[] pArgs) throws Throwable
	{
		try
		{
			return pMethod.invoke(pListener, pArgs);
		}
		catch (InvocationTargetException ite)
		{
			Throwable cause = ite.getCause();
			
			// Named-method listeners behind a dynamic proxy can throw checked exceptions that the
			// proxy wraps in UndeclaredThrowableException; unwrapping both layers gives the caller
			// the listener's own exception.
			if (cause instanceof UndeclaredThrowableException && cause.getCause() != null)
			{
				throw cause.getCause();
			}
			
			throw cause;
		}
	}
	
	/**
	 * Gets the listener method that handles the event.
	 * 
	 * @param pParams the event parameters
	 * @return the listener method
	 */
	private Method getListenerMethod(Object[] pParams)
	{
		// The cache is set only when the choice cannot depend on the event parameters.
		if (listenerMethod != null)
		{
			return listenerMethod;
		}
		
		List<Method> liCandidates = new ArrayList<Method>();
		
		for (Method method : listenerType.getMethods())
		{
			// Candidates are the interface's instance methods, narrowed to the configured method
			// name when one is set.
			if (!Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class
				&& (methodName == null || methodName.equals(method.getName())))
			{
				liCandidates.add(method);
			}
		}
		
		if (liCandidates.isEmpty())
		{
			throw new IllegalArgumentException("No listener method " + (methodName != null ? methodName + " " : "") 
					                           + "found in " + listenerType.getName());
		}
		
		Method found = null;
		boolean bCache = false;
		
		// A single candidate is always used and cached, whatever parameters the event carries.
		if (liCandidates.size() == 1)
		{
			found = liCandidates.get(0);
			bCache = true;
		}
		
		// An exact match of the declared parameter types is also independent of the event, so it
		// is cached too.
		if (found == null && parameterTypes != null)
		{
			for (Method method : liCandidates)
			{
				if (Arrays.equals(method.getParameterTypes(), parameterTypes))
				{
					found = method;
					bCache = true;
				}
			}
		}
		
		// The fallback picks the first candidate whose parameters fit the runtime values; it is
		// not cached, because another event's values could select a different overload.
		if (found == null)
		{
			for (Method method : liCandidates)
			{
				if (found == null && isCallable(method.getParameterTypes(), pParams))
				{
					found = method;
				}
			}
		}
		
		if (found == null)
		{
			throw new IllegalArgumentException("No listener method of " + listenerType.getName() 
					                           + " takes the parameters " + Arrays.toString(pParams));
		}
		
		// trySetAccessible returns false instead of throwing when access cannot be granted, so
		// invoke may still fail later for an inaccessible method.
		found.trySetAccessible();
		
		if (bCache)
		{
			listenerMethod = found;
		}
		
		return found;
	}
	
	/**
	 * Brings the event parameters to the parameter count of a method: missing parameters are
	 * <code>null</code> and surplus ones are dropped; varargs are packed.
	 * 
	 * @param pMethod the method
	 * @param pParams the event parameters
	 * @return the arguments for the method
	 */
	static Object[] adaptParameters(Method pMethod, Object[] pParams)
	{
		Class<?>[] types = pMethod.getParameterTypes();
		
		// Parameters are packed unless they already arrive as the varargs array: for `(String,
		// Object...)`, `("a", 1, 2)` becomes `["a", {1, 2}]`, while `("a", new Object[]{1, 2})` is
		// passed unchanged.
		if (pMethod.isVarArgs() 
			&& !(pParams.length == types.length && types[types.length - 1].isInstance(pParams[types.length - 1])))
		{
			int iFixed = types.length - 1;
			
			Object[] args = new Object[types.length];
			
			// With fewer parameters than fixed slots, the missing fixed arguments stay null.
			System.arraycopy(pParams, 0, args, 0, Math.min(iFixed, pParams.length));
			
			// No parameters beyond the fixed ones yields an empty varargs array rather than null.
			int iVarCount = Math.max(0, pParams.length - iFixed);
			
			Object varArgs = Array.newInstance(types[iFixed].getComponentType(), iVarCount);
			
			for (int i = 0; i < iVarCount; i++)
			{
				Array.set(varArgs, i, pParams[iFixed + i]);
			}
			
			args[iFixed] = varArgs;
			
			return args;
		}
		
		// When the count already matches, the caller's array is passed on without a copy or a type
		// check.
		if (types.length == pParams.length)
		{
			return pParams;
		}
		
		Object[] args = new Object[types.length];
		
		// Surplus parameters are cut off, and missing primitives get zero or false, because
		// Method.invoke rejects null for them: types `(int, String)` with no parameters give `[0,
		// null]`.
		System.arraycopy(pParams, 0, args, 0, Math.min(types.length, pParams.length));
		
		for (int i = pParams.length; i < types.length; i++)
		{
			args[i] = defaultValue(types[i]);
		}
		
		return args;
	}
	
	/**
	 * Checks whether parameters fit the given parameter types.
	 * 
	 * @param pTypes the parameter types
	 * @param pParams the parameters
	 * @return <code>true</code> if every parameter can be passed
	 */
	static boolean isCallable(Class<?>[] pTypes, Object[] pParams)
	{
		// The arity must match exactly; varargs methods are matched only with the packed array in
		// the last position.
		if (pTypes.length != pParams.length)
		{
			return false;
		}
		
		for (int i = 0; i < pTypes.length; i++)
		{
			// A null value fits any reference type but no primitive parameter.
			if (pParams[i] == null)
			{
				if (pTypes[i].isPrimitive())
				{
					return false;
				}
			}
			else if (!wrap(pTypes[i]).isInstance(pParams[i]))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Gets the wrapper class of a primitive type.
	 * 
	 * @param pType the type
	 * @return the wrapper class, or the type itself if it is no primitive
	 */
	private static Class<?> wrap(Class<?> pType)
	{
		if (!pType.isPrimitive())
		{
			return pType;
		}
		
		// A fresh one-element primitive array holds a boxed zero whose class is the wrapper, so
		// int gives Integer.
		return Array.get(Array.newInstance(pType, 1), 0).getClass();
	}
	
	/**
	 * Gets the default value of a type: <code>null</code>, or zero/false for primitives.
	 * 
	 * @param pType the type
	 * @return the default value
	 */
	static Object defaultValue(Class<?> pType)
	{
		// void is excluded because Array.newInstance rejects void.class; a void method gets null.
		if (pType.isPrimitive() && pType != void.class)
		{
			return Array.get(Array.newInstance(pType, 1), 0);
		}
		
		return null;
	}
	
	/**
	 * Gets the handler of a listener created by {@link #createListener(Object, String)}.
	 * 
	 * @param pListener the listener
	 * @return the handler or <code>null</code> if the listener is no such listener
	 */
	private static ListenerHandler getListenerHandler(Object pListener)
	{
		Object handler = null;
		
		// Hand-written proxies expose their handler through getHandler, and dynamic proxies
		// through Proxy.getInvocationHandler.
		if (pListener instanceof AbstractListenerProxy)
		{
			handler = ((AbstractListenerProxy)pListener).getHandler();
		}
		else if (pListener != null && Proxy.isProxyClass(pListener.getClass()))
		{
			handler = Proxy.getInvocationHandler(pListener);
		}
		
		// Handlers of any other kind count as no named-method listener.
		return handler instanceof ListenerHandler ? (ListenerHandler)handler : null;
	}
	
	/**
	 * Gets the object whose method a listener calls.
	 * 
	 * @param pListener the listener
	 * @return the object or <code>null</code> if the listener is no such listener
	 */
	private static Object getTarget(Object pListener)
	{
		ListenerHandler handler = getListenerHandler(pListener);
		
		return handler != null ? handler.target : null;
	}
	
	/**
	 * Gets the exception that a listener threw, from the wrappers of the event dispatching
	 * (reflection and runtime wrappers). When a {@link SilentAbortException} is found in the causes,
	 * it is returned, so that the caller can abort silently.
	 * 
	 * @param pThrowable the caught throwable
	 * @return the real exception, or the silent abort
	 */
	public static Throwable getWrappedExceptionAllowSilent(Throwable pThrowable)
	{
		int iDepth = 0;
		
		// The first pass finds a SilentAbortException anywhere in the cause chain; the limit of
		// 100 ends the walk on cyclic chains.
		for (Throwable th = pThrowable; th != null && iDepth < 100; th = th.getCause(), iDepth++)
		{
			if (th instanceof SilentAbortException)
			{
				return th;
			}
		}
		
		Throwable th = pThrowable;
		
		// The second pass peels only the known wrapper types and stops at the first other
		// exception, so an InvocationTargetException around an IllegalStateException returns the
		// IllegalStateException.
		while (th != null && th.getCause() != null && th.getCause() != th
			   && (th instanceof InvocationTargetException 
			       || th instanceof UndeclaredThrowableException
			       || th instanceof RuntimeEventHandler.WrappedException))
		{
			th = th.getCause();
		}
		
		return th;
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * The <code>ListenerHandler</code> forwards the calls of a listener to a named method of an object.
	 */
	private static final class ListenerHandler implements InvocationHandler, Serializable
	{
		/** The object whose method is called. */
		private final Object target;
		
		/** The name of the method to call. */
		private final String methodName;
		
		/** The resolved methods, per parameter count. */
		private transient Map<Integer, Method> methods;
		
		/**
		 * Creates a new <code>ListenerHandler</code>.
		 * 
		 * @param pTarget the object
		 * @param pMethodName the method name
		 */
		private ListenerHandler(Object pTarget, String pMethodName)
		{
			target = pTarget;
			methodName = pMethodName;
			
			// Validating at creation makes registration fail early; the actual method is chosen
			// per call in getMethod.
			if (findMethods(pTarget.getClass(), pMethodName).isEmpty())
			{
				throw new IllegalArgumentException("Method " + pMethodName + " not found in " + pTarget.getClass().getName());
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable
		{
			// A dynamic proxy passes null arguments for a method without parameters.
			Object[] args = pArgs == null ? new Object[0] : pArgs;
			
			// equals and hashCode are answered here so that two listeners made for the same object
			// and method compare equal and hash alike; a listener also equals its own target
			// object.
			if (pMethod.getDeclaringClass() == Object.class)
			{
				String sName = pMethod.getName();
				
				if ("equals".equals(sName) && args.length == 1)
				{
					Object other = args[0];
					
					if (other == pProxy || other == target)
					{
						return Boolean.TRUE;
					}
					
					ListenerHandler handler = getListenerHandler(other);
					
					return Boolean.valueOf(handler != null && handler.target == target && handler.methodName.equals(methodName));
				}
				else if ("hashCode".equals(sName))
				{
					// The hash combines the target's identity hash with the method name,
					// consistent with the equals rule above.
					return Integer.valueOf(System.identityHashCode(target) ^ methodName.hashCode());
				}
				else if ("toString".equals(sName))
				{
					return toString();
				}
			}
			
			// An interface varargs array is spread into single values so the named method can
			// declare them one by one: `[{1, "x"}]` becomes `[1, "x"]`.
			if (pMethod.isVarArgs() && args.length > 0 && args[args.length - 1] != null)
			{
				// the named method gets the variable arguments as single parameters
				Object varArgs = args[args.length - 1];
				
				int iVarCount = Array.getLength(varArgs);
				
				Object[] spread = new Object[args.length - 1 + iVarCount];
				
				System.arraycopy(args, 0, spread, 0, args.length - 1);
				
				for (int i = 0; i < iVarCount; i++)
				{
					spread[args.length - 1 + i] = Array.get(varArgs, i);
				}
				
				args = spread;
			}
			
			Method method = getMethod(args);
			
			Object result;
			
			try
			{
				// A method without parameters is called without arguments, whatever the event
				// carries.
				if (method.getParameterCount() == 0)
				{
					result = method.invoke(target);
				}
				else
				{
					result = method.invoke(target, adaptParameters(method, args));
				}
			}
			catch (InvocationTargetException ite)
			{
				// The target's own exception is rethrown; when it is checked and undeclared, the
				// dynamic proxy wraps it, and EventHandler.invoke unwraps it again.
				throw ite.getCause();
			}
			
			if (result == null)
			{
				// A null result is replaced with the default of the interface's return type, so an
				// interface method returning a primitive gets zero or false instead of failing to
				// unbox null.
				return defaultValue(pMethod.getReturnType());
			}
			
			return result;
		}
		
		/**
		 * Gets the method to call for the given arguments: a method that takes them, or else one
		 * without parameters.
		 * 
		 * @param pArgs the arguments
		 * @return the method
		 */
		private synchronized Method getMethod(Object[] pArgs)
		{
			// The map is transient, so it is rebuilt lazily after deserialization.
			if (methods == null)
			{
				methods = new ConcurrentHashMap<Integer, Method>();
			}
			
			// The cache is keyed by argument count but checked again with isCallable, because the
			// same count with other runtime types may need another overload.
			Method method = methods.get(Integer.valueOf(pArgs.length));
			
			if (method != null && isCallable(method.getParameterTypes(), pArgs))
			{
				return method;
			}
			
			List<Method> liMethods = findMethods(target.getClass(), methodName);
			
			Method found = null;
			
			for (Method m : liMethods)
			{
				// First choice: a method that takes exactly these arguments.
				if (found == null && pArgs.length > 0 && isCallable(m.getParameterTypes(), pArgs))
				{
					found = m;
				}
			}
			
			for (Method m : liMethods)
			{
				// Second choice: a method without parameters, which ignores the event parameters.
				if (found == null && m.getParameterCount() == 0)
				{
					found = m;
				}
			}
			
			for (Method m : liMethods)
			{
				// Last choice: a varargs method or one with the right count whose types did not
				// fit; the types are left to Method.invoke.
				if (found == null && (m.isVarArgs() || m.getParameterCount() == pArgs.length))
				{
					found = m;
				}
			}
			
			if (found == null)
			{
				throw new IllegalArgumentException("Method " + methodName + " of " + target.getClass().getName() 
						                           + " does not take " + Arrays.toString(pArgs));
			}
			
			found.trySetAccessible();
			
			// A new choice replaces the cached method for this argument count.
			methods.put(Integer.valueOf(pArgs.length), found);
			
			return found;
		}
		
		/**
		 * Finds all methods with the given name: the public ones first, then the declared ones of
		 * the class hierarchy.
		 * 
		 * @param pClass the class
		 * @param pName the method name
		 * @return the methods
		 */
		private static List<Method> findMethods(Class<?> pClass, String pName)
		{
			List<Method> liMethods = new ArrayList<Method>();
			
			// Public methods, inherited ones included, come first, so they are preferred over
			// non-public ones during selection.
			for (Method m : pClass.getMethods())
			{
				if (m.getName().equals(pName))
				{
					liMethods.add(m);
				}
			}
			
			for (Class<?> cls = pClass; cls != null; cls = cls.getSuperclass())
			{
				for (Method m : cls.getDeclaredMethods())
				{
					// Non-public methods are collected from the class upward, so a subclass
					// declaration comes before a superclass one; public ones are skipped because
					// the loop above already added them.
					if (m.getName().equals(pName) && !Modifier.isPublic(m.getModifiers()))
					{
						liMethods.add(m);
					}
				}
			}
			
			return liMethods;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			return target.getClass().getName() + "." + methodName;
		}
		
	}	// ListenerHandler
	
}	// EventHandler
