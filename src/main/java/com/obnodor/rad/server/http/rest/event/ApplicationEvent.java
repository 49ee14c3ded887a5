/*
 * Phase event that also carries the application instance involved, beside the phase number and
 * request kept by ResourcePhaseEvent.
 */
package com.obnodor.rad.server.http.rest.event;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

import jvx.rad.application.IApplication;

public class ApplicationEvent extends ResourcePhaseEvent
{
    private IApplication application;
    
    public ApplicationEvent(int pPhase, ApplicationRequest pRequest, IApplication pApplication)
    {
        super(pPhase, pRequest);
        
        application = pApplication;
    }
    
    public IApplication getApplication()
    {
        return application;
    }
}
