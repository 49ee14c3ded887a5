package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * This {@link PressButtonCommand} {@link AbstractActionCommand} performs the action of a
 * button on the server.
 */
public class PressButtonCommand extends AbstractActionCommand
{
    
    /**
     * Creates a new instance of this class with the given CommandRouter and
     * {@link ApplicationRequest}.
     * 
     * @param pRouter the {@link AbstractCommandRouter}.
     * @param pRequest the {@link ApplicationRequest}.
     */
    public PressButtonCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        // The button action is run entirely by AbstractActionCommand, and this class adds no
        // behaviour of its own.
        super(pRouter, pRequest);
    }

}
