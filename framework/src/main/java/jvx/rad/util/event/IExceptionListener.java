package jvx.rad.util.event;

/**
 * The <code>IExceptionListener</code> gets the exceptions that are raised through the
 * {@link jvx.rad.util.ExceptionHandler}.
 */
public interface IExceptionListener
{
	/**
	 * Handles a raised exception, e.g. by showing it to the user.
	 * 
	 * @param pThrowable the exception
	 */
	public void handleException(Throwable pThrowable);
	
}	// IExceptionListener
