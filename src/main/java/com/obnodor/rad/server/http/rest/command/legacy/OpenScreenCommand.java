package com.obnodor.rad.server.http.rest.command.legacy;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.OpenScreenRequest;
import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.application.IWorkScreen;

/**
 * The <code>OpenScreenCommand</code> open an work screen by given component id.
 * 
 * The logic of closing open screens will not be done in the WorkScreen protocol.
 * 
 * Every open screen is closed if another one will be opened.
 * 
 * You can parametrize the command to not close screens instead.
 *  
 */
public class OpenScreenCommand extends AbstractActionCommand
{
    
    private boolean bAutoClose = false;
    
	public OpenScreenCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() throws Throwable
	{
	   super.init();
	   // Screens are auto-closed unless the request asks for manual close; the value is read once
	   // per command.
	   bAutoClose = !((OpenScreenRequest)getRequest().cast(OpenScreenRequest.class)).isManualClose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI()
	{
		MobileLauncher launcher = getLauncher();
		ProjX app = (ProjX)launcher.getApplication();
		IWorkScreen[] wosc = app.getWorkScreens();
		for (int i = 0; i < wosc.length; i++)
		{
		    WebComponent comp = Util.getComponent(wosc[i]);
		    // Screens without the property default to auto-close; only screens opened with manual
		    // close keep running.
		    if ((Boolean)comp.getProperty("mobile.autoclose", Boolean.TRUE))
		    {
		        // References are removed before closing so the launcher keeps no entries for the
		        // closed screen.
		        launcher.removeReferences(wosc[i]);
		        app.close(wosc[i], true);
		    }
		}
		
		super.updateUI();
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addScreen(WorkScreenEvent pEvent)
    {
        // Each newly added screen records this command's close mode, which a later
        // OpenScreenCommand checks.
        Util.<WebComponent> getComponent(pEvent.getWorkScreen()).setProperty("mobile.autoclose", bAutoClose);
        super.addScreen(pEvent);
    }
}
