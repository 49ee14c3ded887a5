/*
 * Keeps the VisionX application given to setApplication and builds the action listener lazily from
 * the subclass factory. The listener is cached until the next setApplication call. Log calls go to
 * a logger created on first use. getCurrentApplication dereferences the stored application, so
 * setApplication must have run before it is called.
 */
package com.obnodor.visionx;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.api.embed.IEmbeddedButton;

import jvx.rad.application.IApplication;
import jvx.rad.ui.event.IActionListener;

/**
 * 
 * Base class for {@link IEmbeddedButton} objects.
 */
public abstract class AbstractEmbeddedButton implements IEmbeddedButton
{

	private ILogger logger = null;

	private VisionX application;

	private IActionListener actionListener;

	protected abstract IActionListener createActionListener();


	@Override
    public void setApplication(IApplication pApplication)
	{ 
		// An application that is not a VisionX instance fails here with a ClassCastException.
		this.application = (VisionX)pApplication;
		
		// Dropping the cached listener makes the next getActionListener call build one for the new
		// application.
		actionListener = null;
	}
	
	@Override
	public final IActionListener getActionListener()
	{
		if (actionListener == null)
		{
			actionListener = createActionListener();
		}
		
		return actionListener;
	}
	
	protected VisionX getVisionX() 
	{	
		return application;
	}
	
	protected IApplication getCurrentApplication()
	{
		return application.getCurrentApplication().getApplication();
	}
	
	
	public void debug(Object... o)
	{
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(getClass());
		}
		
		logger.debug(o);
	}

	public void info(Object... o)
	{
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(getClass());
		}
		
		logger.info(o);
	}
	
	public void error(Object... o)
	{
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(getClass());
		}
		
		logger.error(o);
	}


}
