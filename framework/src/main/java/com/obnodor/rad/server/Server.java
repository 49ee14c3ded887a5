/*
 * Acts as the entry point for remote clients: it opens master sessions after authentication, opens
 * sub sessions that the master session's access controller allows, and runs batches of calls on a
 * session's objects. Every session lives in the SessionManager, which owns expiry and destruction.
 * Security managers are cached per application name and shared with Monitoring, and the object
 * provider is created lazily from configuration. Session creation always prepares the session
 * fully, adds it to the manager, and only then stores the inject objects, destroying the session
 * again if storing fails.
 */
package com.obnodor.rad.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.server.security.ISecurityManager;
import com.obnodor.util.log.LoggerFactory;

import jvx.rad.remote.IConnectionConstants;
import jvx.rad.server.ISession;
import jvx.rad.util.SilentAbortException;

/**
 * The <code>Server</code> runs the sessions of the applications: it opens master sessions after
 * the authentication by the application's security manager, opens sub sessions for allowed
 * life-cycle objects, and executes the calls of the clients in the context of their sessions,
 * through the object provider. There is one server per process.
 */
public final class Server
{
	/** the server of this process. */
	private static Server instance;
	
	/** the session manager. */
	private final SessionManager sessionManager = new SessionManager();
	
	/** the monitoring. */
	private final Monitoring monitoring = new Monitoring(this);
	
	/** the security managers by application name. */
	private final Map<String, ISecurityManager> securityManagers = new ConcurrentHashMap<String, ISecurityManager>();
	
	/** the object provider. */
	private DefaultObjectProvider objectProvider;
	
	/**
	 * Creates the server.
	 */
	private Server()
	{
	}
	
	/**
	 * Gets the server of this process.
	 * 
	 * @return the server
	 */
	public static synchronized Server getInstance()
	{
		// Lazy creation inside a synchronized method, so concurrent first callers get the same
		// instance.
		if (instance == null)
		{
			instance = new Server();
		}
		
		return instance;
	}
	
	/**
	 * Gets the session manager.
	 * 
	 * @return the session manager
	 */
	public SessionManager getSessionManager()
	{
		return sessionManager;
	}
	
	/**
	 * Gets the monitoring.
	 * 
	 * @return the monitoring
	 */
	public Monitoring getMonitoring()
	{
		return monitoring;
	}
	
	/**
	 * Gets the object provider: the class of the server property <code>/server/objectprovider/class</code>
	 * (with a constructor that takes the server), or a {@link DefaultObjectProvider}.
	 * 
	 * @return the object provider
	 */
	public synchronized DefaultObjectProvider getObjectProvider()
	{
		// The provider is created once; because the method is synchronized, concurrent first
		// callers cannot create two providers.
		if (objectProvider == null)
		{
			String sClass = null;
			
			try
			{
				sClass = Configuration.getServerZone().getProperty("/server/objectprovider/class");
			}
			catch (Throwable th)
			{
				// An unreadable server configuration is only logged; sClass stays null and the
				// default provider is used.
				LoggerFactory.getInstance(Server.class).error(th);
			}
			
			if (sClass == null)
			{
				objectProvider = new DefaultObjectProvider(this);
			}
			else
			{
				try
				{
					// The configured class must extend DefaultObjectProvider and have a public
					// constructor taking a Server; otherwise the ClassCastException or reflection
					// error is wrapped in a RuntimeException.
					objectProvider = (DefaultObjectProvider)Class.forName(sClass).getConstructor(Server.class).newInstance(this);
				}
				catch (Exception e)
				{
					throw new RuntimeException("Object provider '" + sClass + "' can not be created!", e);
				}
			}
		}
		
		return objectProvider;
	}
	
	/**
	 * Gets the security manager of an application, as the object provider hands it on. It is created
	 * once and kept until it is removed.
	 * 
	 * @param pApplicationName the application name
	 * @return the security manager
	 * @throws Exception if it can not be created
	 */
	public ISecurityManager getSecurityManager(String pApplicationName) throws Exception
	{
		// The whole lookup and create step is locked, so two concurrent first logins of one
		// application create only one security manager; plain reads elsewhere go straight to the
		// ConcurrentHashMap.
		synchronized (securityManagers)
		{
			ISecurityManager manager = securityManagers.get(pApplicationName);
			
			if (manager == null)
			{
				// The freshly created security manager is handed to the object provider, and its
				// result is what gets cached.
				manager = getObjectProvider().getSecurityManager(pApplicationName, AbstractSecurityManager.createSecurityManager(pApplicationName));
				
				securityManagers.put(pApplicationName, manager);
			}
			
			return manager;
		}
	}
	
	/**
	 * Gets the cached security managers.
	 * 
	 * @return the security managers by application name
	 */
	Map<String, ISecurityManager> getSecurityManagers()
	{
		return securityManagers;
	}
	
	/**
	 * Opens a master session: the user is authenticated by the security manager of the
	 * application, the session validators are asked, and the life-cycle object is created. A
	 * life-cycle object other than the configured one must be allowed by the access controller.
	 * 
	 * @param pApplicationName the application name
	 * @param pProperties the properties of the client, with user name and password
	 * @param pTimeout the timeout in seconds, <code>null</code> for the default
	 * @return the session id
	 * @throws Throwable if the session can not be opened
	 */
	public Object createMasterSession(String pApplicationName, Map<String, Object> pProperties, Integer pTimeout) throws Throwable
	{
		if (pApplicationName == null)
		{
			throw new IllegalArgumentException("No application name!");
		}
		
		// Client properties are copied rather than used directly, leaving out null keys and every
		// key with the server prefix.
		Map<String, Object> mpProps = new java.util.HashMap<String, Object>();
		
		if (pProperties != null)
		{
			for (Map.Entry<String, Object> entry : pProperties.entrySet())
			{
				//server properties are set by the server only
				if (entry.getKey() != null && !entry.getKey().startsWith(IConnectionConstants.PREFIX_SERVER))
				{
					mpProps.put(entry.getKey(), entry.getValue());
				}
			}
		}
		
		MasterSession session = new MasterSession(this, pApplicationName, mpProps);
		
		// A timeout of 0 is treated like null, so the session keeps its default timeout.
		if (pTimeout != null && pTimeout.intValue() != 0)
		{
			session.setTimeout(pTimeout.intValue());
		}
		
		List<Object> liInject;
		
		// Both contexts exist during login so that the security manager, validators and inject
		// objects can reach the session as the current one; the finally block releases them in
		// reverse order.
		ServerSessionContext context = new ServerSessionContext(session);
		CallContext callContext = new CallContext(session, null, "login");
		
		try
		{
			// The manager is set on the session before authentication, so the session already
			// carries it when validateAuthentication runs.
			ISecurityManager manager = getSecurityManager(pApplicationName);
			
			session.setSecurityManager(manager);
			
			manager.validateAuthentication(session);
			
			// Inject objects are created only after authentication has passed; those that are also
			// session validators can still reject the login.
			liInject = createInjectObjects(session);
			
			for (Object obj : liInject)
			{
				if (obj instanceof ISessionValidator)
				{
					((ISessionValidator)obj).validate(session, manager);
				}
			}
			
			session.setAccessController(manager.getAccessController(session));
			
			//another life-cycle object than the configured one needs access
			String sLifeCycleName = session.getLifeCycleName();
			
			// The configured master life-cycle object needs no permission, and without an access
			// controller any life-cycle name is accepted. For example, when the configuration
			// names one class and the client asks for another, the access controller must allow
			// the requested one.
			if (sLifeCycleName != null && session.getAccessController() != null
				&& !sLifeCycleName.equals(session.getConfig().getProperty("/application/lifecycle/mastersession"))
				&& !session.getAccessController().isAllowed(sLifeCycleName))
			{
				throw new SecurityException("Access to '" + sLifeCycleName + "' is not allowed!");
			}
		}
		finally
		{
			callContext.release();
			context.release();
		}
		
		// Any failure above leaves the session unregistered, so nothing needs cleaning up; from
		// here on a failure must destroy it, which tells the listeners and logs the user out.
		sessionManager.add(session);
		
		try
		{
			for (Object obj : liInject)
			{
				// Each inject object is stored under its own default name in the now registered
				// session.
				getObjectProvider().putObject(session, ((IInjectObject)obj).getDefaultName(), obj);
			}
		}
		catch (Throwable th)
		{
			sessionManager.destroy(session);
			
			throw th;
		}
		
		return session.getId();
	}
	
	/**
	 * Opens a sub session of a master session, if the access controller of the master session
	 * allows the life-cycle object.
	 * 
	 * @param pMasterId the id of the master session
	 * @param pLifeCycleName the class name of the life-cycle object
	 * @param pProperties the properties of the client
	 * @return the session id
	 * @throws Throwable if the session can not be opened
	 */
	public Object createSubSession(Object pMasterId, String pLifeCycleName, Map<String, Object> pProperties) throws Throwable
	{
		// An unknown or expired id throws SessionExpiredException here, and a sub session id is
		// refused below.
		AbstractSession master = sessionManager.getSession(pMasterId);
		
		if (!(master instanceof MasterSession))
		{
			throw new SecurityException("Sub sessions need a master session!");
		}
		
		MasterSession msession = (MasterSession)master;
		
		String sLifeCycleName = pLifeCycleName;
		
		if (msession.getAccessController() != null)
		{
			// find may resolve the requested name to another class name through the master
			// session's class loader; the permission check then uses that resolved name, while the
			// error message shows the name the client asked for.
			String sFound = msession.getAccessController().find(getObjectProvider().getClassLoader(msession), pLifeCycleName);
			
			if (sFound != null)
			{
				sLifeCycleName = sFound;
			}
			
			if (!msession.getAccessController().isAllowed(sLifeCycleName))
			{
				throw new SecurityException("Access to '" + pLifeCycleName + "' is not allowed!");
			}
		}
		
		// Opening a sub session counts as activity of the master session.
		msession.touch();
		
		Map<String, Object> mpProps = new java.util.HashMap<String, Object>();
		
		if (pProperties != null)
		{
			for (Map.Entry<String, Object> entry : pProperties.entrySet())
			{
				// The same filter as for later property updates, so the client cannot bring in a
				// user name, password or life-cycle name; the sub session sets its life-cycle name
				// from sLifeCycleName.
				if (isClientChangeable(entry.getKey()))
				{
					mpProps.put(entry.getKey(), entry.getValue());
				}
			}
		}
		
		SubSession session = new SubSession(this, msession, sLifeCycleName, mpProps);
		
		// Inject objects are created before the session is registered, so a failure here leaves no
		// session behind.
		List<Object> liInject = createInjectObjects(session);
		
		sessionManager.add(session);
		
		try
		{
			for (Object obj : liInject)
			{
				getObjectProvider().putObject(session, ((IInjectObject)obj).getDefaultName(), obj);
			}
		}
		catch (Throwable th)
		{
			sessionManager.destroy(session);
			
			throw th;
		}
		
		return session.getId();
	}
	
	/**
	 * Executes calls of a client in its session, one after another.
	 * 
	 * @param pSessionId the session id
	 * @param pProperties the properties the client changed, <code>null</code> values remove properties
	 * @param pTimeout the timeout in seconds, <code>null</code> to keep it
	 * @param pObjectNames the object names, <code>null</code> for actions
	 * @param pMethodNames the method names
	 * @param pParameters the parameters of each call
	 * @return the results
	 * @throws Throwable the error of the first call that failed
	 */
	public Object[] execute(Object pSessionId, Map<String, Object> pProperties, Integer pTimeout, 
			                String[] pObjectNames, String[] pMethodNames, Object[][] pParameters) throws Throwable
	{
		AbstractSession session = sessionManager.getSession(pSessionId);
		
		session.touch();
		
		updateSession(session, pProperties, pTimeout);
		
		// The three arrays are parallel: pObjectNames fixes the number of calls, and pMethodNames
		// and pParameters need at least as many entries. The first call that throws ends the
		// batch, and the results already computed are lost.
		Object[] result = new Object[pObjectNames.length];
		
		DefaultObjectProvider provider = getObjectProvider();
		
		for (int i = 0; i < pObjectNames.length; i++)
		{
			// Each call has its own CallContext, released even when the call fails.
			CallContext context = new CallContext(session, pObjectNames[i], pMethodNames[i]);
			
			try
			{
				result[i] = provider.invoke(session, pObjectNames[i], pMethodNames[i], pParameters[i]);
			}
			finally
			{
				context.release();
			}
		}
		
		// Touching again after the calls means the timeout counts from the end of a long batch,
		// not from its start.
		session.touch();
		
		return result;
	}
	
	/**
	 * Changes the password of the user of a master session, by its security manager.
	 * 
	 * @param pSessionId the session id
	 * @param pOldPassword the current password
	 * @param pNewPassword the new password
	 * @throws Throwable if the password can not be changed
	 */
	public void changePassword(Object pSessionId, String pOldPassword, String pNewPassword) throws Throwable
	{
		AbstractSession session = sessionManager.getSession(pSessionId);
		
		if (!(session instanceof MasterSession))
		{
			throw new SecurityException("The password can only be changed by a master session!");
		}
		
		session.touch();
		
		CallContext context = new CallContext(session, null, "changePassword");
		
		// The stored password is kept so it can be restored if the change fails.
		Object oPassword = session.getProperty(IConnectionConstants.PASSWORD);
		
		try
		{
			// The security manager reads the old and the new password from the session properties,
			// so both are put there before changePassword runs.
			session.setProperty(IConnectionConstants.PASSWORD, pOldPassword);
			session.setProperty(IConnectionConstants.NEWPASSWORD, pNewPassword);
			
			((MasterSession)session).getSecurityManager().changePassword(session);
			
			// After a successful change the session carries the new password, so later checks
			// against the stored password keep working.
			session.setProperty(IConnectionConstants.PASSWORD, pNewPassword);
		}
		catch (Throwable th)
		{
			session.setProperty(IConnectionConstants.PASSWORD, oPassword);
			
			throw th;
		}
		finally
		{
			// The new password never stays in the session properties, whether the change worked or
			// not.
			session.setProperty(IConnectionConstants.NEWPASSWORD, null);
			
			context.release();
		}
	}
	
	/**
	 * Marks a session as alive and tells whether it still exists.
	 * 
	 * @param pSessionId the session id
	 * @return <code>true</code> if the session exists
	 */
	public boolean setAndCheckAlive(Object pSessionId)
	{
		try
		{
			sessionManager.getSession(pSessionId).touch();
			
			return true;
		}
		catch (RuntimeException re)
		{
			// getSession throws SessionExpiredException for an unknown or expired id; getSession
			// has already destroyed an expired session.
			return false;
		}
	}
	
	/**
	 * Ends a session. Ending a master session ends its sub sessions.
	 * 
	 * @param pSessionId the session id
	 */
	public void destroySession(Object pSessionId)
	{
		AbstractSession session;
		
		try
		{
			// An expired session is already destroyed inside getSession, so the exception only
			// means there is nothing left to end.
			session = sessionManager.getSession(pSessionId);
		}
		catch (RuntimeException re)
		{
			//already gone
			return;
		}
		
		sessionManager.destroy(session);
	}
	
	/**
	 * Gets the properties of a session that the client gets back.
	 * 
	 * @param pSessionId the session id
	 * @return the properties
	 */
	public Map<String, Object> getClientProperties(Object pSessionId)
	{
		return sessionManager.getSession(pSessionId).getClientProperties();
	}
	
	/**
	 * Takes the changed properties and the timeout of the client.
	 * 
	 * @param pSession the session
	 * @param pProperties the changed properties
	 * @param pTimeout the timeout in seconds, <code>null</code> to keep it
	 */
	private void updateSession(AbstractSession pSession, Map<String, Object> pProperties, Integer pTimeout)
	{
		if (pProperties != null)
		{
			for (Map.Entry<String, Object> entry : pProperties.entrySet())
			{
				//the client must not set server properties, nor change the authenticated user or the life-cycle object
				if (isClientChangeable(entry.getKey()))
				{
					// Same rule as isClientChangeable: a null value is passed on to setProperty as
					// it is.
					pSession.setProperty(entry.getKey(), entry.getValue());
				}
			}
		}
		
		if (pTimeout != null && pTimeout.intValue() != 0)
		{
			// A sub session expires with its master session, so a timeout sent through a sub
			// session is set on the master. Any other session type than master or sub fails this
			// cast.
			MasterSession master = pSession instanceof SubSession ? ((SubSession)pSession).getMasterSession() : (MasterSession)pSession;
			
			if (master.getTimeout() != pTimeout.intValue())
			{
				master.setTimeout(pTimeout.intValue());
			}
		}
	}
	
	/**
	 * Gets whether the client may change a property of an open session: not the server properties,
	 * the authenticated user and password, nor the life-cycle object.
	 * 
	 * @param pName the property name
	 * @return <code>true</code> if the client may change it
	 */
	private static boolean isClientChangeable(String pName)
	{
		// A null name is refused, and so are all server prefixed names and the user, password, new
		// password and life-cycle keys.
		return pName != null
			   && !pName.startsWith(IConnectionConstants.PREFIX_SERVER)
			   && !IConnectionConstants.USERNAME.equals(pName)
			   && !IConnectionConstants.PASSWORD.equals(pName)
			   && !IConnectionConstants.NEWPASSWORD.equals(pName)
			   && !IConnectionConstants.LIFECYCLENAME.equals(pName);
	}
	
	/**
	 * Creates and initializes the objects to inject into a session: the classes named, separated
	 * by commas, in the application property <code>/application/injectobjects</code>. An object that
	 * aborts silently is left out.
	 * 
	 * @param pSession the session
	 * @return the objects
	 * @throws Exception if an object can not be created
	 */
	private List<Object> createInjectObjects(ISession pSession) throws Exception
	{
		List<Object> liObjects = new ArrayList<Object>();
		
		// For example "a.B, ,c.D" yields the two classes a.B and c.D, since empty parts after
		// trimming are skipped.
		String sClasses = pSession.getConfig().getProperty("/application/injectobjects");
		
		if (sClasses != null)
		{
			ClassLoader loader = getObjectProvider().getClassLoader(pSession);
			
			for (String sClass : sClasses.split(","))
			{
				sClass = sClass.trim();
				
				if (sClass.length() > 0)
				{
					// Each class needs a public no-argument constructor and is loaded and
					// initialized through the session's class loader; any failure other than a
					// silent abort ends the session creation.
					Object obj = Class.forName(sClass, true, loader).getConstructor().newInstance();
					
					// Instances that are no IInjectObject are created but not kept.
					if (obj instanceof IInjectObject)
					{
						try
						{
							((IInjectObject)obj).init(pSession);
							
							liObjects.add(obj);
						}
						catch (SilentAbortException sae)
						{
							//not for this session
						}
					}
				}
			}
		}
		
		return liObjects;
	}
	
}	// Server
