/*
 * Keeps a per-thread stack of request contexts linked through previous. The constructor makes the
 * new context current, and release makes the previous one current again, or leaves the thread with
 * no context if the previous one was already released. Each context also carries the image name
 * prefix of its request.
 */
package com.obnodor.rad.ui.web.impl;

/**
 * The context of the current web request. A request creates a context, which becomes the current
 * instance of its thread, and releases it at the end; the previous context of the thread is then current
 * again.
 */
public class WebContext
{
	/** the current context of each thread. */
	private static final ThreadLocal<WebContext> CURRENT = new ThreadLocal<WebContext>();
	
	/** the context that was current before this one. */
	private WebContext previous;
	
	/** the prefix for image names. */
	private String imagePrefix;
	
	/** whether the context was released. */
	private boolean released;
	
	/**
	 * Creates a new instance of <code>WebContext</code> and makes it the current context of the thread.
	 */
	public WebContext()
	{
		previous = CURRENT.get();
		
		CURRENT.set(this);
	}
	
	/**
	 * Gets the current context of the thread.
	 * 
	 * @return the context or <code>null</code> if none is current
	 */
	public static WebContext getCurrentInstance()
	{
		return CURRENT.get();
	}
	
	/**
	 * Releases this context. The context that was current before it is current again.
	 */
	public void release()
	{
		if (!released)
		{
			released = true;
			
			// Releasing a context that is not current only flags it and leaves the thread's
			// current context unchanged.
			if (CURRENT.get() == this)
			{
				// A previous context that is already released is skipped. For example, if A is
				// created and then B, and A is released first, A is only flagged; B's release then
				// finds A released and clears the thread.
				if (previous != null && !previous.released)
				{
					CURRENT.set(previous);
				}
				else
				{
					CURRENT.remove();
				}
			}
			
			// The link is dropped so a released context no longer holds on to the contexts before
			// it.
			previous = null;
		}
	}
	
	/**
	 * Sets the prefix for the image names of the request, e.g. <code>/app:name</code>.
	 * 
	 * @param pPrefix the prefix or <code>null</code>
	 */
	public void setImagePrefix(String pPrefix)
	{
		imagePrefix = pPrefix;
	}
	
	/**
	 * Gets the prefix for the image names of the request.
	 * 
	 * @return the prefix or <code>null</code>
	 */
	public String getImagePrefix()
	{
		return imagePrefix;
	}
	
}	// WebContext
