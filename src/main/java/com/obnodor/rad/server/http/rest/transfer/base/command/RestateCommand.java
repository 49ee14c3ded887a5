/*
 * Restates the launcher for the requesting client when the command runs; getLauncher looks it up
 * through the router by client id on first use and keeps it.
 */
package com.obnodor.rad.server.http.rest.transfer.base.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * The Class RestateCommand.
 */
public class RestateCommand extends AbstractCommand
{

    /**
     * @see com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand#AbstractCommand(com.obnodor.rad.server.http.rest.AbstractCommandRouter,
     *      com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest)
     */
    public RestateCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI()
    {
        MobileLauncher launcher = getLauncher();
        // No response is added here; the inherited addResponse only updates the user activity
        // time.
        launcher.restate();
    }

}   // RestateCommand
