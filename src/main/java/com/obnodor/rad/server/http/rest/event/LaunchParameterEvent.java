/*
 * Command event that also carries launch parameters as string key/value pairs. Because they are
 * kept in a Hashtable, the map cannot hold null keys or values.
 */
package com.obnodor.rad.server.http.rest.event;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

import java.util.Hashtable;

public class LaunchParameterEvent extends CommandEvent
{
    private Hashtable<String, String> parameter;
    
    public LaunchParameterEvent(int pPhase, ApplicationRequest pRequest, AbstractCommand pCommand, Hashtable<String, String> pParameter)
    {
        super(pPhase, pRequest, pCommand);
        
        parameter = pParameter;
    }

    public Hashtable<String, String> getParameter()
    {
        return parameter;
    }
}
