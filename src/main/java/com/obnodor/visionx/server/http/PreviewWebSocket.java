package com.obnodor.visionx.server.http;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.JSONUtil;
import com.obnodor.rad.server.http.rest.MobileMenuCache;
import com.obnodor.rad.server.http.rest.event.type.IPreviewScreenChangedListener;
import com.obnodor.util.OrderedHashtable;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;
import com.obnodor.visionx.server.event.type.IBuiltListener;
import com.obnodor.visionx.server.http.rest.PreviewResourcePhaseController;
import com.obnodor.visionx.server.object.ResourceAccess;

import java.util.Hashtable;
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

import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;

/**
 * WebSocket for Live Updates during the Preview.
 * <br><br>
 * 
 */
@ServerEndpoint(value = "/listener")
@Deprecated
public class PreviewWebSocket extends Endpoint implements IPreviewScreenChangedListener, IBuiltListener, MessageHandler.Whole<String>
{
    /** Holds the current websocket session. */
	private Session session;
    
    /** The id of the client has been associated with this app. */
    private Object clientId;
    
    /** The name of the application. */
    private String appName;

	@OnOpen
    @Override
	public void onOpen(Session session, EndpointConfig config) 
	{
		this.session = session;
		
    	List<String> lstApp = session.getRequestParameterMap().get("appName");
    	
    	if (lstApp != null && !lstApp.isEmpty())
    	{
    		appName = lstApp.get(0);
    	}
    	
    	// A missing "appName" parameter leaves the name null, which makes the check fail and the
    	// connection is refused.
    	if (!Configuration.isApplication(appName))
    	{
    		LoggerFactory.getInstance(PreviewWebSocket.class).error("Application was not found [", appName, "]");
    		
    		// No listeners were registered, so onClose has nothing to remove.
    		appName = null;
    		
    		throw new IllegalArgumentException("Not an application: " + appName);
    	}
    	
    	// Both listeners are registered per application and are removed again in onClose, which
    	// releases this endpoint.
    	MobileMenuCache.eventPreviewScreenChanged(appName).addListener(this);
    	AppManager.getInstance(appName).eventBuilt().addListener(this);
    	
    	
        List<String> list = session.getRequestParameterMap().get("clientId");
        
        if (list != null && !list.isEmpty())
        {
        	clientId = list.get(0);
        }
        
        LoggerFactory.getInstance(PreviewWebSocket.class).info("Opened a new websocket with Id [", session.getId(),"] associated to endpoint [", session.getRequestURI().getPath(), 
    		                                                   "] for application [", appName, "] and clientId [", clientId, "]");
        
        
        // Every text message is handled by this endpoint, which echoes it back to the client.
        session.addMessageHandler(String.class, this);
	} 
	
	@OnClose 
	@Override
	public void onClose(Session wSession, CloseReason closeReason) 
	{
        // If opening failed, the name was reset and no listeners were registered, so nothing is
        // removed.
        if (appName != null)
        {
            AppManager.getInstance(appName).eventBuilt().removeListener(this);
            MobileMenuCache.eventPreviewScreenChanged(appName).removeListener(this);
        }
		
		LoggerFactory.getInstance(PreviewWebSocket.class).info("Closing the websocket to endpoint [", wSession.getRequestURI().getPath(),
    		                                                   "] for session Id [", wSession.getId(), "]");
		
		super.onClose(wSession, closeReason);
	}
	
	@OnError 
	@Override
	public void onError(Session session, Throwable ex) 
	{
		LoggerFactory.getInstance(PreviewWebSocket.class).info("Websocket Error [", ex.getMessage() ,"] occurred on session Id [", session.getId(),
		                                                       "] associated to endpoint [", session.getRequestURI().getPath(), "]");
		
		super.onError(session, ex);
	}
	
	@OnMessage 
	@Override
	public void onMessage(String message) 
	{
		LoggerFactory.getInstance(PreviewWebSocket.class).info("Received message [", message, "] via websocket with Id [", session.getId(),"]");
		
	    session.getAsyncRemote().sendText(message);
	}

    @Override
    public void built(CompiledClass rCompiledClass, Boolean pOpenScreen)
    throws Throwable
    {
        // No reload is sent when the build also opens the screen.
        if (pOpenScreen)
        {
            return;
        }
        
        // A client with the id "debug" always gets a reload; other clients only do when the built
        // class is open as a work screen in their launcher.
        if ("debug".equals(clientId))
        {
            sendReload(rCompiledClass.getClassName());
        }
        else
        {
        	// The reopen ignore option suppresses reloads for normal clients but not for the
        	// "debug" client.
        	if (ResourceAccess.isIgnoreOption(appName, "IGNORE_OPTION_REOPEN"))
        	{
        		return;
        	}
        	
            ILauncher launcher = PreviewResourcePhaseController.getLauncher(clientId);
            
            if (launcher != null)
            {
                IWorkScreen[] screens = ((ProjX)launcher.getApplication()).getOpenWorkScreens(rCompiledClass.getClassName());
                
                if (screens != null && screens.length > 0)
                {
                    sendReload(rCompiledClass.getClassName());
                }
            }
            else
            {
                LoggerFactory.getInstance(PreviewWebSocket.class).info("Dont't push because clientId [", clientId, "] was not found!");
            }
        }
    }
    
	/**
	 * Send failures are only logged at debug level, so a closed socket does not break the event
	 * dispatch.
	 */
	public void previewScreenChanged(String pScreenName)
	{
		try 
		{
			sendPreviewScreen(pScreenName);
		} 
		catch (Exception e) 
		{
			LoggerFactory.getInstance(PreviewWebSocket.class).debug("Sending preview screen to client failed!", e);
		}
	}


    /**
     * Sends a command to client to reload internal frame.
     * 
     * @param pClsName the name of the class
     * 
     * @throws Exception if the message could not be sent
     */
    private void sendReload(String pClsName) throws Exception
    {
        sendCommand("RELOAD", pClsName);
    }
	
    /**
     * Sends a preview screen command where to get the mobile menu.
     * 
     * @param pScreenName the screen name to preview
     * 
     * @throws Exception if the message could not be sent
     */
	private void sendPreviewScreen(String pScreenName) throws Exception
    {
    	sendCommand("PREVIEW_SCREEN", pScreenName);
    }

	
	/**
	 * Send a command with arguments to client.
	 * 
	 * @param pCommand the command
	 * @param pArguments the command arguments
	 * 
	 * @throws Exception if the message could not be sent
	 */
    @SuppressWarnings("unchecked")
	private void sendCommand(String  pCommand, String...pArguments) throws Exception
    {
        // An ordered table keeps "command" before "arguments" in the JSON, e.g.
        // {"command":"RELOAD","arguments":["my.Screen"]}.
        Hashtable<String, Object> hshtMessage = new OrderedHashtable<String, Object>();
        
        hshtMessage.put("command", pCommand);
        hshtMessage.put("arguments", pArguments);
        
        LoggerFactory.getInstance(PreviewWebSocket.class).info("Send command [", pCommand, "] with parameters: ", hshtMessage);
        
        // The message is sent synchronously, unlike the asynchronous echo in onMessage.
        session.getBasicRemote().sendText(JSONUtil.createObjectMapper().writeValueAsString(hshtMessage));
    }
}
