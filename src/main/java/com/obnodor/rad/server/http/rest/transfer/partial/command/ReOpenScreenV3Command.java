package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * The {@link ReOpenScreenV3Command} is a Message v3 support implementation of the {@link ReOpenScreenCommand}.
 * 
 * It does the same as the {@link OpenScreenV3Command}, with two differences:
 * 1. It closes the workscreen in force mode.
 * 2. It ignores modality and closes modal screens as well.
 */
public class ReOpenScreenV3Command extends OpenScreenV3Command
{
    
    /**
     * Creates a new instance of this class with the given {@link AbstractCommandRouter} and
     * {@link ApplicationRequest}.
     * 
     * @param pRouter the {@link AbstractCommandRouter}
     * @param pRequest the {@link ApplicationRequest}
     */
    public ReOpenScreenV3Command(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        // The modes are set here, after init of the base class has not yet run. init sets force
        // mode from message support and would override this value again.
        super(pRouter, pRequest);
        
        setForceMode(true);
        setIgnoreModal(true);
    }

}
