/*
 * Accepts TCP connections on one address in a background thread and serves each connection on its
 * own daemon thread. The request object is read with the serializer, dispatched by command name to
 * the Server singleton, and the answer array is written back before the socket closes. start and
 * stop guard the shared serverSocket field, while the accept loop keeps its own socket reference
 * and ends when that socket closes. A failing command does not drop the connection; the failure
 * travels back as the error element of the answer.
 */
package com.obnodor.remote.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;

import com.obnodor.rad.remote.AbstractSerializedConnection;
import com.obnodor.rad.remote.ISerializer;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.Server;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

/**
 * The {@link NetServer} makes the server of this process available over plain TCP sockets on one
 * address. It speaks the protocol of {@link AbstractSerializedConnection}: every request is one
 * socket connection that carries the serialized command with its arguments; the answer is
 * <code>Object[] {result, error, session properties}</code>.
 */
public class NetServer
{
	/** the logger. */
	private static final ILogger LOGGER = LoggerFactory.getInstance(NetServer.class);
	
	/** the host name or address to listen on. */
	private final String host;
	
	/** the port. */
	private final int port;
	
	/** the serializer. */
	private final ISerializer serializer = new UniversalSerializer();
	
	/** the server socket. */
	private volatile ServerSocket serverSocket;
	
	/** the accepting thread. */
	private Thread acceptThread;
	
	/**
	 * Creates a new {@link NetServer}.
	 * 
	 * @param pHost the host name or address to listen on, e.g. <code>localhost</code>
	 * @param pPort the port
	 */
	public NetServer(String pHost, int pPort)
	{
		host = pHost;
		port = pPort;
	}
	
	/**
	 * Gets the port.
	 * 
	 * @return the port
	 */
	public int getPort()
	{
		// Once started, this is the port actually bound, which differs from the configured one
		// when port 0 asks the system for a free port.
		return serverSocket != null ? serverSocket.getLocalPort() : port;
	}
	
	/**
	 * Starts listening.
	 * 
	 * @throws IOException if the port can not be opened
	 */
	public synchronized void start() throws IOException
	{
		// A second start while listening does nothing. After stop the field is null again, so the
		// server can be started anew.
		if (serverSocket != null)
		{
			return;
		}
		
		// Backlog of 50 pending connections. A resolve or bind failure propagates before any field
		// changes.
		final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(host));
		
		serverSocket = socket;
		
		// The lambda captures the local socket, not the field, so a later stop and start cannot
		// redirect this loop to a new socket.
		acceptThread = new Thread(() -> accept(socket), "NetServer " + host + ":" + port);
		acceptThread.setDaemon(true);
		acceptThread.start();
	}
	
	/**
	 * Stops listening. Requests in progress are finished.
	 */
	public synchronized void stop()
	{
		ServerSocket socket = serverSocket;
		
		serverSocket = null;
		
		if (socket != null)
		{
			try
			{
				// Closing makes the blocked accept throw; the loop then sees the socket closed and
				// ends. Handler threads already running are not touched.
				socket.close();
			}
			catch (IOException ioe)
			{
				LOGGER.debug(ioe);
			}
		}
		
		acceptThread = null;
	}
	
	/**
	 * Accepts the connections until the socket is closed.
	 * 
	 * @param pSocket the server socket
	 */
	private void accept(ServerSocket pSocket)
	{
		while (!pSocket.isClosed())
		{
			try
			{
				final Socket client = pSocket.accept();
				
				Thread handler = new Thread(() -> handle(client), "NetServer request");
				handler.setDaemon(true);
				handler.start();
			}
			catch (SocketException se)
			{
				// closed by stop
			}
			catch (IOException ioe)
			{
				LOGGER.error(ioe);
			}
		}
	}
	
	/**
	 * Handles one request.
	 * 
	 * @param pClient the client socket
	 */
	private void handle(Socket pClient)
	{
		try (Socket client = pClient)
		{
			// The request is one serialized value, read completely before processing starts.
			Object oRequest = serializer.read(new DataInputStream(new BufferedInputStream(client.getInputStream())));
			
			Object[] response = process(oRequest);
			
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
			serializer.write(out, response);
			// The flush is needed because the buffered stream would otherwise still hold the
			// answer when try-with-resources closes the socket.
			out.flush();
		}
		catch (Exception e)
		{
			// Read, write and socket errors end here; the client gets no answer and the socket is
			// closed.
			LOGGER.error(e);
		}
	}
	
	/**
	 * Executes a request.
	 * 
	 * @param pRequest the request: command name and arguments
	 * @return the response: result, error and session properties
	 */
	@SuppressWarnings("unchecked")
	private Object[] process(Object pRequest)
	{
		Object oResult = null;
		Throwable error = null;
		Object oSessionId = null;
		
		try
		{
			// Malformed elements, such as a missing element or a wrong type, surface as
			// ClassCastException or ArrayIndexOutOfBoundsException and are returned as the error
			// like any other failure.
			if (!(pRequest instanceof Object[]) || ((Object[])pRequest).length == 0)
			{
				throw new IllegalArgumentException("Invalid request!");
			}
			
			Object[] request = (Object[])pRequest;
			
			Server server = Server.getInstance();
			
			String sCommand = (String)request[0];
			
			if (AbstractSerializedConnection.CMD_OPEN.equals(sCommand))
			{
				// After the command, open carries a String, a property map and an Integer. The new
				// session id is both the result and the session whose properties are returned.
				oSessionId = server.createMasterSession((String)request[1], (Map<String, Object>)request[2], (Integer)request[3]);
				oResult = oSessionId;
			}
			else if (AbstractSerializedConnection.CMD_OPENSUB.equals(sCommand))
			{
				oSessionId = server.createSubSession(request[1], (String)request[2], (Map<String, Object>)request[3]);
				oResult = oSessionId;
			}
			else if (AbstractSerializedConnection.CMD_CALL.equals(sCommand))
			{
				// For call, element 1 is the session id; elements 2 to 6 are a map, an Integer,
				// two String arrays and an array of Object arrays, cast as they are passed to
				// execute.
				oSessionId = request[1];
				oResult = server.execute(oSessionId, (Map<String, Object>)request[2], (Integer)request[3], 
						                 (String[])request[4], (String[])request[5], (Object[][])request[6]);
			}
			else if (AbstractSerializedConnection.CMD_SETNEWPASSWORD.equals(sCommand))
			{
				oSessionId = request[1];
				server.changePassword(oSessionId, (String)request[2], (String)request[3]);
			}
			else if (AbstractSerializedConnection.CMD_ALIVE.equals(sCommand))
			{
				oSessionId = request[1];
				oResult = Boolean.valueOf(server.setAndCheckAlive(oSessionId));
			}
			else if (AbstractSerializedConnection.CMD_CLOSE.equals(sCommand))
			{
				// Close leaves oSessionId null, so no properties are fetched for the session just
				// destroyed.
				server.destroySession(request[1]);
			}
			else
			{
				throw new IllegalArgumentException("Unknown command: " + sCommand);
			}
		}
		catch (Throwable th)
		{
			error = th;
		}
		
		Map<String, Object> properties = null;
		
		// Properties are fetched even when the command failed, as long as a session id was read.
		if (oSessionId != null)
		{
			try
			{
				properties = Server.getInstance().getClientProperties(oSessionId);
			}
			catch (Throwable th)
			{
				// the session is gone
			}
		}
		
		// Always three elements. The result and error stay null when not set, and properties is
		// null when no session id was known or the lookup failed.
		return new Object[] {oResult, error, properties};
	}
	
}	// NetServer
