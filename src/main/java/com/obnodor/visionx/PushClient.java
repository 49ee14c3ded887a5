/*
 * Listens on a websocket for XML push messages and reloads the application list when an
 * application is added or deleted elsewhere. The constructor builds the socket URI from the
 * launcher's server base and registers for the after-login event. After login, the "applications"
 * data book's before-delete event is hooked, so each local delete leaves a short-lived
 * "delete:"-keyed marker in ObjectCache. A delete push that finds its marker is skipped, so only
 * foreign deletions reload. Reloads are queued on the UI thread, and abnormal remote closes start
 * a single reconnect thread.
 */
package com.obnodor.visionx;

import com.obnodor.util.ObjectCache;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.wizard.WizardManager;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.application.genui.event.type.application.IAfterLoginApplicationListener;
import jvx.rad.genui.UIComponent;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.IDataBookListener;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The {@link PushClient} receives VisionX push messages via websocket and reloads the applications if an application was
 * added or deleted. Deletions done by this client itself are ignored.
 * 
 * @see IAfterLoginApplicationListener
 */
public class PushClient extends WebSocketClient implements Closeable, IAfterLoginApplicationListener, IDataBookListener
{

	VisionX visionX;

	Thread pushThread;

	/**
	 * Creates a new {@link PushClient}.
	 * 
	 * @param pVisionX the {@link VisionX} instance
	 * @throws Exception if the server URI can't be created
	 */
	public PushClient(VisionX pVisionX) throws Exception
	{
		super(createServerUri(pVisionX));
		visionX = pVisionX;
		visionX.eventAfterLogin().addListener(this);
	}

	/**
	 * Creates the websocket URI from the server base of the launcher.
	 * 
	 * @param pVisionX the {@link VisionX} instance
	 * @return the websocket URI
	 * @throws URISyntaxException if the URI is invalid
	 */
	private static URI createServerUri(VisionX pVisionX) throws URISyntaxException
	{
		if (Boolean.getBoolean("visionx.run.clientOnly"))
		{
			String serverbase = pVisionX.getLauncher().getParameter("Application.serverbase").replace("http://", "ws://").replace("https://", "wss://");
			return new URI(serverbase + "/visionxListener");
		}
		else
		{
			throw new RuntimeException("Push not available if VisionX runs full!");
		}
	}

	@Override
	public void onOpen(ServerHandshake pHandshakedata)
	{
		visionX.debug("Opened VisionX websocket");
	}

	@Override
	public void onClose(int pCode, String pReason, boolean pRemote)
	{
		visionX.debug("Closed VisionX webscoket with exit code ", pCode, " additional info: ", pReason);
		// Closes started locally or ended with the normal code never trigger a reconnect.
		if (pRemote && pCode != CloseFrame.NORMAL)
		{
			startReconnect();
		}
	}

	@Override
	public void onMessage(String pMessage)
	{
		visionX.debug("Received VisionX websocket message: " + pMessage);

		if (pMessage != null)
		{
			ByteArrayInputStream inputStream = null;
			try
			{
				inputStream = new ByteArrayInputStream(pMessage.getBytes("utf-8"));
				XmlNode xmlNode = XmlWorker.readNode(inputStream);
				String command = xmlNode.getNodeValue("push/command");
				if ("X:newApp".equals(command))
				{
					reloadApplications();
				}
				else if ("X:deleteApp".equals(command))
				{
					String applicationName = xmlNode.getNodeValue("/push/arguments/argument(0)");
					// The key matches the one written in dataBookChanged, so a deletion made here
					// within the marker's lifetime is not reloaded twice.
					if (ObjectCache.get("delete:" + applicationName) == null)
					{
						reloadApplications();
					}
				}
			}
			catch (Throwable e)
			{
				// Parse and reload errors are only logged, so a bad message never reaches the
				// socket's own error handling.
				visionX.error(e);
			}
			finally
			{
				CommonUtil.close(inputStream);
			}
		}
	}

	@Override
	public void onMessage(ByteBuffer pMessage)
	{
		visionX.debug("Received VisionX websocket ByteBuffer", pMessage);

	}

	@Override
	public void onError(Exception pEx)
	{
		visionX.error("VisionX websocket error", pEx);

	}

	@Override
	public void dataBookChanged(DataBookEvent pEvent) throws Throwable
	{
		// The ID is read from the original row because this runs before the row is deleted.
		ObjectCache.put("delete:" + pEvent.getOriginalDataRow().getValueAsString("ID"), Boolean.TRUE, 5 * 1000);
	}

	@Override
	public void afterLogin(RemoteApplication pApplication) throws Throwable
	{
		WizardManager wizardManager = visionX.getWizardManager();
		if (wizardManager != null)
		{
			wizardManager.getDataBook("applications").eventBeforeDeleted().addListener(this, 0);
		}
	}

	private void reloadApplications()
	{
		// Websocket callbacks run off the UI thread, so the reload is handed to invokeLater.
		UIComponent.invokeLater(new ReloadTask(this));
	}

	private void startReconnect()
	{
		// Guards against starting a second reconnect thread while one is still running.
		if (ThreadHandler.isStopped(pushThread))
		{
			pushThread = ThreadHandler.start(new ReconnectTask(this));
		}
	}
}
