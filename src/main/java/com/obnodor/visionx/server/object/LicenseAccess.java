package com.obnodor.visionx.server.object;

import com.google.zxing.NotFoundException;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.remote.http.HttpConnection;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.Configuration.ApplicationListOption;
import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.ChangeLicenseException;
import com.obnodor.visionx.FloatingLicenseException;
import com.obnodor.visionx.LaunchMode;
import com.obnodor.visionx.LicenseException;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.SaaSVerificationException;
import com.obnodor.visionx.TrialExpiredException;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.server.http.UIUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jvx.rad.io.IFileHandle;
import jvx.rad.remote.ConnectionException;
import jvx.rad.remote.MasterConnection;
import jvx.rad.server.ExpiredException;
import jvx.rad.server.ISession;
import jvx.rad.server.InactiveException;
import jvx.rad.server.SessionContext;

import org.apache.commons.codec.binary.Base64;

/**
 * Allows the access to the application's license.
 */
public final class LicenseAccess
{
	/** singleton */
	private static LicenseAccess instance = null;
	
	/** the connection to the floating license service. */
	private MasterConnection connection = null;
	
	/** the license file to be used. */
	File licenseFile = null;
	
	/** the current license transfer object. */
	private XmlNode licenseNode = null;
	
	/** the embedded license node. */
	XmlNode embeddedNode = null;
	
	/** the current features object. */
	private ArrayUtil<ProductFeature> features = null;

	/** chached uuid. */
	private String uuid;
	
	/** chached offline identifier. */
	private String offlineIdentifier;
	
	/** the login identifier after the login. */
	private String loginIdentifier;

	/** flag to indicate if license is valid. */
	private Boolean cachedLicenseValid;
	
	/** the thread for background license validation. */
	Thread checkThread;
	
	/** the last trial check. */
	private long lastTrialCheck = -1;

	/** the last update check. */
	private long lastUpdateCheck = -1;
	
	/** the number of paid concurrent users. */
	private int concurrentUsers = -1;
	
	/** is this a trial license. */
	private boolean trial = false;
	
	/** is this a saas license. */
	private boolean saas = false;
	
	/** is this a floating license. */
	private boolean floating = false;
	
	/** is the client already verified. */
	private boolean clientVerified = false;
	
	/**
	 * Creates a new instance of LicenseAccess.
	 */
	private LicenseAccess()
	{
		uuid = UUID.randomUUID().toString();
	}
	
	/**
	 * Gets the singleton instance of LicenseAccess.java.
	 *
	 * @return the singleton instance of LicenseAccess.java
	 **/
	public static final synchronized LicenseAccess getInstance()
	{
		if (instance == null)
		{
			instance = new LicenseAccess();
		}

		return instance;
	}	
	
	/**
	 * Sets the license file and node. Can be initially set only! Is required for initializing the application.
	 * 
	 * @param aFile a license file.
	 * @param aLicenseNode a license node.
	 * @param aEmbeddedNode a embedded node.
	 */
	public final synchronized void setInformation(File aFile, XmlNode aLicenseNode, XmlNode aEmbeddedNode)
	{
		if (licenseNode == null && aFile != null && aLicenseNode != null)
		{
			licenseFile = aFile;
			licenseNode = (XmlNode)aLicenseNode.clone();
			
			if (aEmbeddedNode != null)
			{
				embeddedNode = (XmlNode)aEmbeddedNode.clone();
			}
			else
			{
				embeddedNode = null;
			}
			
			features = null;
			
			lastTrialCheck = -1;
			lastUpdateCheck = -1;
			
			//check if is trial / saas / floating
			trial = licenseNode.getNode("/trial") != null;
			saas  = licenseNode.getNode("/saas/salt") != null;
			floating = licenseNode.getNode("/floating") != null;
			
			refreshApplications();
		}
		else if (licenseNode == null)
		{
			//fallback
			resetLicense();
		}
	}
	
	/**
	 * Validates the license as soon as possible. Performs some "light" checking.
	 * 
	 * @param aManager the loaded application.
	 */
	public void checkLicense(AppManager aManager)
	{
		startBackgroundCheck(new ArrayUtil<String>(new String[] {aManager.getApplicationName()}));
	}
	
	/**
	 * Refreshes the valid applications.
	 */
	private void refreshApplications()
	{
		startBackgroundCheck(Configuration.listApplicationNames(ApplicationListOption.Visible));
	}
	
	/**
	 * Starts the background check.
	 * 
	 * @param aVisibleApps the visible applications.
	 */
	private synchronized void startBackgroundCheck(List<String> aVisibleApps)
	{
		if (checkThread != null)
		{
			return;
		}
		
		checkThread = new Thread(new LicenseCleanup(this, aVisibleApps));
		checkThread.start();
	}
	
	/**
	 * Gets the identifier.
	 *
	 * @return the identifier
	 **/
	public final String getIdentifier()
	{
		if (licenseNode == null)
		{
			return "undefined";
		}
		else
		{
			XmlNode node = licenseNode.getNode("/identifier");
			
			if (node == null)
			{
				String sCompany = licenseNode.getNodeValue("/company");
				String sCreation = licenseNode.getNodeValue("/creation");
				
				if (sCompany != null && sCreation != null)
				{
					String sIdentifier = (sCompany + sCreation).trim();
					
					if (sIdentifier.length() > 0)
					{
						return sIdentifier;
					}
					else
					{
						return "undefined";
					}
				}
				else
				{
					return "undefined";
				}
			}
			else
			{
				return node.getValue();
			}
		}
	}
	
	/**
	 * Gets the company.
	 *
	 * @return the company
	 **/
	public final String getCompany()
	{
		if (licenseNode == null)
		{
			return "undefined";
		}
		else
		{
			return licenseNode.getNodeValue("/company");
		}
	}	
	
	/**
	 * Gets the version.
	 *
	 * @return the version
	 **/
	public final String getVersion()
	{
		if (licenseNode == null)
		{
			return "undefined";
		}
		else
		{
			return licenseNode.getNodeValue("/version");
		}
	}	

	/**
	 * Gets the type.
	 *
	 * @return the type
	 **/
	public final String getType()
	{
		if (licenseNode == null)
		{
			return "undefined";
		}
		else
		{
			return licenseNode.getNodeValue("/type");
		}
	}	

	/**
	 * Gets the creation date.
	 *
	 * @return the creation date
	 **/
	public final String getCreation()
	{
		if (licenseNode == null)
		{
			return "undefined";
		}
		else
		{
			return licenseNode.getNodeValue("/creation");
		}
	}	
	
	/**
	 * Gets the feature list.
	 *
	 * @return the feature list
	 **/
	final ArrayUtil<ProductFeature> getFeatures()
	{
		if (licenseNode == null)
		{
			if (isDevelopment())
			{
				features = new ArrayUtil<ProductFeature>(ProductFeature.valuesWithoutLimits());
			}
			else
			{
				features = new ArrayUtil<ProductFeature>();
			}
		}
		else if (features == null)
		{ 
			XmlNode featuresNode = licenseNode.getNode("/features");
			ArrayUtil<ProductFeature> arrFeatures = new ArrayUtil<ProductFeature>();
			
			if (featuresNode != null)
			{
				List<XmlNode> nodeList = featuresNode.getNodes("/feature");
				if (nodeList != null)
				{
					String sFeature;
					for (XmlNode featureNode : nodeList)
					{
						sFeature = featureNode.getValue();
						
						try
						{
							arrFeatures.add(ProductFeature.find(sFeature));
						}
						catch (IllegalArgumentException iae)
						{
							//unknown features are skipped!
						}
					}
				}
			}
			
			features = arrFeatures;
			removeExcludedFeatures();
		}
		
		return features;
	}
	
	/**
	 * Remove all features which are excluded from other defined features.
	 */
	private void removeExcludedFeatures()
	{
		List<ProductFeature> lRemove = new ArrayList<ProductFeature>();
		
		//collect all excludes for removal
		
		int size = features.size();
		
		for (int idx = 0; idx < size; idx++)
		{
			ProductFeature pfNext = (ProductFeature)features.get(idx);
			
			ProductFeature[] arrExcludes = pfNext.getExcludes();
			
			if (arrExcludes != null)
			{
				for (ProductFeature pfExcludes : arrExcludes)
				{
					lRemove.add(pfExcludes);
				}
			}
		}
		
		features.removeAll(lRemove);
	}

	/**
	 * Gets the amount of concurrent Users.
	 *
	 * @return the amount of concurrent users
	 **/
	public final int getConcurrentCount()
	{
		if (floating && concurrentUsers > 0)
		{
			return concurrentUsers;
		}
		
		if (licenseNode == null)
		{
			return -1;
		}
		else
		{
			XmlNode concurrents = licenseNode.getNode("/concurrent");
			
			if (concurrents == null)
			{
				return 1;
			}
			else
			{
				String sConcurrent = concurrents.getValue();
				
				if (!StringUtil.isEmpty(sConcurrent) && !"unlimited".equalsIgnoreCase(sConcurrent))
				{
					return Integer.parseInt(sConcurrent);
				}
				else
				{
					return -1;
				}
			}
		}
	}

	/**
	 * Is the license a SaaS typed license.
	 *
	 * @return if the license is a SaaS license
	 **/
	public final boolean isSaaS()
	{
		return saas;
	}
	
	/**
	 * Is the license a floating typed license.
	 *
	 * @return if the license is a floating license
	 **/
	public final boolean isFloating()
	{
		return floating;
	}

	/**
	 * Is the license a floating typed license and is it currently in offline mode.
	 *
	 * @return if the license is currently offline
	 **/
	public final boolean isFloatingOffline()
	{
		return validateFloatingLicense(null, true);
	}
	
	/**
	 * Validates if the floating license is ok.
	 * 
	 * @param aSession the current session
	 * @return if the license is validated
	 */
	private boolean validateFloatingLicense(ISession aSession)
	{
		return validateFloatingLicense(aSession, true);
	}
	
	/**
	 * Validates if the floating license is ok.
	 * 
	 * @param aSession the current session
	 * @param docheck if the license should be checked if possible
	 * @return if the license is validated
	 */
	private boolean validateFloatingLicense(ISession aSession, boolean docheck)
	{
		if (!floating)
		{
			return false;
		}
		
		LaunchMode lm = null;
		
		//search launchMode... ISession param is probably used during session connect
		
		ISession sessionTmp = aSession;
		
		if (sessionTmp == null)
		{
			sessionTmp = SessionContext.getCurrentSession();
		}
		
		if (sessionTmp != null)
		{
			String sLaunch = (String)sessionTmp.getProperty("client.VisionX.launchMode");
			
			if (sLaunch != null)
			{
				lm = LaunchMode.valueOf(sLaunch);
			}
		}
		
		if (lm == LaunchMode.Direct)
		{
			if (cachedLicenseValid != null)
			{
				return cachedLicenseValid;
			}
			
			boolean valid = false;
			
			try
			{
				//
				// collect offline license information
				//
				
				String cacheNr = null;
				String cacheHash = null;
				long   cacheDate = -1;
				
				String meta = null;
				String number = null;
				long   date = -1;
				
				String uuid = null;
				String major = null;
				long install = -1;
				
				//read offline license information: server file
	
				File cache = new File(Configuration.getServerZone().getDirectory(), ".cache");
				  
				if (cache.exists())
				{
					try
					{
						XmlNode cacheData = XmlWorker.readNode(cache);
						cacheHash = cacheData.getNodeValue("/cache/hashcode");
						cacheNr   = cacheData.getNodeValue("/cache/version");
						cacheDate = Long.parseLong(cacheData.getNodeValue("/cache/count"));
					}
					catch (Throwable ignore)
					{ 
					}
				}
				
				//read offline license information: file in user.home
				
				File clientcache = new File(System.getProperty("user.home"), "/.visionx/work");
				
				if (clientcache.exists())
				{
					try
					{
						XmlNode cacheData = XmlWorker.readNode(clientcache);
						meta   = cacheData.getNodeValue("/application/meta");
						number = cacheData.getNodeValue("/application/number");
						date   = Long.parseLong(cacheData.getNodeValue("/application/creation"));
					}
					catch (Throwable ignore)
					{
					}
				}
				
				//read offline license information: registry or preferences file in user.home
				
				try
				{
					uuid       = LauncherUtil.getRegistryKey("visionx", "uuid");
					major      = LauncherUtil.getRegistryKey("visionx", "major");
					install    = Long.parseLong(LauncherUtil.getRegistryKey("visionx", "install"));
				}
				catch (Throwable ignore)
				{
				}
				
				//
				// validate collected information
				//

				long latestDate = -1;
				long compareDate = -2;
				
				String latestUUID = null;
				String compareUUID = "";
				
				String latestVersion = null;
				String compareVersion = "";
				
				if (cacheDate > 0)
				{
					latestDate = cacheDate;
					latestUUID = cacheHash;
					latestVersion = cacheNr;
					
					if (date > 0)
					{
						compareDate = date;
						compareUUID = meta;
						compareVersion = number;
					}
					else if (install > 0)
					{
						compareDate = install;
						compareUUID = uuid;
						compareVersion = major;
					}
				}
				else if (date > 0)
				{
					latestDate = date;
					latestUUID = meta;
					latestVersion = number;
					
					if (install > 0)
					{
						compareDate = install;
						compareUUID = uuid;
						compareVersion = major;
					}
				}
				
				if (CommonUtil.equals(latestUUID, compareUUID) &&
					CommonUtil.equals(latestVersion, compareVersion) &&
					(latestDate == compareDate))
				{
					offlineIdentifier = latestUUID;			//determined offline identifier
					
					if (CommonUtil.equals(latestVersion, getVisionXVersion()) == false || (latestDate + (86400000l * 5)) < System.currentTimeMillis())
					{
						if (docheck)
						{
							//if versions differ or older than 5 days, refresh offline information
							switchToOnlineMode(sessionTmp);
						}
						else
						{
							valid = true;
						}
					}
					else 
					{
						valid = true;								//license is in offline mode
					}
				}
				else
				{
					//license information is crippled, no determined offline identifier!
					clearLicenseCache();
				}
				
				cachedLicenseValid = valid;
				
				return valid;
			}
			catch (Throwable e)
			{
				//invalid - fall-through
			}
		}
		
		return false;
	}
	
	/**
	 * Is the license a trial typed license.
	 *
	 * @return if the license is a trial license
	 **/
	public final boolean isTrial()
	{
		return trial;
	}	
	
	/**
	 * Is the VisionX type development.
	 * 
	 * @return if VisionX is in development mode
	 */
	public final boolean isDevelopment()
	{
		return "Development".equals(getVisionXType());
	}	
	
	/**
	 * Is the VisionX type enterprise.
	 * 
	 * @return if VisionX is in enterprise mode
	 */
	public final boolean isEnterprise()
	{
		return "Enterprise".equals(getVisionXType());
	}
	
	/**
	 * Is the VisionX type desktop.
	 * 
	 * @return if VisionX is in desktop mode
	 */
	public final boolean isDesktop()
	{
		return "Desktop".equals(getVisionXType());
	}

	/**
	 * Is the VisionX type cloud.
	 * 
	 * @return if VisionX is in cloud mode
	 */
	public final boolean isCloud()
	{
		return "Cloud".equals(getVisionXType());
	}
	
	/**
	 * Gets the VisionX type.
	 * 
	 * @return the VisionX type
	 */
	public static final String getVisionXType()
	{
		return "Desktop";
	}
	
	/**
	 * Gets the VisionX version.
	 * 
	 * @return the VisionX version
	 */
	public static final String getVisionXVersion()
	{
		return "6.0.351";
	}
	
	/**
	 * Saves the new license file.
	 * 
	 * @param aLicense the new license file data
	 * @return if the license was saved and loaded
	 * @throws Exception if the license is not valid, counted users are reduced, or not creatable
	 */	
	private final synchronized boolean saveLicense(String aLicense) throws Exception
	{
		//search license file
		
		XmlNode oldLicenseNode = null;
		
		File realLicenseFile = licenseFile;
		boolean directAccess = false;
		
		if (realLicenseFile == null)
		{
			File homeLocation = new File(System.getProperty("user.home"), "/visionx/");
			
			if (isDevelopment() == false && homeLocation.exists() && homeLocation.isDirectory())
			{
				realLicenseFile = new File(homeLocation, "license.xml");
				directAccess = true;
			}
			else
			{
				realLicenseFile = new File(Configuration.getApplicationZone("visionx").getDirectory(), "license.xml");
			}
		}
		else if (realLicenseFile != null)
		{
			try
			{
				oldLicenseNode = new XmlWorker().read(realLicenseFile);
			}
			catch (Exception e)
			{
				//Nothing to do...
			}
		}

		try
		{
			FileUtil.save(realLicenseFile, aLicense.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			//Nothing to do...
		}
		
		if (isDevelopment() == false && directAccess == false && !realLicenseFile.exists())
		{
			realLicenseFile = new File(System.getProperty("user.home"), "/visionx/license.xml");
			FileUtil.save(realLicenseFile, aLicense.getBytes("UTF-8"));
		}

		File oldFile = licenseFile;
		XmlNode oldNode = null;
		XmlNode oldEmbedded = null;
		
		try
		{
			oldNode = licenseNode;
			oldEmbedded = embeddedNode;
			
			reload();
			
			//license successfully saved, can be used!

			ServerConnector.sendLicenseChanged();
			
			return true;
		}
		catch (LicenseException e)
		{
			if (oldFile == null || oldLicenseNode == null)
			{
				FileUtil.delete(realLicenseFile);
			}
			else
			{
				new XmlWorker().write(oldFile, oldLicenseNode);
				
				oldLicenseNode = null;

				setInformation(oldFile, oldNode, oldEmbedded);
			}
		}
		
		return false;
	}
	
	/**
	 * Reloads the license information from (default) file. If file can't be read it throws a {@link LicenseException}.<br>
	 * Reads from {@link ApplicationZone}, if the file is not present there then it tries the user home and the
	 * location from the environment variable <code>visionx_license</code>.
	 * 
	 * @throws LicenseException invalid license information
	 * @see XmlNode
	 */
	public final void reload()
	{
		//reset internal cache to allow registration of the default location again
		
		licenseFile = null;
		licenseNode = null;
		features = null;
		clientVerified = false;
		
		//find and read license file
		
		try
		{
			ApplicationZone zone = Configuration.getApplicationZone("visionx");
			File defaultFile = new File(zone.getDirectory(), "license.xml");
			
			Exception e = new Exception();
			StackTraceElement[] list = e.getStackTrace();

			if (list == null || list.length < 2)
			{
				throw e;
			}
			
			if ("com.obnodor.visionx.SecurityChecks".equals(list[0].getClassName()) == false)
			{
				//for developers purpose
				if (defaultFile.exists() == false)
				{
					defaultFile = new File(System.getProperty("user.home"), "/visionx/license.xml");
				}
									
				//for developers purpose
				if (defaultFile.exists() == false)
				{
				    String sLicenseFile = System.getenv("visionx_license");
				    
				    if (sLicenseFile != null)
				    {
				        defaultFile = new File(sLicenseFile);
				    }
				}
			}

			//file not present -> abort
			
			if (defaultFile.exists() == false)
			{
				throw new Exception();
			}
			
			//read and decrypt license file

			XmlWorker worker = new XmlWorker();
			worker.setAutomaticDecrypt(true);
			
			XmlNode file = worker.read(defaultFile);

			//decrypt licenses file data

			byte[] data = Base64.decodeBase64(file.getNode("/license/data").getValue());
			
			String sDecodedData = AppManager.decode((String)new UniversalSerializer().read(new DataInputStream(new ByteArrayInputStream(data))));
			
			//check if file is consistent and is directly readable

			XmlNode licenseNode = worker.read(new ByteArrayInputStream(sDecodedData.getBytes("UTF-8"))).getNode("/information");
			XmlNode validateLicenseNode = file.getNode("/license/information");
			
			if (licenseNode.toString().equals(validateLicenseNode.toString()) == false)
			{
				throw new Exception();
			}
			
			//check for valid VisionX version

			String sVersion = licenseNode.getNodeValue("/version");
			String sType = licenseNode.getNodeValue("/type");
			
			String currentVersion = "";
			String currentType = "Desktop";
			
			//check license version

			List<String> listPatterns = StringUtil.separateList(sVersion, ",", true);
			boolean isVersionValid = false;
			
			for (int i = 0, cnt = listPatterns.size(); i < cnt && isVersionValid == false; i++)
			{
				isVersionValid = StringUtil.like(currentVersion, listPatterns.get(i));
			}
			
			if (isVersionValid == false)
			{
				throw new Exception();
			}
			
			//check license type
			
			listPatterns = StringUtil.separateList(sType, ",", true);
			
			boolean isTypeValid = false;
			
			for (int i = 0, cnt = listPatterns.size(); i < cnt && isTypeValid == false; i++)
			{
				isTypeValid = StringUtil.like(currentType.toLowerCase(), listPatterns.get(i).toLowerCase());
			}
			
			if (isTypeValid == false)
			{
				throw new Exception();
			}
			
			if ("Desktop".equalsIgnoreCase(currentType))
			{
				//servlet api must be available

				String servletPath = ResourceUtil.getLocationForClass("/javax/servlet/http/HttpServlet.class");
				
				if (servletPath == null)
				{
					throw new Exception();
				}

				//embedded tomcat must be available

				String tomcatPath = ResourceUtil.getLocationForClass("/org/apache/catalina/startup/Tomcat.class");
				
				if (tomcatPath == null)
				{
					throw new Exception();
				}
				
				//visionx server must be available
				
				String tomcatEmbeddedPath = ResourceUtil.getLocationForClass("/com/obnodor/visionx/Session.class");

				if (tomcatEmbeddedPath == null)
				{
					throw new Exception();
				}

				//servlet api and visionx server must be at the same location
				
				if (FileUtil.getDirectory(tomcatEmbeddedPath).equals(FileUtil.getDirectory(servletPath)) == false)
				{
					throw new Exception();
				}
			}
			
			LicenseAccess.getInstance().setInformation(defaultFile, licenseNode, file.getNode("/license/embedded"));
		}
		catch (Throwable th)
		{
			throw new LicenseException("Invalid license!");
		}
		
		for (String sLicenseClass : new String[] {"com.obnodor.apps.vaadin.LicenseAccess", "com.obnodor.apps.workflow.LicenseAccess"})
		{
			try
			{
				Class<?> clazz = Class.forName(sLicenseClass);
				
				Object instance = clazz.getMethod("getInstance").invoke(null);
				
				clazz.getMethod("reload").invoke(instance);
			}
			catch (Throwable th)
			{
				//Nothing to do, if app is not used.
			}
		}
	}
	
	/**
	 * Installs an license content string. Can throw a SecurityException, if wrong format.
	 * 
	 * @param aLicense the new license file data
	 * @return installation successfull
	 * @throws Exception if the license is not valid, counted users are reduced, or not creatable
	 */
	public final synchronized boolean install(String aLicense) throws Exception
	{
		ISession session = SessionContext.getCurrentSession();
		Object tmp = null;
		
		if (session != null)
		{
			tmp = session.getProperty("client.configuration");
			
			if (tmp != null)
			{
				String sfile = tmp.toString();
				tmp = null;

				int index = sfile.lastIndexOf(":");
				
				if (index > 0)
				{
					tmp = ObjectCache.get(sfile.substring(0, index));

					if (tmp != null)
					{
						String clazz = ChangeLicenseException.class.getSimpleName().substring(0, 13);
						
						String check = clazz 						//className
										  + "$" + "VisionX"
										  + "-" + "6.0.351"; 	//VisionX Version
						if (check.equals(sfile.substring(index + 1)) == false)
						{
							tmp = null;
						}
					}
				}
				else
				{
					tmp = ObjectCache.get(sfile);
				}
				
				if (tmp instanceof Boolean)
				{
					Boolean changeLicense = (Boolean)tmp;
					if (changeLicense)
					{
						return saveLicense(aLicense);
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks a combination of userName and password.
	 * 
	 * @param aName the user name
	 * @param aPassword the user password
	 * @throws Throwable if the user is unknown or something goes wrong
	 */
	public void checkUser(String aName, String aPassword) throws Throwable
	{
		MasterConnection connection = null;		
		
		try
		{
			String url = getAuthServiceUrl();
			
			Deployment.setProxy(Configuration.getApplicationZone("visionx"), url);
			
			connection = createAuthConnection(url, aName, aPassword);
			connection.open();
		}
		catch (Throwable e)
		{
			if (isDevelopment())
			{
				e.printStackTrace();
			}
			
			throw new SecurityException("Authentication failed or is not possible!");
		}
		finally
		{
			CommonUtil.close(connection);
			
			Deployment.clearProxy();
		}
	}
	
	/**
	 * Changes the password.
	 * 
	 * @param aCurrent the current password
	 * @param aNew the new password
	 * @throws Throwable if it goes wrong
	 */
	public void changePassword(String aCurrent, String aNew) throws Throwable
	{
		if (isSaaS())
		{
			MasterConnection connection = null;		
			
			try
			{
				String url = getAuthServiceUrl();
				
				Deployment.setProxy(Configuration.getApplicationZone("visionx"), url);
				
				connection = createAuthConnection(url, getCompany(), aCurrent);
				connection.open();
				connection.setNewPassword(aCurrent, aNew);
			}
			catch (Throwable e)
			{
				throw new SecurityException("Can't change online password!");
			}
			finally
			{
				CommonUtil.close(connection);
				
				Deployment.clearProxy();
			}
		}
	}
	
	/**
	 * Gets the AuthService url.
	 * 
	 * @return the AuthService url
	 */
	private String getAuthServiceUrl()
	{
		if (isDevelopment() && isLocalUrls())
		{
			return "http://localhost/VisionX.AuthService/";
		}
		else
		{
			return "https://cloud.obnodor.com/authservice/";
		}
	}
	

	/**
	 * Gets the Floating service url.
	 * 
	 * @return the Floating service url
	 */
	private String getFloatingServiceUrl()
	{
		if (isDevelopment() && isLocalUrls())
		{
			return "http://localhost/VisionX.FloatingLicenseService/";
		}
		else
		{
			return AppManager.decode(licenseNode.getNodeValue("/floating/server")) + "/" + AppManager.decode(licenseNode.getNodeValue("/floating/zone")) + "/";
		}
	}
	
	/**
	 * Checks if local urls should be used.
	 * 
	 * @return <code>true</code> if local urls should be used
	 */
	private boolean isLocalUrls()
	{
		try
		{
			return Boolean.parseBoolean(Configuration.getApplicationZone("visionx").getConfig().getProperty("/application/options/localurls"));
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Creates the authentication connection.
	 * 
	 * @param aUrl the AuthService url
	 * @param aName the user name
	 * @param aPassword the user password
	 * @return the connection
	 * @throws Throwable if the connection can't be created
	 */
	private MasterConnection createAuthConnection(String aUrl, String aName, String aPassword) throws Throwable
	{
		HttpConnection con = new HttpConnection(aUrl + "check");
		con.setDownloadURL(aUrl + "services/Download");
		con.setUploadURL(aUrl + "services/Upload");
		con.setRetryDuringOpen(false);
		
		MasterConnection masterCon = new MasterConnection(con);
		masterCon.setApplicationName("authservice");
		masterCon.setProperty("client.authService.enabled", "true");
		masterCon.setUserName(aName);
		masterCon.setPassword(aPassword);
		masterCon.setAliveInterval(-1);
		
		return masterCon;
	}

	/**
	 * Creates the FloatingLicense connection.
	 * 
	 * @param aSession the current session
	 * @param aUrl the FloatingLicense service url
	 * @return the connection
	 * @throws Throwable if the connection can't be created
	 */
	private MasterConnection createFloatingConnection(ISession aSession, String aUrl) throws Throwable
	{
		HttpConnection con = new HttpConnection(aUrl + "clientCheck");
		con.setRetryDuringOpen(false);
		con.setConnectionTimeout(10000);
		
		MasterConnection masterCon = new MasterConnection(con);
		masterCon.setApplicationName("floatinglicense");
		masterCon.setProperty("client.floatingLicense.enabled", "true");
		
		masterCon.setProperty("client.floatingLicense.identifier", uuid);
		
		if (offlineIdentifier != null || validateFloatingLicense(aSession, false))
		{
			masterCon.setProperty("client.floatingLicense.offlineIdentifier", offlineIdentifier);
		}

		masterCon.setUserName(getIdentifier());

		masterCon.setPassword(AppManager.decode(licenseNode.getNodeValue("/floating/password")));
		
		masterCon.setTimeout(-1);
		masterCon.setAliveInterval(300000);
		
		return masterCon;
	}

	/**
	 * Tries to install/update the license using the jvx account.
	 * 
	 * @param aUser the jvx user name
	 * @param aPassword the jvx password
	 * @return if the installation was successfull
	 * @throws Exception if the credentials are not valid
	 */
	public final synchronized boolean install(String aUser, String aPassword) throws Exception
	{
		MasterConnection connection = null;
		
		try
		{
			String url = getAuthServiceUrl();
			
			Deployment.setProxy(Configuration.getApplicationZone("visionx"), url);
			
			connection = createAuthConnection(url, aUser, aPassword);
			connection.open();

			IFileHandle fileHandle = (IFileHandle)connection.callAction("getLicense", new Object[] {getVisionXVersion()});
			
			boolean valid = saveLicense(new String(FileUtil.getContent(fileHandle.getInputStream()), "UTF-8"));
			
			if (valid)
			{
				//store also first reaction in registry
				storeLicenseProperty("serverTime", "" + ((Date)connection.getProperty("server.session.creationTime")).getTime());
				storeLicenseProperty("lastCheck", "" + System.currentTimeMillis());
				
				if (licenseNode != null)
				{
					lastUpdateCheck = System.currentTimeMillis();
				}
			}
			else
			{
				storeLicenseProperty("serverTime", null);
				storeLicenseProperty("lastCheck", null);
			}
			
			return valid;
		}
		catch (Throwable th)
		{
			LoggerFactory.getInstance("license").debug(th);
		}
		finally
		{
			CommonUtil.close(connection);
			
			Deployment.clearProxy();
		}
		
		return false; //installation not successfull
	}
	

	/**
	 * Checks for a valid trial license every hour. Throws a exception if the Trial is expired.
	 */
	public void checkTrial()
	{
		if (trial)
		{
			//direct check with hour intervals
			
			if (lastTrialCheck < System.currentTimeMillis() - 3600000)
			{
				try
				{
					String server = AppManager.decode(licenseNode.getNodeValue("/trial/server"));
					String zone   = AppManager.decode(licenseNode.getNodeValue("/trial/zone"));
					String key    = licenseNode.getNodeValue("/trial/key");
					
					Deployment.setProxy(AppManager.getVisionX().getApplicationZone(), server);
					
					HttpConnection connection = new HttpConnection(server + "/" + zone + "/services/Server");
					connection.setRetryDuringOpen(false);
	
					int retryCount = 1;
					boolean open = false;
					MasterConnection con = null; 
					
					do
					{
						retryCount++;
						
						try
						{
							con = new MasterConnection(connection);
							con.setApplicationName(zone);
							con.setUserName(key);
							con.setPassword(key);
							con.setAliveInterval(-1);
							con.setProperty("client.VisionX.version", "6.0.351");
							con.open();
							
							open = true;
						}
						catch (Throwable th)
						{
							if (retryCount > 3)
							{
								throw th;
							}
	
							try
							{
								Thread.sleep((retryCount + 1) * 1000);
							}
							catch (InterruptedException e1)
							{
								//nothing to do
							}
						}
						finally
						{
							CommonUtil.close(con);
						}
					}
					while (retryCount <= 3 && !open);
					
					lastTrialCheck = System.currentTimeMillis();
				}
				catch (Throwable th)
				{
					throw new TrialExpiredException("The Trial period is expired!");
				}
				finally
				{
					Deployment.clearProxy();
				}
			}
		}
	}
	
	/**
	 * Updates the license in a daily cycle, invalidates it if token validation fails.
	 */
	public final synchronized void updateLicense()
	{
		//Update license from server every 24h...
		
		if (saas && lastUpdateCheck < System.currentTimeMillis() - 86400000)
		{
			String url = getAuthServiceUrl();
			
			MasterConnection connection = null;
			
			try
			{
				Deployment.setProxy(Configuration.getApplicationZone("visionx"), url);
				
				if (licenseNode == null)
				{
					throw new SaaSVerificationException("License was not found!");
				}
				
				String sUser = getCompany();
				String sKey = getIdentifier();
	
				connection = createAuthConnection(url, sUser, null);
				connection.setProperty("client.authService.identifier", sKey);
				
				try
				{
					connection.open();						
				}
				catch (SecurityException se)
				{
					resetLicense();
					throw new SaaSVerificationException("Authentication failed!");
				}
				catch (Exception e)
				{
					//check if offline mode is enabled
					
					String sTime = readLicenseProperty("serverTime");
					
					try
					{
						if (Long.parseLong(sTime) + 86400000 * 21 > System.currentTimeMillis())
						{
							//21 days for retries
							
							try
							{
								if (Long.parseLong(readLicenseProperty("lastCheck")) < System.currentTimeMillis())
								{
									lastUpdateCheck = System.currentTimeMillis();
									return;
								}
							}
							catch (Throwable ignore)
							{
								LoggerFactory.getInstance("license").debug(ignore);
							}
						}
					}
					catch (Throwable ignore)
					{
						LoggerFactory.getInstance("license").debug(ignore);
					}
					
					resetLicense();
					throw new SaaSVerificationException("License was not found!!");
				}

				IFileHandle fileHandle = (IFileHandle)connection.callAction("getLicense", new Object[] {getVisionXVersion()});
				
				if (saveLicense(new String(FileUtil.getContent(fileHandle.getInputStream()), "UTF-8")))
				{
					lastUpdateCheck = System.currentTimeMillis();
					
					//store also first reaction in registry
					storeLicenseProperty("serverTime", "" + ((Date)connection.getProperty("server.session.creationTime")).getTime());
					storeLicenseProperty("lastCheck", "" + lastUpdateCheck);
					
					return;
				}
				else
				{
					storeLicenseProperty("serverTime", null);
					storeLicenseProperty("lastCheck", null);
				}
			}
			catch (Throwable th)
			{
				LoggerFactory.getInstance("license").debug(th);
			}
			finally
			{
				CommonUtil.close(connection);
				
				Deployment.clearProxy();
			}
			
			resetLicense();
			throw new SaaSVerificationException("License was not found!!!");
		}
	}
	
	/**
	 * Notifies that a client was launched and logged in.
	 * 
	 * @param aClientId the client id
	 */
	public final void loginClient(String aClientId)
	{
		if (UIUtil.isEmbedded())
		{
			loginIdentifier = aClientId;
		}
	}
	
	/**
	 * Notifies that a client was launched and logged in.
	 * 
	 * @param aSession the current session
	 */
	public final void loginClient(ISession aSession)
	{
		if (floating)
		{
			if (loginIdentifier != null)
			{
				if (CommonUtil.equals(loginIdentifier, getIdentifier()))
				{
					clientVerified = true;
				}
				
				loginIdentifier = null;
			}
			
			if (clientVerified)
			{
				return;
			}
			
			if (validateFloatingLicense(aSession))
			{
				return;
			}
			
			connectFloatingLicense(aSession);
		}
	}
	
	/**
	 * Gets a new connection to the floating license server.
	 * 
	 * @param aSession the current session
	 */
	private synchronized void connectFloatingLicense(ISession aSession)
	{
		if (floating)
		{
			try
			{
				if (connection == null)
				{
					String url = getFloatingServiceUrl();

					Deployment.setProxy(Configuration.getApplicationZone("visionx"), url);
					
					try
					{
						connection = createFloatingConnection(aSession, url);
						connection.open();
						
						String sServerPassword = (String)connection.callAction("register");
						String sClientPassword = AppManager.decode(licenseNode.getNodeValue("/floating/password"));
						
						//validate client credentials
						if (CommonUtil.equals(sClientPassword, AppManager.decode(sServerPassword)))
						{
							//login ok
						}
						else
						{
							throw new ConnectionException();
						}

						try
						{
							concurrentUsers = Integer.parseInt((String)connection.getProperty("client.floatingLicense.paidconcurrentuser"));
						}
						catch (Exception e)
						{
							concurrentUsers = -1;
						}
					}
					finally
					{
						Deployment.clearProxy();
					}
					
					ServerConnector.sendFloatingLicenseValid();
				}
			}
			catch (Throwable th)
			{
				connection = null;

				if (isDevelopment())
				{
					th.printStackTrace();
				}
				
				if (th instanceof ConnectionException)
				{
					throw new FloatingLicenseException("Couldn't establish a connection to the license server!");
				}
				else if (th instanceof ExpiredException || 
						 th instanceof InactiveException ||
						 th instanceof NotFoundException)
				{
					throw new FloatingLicenseException("Please update your license!");
				}
				else
				{
					throw new FloatingLicenseException("Maximum number of concurrent authenticated users reached!");
				}
			}
		}
	}
	
	/**
	 * Removes the connection from the pool.
	 */
	public final synchronized void logoutClient()
	{
		if (floating)
		{
			if (clientVerified)
			{
				return;
			}
			
			try
			{
				Deployment.setProxy(Configuration.getApplicationZone("visionx"), getFloatingServiceUrl());
			}
			catch (Throwable th) 
			{
				if (isDevelopment())
				{
					th.printStackTrace();
				}
			}
			finally
			{
				connection = (MasterConnection)CommonUtil.close(connection);
				concurrentUsers = -1;
				
				Deployment.clearProxy();
			}
		}
	}
	
	/**
	 * Switches the current mode.
	 */
	public final synchronized void toggleFloatingLicenseMode()
	{
		if (validateFloatingLicense(null, false))
		{
			switchToOnlineMode(SessionContext.getCurrentSession());
		}
		else
		{
			switchToOfflineMode(SessionContext.getCurrentSession());
		}
	}
	
	/**
	 * {@link #connection} has to be valid!
	 * 
	 * @param aSession the current session
	 */
	private void switchToOnlineMode(ISession aSession)
	{
		if (floating)
		{
			try
			{
				connectFloatingLicense(aSession);
				
				connection.callAction("requestOnlineMode", new Object[] {offlineIdentifier});
			}
			catch (Throwable th)
			{
				if (isDevelopment())
				{
					th.printStackTrace();
				}
				
				if (th instanceof FloatingLicenseException)
				{
					throw (FloatingLicenseException)th;
				}
				else
				{
					throw new FloatingLicenseException("Invalid communication state!");
				}
			}
		}
		
		clearLicenseCache();
	}

	/**
	 * {@link #connection} has to be valid!
	 * 
	 * @param aSession the current session
	 */
	private void switchToOfflineMode(ISession aSession)
	{
		if (floating)
		{
			try
			{
				String identifier = (String)connection.callAction("requestOfflineMode", new Object[] {getVisionXVersion()});
				
				String date = "" + System.currentTimeMillis();
				String version = getVisionXVersion();
				
				try
				{
					File cache = new File(Configuration.getServerZone().getDirectory(), ".cache");
					
					cache.getParentFile().mkdirs();
					
					XmlNode cacheData = new XmlNode("cache");

					cacheData.setNode("/hashcode", identifier);
					cacheData.setNode("/version", version);
					cacheData.setNode("/count", date);
					
					XmlWorker worker = new XmlWorker();
					worker.write(cache, cacheData);

					File clientcache = new File(System.getProperty("user.home"), "/.visionx/work");
					
					clientcache.getParentFile().mkdirs();

					cacheData.clearSubNodes();
					
					cacheData.setNode("/meta", identifier);
					cacheData.setNode("/number", version);
					cacheData.setNode("/creation", date);
					
					worker.write(clientcache, cacheData);
					
					LauncherUtil.setRegistryKey("visionx", "uuid", identifier);
					LauncherUtil.setRegistryKey("visionx", "major", version);
					LauncherUtil.setRegistryKey("visionx", "install", date);					
				}
				catch (Throwable th)
				{
					clearLicenseCache();
					throw th;
				}

				connection = (MasterConnection)CommonUtil.close(connection);
				
				//collected information was stored offline
				offlineIdentifier = null;
				
				//invalidate cache
				cachedLicenseValid = null;
			}
			catch (Throwable th)
			{
				if (isDevelopment())
				{
					th.printStackTrace();
				}
				
				if (th instanceof FloatingLicenseException)
				{
					throw (FloatingLicenseException)th;
				}
				else
				{
					throw new FloatingLicenseException("Invalid communication state!");
				}
			}
		}
	}

	/**
	 * Deletes all Cache files...
	 */
	private void clearLicenseCache()
	{
		try
		{
			offlineIdentifier = null;
			cachedLicenseValid = null;
			
			File cache = new File(Configuration.getServerZone().getDirectory(), ".cache");
			FileUtil.delete(cache);

			File clientcache = new File(System.getProperty("user.home"), "/.visionx/work");
			FileUtil.delete(clientcache);
			
			try
			{
				LauncherUtil.setRegistryKey("visionx", "uuid", null);
			}
			catch (Exception e)
			{
				//Nothing to do...
			}
			
			try
			{
				LauncherUtil.setRegistryKey("visionx", "major", null);
			}
			catch (Exception e)
			{
				//Nothing to do...
			}
			
			try
			{
				LauncherUtil.setRegistryKey("visionx", "install", null);
			}
			catch (Exception e)
			{
				//Nothing to do...
			}
		}
		catch (Throwable th)
		{
			LoggerFactory.getInstance("license").error(th);
		}
	}
	
	/**
	 * Checks if the feature list contains any of the given features.
	 * 
	 * @param aFeature the required feature
	 */
	public static void checkFeature(ProductFeature ... aFeature)
	{
		for (int i = 0; i < aFeature.length; i++)
		{
			if (getInstance().hasFeature(aFeature[i]))
			{
				return;
			}
		}
		
		throwSecurityException("Feature " + StringUtil.toString(aFeature) + " has not been licensed!");
	}
	
	/**
	 * Checks if the limitation list doesn't contain any of the given features.
	 * 
	 * @param aFeature the forbidden feature
	 * @param aAlternativeFeature the feature reported in the message
	 */
	public static void checkLimitation(ProductFeature aFeature, ProductFeature aAlternativeFeature)
	{
		if (getInstance().hasFeature(aFeature))
		{
			throwSecurityException("Feature " + StringUtil.toString(aAlternativeFeature) + " is not allowed to use because of limitation!");
		}
	}
	
	/**
	 * Checks if the feature list contains all of the given features.
	 * 
	 * @param aFeature the required features
	 */
	public static void checkAllFeatures(ProductFeature ... aFeature)
	{
		for (int i = 0; i < aFeature.length; i++)
		{
			if (getInstance().hasFeature(aFeature[i]) == false)
			{
				throwSecurityException("Feature " + StringUtil.toString(aFeature) + " has not been licensed!");
			}
		}
	}

	/**
	 * Checks if the application can use the feature.
	 * 
	 * @param feature the feature
	 * @return if the application can use the feature
	 */
	public final boolean hasFeature(ProductFeature feature)
	{
		return getFeatures().contains(feature);
	}
	
	/**
	 * Creates a new LicenseInfo.
	 * 
	 * @return a new LicenseInfo
	 */
	public final LicenseInfo createLicenseInfo()
	{
		LicenseInfo info = new LicenseInfo();
		
		info.setIdentifier(getIdentifier());
		info.setCompany(getCompany());
		info.setType(getType() + (isTrial() ? " - TRIAL" : ""));
		info.setTrial(isTrial());
		info.setVersion(getVersion());
		info.setCreation(getCreation());
		info.setVisionXType(getVisionXType());
		info.setVisionXVersion(getVisionXVersion());
		info.setFeatures(getFeatures());
		info.setSaaS(isSaaS());
		info.setFloating(isFloating());
		info.setFloatingOffline(isFloatingOffline());
		info.setConcurrentCount(getConcurrentCount());
		
		return info;
	}
	
	/** 
	 * Throws a security exception with a reduced stack trace.
	 * 
	 * @param aMsg the message.
	 */
	public final static void throwSecurityException(String aMsg)
	{
		SecurityException e = new SecurityException(aMsg);
		e.setStackTrace(new StackTraceElement[] {new StackTraceElement("VisionX", "license", null, -2)});
		
		throw e;
	}

	
	/**
	 * Stores License Information.
	 *
	 * @param aKey the key
	 * @param aValue the value
	 **/
	private void storeLicenseProperty(String aKey, String aValue)
	{
		try
		{
			ApplicationZone zone = Configuration.getApplicationZone("visionx");
			
			zone.addEncryptedNode("/application/securitymanager");
			zone.addEncryptedNode("/application/lifecycle");
			zone.addEncryptedNode("/application/datasource");
			
			zone.setProperty("/application/" + aKey, aValue);

			zone.save();
		}
		catch (Exception e)
		{
			LoggerFactory.getInstance("license").debug(e);
		}
		
		LauncherUtil.setRegistryKey("visionx", aKey, aValue);
	}

	/**
	 * Reads License Information.
	 *
	 * @param aKey the key
	 * @return the license information
	 **/
	private String readLicenseProperty(String aKey)
	{
		String sProperty;

		try
		{
			ApplicationZone zone = Configuration.getApplicationZone("visionx");
			
			sProperty = zone.getProperty("/application/" + aKey);			
		}
		catch (Exception e)
		{
			sProperty = "";
			LoggerFactory.getInstance("license").debug(e);
		}

		String pref = LauncherUtil.getRegistryKey("visionx", aKey);
		
		if (pref == null || pref.equals(sProperty) == false)
		{
			LoggerFactory.getInstance("license").debug(aKey, " is different: ", sProperty, " <> ", pref);
		}
		
		return sProperty;
	}

	/**
	 * Resets the license info.
	 **/
	private void resetLicense()
	{
		if (licenseFile != null)
		{
			FileUtil.delete(licenseFile);
			licenseFile = null;
		}
		
		licenseNode = null;
		embeddedNode = null;
		features = null;
		
		lastTrialCheck = -1;
		lastUpdateCheck = -1;
		
		trial = false;
		saas = false;
		
		refreshApplications();
	}
	
}	// LicenseAccess
