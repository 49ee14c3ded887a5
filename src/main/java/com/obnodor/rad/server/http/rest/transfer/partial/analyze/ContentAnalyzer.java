package com.obnodor.rad.server.http.rest.transfer.partial.analyze;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.CloseContentResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.ContentView;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.AbstractAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.DataProviderUtil;
import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebLauncher;

import java.util.List;
import java.util.Map;

import jvx.rad.application.IContent;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.Content;
import jvx.rad.application.genui.event.type.content.INotifyDestroyListener;

/**
 * The <code>ContentAnalyzer</code> checks every {@link Content} that can
 * describe the session state.
 * 
 *
 */
public class ContentAnalyzer extends AbstractAnalyzer
{
	/** is support for {@link Content} configured. */
	private boolean bSupport;
	
	/**
	 * Constructor for the management object of content.
	 * 
	 * @param pResource current application resource 
	 * @param pRequest current request data
	 */
	protected ContentAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
	{
		super(pResource, pRequest);
		
		// Read once per analyzer instance, so the setting does not change during its analyze
		// calls.
		bSupport = getClientProperties().isPropertyEnabled("contentSupport");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void analyze(List<ApplicationResponse> pResponse) throws Throwable 
	{
		MobileLauncher launcher = getLauncher();
		ProjX app = (ProjX)launcher.getApplication();
		IContent[] cont = app.getContents();
		String sComponentID;
		Content comp;
		WebLauncher.ChangeSet chgChanges;
		List<Map<String, Object>> liChanges;
		ContentView content;
		WebComponent compWeb;
        
        for (int i = 0; i < cont.length; i++)
	    {
        	// Work screens are left out; only plain contents are handled here.
        	if (cont[i] instanceof Content && !(cont[i] instanceof IWorkScreen))
	    	{
	    		comp = (Content)cont[i];
	    		
	    		if (bSupport)
	    		{
				    content = new ContentView();
				    content.setContent(cont[i]);
				    
				    sComponentID = launcher.getRootComponentId(comp); 
				    
				    chgChanges = launcher.getChangedComponents().getChangesByName(sComponentID);
				    if (chgChanges != null)
				    {
				    	liChanges = chgChanges.getIncluded(); 
				    	
				    	content.setChangedComponents(liChanges);
					    
					    // A content is reported only when its root has at least one included
					    // change.
					    if (liChanges != null && !liChanges.isEmpty())
					    {
					    	pResponse.add(content);
					    	
					    	// The marker object makes sure the destroy listener is registered once
					    	// per content, even across repeated analyze calls.
					    	if (comp.getObject("#closedListener#") == null) //$NON-NLS-1$
						    {
					    		CloseListener listener = new CloseListener(launcher);
					    		
					    		comp.putObject("#closedListener#", listener); //$NON-NLS-1$
					    		comp.eventNotifyDestroy().addListener(listener);
						    }
						    
						    compWeb = Util.getComponent(comp);
						    
						    // The first report of a content's root component is a full view: its
						    // root entry is trimmed and its data follows. Later reports are
						    // updates.
						    if (compWeb.getObject("#initalized#content") == null) //$NON-NLS-1$
						    {
						    	content.setUpdate(false);
						    	
						    	compWeb.putObject("#initalized#content", Boolean.TRUE); //$NON-NLS-1$
	
						    	prepareInitialChanges(liChanges);
						    	
						    	//initial content answer, there must follow data for this
						    	DataProviderUtil.addDataResponse(getLauncher(), pResponse, new IContent[] {cont[i]}, -1);
						    }
						    else
						    {
						    	content.setUpdate(true);
						    }
					    }
				    }
	    		}
	    		else
	    		{
	    			// Without content support the content is closed instead of being reported.
	    			app.close(comp, true);
	    		}
	    	}
	    }
	}

	/**
	 * Prepare the initial change set to remove all entries that are not necessary
	 * for the main screen like "parent", "indexOf" and "constraints".
	 * 
	 * @param pChanges The change set to prepare.
	 */
	public static void prepareInitialChanges(List<Map<String, Object>> pChanges)
	{
		Map<String, Object> mpScreen;
		
		if (pChanges != null && pChanges.size() > 0)
		{
			mpScreen = pChanges.get(0);
			mpScreen.remove("parent"); //$NON-NLS-1$
			mpScreen.remove("indexOf"); //$NON-NLS-1$
			mpScreen.remove("constraints"); //$NON-NLS-1$
		}
	}

	/**
	 * The <code>CloseListener</code> is responsible to write a close response if a content is closed.
	 * 
	 *
	 */
	private final static class CloseListener implements INotifyDestroyListener
	{
		/** The corresponding launcher to write responses. */
		private MobileLauncher launcher;

		/**
		 * Create a new close listener for the current launcher.
		 * 
		 * @param pLauncher The launcher to write the responses.
		 */
		private CloseListener(MobileLauncher pLauncher)
		{
			launcher = pLauncher;
		}
		
		/**
	     * {@inheritDoc}
	     */
		public void notifyContentDestroy(IContent pContent)
		{
			// The close response names the root component id of the destroyed content.
			CloseContentResponse ccr = new CloseContentResponse();
			ccr.setComponentId(launcher.getRootComponentId(pContent));

			launcher.addResponse(ccr);
	    }
	}
}
