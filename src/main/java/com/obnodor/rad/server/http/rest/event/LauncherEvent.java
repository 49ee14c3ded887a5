/*
 * Phase event that carries the MobileLauncher involved, together with the phase number and request
 * kept by ResourcePhaseEvent.
 */
package com.obnodor.rad.server.http.rest.event;

import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

public class LauncherEvent extends ResourcePhaseEvent
{
    private MobileLauncher launcher;
    
    public LauncherEvent(int pPhase, ApplicationRequest pRequest, MobileLauncher pLauncher)
    {
        super(pPhase, pRequest);
        
        launcher = pLauncher;
    }

    public MobileLauncher getLauncher()
    {
        return launcher;
    }
}
