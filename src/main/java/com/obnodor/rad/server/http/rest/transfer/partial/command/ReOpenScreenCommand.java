package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * The {@link ReOpenScreenCommand} does the same as the {@link OpenScreenCommand}, with
 * two differences:
 * 1. It closes the workscreen in force mode.
 * 2. It ignores modality and closes modal screens as well.
 */
public class ReOpenScreenCommand extends OpenScreenCommand
{
    
    /**
     * Creates a new instance of this class with the given CommandRouter and
     * {@link ApplicationRequest}.
     * 
     * @param pRouter the {@link AbstractCommandRouter}
     * @param pRequest the {@link ApplicationRequest}
     */
    public ReOpenScreenCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        // The modes are set after super(), and closeScreen reads the fields later. Force mode
        // closes without saving, and ignoring modality closes modal screens as well.
        super(pRouter, pRequest);
        
        setForceMode(true);
        setIgnoreModal(true);
    }

}
