/*
 * Narrows the inherited dispatch so callers need no throws clause: unchecked throwables pass
 * through, and every other throwable is rethrown inside the nested WrappedException. Each of the
 * four constructors hands its arguments unchanged to the superclass.
 */
package jvx.rad.util;

/**
 * The <code>RuntimeEventHandler</code> is an {@link EventHandler} whose dispatching throws no
 * checked exceptions: a checked throwable of a listener is wrapped in a {@link RuntimeException}.
 * 
 * @param <L> the listener interface
 */
public class RuntimeEventHandler<L> extends EventHandler<L>
{
	/**
	 * Creates a new <code>RuntimeEventHandler</code> for a listener interface with one method.
	 * 
	 * @param pListenerType the listener interface
	 */
	public RuntimeEventHandler(Class<L> pListenerType)
	{
		super(pListenerType);
	}
	
	/**
	 * Creates a new <code>RuntimeEventHandler</code> that calls the named method of the listener interface.
	 * 
	 * @param pListenerType the listener interface
	 * @param pMethodName the listener method to call
	 */
	public RuntimeEventHandler(Class<L> pListenerType, String pMethodName)
	{
		super(pListenerType, pMethodName);
	}
	
	/**
	 * Creates a new <code>RuntimeEventHandler</code> whose listener method has the given parameter types.
	 * 
	 * @param pListenerType the listener interface
	 * @param pParameterTypes the parameter types of the listener method
	 */
	public RuntimeEventHandler(Class<L> pListenerType, Class<?>... pParameterTypes)
	{
		super(pListenerType, pParameterTypes);
	}
	
	/**
	 * Creates a new <code>RuntimeEventHandler</code> that calls the named method with the given parameter types.
	 * 
	 * @param pListenerType the listener interface
	 * @param pMethodName the listener method to call, or <code>null</code>
	 * @param pParameterTypes the parameter types of the listener method, or <code>null</code>
	 */
	public RuntimeEventHandler(Class<L> pListenerType, String pMethodName, Class<?>... pParameterTypes)
	{
		super(pListenerType, pMethodName, pParameterTypes);
	}
	
	/**
	 * Dispatches the event to every listener in order. Runtime exceptions and errors of a listener
	 * are thrown as they are, other throwables wrapped in a {@link RuntimeException}.
	 * 
	 * @param pEventParameter the event parameters
	 * @return the last non-<code>null</code> result of a listener
	 */
	@Override
	public Object dispatchEvent(Object... pEventParameter)
	{
		try
		{
			// The superclass does the actual dispatching, and its result is returned as it is;
			// this override only changes how failures leave.
			return super.dispatchEvent(pEventParameter);
		}
		catch (RuntimeException | Error e)
		{
			// Rethrown untouched, so callers see the listener's own runtime exception or error
			// without a wrapper.
			throw e;
		}
		catch (Throwable th)
		{
			// The dedicated wrapper type marks the throwable as a wrapped checked one. For
			// example, an IOException of a listener leaves as a WrappedException whose cause is
			// that IOException.
			throw new WrappedException(th);
		}
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * The <code>WrappedException</code> carries a checked throwable of a listener through the
	 * dispatching. {@link EventHandler#getWrappedExceptionAllowSilent(Throwable)} unwraps it.
	 */
	static final class WrappedException extends RuntimeException
	{
		/**
		 * Creates a new <code>WrappedException</code>.
		 * 
		 * @param pCause the throwable of the listener
		 */
		WrappedException(Throwable pCause)
		{
			// The message of the cause is copied, so the wrapper's message matches the listener's
			// throwable.
			super(pCause.getMessage(), pCause);
		}
		
	}	// WrappedException
	
}	// RuntimeEventHandler
