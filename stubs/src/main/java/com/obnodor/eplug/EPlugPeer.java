package com.obnodor.eplug;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.obnodor.util.net.CommunicationServer;
import com.obnodor.util.net.IReceiver;
import com.obnodor.util.net.Request;
import com.obnodor.util.net.ZippedSerializerProtocol;

/**
 * Stands in for the E-Plug, the Eclipse plug-in that is the IDE peer of VisionX's <code>EPlugConnector</code>:
 * it listens on the E-Plug port of localhost with the <code>ZippedSerializerProtocol</code>, answers
 * <code>PING</code> and <code>VERSION</code> (with the plug-in version it is given), and keeps the
 * project folders that <code>IMPORTPROJECT</code> asks it to import. It sends no commands to VisionX.
 */
public class EPlugPeer implements IReceiver
{
	/** the server that VisionX connects to. */
	private CommunicationServer server;
	
	/** the version of the plug-in. */
	private String version;
	
	/** the imported project folders. */
	private List<String> projects = new CopyOnWriteArrayList<String>();
	
	/**
	 * Creates the peer.
	 * 
	 * @param pPort the E-Plug port
	 * @param pVersion the version of the plug-in
	 */
	public EPlugPeer(int pPort, String pVersion)
	{
		version = pVersion;
		
		server = new CommunicationServer(ZippedSerializerProtocol.class, "localhost", pPort);
		server.addReceiver(this);
	}
	
	/**
	 * Starts listening.
	 * 
	 * @throws IOException if the port can't be bound
	 */
	public void start() throws IOException
	{
		server.start();
	}
	
	/**
	 * Stops listening.
	 */
	public void stop()
	{
		server.stop();
	}
	
	/**
	 * Gets the project folders that VisionX asked to import.
	 * 
	 * @return the project folders
	 */
	public List<String> getImportedProjects()
	{
		return projects;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object receive(Request pRequest)
	{
		Object command = pRequest.getObject();
		
		if ("PING".equals(command))
		{
			pRequest.handle();
			
			return "OK";
		}
		else if ("VERSION".equals(command))
		{
			pRequest.handle();
			
			return version;
		}
		else if (command instanceof Object[] && ((Object[])command).length > 1 && "IMPORTPROJECT".equals(((Object[])command)[0]))
		{
			pRequest.handle();
			
			projects.add((String)((Object[])command)[1]);
			
			return "OK";
		}
		
		return null;
	}
	
}	// EPlugPeer
