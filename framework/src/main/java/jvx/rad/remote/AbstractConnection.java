/*
 * Wraps an IConnection transport with the client-side session state held in a ConnectionInfo and a
 * copy-on-write list of listeners. Subclasses supply open and close. Every call goes through the
 * three-array call, which checks that the session is open, passes the arrays and the
 * ConnectionInfo to the transport, and then reports each result or the failure to the listeners.
 * Property setters write into the ConnectionInfo, which queues the changed names for the next
 * request, and fire a property event only when the value really differs. reopen depends on
 * subclasses calling fireConnectionClosed inside close, so that the reopening flag can hide that
 * event.
 */
package jvx.rad.remote;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jvx.rad.remote.event.CallBackEvent;
import jvx.rad.remote.event.CallErrorEvent;
import jvx.rad.remote.event.CallEvent;
import jvx.rad.remote.event.ConnectionEvent;
import jvx.rad.remote.event.ICallBackListener;
import jvx.rad.remote.event.IConnectionListener;
import jvx.rad.remote.event.PropertyEvent;

/**
 * The <code>AbstractConnection</code> is the client side of a session on the server. It calls
 * methods of the server objects of its session (by object name) and actions of its life-cycle
 * object, through an {@link IConnection}.
 */
public abstract class AbstractConnection
{
	/** the transport to the server. */
	protected final IConnection connection;
	
	/** the state of this connection. */
	protected final ConnectionInfo connectionInfo;
	
	/** the connection listeners. */
	private final List<IConnectionListener> listeners = new CopyOnWriteArrayList<IConnectionListener>();
	
	/** whether the session is closed to be opened again: the listeners are told that it was reopened. */
	private boolean reopening;
	
	/**
	 * Creates a new <code>AbstractConnection</code>.
	 * 
	 * @param pConnection the transport to the server
	 */
	protected AbstractConnection(IConnection pConnection)
	{
		// Because null is rejected here, the final connection field never needs a null check
		// anywhere else.
		if (pConnection == null)
		{
			throw new IllegalArgumentException("The connection is null!");
		}
		
		connection = pConnection;
		// This instance is passed as owner so that properties changed by the server reach this
		// connection's listeners through firePropertyChanged.
		connectionInfo = new ConnectionInfo(this);
	}
	
	/**
	 * Opens the session on the server.
	 * 
	 * @throws Throwable if the session can not be opened
	 */
	public abstract void open() throws Throwable;
	
	/**
	 * Closes the session on the server.
	 * 
	 * @throws Throwable if the session can not be closed
	 */
	public abstract void close() throws Throwable;
	
	/**
	 * Gets whether the session is open.
	 * 
	 * @return <code>true</code> if open
	 */
	public boolean isOpen()
	{
		// The connection counts as open exactly while the ConnectionInfo holds a non-null id, so
		// clearing the id (on expiry or a failed close) is what closes it for isOpen and
		// checkOpen.
		return connectionInfo.getConnectionId() != null;
	}
	
	/**
	 * Closes the session, if open, and opens a new one with the same settings.
	 * 
	 * @throws Throwable if the session can not be opened
	 */
	public void reopen() throws Throwable
	{
		if (isOpen())
		{
			// Set before close so that fireConnectionClosed, which the subclass close calls,
			// returns without telling the listeners; the finally block clears it even when close
			// throws.
			reopening = true;
			
			try
			{
				close();
			}
			catch (Throwable th)
			{
				//the old session may be gone already
				connectionInfo.setConnectionId(null);
			}
			finally
			{
				reopening = false;
			}
		}
		
		// Marking every property as changed makes the next request send the whole property set, so
		// the new session gets the user name, password and other settings again, not only what
		// changed since the last request.
		connectionInfo.markAllChanged();
		
		// With MasterConnection, listeners first get connectionOpened from open and then
		// connectionReOpened below; if open throws, no reopened event is fired and the error
		// reaches the caller.
		open();
		
		fireConnectionReOpened();
	}
	
	/**
	 * Sets the given properties and opens the session again.
	 * 
	 * @param pProperties the properties to set before the session is opened again
	 * @throws Throwable if the session can not be opened
	 * @see #reopen()
	 */
	public void reopen(Map<String, ?> pProperties) throws Throwable
	{
		// The properties are set before the session is reopened, so they are part of what the new
		// session receives; each value that differs from the old one still fires a property event.
		setProperties(pProperties);
		
		reopen();
	}
	
	/**
	 * Gets the transport to the server.
	 * 
	 * @return the connection
	 */
	public IConnection getConnection()
	{
		return connection;
	}
	
	/**
	 * Gets the state of this connection.
	 * 
	 * @return the connection info
	 */
	public ConnectionInfo getConnectionInfo()
	{
		return connectionInfo;
	}
	
	/**
	 * Gets the id of the session on the server.
	 * 
	 * @return the session id, or <code>null</code> if not open
	 */
	public Object getConnectionId()
	{
		return connectionInfo.getConnectionId();
	}
	
	/**
	 * Gets the application name.
	 * 
	 * @return the application name
	 */
	public String getApplicationName()
	{
		return connectionInfo.getApplicationName();
	}
	
	/**
	 * Gets the user name.
	 * 
	 * @return the user name
	 */
	public String getUserName()
	{
		// The cast throws ClassCastException if a non-String value was stored under this name, for
		// example through setProperty.
		return (String)connectionInfo.getProperty(IConnectionConstants.USERNAME);
	}
	
	/**
	 * Sets the user name for the authentication.
	 * 
	 * @param pUserName the user name
	 */
	public void setUserName(String pUserName)
	{
		setProperty(IConnectionConstants.USERNAME, pUserName);
	}
	
	/**
	 * Gets the password.
	 * 
	 * @return the password
	 */
	public String getPassword()
	{
		return (String)connectionInfo.getProperty(IConnectionConstants.PASSWORD);
	}
	
	/**
	 * Sets the password for the authentication.
	 * 
	 * @param pPassword the password
	 */
	public void setPassword(String pPassword)
	{
		//no property event, the password is not shown to listeners
		connectionInfo.setProperty(IConnectionConstants.PASSWORD, pPassword);
	}
	
	/**
	 * Sets the session timeout.
	 * 
	 * @param pSeconds the timeout in seconds, <code>-1</code> for no timeout
	 */
	public void setTimeout(int pSeconds)
	{
		// The int is boxed, so after this call the timeout is never null; only
		// ConnectionInfo.setTimeout(null) restores the server default.
		connectionInfo.setTimeout(Integer.valueOf(pSeconds));
	}
	
	/**
	 * Gets the session timeout.
	 * 
	 * @return the timeout in seconds, <code>-1</code> for no timeout, <code>0</code> for the server default
	 */
	public int getTimeout()
	{
		Integer iTimeout = connectionInfo.getTimeout();
		
		// A null timeout (server default) is reported as 0, so 0 and -1 stay distinct for callers.
		return iTimeout == null ? 0 : iTimeout.intValue();
	}
	
	/**
	 * Sets a connection property. It is sent to the server with the next request.
	 * 
	 * @param pName the property name
	 * @param pValue the value, or <code>null</code> to remove the property
	 */
	public void setProperty(String pName, Object pValue)
	{
		// ConnectionInfo marks the name as changed even when the value is equal, so it is sent
		// again anyway; only the listener event depends on the check below.
		Object oOld = connectionInfo.setProperty(pName, pValue);
		
		// The identity test covers null to null and the same instance. Then equals decides: old
		// "a" and new "a" as separate objects give no event, null to "x" fires one, and "x" to
		// null fires one because "x".equals(null) is false.
		if (oOld != pValue && (oOld == null || !oOld.equals(pValue)))
		{
			firePropertyChanged(pName, oOld, pValue);
		}
	}
	
	/**
	 * Sets connection properties.
	 * 
	 * @param pProperties the properties
	 * @see #setProperty(String, Object)
	 */
	public void setProperties(Map<String, ?> pProperties)
	{
		if (pProperties != null)
		{
			for (Map.Entry<String, ?> entry : pProperties.entrySet())
			{
				setProperty(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Gets a connection property, set by the client or by the server.
	 * 
	 * @param pName the property name
	 * @return the value, or <code>null</code> if not set
	 */
	public Object getProperty(String pName)
	{
		return connectionInfo.getProperty(pName);
	}
	
	/**
	 * Calls a method of a server object.
	 * 
	 * @param pObjectName the object name
	 * @param pMethodName the method name
	 * @param pParameters the parameters
	 * @return the result
	 * @throws Throwable the error of the call
	 */
	public Object call(String pObjectName, String pMethodName, Object... pParameters) throws Throwable
	{
		// Wrapped as one-element arrays so it takes the same checks, events and error handling as
		// a batch; element 0 is the single result.
		return call(new String[] {pObjectName}, new String[] {pMethodName}, new Object[][] {pParameters})[0];
	}
	
	/**
	 * Calls methods without parameters of server objects in one request, one after another.
	 * 
	 * @param pObjectNames the object names
	 * @param pMethodNames the method names
	 * @return the results
	 * @throws Throwable the error of the first call that failed
	 */
	public Object[] call(String[] pObjectNames, String[] pMethodNames) throws Throwable
	{
		// Passing null parameters makes the batch method give every call an empty parameter array.
		return call(pObjectNames, pMethodNames, null);
	}
	
	/**
	 * Calls methods of server objects in one request, one after another.
	 * 
	 * @param pObjectNames the object names, <code>null</code> for an action
	 * @param pMethodNames the method names
	 * @param pParameters the parameters of each call
	 * @return the results
	 * @throws Throwable the error of the first call that failed
	 */
	public Object[] call(String[] pObjectNames, String[] pMethodNames, Object[][] pParameters) throws Throwable
	{
		// For example, two object names need two method names and either null parameters or
		// exactly two parameter arrays; anything else fails before the transport is touched.
		if (pObjectNames == null || pMethodNames == null || pObjectNames.length != pMethodNames.length
			|| (pParameters != null && pParameters.length != pObjectNames.length))
		{
			throw new IllegalArgumentException("Object names, method names and parameters don't match!");
		}
		
		// A new outer array is built so the caller's array is never changed; a non-null inner
		// array is passed on as the caller's own object.
		Object[][] params = new Object[pObjectNames.length][];
		
		for (int i = 0; i < params.length; i++)
		{
			// Both a missing parameter table and a single null entry become an empty array, so the
			// transport and CallEvent never see null parameters.
			params[i] = pParameters == null || pParameters[i] == null ? new Object[0] : pParameters[i];
		}
		
		// Checked after the arguments, so bad arguments give IllegalArgumentException even when
		// the connection is closed. A closed connection gives ConnectionException without a
		// callError event, because this check is outside the try.
		checkOpen();
		
		Object[] result;
		
		try
		{
			result = connection.call(connectionInfo, pObjectNames, pMethodNames, params);
		}
		catch (Throwable th)
		{
			// Clearing the id makes isOpen false, so later calls fail at checkOpen until the
			// session is reopened; no closed event is fired here.
			if (th instanceof SessionExpiredException)
			{
				connectionInfo.setConnectionId(null);
			}
			
			// Listeners hear about the failure before the same throwable is rethrown unchanged to
			// the caller.
			fireCallError(th);
			
			throw th;
		}
		
		// Called events come only after the whole request succeeded, one per call in request
		// order; a null object name leads to actionCalled instead of objectCalled.
		for (int i = 0; i < pObjectNames.length; i++)
		{
			fireCalled(pObjectNames[i], pMethodNames[i], params[i], result[i]);
		}
		
		return result;
	}
	
	/**
	 * Calls a method of a server object in the background. The listener gets the result or the
	 * error.
	 * 
	 * @param pCallBackListener the listener for the outcome
	 * @param pObjectName the object name
	 * @param pMethodName the method name
	 * @param pParameters the parameters
	 * @throws Throwable if the connection is not open
	 */
	public void call(final ICallBackListener pCallBackListener, final String pObjectName, final String pMethodName, 
			         final Object... pParameters) throws Throwable
	{
		// Checked on the caller's thread, so a closed connection throws here; errors after the
		// thread starts only reach the listener.
		checkOpen();
		
		// Taken before the thread starts, so the event's request time includes the time spent
		// waiting for the thread to run.
		final long lRequest = System.currentTimeMillis();
		
		// Each background call gets its own thread; nothing limits how many run at once or in what
		// order they finish.
		Thread thCall = new Thread(new Runnable()
		{
			/**
			 * Calls the server and gives the outcome to the listener.
			 */
			public void run()
			{
				Object oResult = null;
				Throwable thError = null;
				
				try
				{
					// Going through the synchronous call means listeners still get callError or
					// objectCalled, on this background thread, before the callback runs.
					oResult = call(pObjectName, pMethodName, pParameters);
				}
				catch (Throwable th)
				{
					thError = th;
				}
				
				// Without a listener the call still runs, but its result or error is dropped.
				if (pCallBackListener != null)
				{
					pCallBackListener.callBack(new CallBackEvent(AbstractConnection.this, pObjectName, pMethodName, pParameters, 
							                                     oResult, thError, lRequest, System.currentTimeMillis()));
				}
			}
		}, "CallBack " + pObjectName + "." + pMethodName);
		
		// A daemon thread, so a pending call does not keep the JVM running.
		thCall.setDaemon(true);
		thCall.start();
	}
	
	/**
	 * Calls an action, a method of the life-cycle object of the session.
	 * 
	 * @param pAction the method name
	 * @param pParameters the parameters
	 * @return the result
	 * @throws Throwable the error of the call
	 */
	public Object callAction(String pAction, Object... pParameters) throws Throwable
	{
		// A null object name makes the transport call the life-cycle object and makes fireCalled
		// use actionCalled.
		return call(new String[] {null}, new String[] {pAction}, new Object[][] {pParameters})[0];
	}
	
	/**
	 * Adds a connection listener.
	 * 
	 * @param pListener the listener
	 */
	public void addConnectionListener(IConnectionListener pListener)
	{
		// Null and duplicate listeners are ignored. The copy-on-write list lets listeners be added
		// or removed while events iterate over a snapshot.
		if (pListener != null && !listeners.contains(pListener))
		{
			listeners.add(pListener);
		}
	}
	
	/**
	 * Removes a connection listener.
	 * 
	 * @param pListener the listener
	 */
	public void removeConnectionListener(IConnectionListener pListener)
	{
		listeners.remove(pListener);
	}
	
	/**
	 * Throws a {@link ConnectionException} if the connection is not open.
	 */
	protected void checkOpen()
	{
		if (!isOpen())
		{
			throw new ConnectionException("Connection is not open!");
		}
	}
	
	/**
	 * Tells the listeners that the connection was opened.
	 */
	protected void fireConnectionOpened()
	{
		ConnectionEvent event = new ConnectionEvent(this);
		
		for (IConnectionListener listener : listeners)
		{
			listener.connectionOpened(event);
		}
	}
	
	/**
	 * Tells the listeners that the connection was opened again.
	 */
	protected void fireConnectionReOpened()
	{
		ConnectionEvent event = new ConnectionEvent(this);
		
		for (IConnectionListener listener : listeners)
		{
			listener.connectionReOpened(event);
		}
	}
	
	/**
	 * Tells the listeners that the connection was closed.
	 */
	protected void fireConnectionClosed()
	{
		// Only the closed event is hidden during reopen; the opened and reopened events still
		// fire.
		if (reopening)
		{
			return;
		}
		
		ConnectionEvent event = new ConnectionEvent(this);
		
		for (IConnectionListener listener : listeners)
		{
			listener.connectionClosed(event);
		}
	}
	
	/**
	 * Tells the listeners that a request failed.
	 * 
	 * @param pCause the error
	 */
	protected void fireCallError(Throwable pCause)
	{
		CallErrorEvent event = new CallErrorEvent(this, pCause);
		
		for (IConnectionListener listener : listeners)
		{
			listener.callError(event);
		}
	}
	
	/**
	 * Tells the listeners that an object or an action was called.
	 * 
	 * @param pObjectName the object name, <code>null</code> for an action
	 * @param pMethodName the method name
	 * @param pParameters the parameters
	 * @param pResult the result
	 */
	private void fireCalled(String pObjectName, String pMethodName, Object[] pParameters, Object pResult)
	{
		// Skips building the event when nobody listens, which matters because this runs once per
		// call in every request.
		if (listeners.isEmpty())
		{
			return;
		}
		
		CallEvent event = new CallEvent(this, pObjectName, pMethodName, pParameters, pResult);
		
		for (IConnectionListener listener : listeners)
		{
			if (pObjectName == null)
			{
				listener.actionCalled(event);
			}
			else
			{
				listener.objectCalled(event);
			}
		}
	}
	
	/**
	 * Tells the listeners that a property was changed.
	 * 
	 * @param pName the property name
	 * @param pOldValue the old value
	 * @param pNewValue the new value
	 */
	void firePropertyChanged(String pName, Object pOldValue, Object pNewValue)
	{
		// Package-private so that ConnectionInfo.applyServerProperties can report properties
		// changed by the server.
		if (listeners.isEmpty())
		{
			return;
		}
		
		PropertyEvent event = new PropertyEvent(this, pName, pOldValue, pNewValue);
		
		for (IConnectionListener listener : listeners)
		{
			listener.propertyChanged(event);
		}
	}
	
}	// AbstractConnection
