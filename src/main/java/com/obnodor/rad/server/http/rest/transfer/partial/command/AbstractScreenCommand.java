package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.OpenScreenRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ScreenRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.GenericScreenView;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.WorkScreenAnalyzer;
import com.obnodor.util.ArrayUtil;

import java.util.List;
import java.util.Map;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.RemoteWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

/**
 * The <code>AbstractScreenCommand</code> is the abstract class for the 
 * {@link IWorkScreen} handling.
 */
public abstract class AbstractScreenCommand extends AbstractPartialCommand
{
	/** List of opened {@link IWorkScreen}s. */
	private List<IWorkScreen> liOpened;
	
	/** List of closed {@link IWorkScreen}s. */
	private List<IWorkScreen> liClosed;

	/**
	 * Creates a new instance of <code>AbstractScreenCommand</code>.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}.
	 * @param pRequest the current {@link ApplicationRequest}.
	 */
    public AbstractScreenCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    //****************************************************************
    // Subclass definition
    //****************************************************************
    
    /**
     * {@inheritDoc}
     */
	@Override
	public void init() throws Throwable 
	{
		super.init();
		
		MobileLauncher launcher = getLauncher();
		
		// In partial mode, listeners record the screens opened and closed while the command runs.
		// Without partial mode the lists stay null and addResponse adds nothing of its own.
		if (!launcher.isFullAnalyzation())
		{
			ProjX projx = (ProjX)launcher.getApplication();
			
			liOpened = new ArrayUtil<IWorkScreen>();
			liClosed = new ArrayUtil<IWorkScreen>();
			
			// The listeners are registered by method name, so renaming addScreen or removeScreen
			// breaks the callbacks without a compile error.
			projx.eventAfterOpenWorkScreen().addListener(this, "addScreen");
			projx.eventAfterCloseWorkScreen().addListener(this, "removeScreen");
		}
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
	{
		super.addResponse(pResponse);
		
		MobileLauncher launcher = getLauncher();
		
		if (!launcher.isFullAnalyzation())
		{
			RemoteWorkScreenApplication app = (RemoteWorkScreenApplication)launcher.getApplication();
			AbstractConnection con = app.getConnection();
			
			if (con != null && con.isOpen() && getClientProperties().isPropertyEnabled("genericScreenView"))
			{
				// Closed screens are handled first, so that their data responses are removed
				// before views for newly opened screens are added.
				analyzeClosed(pResponse, getClosedWorkScreens());
				
				List<IWorkScreen> liFoundScreens = getOpenedWorkScreens();
				
			    analyze(pResponse, liFoundScreens);
			    
			    // Collects the screens that already have a GenericScreenView in the response, so
			    // the loop below does not analyze them twice.
			    int cnt = pResponse.size();
			    
			    for (int i=0; i<cnt; i++)
			    {
			        ApplicationResponse resp = pResponse.get(i);
			        
			        if (resp instanceof GenericScreenView)
			        {
			            IWorkScreen wsc = ((GenericScreenView)resp).getWorkScreen();
			            
			            if (liFoundScreens == null)
			            {
			                liFoundScreens = new ArrayUtil<IWorkScreen>();
			                liFoundScreens.add(wsc);
			            }
 		                else if (!liFoundScreens.contains(wsc))
		                {
		                    liFoundScreens.add(wsc);
		                }
			        }
			        
			    }
			    
                // Every other open screen is analyzed on its own; unchanged screens in update mode
                // yield no view at all.
                IWorkScreen[] wosc = ((IWorkScreenApplication)launcher.getApplication()).getWorkScreens();

                if (wosc != null && wosc.length > 0)
                {
                    ApplicationRequest req = getRequest();
                    // Assumes the request can be cast to OpenScreenRequest for the read-ahead
                    // limit, even for commands that do not open a screen.
                    OpenScreenRequest osr = (OpenScreenRequest)req.cast(OpenScreenRequest.class);
                    
                    WorkScreenAnalyzer screen = getAnalyzerFactory().createWorkScreenAnalyzer(getCommandRouter(), req);
                    screen.setReadAheadLimit(osr.getReadAheadLimit());
		            
		            for (int i = 0; i < wosc.length; i++)
		            {
		                if (liFoundScreens == null || !liFoundScreens.contains(wosc[i]))
		                {
		                    screen.analyze(pResponse, wosc[i]);
		                }
		            }
                }
			}
		}
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void destroy() throws Throwable 
	{
		MobileLauncher launcher = getLauncher();
		
		if (!launcher.isFullAnalyzation())
		{
			ProjX projx = (ProjX)launcher.getApplication();
			
			// Must match init: the listeners and lists exist only when full analyzation is off.
			projx.eventAfterOpenWorkScreen().removeListener(this);
			projx.eventAfterCloseWorkScreen().removeListener(this);
			
			liOpened = null;
			liClosed = null;
		}
	}

	/**
	 * The callback listener to add an opened {@link IWorkScreen}.
	 * 
	 * @param pEvent The {@link WorkScreenEvent} from ProjX.
	 */
	public void addScreen(WorkScreenEvent pEvent)
	{
		IWorkScreen screen = pEvent.getWorkScreen();
		
		// A screen reported several times is recorded only once.
		if (!liOpened.contains(screen))
		{
			liOpened.add(screen);
		}
	}
	
	/**
     * The callback listener to add a closed {@link IWorkScreen}.
     * 
     * @param pEvent The {@link WorkScreenEvent} from ProjX.
     */
	public void removeScreen(WorkScreenEvent pEvent)
	{
		IWorkScreen screen = pEvent.getWorkScreen();
		
		if (!liClosed.contains(screen))
		{
			liClosed.add(screen);
		}
	}
	
	/**
	 * Gets the {@link List} of opened {@link IWorkScreen} objects.
	 * 
	 * @return A {@link List} of opened {@link IWorkScreen}s.
	 */
	protected List<IWorkScreen> getOpenedWorkScreens()
	{
		return liOpened;
	}
	
	 /**
     * Gets the {@link List} of closed {@link IWorkScreen} objects.
     * 
     * @return A {@link List} of closed {@link IWorkScreen}s.
     */
	protected List<IWorkScreen> getClosedWorkScreens()
	{
		return liClosed;
	}
	
	/**
	 * Analyze the {@link IWorkScreen}s.
	 * 
	 * @param pResponse the {@link ApplicationResponse}.
	 * @param pScreens the opened {@link IWorkScreen}s.
	 * @throws Throwable If the analyzing failed.
	 */
	protected void analyze(List<ApplicationResponse> pResponse, List<IWorkScreen> pScreens) throws Throwable
	{
		if (pScreens != null && !pScreens.isEmpty())
		{
    		ApplicationRequest req = getRequest();
            OpenScreenRequest osr = (OpenScreenRequest)req.cast(OpenScreenRequest.class);
            
            WorkScreenAnalyzer screen = getAnalyzerFactory().createWorkScreenAnalyzer(getCommandRouter(), req);
            screen.setReadAheadLimit(osr.getReadAheadLimit());

    		screen.analyze(pResponse, pScreens);
		}
	}
	
	/**
	 * Analyze the closed {@link IWorkScreen}s.
	 * 
	 * @param pResponse the {@link ApplicationResponse}.
	 * @param pScreens the closed {@link IWorkScreen}s.
	 * @throws Throwable If the analyzing failed.
	 */
	protected void analyzeClosed(List<ApplicationResponse> pResponse, List<IWorkScreen> pScreens) throws Throwable
	{
		if (pScreens != null && !pScreens.isEmpty())
		{
			// No read-ahead limit is set here, because closing only removes responses.
			WorkScreenAnalyzer screen = getAnalyzerFactory().createWorkScreenAnalyzer(getCommandRouter(), getRequest());
			screen.analyzeClosed(pResponse, pScreens);
		}
	}
	
	/**
	 * Sets the request parameters on the requested {@link IWorkScreen}.
     * 
     * @param pRequest Application request for a components data from UI.
     */
	protected void setParameter(ScreenRequest pRequest)
	{
		// Fails on an unknown screen id rather than ignoring the parameters.
		IWorkScreen wosc = Util.getWorkScreenById(getLauncher(), pRequest, true);
		
		if (wosc == null)
        {
            throw new IllegalArgumentException("Component with id '" + pRequest.getComponentId() + "' was not found!");
        }
        
        Map<String, Object> mpParams = pRequest.getParameter();
        
        if (mpParams != null)
        {
            // Every request parameter is set on the screen; a null map sets nothing.
            for (Map.Entry<String, Object> entry : mpParams.entrySet())
            {
                wosc.setParameter(entry.getKey(), entry.getValue());
            }
        }
	}
}
