package com.obnodor.rad.server.http.rest.transfer.partial.analyze;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.CloseScreenResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.GenericScreenView;
import com.obnodor.rad.server.http.rest.bean.response.api.ScreenView;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.DataAccessLayerResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.AbstractAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.DataProviderUtil;
import com.obnodor.rad.ui.web.impl.WebLauncher;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;

import java.util.List;
import java.util.Map;

import jvx.rad.application.IContent;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.RemoteWorkScreenApplication;
import jvx.rad.genui.UIComponent;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;

/**
 * Helper-Class to send workscreens to the client.
 */
public class WorkScreenAnalyzer extends AbstractAnalyzer
{
    //~ Instance/static variables ----------------------------------------------------------------
    
    /** the read ahead limit to send. */
    private int iReadAheadLimit;
    
    /** is the client offline. */
    private boolean bOffline;
    
    //~ Constructors -----------------------------------------------------------------------------
    
    /** 
     * Creates a new instance of <code>WorkScreenAnalyzer</code>.
     * 
     * @param pResource the {@link ApplicationResource}
     * @param pRequest the current request
     */
    protected WorkScreenAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
    {
        super(pResource, pRequest);

        // -1 is the value kept until setReadAheadLimit is called; it is passed unchanged to
        // DataProviderUtil.addDataResponse for new screens.
        iReadAheadLimit = -1;
        bOffline = false;
    }
    
    //~ Methods ----------------------------------------------------------------------------------

    /** 
     * {@inheritDoc}
     */
    @Override
    public void analyze(List<ApplicationResponse> pResponse) throws Throwable
    {
        // Sends every work screen of the application: a full view for screens not yet marked as
        // analyzed, and only changed components for screens already marked.
        MobileLauncher launcher = getLauncher();
        
        RemoteWorkScreenApplication app = (RemoteWorkScreenApplication)launcher.getApplication();
        
        //check if the connection is still open
        if (app.isConnected())
        {
            // Views for all screens are added first, then data responses for the new ones, so
            // every view precedes the data providers in the list.
            IWorkScreen[] wosc = app.getWorkScreens();
            
            for (int i = 0; i < wosc.length; i++)
            {
            	addScreen(pResponse, launcher, wosc[i]);
            }

            // Must run before markAnalyzed, because it selects screens through isUpdateMode;
            // marking first would skip the data providers of new screens.
            addAdditionalResponse(pResponse, wosc);
            
            // mark the screens as analyzed only after the views and data responses were added
            for (int i = 0; i < wosc.length; i++)
            {
                markAnalyzed(wosc[i]);
            }
        }
    }
    
    /** 
     * Analyzes a single work screen.
     * 
     * @param pResponse the response-list
     * @param pWorkScreen the work screen
     * @throws Throwable if analyzing fails
     */
    public void analyze(List<ApplicationResponse> pResponse, IWorkScreen pWorkScreen) throws Throwable
    {
        // Same order as the analyze method above, for one screen: view, then data responses, then
        // the mark.
        MobileLauncher launcher = getLauncher();

        RemoteWorkScreenApplication app = (RemoteWorkScreenApplication)launcher.getApplication();
        
        //check if the connection is still open
        if (app.isConnected())
        {
            addScreen(pResponse, launcher, pWorkScreen);
            
            addAdditionalResponse(pResponse, new IWorkScreen[] {pWorkScreen});
            
            // see analyze above
            markAnalyzed(pWorkScreen);
        }
    }

    /** 
     * Analyzes the given work screens.
     * 
     * @param pResponse the response-list
     * @param pScreens the work screens
     * @throws Throwable if analyzing fails
     */
    public void analyze(List<ApplicationResponse> pResponse, List<IWorkScreen> pScreens) throws Throwable
    {
        // A null or empty list adds nothing and does not touch the launcher.
        if (pScreens != null && !pScreens.isEmpty())
        {
            MobileLauncher launcher = getLauncher();
    
            RemoteWorkScreenApplication app = (RemoteWorkScreenApplication)launcher.getApplication();
    
            //check if the connection is still open
            if (app.isConnected())
            {
            	for (IWorkScreen screen : pScreens)
                {
                    addScreen(pResponse, launcher, screen);
                }
                
                // The list is copied to an array because addAdditionalResponse takes an array, in
                // the same order as pScreens.
                addAdditionalResponse(pResponse, pScreens.toArray(new IWorkScreen[pScreens.size()]));

                // see analyze above
                for (IWorkScreen screen : pScreens)
                {
                    markAnalyzed(screen);
                }
            }
        }
    }
    
    /**
     * Marks the given component as analyzed.
     * 
     * @param pComponent the component
     */
    private void markAnalyzed(IComponent pComponent)
    {
    	// Only UIComponent can hold the mark; other screens are never marked, so isUpdateMode
    	// always treats them as new and resends them in full.
    	if (pComponent instanceof UIComponent)
    	{
    		((UIComponent)pComponent).putObject("#mark#screenAnalyzed", Boolean.TRUE);
    	}
	}

	/**
     * Analyze closed work screens
     * @param pResponse available responses with all removed endpoints
     * @param pScreens the closed screens
     * @throws Throwable Analyze failed
     */
    public void analyzeClosed(List<ApplicationResponse> pResponse, List<IWorkScreen> pScreens) throws Throwable
    {
    	// For each closed screen, drops every data response whose data provider name starts with
    	// the screen prefix plus "/", then adds a close response with the screen's root id.
    	if (pScreens != null && !pScreens.isEmpty())
        {
            CloseScreenResponse csresp;
        	
        	for (IWorkScreen screen : pScreens)
        	{
	            //search if the data response exists already.
	            String sPrefix = WebLauncher.getPrefix(screen) + "/";
	        	
	            //remove the endpoints
	        	for (int i = pResponse.size() - 1; i >= 0; i--)
	            {
	                // The loop runs backwards so that remove(i) does not shift entries that are
	                // still to be checked.
	                ApplicationResponse ares = pResponse.get(i);
	
	            	// The trailing "/" added to the prefix keeps a prefix "A" from matching
	            	// providers of a screen whose prefix is "AB".
	            	if (ares instanceof DataAccessLayerResponse && ((DataAccessLayerResponse)ares).getDataProvider().startsWith(sPrefix)) 
	            	{
	                    pResponse.remove(i);
	                }
	            }

	        	csresp = new CloseScreenResponse();
	            csresp.setComponentId(getLauncher().getRootComponentId(screen));
	            
	            pResponse.add(csresp);
        	}
        }
    }
    
    /**
     * Creates the view for the given screen and adds it to the response.
     * 
     * @param pResponse the response-list
     * @param pLauncher the current launcher
     * @param pScreen the screen
     * @throws Exception if creating the view fails
     */
    private void addScreen(List<ApplicationResponse> pResponse, MobileLauncher pLauncher, IWorkScreen pScreen) throws Exception
    {
	    // This cast throws ClassCastException when a work screen does not implement IContainer.
	    IContainer contScreen = (IContainer)pScreen; 
	
	    if (isLogEnabled(ILogger.LogLevel.DEBUG))
	    {
	        dumpContainer(contScreen, 0);
	    }
	
	    // A null view means an update with no changes, and nothing is added for that screen.
	    ScreenView view = createView(pLauncher, pScreen);
	    
	    if (view != null)
	    {
    	    // A template is set only on the first, full view; update views keep the one the client
    	    // already has.
    	    if (!isUpdateMode(pScreen))
    	    {
    	        configureTemplate(pLauncher, view, pScreen);
    	    }
    	    
    	    pResponse.add(view);
	    }
    }
    
    /**
     * Create the initial view of application.<br>
     * If the screen has changes with the last state, the partial update
     * can be used
     * 
     * @param pLauncher the current mobile launcher
     * @param pScreen the screen which should be returned as view
     * @return the view representing the given screen
     * @throws Exception might be thrown
     */
    protected ScreenView createView(MobileLauncher pLauncher, IWorkScreen pScreen) throws Exception
    {
    	// Update mode sends only the change set of the screen's root id; the first send still
    	// prepares the included changes as initial ones.
    	boolean bUpdateMode = isUpdateMode(pScreen);
    	
	    String sScreenId  = pLauncher.getRootComponentId(pScreen);
	    
	    WebLauncher.ChangedComponents changes = pLauncher.getChangedComponents();
	    
	    WebLauncher.ChangeSet cset = changes.getChangesByName(sScreenId);
	    
	    List<Map<String, Object>> liChanges = cset != null ? cset.getIncluded() : null;
	    
	    GenericScreenView view = new GenericScreenView();
	    view.setComponentId(sScreenId);
	    view.setChangedComponents(liChanges);
	    view.setUpdate(bUpdateMode);
	    // The screen counts as home screen if either the screen parameter or the component object
	    // "Application.HomeScreen" is Boolean.TRUE; other values such as the string "true" do not.
	    view.setHomeScreen(Boolean.TRUE.equals(pScreen.getParameter("Application.HomeScreen")) || 
                           pScreen instanceof UIComponent && Boolean.TRUE.equals(((UIComponent)pScreen).getObject("Application.HomeScreen")));
        view.setWorkScreen(pScreen);
        
	    if (!bUpdateMode)
        {
            // liChanges can be null here when no change set exists for the screen id.
            ContentAnalyzer.prepareInitialChanges(liChanges);
        }
        else if (liChanges == null || liChanges.isEmpty())
        {
            return null;
        }
        
        return view;
    }

    /**
     * Creates new data providers, for not analyzed screens. These
     * responses must be added around the screen view.
     * 
     * @param pResponse the response-list
     * @param pContent the current found content (in a partial request
     *   these contents are new created)
     * @throws ModelException if model creation fails
     */
    protected void addAdditionalResponse(List<ApplicationResponse> pResponse, IWorkScreen[] pContent) 
            throws ModelException
    {
        // Only screens not yet analyzed get data providers; screens in update mode are skipped.
        if (pContent != null)
        {
            ArrayUtil<IWorkScreen> liScreens = new ArrayUtil<IWorkScreen>();
            
            for (int i = 0; i < pContent.length; i++)
            {
                if (!isUpdateMode(pContent[i]))
                {
                    liScreens.add(pContent[i]);
                }
            }
            
            if (!liScreens.isEmpty())
            {
                // The data responses are appended after the views already in pResponse.
                DataProviderUtil.addDataResponse(getLauncher(), pResponse, (IContent[])liScreens.toArray(new IWorkScreen[liScreens.size()]), getReadAheadLimit());            
            }
        }
    }
    
    /**
     * Searches and configures a template for a screen.
     * 
     * @param pLauncher the current launcher
     * @param pView the view
     * @param pScreen the screen
     * @throws Exception if configuration fails
     */
    protected void configureTemplate(MobileLauncher pLauncher, ScreenView pView, IWorkScreen pScreen) throws Exception
    {
        //read the screen templates from the mobile configuration
        XmlNode ndConfig = Util.getMobileConfig(pLauncher);
        
        // Picks the screen template with the highest score. Score 1 means the class matches and,
        // if present, componentId matches as well. Score 2 adds an osname match, and score 3 adds
        // a devicetype match after that. Example: templates scoring 1, 3, 2 choose the second one.
        // With equal scores the first template in the list wins, because the test is a strict ">".
        List<XmlNode> liTemplates = ndConfig.getNodes("/templates/screen");
        
        if (liTemplates != null)
        {
            String sTemplateClass;
            String sTemplateName;
            XmlNode ndScreen;
            String sCompId;
            String sScreenClass = pScreen.getClass().getName();
            MobileLauncher launcher = getLauncher();
            String sOSName = launcher.getParameter("Mobile.OS.name");
            String sDeviceType = launcher.getParameter("Mobile.device.type");
            String sScreenId = Util.getComponentId(pScreen);
            
            int iBestMatches = 0;
            int iMatches = 0;
            
            int anz = liTemplates.size();
            
            for (int i = 0; i < anz; i++)
            {
                ndScreen = liTemplates.get(i);
                
                sTemplateClass = ndScreen.getNodeValue("class");
                sTemplateName = ndScreen.getValue();
                
                iMatches = 0;
                
                if (sScreenClass.equals(sTemplateClass))
                {
                    sCompId = ndScreen.getNodeValue("componentId");
                    
                    // A template with a componentId applies only to that screen; one without it
                    // applies to every screen of the class.
                    if (sCompId != null)
                    {
                        if (sScreenId.equals(sCompId))
                        {
                            iMatches = 1;
                        }
                    }
                    else
                    {
                        iMatches = 1;   //class is basemark
                    }
                    
                    if (iMatches == 1)  //first check is the basemark
                    {
                        if (isTemplateValid(ndScreen.getNodeValue("osname"), sOSName))
                        {
                            iMatches++;
                            
                            // devicetype is checked only after osname matched, so a devicetype
                            // match without an osname match still scores 1.
                            if (isTemplateValid(ndScreen.getNodeValue("devicetype"), sDeviceType))
                            {
                                iMatches++;
                            }
                        }
                        
                        //check if more hits then the last best hit
                        if (iMatches > iBestMatches)
                        {
                            iBestMatches = iMatches;
                            
                            pView.setTemplate(sTemplateName);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Compares the expected with the value.
     * 
     * @param pExpected the expected value
     * @param pValue the current value
     * @return <code>true</code> if the values matches, <code>false</code> if not
     */
    private boolean isTemplateValid(String pExpected, String pValue)
    {
        boolean bValid = false;
        
        // An empty expected or actual value never matches, so a template without osname cannot
        // gain that point.
        if (!StringUtil.isEmpty(pExpected) && !StringUtil.isEmpty(pValue))
        {
            String sValue = pValue.trim().toLowerCase();
            
            // The exact match ignores case and surrounding whitespace; StringUtil.like is given
            // the untrimmed values and allows wildcard patterns.
            bValid = pExpected.trim().toLowerCase().equals(sValue) 
                    || StringUtil.like(pValue, pExpected);
        }
        
        return bValid;
    }
    
    /**
     * Only a little helper for dumping a container.
     * 
     * @param pContainer the container
     * @param pLevel the indent level for the children
     */
    private void dumpContainer(IContainer pContainer, int pLevel)
    {
        StringBuilder sbLevel = new StringBuilder();
        
        // Two spaces per level; for example, level 3 gives 6 spaces.
        int anz = pLevel * 2;
        
        for (int i = 0; i < anz; i++)
        {
            sbLevel.append(" ");
        }

        dumpComponent(pContainer, sbLevel);
        
        // Leaf children are printed two spaces deeper than their container; nested containers get
        // their indent from pLevel + 1 instead.
        sbLevel.append("  ");
        
        anz = pContainer.getComponentCount();
        
        IComponent comp;

        for (int i = 0; i < anz; i++)
        {
            comp = pContainer.getComponent(i);
            
            if (comp instanceof IContainer)
            {
                dumpContainer((IContainer)comp, pLevel + 1);
            }
            else
            {
                System.out.print(sbLevel);
                System.out.println(comp.getClass().getSimpleName());
            }
        }
    }
    
    /**
     * Dumps a single component to standard out.
     * 
     * @param pComponent the component
     * @param pIndent the indent for the dump
     */
    private void dumpComponent(IComponent pComponent, StringBuilder pIndent)
    {
        StringBuilder sbOut = new StringBuilder();
        
        sbOut.append(pIndent);
        sbOut.append(pComponent.getClass().getSimpleName());
        sbOut.append(" => ");
        // Throws NullPointerException if getResource() returns null.
        sbOut.append(pComponent.getResource().getClass().getSimpleName());
        
        if (pComponent instanceof IContainer)
        {
            if (((IContainer)pComponent).getLayout() != null)
            {
                sbOut.append(" (");
                sbOut.append(((IContainer)pComponent).getLayout().getClass().getSimpleName());
                sbOut.append(")");
            }
        }
        
        System.out.println(sbOut);
    }

    /**
     * Checks wheter the screen was analyzed.
     * 
     * @param pScreen the current screen.
     * @return <code>true</code> if this screen was analyzed, <code>false</code> if not
     */
    protected boolean isUpdateMode(IWorkScreen pScreen)
    {
        // Screens that are not UIComponent, or that have no mark yet, count as new.
        if (pScreen instanceof UIComponent)
        {
            Boolean bAnalyzed = (Boolean)((UIComponent)pScreen).getObject("#mark#screenAnalyzed");
            
            if (bAnalyzed != null)
            {
                return bAnalyzed.booleanValue();
            }
        }
        
    	return false;
    }
    
    /** 
     * Sets the offline mode for this analyzer.
     * 
     * @param pOffline <code>true</code> if the client is offline, <code>false</code> if not
     */
    public void setOffline(final boolean pOffline)
    {
        bOffline = pOffline;
    }

    /** 
     * Gets the offline state.
     * 
     * @return <code>true</code> if the client is offline, <code>false</code> if not
     */
    public boolean isOffline()
    {
        return bOffline;
    }

    /**
     * Defines a read ahead limit for the screens.
     * 
     * @param pLimit the new read-ahead limit..
     */
    public void setReadAheadLimit(int pLimit)
    {
        iReadAheadLimit = pLimit;
    }
    
    /**
     * Returns the current read ahead limit.
     * 
     * @return the current read ahead limit
     */
    public int getReadAheadLimit()
    {
        return iReadAheadLimit;
    }    
}
