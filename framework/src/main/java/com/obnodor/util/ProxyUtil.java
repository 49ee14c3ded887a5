/*
 * Finds the proxy that the platform's default ProxySelector picks for a URL, with use of the
 * operating system's proxy settings switched on if nothing has set it yet. Direct connections are
 * reported as null.
 */
package com.obnodor.util;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * Proxy helpers.
 */
public final class ProxyUtil
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private ProxyUtil()
	{
	}
	
	/**
	 * Gets the proxy that the system (the default proxy selector, with system proxies enabled) uses for a URL.
	 * 
	 * @param pURL the URL
	 * @return the proxy, or <code>null</code> for a direct connection
	 * @throws Exception if the URL is invalid
	 */
	public static Proxy getSystemProxy(String pURL) throws Exception
	{
		String sOld = System.getProperty("java.net.useSystemProxies");
		
		if (sOld == null)
		{
			// The property is set only when it is unset, and it stays set after the call, which
			// affects the whole JVM.
			System.setProperty("java.net.useSystemProxies", "true");
		}
		
		ProxySelector selector = ProxySelector.getDefault();
		
		if (selector == null)
		{
			return null;
		}
		
		// An invalid URL makes the URI constructor throw URISyntaxException.
		List<Proxy> proxies = selector.select(new URI(pURL));
		
		if (proxies != null)
		{
			for (Proxy proxy : proxies)
			{
				// The first non-direct proxy in the selector's list wins. An empty list, or one
				// with only DIRECT entries, ends in null.
				if (proxy.type() != Proxy.Type.DIRECT)
				{
					return proxy;
				}
			}
		}
		
		return null;
	}
	
}	// ProxyUtil
