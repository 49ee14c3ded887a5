/*
 * Builds one ApplicationSettings response holding the theme colors and, in desktop device modes,
 * the menu flags and the trimmed desktop component changes. analyze calls addColor for each color
 * name and its "_dark" variant, all writing into one shared map. The settings object is created
 * only if at least one color resolved or the mode is a desktop mode. Menu flags are read only
 * while the ProjX application is connected. The settings are appended to the response list only if
 * they were created.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.analyze;

import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.ApplicationSettings;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.AbstractAnalyzer;
import com.obnodor.rad.ui.web.impl.WebColor;
import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebLauncher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.application.ILauncher;
import jvx.rad.ui.IColor;
import jvx.rad.ui.container.IDesktopPanel;

/**
 * The <code>ApplicationSettingsAnalyzer</code> creates the {@link ApplicationSettings} that
 * describe the session state.
 * 
 *
 */
public class ApplicationSettingsAnalyzer extends AbstractAnalyzer
{
	/**
	 * Constructor for the management object of application.
	 * 
	 * @param pResource current application resource 
	 * @param pRequest current request data
	 */
	protected ApplicationSettingsAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
	{
		super(pResource, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void analyze(List<ApplicationResponse> pResponse) throws Throwable
    {
		HashMap<String, String> hmpColors;
	    MobileLauncher launcher = getLauncher();
	    String sDeviceMode = launcher.getStartupRequest().getDeviceMode();

		ApplicationSettings sett;
		List<Map<String, Object>> desktop;
		Map<String, Object> element;
		WebComponent comp;

	    hmpColors = new HashMap<String, String>();

	    // Each of these ten names is looked up once as is and once with "_dark" appended, so the
	    // map can hold up to twenty entries.
	    String[] sColorNames = new String[] {
	    		"IControl.background",
	    		"IControl.alternateBackground",
	    		"IControl.foreground",
	    		"IControl.activeSelectionBackground",
	    		"IControl.activeSelectionForeground",
	    		"IControl.inactiveSelectionBackground",
	    		"IControl.inactiveSelectionForeground",
	    		"IControl.mandatoryBackground",
	    		"IControl.readOnlyBackground",
	    		"IControl.invalidEditorBackground"};
	    
	    for (String sName : sColorNames)
	    {
		    addColor(launcher, hmpColors, sName);
		    addColor(launcher, hmpColors, sName + "_dark");
	    }
	    
	    // Settings stay null when no color resolved and the mode is not a desktop mode, so nothing
	    // is added to the response.
	    sett = null;

    	if (!hmpColors.isEmpty())
	    {
	    	sett = new ApplicationSettings();
	    	sett.setColors(hmpColors);
	    }

    	// Comparing against the literals means a null device mode simply falls through.
    	if ("desktop".equals(sDeviceMode) || "mobileDesktop".equals(sDeviceMode))
    	{
		    //special handling for desktop mode
		    ProjX projx = (ProjX)launcher.getApplication();
		    
		    if (sett == null)
	    	{
		    	sett = new ApplicationSettings();
	    	}
		    
		    // When not connected, the visibility flags keep whatever defaults ApplicationSettings
		    // has.
		    if (projx.isConnected())
		    {
			    Menu menu = projx.getMenu();
			
			    sett.setSaveVisible(menu.isItemVisible("Edit/Save"));
			    sett.setReloadVisible(menu.isItemVisible("Edit/Reload"));
			    sett.setRollbackVisible(menu.isItemVisible("Edit/Rollback"));
			    sett.setChangePasswordVisible(menu.isItemVisible("File/ChangePwd"));
			    sett.setLogoutVisible(menu.isItemVisible("File/Logout"));
			    // Unlike the flags above, home and user settings come from launcher parameters and
			    // default to true when the parameter is absent.
			    sett.setHomeVisible(launcher.getParameterAsBoolean("Application.Menu.home.visible", true));
			    sett.setUserSettingsVisible(launcher.getParameterAsBoolean("Application.Menu.usersettings.visible", true));

			    sett.setMenuBarVisible(menu.isMenuBarVisible());
			    sett.setToolBarVisible(menu.isToolBarVisible());
		    }
		    
		    // Changes are looked up by the desktop pane's component id; a null result leaves the
		    // desktop field unset.
		    WebLauncher.ChangeSet changes = launcher.getChangedComponents().getChangesByName(Util.getComponentId(projx.getDesktopPane()));
		    if (changes != null)
		    {
		    	desktop = changes.getIncluded();

		    	// The first included entry is treated as the root of the change set.
		    	element = desktop.get(0);
		    	
		    	comp = launcher.getComponentById((String)element.get("id"));
			    
		    	if (comp instanceof IDesktopPanel)
			    {
		    		//remove parent because there is no corresponding container on client
		    		element.remove("parent");
			    }
			    
		    	// Walking backwards lets remove(i) run without shifting entries that have not been
		    	// visited yet.
		    	for (int i = desktop.size() - 1; i >= 0; i--)
		    	{
		    		element = desktop.get(i);
		    		comp = launcher.getComponentById((String)element.get("id"));

		    		// An entry is kept if its component is a desktop panel or a direct child of
		    		// one and has no "~additional" marker, or if it carries "~remove" or
		    		// "~destroy". For example, a desktop child marked "~additional" with neither
		    		// removal marker is dropped.
		    		if ((comp != null && (comp instanceof IDesktopPanel || comp.getParent() instanceof IDesktopPanel) && element.get("~additional") == null) ||
		    			element.get("~remove") != null ||
		    			element.get("~destroy") != null)
		    		{
		    			//keep desktop and additional components
		    		}
		    		else
		    		{
		    			desktop.remove(i);
		    		}
		    	}
		    	
		    	// The included list of the change set is edited in place and then handed over.
		    	sett.setDesktop(desktop);
		    }
    	}
	    
	    if (sett != null)
	    {
    		pResponse.add(sett);
	    }
    }

	/**
	 * Add a color to the map.
	 * 
	 * @param pLauncher I Launcher - must be the application launcher, must not be null.
	 * @param pMap The map to add the color entry.
	 * @param pColorName The name of the color to find.
	 */
	private void addColor(ILauncher pLauncher, HashMap<String, String> pMap, String pColorName)
	{
		IColor clr;
		String sColor;
		int iPos;
		
		// A null system color means that name is skipped and gets no map entry.
		clr = pLauncher.getFactory().getSystemColor(pColorName);
		
	    if (clr != null)
	    {
	    	sColor = WebColor.getAsString(clr);
	    	
	    	iPos = sColor.indexOf(';');
	    	
	    	// The text is cut at the first ';' only when the semicolon is not at index 0, so "a;b"
	    	// becomes "a" while ";b" stays whole.
	    	if (iPos > 0)
	    	{
	    		sColor = sColor.substring(0, iPos);
	    	}
	    	
	    	// Key example: "IControl.activeSelectionBackground_dark" loses its prefix, any dots
	    	// become underscores, and the result is lower-cased to
	    	// "activeselectionbackground_dark".
	    	pMap.put(pColorName.replace("IControl.", "").replace(".", "_").toLowerCase(), sColor);
	    }
	}
	
}
