/*
 * Runs on the tunnel's alive thread and, every 180 seconds, sends an SSH keep-alive, types pwd
 * into the shell and clears the captured output. It does this until that thread is replaced or the
 * session is cleared, and then it closes the tunnel.
 */
package com.obnodor.visionx.server.security.tunnel;

import com.obnodor.util.log.LoggerFactory;

class KeepAliveTask implements Runnable
{
	final OpenShiftTunnel tunnel;
	
	KeepAliveTask(OpenShiftTunnel pTunnel)
	{
		tunnel = pTunnel;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		try
		{
			while (tunnel.aliveThread == Thread.currentThread() && tunnel.session != null)
			{
				Thread.sleep(180 * 1000);
				tunnel.session.sendKeepAliveMsg();
				
				tunnel.pipedOutput.write("pwd\n".getBytes());
				tunnel.shadowOutput.clear();
			}
		}
		catch (Exception pExc)
		{
			LoggerFactory.getInstance(OpenShiftTunnel.class).debug(pExc);
		}
		LoggerFactory.getInstance(OpenShiftTunnel.class).info("Automatically closing tunnel!");
		tunnel.close();
	}
	
}
