/*
 * Configures a RuntimeEventHandler for ICallable listeners, passing no listener method name and
 * only the parameter types the caller gives, so each instance states which event parameters it
 * carries.
 */
package jvx.rad.util;

import jvx.rad.util.event.ICallable;

/**
 * The <code>CallableHandler</code> is an event handler for {@link ICallable} listeners: every
 * listener gets the event parameters, and a named method of an object
 * ({@link #addListener(Object, String)}) gets them as its parameters.
 */
public class CallableHandler extends RuntimeEventHandler<ICallable>
{
	/**
	 * Creates a new <code>CallableHandler</code>.
	 * 
	 * @param pParameterTypes the types of the event parameters
	 */
	public CallableHandler(Class<?>... pParameterTypes)
	{
		super(ICallable.class, (String)null, pParameterTypes);
	}
	
}	// CallableHandler
