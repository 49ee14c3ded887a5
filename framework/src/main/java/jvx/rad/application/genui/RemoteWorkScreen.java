/*
 * Binds a work screen to a server connection. The constructor either keeps the given open
 * connection or, when the application is a logged-in RemoteApplication, asks it for a new sub
 * connection and marks that connection as owned. A RemoteDataSource on the connection is made
 * lazily and handles the data books for save and reload after the inherited steps. Ownership
 * decides teardown: on destroy the owned data source and sub connection are closed, the connection
 * only if the application allows it, while a borrowed connection is left open.
 */
package jvx.rad.application.genui;

import java.util.Map;

import com.obnodor.rad.model.remote.RemoteDataSource;

import jvx.rad.application.IConnectable;
import jvx.rad.application.IDataSourceHandler;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

/**
 * The <code>RemoteWorkScreen</code> is a work screen that works with a server. Without a given
 * open connection it opens its own sub connection of the application's connection, with its class name
 * without the ending <code>WorkScreen</code> as life-cycle object (the server class of the screen); its data books belong to a {@link RemoteDataSource} on that connection.
 * Saving and reloading save and reload all data books. When the screen is destroyed, its own data
 * source and sub connection are closed.
 */
public class RemoteWorkScreen extends WorkScreen implements IConnectable, IDataSourceHandler
{
	/** The connection. */
	private transient AbstractConnection connection;

	/** Whether the connection was opened by this screen. */
	private boolean ownConnection;

	/** The data source that the screen created. */
	private transient RemoteDataSource dataSource;

	/** Whether the screen is destroyed. */
	private boolean destroyed;

	/**
	 * Creates a new <code>RemoteWorkScreen</code> without application and connection.
	 */
	public RemoteWorkScreen()
	{
		super();
	}

	/**
	 * Creates a new <code>RemoteWorkScreen</code>.
	 *
	 * @param pApplication the application
	 * @param pConnection the connection or <code>null</code> (or a closed connection) to open a sub
	 *                    connection of the application's connection
	 * @param pParameter the parameters or <code>null</code>
	 * @throws Exception if the sub connection can not be opened
	 */
	public RemoteWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Exception
	{
		super(pApplication, pParameter);

		connection = pConnection;

		// A given open connection always wins; otherwise a sub connection is opened only for a
		// logged-in RemoteApplication, and in every other case the given null or closed connection
		// is kept and ownConnection stays false.
		if ((connection == null || !connection.isOpen()) && pApplication instanceof RemoteApplication && ((RemoteApplication)pApplication).isConnected())
		{
			try
			{
				String sName = getClass().getName();
				
				// the life-cycle object of a screen has the name of the screen without "WorkScreen"
				if (sName.endsWith("WorkScreen") && !sName.endsWith(".WorkScreen"))
				{
					// The 10 is the length of "WorkScreen": com.x.OrderWorkScreen becomes
					// com.x.Order, while a class named exactly WorkScreen keeps its name because
					// of the dot check.
					sName = sName.substring(0, sName.length() - 10);
				}
				
				connection = ((RemoteApplication)pApplication).createSubConnection(sName);
			}
			catch (Exception e)
			{
				// Checked and unchecked exceptions pass unchanged; only Errors and other
				// Throwables are wrapped, since the constructor declares Exception.
				throw e;
			}
			catch (Throwable th)
			{
				throw new Exception(th);
			}

			// Set only after the sub connection was opened, so a failed open leaves nothing for
			// setDestroyed to close.
			ownConnection = true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public AbstractConnection getConnection()
	{
		return connection;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isConnected()
	{
		return connection != null && connection.isOpen();
	}

	/**
	 * Gets the data source of the screen. It is created on first use for the screen's connection.
	 *
	 * @return the data source
	 */
	public RemoteDataSource getDataSource()
	{
		if (dataSource == null)
		{
			// Built on whatever connection the constructor ended with.
			dataSource = new RemoteDataSource(connection);
		}

		return dataSource;
	}

	/**
	 * Saves the editing of the controls and all data books.
	 *
	 * @throws Throwable if saving fails
	 */
	@Override
	public void save() throws Throwable
	{
		super.save();

		// Data books are saved only after the inherited save has finished the editing of the
		// controls.
		getDataSource().saveAllDataBooks();
	}

	/**
	 * Cancels the editing of the controls and reloads all data books.
	 *
	 * @throws Throwable if reloading fails
	 */
	@Override
	public void reload() throws Throwable
	{
		super.reload();

		getDataSource().reloadAllDataBooks();
	}

	/**
	 * Gets whether the screen is destroyed.
	 *
	 * @return <code>true</code> if destroyed
	 */
	public boolean isDestroyed()
	{
		return destroyed;
	}

	/**
	 * Sets whether the screen is destroyed. Destroying closes the data source the screen created
	 * (on the sub connection it opened, the one {@link #getDataSource()} gives) and the sub connection, unless the
	 * application keeps the screens' connections.
	 *
	 * @param pDestroyed <code>true</code> to destroy
	 */
	protected void setDestroyed(boolean pDestroyed)
	{
		if (pDestroyed && !destroyed)
		{
			// With an owned connection the source from getDataSource() is closed; with a borrowed
			// one only a source already created is closed, so no source is created here for a
			// borrowed connection.
			RemoteDataSource source = ownConnection ? getDataSource() : dataSource;
			
			if (source != null)
			{
				source.close();
				dataSource = null;
			}

			// Closed only if owned and still open, and only when the application is not a
			// RemoteWorkScreenApplication or its isCloseScreenConnection returns true.
			if (ownConnection && connection != null && connection.isOpen()
				&& (!(getApplication() instanceof RemoteWorkScreenApplication) || ((RemoteWorkScreenApplication)getApplication()).isCloseScreenConnection()))
			{
				try
				{
					connection.close();
				}
				catch (Throwable th)
				{
					// A failed close is only logged, so destruction continues.
					debug(th);
				}
			}
		}

		// Also set when pDestroyed is false; repeated true calls close resources only once,
		// because the block above needs the previous state to be false.
		destroyed = pDestroyed;
	}

	/**
	 * Notifies the screen that it is destroyed.
	 */
	@Override
	public void notifyDestroy()
	{
		// The data source and sub connection are closed before the inherited destroy notification
		// runs.
		setDestroyed(true);

		super.notifyDestroy();
	}
}
