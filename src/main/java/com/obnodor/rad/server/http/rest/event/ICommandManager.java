/*
 * Lets an implementation first receive the router, then handle each command. init(AbstractCommand)
 * returns a command, so it may return the one given or another.
 */
package com.obnodor.rad.server.http.rest.event;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

public interface ICommandManager
{
    public void init(AbstractCommandRouter pRouter);
    
    public AbstractCommand init(AbstractCommand pCommand);
    
    public void update(AbstractCommand pCommand);
}
