/*
 * Opens and closes a sub session on the transport of a master connection. The constructor shares
 * the master's underlying connection, open asks it for a sub session under the master's connection
 * info, and close ends it. The sub registers with the master only after a successful open and
 * unregisters first on close. It counts as open only while the master is open, and user, password
 * and application name always come from the master.
 */
package jvx.rad.remote;

/**
 * The <code>SubConnection</code> opens a sub session of the session of a {@link MasterConnection}.
 * The sub session has its own life-cycle object, whose parent is the life-cycle object of the
 * master session; it ends when the master session ends.
 */
public class SubConnection extends AbstractConnection
{
	/** the master connection. */
	private MasterConnection master;
	
	/** the class name of the life-cycle object. */
	private String lifeCycleName;
	
	/**
	 * Creates a new <code>SubConnection</code>.
	 * 
	 * @param pMaster the master connection
	 * @param pLifeCycleName the class name of the life-cycle object
	 */
	protected SubConnection(MasterConnection pMaster, String pLifeCycleName)
	{
		// Reuses the master's connection object, so calls of the sub travel over the same
		// transport.
		super(pMaster.getConnection());
		
		master = pMaster;
		lifeCycleName = pLifeCycleName;
		
		connectionInfo.setApplicationName(pMaster.getApplicationName());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void open() throws Throwable
	{
		if (isOpen())
		{
			throw new ConnectionException("Connection is already open!");
		}
		
		if (!master.isOpen())
		{
			throw new ConnectionException("Master connection is not open!");
		}
		
		try
		{
			connection.openSub(master.getConnectionInfo(), connectionInfo, lifeCycleName);
		}
		catch (Throwable th)
		{
			// Clearing the id leaves the sub not open after a failed open; listeners hear of the
			// error before it is rethrown.
			connectionInfo.setConnectionId(null);
			
			fireCallError(th);
			
			throw th;
		}
		
		master.addSubConnection(this);
		
		fireConnectionOpened();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void close() throws Throwable
	{
		// Unregisters before anything else, so the master drops the sub even when it already reads
		// as closed.
		master.removeSubConnection(this);
		
		if (isOpen())
		{
			try
			{
				// With the master gone the server call is skipped, but the finally block still
				// clears the id so the sub reads as closed.
				if (master.isOpen())
				{
					connection.close(connectionInfo);
				}
			}
			finally
			{
				connectionInfo.setConnectionId(null);
			}
			
			fireConnectionClosed();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen()
	{
		return super.isOpen() && master.isOpen();
	}
	
	/**
	 * Gets the master connection.
	 * 
	 * @return the master connection
	 */
	public MasterConnection getMasterConnection()
	{
		return master;
	}
	
	/**
	 * Gets the class name of the life-cycle object.
	 * 
	 * @return the class name
	 */
	public String getLifeCycleName()
	{
		return lifeCycleName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getApplicationName()
	{
		return master.getApplicationName();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUserName()
	{
		return master.getUserName();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPassword()
	{
		return master.getPassword();
	}
	
}	// SubConnection
