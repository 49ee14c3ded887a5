/*
 * Base class for the security managers. A static factory creates the manager class named in the
 * application's configuration by reflection. A static helper turns passwords into their stored
 * form, either a lower case hex message digest or the plain text. Another helper checks the
 * requested new password of a password change. Subclasses call these helpers; the logout and
 * release hooks do nothing here, because this class holds no per-user or shared state.
 */
package com.obnodor.rad.server.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import com.obnodor.rad.server.config.Configuration;

import jvx.rad.remote.IConnectionConstants;
import jvx.rad.server.IConfiguration;
import jvx.rad.server.ISession;

/**
 * The <code>AbstractSecurityManager</code> is the base of the security managers. The security
 * manager of an application is the class named by <code>/application/securitymanager/class</code>
 * of its config.xml.
 */
public abstract class AbstractSecurityManager extends AbstractSecurity implements ISecurityManager
{
	/**
	 * Creates the security manager of an application.
	 * 
	 * @param pApplicationName the application name
	 * @return the new security manager
	 * @throws Exception if none is configured or it can not be created
	 */
	public static ISecurityManager createSecurityManager(String pApplicationName) throws Exception
	{
		IConfiguration config = Configuration.getApplicationZone(pApplicationName).getConfig();
		
		String sClass = config.getProperty("/application/securitymanager/class");
		
		// A missing or blank class name fails with a SecurityException rather than a reflection
		// error, and the name is trimmed before loading, so whitespace around it in the
		// configuration does no harm.
		if (sClass == null || sClass.trim().length() == 0)
		{
			throw new SecurityException("No security manager configured for application '" + pApplicationName + "'!");
		}
		
		// The context class loader is tried first so that classes of the application can be found;
		// this class's own loader is only the fallback for a thread without one.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		
		if (loader == null)
		{
			loader = AbstractSecurityManager.class.getClassLoader();
		}
		
		// The class needs a public no-argument constructor, and it is initialized as it is loaded.
		Object manager = Class.forName(sClass.trim(), true, loader).getConstructor().newInstance();
		
		if (!(manager instanceof ISecurityManager))
		{
			throw new SecurityException("'" + sClass + "' is no security manager!");
		}
		
		return (ISecurityManager)manager;
	}
	
	/**
	 * Encrypts a password as the application stores it: with the message digest of
	 * <code>/application/securitymanager/passwordalgorithm</code> (e.g. <code>SHA-256</code>), as
	 * lower case hex. Without an algorithm, or with <code>PLAIN</code>, the password is kept.
	 * 
	 * @param pConfig the application configuration
	 * @param pPassword the password
	 * @return the encrypted password
	 * @throws Exception if the algorithm is unknown
	 */
	public static String getEncryptedPassword(IConfiguration pConfig, String pPassword) throws Exception
	{
		if (pPassword == null)
		{
			return null;
		}
		
		String sAlgorithm = pConfig == null ? null : pConfig.getProperty("/application/securitymanager/passwordalgorithm");
		
		// An empty value or PLAIN returns the password exactly as given, so the stored passwords
		// must then be plain text; e.g. SHA-256 instead gives 32 bytes and therefore a 64
		// character hex string.
		if (sAlgorithm == null || sAlgorithm.trim().length() == 0 || "PLAIN".equalsIgnoreCase(sAlgorithm.trim()))
		{
			return pPassword;
		}
		
		byte[] byHash = MessageDigest.getInstance(sAlgorithm.trim()).digest(pPassword.getBytes(StandardCharsets.UTF_8));
		
		StringBuilder sb = new StringBuilder(byHash.length * 2);
		
		for (byte by : byHash)
		{
			// Each byte becomes two lower case hex digits, high nibble first; the mask after the
			// shift removes the sign extension of negative bytes, so byte -1 (0xFF) gives "f" then
			// "f".
			sb.append(Character.forDigit((by >> 4) & 0xF, 16));
			sb.append(Character.forDigit(by & 0xF, 16));
		}
		
		return sb.toString();
	}
	
	/**
	 * Gets the new password of a password change and checks that it differs from the current one.
	 * 
	 * @param pSession the session
	 * @return the new password
	 */
	protected static String getNewPassword(ISession pSession)
	{
		String sNew = (String)pSession.getProperty(IConnectionConstants.NEWPASSWORD);
		
		if (sNew == null || sNew.length() == 0)
		{
			throw new SecurityException("The new password is empty!");
		}
		
		// The comparison is with the session's current password as typed, before any encryption.
		if (sNew.equals(pSession.getPassword()))
		{
			throw new SecurityException("The new password is the same as the old password!");
		}
		
		return sNew;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void logout(ISession pSession)
	{
		//nothing is held per user
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void release()
	{
		//nothing is held
	}
	
}	// AbstractSecurityManager
