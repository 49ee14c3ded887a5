/*
 * Command event that carries the list of application responses. The list passed in is stored and
 * returned as it is, not copied.
 */
package com.obnodor.rad.server.http.rest.event;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

import java.util.List;

public class ResponseEvent extends CommandEvent
{
    private List<ApplicationResponse> response;
    
    public ResponseEvent(int pPhase, ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse)
    {
        super(pPhase, pRequest, pCommand);
        
        response = pResponse;
    }

    public List<ApplicationResponse> getResponse()
    {
        return response;
    }
}
