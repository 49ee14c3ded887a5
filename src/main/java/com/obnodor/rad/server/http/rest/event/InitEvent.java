/*
 * Phase event for resource initialization. No request exists at this point, so it passes null as
 * the request and carries the ApplicationResource.
 */
package com.obnodor.rad.server.http.rest.event;

import com.obnodor.rad.server.http.rest.ApplicationResource;

public class InitEvent extends ResourcePhaseEvent
{
    private ApplicationResource resource;
    
    public InitEvent(int pPhase, ApplicationResource pResource)
    {
        super(pPhase, null);
        
        resource = pResource;
    }

    public ApplicationResource getResource()
    {
        return resource;
    }
}
