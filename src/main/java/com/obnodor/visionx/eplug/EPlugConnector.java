/*
 * Connects VisionX with the Eclipse plugin in both directions over localhost. A
 * CommunicationServer dispatches incoming requests to the receiver classes, and a
 * CommunicationClient carries outgoing commands through send, which every notifier class calls
 * back into. Outgoing notifications are wrapped in Runnable notifiers and handed to
 * UIComponent.invokeInThread, so callers do not wait for the plugin. start must run before the
 * plugin can reach VisionX; it also pings, and ping records the plugin version and the
 * versionMismatch flag that start reads. As a connection state listener, the connector pings when
 * the server side becomes active and closes the client when it goes inactive.
 */
package com.obnodor.visionx.eplug;

import com.obnodor.util.Version;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.net.CommunicationClient;
import com.obnodor.util.net.CommunicationHandler;
import com.obnodor.util.net.CommunicationServer;
import com.obnodor.util.net.IConnectionStateListener;
import com.obnodor.util.net.IProtocol;
import com.obnodor.util.net.ProtocolException;
import com.obnodor.util.net.ZippedSerializerProtocol;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.type.StringUtil.TextType;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.eplug.receivers.ModeSwitchingReceiver;
import com.obnodor.visionx.eplug.receivers.ReloadReceiver;
import com.obnodor.visionx.eplug.receivers.SelectReceiver;
import com.obnodor.visionx.eplug.receivers.StopReceiver;
import com.obnodor.visionx.eplug.receivers.VersionReceiver;
import com.obnodor.visionx.eplug.receivers.WizardReceiver;

import java.io.IOException;

import jvx.rad.genui.UIComponent;

/**
 * Handles client-server communication between the Eclipse plugin and VisionX.
 * <br>
 * <br>
 * In its <b>server</b> role, it receives commands from the Eclipse plugin and as <b>client</b>, 
 * EPlugConnector sends notifications such as selected elements etc. to the Eclipse plugin.
 *  <br>
 *  Below are the messages sent to the Eclipse plugin
 *  <br>
 *  <br>
 * <table>
 * <thead>
 * <tr>
 * <th>Command</th>
 * <th>Notes</th>
 * </tr>
 * </thead>
 * <tbody>
 * <tr>
 * <td>CHANGED</td>
 * <td>Notifies the Eclipse plugin that the value of a component was changed.</td>
 * </tr>
 * <tr>
 * <td>SELECT</td>
 * <td>Asks the Eclipse plugin to select the given application, work screen or component.</td>
 * </tr>
 * <tr>
 * <td>IMPORTPROJECT</td>
 * <td>Imports the indicated project into Eclipse.
 * </td>
 * </tr>
 * <tr>
 * <td>RELEASECLASSLOADER</td>
 * <td>Releases the class loader of a module.</td>
 * </tr>
 * <tr>
 * <td>PING</td>
 * <td>Checks whether the Eclipse plugin is reachable.</td>
 * </tr>
 * <tr>
 * <td>VERSION</td>
 * <td>Asks for the version of the Eclipse plugin.</td>
 * </tr>
 * </tbody>
 * </table>
 * <br>
 * Here are the commands received from the Eclipse plugin
 * <br>
 * <br>
 * <table>
 * <thead>
 * <tr>
 * <th>Command</th>
 * <th>Notes</th>
 * </tr>
 * </thead>
 * <tbody>
 * <tr>
 * <td>MODE</td>
 * <td>Switches the design mode of the current application.
 * </td>
 * </tr>
 * <tr>
 * <td>RELOAD</td>
 * <td>Applies external changes to the current application.
 * </td>
 * </tr>
 * <tr>
 * <td>SELECT</td>
 * <td>Given the name of an application, a work screen etc., this command selects the desired item.</td>
 * </tr>
 * <tr>
 * <td>STOP</td>
 * <td>Stops the client-server communication between the Eclipse plugin and VisionX.</td>
 * </tr>
 * <tr>
 * <td>VERSION</td>
 * <td>Returns the supported version.</td>
 * </tr>
 * <tr>
 * <td>WIZARD</td>
 * <td>Creates a new work screen.</td>
 * </tr>
 * </tbody>
 * </table>
 * 
 * @see IConnectionStateListener
 */
public class EPlugConnector implements IConnectionStateListener {

	/** the protocol class that will be used for both client and server. */
	private static final Class<? extends IProtocol> protocolClass = ZippedSerializerProtocol.class;

	/** the VisionX instance */
	private VisionX visionX;		
	
	/** the {@link CommunicationClient} used to send requests to the Eclipse plugin. */
	private CommunicationClient client;
	
	/** the version of the eplug */
	private Version ePlugVersion = new Version(0); // version is unknown
	
	/** the minimal version */
	private Version minVersion = Version.parse("3.0");
		
	/** the Logger */
	ILogger log = LoggerFactory.getInstance(getClass());
	
	/** the {@link CommunicationServer} used to receive requests of the Eclipse plugin. */
	private CommunicationServer server;

	/** <code>true</code> whether the version does not match, <code>false</code> otherwise. */
	private boolean versionMismatch;
	
	/**
	 * Constructor.
	 * Create a {@link EPlugConnector} by using a {@link ZippedSerializerProtocol}, a 
	 * {@link CommunicationClient} connecting to localhost, port 1725 (or the system property EPlugPort), 
	 * and a {@link CommunicationServer} listening at localhost, port 1726 (or the system property VisionXPort).
	 * 
	 * @param visionX the instance of VisionX.
	 */
	public EPlugConnector(VisionX visionX) {
		this.visionX = visionX;
		
		//client communication is for communicating with Eclipse Plugin
        client = new CommunicationClient(protocolClass,
        							     "localhost", readPortProperty("EPlugPort", 1725));
        // Limits how long a client call may wait for the plugin, so a silent plugin does not block
        // a notifier thread without bound.
        client.setTimeout(3000);
        
        server = new CommunicationServer(protocolClass, 
				 					     "localhost", readPortProperty("VisionXPort", 1726));
        
        // Each receiver matches exactly one command and returns null for every other request, so
        // the order of registration does not change which receiver answers.
        server.addReceiver(new ModeSwitchingReceiver(this.visionX));
        server.addReceiver(new ReloadReceiver(this.visionX));
        server.addReceiver(new SelectReceiver(this.visionX));        
        server.addReceiver(new StopReceiver(this.visionX));
        server.addReceiver(new VersionReceiver());
        server.addReceiver(new WizardReceiver(this.visionX));

        // Registering as listener makes stateChanged run when the server's connection state
        // changes, which is how an incoming plugin connection triggers a ping back.
        server.addConnectionStateListener(this);
	}
	
	/**
    * {@inheritDoc}
    */
	@Override
	public void stateChanged(CommunicationHandler commHandler) {
		// An active server connection means the plugin has contacted VisionX, so the connection
		// back is opened and the version checked via ping. When the connection turns inactive, the
		// client is closed too, so a later ping reconnects from scratch.
		if (commHandler.isActive()) {
			ping();
		} else {
			if (client.isConnected()) { 
				client.close();
			}
		}
	}
	
	/**
	 * The component value changed. This method can be used from external, the information will be
	 * send to the Eclipse plugin.
	 * 
	 * @param componentId the component id that indentifies the component.
	 * @param newValue the new value.
	 */
	public void changed(String componentId, String newValue) {
		// Runs the send in another thread via UIComponent.invokeInThread, so the caller returns at
		// once and failures only show up in the debug log.
		UIComponent.invokeInThread(new ChangedNotifier(this, componentId, newValue));
	}
	
	/**
	 * The component value changed. This method can be used from external, the information will be
	 * send to the Eclipse plugin.
	 * 
	 * @param componentId the component id that indentifies the component.
	 * @param newValue the new value.
	 * @param viaEditor the additional flag that is sent with the notification.
	 */
	public void changed(String componentId, String newValue, boolean viaEditor) {
		// Same as the two-argument variant, but the CHANGED message carries viaEditor as its
		// fourth element.
		UIComponent.invokeInThread(new ChangedFlagNotifier(this, componentId, newValue, viaEditor));
	}
	
	/**
	 * Gets the Eclipse plugin version.
	 * 
	 * @return the Eclipse plugin version.
	 */
	public Version getEPlugVersion() {
		// Stays Version(0) until a ping receives a non-empty VERSION answer.
		return ePlugVersion;
	}
	
	/**
	 * Returns <code>true</code> if the connection to the client is established or could be established
	 * by a ping, <code>false</code> otherwise
	 * 
	 * @return <code>true</code> if the connection to the client is established, <code>false</code> otherwise
	 */
	public boolean isConnected() {
		// Short-circuits: ping, with its connect and version exchange, only runs when the client
		// is not already connected. A plugin with an incompatible version therefore also yields
		// false.
		return client.isConnected() || ping();
	}	

	/**
	 * Asks the Eclipse plugin to select the given application, work screen and component.
     * 
	 * @param sApplClassName the application class name
	 * @param sWorkScreenClassName the workscreen class name. Can be empty.
	 * @param sTopLeftComponent the name of the component on the workscreen class. Can be empty.
	 * @throws ProtocolException declared for communication errors
	 */
	public void select(String sApplClassName, String sWorkScreenClassName, String sTopLeftComponent) 
													throws ProtocolException {
		// Returns before anything is sent. Communication errors surface in SelectNotifier, which
		// shows them through ExceptionHandler, not in this caller.
		UIComponent.invokeInThread(new SelectNotifier(this, 
										  sApplClassName, sWorkScreenClassName, sTopLeftComponent));
	}
	
	/**
	 * Asks the Eclipse plugin to select the given application, work screen and component.
	 * 
	 * @param sApplClassName the application class name
	 * @param sWorkScreenClassName the workscreen class name. Can be empty.
	 * @param sTopLeftComponent the name of the component on the workscreen class. Can be empty.
	 * @param sMode the select mode
	 * @throws ProtocolException declared for communication errors
	 */
	public void select(String sApplClassName, String sWorkScreenClassName, String sTopLeftComponent,
					   String sMode) throws ProtocolException {
		// Like the three-argument select, but appends sMode as the fifth element of the SELECT
		// message.
		UIComponent.invokeInThread(new SelectWithArgNotifier(this, 
												 sApplClassName, sWorkScreenClassName,
												 sTopLeftComponent, sMode));

	}
	
	/**
	 * Starts the server of this eplugconnector to receive requests of the Eclipse VisionX plugin.
	 * If the server could not be started, tries to stop another instance with the same port.
	 * 
	 * @throws ProtocolException if the Eclipse plugin version is not compatible
	 */
	public void start() throws ProtocolException {
		// If the server cannot start, a STOP is sent to whatever listens on port 1726, and only an
		// OK answer leads to a second start attempt. The result of that retry is not checked.
		if (!startServer() && stopOtherInstance()) {
			startServer();
		}
		
		// versionMismatch is set only after a successful PING and VERSION exchange. An unreachable
		// plugin keeps its prior value, so start finishes quietly, while an outdated one aborts
		// start. Example: a plugin answering 2.5 has major 2 < 3 and causes this exception. By
		// then, ping has already stopped client and server.
		if (!ping() && versionMismatch) {
    		// if ping returned false because version mismatch, we cancel starting
    		// we assume then eplug is running and it is version mismatch    		
			throw new ProtocolException(visionX.translate("Eclipse Plugin (" + ePlugVersion.toString() + ") is not compatible (>= " + 
										minVersion + "). Please update to latest version!"));
    	}
	}
	
	/**
	 * Stops the server and the communication client of the eplug.
	 */
	public void stop() {
		// Also called from ping on a version mismatch and from StopReceiver when another instance
		// requests STOP.
		client.close();
		server.stop();
	}
	
	/**
	 * Pings the client and checks its version.
	 * 
	 * @return <code>true</code> if the version of the client is compatible.
	 */
	protected boolean ping() {
		try {
			// Connects lazily. A refused connection throws and ends in the catch, returning false
			// without touching versionMismatch.
			if (!client.isConnected()) {
				client.connect();
			}
			
			// ping
			send("PING");
			
			// ask client version
			String versionString = send("VERSION");
			// An empty answer keeps the previously known version, so an older value or the initial
			// Version(0) is compared instead.
			if (!StringUtil.isEmpty(versionString)) {
				ePlugVersion = Version.parse(versionString);
			}
			
			versionMismatch = false;
			// Only the major numbers are compared: with minVersion 3.0, a plugin reporting 3.7 or
			// 4.0 passes, while 2.9 or the initial Version(0) fails.
			if (ePlugVersion != null && ePlugVersion.getMajor() >= minVersion.getMajor()) {
				return true;
			} else {
				// On mismatch both client and server are stopped. The flag is set afterwards so
				// that start can report the incompatibility.
				stop();
				versionMismatch = true;
			}
		} catch (Exception e) {
			// Any failure, including a version string that cannot be parsed, counts as an
			// unreachable plugin.
			log.debug(e);
		}
		
		return false;
	}	
	
	/**
	 * Imports the indicated project to Eclipse.
	 * 
	 * @param sProj the project name
	 * @throws ProtocolException declared for communication errors
	 */
	public void importProject(String sProj) throws ProtocolException {
		// Asynchronous like the other notifiers. ImportProjectNotifier shows a failed send to the
		// user through ExceptionHandler.
		UIComponent.invokeInThread(new ImportProjectNotifier(this, sProj));
	}
		
	/**
	 * Asks the Eclipse plugin to release the class loader of the given module.
	 * 
	 * @param sModuleClassName the class name of the module to release
	 * @param blocking if <code>true</code> runs till the releasing has been finished, 
	 * 		  <code>false</code> runs in another thread.
	 * @throws ProtocolException declared for communication errors
	 */
	public void releaseClassLoader(String sModuleClassName, boolean blocking) 
													throws ProtocolException {
		Runnable releaser = new ReleaseClassLoaderNotifier(this, sModuleClassName);
		
		// In blocking mode the notifier runs in the calling thread, so the caller waits for the
		// plugin's answer or for the ExceptionHandler dialog.
		if (blocking) {
			releaser.run();
		} else {
			UIComponent.invokeInThread(releaser);
		}
	}
	
	/**
	 * Send any object to the client.
	 * 
	 * @param <T> the type of the result
	 * @param obj the object to send
	 * @return the response of the client
	 * @throws ProtocolException if the plugin is not available
	 */
	@SuppressWarnings("unchecked")
	protected <T> T send(Object obj) throws ProtocolException {
		// isConnected may itself connect and ping, so the first send of a session can be preceded
		// by a PING and VERSION exchange.
		if (isConnected()) {
			try {
				return (T)client.send(obj);
			} catch (ProtocolException pe) {
				client.close();
				
				try {
					client.connect();
					return (T)client.send(obj);
				} catch (Exception ex) {
					client.close();
					log.debug(ex);
				}
				
				log.debug(pe);
				throw new ProtocolException(visionX.translate("Eclipse Plugin is not available!"));
			}
		}

		// Reached when no connection exists and ping could not establish one.
		throw new ProtocolException(visionX.translate("Eclipse Plugin is not available!"));
	}

	/**
	 * Reads the property, if not set it will use the given default port.
	 * 
	 * @param sName the property name
	 * @param iDefaultPort the default port value, if prop value is empty.
	 * @return the port
	 */
	private static int readPortProperty(String sName, int iDefaultPort) {
		// A missing property (parseInt of null) or non-numeric text falls back to the default.
		// Because Throwable is caught, every failure ends with iDefaultPort.
		try {
			return Integer.parseInt(System.getProperty(sName));
		} catch (Throwable th) { };
		
		return iDefaultPort;
	}

	/**
	 * Converts the given name to a class name with letters and digits only and an upper case first character.
	 * 
	 * @param sName the name to correct
	 * @return the corrected class name
	 */
	final String toClassName(String sName) {
		// Used for the name element of CHANGED, SELECT and RELEASECLASSLOADER messages, so all
		// three send names in the same normalized form.
		return StringUtil.firstCharUpper(StringUtil.convertToName(
								StringUtil.getText(sName, TextType.LettersDigits)));
	}
	
	//#########################################################################
	// Internal
	//#########################################################################
	
	/**
	 * Starts the server.
	 * 
	 * @return <code>true</code> if the server was started, <code>false</code> otherwise
	 * @throws ProtocolException declared for communication errors
	 */
	private boolean startServer() throws ProtocolException {
		try {
			// Only an IOException counts as failure to start and makes start try to stop another
			// instance. Other exceptions propagate to the caller of start.
			server.start();
			return true; 
		} catch (IOException e) {
			log.debug(e);
		}
		
		return false;
	}
	
	/**
	 * Stops another VisionX instance with the same port to enable eplug connection.
	 * 
	 * @return <code>true</code> if the other instance was stopped, <code>false</code> otherwise
	 */
	private boolean stopOtherInstance() {
		// A separate short-lived client aimed at port 1726, where the StopReceiver of another
		// instance answers STOP with OK.
		CommunicationClient cc = new CommunicationClient(protocolClass,
												   		 "localhost", 1726);
		try {
			cc.connect();
			
			// Any other answer, or a failed connect, means the other instance was not stopped and
			// start does not retry.
			return "OK".equals(cc.send("STOP"));
		} catch (Exception e) {
			log.debug(e);
		} finally {
			// Closes the temporary connection in every path, but only if it was actually opened.
			if (cc.isConnected()) {
				cc.close();
			}
		}
		
		return false;
	}
	
}	// EPlugConnector
