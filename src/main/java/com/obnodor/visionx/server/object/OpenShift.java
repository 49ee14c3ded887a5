/*
 * Connects to the OpenShift platform with user credentials, generates and registers SSH key pairs,
 * creates or reuses domains and applications, stores the outcome as named profiles, and opens SSH
 * tunnels to an application's embedded database. The usual flow is createStorage to keep entered
 * values under a random id in the inherited weak map, then createProfile with that id, then
 * openTemporaryTunnel by profile name and finally closeTemporaryTunnel. Platform calls are wrapped
 * between Deployment.setProxy and Deployment.clearProxy so the proxy applies only while they run.
 * The single tunnel field is shared state, and opening a new temporary tunnel closes the previous
 * one first.
 */
package com.obnodor.visionx.server.object;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.openshift.client.IApplication;
import com.openshift.client.IDomain;
import com.openshift.client.IOpenShiftSSHKey;
import com.openshift.client.IUser;
import com.openshift.client.OpenShiftEndpointException;
import com.openshift.client.cartridge.IEmbeddedCartridge;
import com.openshift.client.cartridge.query.LatestVersionOf;
import com.openshift.client.configuration.DefaultConfiguration;
import com.openshift.internal.client.httpclient.HttpClientException;
import com.openshift.internal.client.response.CartridgeResourceProperties;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.SecureHash;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.EncodedClassTable;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.persist.OpenShiftProfileStorage;
import com.obnodor.visionx.persist.OpenShiftStorage;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.util.WeakStorageMap;
import com.obnodor.visionx.server.security.tunnel.AbstractOpenShift;
import com.obnodor.visionx.server.security.tunnel.OpenShiftTunnel;
import com.obnodor.visionx.util.ProgressStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * The <code>OpenShift</code> class manages OpenShift profiles, access keys and database tunnels.
 */
public class OpenShift extends WeakStorageMap
{
	/** the tunnel. */
	private OpenShiftTunnel tunnel;
	
	/**
	 * Initializes OpenShift and check customer license
	 */
	public OpenShift()
	{
		// Any failure inside this block, including an unreadable resource or a mismatched hash, is
		// turned into one AnonymousException with a fixed message.
		try
		{
			String[] strClasses = EncodedClassTable.getEncodedClasses();
			
			byte[] byBuffer;
			
			String strEntry;
			String strDecoded;
			InputStream in;
			
			SecureHash md5 = new SecureHash("MD5");
			
			// Each table entry is either hex text of gzip-compressed UTF-8 resource path or a
			// plain resource path; the content of every referenced resource is fed into one MD5
			// digest in table order.
			for (int i = 0; i < strClasses.length; i++)
			{
				strEntry = strClasses[i];
				
				try
				{
					byBuffer = CodecUtil.decodeHexAsBytes(strEntry);
					in = new ByteArrayInputStream(byBuffer);
					in = new GZIPInputStream(in);
					
					byBuffer = FileUtil.getContent(in, true);
					strDecoded = new String(byBuffer, "UTF-8");
					
					in = ResourceUtil.getResourceAsStream(strDecoded);
					md5.add(in);
					
					// Storing the decoded path back into the array lets the later class lookup
					// compare against plain resource paths.
					strClasses[i] = strDecoded;
				}
				catch (Exception e)
				{
					//we assume the strEntry was not encoded.
					
					try
					{
						in = ResourceUtil.getResourceAsStream(strEntry);
						md5.add(in);
					}
					catch (Exception e1)
					{
						// A resource that cannot be read either way aborts the whole check.
						throw new Exception(); 
					}
				}
			}
			
			Exception ex;
			
			// The combined digest of all listed resources must equal the build id held by the
			// table.
			if (!EncodedClassTable.getBuildId().equals(md5.getHash()))
			{
				throw new Exception();
			}
			
			StackTraceElement stackElement;
			
			// A fresh exception's stack trace names the executing class at index zero; if that
			// frame belongs to SecurityChecks, the class one frame up is used instead, and fewer
			// than two frames fail the check.
			ex = new Exception();
			
			StackTraceElement[] stackTrace = ex.getStackTrace();
			
			if (stackTrace == null || stackTrace.length < 2)
			{
				throw ex;
			}
			stackElement = stackTrace[0];
			
			String strClassname = stackElement.getClassName();
			if ("com.obnodor.visionx.SecurityChecks".equals(strClassname))
			{
				strClassname = stackTrace[1].getClassName(); 
			}
			
			// The class name becomes a resource path, e.g. a.b.C turns into /a/b/C.class, which
			// must appear among the decoded table entries.
			strClassname = "/" + strClassname.replace(".", "/") + ".class";
			int index = ArrayUtil.indexOf(strClasses, strClassname);
			
			if (index < 0)
			{
				throw ex;
			}
		}
		catch (Throwable t)
		{
			throw new AnonymousException("License violated!");
		}
		
		// The feature check runs after the integrity check, and its exceptions are not wrapped by
		// the catch above.
		LicenseAccess.checkFeature(ProductFeature.OpenShift);
	}
	
	/**
	 * Checks a user for having an OpenShift user
	 * 
	 * @param pUserName the user's login name for OpenShift
	 * @param pPassword the user's password for OpenShift
	 * @throws Exception If the given user doesn't have an access to OpenShift
	 */
	public void checkUser(String pUserName, String pPassword) throws Exception
	{
		getUser(pUserName, pPassword);
	}
	
	/**
	 * Gets OpenShift user
	 * 
	 * @param pUserName the user's login name for OpenShift
	 * @param pPassword the user's password for OpenShift
	 * @return OpenShift user instance
	 * @throws Exception If the given user doesn't have an access to OpenShift
	 */
	public IUser getUser(String pUserName, String pPassword) throws Exception
	{
		// The proxy of the VisionX application zone is set only for the connection attempt and
		// cleared in the finally block even when the attempt fails.
		Deployment.setProxy(AppManager.getVisionX().getApplicationZone());
		
		try
		{
			return AbstractOpenShift.openConnection(pUserName, pPassword).getUser();
		}
		catch (Exception ex)
		{
			// Up to two wrapping layers, the endpoint exception and then the HTTP client
			// exception, are unwrapped to reach the underlying cause.
			Throwable cause = ex; 
			
			if (cause instanceof OpenShiftEndpointException)
			{
				cause = cause.getCause();
				
				if (cause instanceof HttpClientException)
				{
					cause = cause.getCause();
				}
			}
			
			// An unresolvable host or a missing resource is reported as a connection problem
			// instead of the raw exception.
			if (cause instanceof UnknownHostException || cause instanceof FileNotFoundException)
			{
				throw new IOException("Can't connect to OpenShift platform!");
			}
			else if (cause instanceof IOException)
			{
				// The HTTP status is detected as its code surrounded by spaces in the message
				// text, e.g. a message containing " 401 " maps to invalid credentials.
				String message = cause.getMessage();
				
				if (message.contains(" 401 "))
				{
					throw new Exception("Invalid credentials!");
				}
				else if (message.contains(" 403 "))
				{
					throw new Exception("Access denied!");
				}
				else if (message.contains(" 500 "))
				{
					throw new Exception("OpenShift platform returned an internal error!");
				}
			}
			
			// Any other failure, including an I/O error with an unrecognised status, is rethrown
			// unchanged.
			throw ex;
		}
		finally
		{
			Deployment.clearProxy();
		}
	}
	
	/**
	 * Checks whether the host name of given domain and application is still unused.
	 * 
	 * @param pDomainName the domain's name in OpenShift
	 * @param pApplicationName the application's name in OpenShift
	 * @return availability of application name for configuration
	 */
	public boolean resolveApplication(String pDomainName, String pApplicationName)
	{
		try
		{
			// The host name is application, hyphen, domain, a dot and the platform domain, e.g.
			// application shop in domain acme gives shop-acme under it; if it resolves the name is
			// taken, and any lookup failure counts as free.
			InetAddress.getByName(pApplicationName + "-" + pDomainName + "." + DefaultConfiguration.LIBRA_DOMAIN).getHostAddress();
			
			return false;
		}
		catch (Exception rex)
		{
			return true;
		}
	}
	
	/**
	 * Creates a new storage object for user transport parameters
	 * 
	 * @param pUserName the user's login name for OpenShift
	 * @param pPassword the user's password for OpenShift
	 * @return the client-side unique name of the storage object
	 * @throws Exception if the user data is not valid
	 */
	public Object createStorage(String pUserName, String pPassword) throws Exception
	{
		OpenShiftStorage storage = new OpenShiftStorage();
		
		storage.setUserName(pUserName);
		storage.setPassword(pPassword);
		
		// The storage is opened before it is registered, so a failed open leaves nothing in the
		// map.
		storage.open();
		
		// A random UUID key keeps concurrent configurations apart in the inherited weak map.
		String strId = UUID.randomUUID().toString();
		
		put(strId, storage);
		
		SessionContext ctx = SessionContext.getCurrentInstance();
		
		// Inside a session the returned name is prefixed with the session object name and a dot;
		// createProfile strips everything up to the first dot to recover the map key.
		if (ctx != null)
		{
			return ctx.getObjectName() + "." + strId;
		}
		
		return strId;
	}
	
	/**
	 * Creates a bean which contains key data. The public key is stored in KEY, the private key in KEY_PRIVATE.
	 * 
	 * @param pUserName the user name for OpenShift
	 * @param pDomainName the domain name
	 * @param pApplicationName the application name
	 * @return a bean that contains key data
	 * @throws Exception if an error occured 
	 */
	private IBean createKeyBean(String pUserName, String pDomainName, String pApplicationName) throws Exception
	{
		// The user name is passed through StringUtil.getText with the listed letters, digits and
		// the characters dot, hyphen, underscore and at sign before it is used in the key name.
		String strUserName = StringUtil.getText(pUserName, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.-_@".toCharArray());
		
		String strKeyName;
		
		// Key name rules: user alone, user_domain, user_application, or application-domain when
		// both are given, e.g. application shop in domain acme gives shop-acme without the user
		// name.
		if (pDomainName == null && pApplicationName == null)
		{
			strKeyName = strUserName;
		}
		else if (pApplicationName == null)
		{
			strKeyName = strUserName + "_" + pDomainName;
		}
		else if (pDomainName == null)
		{
			strKeyName = strUserName + "_" + pApplicationName;
		}
		else
		{
			strKeyName = pApplicationName + "-" + pDomainName;
		}
		
		JSch sch = new JSch();
		
		// A 1024-bit RSA pair is generated with JSch; the public key is written in OpenSSH form
		// with a comment naming the user, the private key in JSch's default format.
		KeyPair keys = KeyPair.genKeyPair(sch, KeyPair.RSA, 1024);
		
		ByteArrayOutputStream outPublic1 = new ByteArrayOutputStream();
		ByteArrayOutputStream outPrivate = new ByteArrayOutputStream();
		
		keys.writePublicKey(outPublic1, "OpenShift access key (" + pUserName + ")");
		keys.writePrivateKey(outPrivate);
		
		Bean bean = new Bean();
		
		bean.put("KEY_NAME", strKeyName);
		bean.put("KEY", outPublic1.toByteArray());
		bean.put("KEY_PRIVATE", outPrivate.toByteArray());
		
		// The pair is disposed only after both keys have been serialized into the byte arrays
		// stored in the bean.
		keys.dispose();
		
		return bean;
	}
	
	/**
	 * Verifies the private key by comparing with its public key.
	 * 
	 * @param pPrivateKey the private key
	 * @param pPublicKey the public key
	 * @throws Exception if the private key is invalid
	 */
	public static void verifyPrivateKey(byte[] pPrivateKey, String pPublicKey) throws Exception
	{
		JSch  sch = new JSch();
		
		KeyPair keys;
		
		try
		{
			// The private key is loaded without a passphrase and its public half regenerated, so
			// both sides can be compared in the same form.
			keys = KeyPair.load(sch, pPrivateKey, null);
			
			ByteArrayOutputStream outPublic = new ByteArrayOutputStream();
			
			keys.writePublicKey(outPublic, "");
				
			pPublicKey = formatPublicKey(pPublicKey);
			
			// Both sides pass through formatPublicKey, which drops the type prefix and comment,
			// and the stored key only has to begin with the regenerated key body.
			if (!pPublicKey.startsWith(formatPublicKey(outPublic.toString())))
			{
				throw new SecurityException("The private key doesn't match with selected key!");
			}
		}
		catch (JSchException jsche)
		{
			// JSch failures are mapped by message pattern: an unknown-format message yields a
			// specific error, everything else a generic invalid-key error, both as
			// SecurityException.
			if (StringUtil.like(jsche.getMessage(), "unknown privatekey format: *"))
			{
				throw new SecurityException("Unknown private key format!");
			}
			else
			{
				throw new SecurityException("Invalid private key!");
			}
		}
	}
	
	/**
	 * Creates a profile for accessing OpenShift domain and application, which wasn't stored before.
	 * 
	 * @param pUserName the user name for OpenShift
	 * @param pPassword the password for OpenShift
	 * @param pId the client-side unique name of the storage object
	 * @throws Exception if it wasn't possible to create new domain, application or keys OpenShift.
	 */
	public void createProfile(final String pUserName, final String pPassword, final Object pId) throws Exception
	{
		// The license feature is checked here as well as in the constructor.
		LicenseAccess.checkFeature(ProductFeature.OpenShift);
		
		if (pId == null)
		{
			throw new IllegalArgumentException("Configuration identifier wasn't found!");
		}
		
		String strId = pId.toString();
		
		// The id from createStorage may carry a session prefix; everything after the first dot is
		// the map key, and an id without a dot is used whole because indexOf returns -1.
		OpenShiftStorage storage = (OpenShiftStorage)get(strId.substring(strId.indexOf(".") + 1));
		
		if (storage == null)
		{
			throw new IllegalArgumentException("Configuration data wasn't found!");
		}
		
		IUser user;

		MemDataBook book;
		
		boolean bNewDomain;
		boolean bNewApplication;
		
		String strDomainName;
		String strApplicationName;
		String strProfileName;
		
		String strKey;
		
		String strPublicKey;
		String strKeyName;
		byte[] byPrivateKey;
		
		SessionContext ctx = SessionContext.getCurrentInstance();
		
		// Progress is published in ObjectCache under the master session id plus ":Progress" so it
		// can be read while this call runs; outside a session the key is just ":Progress".
		String strProgressId = (ctx != null ? ctx.getMasterSession().getId() : "") + ":Progress";
		
		// Progress lines are echoed to standard output only when debug logging is enabled for this
		// class.
		ProgressStream progress = new ProgressStream(LoggerFactory.getInstance(OpenShift.class).isEnabled(ILogger.LogLevel.DEBUG) ? System.out : null);

		try
		{
			book = storage.getDataBook();
			
			// Row 0 of the storage's data book holds the entered values; a null DOMAIN_ID or
			// APPLICATION_ID means that domain or application has to be created.
			book.setSelectedRow(0);
			
			bNewDomain         = book.getValueAsString("DOMAIN_ID") == null;
			strDomainName      = book.getValueAsString("DOMAIN");
			
			bNewApplication    = book.getValueAsString("APPLICATION_ID") == null;
			strApplicationName = book.getValueAsString("APPLICATION");
			
			String strKeyMode = book.getValueAsString("KEY_MODE");
			
			strKeyName    = book.getValueAsString("KEY_NAME");
			strKey        = book.getValueAsString("KEY");
			byPrivateKey  = BinaryDataType.getContent(book.getValue("KEY_PRIVATE"));
			
			Deployment.setProxy(AppManager.getVisionX().getApplicationZone());
			
			try
			{
				progress.writeln("Authenticating");
				// The progress entry is put with -1 while the work runs and put again with a
				// 30-second value in the outer finally, which runs on success and on failure.
				ObjectCache.put(strProgressId, progress, -1);
				
				user = AbstractOpenShift.openConnection(pUserName, pPassword).getUser();
	
				// A new application needs one more gear, e.g. with 3 of 3 gears consumed, 3 + 1 >
				// 3 rejects the request before anything is created.
				if (bNewApplication && (user.getConsumedGears() + 1 > user.getMaxGears()))
				{
					throw new SecurityException("It's not possible to create a new application because your max gears are reached!");
				}
				
				IDomain domain;
				
				if (bNewDomain)
				{
					progress.writeln("Creating domain");
					domain = user.createDomain(strDomainName);
				}
				else
				{
					domain = user.getDomain(strDomainName);
					if (domain == null)
					{
						throw new IllegalArgumentException("Domain '" + strDomainName + "' wasn't found!");
					}
				}

				IApplication application;
				
				if (bNewApplication)
				{
					progress.writeln("Creating Application");
					// New applications get the latest JBoss EWS cartridge plus an embedded MySQL
					// cartridge, which openTemporaryTunnel later searches for.
					application = domain.createApplication(strApplicationName, LatestVersionOf.jbossEws().get(user));
					
					progress.writeln("Configuring Database");
					application.addEmbeddableCartridge(LatestVersionOf.mySQL().get(user));
				}
				else
				{
					application = domain.getApplicationByName(strApplicationName);
					if (application == null)
					{
						throw new IllegalArgumentException("Application '" + strApplicationName + "' wasn't found!");
					}
				}
				
				// In CREATE mode a new key pair is generated and registered; otherwise KEY and
				// KEY_PRIVATE from the book are stored as given.
				if ("CREATE".equals(strKeyMode))
				{
					progress.writeln("Creating keys");
					IBean bean = createKeyBean(pUserName, domain.getId(), application.getName());

					IOpenShiftSSHKey key = null;
					int counter = 2;
					strKeyName = (String)bean.get("KEY_NAME");
					
					//find an unused key name
					do
					{
						// Each collision retries with a numeric suffix starting at 2, e.g.
						// shop-acme, then shop-acme-2, then shop-acme-3, until the platform has no
						// key of that name.
						key = user.getSSHKeyByName(strKeyName);
						if (key != null)
						{
							strKeyName = (String)bean.get("KEY_NAME") + "-" + counter;
							counter++;
						}
					}
					while (key != null);
					
					// The name and public key returned by the platform are the values stored, with
					// the public key reduced to its body by formatPublicKey.
					key = user.addSSHKey(strKeyName, new OpenShiftPublicKey(this, bean));
					
					strKeyName = key.getName();
					strPublicKey = formatPublicKey(key.getPublicKey());
					
					byPrivateKey = (byte[])bean.get("KEY_PRIVATE");
				}
				else
				{
					strPublicKey = formatPublicKey(strKey);
				}
				
				progress.writeln("Saving profile");
				OpenShiftProfileStorage profiles = new OpenShiftProfileStorage();
				
				profiles.open();
				
				// All existing profiles are fetched to pick a unique name; the first candidate is
				// application-domain and later ones append -2, -3 and so on.
				List<IBean> recBeans = profiles.fetchBean(null, null, 0, -1);
				
				int counter = 0;
				int size = recBeans.size();
				boolean found;
				String strBaseName = application.getName() + "-" + domain.getId();
				
				//find an unused profile name
				do
				{
					counter++;
					
					if (counter > 1)
					{
						strProfileName = strBaseName + "-" + counter;
					}
					else
					{
						strProfileName = strBaseName;
					}
					
					int i = 0;
					
					found = false;
					while (i < size && !found)
					{
						// The scan stops at the first profile whose NAME equals the current
						// candidate.
						found = recBeans.get(i).get("NAME").equals(strProfileName);
						i++;
					}
				}
				while (found);
				
				// The profile keeps credentials, domain, application, key name, public key bytes
				// and private key bytes, which is everything openTemporaryTunnel reads later.
				Bean bean = new Bean();
				
				bean.put("NAME", strProfileName);
				bean.put("USERNAME", pUserName);
				bean.put("PASSWORD", pPassword);
				bean.put("DOMAIN", domain.getId());
				bean.put("APPLICATION", application.getName());
				bean.put("KEYNAME", strKeyName);
				bean.put("PUBLICKEY", strPublicKey.getBytes());
				bean.put("PRIVATEKEY", byPrivateKey);
				
				profiles.insert(bean);
				
				profiles.close();
			}
			catch (Exception ex)
			{
				// Platform errors carrying a JSON message are rethrown with just that text; others
				// propagate unchanged, and the proxy is cleared in every case.
				String strMessage = extractErrorMessage(ex);
				if (strMessage != null)
				{
					throw new Exception(strMessage);
				}
				else
				{
					throw ex; 
				}
			}
			finally
			{
				Deployment.clearProxy();
			}
		}
		finally
		{
			ObjectCache.put(strProgressId, progress, 1000 * 30);
		}
	}
	
	/**
	 * Extract an error message from given exception
	 * 
	 * @param pException the exception with a message
	 * @return the message or null if there's none
	 */
	private String extractErrorMessage(Exception pException)
	{
		if (pException instanceof OpenShiftEndpointException)
		{
			Throwable th = pException.getCause();
			
			if (th instanceof HttpClientException)
			{
				String strMessage = null;
				
				try
				{
					// The HTTP client exception message is parsed as JSON and the text of the
					// first entry in its messages array is taken; any parse or shape failure is
					// logged at debug level and leaves null.
					ObjectMapper parser = new ObjectMapper();
					
					@SuppressWarnings("unchecked")
					List<HashMap<String, Object>> list = (List<HashMap<String, Object>>)parser.readValue(((HttpClientException)th).getMessage(), HashMap.class).get("messages");
					
					strMessage = (String)list.get(0).get("text");
				}
				catch (Exception ex)
				{
					LoggerFactory.getInstance(OpenShift.class).debug(ex);
				}
				
				// An empty text counts as no message, so the caller rethrows the original
				// exception.
				if (!StringUtil.isEmpty(strMessage))
				{
					return strMessage; 
				}
			}
		}
		
		return null;
	}
	

	/**
	 * Extracts significant parts from openssh key string.
	 * 
	 * @param pKey The key string
	 * @return the significant parts
	 * @throws IllegalArgumentException when key is null
	 */
	public static String formatPublicKey(String pKey)
	{
		if (pKey == null)
		{
			throw new IllegalArgumentException("Can't format null key!");
		}
		
		// If the first space lies beyond position 20 the key body comes first and is returned; an
		// earlier space means the first token is the type prefix and the second token is returned,
		// e.g. type, body and comment yield the body; with no space or a leading space the input
		// comes back unchanged.
		int p = pKey.indexOf(" ");
		
		if (p > 20)
		{
			return pKey.substring(0, p);
		}
		else if (p > 0)
		{
			int end = pKey.indexOf(" ", p + 1);
			
			//key without comment
			if (end < 0)
			{
				return pKey.substring(p + 1);
			}
			
			return pKey.substring(p + 1, end);
		}
		else
		{
			return pKey;
		}
	}
	
	/**
	 * Opens a tunnel for configuration of OpenShift profile
	 * 
	 * @param pProfileName the name of the profile
	 * @return the connection data for connecting to database
	 * @throws Exception If it wasn't possible to open temporary tunnel
	 * @see #closeTemporaryTunnel()
	 */
	public IBean openTemporaryTunnel(String pProfileName) throws Exception
	{
		// Any previously opened tunnel is closed first, so this object holds at most one temporary
		// tunnel.
		closeTemporaryTunnel();
		
		OpenShiftProfileStorage storage = new OpenShiftProfileStorage();
		
		storage.open();
		
		IBean bean = storage.fetchBean(new Equals("NAME", pProfileName));
		
		storage.close();
		
		// A missing profile fails before any platform call is made.
		if (bean == null)
		{
			throw new SecurityException("Profile '" + pProfileName + "' wasn't found!");
		}
		
		IUser user = getUser((String)bean.get("USERNAME"), (String)bean.get("PASSWORD"));
		
		// getUser sets and clears its own proxy, so the proxy for the remaining calls is set again
		// here from the zone named visionx.
		Deployment.setProxy(Configuration.getApplicationZone("visionx"));
		
		try
		{
			IDomain domain = user.getDomain((String)bean.get("DOMAIN"));
			
			if (domain == null)
			{
				throw new Exception("Domain '" + bean.get("DOMAIN") + "' wasn't found!");
			}
			
			IApplication app = domain.getApplicationByName((String)bean.get("APPLICATION"));
			
			if (app == null)
			{
				throw new Exception("Application '" + bean.get("APPLICATION") + "' wasn't found!");
			}
						
			String strURL  = null;
			String strUser = null;
			String strPass = null;

			List<IEmbeddedCartridge> carts = app.getEmbeddedCartridges();
			
			int database = -1;
			
			int i = 0;
			
			int size = carts.size();
			
			// The first embedded cartridge matching MySQL or PostgreSQL wins; database then holds
			// that engine's default port, 3306 or 5432, and -1 means none was found.
			while (i < size)
			{
				IEmbeddedCartridge ecart = carts.get(i);
				
				CartridgeResourceProperties rprop = ecart.getProperties();
				
				if (LatestVersionOf.mySQL().matches(ecart))
				{
					database = 3306;
					strURL   = "jdbc:mysql://localhost:" + database + "/" + rprop.getPropertyValue("database_name");
					strUser  = rprop.getPropertyValue("username");
					strPass  = rprop.getPropertyValue("password");
					break;
				}
				else if (LatestVersionOf.postgreSQL().matches(ecart))
				{
					database = 5432;
					strURL   = "jdbc:postgresql://localhost:" + database + "/" + rprop.getPropertyValue("database_name");
					strUser  = rprop.getPropertyValue("username");
					strPass  = rprop.getPropertyValue("password");
					break;
				}
				
				i++;
			}
			
			if (database == -1)
			{
				throw new Exception("Database wasn't found!");
			}

			IBean connection = new Bean();
			
			connection.put("URL", strURL);
			connection.put("USERNAME", strUser);
			connection.put("PASSWORD",strPass);

			// The application is started before the tunnel is opened.
			app.start();
			
			tunnel = new OpenShiftTunnel();
			
			int port = tunnel.open(app, (byte[])bean.get("PRIVATEKEY"), database);
			
			if (database != port)
			{
				connection.put("URL", strURL.replace("" + database, "" + port));
			}
			
			return connection;
		}
		finally
		{
			Deployment.clearProxy();
		}
	}
	
	/**
	 * Closes an existent temporary tunnel
	 * 
	 * @see #openTemporaryTunnel(String)
	 */
	public void closeTemporaryTunnel()
	{
		// Does nothing when no tunnel has been opened yet.
		if (tunnel != null)
		{
			tunnel.close();
		}
	}
	
	/**
	 * Configures a tunnel for application zone
	 * 
	 * @param pZoneName the application zone
	 * @param pProfileName the profile that manages the tunnel
	 * @throws Exception If tunnel wasn't configured
	 */
	public void configureTunnel(String pZoneName, String pProfileName) throws Exception
	{
		// Access to the zone is checked before its configuration is read or changed.
		AppManager.checkAccess(pZoneName);
		
		ApplicationZone appZone = Configuration.getApplicationZone(pZoneName);
		
		XmlNode tunnel = appZone.getNode("/application/tunnel");
		
		// Without a tunnel node a new one is built with provider and profile attributes; an
		// existing node has both values overwritten, and the node is then stored under
		// /application/tunnel and the zone saved.
		if (tunnel == null)
		{
			tunnel = new XmlNode("tunnel");
			tunnel.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "provider", "OpenShift"));
			tunnel.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "profile", pProfileName));
		}
		else
		{
			tunnel.setNode("/provider", "OpenShift");
			tunnel.setNode("/profile", pProfileName);
		}
		
		appZone.setNode("/application/tunnel", tunnel);
		appZone.save();
	}

}
