package jvx.rad.util.event;

/**
 * The <code>ICallable</code> is a listener that takes any event parameters.
 */
public interface ICallable
{
	/**
	 * Is called with the parameters of the event.
	 * 
	 * @param pParameters the event parameters
	 * @return a result or <code>null</code>
	 * @throws Throwable if the call fails
	 */
	public Object invoke(Object... pParameters) throws Throwable;
	
}	// ICallable
