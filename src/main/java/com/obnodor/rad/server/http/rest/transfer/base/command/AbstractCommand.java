package com.obnodor.rad.server.http.rest.transfer.base.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.ClientProperties;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.IAnalyzerFactory;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

import java.util.List;

/**
 * The mother for all command class. A command will been executed in two steps:
 * <ol>
 * <li>Call updateUI: performs the operations of the command</li>
 * <li>Call addResponse: add all possible {@link ApplicationResponse} for this request</li>
 * </ol>
 */
public abstract class AbstractCommand
{
    
    /** The logger. */
    private ILogger logger;
    
    /** The underlying command router. */
    private AbstractCommandRouter router;
    
    /** The request for this command. */
    private ApplicationRequest request;

    /** The launcher reference. */
    private MobileLauncher launcher;

    /** The client properties reference. */
    private ClientProperties props;

    /**
     * Instantiates a command with commandRouter and a {@link ApplicationRequest}.
     * 
     * @param pRouter the command router
     * @param pRequest the request to execute
     */
    public AbstractCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        this.router = pRouter;
        this.request = pRequest;
    }
    
    /**
     * This method contains all operations required for this Command. After updateUI has finished
     * the {@link #addResponse(List)} method will be called to add all new responses for this change.
     * 
     * @throws Throwable if something happened during processing the command.
     */
    public abstract void updateUI() throws Throwable;
    
    /**
     * Updates the user activity time for this launcher.
     */
    protected void updateUserActivityTime()
    {
        // Activity is recorded only for UI-changing commands that carry a client id.
        if (isUpdateUI() && request.getClientId() != null)
        {
            getLauncher().updateUserActivityTime();
        }
    }
    
    /**
     * Overwrite this method to prepare this command.
     * 
     * @throws Throwable Any exception during init.
     */
    public void init() throws Throwable
    {
        //The default implementation is to update the user activity time.
        updateUserActivityTime();
    }
    
    /**
     * Adds all new responses to the given list.
     * 
     * @param pResponse the list for the responses
     * @throws Throwable Any exception during adding the responses.
     * @see ApplicationResponse for more details
     */
    public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
    {
        //The default implementation is to update the user activity time.
        updateUserActivityTime();
    }

    /**
     * Disposes this command.
     * 
     * @throws Throwable if something happened during destroying the command.
     */
    public void destroy() throws Throwable
    {
        //The default implementation is to update the user activity time.
        updateUserActivityTime();
    }

    /**
     * Gets the underlying {@link AbstractCommandRouter}.
     * 
     * @return the underlying {@link AbstractCommandRouter}
     */
    public AbstractCommandRouter getCommandRouter()
    {
        return router;
    }
    
    /**
     * Gets the underlying {@link ApplicationRequest}.
     * 
     * @return the underlying {@link ApplicationRequest}.
     */
    public ApplicationRequest getRequest()
    {
        return request;
    }
    
    /**
     * Gets the {@link MobileLauncher} for the request.
     * 
     * @return the launcher which is associated to the request
     */
    public MobileLauncher getLauncher()
    {
        // The launcher and client properties are looked up once per command from the request's
        // client id and then cached.
        if (launcher == null)
        {
            launcher = router.getLauncher(request.getClientId());
        }
        
        return launcher;
    }

    /**
     * Gets the {@link ClientProperties} for the request.
     * 
     * @return the clientProperties which are associated to the request
     */
    public ClientProperties getClientProperties()
    {
        if (props == null)
        {
            props = router.getClientProperties(request.getClientId());
        }
        
        return props;
    }

    /**
     * Gets the application specific {@link IAnalyzerFactory}.
     * 
     * @return the analyzer factory
     */
    public IAnalyzerFactory getAnalyzerFactory()
    {
        return router.getApplication().getAnalyzerFactory();
    }
    
    /**
     * Defines if the method this {@link AbstractCommand} calls will result in a change of the UI.
     * 
     * @return true this {@link AbstractCommand} will result in changes of the UI, false otherwise
     */
    public boolean isUpdateUI()
    {
        return true;
    }

	/**
	 * Translates a texts.
	 * 
	 * @param pText the text tho translate
	 * @return the translated text
	 */
	protected String translate(String pText)
	{
		return Util.translate(getLauncher(), pText);
	}

	/**
	 * Logs a error.
	 *  
	 * @param pInfo the information
	 */
	protected void error(Object... pInfo)
	{
		// The logger is created lazily and shared by error, debug and info.
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(AbstractCommand.class.getPackage().getName());
		}
		
		logger.error(pInfo);
	}
	
	/**
     * Logs a debug.
     * 
     * @param pInfo the information
     */
    protected void debug(Object... pInfo)
    {
        if (logger == null)
        {
            logger = LoggerFactory.getInstance(AbstractCommand.class.getPackage().getName());
        }
        
        logger.debug(pInfo);
    }

    /**
     * Logs a info.
     * 
     * @param pInfo the information
     */
    protected void info(Object... pInfo)
    {
        if (logger == null)
        {
            logger = LoggerFactory.getInstance(AbstractCommand.class.getPackage().getName());
        }
        
        logger.info(pInfo);
    }
	
}   // AbstractCommand
