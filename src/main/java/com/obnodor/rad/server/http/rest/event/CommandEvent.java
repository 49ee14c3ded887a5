/*
 * Phase event that carries the command being processed. LaunchParameterEvent and ResponseEvent
 * extend it to add launch parameters or the response list.
 */
package com.obnodor.rad.server.http.rest.event;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

public class CommandEvent extends ResourcePhaseEvent
{
    private AbstractCommand command;
    
    public CommandEvent(int pPhase, ApplicationRequest pRequest, AbstractCommand pCommand)
    {
        super(pPhase, pRequest);
        
        command = pCommand;
    }
    
    public AbstractCommand getCommand()
    {
        return command;
    }
}
