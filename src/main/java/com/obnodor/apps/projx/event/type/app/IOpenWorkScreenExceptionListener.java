package com.obnodor.apps.projx.event.type.app;

/**
 * The <code>IOpenWorkScreenExceptionListener</code> is called if an {@link IWorkScreen} threw an exception while opening.
 * <p>
 * This {@link EventListener} supports "exception veto" throwing an exception.<br>
 * If the listener throws an exception, the final exception after calling all interceptors (not the parameter) will
 * be thrown to the {@link IUIExceptionHandler}. If the listener does not throw an exception, the exception will be
 * ignored. If the exception handling should be ignored at all the listener must throw a {@link EventInterruptException}.
 * 
 * @see WorkScreenExceptionEvent
 */
public interface IOpenWorkScreenExceptionListener
{
	/**
	 * An exception was thrown during opening of an {@link IWorkScreen}.
	 * 
	 * @param pEvent the exception event
	 * @throws Throwable if no further processing of the exception should occur, or to change the exception for further processing
	 */
	public void openWorkScreenException(WorkScreenExceptionEvent pEvent) throws Throwable;
}
