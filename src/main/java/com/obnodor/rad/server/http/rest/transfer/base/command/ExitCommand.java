/*
 * Ends a client's session: updateUI takes the launcher for the request's client id out of the
 * router and disposes it.
 */
package com.obnodor.rad.server.http.rest.transfer.base.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

import org.restlet.data.Status;

/**
 * The Class ExitCommand.
 */
public class ExitCommand extends AbstractCommand
{

    /**
     * @see com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand#AbstractCommand(com.obnodor.rad.server.http.rest.AbstractCommandRouter,
     *      com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest)
     */
    public ExitCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI()
    {
        MobileLauncher launcher = getCommandRouter().removeLauncher(getRequest().getClientId());

        // The 204 No Content status is set only when dispose returns normally; any throwable is
        // swallowed and leaves the status untouched, and the launcher stays removed either way.
        try
        {
            launcher.dispose();
            
            getCommandRouter().setStatus(Status.SUCCESS_NO_CONTENT);
        }
        catch (Throwable e)
        {
            //Ignore: something went wrong while calling dispose.
        }
    }

}   // ExitCommand
