/*
 * Base of all resource phase events. Each event holds a phase number and the request, which may be
 * null, and subclasses add the object for that phase.
 */
package com.obnodor.rad.server.http.rest.event;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

public abstract class ResourcePhaseEvent
{
    /**
     * The init phases are negative, and the UI, update-UI and add-response steps use paired
     * before/after values from 1 to 6.
     */
    public final static int PHASE_BEFORE_INIT       = -1;
    public final static int PHASE_AFTER_INIT        = -2;
    
    public final static int PHASE_BEFORE_UI         = 1;
    public final static int PHASE_AFTER_UI          = 2;
    
    public final static int PHASE_BEFORE_UPDATE_UI  = 3;
    public final static int PHASE_AFTER_UPDATE_UI   = 4;
    
    public final static int PHASE_BEFORE_ADD_RESPONSE   = 5;
    public final static int PHASE_AFTER_ADD_RESPONSE    = 6;
    
    /**
     * The launcher, send-response and create-application phases have single values, 7 to 9, with
     * no before/after pair.
     */
    public final static int PHASE_INIT_LAUNCHER     = 7;
    
    public final static int PHASE_SEND_RESPONSE     = 8;
    
    public final static int PHASE_CREATE_APPLICATION = 9;
    
    
    
    private int iPhase;
    
    private ApplicationRequest request;
    
    public ResourcePhaseEvent(int pPhase, ApplicationRequest pRequest)
    {
        iPhase = pPhase;
        
        request = pRequest;
    }
    
    public int getPhase()
    {
        return iPhase;
    }

    public ApplicationRequest getRequest()
    {
        return request;
    }
}
