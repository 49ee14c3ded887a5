/*
 * Holds at most one socket connection to a CommunicationServer and runs a strict request and
 * answer exchange over it. connect must come before send. Each send writes one object and blocks
 * for exactly one answer, and any failure in between closes the connection, so a new connect is
 * needed. All connection methods are synchronized on the client, so concurrent senders are served
 * one exchange at a time.
 */
package com.obnodor.util.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The <code>CommunicationClient</code> connects to a {@link CommunicationServer} and sends objects:
 * every object sent is answered by the server.
 */
public class CommunicationClient
{
	/** The protocol class. */
	private Class<? extends IProtocol> protocolClass;
	
	/** The server host. */
	private String host;
	
	/** The server port. */
	private int port;
	
	/** The connect and read timeout in milliseconds, 0 for none. */
	private int timeout;
	
	/** The connection, or <code>null</code>. */
	private Socket socket;
	
	/** The protocol of the connection. */
	private IProtocol protocol;
	
	/**
	 * Creates a new <code>CommunicationClient</code>.
	 * 
	 * @param pProtocolClass the protocol class
	 * @param pHost the server host
	 * @param pPort the server port
	 */
	public CommunicationClient(Class<? extends IProtocol> pProtocolClass, String pHost, int pPort)
	{
		protocolClass = pProtocolClass;
		host = pHost;
		port = pPort;
	}
	
	/**
	 * Sets the connect and read timeout.
	 * 
	 * @param pTimeout the timeout in milliseconds, 0 for none
	 */
	public void setTimeout(int pTimeout)
	{
		timeout = pTimeout;
	}
	
	/**
	 * Connects to the server.
	 * 
	 * @throws IOException if the connection fails
	 */
	public synchronized void connect() throws IOException
	{
		close();
		
		Socket sock = new Socket();
		
		try
		{
			sock.connect(new InetSocketAddress(host, port), timeout);
			// The same timeout limits each blocking read, so a missing answer ends send with a
			// failure instead of waiting forever.
			sock.setSoTimeout(timeout);
			
			protocol = CommunicationHandler.createProtocol(protocolClass, sock);
			// Assigned only after the protocol exists, so a failed connect leaves the client
			// disconnected.
			socket = sock;
		}
		catch (IOException ioe)
		{
			sock.close();
			
			throw ioe;
		}
	}
	
	/**
	 * Gets whether the client is connected.
	 * 
	 * @return <code>true</code> if connected
	 */
	public synchronized boolean isConnected()
	{
		return socket != null && socket.isConnected() && !socket.isClosed();
	}
	
	/**
	 * Sends an object and waits for the answer of the server.
	 * 
	 * @param pObject the object
	 * @return the answer
	 * @throws ProtocolException if the client is not connected or the communication fails
	 */
	public synchronized Object send(Object pObject) throws ProtocolException
	{
		if (!isConnected())
		{
			throw new ProtocolException("Not connected to " + host + ":" + port);
		}
		
		boolean bAnswered = false;
		
		try
		{
			protocol.write(pObject);
			
			Object oAnswer = protocol.read();
			
			bAnswered = true;
			
			return oAnswer;
		}
		finally
		{
			if (!bAnswered)
			{
				// Closing on any failure, including runtime exceptions, keeps a late answer to
				// this request from being read as the answer to the next one.
				close();
			}
		}
	}
	
	/**
	 * Closes the connection.
	 */
	public synchronized void close()
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException ioe)
			{
				// closed anyway
			}
			
			socket = null;
			protocol = null;
		}
	}
	
}	// CommunicationClient
