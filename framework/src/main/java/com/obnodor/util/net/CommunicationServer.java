/*
 * Binds a server socket and accepts clients on a daemon thread, giving each connection a
 * CommunicationHandler on a daemon thread of its own. Handlers call back into receive for every
 * request, and into fireStateChanged and handlerClosed as connections come and go. The handlers
 * list tracks open connections for stop. The lists are copy-on-write, so receivers and listeners
 * can be added while handler threads iterate over them.
 */
package com.obnodor.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.obnodor.util.log.LoggerFactory;

/**
 * The <code>CommunicationServer</code> accepts client connections on a port. Every received object
 * is handed as {@link Request} to the receivers in the order they were added, until one handles it;
 * its answer is sent back to the client.
 */
public class CommunicationServer
{
	/** The protocol class. */
	private Class<? extends IProtocol> protocolClass;
	
	/** The host to listen on. */
	private String host;
	
	/** The port to listen on. */
	private int port;
	
	/** The receivers. */
	private List<IReceiver> receivers = new CopyOnWriteArrayList<IReceiver>();
	
	/** The connection state listeners. */
	private List<IConnectionStateListener> listeners = new CopyOnWriteArrayList<IConnectionStateListener>();
	
	/** The active connections. */
	private List<CommunicationHandler> handlers = new CopyOnWriteArrayList<CommunicationHandler>();
	
	/** The server socket, or <code>null</code> if the server is stopped. */
	private ServerSocket serverSocket;
	
	/**
	 * Creates a new <code>CommunicationServer</code>.
	 * 
	 * @param pProtocolClass the protocol class
	 * @param pHost the host to listen on
	 * @param pPort the port to listen on
	 */
	public CommunicationServer(Class<? extends IProtocol> pProtocolClass, String pHost, int pPort)
	{
		protocolClass = pProtocolClass;
		host = pHost;
		port = pPort;
	}
	
	/**
	 * Gets the protocol class.
	 * 
	 * @return the protocol class
	 */
	Class<? extends IProtocol> getProtocolClass()
	{
		return protocolClass;
	}
	
	/**
	 * Adds a receiver of requests.
	 * 
	 * @param pReceiver the receiver
	 */
	public void addReceiver(IReceiver pReceiver)
	{
		receivers.add(pReceiver);
	}
	
	/**
	 * Adds a listener that is told when clients connect and disconnect.
	 * 
	 * @param pListener the listener
	 */
	public void addConnectionStateListener(IConnectionStateListener pListener)
	{
		listeners.add(pListener);
	}
	
	/**
	 * Starts listening for connections.
	 * 
	 * @throws IOException if the port cannot be bound
	 */
	public synchronized void start() throws IOException
	{
		// start is ignored while a socket is open; after stop it binds anew.
		if (serverSocket != null)
		{
			return;
		}
		
		// Backlog of 50 pending connections, bound to the given host address only.
		final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(host));
		
		serverSocket = socket;
		
		// The thread gets its own socket reference, so after a stop and restart the old accept
		// loop ends on its closed socket instead of serving the new one.
		Thread thAccept = new Thread(() -> accept(socket), "CommunicationServer:" + port);
		thAccept.setDaemon(true);
		thAccept.start();
	}
	
	/**
	 * Accepts connections until the server socket is closed.
	 * 
	 * @param pSocket the server socket
	 */
	private void accept(ServerSocket pSocket)
	{
		while (!pSocket.isClosed())
		{
			try
			{
				Socket socket = pSocket.accept();
				
				CommunicationHandler handler = new CommunicationHandler(this, socket);
				
				// Registered before the thread starts, so a stop right after accept still reaches
				// this handler.
				handlers.add(handler);
				
				Thread thHandler = new Thread(handler, "CommunicationHandler:" + socket.getRemoteSocketAddress());
				thHandler.setDaemon(true);
				thHandler.start();
			}
			catch (IOException ioe)
			{
				// accept fails when stop closes the socket, and that case is not logged; any other
				// failure is logged and accepting continues.
				if (!pSocket.isClosed())
				{
					LoggerFactory.getInstance(CommunicationServer.class).debug(ioe);
				}
			}
		}
	}
	
	/**
	 * Stops listening and ends all connections.
	 */
	public synchronized void stop()
	{
		if (serverSocket != null)
		{
			try
			{
				serverSocket.close();
			}
			catch (IOException ioe)
			{
				// closed anyway
			}
			
			serverSocket = null;
		}
		
		// Iterates over a copy because each close calls handlerClosed, which removes the handler
		// from the list.
		for (CommunicationHandler handler : new ArrayList<CommunicationHandler>(handlers))
		{
			handler.close();
		}
	}
	
	/**
	 * Hands a received object to the receivers, until one handles it.
	 * 
	 * @param pObject the received object
	 * @return the answer of the receiver that handled it, or <code>null</code>
	 */
	Object receive(Object pObject)
	{
		Request request = new Request(pObject);
		
		for (IReceiver receiver : receivers)
		{
			Object answer = receiver.receive(request);
			
			// A receiver claims a request by marking it handled. Answers of receivers that leave
			// it unhandled are discarded, and a runtime exception from a receiver ends the
			// client's connection.
			if (request.isHandled())
			{
				return answer;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes an ended connection and tells the listeners.
	 * 
	 * @param pHandler the handler of the connection
	 */
	void handlerClosed(CommunicationHandler pHandler)
	{
		handlers.remove(pHandler);
		
		fireStateChanged(pHandler);
	}
	
	/**
	 * Tells the listeners that a connection started or ended.
	 * 
	 * @param pHandler the handler of the connection
	 */
	void fireStateChanged(CommunicationHandler pHandler)
	{
		// Start and end use the same call: the handler's isActive is true on start and false on
		// end. A failing listener is logged and does not stop the others.
		for (IConnectionStateListener listener : listeners)
		{
			try
			{
				listener.stateChanged(pHandler);
			}
			catch (RuntimeException re)
			{
				LoggerFactory.getInstance(CommunicationServer.class).error(re);
			}
		}
	}
	
}	// CommunicationServer
