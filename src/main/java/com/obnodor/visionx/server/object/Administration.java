/*
 * Before an instance can exist, the constructor hashes every resource listed by EncodedClassTable,
 * compares the hash with the build id and requires the constructing class to be one of the listed
 * resources; any mismatch becomes an AnonymousException. setProxy reads the proxy node of the
 * server zone, overwrites its enabled flag, host, port, user name and encoded password, and saves
 * the zone.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.ServerZone;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.SecureHash;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.EncodedClassTable;
import com.obnodor.visionx.server.AppManager;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.zip.GZIPInputStream;

/**
 * The <code>Administration</code> is the OBJECT implementation of administration methods.
 * 
 * @serial include
 */
public final class Administration
{
	
	/**
	 * Default constructor.
	 */
	public Administration()
    {
		try	{
			String[] iaEncodedClass = EncodedClassTable.getEncodedClasses();
			// The MD5 digest takes in each listed resource in table order, so the final hash
			// depends on both the content and the order of the entries.
			SecureHash md = new SecureHash("MD5");
			
			String sClassName = null;
			for (int i = 0, cnt = iaEncodedClass.length; i < cnt; i++)
			{
				sClassName = iaEncodedClass[i];
				try
				{
					// Each entry is first treated as hex text of gzip-compressed UTF-8 bytes
					// naming a resource. On success the decoded name is written back into the
					// array, so the caller lookup below compares plain resource paths.
					byte[] content = CodecUtil.decodeHexAsBytes(sClassName);
					ByteArrayInputStream in = new ByteArrayInputStream(content);
					GZIPInputStream stream = new GZIPInputStream(in);
					sClassName = new String(FileUtil.getContent(stream, true), "UTF-8");
					md.add(ResourceUtil.getResourceAsStream(sClassName));
					iaEncodedClass[i] = sClassName;
				}
				catch (Exception e)
				{
					// A failure anywhere in decoding or reading falls back to using the entry
					// verbatim. If that read also fails, the whole check fails.
					try
					{
						// the entry is not encoded, so use it as it is
						md.add(ResourceUtil.getResourceAsStream(iaEncodedClass[i]));
					}
					catch (Exception ignored)
					{
						throw new Exception();						
					}
				}
			}
			
			if (!EncodedClassTable.getBuildId().equals(md.getHash()))
			{
				throw new Exception();
			}
			
			// Created only to read the current call stack, and reused as the failure thrown when a
			// check below does not hold.
			Exception e = new Exception();
			
	        StackTraceElement[] stes = e.getStackTrace();
	    	
	    	if (stes == null || stes.length < 2)
	    	{
	    		throw e;
	    	}
	    		
	    	String clazzName = stes[0].getClassName();
	    	if ("com.obnodor.visionx.SecurityChecks".equals(clazzName))
	    	{
	    		clazzName = stes[1].getClassName();
	    	}
	    	    		
	    	// The frame's class becomes a resource path, so com.a.B is looked up as /com/a/B.class
	    	// among the entries.
	    	if (ArrayUtil.indexOf(iaEncodedClass, "/" + clazzName.replace(".", "/") + ".class") < 0)
	    	{
	    		throw e;
	    	}
		}
		catch (Throwable e)
		{
			// Every failure, including errors raised while loading or hashing, is replaced by one
			// fixed message and the cause is dropped.
			throw new AnonymousException("License violated!");
		}
    }

	/**
	 * Sets the proxy configuration for the application.
	 * 
	 * @param pUseProxy if proxy is used.
	 * @param pHost the host.
	 * @param pPort the port.
	 * @param pUser the username.
	 * @param pPassword the password.
	 * @throws Exception proxy exceptions.
	 */
	public void setProxy(Boolean pUseProxy, String pHost, BigDecimal pPort, String pUser, String pPassword) throws Exception
	{
		ServerZone zone;
		try
		{
			zone = Configuration.getServerZone();
			XmlNode proxy = zone.getNode("/server/http/proxy");
			// A missing proxy node is created fresh, and setNode below adds it to the zone at the
			// same path.
			if(proxy == null)
			{
				proxy = new XmlNode("proxy");
			}
			// A null pUseProxy makes toString throw, and the catch turns that into the wrapped
			// configuration exception.
			proxy.setNode("enabled", new XmlNode(XmlNode.TYPE_ATTRIBUTE, "enabled", pUseProxy.toString()));
			proxy.setNode("host", pHost);
			proxy.setNode("port", (pPort != null) ? pPort.toString() : null);
			proxy.setNode("username", pUser);
			
			String sProxyPassword = AppManager.encodeHidden(pPassword);
			
			XmlNode pwd = new XmlNode("password");
			pwd.setValue(sProxyPassword);
			// The encoded value is always stored, but the secure attribute is added only when the
			// plain password is non-empty.
			if (!StringUtil.isEmpty(pPassword))
			{
				pwd.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "secure", Boolean.TRUE.toString()));
			}
			proxy.setNode("password", pwd);
			zone.setNode("/server/http/proxy", proxy);
			// Nothing is persisted until save. Any exception is printed and then rethrown wrapped,
			// with the original as its cause.
			zone.save();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("Can't set proxy because of configuration problems!", e);
		}
	}
}	// Administration
