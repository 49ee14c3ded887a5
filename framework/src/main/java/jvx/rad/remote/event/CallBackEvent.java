/*
 * Carries the outcome of an asynchronous call to callback listeners: the inherited call data and
 * result, plus the error the call ended with and its request and response times. getObject gives
 * one way to read the outcome, returning the result on success and rethrowing the stored error on
 * failure.
 */
package jvx.rad.remote.event;

import jvx.rad.remote.AbstractConnection;

/**
 * The <code>CallBackEvent</code> carries the outcome of an asynchronous call: its result or the
 * error it ended with.
 */
public class CallBackEvent extends CallEvent
{
	/** the error of the call, or <code>null</code> if it succeeded. */
	private Throwable exception;
	
	/** the time the call was requested. */
	private long requestTime;
	
	/** the time the call returned. */
	private long responseTime;
	
	/**
	 * Creates a new <code>CallBackEvent</code>.
	 * 
	 * @param pConnection the connection
	 * @param pObjectName the object name, or <code>null</code> for an action
	 * @param pMethodName the method name
	 * @param pParameters the parameters
	 * @param pResult the result
	 * @param pException the error, or <code>null</code> if the call succeeded
	 * @param pRequestTime the time the call was requested
	 * @param pResponseTime the time the call returned
	 */
	public CallBackEvent(AbstractConnection pConnection, String pObjectName, String pMethodName, Object[] pParameters, 
			             Object pResult, Throwable pException, long pRequestTime, long pResponseTime)
	{
		super(pConnection, pObjectName, pMethodName, pParameters, pResult);
		
		exception = pException;
		// Both times are kept as passed; their difference is the call's duration, e.g. 1500 and
		// 1620 give 120 ms.
		requestTime = pRequestTime;
		responseTime = pResponseTime;
	}
	
	/**
	 * Gets the result of the call and throws the error if it failed.
	 * 
	 * @return the result
	 * @throws Throwable the error of the call
	 */
	public Object getObject() throws Throwable
	{
		// A stored error wins over any result, so a listener using getObject handles failure in a
		// catch block instead of checking getException.
		if (exception != null)
		{
			throw exception;
		}
		
		return getResult();
	}
	
	/**
	 * Gets the error of the call.
	 * 
	 * @return the error, or <code>null</code> if the call succeeded
	 */
	public Throwable getException()
	{
		return exception;
	}
	
	/**
	 * Gets the time the call was requested.
	 * 
	 * @return the request time in milliseconds
	 */
	public long getRequestTime()
	{
		return requestTime;
	}
	
	/**
	 * Gets the time the call returned.
	 * 
	 * @return the response time in milliseconds
	 */
	public long getResponseTime()
	{
		return responseTime;
	}
	
}	// CallBackEvent
