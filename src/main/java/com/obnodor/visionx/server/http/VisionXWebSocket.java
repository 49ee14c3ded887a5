package com.obnodor.visionx.server.http;

import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.event.type.ICreatedListener;
import com.obnodor.visionx.server.event.type.IDeletedListener;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * Websockets for VisionX.
 */
@ServerEndpoint(value = "/visionxListener")
public class  VisionXWebSocket extends Endpoint implements ICreatedListener, IDeletedListener, MessageHandler.Whole<String>
{
    /** the current web-session */
    private Session session;
    
    /** the client Id */
    private Object clientId;
    
    /**
     * Simple echo method to test websockets.
     * 
     * @param message message to send asynchron to client.
     */
    @OnMessage
    public void onMessage(String message)
    {
        // Every text received on this session is logged and sent straight back to the same client
        // without being sent to any other session.
        LoggerFactory.getInstance(VisionXWebSocket.class).info("Received message [", message, "] via websocket with Id [", session.getId(), "]");
        session.getAsyncRemote().sendText(message);
    }

    /**
     * Notifies the client about a new application.
     * 
     * @param appname the name of the new application.
     */
    public void created(String appname)
    {
        try
        {
            // Failures are only logged at debug level, so one broken client connection never stops
            // the application-created event from reaching other listeners.
            sendCommand("X:newApp", appname);
        }
        catch (Exception e)
        {
            LoggerFactory.getInstance(VisionXWebSocket.class).debug("Sending new application to client failed!", e);
        }
    }

    /**
     * Notifies the client about a deleted application.
     * 
     * @param appname the name of the deleted application.
     */
    public void deleted(String appname)
    {
        try
        {
            // Same handling as in created: a failed send is logged and swallowed, never rethrown
            // to the event source.
            sendCommand("X:deleteApp", appname);
        }
        catch (Exception e)
        {
            LoggerFactory.getInstance(VisionXWebSocket.class).debug("Sending delete application to client failed!", e);
        }
    }
    
    /**
     * This method is called when the client connects, e.g. when the browser opens the page with the websocket
     * connection. Register a event-listener for newApplication command and store session and clientId.
     * 
     * @param session {@link Session} of the client.
     * @param config {@link EndpointConfig} not used.
     */
    @OnOpen
    public void onOpen(Session session, EndpointConfig config)
    {
        // The session must be stored before the listeners are registered, because created and
        // deleted send through this field and can fire as soon as registration happens.
        this.session = session;
            
        AppManager.eventCreated().addListener(this);
        AppManager.eventDeleted().addListener(this);
        
        // Only the first value of the clientId request parameter is kept; if the parameter is
        // missing or empty, clientId stays null.
        List<String> lstId = session.getRequestParameterMap().get("clientId");
        
        if (lstId != null && !lstId.isEmpty())
        {
            clientId = lstId.get(0); 
        }
        
        LoggerFactory.getInstance(VisionXWebSocket.class).info("Opened a new websocket with Id [", session.getId(), "] associated to endpoint [", session.getRequestURI().getPath(), "] for clientId [", clientId, "]");
        
        // Registering this instance as a whole-text handler routes incoming strings to onMessage.
        session.addMessageHandler(String.class, this);
    }

    /**
     * This method is called when the connection is closed.
     * 
     * @param session {@link Session} of the current connection
     * @param reason {@link CloseReason} not used.
     */
    @OnClose
    public void onClose(Session session, CloseReason reason)
    {
        // Both listeners are removed here so the application events no longer reach a closed
        // session; onClose is the only place that removes them.
        AppManager.eventCreated().removeListener(this);
        AppManager.eventDeleted().removeListener(this);
        
        LoggerFactory.getInstance(VisionXWebSocket.class).info("Closing the websocket to endpoint [", session.getRequestURI().getPath(), "] for session Id [", session.getId(), "]");
        
        super.onClose(session, reason);
    }

    /**
     * This method is called when an error occurred.
     * 
     * @param session {@link Session} of the current connection.
     * @param throwable {@link Throwable} error occurred.
     */
    @OnError
    public void onError(Session session, Throwable throwable)
    {
        LoggerFactory.getInstance(VisionXWebSocket.class).info("Websocket Error [", throwable.getMessage(), "] occurred on session Id [", session.getId(), "] associated to endpoint [", session.getRequestURI().getPath(), "]");
        
        super.onError(session, throwable);
    }
    
    /**
     * Send an server-command to the client.
     * 
     * @param command the command to send
     * @param arguments the arguments of the command, Must be String-types.
     */
    @SuppressWarnings("resource")
    private void sendCommand(String command, String... arguments) throws Exception
    {
        // The XML is built into memory first so it can be logged and sent as a single text frame.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        
        try
        {
            XmlNode message = new XmlNode("push");
            message.setNode("/command", command);
            
            if (arguments != null)
            {
                for (int i = 0; i < arguments.length; i++)
                {
                    // The argument index goes into the path, so each argument gets its own node
                    // and keeps its order, for example argument(0), argument(1) and so on.
                    message.setNode("/arguments/argument(" + i + ")", arguments[i]);
                }
            }
            
            XmlWorker.writeNode(bout, message);
            
            String vistionXml = bout.toString("utf-8");
            
            LoggerFactory.getInstance(VisionXWebSocket.class).info("Send command ", vistionXml);
            
            // The basic remote sends synchronously, so send errors reach the caller as exceptions,
            // unlike the async echo in onMessage.
            session.getBasicRemote().sendText(vistionXml);
        }
        finally
        {
            CommonUtil.close(bout);
        }
    }

}
