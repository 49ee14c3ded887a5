package com.obnodor.visionx.server;

import com.obnodor.rad.server.DefaultObjectProvider;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.security.ISecurityManager;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.SecureHash;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.EncodedClassTable;
import com.obnodor.visionx.server.security.AppSecurityManager;
import com.obnodor.visionx.util.SharedUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import jvx.rad.server.ISession;

/**
 * Default <code>ObjectProvider</code> for VisionX apps. This objectprovider also serves the Designer.
 */
public class VisionXObjectProvider extends DefaultObjectProvider 
{
	/** All app providers of this provider. */
	private Hashtable<String, DefaultObjectProvider> providers;

	/** The last access time per app. */
	private Hashtable<String, Long> lastAccessTimes;

	/** Counter for license violation recognition. */
	private int callCounter;

	/** Flag if license has been checked already.*/
	private boolean licenseChecked;
	
	/**
	 * Constructs a new <code>VisionXObjectProvider</code> instance.
	 * 
	 * @param pServer the used server
	 */
	public VisionXObjectProvider(Server pServer)
	{
		super(pServer);
		
		providers = new Hashtable<String, DefaultObjectProvider>();
		lastAccessTimes = new Hashtable<String, Long>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getObject(ISession pSession, String pObjectName) throws Throwable
	{
		// The integrity check runs once per provider instance; on success licenseChecked stops it
		// from repeating. On failure it runs again on the next call.
		if (!licenseChecked)
		{
			try
			{
				String[] clazzes = EncodedClassTable.getEncodedClasses();
				
				SecureHash matcher = new SecureHash("MD5");
				InputStream is;
				String res;
				
				for (int i = 0; i < clazzes.length; i++)
				{
					String clazz = clazzes[i];
					
					try
					{
						// Each table entry is first treated as encoded data; if decoding fails,
						// the entry itself is used as a resource name.
						byte[] data = CodecUtil.decodeHexAsBytes(clazz);
						
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						GZIPInputStream gzin = new GZIPInputStream(bais);
						
						res = new String(FileUtil.getContent(gzin, true), "UTF-8");
						
						is = ResourceUtil.getResourceAsStream(res);
						matcher.add(is);

						// The decoded name replaces the table entry so the caller lookup below can
						// compare against resource paths.
						clazzes[i] = res;
					}
					catch (Exception e)
					{
						try
						{
							matcher.add(ResourceUtil.getResourceAsStream(clazz));
						}
						catch (Exception ee)
						{
							throw new Exception();
						}
					}
				}

				// The combined hash of all listed resources must equal the build id, otherwise the
				// check fails.
				if (!EncodedClassTable.getBuildId().equals(matcher.getHash()))
				{
					throw new Exception();
				}
				
				Exception e = new Exception();
				StackTraceElement[] eles = e.getStackTrace();
				
				if (eles == null || eles.length < 2)
				{
					throw e;
				}
				
				// The stack is taken inside this method; eles[0] is the class currently running
				// here, or the next frame when the first frame belongs to the named checks class.
				res = eles[0].getClassName();
				
				if ("com.obnodor.visionx.SecurityChecks".equals(res))
				{
					res = eles[1].getClassName();
				}

				// The class name is turned into a resource path, e.g. a.b.C becomes
				// "/a/b/C.class", and must appear in the table.
				if (ArrayUtil.indexOf(clazzes, "/" + res.replace(".", "/") + ".class") < 0)
				{
					throw e;
				}
			}
			catch (Throwable th)
			{
				// Any failure inside the check is reported under one message with no cause
				// attached.
				throw new AnonymousException("License violated!");
			}
			
			licenseChecked = true;
		}
		
		// Called on every getObject and invoke, but does real work only on every 16th call.
		throttledLicenseCheck();

		String appname = pSession.getApplicationName();

		// VisionX itself uses the inherited provider; every other application gets its own
		// provider, created on demand.
		if (AppManager.isVisionX(appname))
		{
			return super.getObject(pSession, pObjectName);
		}
		else
		{
			return getAppProvider(appname).getObject(pSession, pObjectName);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object invoke(ISession pSession, String pObjectName, String pCallMethodName, Object... pParameters)
			throws Throwable
	{
		throttledLicenseCheck();

		String appname = pSession.getApplicationName();

		if (AppManager.isVisionX(appname))
		{
			return super.invoke(pSession, pObjectName, pCallMethodName, pParameters);
		}
		else
		{
			return getAppProvider(appname).invoke(pSession, pObjectName, pCallMethodName, pParameters);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object putObject(ISession pSession, String pObjectName, Object pObject) throws Throwable
	{
		String appname = pSession.getApplicationName();

		if (AppManager.isVisionX(appname))
		{
			return super.putObject(pSession, pObjectName, pObject);
		}
		else
		{
			return getAppProvider(appname).putObject(pSession, pObjectName, pObject);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sessionCreated(ISession pSession)
	{
		String appname = pSession.getApplicationName();

		if (AppManager.isVisionX(appname))
		{
			super.sessionCreated(pSession);
		}
		else
		{
			getAppProvider(appname).sessionCreated(pSession);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sessionDestroyed(ISession pSession)
	{
		String appname = pSession.getApplicationName();

		if (AppManager.isVisionX(appname))
		{
			super.sessionDestroyed(pSession);
		}
		else
		{
			getAppProvider(appname).sessionDestroyed(pSession);
		}
	}

	/**
	 * The applications of VisionX log in through the {@link AppSecurityManager} in front of their
	 * configured one: it lets VisionX logins and the bypass login in and migrates the application.
	 * 
	 * @param pApplicationName the application name
	 * @param pSecurityManager the security manager of the application's configuration
	 * @return the security manager of the application
	 */
	@Override
	public ISecurityManager getSecurityManager(String pApplicationName, ISecurityManager pSecurityManager)
	{
		if (AppManager.isVisionX(pApplicationName))
		{
			return pSecurityManager;
		}
		
		return new AppSecurityManager(pSecurityManager);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClassLoader getClassLoader(ISession pSession)
	{
		String appname = pSession.getApplicationName();

		// Non-VisionX applications load through their app manager's server class loader.
		if (!AppManager.isVisionX(appname))
		{
			//then we need to pass loader by app
			return AppManager.getInstance(appname).getServerClassLoader();
		}

		//custom logic for Shared classes loaders
		ClassLoader loader = SharedUtil.getExternalResourceLoader();
		if (loader != null)
		{
			return loader;
		}
		
		return super.getClassLoader(pSession);
	}

	/**
	 * Returns the objectprovider of the given app.
	 * 
	 * @param pAppName the app for which the objectprovider is asked
	 * @return an objectprovider
	 */
	private synchronized DefaultObjectProvider getAppProvider(String pAppName)
	{
		DefaultObjectProvider dop = providers.get(pAppName);

		if (dop == null)
		{
			dop = new AppObjectProvider(getServer(), pAppName);
			providers.put(pAppName, dop);
		}
		
		// Every lookup refreshes the access time, read by getLastAccessTime.
		lastAccessTimes.put(pAppName, System.currentTimeMillis());

		return dop;
	}

	/**
	 * Handles the license check each 16th time this method is called.
	 */
	private void throttledLicenseCheck()
	{
		// The counter runs from 0 to 15, so the check runs on the 16th call, then the count
		// restarts. It is not synchronized, so concurrent calls may skip or repeat a count.
		if (callCounter == 15)
		{
			LicenseObserver.checkLicenseViolation();
			
			callCounter = 0;
		}
		else
		{
			callCounter++;
		}
	}
	
	/**
	 * Clears the objectprovider of an app.
	 * 
	 * @param pAppName the app for which the objectprovider's cache has to be deleted
	 */
	public synchronized void clearCache(String pAppName)
	{
		// The next lookup for this application creates a fresh provider.
		providers.remove(pAppName);
		lastAccessTimes.remove(pAppName);
	}
	
	/**
	 * Returns the time of last access by an app.
	 * 
	 * @param pAppName the name of the app
	 * @return the time of last access or <code>-1</code> if never accessed
	 */
	public long getLastAccessTime(String pAppName)
	{
		// Read without synchronization; Hashtable itself synchronizes the get.
		Long time = lastAccessTimes.get(pAppName);
		
		if (time != null)
		{
			return time.longValue();
		}
		
		return -1;
	}
	
}	// VisionXObjectProvider
