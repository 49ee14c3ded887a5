/*
 * Runs the application's about action, but only for clients that report the contentSupport
 * property as enabled; for any other client updateUI does nothing and adds no response.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

public class AboutCommand extends AbstractPartialCommand
{
    
    /**
     * Creates a new instance of <code>AboutCommand</code>.
     * 
     * @param pRouter the calling command router
     * @param pRequest the current request
     */
    public AboutCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    @Override
    public void updateUI() throws Throwable
    {
       if (getClientProperties().isPropertyEnabled("contentSupport"))
       {
           MobileLauncher launcher = getLauncher();

           // The cast assumes the launcher's application is a ProjX; any other application type
           // fails here with a ClassCastException.
           ProjX app = (ProjX)launcher.getApplication();
           
           app.doAbout(null);
       }
    }
}
