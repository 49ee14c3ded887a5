/*
 * Keeps a per-thread stack of request and response pairs. Each new context remembers the one
 * current before it and becomes current, and release restores that previous one. Contexts must be
 * released in reverse order of creation, as ServletServer does in a finally block, for the stack
 * to unwind correctly.
 */
package com.obnodor.rad.server.http;

/**
 * The <code>HttpContext</code> gives the HTTP request and response that the current thread
 * handles. It is current from its creation until {@link #release()}.
 */
public class HttpContext
{
	/** the context of the current thread. */
	private static final ThreadLocal<HttpContext> CURRENT = new ThreadLocal<HttpContext>();
	
	/** the request. */
	private Object request;
	
	/** the response. */
	private Object response;
	
	/** the context that was current before this one. */
	private HttpContext previous;
	
	/**
	 * Creates a new context and makes it the current one.
	 * 
	 * @param pRequest the request, e.g. a servlet request
	 * @param pResponse the response, e.g. a servlet response
	 */
	public HttpContext(Object pRequest, Object pResponse)
	{
		request = pRequest;
		response = pResponse;
		
		previous = CURRENT.get();
		
		CURRENT.set(this);
	}
	
	/**
	 * Gets the context of the current thread.
	 * 
	 * @return the context, or <code>null</code> if the thread handles no HTTP request
	 */
	public static HttpContext getCurrentInstance()
	{
		return CURRENT.get();
	}
	
	/**
	 * Gets the request.
	 * 
	 * @return the request
	 */
	public Object getRequest()
	{
		return request;
	}
	
	/**
	 * Gets the response.
	 * 
	 * @return the response
	 */
	public Object getResponse()
	{
		return response;
	}
	
	/**
	 * Ends this context and makes the previous one current again.
	 */
	public void release()
	{
		// Releasing a context that is not current leaves the thread's current context alone, but
		// still clears this one's request and response.
		if (CURRENT.get() == this)
		{
			if (previous == null)
			{
				// remove rather than set(null), so no entry stays on a pooled thread.
				CURRENT.remove();
			}
			else
			{
				CURRENT.set(previous);
			}
		}
		
		request = null;
		response = null;
	}
	
}	// HttpContext
