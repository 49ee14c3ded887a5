package com.obnodor.rad.server.http.rest.transfer.base.analyze;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.ClientProperties;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

import java.util.List;

/**
 * The {@link AbstractAnalyzer} base class to control additional logic to complete the application response.
 * 
 * @see IAnalyzerFactory
 */
public abstract class AbstractAnalyzer
{
    /** the logger. */
	private ILogger logger = null;
	
	/** the current ApplicationResource. */
	private ApplicationResource resource;
	
	/** the current ApplicationRequest. */
	private ApplicationRequest request;

	/** the current MobileLauncher instance. */
	private MobileLauncher launcher;
	
	/** the client properties used to initialize the current MobileLauncher instance. */
	private ClientProperties props;

	/** the flag indicating if an additional full refresh is running. */
	private boolean bRefreshMode;
	
	/**
	 * Creates a new instance of {@link AbstractAnalyzer}.
	 * 
	 * @param pResource the current ApplicationResource object.
	 * @param pRequest the received ApplicationRequest object.
	 */
	protected AbstractAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
	{
		// Only resource and request are set here; launcher, properties and logger are resolved
		// lazily on first use, so a subclass constructor can run before any session lookup.
		this.resource = pResource;
		this.request = pRequest;
	}
	
	/**
	 * Analysis the current server result.
	 * 
	 * @param pResponse the collected application response objects after the command execution.
	 * @throws Throwable If an error occurs.
	 */
	public abstract void analyze(List<ApplicationResponse> pResponse) throws Throwable;

	/**
	 * @return the current ApplicationResource instance.
	 */
    protected ApplicationResource getResource() 
    {
		return resource;
	}
    
    /**
     * @return the current ApplicationRequest instance.
     */
    protected ApplicationRequest getRequest() 
    {
		return request;
	}
    
    /**
     * Gets the MobileLauncher instance of the current application session.
     *
     * @return the current application session launcher
     */
    protected MobileLauncher getLauncher() 
    {
    	if (launcher == null)
    	{
    		// The launcher is looked up once per analyzer and cached; a null result is not cached,
    		// so the lookup repeats on the next call.
    		launcher = resource.getLauncher(request.getClientId());
    	}
    	
		return launcher;
	}
    
    /**
     * Gets the client properties used to initialize the current {@link MobileLauncher} instance.
     * 
     * @return the current client properties.
     */
    protected ClientProperties getClientProperties()
    {
    	if (props == null)
    	{
    		// The client properties are cached like the launcher; a null result leads to a new
    		// lookup on every call.
    		props = resource.getClientProperties(request.getClientId());
    	}
    	
    	return props;
    }
    
    /**
     * Gets the current analyzer factory instance.
     * 
     * @return the analyzer factory of the current application.
     * @see DefaultAnalyzerFactory
     */
    protected IAnalyzerFactory getAnalyzerFactory()
    {
    	// The factory is read from the application on every call and not cached, so a changed
    	// factory takes effect for the next analyzer created.
    	return resource.getApplication().getAnalyzerFactory();
    }

    /**
     * Sets a {@code boolean} flag to define if the current request works on a full refresh process.
     * 
     * @param pRefresh if {@code true} a full refresh will be done.
     */
    public void setRefreshMode(boolean pRefresh)
    {
    	// This only stores the flag; subclasses read it through isRefreshMode to decide how to
    	// handle a full refresh.
    	bRefreshMode = pRefresh;
    }
    
    /**
     * Determines the value of the full refresh flag.
     * 
     * @return if {@code true} a full refresh is done in the moment.
     */
    public boolean isRefreshMode()
    {
    	return bRefreshMode;
    }

    /**
     * Logs the specified info as error.
     * 
     * @param pInfos the informations to log as error.
     */
    protected void error(Object... pInfos)
    {
    	if (logger == null)
    	{
    		// The logger is created on first use and named after the runtime subclass, so each
    		// analyzer logs under its own class name.
    		logger = LoggerFactory.getInstance(getClass().getName());
    	}
    	
    	logger.error(pInfos);
    }

    /**
     * Logs the specified info as debug.
     * 
     * @param pInfos the informations to log as debug.
     */
    protected void debug(Object... pInfos)
    {
    	if (logger == null)
    	{
    		logger = LoggerFactory.getInstance(getClass().getName());
    	}
    	
    	logger.debug(pInfos);
    }

    /**
     * Determines if a logger using the given log level exists and is enabled.
     *
     * @param pLevel the level to verify
     * @return <code>true</code> if it is guaranteed that a logger using the given level exists and is enabled, <code>false</code> if a logger is not available or is not enabled.
     */
    protected boolean isLogEnabled(ILogger.LogLevel pLevel)
    {
    	if (logger == null)
    	{
    		// Creating the logger here lets callers test the level before building costly log
    		// arguments.
    		logger = LoggerFactory.getInstance(getClass().getName());
    	}
    	
    	return logger.isEnabled(pLevel);
    }
    
}	// AbstractAnalyzer
