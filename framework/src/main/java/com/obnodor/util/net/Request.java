/*
 * Wraps one object received from a client together with a flag that starts false and is set by
 * handle(). Nothing here resets the flag, so once a receiver marks the request it stays handled
 * for every later check.
 */
package com.obnodor.util.net;

/**
 * The <code>Request</code> is an object received from a client. The receiver that answers it marks
 * it as handled, so that no other receiver gets it.
 */
public class Request
{
	/** The received object. */
	private Object object;
	
	/** Whether a receiver answered the request. */
	private boolean handled;
	
	/**
	 * Creates a new <code>Request</code>.
	 * 
	 * @param pObject the received object
	 */
	public Request(Object pObject)
	{
		object = pObject;
	}
	
	/**
	 * Gets the received object.
	 * 
	 * @return the object
	 */
	public Object getObject()
	{
		return object;
	}
	
	/**
	 * Marks the request as handled.
	 */
	public void handle()
	{
		handled = true;
	}
	
	/**
	 * Gets whether the request was handled.
	 * 
	 * @return <code>true</code> if a receiver answered the request
	 */
	public boolean isHandled()
	{
		return handled;
	}
	
}	// Request
