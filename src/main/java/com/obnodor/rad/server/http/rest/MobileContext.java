/*
 * Keeps a per-thread chain of request contexts: the constructor pushes a new context onto a
 * ThreadLocal and remembers the one it replaced, and release pops it again. Code running during a
 * request reads the request, the response list and the client properties through
 * getCurrentInstance without being handed them. Client properties are resolved lazily from the
 * resource on first access and cached. Contexts must be released in reverse order of creation for
 * the previous context to be restored.
 */
package com.obnodor.rad.server.http.rest;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

import java.util.List;

/**
 * The <code>MobileContext</code> is the execution context of one REST request. It is bound to
 * the current thread from its creation until {@link #release()}, so code deep inside the
 * processing of a request (analyzers, the launcher) finds the request, the client properties and
 * the response queue via {@link #getCurrentInstance()}. Contexts may be nested: releasing a
 * context makes the previous context of the thread current again.
 */
public class MobileContext
{
	/** the context of the current thread. */
	private static final ThreadLocal<MobileContext> CURRENT = new ThreadLocal<MobileContext>();
	
	/** the context which was current before this one. */
	private MobileContext ctxtPrevious;
	
	/** the resource which handles the request. */
	private ApplicationResource resource;
	
	/** the request. */
	private ApplicationRequest request;
	
	/** the properties of the client. */
	private ClientProperties properties;
	
	/** the responses of the request. */
	private List<ApplicationResponse> liResponseQueue;
	
	/** the command which is executed. */
	private AbstractCommand command;
	
	/** whether this context is released. */
	private boolean bReleased;
	
	/**
	 * Creates a new <code>MobileContext</code> and makes it the current context of the calling
	 * thread.
	 * 
	 * @param pResource the resource which handles the request
	 * @param pRequest the request
	 */
	public MobileContext(ApplicationResource pResource, ApplicationRequest pRequest)
	{
		resource = pResource;
		request = pRequest;
		
		// The previous context must be read before this one is stored; in the other order the
		// context would point to itself and release could never restore the outer one.
		ctxtPrevious = CURRENT.get();
		CURRENT.set(this);
	}
	
	/**
	 * Gets the context of the current thread.
	 * 
	 * @return the current context or <code>null</code> if no request is processed by the thread
	 */
	public static MobileContext getCurrentInstance()
	{
		return CURRENT.get();
	}
	
	/**
	 * Releases this context. The context which was current before this context was created becomes
	 * current again. Releasing twice has no effect.
	 */
	public void release()
	{
		if (bReleased)
		{
			return;
		}
		
		bReleased = true;
		
		// Only the current context restores its predecessor; releasing an outer context while a
		// nested one is still current leaves the nested one current, and the outer one is still
		// marked released.
		if (CURRENT.get() == this)
		{
			if (ctxtPrevious == null)
			{
				// remove, not set(null), leaves the thread with no entry once the outermost
				// context is released, so a pooled thread keeps no reference to it.
				CURRENT.remove();
			}
			else
			{
				CURRENT.set(ctxtPrevious);
			}
		}
		
		// The request and the client properties are kept, so getRequest still answers after
		// release; with the resource gone, getClientProperties then yields empty properties if
		// none were cached.
		ctxtPrevious = null;
		resource = null;
		command = null;
		liResponseQueue = null;
	}
	
	/**
	 * Gets the request.
	 * 
	 * @return the request
	 */
	public ApplicationRequest getRequest()
	{
		return request;
	}
	
	/**
	 * Sets the properties of the client.
	 * 
	 * @param pProperties the client properties
	 */
	public void setClientProperties(ClientProperties pProperties)
	{
		properties = pProperties;
	}
	
	/**
	 * Gets the properties of the client. If no properties were set, the resource is asked for the
	 * properties of the requesting client; if its application is invalid, empty properties are
	 * used.
	 * 
	 * @return the client properties
	 */
	public ClientProperties getClientProperties()
	{
		// The value is looked up once and cached until setClientProperties replaces it.
		if (properties == null)
		{
			if (resource != null)
			{
				try
				{
					// A context without a request asks for a null client id; if the resource
					// returns null, nothing is cached and the next call asks again.
					properties = resource.getClientProperties(request != null ? request.getClientId() : null);
				}
				catch (InvalidApplicationException iae)
				{
					// the application of the client is gone, so nothing is known about the client
					properties = new ClientProperties();
				}
			}
			else
			{
				properties = new ClientProperties();
			}
		}
		
		return properties;
	}
	
	/**
	 * Sets the list which collects the responses of the request.
	 * 
	 * @param pResponse the response list
	 */
	public void setResponseQueue(List<ApplicationResponse> pResponse)
	{
		liResponseQueue = pResponse;
	}
	
	/**
	 * Gets the list which collects the responses of the request.
	 * 
	 * @return the response list or <code>null</code> if none was set
	 */
	public List<ApplicationResponse> getResponseQueue()
	{
		return liResponseQueue;
	}
	
	/**
	 * Sets the command which is executed for the request.
	 * 
	 * @param pCommand the command
	 */
	public void setCommand(AbstractCommand pCommand)
	{
		command = pCommand;
	}
	
}	// MobileContext
