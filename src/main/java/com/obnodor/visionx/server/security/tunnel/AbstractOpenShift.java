/*
 * Gathers OpenShift tunnel settings and turns them into an SSH session for the tunnel and
 * deployment subclasses. createConfig builds a TunnelConfig from either a stored profile or the
 * application's tunnel properties, plus a database port taken from the application's JDBC URL.
 * getApplication then logs in to OpenShift and resolves the domain and application, configureJSch
 * loads the private key into a JSch instance, and getSession turns the application's SSH URL into
 * a session. Callers run these in that order and connect the session themselves.
 */
package com.obnodor.visionx.server.security.tunnel;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.openshift.client.OpenShiftConnectionFactory;
import com.openshift.client.IApplication;
import com.openshift.client.IDomain;
import com.openshift.client.IOpenShiftConnection;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.OpenShiftProfileStorage;
import com.obnodor.visionx.util.SharedUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jvx.rad.model.condition.Equals;
import jvx.rad.server.IConfiguration;
import jvx.rad.type.bean.IBean;

/**
 * Common util methods for OpenShift.
 */
public abstract class AbstractOpenShift
{
	/**
	 * Creates the tunnel config.
	 * 
	 * @param pApplicationName the application name
	 * @return the tunnel config
	 * @throws Exception if the tunnel config couldn't be created
	 */
	protected TunnelConfig createConfig(String pApplicationName) throws Exception
	{
		IConfiguration appConfig = Configuration.getApplicationZone(pApplicationName).getConfig();
		String         username;
		String         password;
		String         domain;
		String         application;
		byte[]         privateKey;
		
		// When a profile name is set, all credentials come from the profile storage, and the
		// username, password, domain, application and privateKey properties are ignored.
		String profile = appConfig.getProperty("/application/tunnel/profile");
		
		if (profile != null)
		{
			OpenShiftProfileStorage profiles = new OpenShiftProfileStorage();
			profiles.open();
			IBean porfileBean;
			try
			{
				porfileBean = profiles.fetchBean(new Equals("NAME", profile));
				if (porfileBean == null)
				{
					throw new SecurityException("OpenShift profile '" + profile + "' wasn't found!");
				}
			}
			finally
			{
				profiles.close();
			}
			
			// Load values from profile:
			username    = (String)porfileBean.get("USERNAME");
			password    = (String)porfileBean.get("PASSWORD");
			domain      = (String)porfileBean.get("DOMAIN");
			application = (String)porfileBean.get("APPLICATION");
			privateKey  = (byte[])porfileBean.get("PRIVATEKEY");
		}
		else
		{
			// Load values from the application configuration:
			username    = appConfig.getProperty("/application/tunnel/username");
			password    = appConfig.getProperty("/application/tunnel/password");
			domain      = appConfig.getProperty("/application/tunnel/domain");
			application = appConfig.getProperty("/application/tunnel/application");
			// The property value is used as key text when it begins with three dashes, as a PEM
			// header does, and is turned into bytes with the platform default charset; any other
			// value is read as a resource path.
			String resource;
			try
			{
				resource = appConfig.getProperty("/application/tunnel/privateKey");
			}
			catch (Exception pExc)
			{
				throw new SecurityException("Reading private key failed!", pExc); 
			}
			
			// privateKey could be the private key data itself, a file or an resource
			if (resource.startsWith("---"))
			{
				// privateKey is private key itself
				privateKey = resource.getBytes();
			}
			else
			{
				// privateKey is a file or resource
				InputStream privIn = ResourceUtil.getResourceAsStream(resource);
				
				if (privIn != null)
				{
					privateKey = FileUtil.getContent(privIn);
				}
				else
				{
					// A resource that can't be found yields a null key rather than an error here;
					// configureJSch is where the missing key is reported.
					privateKey = null;
				}
			}
		}
		
		// OpenShiftTunnel uses this port as the starting point for the local forwarding port, and
		// it rewrites the datasource when the forwarded port differs.
		int    port = 0; 
		
		IBean dbCon = SharedUtil.separateJdbcUrl(DBSecurityManager.getCredentials(appConfig).getUrl());
		String dbSystem = (String)dbCon.get("DBSYSTEM");
		
		if ("jdbc:mysql:".equals(dbSystem))
		{
			try
			{
				// A missing PORT entry makes parseInt fail on null, so the catch supplies the
				// default: a MySQL URL without a port gives 3306, and the PostgreSQL branch below
				// gives 5432.
				port = Integer.parseInt((String)dbCon.get("PORT"));
			}
			catch (Exception e)
			{
				// no port specified - take default
				port = 3306;
			}
		}
		else if ("jdbc:postgresql:".equals(dbSystem))
		{
			try
			{
				port = Integer.parseInt((String)dbCon.get("PORT"));
			}
			catch (Exception e)
			{
				port = 5432;
			}
		}
		else
		{
			// Only MySQL and PostgreSQL are supported, matched by their exact DBSYSTEM prefixes,
			// so any other JDBC system stops config creation.
			throw new Exception("Database system " + dbSystem + " isn't supported!");
		}
		
		TunnelConfig config = new TunnelConfig(this);
		
		config.applicationName = pApplicationName;
		config.username        = username;
		config.password        = password;
		config.domain          = domain;
		config.application     = application;
		config.privateKey      = privateKey;
		config.port            = port;
		
		return config;
	}
	
	/**
	 * Creates a connection to OpenShift.
	 * 
	 * @param pUsername the username
	 * @param pPassword the password
	 * @return the connection
	 * @throws IOException if the connection couldn't be created
	 */
	public static IOpenShiftConnection openConnection(String pUsername, String pPassword) throws IOException
	{
		// Every connection is requested with a fixed client name and the given credentials, and a
		// new factory is created for each call.
		return new OpenShiftConnectionFactory().getConnection("VisionX", pUsername, pPassword);
	}
	
	/**
	 * Get the application.
	 * 
	 * @param pConfig the tunnel configuration
	 * @return the application
	 * @throws Exception if the application couldn't be found
	 */
	protected IApplication getApplication(TunnelConfig pConfig) throws Exception
	{
		// Credentials are required even when the domain and application are configured, because
		// both are looked up through the logged-in connection.
		if (!StringUtil.isEmpty(pConfig.username) && !StringUtil.isEmpty(pConfig.password))
		{
			IOpenShiftConnection  connection = openConnection(pConfig.username, pConfig.password);

			List<IDomain> domains = connection.getDomains();
			
			IDomain domain = null;
			int anz = domains.size();
			// A single domain is taken as is, but a configured domain name that differs from its
			// id is an error; an empty configured name accepts it.
			if (anz == 1)
			{
				domain = domains.get(0);
				
				if (!StringUtil.isEmpty(pConfig.domain) && !domain.getId().equals(pConfig.domain))
				{
					throw new Exception("Domain '" + pConfig.domain + "' wasn't found!");
				}
			}
			else if (anz > 1)
			{
				// With several domains the configured name must match one id exactly, and an empty
				// or null name matches none and ends in the not-found exception; for example,
				// domains a and b with domain b select b.
				for (int i = 0; i < anz && domain == null; i++)
				{
					if (domains.get(i).getId().equals(pConfig.domain))
					{
						domain = domains.get(i);
					}
				}
				
				if (domain == null)
				{
					throw new Exception("Domain '" + pConfig.domain + "' wasn't found!");
				}
			}
			else
			{
				throw new Exception("No Domain configured!");
			}
			
			IApplication application;
			// A named application is fetched directly; without a name the domain must hold exactly
			// one application, and zero or several are errors.
			if (!StringUtil.isEmpty(pConfig.application))
			{
				application = domain.getApplicationByName(pConfig.application);

				if (application == null)
				{
					throw new Exception("Application '" + pConfig.application + "' wasn't found!");
				}
			}
			else
			{
				List<IApplication> applications = domain.getApplications();
				anz = applications.size();
				if (anz != 1)
				{
					if (anz > 0)
					{
						throw new Exception("More than one application was found!");
					}
					else
					{
						throw new Exception("No application configured");
					}
				}
				application = applications.get(0);
			}
			return application;
		}
		else
		{
			throw new IllegalArgumentException("Username and password can't be empty!");
		}
	}
	
	/**
	 * Configures the JSch instance.
	 * 
	 * @param pJSch the JSch instance
	 * @param pConfig the tunnel configuration
	 * @return the configured JSch instance
	 * @throws JSchException if JSch couldn't be configured
	 */
	protected JSch configureJSch(JSch pJSch, TunnelConfig pConfig) throws JSchException
	{
		// A null key, for example from an unresolvable resource in createConfig, stops the setup
		// here before any session is created.
		if (pConfig.privateKey == null)
		{
			throw new JSchException("Private key wasn't found!");
		}
		else
		{
			// configure JSch
			JSch jsch;
			if (pJSch == null)
			{
				jsch = new JSch();
			}
			else
			{
				jsch = pJSch;
			}

			// The identity is named after the application, or private Key when no name is set, and
			// is added without a public key or passphrase.
			jsch.addIdentity(CommonUtil.nvl(pConfig.applicationName, "private Key"), pConfig.privateKey, null, null);
			
			return jsch;
		}
	}
	
	/**
	 * Creates a session.
	 * 
	 * @param pJSch JSch instance
	 * @param pApplication OpenShift application
	 * @return a session
	 * @throws Exception if the session couldn't be created
	 */
	protected Session getSession(JSch pJSch, IApplication pApplication) throws Exception
	{
		Matcher m = Pattern.compile("ssh://(.*)?\\@(.*)").matcher(pApplication.getSshUrl());
			
		if (!m.find())
		{
			throw new Exception("SSH connect string didn't match expected format: ssh://username@hostname");
		}
		
		Session session = pJSch.getSession(m.group(1), m.group(2), 22);
		
		session.setConfig("StrictHostKeyChecking", "no");
		session.setConfig("Compression", "yes");
		
		// The session is returned unconnected so the caller can set its interval and timeout
		// before connecting.
		return session;
	}
	
	/**
	 * The config for the tunnel.
	 */
	public static final class TunnelConfig
	{
		final AbstractOpenShift owner;
		
		/**
		 * Fields are package-private and filled directly by createConfig or OpenShiftTunnel;
		 * nothing is validated here, so consumers check for null or empty values themselves.
		 */
		String applicationName;
		
		String username;
		String password;
		
		String domain;
		String application;
		int port;
		byte[] privateKey;
		
		/**
		 * Constructor.
		 * 
		 * @param pOwner the owner
		 */
		public TunnelConfig(AbstractOpenShift pOwner)
		{
			owner = pOwner;
		}
		
	}
}
