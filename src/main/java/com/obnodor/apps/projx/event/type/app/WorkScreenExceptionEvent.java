package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.util.Map;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

/**
 * The {@link WorkScreenExceptionEvent} is created to get information about an open {@link IWorkScreen}.<br>
 * In this case an open workscreen triggers an exception instead of success.
 * 
 * @see IWorkScreen
 * @see IOpenWorkScreenExceptionListener
 */
public class WorkScreenExceptionEvent extends WorkScreenEvent
{
    /** The exception thrown during opening or during a controller method call. */
    private Throwable exception;
	
	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	
	/**
	 * Creates a new instance of {@link WorkScreenExceptionEvent} for an open request of a {@link IWorkScreen}.
	 * 
	 * @param pApplication the ProjX instance to which the event is sent
	 * @param pClassName the work screen's class name
	 * @param pModality the open modality used or requested
	 * @param pParameter the parameters to initialize the work screen
	 * @param pConnection the connection to be used for the screen
	 * @param pScreen the work screen instance
	 * @param pException the exception thrown during opening or during a controller method call
	 */
    public WorkScreenExceptionEvent(ProjX pApplication, String pClassName, IWorkScreenApplication.Modality pModality,
    		Map<String, Object> pParameter, AbstractConnection pConnection, IWorkScreen pScreen, Throwable pException)
    {
    	// The shared fields are held by the base class, so its getters return them unchanged. The
    	// screen may still be null there, as WorkScreenEvent permits.
    	super(pApplication, pClassName, pModality, pParameter, pConnection, pScreen);
    	
    	// The exception is stored as given, without a null check. getException returns this same
    	// instance, so listeners can inspect it or rethrow it.
    	this.exception = pException;
    }
    
	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

    /**
     * Gets the exception which was thrown during opening or during a controller method call.
     * 
     * @return the exception thrown during opening or during a controller method call
     */
    public Throwable getException()
    {
        return exception;
    }
}
