package com.obnodor.visionx.server;

import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.util.Execute;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.ExceptionUtil;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;
import com.obnodor.visionx.server.object.LicenseAccess;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Sends commands to the server.
 */
public final class ServerConnector
{

	/** A Command to be send to the server. Exit command. */
	public static final String CMD_EXIT = "EXIT";
	
	/** A Command to be send to the server. Release app manager command. */
	public static final String CMD_RELEASE_APPMANAGER = "RAM";
	
	/** A Command to be send to the server. Destroy app manager command. */
	public static final String CMD_DESTROY_APPMANAGER = "DYAM";
	
	/** A Command to be send to the server. Delete app manager command. */
	public static final String CMD_DELETE_APPMANAGER = "DAM";

	/** A Command to be send to the server. Delete app command. */
	public static final String CMD_DELETE_APP = "DAPP";
	
	/** A Command to be send to the server. New app command. */
	public static final String CMD_NEW_APP = "NAPP";
	
	/** A Command to be send to the server. Release security manager command. */
	public static final String CMD_RELEASE_SECURITYMANAGER = "RSMAN";
	
	/** A Command to be send to the server. Remove security manager command. */
	public static final String CMD_REMOVE_SECURITYMANAGER = "RMSMAN";
	
	/** A Command to be send to the server. Close connections command. */
	public static final String CMD_CLOSE_CONNECTIONS = "CLCON";
	
	/** A Command to be send to the server. Clear image cache command. */
	public static final String CMD_CLEAR_IMAGECACHE = "CLIMG";
	
	/** A Command to be send to the server. Release VisionX library command. */
	public static final String CMD_RELEASE_VXLIB = "RELVXL";
	
	/** A Command to be send to the server. Mobile preview screen command. */
	public static final String CMD_PREVIEW_SCREEN = "MPVSC";
	
	/** A Command to be send to the server. Mobile resource changed command. */
	public static final String CMD_RESOURCE_CHANGED = "MRCH";
	
	/** A Command to be send to the server. Built event command. */
	public static final String CMD_BUILT_EVENT = "BEV";
	
	/** A Command to be send to the server. License changed command. */
	public static final String CMD_LICENSE_CHANGED = "LCHGD";
	
	/** A Command to be send to the server. Delete help search index command. */
	public static final String CMD_DELETE_HELPINDEX = "DELHIDX";
	
	/** A Command to be send to the server. Clears the cache of the messages provider. */
	public static final String CMD_CLEAR_SYSMESSAGES = "CLSMSG";

	/** A Command to be send to the server. Initializes a single app. */
	public static final String CMD_INIT_APP = "CINAPP";
	
	/** A Command to be send to the server. Reloads the Vaadin UI CSS. */
	public static final String CMD_RELOAD_VAADINUI_CSS = "CREVUICSS";
	
	/** A Command to be send to the server. */
	public static final String CMD_RELOAD_VAADINUI = "CRELVUI";
	
	/** A Command to be send to the server. */
	public static final String CMD_RELOAD_MOBILEUI = "CRELMUI";

	/** A Command to be send to the server. */
	public static final String CMD_RELOAD_REACTUI_CSS = "CRELRUICSS";
	
	/** A Command to be send to the server. */
	public static final String CMD_RELOAD_MOBILEMENU = "CRELMOMEN";
	
	/** A Command to be send to the server. Floating license valid. */
	public static final String CMD_FLOATINGLICENSE_VALID = "FLVAL";

	/** A Command to be send to the server. Ignore libs. */
	public static final String CMD_IGNORE_LIBS = "CILIBS";

	/** A Command to be send to the server. Ignore option. */
	public static final String CMD_IGNORE_OPTION = "CIOPT";

	/** A Command to be send to the server. Log level. */
	public static final String CMD_LOG_LEVEL = "CLGVL";

	/** A Command to clean metadata caches. */
	public static final String CMD_CLEAR_METADATA = "CMDAT";

	/** The connection to the server. */
	private static Execute execute;
	
	/** The serializer. */
	private static UniversalSerializer serializer;
	
	/**
	 * Keeps track of recently sent commands (e.g. BEV) with the time they were sent.
	 */
	private static HashMap<String, Long> commandTimes = new HashMap<String, Long>();
	
	/**
	 * Constructs a new <code>ServerConnector</code> instance.
	 */
	private ServerConnector()
	{
	}
	
	/**
	 * Sets the execute instance that provides the connection to the server.
	 * 
	 * @param pExecute the connection to the server
	 */
	public synchronized static void setExecute(Execute pExecute)
	{
		// Setting null disconnects; every send method then does nothing.
		execute = pExecute;
	}

	/**
	 * Gets the execute instance that provides the connection to the server.
	 * 
	 * @return the connection to the server
	 */
	public synchronized static Execute getExcecute()
	{
		return execute;
	}
	
	/**
	 * Returns whether a connection to the server is established.
	 * 
	 * @return true if a connection is established, else false
	 */
	public static boolean isConnected()
	{
		// Not synchronized, unlike the getter and setter, so another thread may see a slightly
		// stale value.
		return execute != null;
	}
	
	/**
	 * Sends a command to the server to release the security manager.
	 */
	public static void sendReleaseSecurityManager()
	{
		sendReleaseSecurityManager(null);
	}
	
	/**
	 * Sends a command to the server to release the security manager.
	 * 
	 * @param pAppName the application name
	 */
	public static void sendReleaseSecurityManager(String pAppName)
	{
		Hashtable<String, Object> hashtable = null;

		// Without an application name no parameter table is sent at all, rather than an entry
		// holding null. The same rule applies when clearing metadata.
		if (pAppName != null)
		{
			hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
		}
		
		sendCommand(CMD_RELEASE_SECURITYMANAGER, hashtable, true);
	}
	
	/**
	 * Sends a command to the server to remove the security manager of an application.
	 * 
	 * @param pAppName the application name
	 */
	public static void sendRemoveSecurityManager(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			// Hashtable rejects null values, so a null application name throws
			// NullPointerException here. This applies to every send method that puts "APP"
			// unconditionally.
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_REMOVE_SECURITYMANAGER, hashtable, true);
		}
	}
	
	/**
	 * Sends a command to the server to close connections for an application.
	 * 
	 * @param pAppName the application name
	 */
	public static void sendCloseConnections(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_CLOSE_CONNECTIONS, hashtable, true);
		}
	}

	/**
	 * Sends a command to the server to release an app manager.
	 * 
	 * @param pAppName the application name
	 */
	public static void sendReleaseAppManager(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_RELEASE_APPMANAGER, hashtable, true);
		}
	}
	
	/**
	 * Sends a command to the server to destroy the app manager, without further parameters to
	 * define which app manager.
	 */
	public static void sendDestroyAppManager()
	{
		if (execute != null)
		{
			sendCommand(CMD_DESTROY_APPMANAGER, null, true);
		}
	}
	
	/**
	 * Sends a command to the server to delete an app manager.
	 * 
	 * @param pAppName the application name
	 */
	public static void sendDeleteAppManager(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_DELETE_APPMANAGER, hashtable, true);
		}
	}
	
	/**
	 * Sends a command to the server to delete an app.
	 * 
	 * @param pAppName the application name
	 */
	public static void sendDeleteApplication(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_DELETE_APP, hashtable, true);
		}
	}
	
	/**
	 * Sends a command to the server about a new application.
	 * 
	 * @param pAppName the application name
	 */
	public static void sendNewApplication(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_NEW_APP, hashtable, true);
		}
	}
	
	/**
	 * Sends a command to the server to initialize an application.
	 * 
	 * @param pAppName the application name
	 */
	public static void sendInitApplication(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_INIT_APP, hashtable, true);
		}
	}
	
	/**
	 * Sends the exit command to the server.
	 */
	public static void sendExit()
	{
		// Exit does not wait for "OK", since the server may stop before answering.
		sendCommand(CMD_EXIT, null, false);
	}
	
	/**
	 * Sends a command to the server to clean up the cached images for a given mapping.
	 * If no mapping is given, an empty mapping is sent.
	 * 
	 * @param pMapping the directory of which all cached images are cleaned up
	 */
	public static void sendClearImageCache(String pMapping)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			// A null mapping is sent as an empty string, because Hashtable cannot hold null.
			hashtable.put("MAPPING", CommonUtil.nvl(pMapping, ""));
			
			sendCommand(CMD_CLEAR_IMAGECACHE, hashtable, false);
		}
	}
	
	/**
	 * Sends a Command to the server to release a VisionX library file.
	 * 
	 * @param pFile the File to release
	 */
	public static void sendReleaseVisionXLibrary(File pFile)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			// pFile must not be null; its absolute path is sent so the server resolves it
			// independently of its own working directory.
			hashtable.put("FILE", pFile.getAbsolutePath());
			
			sendCommand(CMD_RELEASE_VXLIB, hashtable, true); 
		}
	}
	
	/**
	 * Sends a Command to the server to set the preview screen for an app.
	 * 
	 * @param pAppName the application name
	 * @param pScreenName the name of the screen to start (null = use default screen)
	 */
	public static void sendSetMobilePreviewScreen(String pAppName, String pScreenName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			// A null screen name becomes an empty string, which stands for the default screen.
			hashtable.put("SCREEN", CommonUtil.nvl(pScreenName, ""));
			
			sendCommand(CMD_PREVIEW_SCREEN, hashtable, false); 
		}
	}

	/**
	 * Sends a Command to the server to tell that the mobile resources have changed.
	 * 
	 * @param pAppName the application name
	 */
	public static void sendMobileResourceChanged(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_RESOURCE_CHANGED, hashtable, false); 
		}
	}
	
	/**
	 * Sends a command to clean metadata caches.
	 * 
	 * @param pAppName the application name
	 */
	public static void sendClearMetaData(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = null;
			
			if (pAppName != null)
			{
				hashtable = new Hashtable<String, Object>();
				hashtable.put("APP", pAppName);
			}
			
			sendCommand(CMD_CLEAR_METADATA, hashtable, false); 
		}
	}
	
	/**
	 * Checks whether the given command has been sent recently. Entries older than one second
	 * are removed.
	 * 
	 * @param pCommand The command to be checked
	 * @return true if the command has been sent recently
	 */
	private static boolean hasRecentCommand(String pCommand)
	{
		// Entries are kept for one second; e.g. at time 5000 ms anything stamped before 4000 ms is
		// treated as old and removed.
		long waitTime = System.currentTimeMillis() - 1000;
		boolean hasCommand = false;
		HashMap<String, Long> exists = commandTimes;
		
		synchronized (commandTimes)
		{
			// The map is copied under the lock so it can be iterated while other threads add or
			// remove entries; removals are then done on the live map one at a time.
			exists = new HashMap<String, Long>(commandTimes);
		}
		
		for (Entry<String, Long> e : exists.entrySet())
		{
			if (e.getValue() < waitTime)
			{
				synchronized (commandTimes)
				{
					commandTimes.remove(e.getKey());
				}
			}
			else if (pCommand != null && pCommand.equals(e.getKey()))
			{
				// Only entries younger than one second count as recent, so an expired entry is
				// never reported.
				hasCommand = true;
			}
		}
		
		return hasCommand;
	}
	
	/**
	 * Marks that the given command has been sent just now.
	 * 
	 * @param pCommand The command to be marked.
	 */
	private static void markCommandSent(String pCommand)
	{
		// Called with null only to purge expired entries before adding, so the map does not keep
		// growing.
		hasRecentCommand(null);
		
		synchronized (commandTimes)
		{
			commandTimes.put(pCommand, System.currentTimeMillis());
		}
	}
	
	/**
	 * Sends a built event for a given compiled class to the server.
	 * 
	 * @param pAppName the name of the application that is rebuild
	 * @param pCompiledClass the compiled class that has been rebuild
	 * @param pHasError true if the built operation caused an error, else false
	 */
	public static void sendBuiltEvent(String pAppName, CompiledClass pCompiledClass, boolean pHasError)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			hashtable.put("PATH", pCompiledClass.getAbsolutePath());
			hashtable.put("CLASS", pCompiledClass.getClassName());
			hashtable.put("HAS_ERROR", pHasError);
			
			// The class name, not the command, is recorded, so sendBuiltEventIfNecessary can
			// suppress a second event for the same class within one second.
			markCommandSent(pCompiledClass.getClassName());
			sendCommand(CMD_BUILT_EVENT, hashtable, false);
		}
	}
	
	/**
	 * Sends a built event for a given class to the server if no built event for the same
	 * class has been sent recently.
	 * 
	 * @param pAppName the name of the application that is rebuild
	 * @param pClassName the name of the class that has been rebuild
	 */
	public static void sendBuiltEventIfNecessary(String pAppName, String pClassName)
	{
		// Events sent through this method are not recorded, so repeated calls here are not
		// suppressed by each other.
		if (execute != null && !hasRecentCommand(pClassName))
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			hashtable.put("CLASS", pClassName);
			hashtable.put("HAS_ERROR", false);
			
			sendCommand(CMD_BUILT_EVENT, hashtable, false);
		}
	}
	
	/**
	 * Send a command to the server that the license of the running apps has changed.
	 */
	public static void sendLicenseChanged()
	{
		sendCommand(CMD_LICENSE_CHANGED, null, false);
	}

	/**
	 * Sends a command to the server to delete the help search index for an application.
	 * 
	 * @param pAppName the name the application for which to delete the help search index
	 */
	public static void sendDeleteHelpSearchIndex(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_DELETE_HELPINDEX, hashtable, false);
		}
	}
	
	/**
	 * Sends a command to the server to clear the cache of a message provider for an application.
	 * 
	 * @param pAppName the name the application for which the cache is cleared
	 */
	public static void sendClearMessagesProviderCache(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_CLEAR_SYSMESSAGES, hashtable, false);
		}
	}
	
	/**
	 * Send a command to the server to reload the Vaadin UI CSS.
	 * 
	 * @param pAppName the name of the application for which the CSS is reloaded
	 */
	public static void sendReloadVaadinUICss(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_RELOAD_VAADINUI_CSS, hashtable, false);
		}
	}
	
	/**
	 * Send a command to the server to reload the Vaadin UI.
	 * 
	 * @param pAppName the name of the application for which the UI is reloaded
	 */
	public static void sendReloadVaadinUI(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_RELOAD_VAADINUI, hashtable, false);
		}
	}
	
	/**
	 * Send a command to the server to reload the mobile UI.
	 * 
	 * @param pAppName the name of the application for which the UI is reloaded
	 */
	public static void sendReloadMobileUI(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_RELOAD_MOBILEUI, hashtable, false);
		}
	}

	/**
	 * Send a command to the server to reload the React UI CSS.
	 * 
	 * @param pAppName the name of the application for which the CSS is reloaded
	 */
	public static void sendReloadReactUICss(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_RELOAD_REACTUI_CSS, hashtable, false);
		}
	}
	
	/**
	 * Send a command to the server to reload the menu for the mobile UI.
	 * 
	 * @param pAppName the name of the application for which the menu is reloaded
	 */
	public static void sendReloadMobileMenu(String pAppName)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			sendCommand(CMD_RELOAD_MOBILEMENU, hashtable, false);
		}
	}
	
	/**
	 * Sends a command to the server that the floating license has become valid.
	 */
	public static void sendFloatingLicenseValid()
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("IDENT", LicenseAccess.getInstance().getIdentifier());
			
			sendCommand(CMD_FLOATINGLICENSE_VALID, hashtable, false);
		}
	}

	/**
	 * Sends a command to the server with libs which should be ignored for an application.
	 * 
	 * @param pAppName the name of the application for which the option applies
	 * @param pLibsToIgnore the library list
	 */
	public static void sendIgnoreLibs(String pAppName, List<String> pLibsToIgnore)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			
			if (pLibsToIgnore != null)
			{
				// A null list is left out rather than stored, because Hashtable rejects null
				// values.
				hashtable.put("LIBS", pLibsToIgnore);
			}
			
			sendCommand(CMD_IGNORE_LIBS, hashtable, true);
		}
	}
	
	/**
	 * Sends a command to the server to set an option to ignore for this application.
	 * 
	 * @param pAppName the name of the application for which the option applies
	 * @param pOption the name of the option
	 * @param pIgnore <code>true</code> if the option should be ignored, <code>false</code> otherwise
	 */
	public static void sendIgnoreOption(String pAppName, String pOption, boolean pIgnore)
	{
		if (execute != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("APP", pAppName);
			hashtable.put("OPTION", pOption);
			// The flag is sent as the text "true" or "false", not as a Boolean.
			hashtable.put("IGNORE", Boolean.toString(pIgnore));
			
			sendCommand(CMD_IGNORE_OPTION, hashtable, true);
		}
	}

	/**
	 * Sends a command to set the log level for the server.
	 * 
	 * @param pLogLevel the log level for each application
	 */
	public static void sendLogLevel(Map<String, LogLevel> pLogLevel)
	{
		// A null map sends nothing; Hashtable could not hold it.
		if (execute != null && pLogLevel != null)
		{
			Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
			hashtable.put("LOGLEVEL", pLogLevel);
			
			sendCommand(CMD_LOG_LEVEL, hashtable, false);
		}
	}

	
	/**
	 * Sends a command to the server.
	 * 
	 * @param pCommand the command string
	 * @param pParameters the parameters
	 * @param pWait "true" means wait until the server sends "OK" back
	 */
	private static synchronized void sendCommand(String pCommand, Hashtable<String, Object> pParameters, boolean pWait)
	{
		// Every command is dropped silently while no connection is set or the command is null, so
		// callers get no error for a missing server.
		if (execute != null && pCommand != null)
		{
			 
			// The serializer is created lazily and reused; this method is synchronized, so only
			// one thread creates and uses it at a time.
			if (serializer == null)
			{
				 serializer = new UniversalSerializer();
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			try
			{
				// The command string is written before the parameters; the receiving side reads
				// them in this order. A null parameter table is written as is.
				serializer.write(dos, pCommand);
				serializer.write(dos, pParameters);
				
				// Closing flushes the data stream into the byte buffer, so toByteArray sees the
				// whole message.
				dos.close();
				
				// Output left over from earlier commands is cleared first, so an old "OK" cannot
				// end the wait for this command.
				execute.clearOutput();
				execute.send(baos.toByteArray());
			
				if (pWait)
				{
					// wait a maximum of 200ms (check every 5ms for "OK")
					int i = 0;
					// The loop polls up to 40 times with 5 ms sleeps, about 200 ms in total. Each
					// poll clears the output, so an "OK" must arrive whole within one read to be
					// seen.
					while (!"OK".equals(execute.getAndClearOutput().trim()) && i < 40)
					{
						i++;
						Thread.sleep(5);
					}
					
					// A counter of 40 means no "OK" arrived in time. This is only reported and the
					// caller continues. An "OK" seen on the last poll also leaves the counter
					// below 40.
					if (i == 40)
					{
						System.err.println("Command execution delayed: " + pCommand);
					}
				}			
			}
			catch (Exception exc)
			{
				// Serialization, send and interrupt failures are printed and not rethrown, so
				// sending never fails for the caller.
				System.err.println(ExceptionUtil.dump(exc, true));
			}
			finally 
			{
				try 
				{
					// The stream was already closed on success; this second close covers the
					// exception path and any error from it is ignored.
					dos.close();
				} 
				catch (Exception e)
				{
					// potential exception on close dos is ignored
				}
			}
		}
	}
	
}	// ServerConnector
