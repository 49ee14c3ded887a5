package com.obnodor.rad.server.http.rest.transfer.base.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * This command will be executed just to keep the launcher alive.
 */
public class AliveCommand extends AbstractCommand
{
    
    /**
     * @see com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand#AbstractCommand(com.obnodor.rad.server.http.rest.AbstractCommandRouter,
     *      com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest)
     */
    public AliveCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        //Nothing to do, the call only keeps the session alive.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateUserActivityTime()
    {
        //The alive call does not update the user activity time.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUpdateUI()
    {
        // Returning false also stops the default activity update in the base class.
        return false;
    }
    
}   // AliveCommand
