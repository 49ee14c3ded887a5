package com.obnodor.visionx.server.object;

import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Zone;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.ProxyUtil;
import com.obnodor.util.Reflective;
import com.obnodor.util.SecureHash;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.ExceptionUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.EncodedClassTable;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.beans.DeployFeature;
import com.obnodor.visionx.deploy.CargoWrapper;
import com.obnodor.visionx.persist.DataSourceStorage;
import com.obnodor.visionx.persist.KeystoreStorage;
import com.obnodor.visionx.persist.ReactUISettingsStorage;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ant.AntRunner;
import com.obnodor.visionx.server.object.util.WeakStorageMap;
import com.obnodor.visionx.server.security.tunnel.IDeployment;
import com.obnodor.visionx.server.security.tunnel.TunnelProvider;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.util.ProgressStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.condition.Equals;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

import org.apache.catalina.ant.DeployTask;
import org.apache.catalina.ant.ServerinfoTask;
import org.apache.catalina.ant.UndeployTask;

/**
 * The <code>Deployment</code> class provides server side access for Ant tasks (deployment).
 */
public final class Deployment extends WeakStorageMap
{

	/** logger instance. */
	private static ILogger log = LoggerFactory.getInstance(Deployment.class);

	/** default authenticator. */
	private static Authenticator defaultAuthenticator;
	
	/** the ssl provider. */
	private static Provider sslProvider = null;

	/** 
	 * the trust manager.
	 */
	private static TrustManager[] trustManagers = null;

	/** 
	 * the hostname verifier.
	 */
	private static HostnameVerifier hostnameVerifier = null;
	
	/** default ssl socket factory */
	private static SSLSocketFactory defaultSocketFactory = null;

	/** default ssl hostname verifier */
	private static HostnameVerifier defaultHostnameVerifier = null;
	
	/** indicates if the security provider exists. */
	private boolean providerPreexisting = false;
	
	/**
	 * The temporary configuration file (if required).
	 */
	private File configFile = null;
	
	/**
	 * Creates a new instance of <code>Deployment</code>.
	 */
	@SuppressWarnings("unchecked")
	public Deployment()
	{
		// Every failure in this block, whatever its cause, ends in the same AnonymousException, so
		// callers only see that the check failed and never which step failed.
		try
		{
			String[] codebases = EncodedClassTable.getEncodedClasses();

			SecureHash sh = new SecureHash("MD5");
			
			for (int i = 0; i < codebases.length; i++)
			{
				try
				{
					// Each entry is first read as hex of a gzip stream holding a resource name. On
					// success the entry is replaced by that name, so the caller lookup further
					// down compares against names and not encoded text.
					byte[] decoded = CodecUtil.decodeHexAsBytes(codebases[i]);
					
					ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
					GZIPInputStream gin = new GZIPInputStream(bais);
					
					String classname = new String(FileUtil.getContent(gin, true), "UTF-8");
	
					sh.add(com.obnodor.util.type.ResourceUtil.getResourceAsStream(classname));
					
					codebases[i] = classname;
				}
				catch (Exception e)
				{
					// If an entry cannot be decoded, it is taken as a plain resource name. Only
					// when that resource cannot be read either does the check fail.
					try
					{
						sh.add(com.obnodor.util.type.ResourceUtil.getResourceAsStream(codebases[i]));
					}
					catch (Exception e1)
					{
						throw new Exception();
					}
				}
			}
			
			// The digest covers the resource contents in table order. Reordering the entries or
			// changing any of those resources changes the hash, and construction then fails.
			if (!EncodedClassTable.getBuildId().equals(sh.getHash()))
			{
				throw new Exception();
			}
			
			// This exception is created only to read the current stack. The same instance is
			// thrown when the caller check fails.
			Exception e = new Exception();
			
			StackTraceElement[] stes = e.getStackTrace();

			// If there are fewer than two frames, the check cannot pick a caller, so it is treated
			// as a failure.
			if (stes != null && stes.length >= 2)
			{
				// Frame 0 is this constructor. Its class name is looked up in the list of decoded
				// resource names, unless it is the SecurityChecks class, in which case frame 1 is
				// used instead.
				String callingClassName = stes[0].getClassName();
				
				if ("com.obnodor.visionx.SecurityChecks".equals(callingClassName))
				{
					callingClassName = stes[1].getClassName();
				}
				
				// Names are compared in resource form: for example, a.b.C becomes "/a/b/C.class".
				// The table must hold names in exactly that form for the lookup to succeed.
				if (ArrayUtil.indexOf(codebases, "/" + callingClassName.replace(".", "/") + ".class") < 0)
				{
					throw e;
				}
			}
			else
			{
				throw e;
			}
		}
		catch (Throwable e)
		{
			throw new AnonymousException("License violated!");
		}
	}
	
	/**
	 * Generate docker data for a V-IDX web application.
	 * 
	 * @param pApplicationName the name of the selected application
	 * @param pDockerFullOpen flag for full open docker
	 * @param pInfo additional deploy information
	 * @return the temporary file with docker data (zip)
	 * @throws Exception if docker data creation failed
	 */
	public IFileHandle createDocker(String pApplicationName, boolean pDockerFullOpen, DeployFeature pInfo) throws Exception
	{
		// The limitation check runs before the feature check. Both throw when they fail, so
		// nothing below runs without a license.
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Installation);
		LicenseAccess.checkFeature(ProductFeature.Installation);
		
		// The full-open flag is stored in pInfo before buildWar reads it. buildWar uses it to
		// decide whether to export the self-install database.
		pInfo.setSelfInstall(pDockerFullOpen);
		
		AntRunner ant = null;
		File dockerFile = null;
		
		String dbuser = null;
		String dbpw = null;
		
		if (pDockerFullOpen)
		{
			// The database user and password are read from the bundled Dockerfile, so the config
			// built into the WAR matches the database container. "admin" is used whenever an ENV
			// line is missing.
			dockerFile = new File(AppManager.getVisionX().getResourcesDir(), "/docker/db/Dockerfile");
			
			StringBuilder sbdocker = new StringBuilder(new String(FileUtil.getContent(dockerFile), "UTF-8"));
			
			dbuser = "admin";
			dbpw = "admin";
			
			int sbidx = sbdocker.indexOf("ENV POSTGRES_USER");
			
			// The test is "> 0", not ">= 0", so an ENV line at the very start of the file is
			// ignored and the default is kept. The value runs up to the next newline, and all
			// whitespace inside it is removed.
			if (sbidx > 0)
			{
				dbuser = StringUtil.removeWhitespaces(sbdocker.substring(sbidx + "ENV POSTGRES_USER".length(), sbdocker.indexOf("\n", sbidx + "ENV POSTGRES_USER".length())));
			}
			
			sbidx = sbdocker.indexOf("ENV POSTGRES_PASSWORD");
			
			if (sbidx > 0)
			{
				dbpw = StringUtil.removeWhitespaces(sbdocker.substring(sbidx + "ENV POSTGRES_PASSWORD".length(), sbdocker.indexOf("\n", sbidx + "ENV POSTGRES_PASSWORD".length())));
			}
			
			String dburl = "jdbc:postgresql://app-db:5432/" + StringUtil.removeWhitespaces(pApplicationName.toLowerCase());
			
			// This sets configFile, which buildWar passes to Ant as app.config.
			createTemporaryConfig(pApplicationName, dburl, dbuser, dbpw);
		}
		
		File war = null;
		
		// buildWar already deletes the temporary config in its own finally block. The delete here
		// also covers the case where buildWar fails before it reaches that block.
		try
		{
			war = buildWar(pApplicationName, null, null, pInfo);
		}
		finally
		{
			if (pDockerFullOpen)
			{
				deleteTemporaryConfig(pApplicationName);
			}
		}
		
		// The WAR must already exist at this point, because the docker targets take its path from
		// war.path.
		ant = new AntRunner(pApplicationName, AntRunner.getResourceFile("deployment.xml"));
		ant.setProperty("war.path", war.getAbsolutePath());
		
		ReactUISettingsStorage.applyProperties(ant, pApplicationName);
		
		log.debug("ANT start");
		
		if (pDockerFullOpen)
		{
			// The target is chosen by the flag: "docker" packs the database container too, while
			// "docker_apponly" packs only the application.
			ant.execute("docker");
		}
		else
		{
			ant.execute("docker_apponly");
		}
		
		log.debug("ANT stop");
		
		// The Ant target reports its output through the resultfile property. The download name is
		// replaced so the client gets a predictable file name.
		FileHandle fh = new FileHandle(new File(ant.getProperty("resultfile")));
		fh.setFileName(pApplicationName + "-docker.zip");
		return fh;
	}
	
	/**
	 * Creates the deployable WAR.
	 * 
	 * @param pApplicationName the name of the selected application
	 * @param pInfo deploy information
	 * @return the temporary file with the WAR
	 * @throws Exception if WAR creation failed
	 */
	public IFileHandle createWar(String pApplicationName, DeployFeature pInfo) throws Exception
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Installation);
		LicenseAccess.checkFeature(ProductFeature.Installation);
		
		FileHandle fh = new FileHandle(buildWar(pApplicationName, null, null, pInfo));
		fh.setFileName(pApplicationName + ".war");
		return fh;
	}
	
	/**
	 * Creates the deployable JakartaEE WAR.
	 * 
	 * @param pApplicationName the name of the selected application
	 * @param pInfo deploy information
	 * @return the temporary file with the WAR
	 * @throws Exception if JakartaEE WAR creation failed
	 */
	public IFileHandle createJakartaWar(String pApplicationName, DeployFeature pInfo) throws Exception
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Installation);
		LicenseAccess.checkFeature(ProductFeature.Installation);
		
		// transformWar rewrites the javax namespace to jakarta in a copy of the WAR produced by
		// buildWar.
		File file = transformWar(pApplicationName, buildWar(pApplicationName, null, null, pInfo));
		
		FileHandle fh = new FileHandle(file);
		fh.setFileName(pApplicationName + ".war");
		return fh;
	}	
	
	/**
	 * Creates the deployable Desktop application. Optionally signs the application.
	 *
	 * @param pApplicationName the name of the selected application
	 * @param pInfo the app.config encryption and html5 flag
	 * @return the temporary desktop archive file
	 * @throws Exception if Desktop archive creation failed
	 */
	public IFileHandle createDesktopApplication(String pApplicationName, DeployFeature pInfo) throws Exception
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Desktop);
		LicenseAccess.checkFeature(ProductFeature.Desktop);

		return executeAnt(pApplicationName, "desktop", pInfo);
	}
	
	/**
	 * Creates the deployable IoT device application. Optionally signs the application.
	 *
	 * @param pApplicationName the name of the selected application
	 * @param pInfo deploy information
	 * @return the temporary IoT archive file
	 * @throws Exception if IoT archive creation failed
	 */
	public IFileHandle createIoTApplication(String pApplicationName, DeployFeature pInfo) throws Exception
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.IoT);
		LicenseAccess.checkFeature(ProductFeature.IoT);

		return executeAnt(pApplicationName, "iot", pInfo);
	}
	
	/**
	 * Executes ant to create files.
	 * 
	 * @param pApplicationName the application name
	 * @param pAntTarget the ant target
	 * @param pInfo deploy information
	 * @return the file handle
	 * @throws Exception if the file creation fails
	 */
	private IFileHandle executeAnt(String pApplicationName, String pAntTarget, DeployFeature pInfo) throws Exception
	{
		// The finally block always drops the temporary config, so it applies to one build only.
		try
		{
			AntRunner ant = new AntRunner(pApplicationName, AntRunner.getResourceFile("deployment.xml"));
			
			// A stale configFile reference whose file is already gone is skipped, and the zone's
			// own config is used instead.
			if (configFile != null && configFile.exists())
			{
				ant.setProperty("app.config", configFile.getAbsolutePath());
			}
			
			ant.setProperty("app.config.encrypt", Boolean.toString(pInfo.isEncrypt()));
			ant.setProperty("app.config.html5", Boolean.toString(pInfo.isHtml5()));
			
			// Signing is switched on only when a default keystore exists for the application.
			if (KeystoreStorage.getDefaultKeystore(pApplicationName) != null)
			{
				ant.setProperty("app.sign", Boolean.TRUE.toString());
			}
			
			// The client libraries come from the install directory, from "lib" or else from
			// "libs". When there is no install directory, they come from the location of the
			// Tomcat classes.
			if (HeadlessUtil.getInstallDirectory() != null)
			{
				File tmp = new File(HeadlessUtil.getInstallDirectory(), "/lib");

				if (!tmp.exists())
				{
					tmp = new File(HeadlessUtil.getInstallDirectory(), "/libs");
				}
				
				ant.setProperty("app.clientlibs", tmp.getAbsolutePath());
			}
			else
			{				
				//client libs from the location of the Tomcat classes
				ant.setProperty("app.clientlibs", ResourceUtil.getPathForClass(ResourceUtil.getFqClassName("org.apache.catalina.startup.Tomcat")));
			}
			
			ant.setProperty("app.javafx", Boolean.toString(pInfo.isJavaFX()));
			
			ReactUISettingsStorage.applyProperties(ant, pApplicationName);
			
			ant.execute(pAntTarget);
	
			File resultFile = new File(ant.getProperty("resultfile"));
			
			FileHandle fh = new FileHandle(resultFile);
			fh.setFileName(resultFile.getName());
			return fh;
		}
		finally
		{
			deleteTemporaryConfig(pApplicationName);
		}
	}
	
	/**
	 * Creates the deployable WAR as a webservice project.
	 * 
	 * @param pApplicationName the name of the selected application
	 * @param pInfo deployment information
	 * @return the temporary file with the WAR
	 * @throws Exception if WAR creation failed
	 */
	public IFileHandle createWebService(String pApplicationName, DeployFeature pInfo) throws Exception
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.WebServices);
		LicenseAccess.checkFeature(ProductFeature.WebServices);
		
		File tmp = null;
		
		XmlWorker worker = new XmlWorker();
		worker.setValidationEnabled(false);
		
		try
		{
			AntRunner ant = new AntRunner(pApplicationName, AntRunner.getResourceFile("deployment.xml"));

			// The service web.xml and logging.properties are written into this temporary
			// directory. Ant reads them from there through app.serviceconfig, and the finally
			// block deletes the directory.
			tmp = AntRunner.createOutputDirectory();
			
			ant.setProperty("app.serviceconfig", tmp.getAbsolutePath());
			
			if (configFile != null && configFile.exists())
			{
				ant.setProperty("app.config", configFile.getAbsolutePath());
			}

			ant.setProperty("app.config.encrypt", Boolean.toString(pInfo.isEncrypt()));
			// Web service archives never get the HTML5 client, whatever pInfo holds.
			ant.setProperty("app.config.html5",   "false");

			ReactUISettingsStorage.applyProperties(ant, pApplicationName);
			
			AppManager vx = AppManager.getVisionX();
			
			File serviceDir = new File(vx.getResourcesDir(), "/webservice");
			
			XmlNode webXml = worker.read(new File(serviceDir, "web.xml"));
			
			// The display name is set to the application name followed by " Services".
			webXml.getNode("web-app").setNode("/display-name", pApplicationName + " Services");
			
			worker.write(new File(tmp, "web.xml"), webXml);

			Hashtable<String, String> tokens = new Hashtable<String, String>();
			// For example, "Shop" gives the token value "shop-services" in logging.properties,
			// which is written as ISO-8859-1.
			tokens.put("[APPNAME]", pApplicationName.toLowerCase() + "-services");
			
			FileUtil.replace(new File(serviceDir, "/classes/logging.properties"), 
							 new File(tmp, "logging.properties"), 
							 tokens, "ISO-8859-1");
			
			ant.execute("webservice");
			
			FileHandle fh = new FileHandle(new File(ant.getProperty("resultfile")));
			fh.setFileName(pApplicationName + "-services.war");
			return fh;
		}
		finally
		{
			// Both the temporary config and the service directory are removed, whether the build
			// succeeds or fails.
			deleteTemporaryConfig(pApplicationName);
			
			if (tmp != null)
			{
				FileUtil.delete(tmp);
			}
		}
	}
	
	/**
	 * Checks if a server could be found on given path "protocol://host:port/manager/text".
	 *
	 * @param pApplicationName the name of the selected application
	 * @param pVersion the server version
	 * @param pProtocol the server protocol
	 * @param pHost the host
	 * @param pPort the port
	 * @param pManagerPath path to the manager app, e.g. /es/manager
	 * @param pUsername the TomEE user name
	 * @param pPassword the TomEE password
	 * @return the server info
	 * @throws Exception if the connection failed
	 */
	public String checkTomcat(String pApplicationName, String pVersion,
							  String pProtocol, String pHost, String pPort, String pManagerPath, 
			 				  String pUsername, String pPassword) throws Exception
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Installation);
		LicenseAccess.checkFeature(ProductFeature.Installation);
		
		// The proxy and SSL defaults set here are JVM-wide. They are undone in the finally block
		// below, which must stay paired with these two calls.
		applyZoneProxy(pApplicationName);
		
		enableHttps(pProtocol);
		
		try
		{
			ServerinfoTask task = new ServerinfoTask();
			task.setFailonerror(true);
			task.setUrl(getManagerPath(pVersion, buildUrl(pProtocol, pHost, pPort, pManagerPath)));
			task.setUsername(pUsername);
			// A null password is sent as an empty string.
			task.setPassword(CommonUtil.nvl(pPassword, ""));

			try
			{
				String sInfo = AntRunner.execute(task);
				
				// The first line of the manager output is skipped. Only the part after the first
				// ":" of the second line is returned, and the result is null when there is no
				// second line.
				List<String> infos = StringUtil.separateList(sInfo, "\n", true);
				
				int dim = infos.size();
				for (int i = 1; i < dim; i++)
				{
					List<String> infoparts = StringUtil.separateList(infos.get(i), ":", true);
					
					if (i == 1)
					{
						return infoparts.get(1);
					}
				}
				
				return null;
			}
			catch (RuntimeException e)
			{
				// The root cause is mapped to a short message for the user. The 401 and 403 tests
				// look for the status code with a space on both sides inside the IO message.
				Throwable rootEx = ExceptionUtil.getRootCause(e);
				
				if (rootEx instanceof ConnectException)
				{
					throw new Exception("Server is not available!");
				}
				else 
				if (rootEx instanceof IOException)
				{
					if (rootEx.getMessage().contains(" 401 "))
					{
						throw new Exception("Invalid credentials!");
					}
					else
					if (rootEx.getMessage().contains(" 403 "))
					{
						throw new Exception("Access denied!");
					}
					else
					if (rootEx instanceof FileNotFoundException)
					{
						throw new Exception("Manager path is invalid or access denied!");
					}
					else 
					if (rootEx instanceof MalformedURLException)
					{
						throw new Exception("Invalid server address!");
					}
					else
					{
						throw new Exception("Authentication failed!");
					}
				}
				
				// Runtime failures without an IO root cause are passed on unchanged.
				throw e;
			}
		}
		finally
		{
			clearProxy();
			restoreSsl();
		}
	}
	
	/**
	 * Checks if a server could be found on given path "protocol://host:port".
	 * 
	 * @param pAppName the name of the selected application
	 * @param pVersion the server version
	 * @param pHost the server IP address
	 * @param pPort the server port
	 * @param pUserName the user name
	 * @param pPassword the password
	 * @throws Throwable thrown when something is wrong
	 */
	public void checkJBoss(String pAppName,
						   String pVersion,
						   String pHost, String pPort, String pUserName, String pPassword) throws Throwable
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Installation);
		LicenseAccess.checkFeature(ProductFeature.Installation);

		CargoWrapper wrapper = new CargoWrapper(pAppName, getJBossProfile(pVersion));
		wrapper.setHost(pHost);
		wrapper.setPort(pPort);
		wrapper.setUserName(pUserName);
		wrapper.setPassword(pPassword);
		
		wrapper.check();
	}

	/**
	 * Checks if a server could be found on given path "protocol://host:port".
	 * 
	 * @param pAppName the name of the selected application
	 * @param pVersion the server version
	 * @param pHost the server IP address
	 * @param pPort the server port
	 * @param pUserName the user name
	 * @param pPassword the password
	 * @throws Throwable thrown when something is wrong
	 */
	public void checkGlassfish(String pAppName,
							   String pVersion,
							   String pHost, String pPort, String pUserName, String pPassword) throws Throwable
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Installation);
		LicenseAccess.checkFeature(ProductFeature.Installation);
		
		try
		{
			CargoWrapper wrapper = new CargoWrapper(pAppName, getGlassfishProfile(pVersion));
			wrapper.setHost(pHost);
			wrapper.setPort(pPort);
			wrapper.setUserName(pUserName);
			wrapper.setPassword(pPassword);
			
			wrapper.check();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Deploys the WAR to a Tomcat or TomEE server on given path "http(s)://host:port/<pApplicationPath>".
	 * 
	 * @param pApplicationName the name of the selected application
	 * @param pVersion the server version
	 * @param pProtocol the server protocol
	 * @param pHost the host
	 * @param pPort the port
	 * @param pManagerPath path to the manager app, e.g. /es/manager
	 * @param pUsername the user name
	 * @param pPassword the password
	 * @param pApplicationPath the application path
	 * @param pInfo additional deploy information
	 * @throws Exception if the deployment failed
	 */
	public void deployTomcat(String pApplicationName, String pVersion, 
			                 String pProtocol, String pHost, String pPort, String pManagerPath,
							 String pUsername, String pPassword,
							 String pApplicationPath, DeployFeature pInfo) throws Exception
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Installation);
		LicenseAccess.checkFeature(ProductFeature.Installation);

		// Every "/" is removed and a single leading one is added back. For example, "/shop/"
		// becomes "/shop", while "/" alone is rejected as empty.
		pApplicationPath = StringUtil.replace(pApplicationPath, "/", "");

		if (pApplicationPath == null || pApplicationPath.trim().length() == 0)
		{
			throw new Exception("Invalid application path!");
		}
		pApplicationPath = "/" + pApplicationPath;

		applyZoneProxy(pApplicationName);
		
		enableHttps(pProtocol);

		try 
		{
			String sPassword = CommonUtil.nvl(pPassword, "");
			String sPath = getManagerPath(pVersion, buildUrl(pProtocol, pHost, pPort, pManagerPath));
			
			// An undeploy runs first so the deploy does not clash with an existing application.
			// Its failures are only logged, because the application may not be deployed yet.
			UndeployTask undeployTask = new UndeployTask();
			undeployTask.setFailonerror(false);
			undeployTask.setUrl(sPath);
			undeployTask.setUsername(pUsername);
			undeployTask.setPassword(sPassword);
			undeployTask.setPath(pApplicationPath);
			
			try 
			{
				String undeployOut = AntRunner.execute(undeployTask);
				
				log.debug(undeployOut);
			} 
			catch (Exception e) 
			{
				log.error(e);
			}		
			
			// The codebase written into the app config is the public URL of the deployed
			// application.
			File war = buildWar(pApplicationName, buildUrl(pProtocol, pHost, pPort, pApplicationPath), null, pInfo);
	
			// For manager versions 10.x and 11.x, the WAR is converted to the jakarta namespace.
			if ("10.x".equals(pVersion) || "11.x".equals(pVersion))
			{
				war = transformWar(pApplicationName, war);
			}
			
			DeployTask deployTask = new DeployTask();
			deployTask.setFailonerror(false);
			deployTask.setUrl(sPath);
			deployTask.setUsername(pUsername);
			deployTask.setPassword(sPassword);
			deployTask.setPath(pApplicationPath);
			deployTask.setWar(war.toURI().toString());
			
			try 
			{
				String deployOut = AntRunner.execute(deployTask);
	
				log.debug(deployOut);
				
				// The manager answers with a line starting "OK - ". For any other answer, the text
				// after the first " - " becomes the error message, or the whole answer when there
				// is no " - ".
				if (!deployOut.startsWith("OK - "))
				{
					int pos = deployOut.indexOf(" - ");
					
					if (pos < 0)
					{
						throw new Exception(deployOut);
					}
					else
					{
						throw new Exception(deployOut.substring(pos + 3));
					}
				}
			} 
			catch (Exception e) 
			{
				log.error(e);
				
				throw e;
			}
		}
		finally
		{
			clearProxy();
			restoreSsl();
		}
	}

	/**
	 * Deploys the WAR to a JBoss server on given path "http(s)://host:port/&lt;pApplicationPath&gt;".
	 * 
	 * @param pApplicationName the name of the selected application
	 * @param pVersion the server version
	 * @param pProtocol the protocol
	 * @param pHost the host (also used as cargo host)
	 * @param pPort the port
	 * @param pCargoPort the cargo port
	 * @param pUserName the user name
	 * @param pPassword the password
	 * @param pApplicationPath the application path
	 * @param pInfo additional deploy information
	 * @throws Throwable if the deployment failed
	 */
	public void deployJBoss(String pApplicationName, String pVersion,
							String pProtocol, String pHost, String pPort,
			                String pCargoPort, String pUserName, String pPassword,
							String pApplicationPath, DeployFeature pInfo) throws Throwable
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Installation);
		LicenseAccess.checkFeature(ProductFeature.Installation);

		CargoWrapper wrapper = new CargoWrapper(pApplicationName, getJBossProfile(pVersion));
		wrapper.setHost(pHost);
		wrapper.setPort(pCargoPort);
		wrapper.setUserName(pUserName);
		wrapper.setPassword(pPassword);
		
		// The codebase URL is built from the application name, while the WAR name comes from
		// pApplicationPath.
		File war = buildWar(pApplicationName, buildUrl(pProtocol, pHost, pPort, pApplicationName), pApplicationPath, pInfo);
		
		wrapper.deploy(war.getAbsolutePath());
	}

	/**
	 * Deploys the WAR to a GlassFish server on given path "http(s)://host:port/&lt;pApplicationPath&gt;".
	 * 
	 * @param pApplicationName the name of the selected application
	 * @param pVersion the server version
	 * @param pProtocol the protocol
	 * @param pHost the host (also used as cargo host)
	 * @param pPort the port
	 * @param pCargoPort the cargo port
	 * @param pUserName the user name
	 * @param pPassword the password
	 * @param pApplicationPath the application path
	 * @param pInfo additional deploy information
	 * @throws Throwable if the deployment failed
	 */
	public void deployGlassfish(String pApplicationName, String pVersion, 
								String pProtocol, String pHost, String pPort,
			                    String pCargoPort, String pUserName, String pPassword,
								String pApplicationPath, DeployFeature pInfo) throws Throwable
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Installation);
		LicenseAccess.checkFeature(ProductFeature.Installation);

		CargoWrapper wrapper = new CargoWrapper(pApplicationName, getGlassfishProfile(pVersion));
		wrapper.setHost(pHost);
		wrapper.setPort(pCargoPort);
		wrapper.setUserName(pUserName);
		wrapper.setPassword(pPassword);
		
		File war = buildWar(pApplicationName, buildUrl(pProtocol, pHost, pPort, pApplicationName), pApplicationPath, pInfo);
		
		wrapper.deploy(war.getAbsolutePath());		
	}

	/**
	 * Deploys a new Tunnel provider.
	 * 
	 * @param pApplicationName the name of the selected application
	 * @param pInfo additional deploy information
	 * @return the path (external) to the provider
	 * @throws Exception if deployment fails
	 */
	public String deployTunnelProvider(String pApplicationName, DeployFeature pInfo) throws Exception
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Installation);
		LicenseAccess.checkFeature(ProductFeature.Installation);
		
		SessionContext ctx = SessionContext.getCurrentInstance();
		
		// The progress stream is cached under the master session id, so another request can poll
		// it. Without a session the key is just ":Progress".
		String id = (ctx != null ? ctx.getMasterSession().getId() : "") + ":Progress";
		
		ProgressStream progress = new ProgressStream(LoggerFactory.getInstance(Deployment.class).isEnabled(LogLevel.DEBUG) ? System.out : null);
		
		try
		{
			progress.writeln("Creating archive");
			
			// While the deployment runs the entry never expires. The finally block gives it 30
			// seconds so a late poll can still read the final state.
			ObjectCache.put(id, progress, -1);  //may take a while! don't expire...
			
			AppManager manager = AppManager.getInstance(pApplicationName);
		
			IDeployment deploy = TunnelProvider.getInstance().createDeployment(manager);

			File tmpdir = AntRunner.createOutputDirectory();
			File tmpConfig = new File(tmpdir, "config.xml");
			
			XmlWorker xwrk = new XmlWorker();
			
			XmlNode config = xwrk.read(manager.getApplicationZone().getFile());
			// The tunnel node is removed from the copied config, so the deployed application does
			// not get the tunnel settings.
			config.removeNode("/application/tunnel");
			xwrk.write(tmpConfig, config);
			
			// The copy becomes configFile, which buildWar then uses as app.config and deletes
			// afterwards.
			configFile = tmpConfig;
			
			if (deploy != null)
			{
				try
				{
					deploy.configure(manager.getApplicationName(), configFile);
				}
				catch (Exception e)
				{
					// A failed configuration deletes the copied config, so the next package of this
					// session doesn't take it.
					deleteTemporaryConfig(manager.getApplicationName());
					
					throw e;
				}

				File file = buildWar(pApplicationName, null, null, pInfo);
				
				return deploy.execute(manager.getApplicationName(), file);
			}
			else
			{
				// Without a deployment option, nothing else would delete the copied config, so it
				// is removed here.
				deleteTemporaryConfig(manager.getApplicationName());
				
				throw new Exception("Deployment option wasn't found for " + TunnelProvider.getName(manager));
			}
		}
		finally
		{
			ObjectCache.put(id, progress, 30000L);
		}
	}
	
	/**
	 * Creates a V.IDX database for cloud.
	 * 
	 * @param pApplicationName The name of the selected application
	 * @param pUseDefaultDatabase to use the default database
	 * @return The complete database structure and data
	 * @throws Exception If exporting database structure or data fails, or if no default datasource is configured.
	 */
	@SuppressWarnings("unchecked")
	public IBean createVisionXCloud(String pApplicationName, boolean pUseDefaultDatabase) throws Exception
	{
		LicenseAccess.checkFeature(ProductFeature.VisionXCloud);
		
		AntRunner ant = new AntRunner(pApplicationName, AntRunner.getResourceFile("deployment.xml"));
		
		ReactUISettingsStorage.applyProperties(ant, pApplicationName);

		// The self-install export always runs for the cloud archive, so a SecurityManager
		// datasource is required.
		installSelfInstallDatabase(ant);
		
		log.debug("ANT start");
		
		if (pUseDefaultDatabase)
		{
			ant.execute("visionxcloud.dbonly");
		}
		else
		{
			ant.execute("visionxcloud");
		}
		
		FileHandle fh = new FileHandle(new File(ant.getProperty("resultfile")));
		fh.setFileName(pApplicationName + "-visionxcloud.zip");

		Bean cloudBean = new Bean();
		cloudBean.put("archive", fh);
		
		// The config and web.xml are returned separately only for the full variant. The dbonly
		// target does not set those properties.
		if (!pUseDefaultDatabase)
		{
			FileHandle config = new FileHandle(new File(ant.getProperty("resultfile.config")));
			config.setFileName("config.xml");
			
			FileHandle webxml = new FileHandle(new File(ant.getProperty("resultfile.deploymentDescriptor")));
			webxml.setFileName("web.xml");
			
			//extra fields
			cloudBean.put("config", config);
			cloudBean.put("deploymentDescriptor", webxml);
		}
		
		return cloudBean;
	}
	
	/**
	 * Creates the war archive.
	 * 
	 * @param pApplicationName the application name
	 * @param pCodebase the codebase of the app.config (may be <code>null</code>)
	 * @param pWarPath the relative war path (may be <code>null</code>)
	 * @param pInfo deploy information
	 * @return the temporary war archive file
	 * @throws Exception if the build failed
	 */
	private File buildWar(String pApplicationName, String pCodebase, String pWarPath, DeployFeature pInfo) throws Exception
	{
		try
		{
			AntRunner ant = new AntRunner(pApplicationName, AntRunner.getResourceFile("deployment.xml"));
			
			// A null codebase or war path leaves the build file's default for that property.
			if (pCodebase != null)
			{
				ant.setProperty("app.codebase", pCodebase);
			}
			
			if (pWarPath != null)
			{
				ant.setProperty("war.name", pWarPath);
			}
			
			if (configFile != null && configFile.exists())
			{
				ant.setProperty("app.config", configFile.getAbsolutePath());
			}
			
			if (KeystoreStorage.getDefaultKeystore(pApplicationName) != null)
			{
				ant.setProperty("app.sign", Boolean.TRUE.toString());
			}
			
			ant.setProperty("app.config.encrypt", Boolean.toString(pInfo.isEncrypt()));
			ant.setProperty("app.config.html5", Boolean.toString(pInfo.isHtml5()));

			ReactUISettingsStorage.applyProperties(ant, pApplicationName);
	
			// The database export is added only when pInfo asks for self-install, as createDocker
			// does with its full-open flag.
			if (pInfo.isSelfInstall())
			{
				installSelfInstallDatabase(ant);
			}
			
			log.debug("ANT start");
			
			ant.execute("war");
			
			log.debug("ANT stop");
			
			return new File(ant.getProperty("resultfile"));
		}
		finally
		{
			// The temporary config is cleared after every build, so the next build uses the zone
			// config again unless a new temporary config is created.
			deleteTemporaryConfig(pApplicationName);
		}
	}
	
	/**
	 * Transforms the javax namespace of the given WAR archive to jakarta.
	 * 
	 * @param pApplicationName the application name
	 * @param pWarFile the WAR archive file
	 * @return the temporary JakartaEE WAR archive file
	 * @throws Exception if the build failed
	 */
	private File transformWar(String pApplicationName, File pWarFile) throws Exception
	{
		AntRunner ant = new AntRunner(pApplicationName, AntRunner.getResourceFile("deployment.xml"));

		ant.setProperty("war.file", pWarFile.getAbsolutePath());

		ant.execute("transform.javax");
		
		return new File(ant.getProperty("resultfile"));
	}
	
	/**
	 * Creates the self install database export files and sets them as ant properties.
	 * 
	 * @param pAntRunner The {@link AntRunner}
	 * @return The created directory with the export files
	 * @throws Exception If exporting database structure or data fails, or if no SecurityManager datasource is configured.
	 */
	@SuppressWarnings("unchecked")
	private File installSelfInstallDatabase(AntRunner pAntRunner) throws Exception
	{
		DataSourceStorage storage = new DataSourceStorage();
		
		storage.open();

		List<IBean> dslist;
		
		try
		{
			dslist = storage.fetchBean(new Equals("APPL_ID", pAntRunner.getApplicationName()), null, 0, -1);
		}
		finally
		{
			storage.close();
		}

		IBean secDS = null;
		
		// The first datasource marked SECURITYMANAGER = "Y" is used.
		for (int i = 0, cnt = dslist.size(); secDS == null && i < cnt; i++)
		{
			IBean util = dslist.get(i);
			
			if ("Y".equals(util.get("SECURITYMANAGER")))
			{
				secDS = util;
			}
		}
		
		if (secDS == null)
		{
			throw new RuntimeException("Can't deploy database because SecurityManager datasource was not found!");
		}

		// The export files stay in this directory until later. Ant reads them through the
		// selfInstall properties after this method returns.
		File tmpDir = AntRunner.createOutputDirectory();

		File structFile = null, dataExportFile = null;

		DBManipulation deploySource = null;
		
		deploySource = DBManipulation.getDBManipulationFromUrlAndUsername((String)secDS.get("URL"), 
                                                                          (String)secDS.get("USERNAME"), 
                                                                          (String)secDS.get("PASSWORD"));

		structFile = new File(tmpDir, "db_default.xml");
		deploySource.exportStructureXML(structFile, deploySource.getDefaultSchema(), false);

		dataExportFile = new File(tmpDir, "db_default.dbd");

		deploySource.exportData(dataExportFile, deploySource.getDefaultSchema(), null);

		pAntRunner.setProperty("app.config.selfInstall", "true");
		pAntRunner.setProperty("app.config.selfInstall.xml", structFile.getAbsolutePath());
		pAntRunner.setProperty("app.config.selfInstall.dbd", dataExportFile.getAbsolutePath());

		return tmpDir;
	}

	/**
	 * Builds an URL.
	 * 
	 * @param pProtocol the protocol
	 * @param pHost the host
	 * @param pPort the port
	 * @param pPath the path
	 * @return the URL
	 */
	private String buildUrl(String pProtocol, String pHost, String pPort, String pPath)
	{
		StringBuilder sbURL = new StringBuilder();
		sbURL.append(pProtocol);
		sbURL.append("://");
		sbURL.append(pHost);
		if (pPort != null && pPort.trim().length() > 0)
		{
			sbURL.append(":");
			sbURL.append(pPort);
		}
		sbURL.append("/");
		if (pPath != null)
		{
			// Every "/" in the path is removed, so nested paths are collapsed into one segment.
			sbURL.append(StringUtil.replace(pPath, "/", "").trim());
		}
		return sbURL.toString();
	}

	/**
	 * Get the manager path with extension. May be null.
	 * 
	 * @param pVersion the version
	 * @param pManagerPath the manager path without extension
	 * @return the manager path with extension, or <code>null</code> for an unknown version
	 */
	private String getManagerPath(String pVersion, String pManagerPath)
	{
		// For 6.x the path is used as it is. For 7.x to 11.x "/text" is appended, and any other
		// version gives null.
		if ("6.x".equals(pVersion))
		{
			return pManagerPath;
		}
		else if ("7.x".equals(pVersion) || "8.x".equals(pVersion) || "9.x".equals(pVersion) || "10.x".equals(pVersion) || "11.x".equals(pVersion))
		{
			return pManagerPath + "/text";
		}
		return null;
	}

	/**
	 * Get the JBoss profile.
	 * 
	 * @param pVersion the version
	 * @return the profile
	 */
	private String getJBossProfile(String pVersion)
	{
		if ("5.1.x".equals(pVersion))
		{
			return "jboss51";
		}
		else if ("6.x".equals(pVersion))
		{
			return "jboss6";
		}
		else if ("7.x".equals(pVersion))
		{
			return "jboss7";
		}
		else if ("7.1.x".equals(pVersion))
		{
			return "jboss71";
		}
		else if ("8.x".equals(pVersion))
		{
			// 8.x, 9.x and 10.x all use the same wildfly8 profile.
			return "wildfly8";
		}
		else if ("9.x".equals(pVersion))
		{
			return "wildfly8";
		}
		else if ("10.x".equals(pVersion))
		{
			return "wildfly8";
		}
		return null;
	}

	/**
	 * Get the GlassFish profile.
	 * 
	 * @param pVersion the version
	 * @return the profile
	 */
	private String getGlassfishProfile(String pVersion)
	{
		if ("3.0.x".equals(pVersion))
		{
			return "glassfish3";
		}
		else if ("3.1.x".equals(pVersion))
		{
			return "glassfish31";
		}
		else if ("4.x".equals(pVersion))
		{
			return "glassfish4";
		}
		return null;
	}
	
	/**
	 * Sets the proxy server if configured.
	 * 
	 * @param pApplicationName the application name
	 * @throws Exception if a proxy could not be applied
	 */
	private void applyZoneProxy(String pApplicationName) throws Exception
	{
		AppManager manager = AppManager.getInstance(pApplicationName);
		
		Deployment.setProxy(manager.getApplicationZone());
	}
	
	/**
	 * Sets the proxy server if configured. Note: this might overwrite existing system settings.
	 * 
	 * @param pZone the application's zone
	 * @throws Exception if a proxy could not be applied
	 */
	public static void setProxy(Zone pZone) throws Exception
	{
		setProxy(pZone, null);
	}
	
	/**
	 * Sets the proxy server if configured. Note: this might overwrite existing system settings.
	 * 
	 * @param pZone the application's zone
	 * @param pCheckAddress to check for system proxy, otherwise fall back to zone/session settings
	 * @throws Exception if a proxy could not be applied
	 */
	public static synchronized void setProxy(Zone pZone, String pCheckAddress) throws Exception
	{
		Properties props = System.getProperties();
		
		Proxy sysProxy;
		
		try
		{
			// The system proxy is looked up only when a check address is given. If the lookup
			// fails, it is treated as having no system proxy.
			sysProxy = pCheckAddress != null ? ProxyUtil.getSystemProxy(pCheckAddress) : null;
		}
		catch (Exception e)
		{
			sysProxy = null;
			
			log.error(e);
		}
		
		boolean sessionEnabled = false;
		
		ISession session = SessionContext.getCurrentSession();
		
		if (session != null)
		{
			sessionEnabled = Boolean.parseBoolean((String)session.getProperty("visionx.run.proxyEnabled"));
		}
		
		boolean isProxy = false;
		
		// Proxy settings from the session take precedence over those in the zone.
		if (!sessionEnabled)
		{
			isProxy = pZone != null && Boolean.parseBoolean(pZone.getProperty("/application/http/proxy/enabled", "false"));
		}
		else
		{
			isProxy = true;
		}

		if (isProxy || sysProxy != null)
		{
			// This marker tells clearProxy that there is something to undo. The current values are
			// saved under "old." keys so clearProxy can put them back.
			props.setProperty("vx.deployment.proxyset", Boolean.valueOf(true).toString());
			
			if (props.getProperty("http.proxyHost") != null)
			{
				props.setProperty("old.http.proxyHost", props.getProperty("http.proxyHost"));
				props.setProperty("old.http.proxyPort", props.getProperty("http.proxyPort"));
			}
			if (props.getProperty("https.proxyHost") != null)
			{
				props.setProperty("old.https.proxyHost", props.getProperty("https.proxyHost"));
				props.setProperty("old.https.proxyPort", props.getProperty("https.proxyPort"));
			}
			
			if (props.getProperty("http.proxyUser") != null)
			{
				props.setProperty("old.http.proxyUser", props.getProperty("http.proxyUser"));
				props.setProperty("old.http.proxyPassword", props.getProperty("http.proxyPassword"));
			}
			if (props.getProperty("https.proxyUser") != null)
			{
				props.setProperty("old.https.proxyUser", props.getProperty("https.proxyUser"));
				props.setProperty("old.https.proxyPassword", props.getProperty("https.proxyPassword"));
			}
			
			if (isProxy)
			{
				String host;
				String port;
				if (sessionEnabled)
				{
					host = (String)session.getProperty("visionx.run.proxyHost");
					port = (String)session.getProperty("visionx.run.proxyPort");
				}
				else
				{
					host = pZone.getProperty("/application/http/proxy/host");
					port = pZone.getProperty("/application/http/proxy/port");
				}
				
				props.setProperty("http.proxyHost", host);
				props.setProperty("http.proxyPort", port);
				props.setProperty("https.proxyHost", host);								
				props.setProperty("https.proxyPort", port);
				
				String username;
				if (sessionEnabled)
				{
					username = (String)session.getProperty("visionx.run.proxyUsername");
				}
				else
				{
					username = pZone.getProperty("/application/http/proxy/username");
				}
				
				if (username != null && username.trim().length() > 0)
				{
					String password;
					if (sessionEnabled)
					{
						password = (String)session.getProperty("visionx.run.proxyPassword");
					}
					else
					{
						password =  pZone.getProperty("/application/http/proxy/password", "");
						
						// A zone password marked as secure is stored encoded, so it is decoded
						// before use.
						if (Boolean.parseBoolean(pZone.getProperty("/application/http/proxy/password/secure")))
						{
							password = AppManager.decodeHidden(password);
						}
					}
					
					// Setting this property to an empty string allows Basic authentication for
					// HTTPS tunnelling through the proxy.
					props.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
					
					props.setProperty("http.proxyUser", username);
					props.setProperty("http.proxyPassword", password);					
					props.setProperty("https.proxyUser", username);
					props.setProperty("https.proxyPassword", password);		
					
					// The marker makes sure the original authenticator is saved only once, even if
					// setProxy is called repeatedly before clearProxy runs.
					if (props.getProperty("vx.deployment.defaultProxy") == null)
					{
						props.setProperty("vx.deployment.defaultProxy", "set");
						
						try
						{
							// Authenticator.getDefault is called through reflection. If that call
							// fails, the saved value stays null.
							defaultAuthenticator = (Authenticator)Reflective.getMethod(Authenticator.class, "getDefault").invoke(null);
						}
						catch (Throwable t)
						{
							//ignore, might be not existing
						}
					}						
					Authenticator.setDefault(new ProxyAuthenticator());
				}
			}
			else
			{
				// The system proxy is used only when neither the session nor the zone enables a
				// proxy.
				InetSocketAddress addr = (InetSocketAddress)sysProxy.address();
				
				props.setProperty("http.proxyHost", addr.getHostName());
				props.setProperty("http.proxyPort", "" + addr.getPort());
				props.setProperty("https.proxyHost", addr.getHostName());								
				props.setProperty("https.proxyPort", "" + addr.getPort());
				
				props.remove("vx.deployment.defaultProxy");
				props.remove("jdk.http.auth.tunneling.disabledSchemes");
				
				Authenticator.setDefault(defaultAuthenticator);
				defaultAuthenticator = null;
			}
		}
	}
	
	/**
	 * Clears proxy properties due to a change if necessary.
	 */
	public static synchronized void clearProxy()
	{
		Properties props = System.getProperties();
		
		// Nothing is undone unless setProxy set the marker. Each property gets back its saved
		// value, or is removed when there was none.
		if (Boolean.parseBoolean(props.getProperty("vx.deployment.proxyset")))
		{
			if (props.get("old.http.proxyHost") != null)
			{
				props.put("http.proxyHost", props.get("old.http.proxyHost"));
				props.put("http.proxyPort", props.get("old.http.proxyPort"));
				props.remove("old.http.proxyHost");
				props.remove("old.http.proxyPort");
			}
			else
			{
				props.remove("http.proxyHost");
				props.remove("http.proxyPort");
			}
			if (props.get("old.https.proxyHost") != null)
			{
				props.put("https.proxyHost", props.get("old.https.proxyHost"));
				props.put("https.proxyPort", props.get("old.https.proxyPort"));
				props.remove("old.https.proxyHost");
				props.remove("old.https.proxyPort");
			}
			else
			{
				props.remove("https.proxyHost");
				props.remove("https.proxyPort");
			}
			
			if (props.get("old.http.proxyUser") != null)
			{
				props.put("http.proxyUser", props.get("old.http.proxyUser"));
				props.put("http.proxyPassword", props.get("old.http.proxyPassword"));
				props.remove("old.http.proxyUser");
				props.remove("old.http.proxyPassword");
			}
			else
			{
				props.remove("http.proxyUser");
				props.remove("http.proxyPassword");
			}
			if (props.get("old.https.proxyUser") != null)
			{
				props.put("https.proxyUser", props.get("old.https.proxyUser"));
				props.put("https.proxyPassword", props.get("old.https.proxyPassword"));
				props.remove("old.https.proxyUser");
				props.remove("old.https.proxyPassword");
			}
			else
			{
				props.remove("https.proxyUser");
				props.remove("https.proxyPassword");
			}

			props.remove("vx.deployment.defaultProxy");
			props.remove("jdk.http.auth.tunneling.disabledSchemes");
			
			// The authenticator saved by setProxy is restored, or null when none was saved.
			Authenticator.setDefault(defaultAuthenticator);
			defaultAuthenticator = null;
			
			props.remove("vx.deployment.proxyset");
		}		
	}
	
	/**
	 * Enables SSL connections.
	 * 
	 * @param pProtocol the protocol
	 */
	private void enableHttps(String pProtocol)
	{
		if (pProtocol != null && pProtocol.toLowerCase().equals("https"))
		{
			// enable handling for https protocol
			if (sslProvider != null)
			{
				// Any earlier SSL change is undone first, so the saved defaults are always the
				// real ones from before this call.
				restoreSsl();	
			}

			try
			{
				try
				{
					sslProvider = (Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance();
				}
				catch (Exception e)
				{
					log.error(e);
				}

				if (sslProvider != null)
				{
					// use the platform's default trust managers and hostname verifier
					trustManagers = null;
					hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	
					// The provider is removed again later only if this call added it.
					providerPreexisting = Security.getProvider(sslProvider.getName()) != null;
	
					if (!providerPreexisting)
					{
						Security.addProvider(sslProvider);
					}
		
					// Install ssl context with the default trust managers
					
					SSLContext ctx = SSLContext.getInstance("SSL");
					
					// Because trustManagers is null here, SSLContext.init uses the platform's
					// default trust managers.
					ctx.init(null,	// No key manager required
							 trustManagers, 
							 new SecureRandom()); 

					// The current defaults are saved before they are replaced, so restoreSsl can
					// put them back.
					defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
					defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
					
					HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
					HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
				}		
				else
				{
					log.error("SSL Security provider not found!");
				}
			}		
			catch (Exception e)
			{
				log.error(e);
				restoreSsl();}
		}
	}
	
	/**
	 * Restores the previous security provider.
	 */
	private void restoreSsl()
	{
		try
		{
			if (sslProvider != null)
			{
				try
				{
					// The statics are cleared in the finally blocks, even when restoring fails.
					if (!providerPreexisting)
					{
						Security.removeProvider(sslProvider.getName());
					}
					HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
					HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
				}
				finally
				{
					defaultSocketFactory = null;
					defaultHostnameVerifier = null;
				}
			}
		}		
		catch (Exception e)
		{
			log.error(e);
		}
		finally
		{
			trustManagers = null;
			hostnameVerifier = null;
			sslProvider = null;
		}
	}
	
	/**
	 * Synchronizes the given database with the configured DataSource in the project configuration archive.
	 * @param pApplicationName The name of the selected application
	 * @param pDataBaseUrl the database URL
	 * @param pAdminUsername the user name for creation
	 * @param pAdminPassword the password for creation
	 * @param pDBUsername the data base user name
	 * @param pDBPassword the database password
	 * @param pCreateSchema if a new schema should be created
	 * @param pRecreateTables if the tables should be recreated, otherwise just added
	 * @param pCreateTestData if test data is to be imported
	 * @param pMergeStruct if the structure should be merged to the db
	 * @return the URL and user name
	 * @throws Exception if the synchronization fails
	 */
	@SuppressWarnings("unchecked")
	public String[] deployDatabase(String pApplicationName, 
							       String pDataBaseUrl, String pAdminUsername, String pAdminPassword, 
							       String pDBUsername, String pDBPassword,
							       boolean pCreateSchema,
							       boolean pRecreateTables,
							       boolean pCreateTestData,
							       boolean pMergeStruct
							       ) throws Exception
	{
		LicenseAccess.checkLimitation(ProductFeature.LimitInstallation, ProductFeature.Installation);
		LicenseAccess.checkFeature(ProductFeature.Installation);
	
		AppManager.checkAccess(pApplicationName);
		
		//create schema and user, if necessary
		
		String dburl = null, dbuser = null;
		
		// When pCreateSchema is set, the URL and user come from createSchemaAndUser. They are also
		// returned to the caller.
		if (pCreateSchema)
		{
			String[] param = Database.createSchemaAndUser(pDataBaseUrl, pAdminUsername, pAdminPassword, pDBUsername, pDBPassword);

			dburl  = param[0];
			dbuser = param[1];
		}
		else
		{
			dburl  = pDataBaseUrl;
			dbuser = pDBUsername;
		}

		DBManipulation target = DBManipulation.createDBManipulation(dburl);
		target.setUsername(dbuser);
		target.setPassword(pDBPassword);
		target.open();

		try
		{
			DataSourceStorage storage = new DataSourceStorage();
			
			storage.open();
	
			List<IBean> dslist;
			
			try
			{
				dslist = storage.fetchBean(new Equals("APPL_ID", pApplicationName), null, 0, -1);
			}
			finally
			{
				storage.close();
			}
	
			IBean secDS = null;
			
			for (int i = 0, cnt = dslist.size(); secDS == null && i < cnt; i++)
			{
				IBean util = dslist.get(i);
				
				if ("Y".equals(util.get("SECURITYMANAGER")))
				{
					secDS = util;
				}
			}
			
			if (secDS == null)
			{
				throw new RuntimeException("Can't deploy database because SecurityManager datasource was not found!");
			}
	
			//export source 	
			
			File deployDB = AntRunner.createOutputDirectory();
	
			File structFile = null, dataExportFile = null;
	
			DBManipulation deploySource = null;
			
			deploySource = DBManipulation.getDBManipulationFromUrlAndUsername((String)secDS.get("URL"), 
	                                                                          (String)secDS.get("USERNAME"), 
	                                                                          (String)secDS.get("PASSWORD"));

			File projxXML = new File(AppManager.getVisionX().getResourcesDir(), "/db/projx_ansi.xml");
	
			// The structure is exported only when it will be imported or merged.
			if (pCreateSchema || pRecreateTables || pMergeStruct)
			{
				structFile = new File(deployDB, "db_" + secDS.get("NAME") + ".xml");
				deploySource.exportStructureXML(structFile, deploySource.getDefaultSchema(), false);
			}
				
			dataExportFile = new File(deployDB, "db_" + secDS.get("NAME") + ".dbd");
	
			if (pCreateSchema || pRecreateTables || pCreateTestData)
			{
				deploySource.exportData(dataExportFile, deploySource.getDefaultSchema(), null);
			}
			else
			{
				// When tables are neither created nor recreated, and no test data is requested,
				// only the entities named in the projx XML are exported.
				deploySource.exportData(dataExportFile, null, target.getEntityNamesFromXML(projxXML, true, false));
			}
		
			// Open connections are closed before the target tables are dropped or imported.
			Server.getInstance().getMonitoring().closeConnections(pApplicationName);
				
			String defSchema = target.getDefaultSchema();
			
			// A newly created schema is empty, so tables are dropped only when an existing schema
			// is recreated.
			if (!pCreateSchema && pRecreateTables)
			{
				target.dropAllTablesAndViews(defSchema);
			}
	
			// Structure and data failures are collected instead of thrown at once, so the data
			// step still runs after a structure error and both can be reported together.
			Exception xmlFailed = null, importFailed = null;
			
			if (pCreateSchema || pRecreateTables)
			{
				try
				{
					target.importStructureXML(structFile, defSchema, null);
				}
				catch (Exception e)
				{
					xmlFailed = e;
				}
			}
			else if (pMergeStruct)
			{
				try
				{
					target.mergeStructureXML(structFile, defSchema, null);
				}
				catch (Exception e)
				{
					xmlFailed = e;
				}
			}
				
			if (pCreateTestData)
			{
				try
				{
					Database.importProjXData(target, dataExportFile, projxXML);
				}
				catch (SQLException e)
				{
					importFailed = e;
				}
			}
			else if (pCreateSchema || pRecreateTables)
			{
		    	String[] projxTables = target.getTablesAndViewsFromXML(projxXML);
		    	
		    	try
		    	{
		         	target.compileInvalidObjects();
		         	
		    		target.importData(dataExportFile, defSchema, null, projxTables);
		    	}
		    	catch (SQLException e)
		    	{
			    	importFailed = e;
		    	}
			}
	        else
	        {
	             Database.updateProjXData(target, dataExportFile);
	        }
			
			if (xmlFailed != null || importFailed != null)
			{
				if (xmlFailed != null && importFailed != null)
				{
					// When both steps fail, the message and cause come from the structure failure
					// and the stack trace comes from the data failure.
					Exception generic = new Exception(xmlFailed.getMessage() + "\n\nAND\n\nImporting data failed! Perhaps the data already exist!", xmlFailed);
					generic.setStackTrace(importFailed.getStackTrace());
					
					throw generic;
				}
				else if (xmlFailed != null)
				{
					throw xmlFailed;
				}
				else
				{
					throw new Exception("Importing data failed! Perhaps the data already exist!", importFailed);
				}
			}
		}
		finally 
		{
			try
			{
				// A failure while closing is ignored so it does not hide an exception that is
				// already being thrown.
				target.close();
			}
			catch (Exception e1)
			{
				//ignored
			}
		}

		return new String[] { dburl, dbuser };
	}
	
	/**
	 * Creates a temporary config file.
	 * 
	 * @param pApplicationName the name of the selected application
	 * @param pDatabaseUrl database url
	 * @param pUsername database user
	 * @param pPassword database password
	 * @throws Exception If creating or configuring of the config file failed.
	 */
	@SuppressWarnings("unchecked")
	public void createTemporaryConfig(String pApplicationName, String pDatabaseUrl, String pUsername, String pPassword) throws Exception
	{
		AppManager manager = AppManager.getInstance(pApplicationName);
		
		File tmpdir = AntRunner.createOutputDirectory();
		File tmpConfig = new File(tmpdir, "config.xml");
		
		// The datasource is changed only in a copy, so the zone file itself is left unchanged.
		FileUtil.copy(manager.getApplicationZone().getFile(), tmpConfig);
		
		DataSourceStorage storage = new DataSourceStorage();
		storage.setConfigFile(tmpConfig);
		
		storage.open();

		try
		{
			List<IBean> dslist = storage.fetchBean(null, null, 0, -1);

			IBean secDS = null;
			
			for (IBean util : dslist)
			{
				if ("Y".equals(util.get("SECURITYMANAGER")))
				{
					secDS = util;
				}
			}
			
			if (secDS == null)
			{
				throw new RuntimeException("Default datasource is not configured!");
			}
			
			secDS.put("URL", pDatabaseUrl);
			secDS.put("USERNAME", pUsername);
			secDS.put("PASSWORD", pPassword);
			
			storage.update(secDS);
		}
		finally
		{
			storage.close();
		}
		
		// configFile is set only after the copy has been updated. If the update fails, the copy is
		// left on disk but nothing refers to it.
		configFile = tmpConfig;
	}
	
	/**
	 * Deletes the temporary config file.
	 * 
	 * @param pApplicationName the name of the selected application
	 */
	public void deleteTemporaryConfig(String pApplicationName)
	{
		// Access to the application is checked before the file is deleted, even when there is no
		// temporary config.
		AppManager.checkAccess(pApplicationName);
		
		if (configFile != null)
		{
			try
			{
				FileUtil.delete(configFile);
				// The parent directory is removed only when it is empty, because it is the output
				// directory created for the config.
				FileUtil.deleteIfEmpty(configFile.getParentFile());
			}
			finally
			{
				configFile = null;
			}
		}
	}

}	// Deployment
