/*
 * Holds the server call the current thread runs, so code deep inside a call can reach its session,
 * master session, called object and method, and the broker for publishing messages. Instances form
 * a per-thread stack: constructing a subclass pushes it over the previous context and release pops
 * it back. Release must run on the same thread after the call, or the thread keeps the context.
 */
package jvx.rad.server;

/**
 * The <code>SessionContext</code> is the context of the server call that the current thread runs:
 * its session, the called object and method. It exists only while a call (or the creation of a
 * life-cycle object) runs.
 */
public abstract class SessionContext
{
	/** the context of the current thread. */
	private static final ThreadLocal<SessionContext> CURRENT = new ThreadLocal<SessionContext>();

	/** the context that was current before this one. */
	private SessionContext previous;
	
	/**
	 * Makes this context the current one of the thread. {@link #release()} restores the previous one.
	 */
	protected SessionContext()
	{
		// Saving the previous context lets nested calls on one thread, e.g. a call made inside a
		// call, bring back the outer context on release.
		previous = CURRENT.get();
		
		CURRENT.set(this);
	}
	
	/**
	 * Gets the context of the current thread.
	 * 
	 * @return the context, or <code>null</code> if no server call runs
	 */
	public static SessionContext getCurrentInstance()
	{
		return CURRENT.get();
	}

	/**
	 * Gets the session of the current call.
	 * 
	 * @return the session, or <code>null</code> if no server call runs
	 */
	public static ISession getCurrentSession()
	{
		SessionContext context = CURRENT.get();
		
		return context == null ? null : context.getSession();
	}

	/**
	 * Gets the configuration of the application of the current call.
	 * 
	 * @return the configuration, or <code>null</code> if no server call runs
	 */
	public static IConfiguration getCurrentSessionConfig()
	{
		// Builds on getCurrentSession, so it gives null instead of failing when no call runs.
		ISession session = getCurrentSession();
		
		return session == null ? null : session.getConfig();
	}
	
	/**
	 * Ends this context and makes the previous one current again.
	 */
	public void release()
	{
		// Releasing a context that is not current is ignored, so a second release or an
		// out-of-order one leaves the stack unchanged.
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
	 * Gets the session of this call.
	 * 
	 * @return the session
	 */
	public abstract ISession getSession();
	
	/**
	 * Gets the master session of this call: the session itself or the master of a sub session.
	 * 
	 * @return the master session
	 */
	public abstract ISession getMasterSession();
	
	/**
	 * Gets the name of the called object.
	 * 
	 * @return the object name, or <code>null</code> for an action
	 */
	public abstract String getObjectName();

	/**
	 * Gets the name of the called method.
	 * 
	 * @return the method name
	 */
	public abstract String getMethodName();
	
	/**
	 * Gets the broker to publish messages to other sessions.
	 * 
	 * @return the call back broker
	 */
	public abstract ICallBackBroker getCallBackBroker();
	
}	// SessionContext
