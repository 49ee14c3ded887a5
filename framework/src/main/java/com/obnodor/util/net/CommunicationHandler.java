/*
 * Runs on its own thread per accepted socket, reading one object at a time, passing it to the
 * server's receivers and writing back the answer. It raises a state change when serving starts
 * and, through handlerClosed, when it ends. close can be called from this thread or from
 * CommunicationServer.stop, and the active flag makes sure the end is reported once.
 */
package com.obnodor.util.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

/**
 * The <code>CommunicationHandler</code> serves one client connection of a
 * {@link CommunicationServer}: it reads every request, hands it to the receivers and writes the
 * answer back, until the connection ends.
 */
public class CommunicationHandler implements Runnable
{
	/** The server. */
	private CommunicationServer server;
	
	/** The connection. */
	private Socket socket;
	
	/** The protocol of the connection. */
	private IProtocol protocol;
	
	/** Whether the connection is served. */
	private volatile boolean active;
	
	/**
	 * Creates a new <code>CommunicationHandler</code>.
	 * 
	 * @param pServer the server
	 * @param pSocket the client connection
	 * @throws IOException if the protocol cannot be created
	 */
	CommunicationHandler(CommunicationServer pServer, Socket pSocket) throws IOException
	{
		server = pServer;
		socket = pSocket;
		protocol = createProtocol(pServer.getProtocolClass(), pSocket);
	}
	
	/**
	 * Creates a protocol for a connection.
	 * 
	 * @param pProtocolClass the protocol class
	 * @param pSocket the connection
	 * @return the protocol, reading and writing the connection
	 * @throws IOException if the protocol cannot be created
	 */
	static IProtocol createProtocol(Class<? extends IProtocol> pProtocolClass, Socket pSocket) throws IOException
	{
		IProtocol protocol;
		
		try
		{
			// Each connection gets a fresh protocol instance, so protocol state is never shared
			// between connections.
			protocol = pProtocolClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException roe)
		{
			throw new ProtocolException("Protocol " + pProtocolClass.getName() + " can not be created!", roe);
		}
		
		protocol.setInputStream(new BufferedInputStream(pSocket.getInputStream()));
		protocol.setOutputStream(new BufferedOutputStream(pSocket.getOutputStream()));
		
		return protocol;
	}
	
	/**
	 * Serves the connection until it ends.
	 */
	public void run()
	{
		// Set before the notification, so listeners can tell a start from an end through isActive.
		active = true;
		
		server.fireStateChanged(this);
		
		try
		{
			while (active && !socket.isClosed())
			{
				Object answer = server.receive(protocol.read());
				
				// A null answer, returned when no receiver handled the request, is still written,
				// so the client always gets one reply per request.
				protocol.write(answer);
			}
		}
		catch (ProtocolException pe)
		{
			// After close from another thread the failing read is expected, so only failures of a
			// still active connection are logged.
			if (active)
			{
				LoggerFactory.getInstance(CommunicationHandler.class).debug(pe);
			}
		}
		catch (RuntimeException re)
		{
			ILogger logger = LoggerFactory.getInstance(CommunicationHandler.class);
			
			logger.error(re);
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Ends the connection.
	 */
	void close()
	{
		boolean bWasActive = active;
		
		active = false;
		
		try
		{
			socket.close();
		}
		catch (IOException ioe)
		{
			// closed anyway
		}
		
		// Only the first close reports the end; a second call, from stop or from the finally block
		// in run, only closes the socket again.
		if (bWasActive)
		{
			server.handlerClosed(this);
		}
	}
	
	/**
	 * Gets whether the connection is served.
	 * 
	 * @return <code>true</code> if the connection is active
	 */
	public boolean isActive()
	{
		return active;
	}
	
}	// CommunicationHandler
