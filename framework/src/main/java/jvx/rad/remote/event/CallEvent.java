/*
 * Describes one finished call over a connection: which server object, or none for an action, which
 * method with which parameters, and what came back. All values are set once in the constructor and
 * only read afterwards; CallBackEvent builds on it to add error and timing.
 */
package jvx.rad.remote.event;

import jvx.rad.remote.AbstractConnection;

/**
 * The <code>CallEvent</code> tells that a server object or an action was called.
 */
public class CallEvent extends ConnectionEvent
{
	/** the object name, or <code>null</code> for an action. */
	private String objectName;
	
	/** the method name. */
	private String methodName;
	
	/** the parameters. */
	private Object[] parameters;
	
	/** the result. */
	private Object result;
	
	/**
	 * Creates a new <code>CallEvent</code>.
	 * 
	 * @param pConnection the connection
	 * @param pObjectName the object name, or <code>null</code> for an action
	 * @param pMethodName the method name
	 * @param pParameters the parameters
	 * @param pResult the result
	 */
	public CallEvent(AbstractConnection pConnection, String pObjectName, String pMethodName, Object[] pParameters, Object pResult)
	{
		super(pConnection);
		
		objectName = pObjectName;
		methodName = pMethodName;
		// The caller's array itself is kept, so later changes to it show through getParameters.
		parameters = pParameters;
		result = pResult;
	}
	
	/**
	 * Gets the object name.
	 * 
	 * @return the object name, or <code>null</code> for an action
	 */
	public String getObjectName()
	{
		return objectName;
	}
	
	/**
	 * Gets the method name.
	 * 
	 * @return the method name
	 */
	public String getMethodName()
	{
		return methodName;
	}
	
	/**
	 * Gets the parameters.
	 * 
	 * @return the parameters
	 */
	public Object[] getParameters()
	{
		return parameters;
	}
	
	/**
	 * Gets the result of the call.
	 * 
	 * @return the result
	 */
	public Object getResult()
	{
		return result;
	}
	
}	// CallEvent
