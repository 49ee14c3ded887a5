package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import java.util.Map;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

/**
 * The {@link WorkScreenEvent} is created to get information about an open {@link IWorkScreen}.
 * 
 * @see IWorkScreen
 * @see WorkScreenExceptionEvent
 * @see IVetoOpenWorkScreenListener
 */
public class WorkScreenEvent
{
	
	/** The ProjX instance to which the event is sent. */
	private ProjX application;

	/** The work screen's class name. */
	private String className;
	
	/** The open modality used or requested. */
	private IWorkScreenApplication.Modality modality;
	
	/** The parameters to initialize the work screen. */
	private Map<String, Object> parameter;
	
	/** The connection to be used for the screen. */
	private AbstractConnection connection;
	
	/** The work screen instance or <code>null</code>. */
	private IWorkScreen screen;
	
	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	
	/**
	 * Creates a new instance of {@link WorkScreenEvent} for an open request of a {@link IWorkScreen}.
	 * 
	 * @param pApplication the ProjX instance to which the event is sent
	 * @param pClassName the work screen's class name
	 * @param pModality the open modality used or requested
	 * @param pParameter the parameters to initialize the work screen
	 * @param pConnection the connection to be used for the screen
	 * @param pScreen the work screen instance or <code>null</code> if only open was called
	 */
	public WorkScreenEvent(ProjX pApplication, String pClassName, IWorkScreenApplication.Modality pModality, Map<String, Object> pParameter, AbstractConnection pConnection, IWorkScreen pScreen)
	{
		// Every value is stored as given, with no null checks or validation. The getters return
		// these same references unchanged.
		this.application = pApplication;
		this.className = pClassName;
		this.modality = pModality;
		// The map is kept by reference, not copied. Changes that a listener makes to it are seen
		// by the caller holding the same map.
		this.parameter = pParameter;
		this.connection = pConnection;
		// This may be null when the event is raised before a screen instance exists, for example
		// when only open was called.
		this.screen = pScreen;
	}
	
	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------
	
	/**
	 * Gets the ProjX instance to which the event is sent.
	 * 
	 * @return the ProjX instance to which the event is sent
	 */
	public ProjX getApplication()
	{
	    return application;
	}
	
	/**
	 * Gets the work screens class name.
	 * 
	 * @return the work screens class name
	 */
	public String getClassName()
	{
	    return className;
	}
	
	/**
	 * Gets the open modality which should be used or was requested for {@link IProjX#open(String, jvx.rad.application.IFrameInitializer, String)} 
	 * or {@link IProjX#open(Class, jvx.rad.application.IDialogInitializer, String, IComponent, String)}.
	 * 
	 * @return the open modality which should be used or was requested
	 */
	public IWorkScreenApplication.Modality getModality()
	{
	    return modality;
	}
	
	/**
	 * Gets the parameter map which is used to initialize the work screen for the <code>IWorkScreen#open(...)</code> method.
	 * 
	 * @return the parameter map to initialize the work screen
	 */
	public Map<String, Object> getParameter()
	{
	    // This returns the stored map itself, so edits to its entries affect the caller's map and
	    // any later use of it.
	    return parameter;
	}
	
	/**
	 * Gets the {@link AbstractConnection} which should be used for this work screen.
	 * 
	 * @return the connection which should be used
	 */
	public AbstractConnection getConnection()
	{
	    return connection;
	}
	
	/**
	 * Gets the created IWorkScreen instance or <code>null</code> if calling open failed.
	 * 
	 * @return the created IWorkScreen instance or <code>null</code> if calling open failed
	 */
	public IWorkScreen getWorkScreen()
	{
	    // Callers must handle null, because the constructor accepts a null screen when no instance
	    // was created.
	    return screen;
	}
}
