/*
 * Caches open tunnels per application name in a lazily created singleton and creates deployment
 * objects. The provider name from the application's tunnel/provider setting becomes a class in
 * this package by appending Tunnel or Deployment, and that class is instantiated by reflection.
 * Tunnels are handed out wrapped in TunnelHandle, so closing one removes it from the cache; the
 * map methods are synchronized on the singleton.
 */
package com.obnodor.visionx.server.security.tunnel;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.server.AppManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The provider for tunnel.
 * 
 */
public final class TunnelProvider
{
	
	/**
	 * The singleton instance of the provider.
	 */
	private static TunnelProvider instance;

	/**
	 * The opened tunnels.
	 */
	private HashMap<String, TunnelHandle> tunnels;
	
	/**
	 * Constructor.
	 */
	private TunnelProvider()
	{
	}
	
	/**
	 * Singleton instanciation.
	 * 
	 * @return the singleton instance of the provider
	 */
	public static synchronized TunnelProvider getInstance()
	{
		if (instance == null)
		{
			instance = new TunnelProvider();
		}
		
		return instance;
	}
	
	
	/**
	 * Get the provider name of given application.
	 * 
	 * @param pApplicationName the application name
	 * @return the provider name
	 */
	public static String getName(String pApplicationName)
	{
		// Returns null when the name isn't an application or its configuration file can't be read;
		// unlike the AppManager overload, the error is logged, not thrown.
		if (Configuration.isApplication(pApplicationName))
		{
			try
			{
				return XmlWorker.readNode(Configuration.getApplicationZone(pApplicationName).getFile()).getNodeValue("/application/tunnel/provider");
			}
			catch (Exception e)
			{
				LoggerFactory.getInstance(TunnelProvider.class).error(e);
			}
		}
		
		return null;
	}

	/**
	 * Get the provider name of current AppManager.
	 * 
	 * @param pAppManager the AppManager
	 * @return the provider name
	 * @throws Exception if the provider name couldn't be read.
	 */
	public static String getName(AppManager pAppManager) throws Exception
	{
		return pAppManager.getApplicationZone().getProperty("/application/tunnel/provider");
	}

	/**
	 * Opens a ITunnel.
	 * 
	 * @param pApplicationName the name of the application (must be visionx application)
	 * @return the ITunnel
	 * @throws Exception if the ITunnel couldn't be opened.
	 */
	public synchronized ITunnel openTunnel(String pApplicationName) throws Exception
	{
		if (tunnels != null)
		{
			ITunnel tunnel = tunnels.get(pApplicationName);
			if (tunnel != null)
			{
				// An open cached handle is reused, while a closed one is dropped so that a fresh
				// tunnel replaces it.
				if (tunnel.isOpen())
				{
					return tunnel;
				}
				tunnels.remove(pApplicationName);
			}
		}
		
		String providerName = getName(pApplicationName);
		
		if (providerName == null)
		{
			return null;
		}
		else
		{
			// Example: the provider OpenShift resolves to OpenShiftTunnel in this package, which
			// needs a public no-argument constructor for newInstance.
			String className = TunnelProvider.class.getPackage().getName() + "." + providerName + "Tunnel";
	
			try
			{
				// found the provider/application/tunnel/provider in the XML so we find the implementing class
				ITunnel tunnel = (ITunnel)Class.forName(className).newInstance();
	
				TunnelHandle tunnelHandle = new TunnelHandle(tunnel);
				
				// opening through the handle remembers the key for closing
				tunnelHandle.open(pApplicationName);
				
				if (tunnels == null)
				{
					tunnels = new HashMap<String, TunnelHandle>();
				}
				// The handle is cached only after open succeeded, so a failed open leaves nothing
				// in the map; because the method is synchronized, a slow open blocks the
				// provider's other synchronized calls.
				tunnels.put(pApplicationName, tunnelHandle);
				return tunnelHandle;
			}
			catch (Exception e)
			{
				LoggerFactory.getInstance(TunnelProvider.class).error(e);
				throw e;
			}
		}
	}
	
	/**
	 * Creates the IDeployment for the deployment.
	 * 
	 * @param pAppManager the AppManager
	 * @return the IDeployment
	 * @throws Exception if the IDeployment couldn't be opened.
	 */
	public IDeployment createDeployment(AppManager pAppManager) throws Exception
	{
		String providerName = getName(pAppManager);
		
		if (providerName == null)
		{
			return null;
		}
		else
		{
			// Unlike tunnels, each call creates a new deployment object, and it isn't cached.
			String className = TunnelProvider.class.getPackage().getName() + "." + providerName + "Deployment";
	
			try
			{
				// found the provider/application/tunnel/provider in the XML so we find the implementing class
				return (IDeployment)Class.forName(className).newInstance();
			}
			catch (Exception e)
			{
				LoggerFactory.getInstance(TunnelProvider.class).error(e);
				throw e;
			}
		}
	}
	
	/**
	 * Closes all tunnels.
	 */
	public synchronized void closeAllTunnels()
	{
		if (tunnels != null)
		{
			for (Map.Entry<String, TunnelHandle> entry : tunnels.entrySet())
			{
				// The delegate is closed instead of the handle, because the handle's close would
				// call closeTunnel and remove entries from the map while it is being iterated.
				CommonUtil.close(entry.getValue().delegate);
			}
			tunnels = null;
		}
	}
	
	/**
	 * Closes a tunnel.
	 * 
	 * @param pTunnelKey the tunnelKey used to open the tunnel (generally appName)
	 */
	public synchronized void closeTunnel(String pTunnelKey)
	{
		if (tunnels != null)
		{
			TunnelHandle tunnelHandle = tunnels.remove(pTunnelKey);
			if (tunnelHandle != null)
			{
				// Closing the delegate directly avoids the handle's close, which would call back
				// into this method.
				CommonUtil.close(tunnelHandle.delegate);
			}
		}
	}
	
}
