package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * The {@link ReloadCommand} command is responsible for reloading the application on the server.
 */
public class ReloadCommand extends AbstractScreenCommand
{
    
    /**
     * Creates a new instance of this class with the given CommandRouter and
     * {@link ApplicationRequest}.
     * 
     * @param pRouter the {@link AbstractCommandRouter}.
     * @param pRequest the {@link ApplicationRequest}.
     */
    public ReloadCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        // reload is called on the running ProjX application itself. No screen is opened or closed
        // by this command.
        MobileLauncher launcher = getLauncher();
        
        ((ProjX)launcher.getApplication()).reload();
    }

}
