package com.obnodor.rad.server.http.rest.transfer.full.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

/**
 * With this method changed components of the launcher will be send to the client. Because this
 * command will be executed every time at the end of a command, we do not need to do anything here.
 * 
 */
public class GetChangesCommand extends AbstractCommand
{

	/**
	 * Creates a new instance of <b>GetChangesCommand</b>.
	 * 
	 * @param pRouter the handling message routerer
	 * @param pRequest the REST request object
	 */
	public GetChangesCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		// This command is registered as "changes". The actual changes are collected in the
		// router's beforeCleanup, not here.
		super(pRouter, pRequest);
	}

	/**
	 * This is intentionally empty. Putting the changes here as well would send them to the client
	 * twice.
	 */
	@Override
	public void updateUI() throws Throwable
	{
		//do nothing, changes are send at the end of every command any way
	}
	
}
