/*
 * Adds a thread scope to a loader state. The constructor copies a given state, records the
 * creating thread and installs itself as that thread's state in ResourceUtil, remembering the
 * state it replaced. release restores that state and drops both references.
 */
package com.obnodor.util.type;

/**
 * A scope of the current thread in which {@link ResourceUtil} uses its own loader state (default class loader
 * and resource archives). The context is active from creation until {@link #release()}; then the previous
 * state of the thread is active again. A released context can be given to a new context to continue with its
 * state.
 */
public class ResourceLoaderContext extends ResourceLoader
{
	/** the loader state that was active before. */
	private ResourceLoader previous;
	
	/** the thread of the context. */
	private Thread thread;
	
	/**
	 * Creates and activates a context with an empty state.
	 */
	public ResourceLoaderContext()
	{
		this(null);
	}
	
	/**
	 * Creates and activates a context that continues with the state of another loader.
	 * 
	 * @param pLoader the state to continue with, or <code>null</code> for an empty state
	 */
	public ResourceLoaderContext(ResourceLoader pLoader)
	{
		// The copy is complete before the context becomes visible to the thread.
		super(pLoader);
		
		thread = Thread.currentThread();
		previous = ResourceUtil.setThreadResourceLoader(this);
	}
	
	/**
	 * Deactivates the context: the state that was active before the context is active again.
	 */
	public void release()
	{
		// The state is restored only on the creating thread and only while this context is still
		// active. A repeated release changes nothing in the thread, and so does a release while a
		// nested context is active, but the references are cleared anyway.
		if (thread == Thread.currentThread() && ResourceUtil.getThreadResourceLoader() == this)
		{
			ResourceUtil.setThreadResourceLoader(previous);
		}
		
		previous = null;
		thread = null;
	}
	
}	// ResourceLoaderContext
