/*
 * Supplies proxy credentials from the http./https. system properties, read at the moment each
 * request is made.
 */
package com.obnodor.visionx.server.object;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * The {@link ProxyAuthenticator} answers the authentication requests of the http(s) proxy with the
 * proxy user and password of the system properties (<code>http.proxyUser</code>,
 * <code>https.proxyUser</code>, ...), that the deployment sets while it runs.
 */
final class ProxyAuthenticator extends Authenticator
{
	/**
	 * Creates a new {@link ProxyAuthenticator}.
	 */
	ProxyAuthenticator()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		// Requests from a target server, not a proxy, get null, so the proxy credentials are never
		// sent to servers.
		if (getRequestorType() != RequestorType.PROXY)
		{
			return null;
		}
		
		String sProtocol = getRequestingProtocol();
		// Any protocol starting with "https", ignoring case, uses the https. properties;
		// everything else, including a null protocol, uses http.
		String sPrefix = sProtocol != null && sProtocol.toLowerCase().startsWith("https") ? "https." : "http.";
		
		String sUser = System.getProperty(sPrefix + "proxyUser");
		String sPassword = System.getProperty(sPrefix + "proxyPassword");
		
		// Without a user property no credentials are offered.
		if (sUser == null)
		{
			return null;
		}
		
		// A missing password becomes an empty char array.
		return new PasswordAuthentication(sUser, sPassword == null ? new char[0] : sPassword.toCharArray());
	}
	
}	// ProxyAuthenticator
