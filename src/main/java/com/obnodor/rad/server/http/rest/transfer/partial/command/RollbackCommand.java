package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * The {@link RollbackCommand} command is responsible for rolling back the changes of the application.
 */
public class RollbackCommand extends AbstractScreenCommand
{

    /**
     * Creates a new instance of this class with the given CommandRouter and
     * {@link ApplicationRequest}.
     * 
     * @param pRouter the {@link AbstractCommandRouter}.
     * @param pRequest the {@link ApplicationRequest}.
     */
    public RollbackCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        // The rollback applies to the whole application, not to one screen.
        MobileLauncher launcher = getLauncher();
        
        ((ProjX)launcher.getApplication()).rollback();
    }

}
