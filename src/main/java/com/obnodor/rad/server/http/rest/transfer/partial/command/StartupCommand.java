/*
 * Builds the first response a client gets when it starts up. The constructor turns the request's
 * technology and layout mode into client properties. updateUI lets the inherited launch run, then,
 * for a request with a client id on a ProjX application, hooks the language, time zone and
 * after-login events. addResponse fills the response list by running six analyzers from the
 * analyzer factory in a fixed order. Later language or time zone changes rerun the language
 * analysis through analyzeLanguageAndTimeZone.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.IUpdateLanguageListener;
import com.obnodor.apps.projx.event.type.app.IUpdateTimeZoneListener;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.ClientProperties;
import com.obnodor.rad.server.http.rest.MobileContext;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.StartupRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.command.LaunchCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.ApplicationSettingsAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.IPartialAnalyzerFactory;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.LanguageAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.LoginAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.MenuAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.StartupAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.WorkScreenAnalyzer;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;

import java.util.List;

import jvx.rad.application.IApplication;
import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.application.genui.event.type.application.IAfterLoginApplicationListener;

/**
 * The {@link StartupCommand} is a special case of the {@link LaunchCommand}, it sends a first login response.
 * 
 * @see LaunchCommand
 */
public class StartupCommand extends LaunchCommand
{

	/** the parameter name for the map implementation. */
	public static final String PARAM_MAPIMPL = "mapImpl";
	
	/**
	 * Creates a new {@link StartupCommand}.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}
	 * @param pRequest the actual {@link ApplicationRequest}
	 */
	public StartupCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
		
		// Gives typed access to the startup fields read below, the technology and the layout mode.
		StartupRequest sRequest = getRequest().cast(StartupRequest.class);
		
		String sLayoutMode = sRequest.getLayoutMode();

		ClientProperties props = getClientProperties();
		
		// An empty technology marks the client as using the legacy view; otherwise legacyView is
		// left untouched here. Subclass constructors such as StartupV3Command run after this one
		// and overwrite both legacyView and genericScreenView.
		if (StringUtil.isEmpty(sRequest.getTechnology())) 
		{
			props.setProperty("legacyView", Boolean.TRUE);
		}
		
		if (!StringUtil.isEmpty(sLayoutMode)) 
		{
			// Only a non-empty layout mode sets genericScreenView, true when it equals "generic"
			// ignoring case: "Generic" gives true, "classic" gives false.
			props.setProperty("genericScreenView", "generic".equalsIgnoreCase(sLayoutMode));
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() throws Exception 
	{
		// The inherited launch runs before the application is read from the launcher and before
		// any listener is attached.
		super.updateUI();
		
		if (getRequest().getClientId() != null)
		{
			IApplication app = getLauncher().getApplication();
			
			// Only a ProjX application offers the language, time zone and after-login events
			// registered below.
			if (app != null && app instanceof ProjX)
			{
				((ProjX)app).eventUpdateLanguage().addListener(new IUpdateLanguageListener() 
				{
				    @Override
				    public void updateLanguage(ProjX pApplication) throws Throwable 
				    {
				        // Language and time zone events share one handler, so either change reruns
				        // the complete language analysis.
				        analyzeLanguageAndTimeZone(pApplication);
				    }
				});
				((ProjX)app).eventUpdateTimeZone().addListener(new IUpdateTimeZoneListener() 
                {
                    @Override
                    public void updateTimeZone(ProjX pApplication) throws Throwable 
                    {
                        analyzeLanguageAndTimeZone(pApplication);
                    }
                });
				((ProjX)app).eventAfterLogin().addListener(new IAfterLoginApplicationListener()
				{
				    @Override
				    public void afterLogin(RemoteApplication pApplication) throws Throwable
				    {
				        // After each login event the application holds Boolean.TRUE under the key
				        // "#login#response".
				        pApplication.putObject("#login#response", Boolean.TRUE);
				    }
				});
			}
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Throwable 
	{
		// Every analyzer below receives the same router and request.
		AbstractCommandRouter rRouter = getCommandRouter();
		ApplicationRequest aRequest = getRequest();
		
		// analyze everything

		IPartialAnalyzerFactory paFactory = (IPartialAnalyzerFactory)getAnalyzerFactory();
		
		// Each analyzer appends to the same list in this order: startup, language, login,
		// application settings, menu, work screen. Reordering the calls reorders the entries the
		// client receives.
		StartupAnalyzer sAnalyzer = paFactory.createStartupAnalyzer(rRouter, aRequest);
		sAnalyzer.analyze(pResponse);

		LanguageAnalyzer lAnalyzer = paFactory.createLanguageAnalyzer(rRouter, aRequest);
		lAnalyzer.analyze(pResponse);

		LoginAnalyzer loAnalyzer = paFactory.createLoginAnalyzer(rRouter, aRequest);
		loAnalyzer.analyze(pResponse);
		
		ApplicationSettingsAnalyzer saAnalyzer = paFactory.createApplicationSettingsAnalyzer(rRouter, aRequest);
		saAnalyzer.analyze(pResponse);

		MenuAnalyzer moAnalyzer = paFactory.createMenuAnalyzer(rRouter, aRequest);
		moAnalyzer.analyze(pResponse);
		
		WorkScreenAnalyzer wAnalyzer = paFactory.createWorkScreenAnalyzer(rRouter, aRequest);
		wAnalyzer.analyze(pResponse);
	}
	
	//----------------------------------------------------------------------------------------------
    // Internal methods
    //----------------------------------------------------------------------------------------------
	
    /**
     * Writes the language and timezone into the response.
     * 
     * @param pProjX ProjX application that contains the data.
     * @throws Throwable if getting the data from application fails.
     */
    private void analyzeLanguageAndTimeZone(ProjX pProjX) throws Throwable
    {
        // If a context is current and it has a response queue, the language entries are appended
        // to that queue.
        MobileContext mcContext = MobileContext.getCurrentInstance();
        
        List<ApplicationResponse> liResponse = null;
        if (mcContext != null)
        {
            liResponse = mcContext.getResponseQueue();
            if (liResponse != null)
            {
                // The launcher's resource is cast to MobileLauncher, which LanguageAnalyzer needs.
                MobileLauncher mLauncher = (MobileLauncher)pProjX.getLauncher().getResource();
                LanguageAnalyzer.analyze(mLauncher, liResponse);   
            }
        }
        
        // With no current context or no queue, the analysis goes into a fresh list that then
        // replaces the launcher's response. This way the language data still reaches the launcher
        // outside an active request queue.
        if (liResponse == null)
        {
            liResponse = new ArrayUtil<ApplicationResponse>();
            MobileLauncher mLauncher = (MobileLauncher)pProjX.getLauncher().getResource();
            LanguageAnalyzer.analyze(mLauncher, liResponse);   
            mLauncher.replaceResponse(liResponse);
        }
    }
    
}	// StartupCommand
