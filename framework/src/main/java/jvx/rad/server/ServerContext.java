/*
 * Tracks per thread the server work running outside client calls, through a thread-local stack of
 * contexts linked by previous. Constructing a subclass pushes it, release pops it, and the static
 * getters read the top. Contexts must be released in reverse order of creation, on the thread that
 * made them.
 */
package jvx.rad.server;

/**
 * The <code>ServerContext</code> is the context of server work that is no call of a client, e.g.
 * the creation or the end of a session. It gives the session the work is done for.
 */
public abstract class ServerContext
{
	/** the context of the current thread. */
	private static final ThreadLocal<ServerContext> CURRENT = new ThreadLocal<ServerContext>();
	
	/** the context that was current before this one. */
	private ServerContext previous;
	
	/**
	 * Makes this context the current one of the thread. {@link #release()} restores the previous one.
	 */
	protected ServerContext()
	{
		previous = CURRENT.get();
		
		CURRENT.set(this);
	}
	
	/**
	 * Gets the context of the current thread.
	 * 
	 * @return the context, or <code>null</code>
	 */
	public static ServerContext getCurrentInstance()
	{
		return CURRENT.get();
	}
	
	/**
	 * Gets the session of the current server work.
	 * 
	 * @return the session, or <code>null</code>
	 */
	public static ISession getCurrentSession()
	{
		ServerContext context = CURRENT.get();
		
		return context == null ? null : context.getSession();
	}
	
	/**
	 * Ends this context and makes the previous one current again.
	 */
	public void release()
	{
		// Only the current context restores its predecessor; releasing one that is not on top does
		// nothing, and with no predecessor the thread entry is removed.
		if (CURRENT.get() == this)
		{
			if (previous == null)
			{
				CURRENT.remove();
			}
			else
			{
				CURRENT.set(previous);
			}
		}
	}
	
	/**
	 * Gets the session of this context.
	 * 
	 * @return the session
	 */
	public abstract ISession getSession();
	
}	// ServerContext
