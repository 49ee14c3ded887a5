package com.obnodor.rad.server.http.rest;

import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.MessageHandler;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The {@link WebSocketListener} is the websocket endpoint which handles requests from the remote html5 client. Every time a new websocket
 * is initialized by the remote client a new {@link WebSocketListener} will be instantiated.
 * 
 */
@ServerEndpoint(
	value=	  "/pushlistener",
	configurator = WebSocketListener.WebSocketListenerConfigurator.class
)
public class WebSocketListener extends Endpoint implements MessageHandler.Whole<String>, IMobilePushHandler
{
	/** the current session for the websocket handler. */
	private Session session;
	
	/**
	 * the current {@link MobileLauncher launcher} which is responsible for this websocket handler and for processing responses because
	 * the remote client is connected through the websocket to the launcher.
	 */
	private MobileLauncher launcher;
	
    /**
     * Handles a message sent by the remote client. The session will be closed if the launcher is not available anymore.
     * 
     * @param pData the message 
     */
	@Override
	@OnMessage
	public void onMessage(String pData)
	{
		// The session must already be set by onOpen; a message arriving after close would fail
		// here on a null session.
		LoggerFactory.getInstance(WebSocketListener.class).info("Received message [", pData, "] via websocket with Id [", session.getId(), "]");
		
		// A disposed or missing launcher means the client has nothing left to talk to, so the
		// socket is closed instead of being confirmed.
		if (launcher == null || launcher.isDisposed())
		{
			try
			{
				session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, null));
			}
			catch (Throwable th)
			{
				LoggerFactory.getInstance(WebSocketListener.class).error(th);
				
				// Checked exceptions are wrapped because onMessage cannot declare them.
				if (th instanceof RuntimeException)
				{
					throw (RuntimeException)th;
				}
				else
				{
					throw new RuntimeException(th);
				}
			}
		}
		else
		{
			// confirm the message
			session.getAsyncRemote().sendText("OK");
		}
	}

	/**
	 * Pushes updates to the client.
	 * 
	 * @throws IOException if the update push fails
	 */
	public void pushUpdate() throws IOException
	{
		session.getAsyncRemote().sendText("api/changes", new SendHandler()
		{
			@Override
			public void onResult(SendResult pResult)
			{
				if (!pResult.isOK())
				{
					LoggerFactory.getInstance(WebSocketListener.class).error(pResult.getException());
				}
			}
		});
	}
	
	/**
	 * Pushes a dispose to the client.
	 */
	@Override
	public void pushDispose()
	{
		session.getAsyncRemote().sendText("DISPOSE");
	}
	
	/**
	 * Pushes the binary content to the client.
	 * 
	 * @param pStream the stream that will be pushed to the remote
	 * @throws IOException if an I/O error occurs
	 */
	public void push(InputStream pStream) throws IOException
	{
		// The whole stream is read into memory before sending, since a single binary frame is
		// sent.
		session.getAsyncRemote().sendBinary(ByteBuffer.wrap(FileUtil.getContent(pStream, true)), new SendHandler()
		{
			@Override
			public void onResult(SendResult pResult)
			{
				if (!pResult.isOK())
				{
					LoggerFactory.getInstance(WebSocketListener.class).error(pResult.getException());
				}
			}
		});
	}
	
	/**
	 * Closes the websocket connection between the remote client and this endpoint.
	 * 
	 * @throws Exception if an I/O error occurs while closing the session
	 */
	public void close() throws Exception
	{
		session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, null));
		// The references are dropped after closing so later calls on this endpoint can no longer
		// reach the launcher or the session.
		launcher = null;
		session = null;
	}
	
	/**
	 * Here we get the notification that the client has successfully opened a websocket to our server. The session
	 * holds the identifier of the websocket and will be used later to reference the client.
	 * 
	 * @param pSession the current session. The session holds the identifier of the websocket and is used to reference the remote client
	 * @param pConfig the endpoint configuration
	 */
    @Override
	@OnOpen
	public void onOpen(Session pSession, EndpointConfig pConfig)
    {
    	LoggerFactory.getInstance(WebSocketListener.class).info("Try opening a new websocket with Id [", pSession.getId(),
    			"] associated to endpoint [", pSession.getRequestURI().getPath());
    	// The configurator marked this handshake as a reconnect with an unknown client id; the
    	// socket is opened only to be closed with a policy reason, which tells the client to stop
    	// reconnecting.
    	if (Boolean.TRUE.equals(pConfig.getUserProperties().get("INVALID")))
    	{
    		// reconnect with an invalid client id, the request must be stopped
    		try
    		{
    			pSession.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Invalid session"));
    		}
    		catch (IOException ioe)
    		{
    			LoggerFactory.getInstance(WebSocketListener.class).error(ioe);
    			throw new RuntimeException(ioe);
    		}
    		return;
    	}
    	// Reset first, so a failed lookup below leaves no launcher from an earlier use of this
    	// instance.
    	launcher = null;
		session = pSession;
    	launcher = (MobileLauncher)pConfig.getUserProperties().get("LAUNCHER");
        if (launcher == null)
		{
        	//refuse the connection
    		try
    		{
    			pSession.close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, null));
    		}
    		catch (IOException ioe)
    		{
    			LoggerFactory.getInstance(WebSocketListener.class).error(ioe);
    			throw new RuntimeException(ioe);
    		}
    		return;
		}
        LoggerFactory.getInstance(WebSocketListener.class).info("Opened a new websocket with Id [", pSession.getId(), "] associated to endpoint [",
                pSession.getRequestURI().getPath(), "] for clientId [", launcher.getUniqueName(), "]");
        // Registered with the launcher only after a launcher was found, so pushes are never routed
        // to a refused socket.
        launcher.addPushHandler(this);
        pSession.addMessageHandler(String.class, this);
        // Only sent when the client asked for it with the confirmOpen parameter.
        if (Boolean.TRUE.equals(pConfig.getUserProperties().get("CONFIRM_OPEN")))
        {
        	//confirm the opened socket to the client
        	session.getAsyncRemote().sendText("OPEN_OK", new SendHandler()
			{
				@Override
				public void onResult(SendResult pResult)
				{
					if (!pResult.isOK())
					{
						LoggerFactory.getInstance(WebSocketListener.class).error(pResult.getException());
					}
				}
			});
        }
    }
    
    /**
     * This method must be executed if the websocket will be closed.
     * 
     * @param pSession the current session. The session holds the identifier of the websocket and is used to reference the remote client
     * @param pCloseReason the close reason
     * @see javax.websocket.Endpoint#onClose(javax.websocket.Session, javax.websocket.CloseReason)
     */
    @Override
	@OnClose
    public void onClose(Session pSession, CloseReason pCloseReason)
    {
    	LoggerFactory.getInstance(WebSocketListener.class).info("Closing the websocket to endpoint [",
                pSession.getRequestURI().getPath(), "] for session Id [", pSession.getId(), "]");
		// here you can free resources, etc.
    	if (launcher != null)
    	{
    		launcher.removePushHandler(this);
    	}
    	launcher = null;
    	session = null;
        super.onClose(pSession, pCloseReason);
    }
    
    /**
     * This method must be executed if some error occurs on this websocket.
     * 
     * @param pSession the current session. The session holds the identifier of the websocket and is used to reference the remote client
     * @param pThrowable the error
     * @see javax.websocket.Endpoint#onError(javax.websocket.Session, java.lang.Throwable)
     */
    @Override
	@OnError
	public void onError(Session pSession, Throwable pThrowable)
	{
    	if (launcher != null)
    	{
    		LoggerFactory.getInstance(WebSocketListener.class).info("Websocket Error [", pThrowable.getMessage(),
                    "] occurred on session Id [", pSession.getId(), "] associated to endpoint [",
                    pSession.getRequestURI().getPath(), "]");
    	}
		super.onError(pSession, pThrowable);
	}

	/**
     * This configurator looks up the launcher for the client id of the handshake request and puts it into the user
     * properties of the endpoint configuration.
     * @see javax.websocket.server.ServerEndpointConfig.Configurator#modifyHandshake(ServerEndpointConfig, HandshakeRequest, HandshakeResponse)
     */
	public static class WebSocketListenerConfigurator extends ServerEndpointConfig.Configurator
	{
		/**
		 * Configures the endpoint.
		 * 
		 * @param pConfig the endpoint configuration
		 * @param pRequest the http handshake request
		 * @param pResponse the http handshake response
		 * @see javax.websocket.server.ServerEndpointConfig.Configurator#modifyHandshake(ServerEndpointConfig, HandshakeRequest, HandshakeResponse)
		 */
        @Override
        public void modifyHandshake(ServerEndpointConfig pConfig, HandshakeRequest pRequest, HandshakeResponse pResponse)
        {
	        try
	        {
	        	// A request without a clientId parameter fails here with a NullPointerException,
	        	// which is logged and rethrown below and aborts the handshake.
	        	Object oClientId = pRequest.getParameterMap().get("clientId").get(0);
	        	LoggerFactory.getInstance(WebSocketListener.class).info("WebsocketConfigurator initializing for Thread [", Thread.currentThread().getName(), "] and clientId [", oClientId, "]");
	            MobileLauncher launcher = null; 
	            
	            ApplicationResource.ApplicationContainer cont = null;
	            
	            HttpSession session = null;
	            
	            // Ids with the "SIx-" prefix are resolved through the client cache instead of the
	            // http session, so they work without a session.
	            boolean bInternCache = oClientId.toString().startsWith("SIx-");
	            
	            if (bInternCache)
	            {
	            	cont = ClientCache.getInstance().get(oClientId);
	            }
	            else
	            {
		            // Without an http session, or without a "launcher" table in it, no container
		            // is found and the launcher stays null.
		            session = (HttpSession)pRequest.getHttpSession();
		            
		            if (session != null)
		            {
				        @SuppressWarnings("unchecked")
		                Hashtable<Object, ApplicationResource.ApplicationContainer> htLauncher = (Hashtable<Object, ApplicationResource.ApplicationContainer>)session.getAttribute("launcher");
				        
				        if (htLauncher != null)
				        {
				            cont = htLauncher.get(oClientId);
				        }
		            }
	            }
	            
	            if (cont != null)
	            {
	            	launcher = cont.getLauncher();
	            }
	            
	            // Without a launcher, only a reconnect attempt is let through, marked INVALID; a
	            // first connect with an unknown id fails the handshake.
	            if (launcher == null)
	            {
	            	List<String> liReconnect = pRequest.getParameterMap().get("reconnect");
	            	if (liReconnect != null && !liReconnect.isEmpty())
	            	{
	            		//We have tried to reconnect, but the reconnect must not take place because it is an invalid client id
	            		//To stop the unneeded reconnect request we must open the socket and tell to the client to close this socket
	            		//In this case we will put the value INVALID into the user properties which will be evaluated in onOpen
	            		Map<String, Object> mpProps = pConfig.getUserProperties();
	            		mpProps.put("INVALID", Boolean.TRUE);
	            		
		            	if (bInternCache)
		            	{
		            		LoggerFactory.getInstance(WebSocketListener.class).info("WebsocketConfigurator initialized INVALID session for clientId ", oClientId);
		            	}
		            	else
		            	{
		            		LoggerFactory.getInstance(WebSocketListener.class).info("WebsocketConfigurator initialized INVALID session for clientId ", oClientId, " and session ID ", (session != null ? session.getId() : "null"));
		            	}
	            		// Returns without putting a LAUNCHER property, so onOpen relies on the
	            		// INVALID flag to close the socket.
	            		return;
	            	}
	            	throw new RuntimeException("Launcher not available in websocket");
	            }
	            
        		Map<String, Object> mpProps = pConfig.getUserProperties();
        		// The user properties carry the launcher over to onOpen, which has no access to
        		// the handshake request.
        		mpProps.put("LAUNCHER", launcher);
        		
	            if (pRequest.getParameterMap().get("confirmOpen") != null)
	            {
	            	//will send async OPEN_OK after websocket is open
	            	mpProps.put("CONFIRM_OPEN", Boolean.TRUE);
	            }
	            
            	if (bInternCache)
            	{
            		LoggerFactory.getInstance(WebSocketListener.class).info("WebsocketConfigurator initialized session for clientId ", oClientId);
            	}
            	else
            	{
            		LoggerFactory.getInstance(WebSocketListener.class).info("WebsocketConfigurator initialized for clientId ", oClientId, " and session ID ", (session != null ? session.getId() : "null"));
            	}
	        }
	        catch (Throwable th)
	        {
	        	LoggerFactory.getInstance(WebSocketListener.class).error(th);
	        	
	        	// Runtime exceptions are rethrown unchanged and others wrapped, because
	        	// modifyHandshake declares no checked exceptions.
	        	if (th instanceof RuntimeException)
	        	{
	        		throw (RuntimeException)th;
	        	}
	        	else
	        	{
	        		throw new RuntimeException(th);
	        	}
	        }
        }
	}
}
