/*
 * Manages the server session of an application. Login builds a MasterConnection around a transport
 * created by reflection from launcher parameters, sets its timeout and alive check from further
 * parameters, opens it and only then stores it; the after-login listeners run last. The stored
 * connection is the shared state that isConnected, createSubConnection and logout read, and every
 * sub connection is created from it and configured before it is opened. Logout clears the field
 * before closing the connection, then runs the after-logout listeners, and destroying the
 * application logs out as its last step.
 */
package jvx.rad.application.genui;

import java.lang.reflect.Constructor;

import jvx.rad.application.IConnectable;
import jvx.rad.application.genui.event.type.application.IAfterLoginApplicationListener;
import jvx.rad.application.genui.event.type.application.IAfterLogoutApplicationListener;
import jvx.rad.remote.IConnection;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.util.EventHandler;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>RemoteApplication</code> is an application that works with a server. It owns the
 * {@link MasterConnection} of the logged in user: {@link #login(String, String)} creates and opens it
 * (the transport class comes from the launcher parameter {@link #PARAM_CONNECTIONCLASS}) and
 * {@link #logout()} closes it. Listeners are told after the login and after the logout.
 */
public class RemoteApplication extends Application implements IConnectable
{
	/** The launcher parameter with the class of the transport ({@link IConnection}). */
	public static final String PARAM_CONNECTIONCLASS = "Application.connectionClass";

	/** The launcher parameter with the server URL. */
	public static final String PARAM_SERVERBASE = "Application.serverbase";

	/** The launcher parameter with the application name. */
	public static final String PARAM_NAME = "Application.name";

	/** The transport that is used without {@link #PARAM_CONNECTIONCLASS}. */
	private static final String DEFAULT_CONNECTIONCLASS = "com.obnodor.rad.remote.http.HttpConnection";

	/** The connection of the logged in user. */
	private transient MasterConnection connection;

	/** The listeners after login. */
	private transient EventHandler<IAfterLoginApplicationListener> eventAfterLogin;

	/** The listeners after logout. */
	private transient EventHandler<IAfterLogoutApplicationListener> eventAfterLogout;

	/**
	 * Creates a new <code>RemoteApplication</code>.
	 *
	 * @param pLauncher the launcher
	 */
	public RemoteApplication(UILauncher pLauncher)
	{
		super(pLauncher);
	}

	/**
	 * Logs debug information of the application.
	 *
	 * @param pInfo the information
	 */
	@Override
	public void debug(Object... pInfo)
	{
		// Delegates unchanged; logout uses it to record a failed close instead of throwing.
		super.debug(pInfo);
	}

	/**
	 * Gets the connection of the logged in user.
	 *
	 * @return the connection or <code>null</code> if nobody is logged in
	 */
	public MasterConnection getConnection()
	{
		return connection;
	}

	/**
	 * Gets whether a user is logged in and the connection is open.
	 *
	 * @return <code>true</code> if connected
	 */
	public boolean isConnected()
	{
		// A stored but closed connection counts as not connected, so login does not call logout
		// for it.
		return connection != null && connection.isOpen();
	}

	/**
	 * Gets the event handler that is called after a login.
	 *
	 * @return the event handler
	 */
	public EventHandler<IAfterLoginApplicationListener> eventAfterLogin()
	{
		if (eventAfterLogin == null)
		{
			// Created lazily on first request; afterLogin reads the field directly, so while
			// nobody has asked for the handler none exists and no dispatch happens.
			eventAfterLogin = new EventHandler<IAfterLoginApplicationListener>(IAfterLoginApplicationListener.class);
		}

		return eventAfterLogin;
	}

	/**
	 * Gets the event handler that is called after a logout.
	 *
	 * @return the event handler
	 */
	public EventHandler<IAfterLogoutApplicationListener> eventAfterLogout()
	{
		if (eventAfterLogout == null)
		{
			// Lazy like eventAfterLogin; afterLogout skips dispatch while this is still null.
			eventAfterLogout = new EventHandler<IAfterLogoutApplicationListener>(IAfterLogoutApplicationListener.class);
		}

		return eventAfterLogout;
	}

	/**
	 * Creates the transport of a new connection: the class of the launcher parameter
	 * {@link #PARAM_CONNECTIONCLASS}, created with the server URL ({@link #PARAM_SERVERBASE}) if it
	 * has a constructor for it, otherwise without parameters.
	 *
	 * @return the transport
	 * @throws Throwable if the transport can not be created
	 */
	protected IConnection createConnection() throws Throwable
	{
		UILauncher launcher = getLauncher();

		// A missing or blank parameter, e.g. "  ", falls back to the default transport class; any
		// other value is trimmed before the class is loaded.
		String className = launcher.getParameter(PARAM_CONNECTIONCLASS);

		if (className == null || className.trim().length() == 0)
		{
			className = DEFAULT_CONNECTIONCLASS;
		}

		// The thread's context class loader is preferred; the loader of this class is used only
		// when the thread has none.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		if (loader == null)
		{
			loader = getClass().getClassLoader();
		}

		// The class is initialized on loading; a ClassNotFoundException propagates to login as the
		// login failure.
		Class<?> clazz = Class.forName(className.trim(), true, loader);

		String serverBase = launcher.getParameter(PARAM_SERVERBASE);

		// The server URL is passed as given, untrimmed, and only when the parameter exists.
		if (serverBase != null)
		{
			try
			{
				Constructor<?> constructor = clazz.getConstructor(String.class);

				// Exceptions thrown by the constructor itself arrive wrapped in
				// InvocationTargetException and are not caught here; only a missing (String)
				// constructor falls through.
				return (IConnection)constructor.newInstance(serverBase);
			}
			catch (NoSuchMethodException nsme)
			{
				// the constructor without parameters is used
			}
		}

		// Reached without a server URL or without a (String) constructor; a class lacking a public
		// no-argument constructor fails here with NoSuchMethodException.
		return (IConnection)clazz.getConstructor().newInstance();
	}

	/**
	 * Configures a new master connection before it is opened: the timeout
	 * (<code>Application.connection.timeout</code>, <code>false</code> for none) and the alive check
	 * (<code>Application.connection.alive</code>).
	 *
	 * @param pConnection the connection
	 * @throws Throwable if the configuration fails
	 */
	protected void configureMasterConnection(MasterConnection pConnection) throws Throwable
	{
		// null means the parameter is absent or not a number, and the connection keeps its own
		// timeout; "false" arrives as -1.
		Integer timeout = getTimeout("Application.connection.timeout");

		if (timeout != null)
		{
			pConnection.setTimeout(timeout.intValue());
		}

		String alive = getLauncher().getParameter("Application.connection.alive");

		// Any present value other than true, ignoring case, disables the check: "no", "0" or an
		// empty string all set -1, while an absent parameter leaves the interval as it is.
		if (alive != null && !Boolean.parseBoolean(alive.trim()))
		{
			pConnection.setAliveInterval(-1L);
		}
	}

	/**
	 * Configures a new sub connection before it is opened: the timeout
	 * (<code>Application.subconnection.timeout</code>, <code>false</code> for none).
	 *
	 * @param pConnection the connection
	 * @throws Throwable if the configuration fails
	 */
	protected void configureSubConnection(SubConnection pConnection) throws Throwable
	{
		Integer timeout = getTimeout("Application.subconnection.timeout");

		if (timeout != null)
		{
			pConnection.setTimeout(timeout.intValue());
		}
	}

	/**
	 * Gets a timeout parameter in seconds.
	 *
	 * @param pName the parameter name
	 * @return the seconds, -1 for <code>false</code> (no timeout), <code>null</code> if not set
	 */
	private Integer getTimeout(String pName)
	{
		// Examples: " 30 " gives 30, "FALSE" gives -1, "abc" or "   " give null, and negative
		// numbers such as "-5" pass through as -5.
		String value = getLauncher().getParameter(pName);

		if (value == null || value.trim().length() == 0)
		{
			return null;
		}

		value = value.trim();

		if ("false".equalsIgnoreCase(value))
		{
			return Integer.valueOf(-1);
		}

		try
		{
			return Integer.valueOf(value);
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}
	}

	/**
	 * Logs a user in: a new master connection is created, configured and opened. After the login,
	 * {@link #afterLogin()} is called.
	 *
	 * @param pUserName the user name
	 * @param pPassword the password
	 * @throws Throwable if the login fails
	 */
	public void login(String pUserName, String pPassword) throws Throwable
	{
		// An open session is ended first, which fires the after-logout listeners; a stored but
		// closed connection is not logged out and is simply replaced below.
		if (isConnected())
		{
			logout();
		}

		MasterConnection con = new MasterConnection(createConnection());

		String appName = getLauncher().getParameter(PARAM_NAME);

		if (appName != null)
		{
			con.setApplicationName(appName);
		}

		con.setUserName(pUserName);
		con.setPassword(pPassword);

		// Configuration must come before open so the settings are in place when the connection
		// opens.
		configureMasterConnection(con);

		con.open();

		// Stored only after open succeeds, so a failed open throws before the new connection is
		// visible to getConnection or isConnected.
		connection = con;

		// Listener failures are shown inside afterLogin and never undo the completed login.
		afterLogin();
	}

	/**
	 * Creates and opens a sub connection of the master connection.
	 *
	 * @param pLifeCycleName the class name of the life-cycle object of the sub session
	 * @return the open sub connection
	 * @throws Throwable if nobody is logged in or the connection can not be opened
	 */
	protected SubConnection createSubConnection(String pLifeCycleName) throws Throwable
	{
		MasterConnection master = getConnection();

		// Checked here so callers get an IllegalStateException when nobody is logged in or the
		// master connection is closed.
		if (master == null || !master.isOpen())
		{
			throw new IllegalStateException("Not connected!");
		}

		SubConnection sub = master.createSubConnection(pLifeCycleName);

		configureSubConnection(sub);

		sub.open();

		return sub;
	}

	/**
	 * Called after a login: the after login listeners are told.
	 */
	protected void afterLogin()
	{
		if (eventAfterLogin != null)
		{
			try
			{
				eventAfterLogin.dispatchEvent(this);
			}
			catch (Throwable th)
			{
				// Shown rather than rethrown, so a failing listener does not make login report
				// failure.
				ExceptionHandler.show(th);
			}
		}
	}

	/**
	 * Logs the user out: the connection is closed and {@link #afterLogout()} is called.
	 */
	protected void logout()
	{
		MasterConnection con = connection;

		// The field is cleared before closing, so isConnected is already false while the
		// connection closes and while the listeners run.
		connection = null;

		if (con != null && con.isOpen())
		{
			try
			{
				con.close();
			}
			catch (Throwable th)
			{
				// A failed close is only logged; the logout still completes and its listeners
				// still run.
				debug(th);
			}
		}

		// Runs even when no connection was stored, so the listeners fire on every logout call.
		afterLogout();
	}

	/**
	 * Called after a logout: the after logout listeners are told.
	 */
	protected void afterLogout()
	{
		if (eventAfterLogout != null)
		{
			try
			{
				eventAfterLogout.dispatchEvent(this);
			}
			catch (Throwable th)
			{
				ExceptionHandler.show(th);
			}
		}
	}

	/**
	 * Notifies the application that it is destroyed; a logged in user is logged out.
	 */
	@Override
	public void notifyDestroy()
	{
		super.notifyDestroy();

		// Logs out after the inherited teardown, also for a stored connection that is already
		// closed; that case only clears the field and fires the listeners.
		if (connection != null)
		{
			logout();
		}
	}
}
