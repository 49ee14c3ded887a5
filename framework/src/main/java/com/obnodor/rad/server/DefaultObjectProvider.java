/*
 * Resolves and calls server objects for sessions by reflection. On session creation the listener
 * builds one life-cycle object per session id and links it to a parent: the master session's
 * object for a sub session, or an application object cached per application name and class.
 * Lookups split a dotted name, search the first segment up the parent chain, stopping at a
 * strictly isolated object, and walk the rest through beans, maps and Accessible getters. Method
 * calls pick the best-scoring public overload, including variable arguments, and rethrow the
 * method's own exception.
 */
package com.obnodor.rad.server;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.obnodor.rad.server.annotation.Accessible;
import com.obnodor.rad.server.annotation.StrictIsolation;
import com.obnodor.rad.server.security.ISecurityManager;
import com.obnodor.util.log.LoggerFactory;

import jvx.rad.server.IConfiguration;
import jvx.rad.server.ISession;
import jvx.rad.server.event.ISessionListener;

/**
 * The <code>DefaultObjectProvider</code> provides the server objects of the sessions. Each session
 * has a life-cycle object (a {@link GenericBean}), created when the session is created: the class
 * named by the session property <code>client.lifecyclename</code>, or for a master session the
 * application property <code>/application/lifecycle/mastersession</code>. Its parent is the
 * life-cycle object of the master session (for sub sessions) or the application object
 * (<code>/application/lifecycle/application</code>, one per application).
 * <p>
 * An object is found by name in the life-cycle object: a stored object, else the result of the
 * getter <code>get&lt;Name&gt;()</code> of the life-cycle object, else the same in the parent
 * objects (not for life-cycle objects with {@link StrictIsolation}). A name with dots reaches into
 * the found objects: life-cycle objects, maps, or getters marked {@link Accessible}.
 */
public class DefaultObjectProvider implements ISessionListener
{
	/** the server. */
	private final Server server;
	
	/** the life-cycle objects by session id. */
	private final Map<Object, GenericBean> lifeCycleObjects = new ConcurrentHashMap<Object, GenericBean>();
	
	/** the application objects by application name. */
	private final Map<String, GenericBean> applicationObjects = new ConcurrentHashMap<String, GenericBean>();
	
	/**
	 * Creates a new <code>DefaultObjectProvider</code>. It listens to the sessions of the server.
	 * 
	 * @param pServer the server
	 */
	public DefaultObjectProvider(Server pServer)
	{
		server = pServer;
		
		// Registers during construction, so sessionCreated runs for every later session. Sessions
		// that already exist get their object lazily on first access through getLifeCycleObject.
		pServer.getSessionManager().addSessionListener(this);
	}
	
	/**
	 * Gets the security manager that authenticates the users of an application: the one of its
	 * configuration. A provider that hosts applications may put its own in front of it.
	 * 
	 * @param pApplicationName the application name
	 * @param pSecurityManager the security manager of the application's configuration
	 * @return the security manager of the application
	 */
	public ISecurityManager getSecurityManager(String pApplicationName, ISecurityManager pSecurityManager)
	{
		// The base provider puts nothing in front of the configured manager and returns it
		// unchanged.
		return pSecurityManager;
	}
	
	/**
	 * Gets the server.
	 * 
	 * @return the server
	 */
	public Server getServer()
	{
		return server;
	}
	
	/**
	 * Gets the class loader for the life-cycle objects of a session.
	 * 
	 * @param pSession the session
	 * @return the class loader
	 */
	public ClassLoader getClassLoader(ISession pSession)
	{
		// The calling thread's context loader is preferred; the provider's own loader is the
		// fallback when the thread has none.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		
		if (loader == null)
		{
			loader = getClass().getClassLoader();
		}
		
		return loader;
	}
	
	/**
	 * Gets a server object of a session.
	 * 
	 * @param pSession the session
	 * @param pObjectName the object name, <code>null</code> for the life-cycle object itself
	 * @return the object, or <code>null</code> if there is no such object
	 * @throws Throwable if the object can not be created
	 */
	public Object getObject(ISession pSession, String pObjectName) throws Throwable
	{
		GenericBean lco = getLifeCycleObject(pSession);
		
		if (pObjectName == null)
		{
			return lco;
		}
		
		// A name like "a.b.c" looks up "a" in the life-cycle chain, then "b" inside that result,
		// then "c" inside that.
		String[] sParts = pObjectName.split("\\.");
		
		Object obj = findInLifeCycleObject(pSession, lco, sParts[0]);
		
		// Stops at the first missing segment, so the whole path yields null instead of looking
		// into null.
		for (int i = 1; i < sParts.length && obj != null; i++)
		{
			obj = findInObject(pSession, obj, sParts[i]);
		}
		
		return obj;
	}
	
	/**
	 * Puts a server object into the life-cycle object of a session.
	 * 
	 * @param pSession the session
	 * @param pObjectName the object name
	 * @param pObject the object, or <code>null</code> to remove it
	 * @return the previous object
	 * @throws Throwable if the life-cycle object can not be created
	 */
	public Object putObject(ISession pSession, String pObjectName, Object pObject) throws Throwable
	{
		return getLifeCycleObject(pSession).put(pObjectName, pObject);
	}
	
	/**
	 * Calls a method of a server object of a session.
	 * 
	 * @param pSession the session
	 * @param pObjectName the object name, <code>null</code> for an action of the life-cycle object
	 * @param pMethodName the method name
	 * @param pParameters the parameters
	 * @return the result
	 * @throws Throwable the error of the method, or if the object or method does not exist
	 */
	public Object invoke(ISession pSession, String pObjectName, String pMethodName, Object... pParameters) throws Throwable
	{
		// A null parameter array is treated as no parameters, so matching compares against length
		// 0.
		Object[] params = pParameters == null ? new Object[0] : pParameters;
		
		if (pObjectName == null)
		{
			GenericBean lco = getLifeCycleObject(pSession);
			boolean bStrict = isStrict(lco);
			
			// An action is searched in the session's object and then in its parents, and the first
			// object with a fitting method wins. If the session's own object is strictly isolated,
			// the search ends after it.
			for (GenericBean bean = lco; bean != null; bean = bStrict ? null : bean.getParent())
			{
				Method method = findMethod(bean.getClass(), pMethodName, params);
				
				if (method != null)
				{
					return invoke(bean, method, params);
				}
			}
			
			throw new NoSuchMethodException("Action '" + pMethodName + "' not found!");
		}
		
		// Named objects resolve exactly as in getObject; the method is then looked up on the
		// object's runtime class only.
		Object obj = getObject(pSession, pObjectName);
		
		if (obj == null)
		{
			throw new IllegalArgumentException("Object '" + pObjectName + "' not found!");
		}
		
		Method method = findMethod(obj.getClass(), pMethodName, params);
		
		if (method == null)
		{
			throw new NoSuchMethodException("Method '" + pMethodName + "' of object '" + pObjectName + "' not found!");
		}
		
		return invoke(obj, method, params);
	}
	
	/**
	 * Creates the life-cycle object of a new session.
	 * 
	 * @param pSession the session
	 */
	public void sessionCreated(ISession pSession)
	{
		try
		{
			// Checked exceptions from creation are wrapped because a listener method cannot
			// declare them. Runtime exceptions and errors pass through unchanged.
			getLifeCycleObject(pSession);
		}
		catch (RuntimeException re)
		{
			throw re;
		}
		catch (Error er)
		{
			throw er;
		}
		catch (Throwable th)
		{
			throw new RuntimeException(th);
		}
	}
	
	/**
	 * Destroys the life-cycle object of a session.
	 * 
	 * @param pSession the session
	 */
	public void sessionDestroyed(ISession pSession)
	{
		// Removing the entry first means later calls for this id create a fresh object instead of
		// reusing the destroyed one, and a second destroy finds nothing to do.
		GenericBean lco = lifeCycleObjects.remove(pSession.getId());
		
		if (lco != null)
		{
			// destroy runs inside a context naming the session and the method "destroy". The
			// context is released in finally, and a failure is only logged, so session teardown
			// continues.
			CallContext context = new CallContext(pSession, null, "destroy");
			
			try
			{
				lco.destroy();
			}
			catch (Throwable th)
			{
				LoggerFactory.getInstance(DefaultObjectProvider.class).error(th);
			}
			finally
			{
				context.release();
			}
		}
	}
	
	/**
	 * Gets the life-cycle object of a session and creates it if needed.
	 * 
	 * @param pSession the session
	 * @return the life-cycle object
	 * @throws Throwable if it can not be created
	 */
	protected GenericBean getLifeCycleObject(ISession pSession) throws Throwable
	{
		// Double-checked lookup: the concurrent map answers the common case without locking. The
		// synchronized block creates at most one object per session id when threads race. A sub
		// session's creation recurses into this method for its master, which works because the
		// monitor is reentrant.
		GenericBean lco = lifeCycleObjects.get(pSession.getId());
		
		if (lco != null)
		{
			return lco;
		}
		
		synchronized (this)
		{
			lco = lifeCycleObjects.get(pSession.getId());
			
			if (lco == null)
			{
				lco = createLifeCycleObject(pSession);
				
				lifeCycleObjects.put(pSession.getId(), lco);
			}
			
			return lco;
		}
	}
	
	/**
	 * Creates the life-cycle object of a session, with its parent.
	 * 
	 * @param pSession the session
	 * @return the life-cycle object
	 * @throws Throwable if it can not be created
	 */
	private GenericBean createLifeCycleObject(ISession pSession) throws Throwable
	{
		ClassLoader loader = getClassLoader(pSession);
		
		GenericBean parent;
		// A life-cycle name set on the session wins; only master sessions fall back to the
		// application property.
		String sClassName = pSession.getLifeCycleName();
		
		if (pSession instanceof SubSession)
		{
			MasterSession master = ((SubSession)pSession).getMasterSession();
			
			// The master's object is created first if needed, so that it can become the parent.
			parent = getLifeCycleObject(master);
			
			if (sClassName == null)
			{
				throw new IllegalArgumentException("No life-cycle object for the sub session!");
			}
		}
		else
		{
			IConfiguration config = pSession.getConfig();
			
			if (sClassName == null)
			{
				sClassName = config.getProperty("/application/lifecycle/mastersession");
			}
			
			if (sClassName == null)
			{
				throw new IllegalArgumentException("No life-cycle object for application '" + pSession.getApplicationName() + "'!");
			}
			
			// With no application property, the application object is null and the master's object
			// has no parent.
			parent = getApplicationObject(pSession, config.getProperty("/application/lifecycle/application"), loader);
		}
		
		Class<?> clazz = Class.forName(sClassName, true, loader);
		
		// Only GenericBean classes may be created, which limits what a session-supplied class name
		// can instantiate.
		if (!GenericBean.class.isAssignableFrom(clazz))
		{
			throw new SecurityException("'" + sClassName + "' is no life-cycle object!");
		}
		
		// Under a strictly isolated parent, only the parent's own class or a subclass may be
		// created. For example, a strict parent of class A refuses a sub session class B unless B
		// extends A.
		if (parent != null && isStrict(parent) && !parent.getClass().isAssignableFrom(clazz))
		{
			throw new SecurityException("Access to '" + sClassName + "' is not allowed!");
		}
		
		GenericBean lco = instantiate(pSession, clazz);
		
		// A strictly isolated object never gets a parent, so lookups and actions never climb above
		// it.
		if (!isStrict(lco))
		{
			lco.setParent(parent);
		}
		
		return lco;
	}
	
	/**
	 * Gets the application object of the application of a session, and creates it if needed.
	 * 
	 * @param pSession the session
	 * @param pClassName the class name of the application object, or <code>null</code> if there is none
	 * @param pLoader the class loader
	 * @return the application object, or <code>null</code> if there is none
	 * @throws Throwable if it can not be created
	 */
	private GenericBean getApplicationObject(ISession pSession, String pClassName, ClassLoader pLoader) throws Throwable
	{
		if (pClassName == null)
		{
			return null;
		}
		
		// The key joins the application name and the class name. Two applications with the same
		// class get separate objects, and a changed class for one application gets a new object.
		String sKey = pSession.getApplicationName() + ":" + pClassName;
		
		GenericBean app = applicationObjects.get(sKey);
		
		// Check-then-put without its own lock. It is reached only from createLifeCycleObject,
		// which runs inside the provider's monitor in getLifeCycleObject.
		if (app == null)
		{
			Class<?> clazz = Class.forName(pClassName, true, pLoader);
			
			if (!GenericBean.class.isAssignableFrom(clazz))
			{
				throw new SecurityException("'" + pClassName + "' is no life-cycle object!");
			}

			app = instantiate(pSession, clazz);
			
			applicationObjects.put(sKey, app);
		}
		
		return app;
	}
	
	/**
	 * Creates a life-cycle object in the context of a session.
	 * 
	 * @param pSession the session
	 * @param pClass the class
	 * @return the new object
	 * @throws Throwable the error of the constructor
	 */
	private GenericBean instantiate(ISession pSession, Class<?> pClass) throws Throwable
	{
		// Constructors run inside a context naming the session and the method "<init>", so
		// constructor code can reach the current session. The context is released in finally.
		CallContext context = new CallContext(pSession, null, "<init>");
		
		try
		{
			// Only a no-argument constructor is used; a class without one fails with
			// NoSuchMethodException.
			java.lang.reflect.Constructor<?> ctor = pClass.getDeclaredConstructor();
			
			// Non-public constructors or classes are opened for reflection, so package-private
			// life-cycle classes still instantiate.
			if (!Modifier.isPublic(ctor.getModifiers()) || !Modifier.isPublic(pClass.getModifiers()))
			{
				ctor.setAccessible(true);
			}
			
			return (GenericBean)ctor.newInstance();
		}
		catch (InvocationTargetException ite)
		{
			// Unwraps the reflection wrapper so the caller sees the constructor's own exception.
			throw ite.getCause();
		}
		finally
		{
			context.release();
		}
	}
	
	/**
	 * Gets whether a life-cycle object is strictly isolated.
	 * 
	 * @param pBean the life-cycle object
	 * @return <code>true</code> if it has {@link StrictIsolation}
	 */
	private static boolean isStrict(GenericBean pBean)
	{
		// Looks only at the object's class, so isolation is a property of the class, not of the
		// instance.
		return pBean.getClass().isAnnotationPresent(StrictIsolation.class);
	}
	
	/**
	 * Finds an object in a life-cycle object and its parents.
	 * 
	 * @param pSession the session
	 * @param pBean the life-cycle object
	 * @param pName the object name
	 * @return the object, or <code>null</code>
	 * @throws Throwable if the getter fails
	 */
	private Object findInLifeCycleObject(ISession pSession, GenericBean pBean, String pName) throws Throwable
	{
		boolean bStrict = isStrict(pBean);
		
		// At each level a stored object or getter result wins, and a lower level wins over its
		// parents.
		for (GenericBean bean = pBean; bean != null; bean = bStrict ? null : bean.getParent())
		{
			Object obj = findInBean(bean, pName);
			
			if (obj != null)
			{
				return obj;
			}
		}
		
		return null;
	}
	
	/**
	 * Finds an object in a life-cycle object: stored or by its getter.
	 * 
	 * @param pBean the life-cycle object
	 * @param pName the object name
	 * @return the object, or <code>null</code>
	 * @throws Throwable if the getter fails
	 */
	private Object findInBean(GenericBean pBean, String pName) throws Throwable
	{
		// A stored object wins over the getter, so putObject can shadow what a getter would
		// return.
		Object obj = pBean.get(pName);
		
		if (obj == null && pName.length() > 0)
		{
			Method getter = findGetter(pBean.getClass(), pName);
			
			// Only getters declared in GenericBean subclasses count. getParent and getClass,
			// declared in GenericBean and Object, never resolve as server objects for the names
			// "parent" or "class".
			if (getter != null && GenericBean.class.isAssignableFrom(getter.getDeclaringClass()) 
				&& getter.getDeclaringClass() != GenericBean.class)
			{
				// The getter's result is not stored here. Each lookup calls the getter again
				// unless the getter stores the result itself.
				obj = invoke(pBean, getter, new Object[0]);
			}
		}
		
		return obj;
	}
	
	/**
	 * Finds an object in another object: a life-cycle object, a map or an {@link Accessible} getter.
	 * 
	 * @param pSession the session
	 * @param pObject the object
	 * @param pName the name
	 * @return the object, or <code>null</code>
	 * @throws Throwable if the getter fails
	 */
	private Object findInObject(ISession pSession, Object pObject, String pName) throws Throwable
	{
		// A life-cycle object reached inside a path is searched only on its own level, not through
		// its parents.
		if (pObject instanceof GenericBean)
		{
			return findInBean((GenericBean)pObject, pName);
		}
		
		if (pObject instanceof Map)
		{
			// A non-null map entry wins. A missing or null entry falls through to a getter on the
			// map's own class.
			Object obj = ((Map<?, ?>)pObject).get(pName);
			
			if (obj != null)
			{
				return obj;
			}
		}
		
		Method getter = findGetter(pObject.getClass(), pName);
		
		// Non-bean objects expose only getters marked Accessible, so other public getters of a
		// returned object are not reachable by name.
		if (getter != null && getter.isAnnotationPresent(Accessible.class))
		{
			return invoke(pObject, getter, new Object[0]);
		}
		
		return null;
	}
	
	/**
	 * Finds the public getter <code>get&lt;Name&gt;()</code> without parameters.
	 * 
	 * @param pClass the class
	 * @param pName the property name
	 * @return the getter, or <code>null</code>
	 */
	private static Method findGetter(Class<?> pClass, String pName)
	{
		// Capitalizes only the first letter: "dataBook" becomes getDataBook. getMethod finds only
		// public methods, inherited ones included.
		String sGetter = "get" + Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
		
		try
		{
			return pClass.getMethod(sGetter);
		}
		catch (NoSuchMethodException nsme)
		{
			return null;
		}
	}
	
	/**
	 * Finds a public method that takes the given parameters. Methods of {@link Object} and
	 * {@link GenericBean} are not found.
	 * 
	 * @param pClass the class
	 * @param pMethodName the method name
	 * @param pParameters the parameters
	 * @return the method, or <code>null</code>
	 */
	private static Method findMethod(Class<?> pClass, String pMethodName, Object[] pParameters)
	{
		Method found = null;
		int iFoundScore = -1;
		
		// getMethods lists public methods, inherited ones included. The highest score wins, and a
		// tie keeps whichever came first in the array returned by getMethods.
		for (Method method : pClass.getMethods())
		{
			//the methods of the life-cycle object's base class are no server calls
			if (method.getName().equals(pMethodName) && method.getDeclaringClass() != Object.class
				&& method.getDeclaringClass() != GenericBean.class)
			{
				int iScore = match(method.getParameterTypes(), pParameters);
				
				// The variable-argument form is tried only when the direct form fails. Its score
				// of 0 is below any direct fit (at least 1), so a directly fitting overload is
				// preferred.
				if (iScore < 0 && method.isVarArgs())
				{
					iScore = matchVarArgs(method.getParameterTypes(), pParameters);
				}
				
				// Starting at -1 lets any fitting method (score 0 or more) replace "none", while a
				// non-fitting one never does.
				if (iScore > iFoundScore)
				{
					found = method;
					iFoundScore = iScore;
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Rates how well parameters fit parameter types.
	 * 
	 * @param pTypes the parameter types
	 * @param pParameters the parameters
	 * @return <code>-1</code> if they don't fit, else the higher the better
	 */
	private static int match(Class<?>[] pTypes, Object[] pParameters)
	{
		if (pTypes.length != pParameters.length)
		{
			return -1;
		}
		
		// A base of 1 keeps a direct fit, even with zero parameters, above the variable-argument
		// score of 0. An exact class adds 2, a subtype adds 1 and a null adds nothing: (Integer,
		// Object) with (5, "x") scores 1+2+1 = 4.
		int iScore = 1;
		
		for (int i = 0; i < pTypes.length; i++)
		{
			// Primitive types are compared as wrappers because parameters arrive boxed, so an int
			// parameter takes an Integer.
			Class<?> type = wrap(pTypes[i]);
			
			if (pParameters[i] == null)
			{
				// null fits any reference type but never a primitive.
				if (pTypes[i].isPrimitive())
				{
					return -1;
				}
			}
			else if (type == pParameters[i].getClass())
			{
				iScore += 2;
			}
			else if (type.isInstance(pParameters[i]))
			{
				iScore += 1;
			}
			else
			{
				return -1;
			}
		}
		
		return iScore;
	}
	
	/**
	 * Rates how well parameters fit the parameter types of a method with variable arguments, when
	 * the variable arguments are given one by one.
	 * 
	 * @param pTypes the parameter types, the last one is an array
	 * @param pParameters the parameters
	 * @return <code>-1</code> if they don't fit, else the higher the better (lower than a direct fit)
	 */
	private static int matchVarArgs(Class<?>[] pTypes, Object[] pParameters)
	{
		// This is the number of parameters before the array. Every parameter from that index on
		// must fit the array's component type.
		int iFixed = pTypes.length - 1;
		
		// Zero variable arguments are allowed: (String, int...) with just ("a") passes.
		if (pParameters.length < iFixed)
		{
			return -1;
		}
		
		Object[] oFixed = new Object[iFixed];
		System.arraycopy(pParameters, 0, oFixed, 0, iFixed);
		
		Class<?>[] clFixed = new Class<?>[iFixed];
		System.arraycopy(pTypes, 0, clFixed, 0, iFixed);
		
		if (match(clFixed, oFixed) < 0)
		{
			return -1;
		}
		
		Class<?> clComponent = wrap(pTypes[iFixed].getComponentType());
		
		for (int i = iFixed; i < pParameters.length; i++)
		{
			// A null fits only a reference component type; a non-null value must be an instance of
			// the wrapped component type.
			if (pParameters[i] == null ? pTypes[iFixed].getComponentType().isPrimitive() : !clComponent.isInstance(pParameters[i]))
			{
				return -1;
			}
		}
		
		return 0;
	}
	
	/**
	 * Gets the arguments for a method: the variable arguments of a method with variable arguments,
	 * given one by one, are put into their array.
	 * 
	 * @param pMethod the method
	 * @param pParameters the parameters
	 * @return the arguments
	 */
	private static Object[] toArguments(Method pMethod, Object[] pParameters)
	{
		Class<?>[] clTypes = pMethod.getParameterTypes();
		
		// A direct fit means the caller already passed the array itself, so the parameters go
		// through unchanged.
		if (!pMethod.isVarArgs() || match(clTypes, pParameters) >= 0)
		{
			return pParameters;
		}
		
		int iFixed = clTypes.length - 1;
		
		Object[] oArgs = new Object[clTypes.length];
		System.arraycopy(pParameters, 0, oArgs, 0, iFixed);
		
		// Builds an array of the component type: for (String, int...) with ("a", 1, 2) the
		// arguments become ["a", int[]{1, 2}], and Array.set unboxes into the primitive array.
		Object oVarArgs = Array.newInstance(clTypes[iFixed].getComponentType(), pParameters.length - iFixed);
		
		for (int i = iFixed; i < pParameters.length; i++)
		{
			Array.set(oVarArgs, i - iFixed, pParameters[i]);
		}
		
		oArgs[iFixed] = oVarArgs;
		
		return oArgs;
	}
	
	/**
	 * Gets the wrapper class of a primitive type.
	 * 
	 * @param pType the type
	 * @return the wrapper class, or the type itself
	 */
	private static Class<?> wrap(Class<?> pType)
	{
		if (!pType.isPrimitive())
		{
			return pType;
		}
		else if (pType == int.class)
		{
			return Integer.class;
		}
		else if (pType == long.class)
		{
			return Long.class;
		}
		else if (pType == boolean.class)
		{
			return Boolean.class;
		}
		else if (pType == double.class)
		{
			return Double.class;
		}
		else if (pType == float.class)
		{
			return Float.class;
		}
		else if (pType == short.class)
		{
			return Short.class;
		}
		else if (pType == byte.class)
		{
			return Byte.class;
		}
		else if (pType == char.class)
		{
			return Character.class;
		}
		
		// Only void.class is left at this point.
		return Void.class;
	}
	
	/**
	 * Calls a method and throws the error of the method itself.
	 * 
	 * @param pObject the object
	 * @param pMethod the method
	 * @param pParameters the parameters
	 * @return the result
	 * @throws Throwable the error of the method
	 */
	private static Object invoke(Object pObject, Method pMethod, Object[] pParameters) throws Throwable
	{
		// A public method of a non-public class cannot be called reflectively without
		// setAccessible, e.g. a public method of a package-private subclass.
		if (!Modifier.isPublic(pMethod.getDeclaringClass().getModifiers()))
		{
			pMethod.setAccessible(true);
		}
		
		try
		{
			// Parameters given one by one for a variable-argument method are packed into their
			// array here, the same way findMethod scored them.
			return pMethod.invoke(pObject, toArguments(pMethod, pParameters));
		}
		catch (InvocationTargetException ite)
		{
			throw ite.getCause();
		}
	}
	
}	// DefaultObjectProvider
