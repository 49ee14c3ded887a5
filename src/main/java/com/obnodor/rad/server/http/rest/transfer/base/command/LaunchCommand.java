package com.obnodor.rad.server.http.rest.transfer.base.command;

import com.obnodor.apps.auth.AutoLoginAuthenticator;
import com.obnodor.apps.auth.UserPwdAuthenticator;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.IncompatibleVersionException;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.StartupRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.ApplicationMetaData;
import com.obnodor.rad.server.http.rest.event.ApplicationEvent;
import com.obnodor.rad.server.http.rest.event.IResourcePhaseController;
import com.obnodor.rad.server.http.rest.event.LaunchParameterEvent;
import com.obnodor.rad.server.http.rest.transfer.base.command.util.ApplicationHelper;
import com.obnodor.rad.server.http.rest.transfer.base.command.util.DeviceHelper;
import com.obnodor.rad.ui.web.impl.WebContext;
import com.obnodor.rad.ui.web.impl.WebFactory;
import com.obnodor.util.Reflective;
import com.obnodor.util.Version;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.IApplicationSetup;
import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.application.genui.event.type.application.IAfterLoginApplicationListener;
import jvx.rad.application.genui.event.type.application.IAfterLogoutApplicationListener;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SessionExpiredException;
import jvx.rad.remote.event.CallErrorEvent;
import jvx.rad.server.ISession;
import jvx.rad.server.event.ISessionListener;
import javax.servlet.http.HttpServletRequest;

import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.servlet.ServletUtils;
import org.restlet.util.Series;

/**
 * Launches the application and returns a state object for the UI containing
 * all relevant data.
 */
public class LaunchCommand extends AbstractCommand
{
	/** the minor related server version. */
	private static Version verServer = Version.parse("3.1.1");

	/**
	 * Defines the implementation of OpenStreetMaps or Google maps.
	 */
	public static final String PARAM_MAPIMPL = "mapImpl";

	/** Stores the reference to the orginal application setup */
	private static final String PARAM_SETUP_CLASS_ORIGINAL = "Application.setup.classname.original";
	
	/** The start up request object. */
	private StartupRequest suRequest;
	
	/**
	 * Creates a new instance of {@link LaunchCommand}.
	 *
	 * @param pRouter the {@link AbstractCommandRouter} which route commands
	 * @param pRequest the {@link ApplicationRequest}
	 */	
	public LaunchCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);

		suRequest = pRequest.cast(StartupRequest.class);
		
		String sSupportedServerVersion = suRequest.getServerVersion(); 

		if (sSupportedServerVersion != null)
		{
			Version vSupported = Version.parse(sSupportedServerVersion);

			// A UI may only talk to a server with the same major version and a minor version no
			// higher than the client's. For example, against server 3.1.1, a client claiming "3.2"
			// is rejected and "3.0" or "3.1.5" is accepted. A missing version skips the check
			// entirely.
			if (!vSupported.isValid() || 
					vSupported.compareTo(verServer, Version.Level.Major) != 0 ||
					vSupported.compareTo(verServer, Version.Level.Minor) > 0 )
			{
				throw new IncompatibleVersionException(
						"UI is incompatible with server [" + sSupportedServerVersion + " ! " + "3.1.1" + "]");
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void updateUI() throws Exception 
	{
		AbstractCommandRouter router = getCommandRouter();

		String sDevMode;
		// get device mode.
		sDevMode = suRequest.getDeviceMode();

		String sApplicationName = getApplicationName(suRequest);

		if (sApplicationName == null)
		{
			// provide default application name to start.
			sApplicationName = getCommandRouter().getApplication().getDefaultApplicationName();

			if (!StringUtil.isEmpty(sApplicationName))
			{
				suRequest.setApplicationName(sApplicationName);
			}
			else
			{
				sApplicationName = null;

				if ("desktop".equals(sDevMode) || "mobileDesktop".equals(sDevMode))
				{
					// An easy way to launch desktop applications with an url shortcut.
					List<String> liApps = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);

					if (liApps.size() == 1)
					{
						sApplicationName = liApps.get(0);
						suRequest.setApplicationName(sApplicationName);
					}
				}
			}

			if (sApplicationName == null)
			{
				error("Application name is missing!");
				router.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
				return;
			}
		}
		// get technology
		String sTechnology = suRequest.getTechnology();

		XmlNode ndConfig = Util.getMobileConfig(suRequest);
		String sMain = ndConfig.getNodeValue("/main");
		String sConfig = ndConfig.getNodeValue("/config");

		if (sTechnology != null)
		{
			String sTempMain = ndConfig.getNodeValue("/" + sTechnology + "/main");
			String sTempConfig = ndConfig.getNodeValue("/" + sTechnology + "/config");
			sMain = sTempMain != null? sTempMain: sMain;
			sConfig = sTempConfig != null? sTempConfig: sConfig;
			if (sDevMode != null)
			{
				sTempMain = ndConfig.getNodeValue("/" + sTechnology + "/" + sDevMode + "/main");
				sTempConfig = ndConfig.getNodeValue("/" + sTechnology + "/" + sDevMode + "/config");
			}
			sMain = sTempMain != null? sTempMain: sMain;
			sConfig = sTempConfig != null? sTempConfig: sConfig;
		}

		if (sMain == null || sMain.trim().length() == 0)
		{
			sMain = ProjX.class.getName();
		}

		Hashtable<String, String> htParams = new Hashtable<String, String>();
		HttpServletRequest servlet = ServletUtils.getRequest(router.getRequest());

		// put some request-values as corresponding parameters in the launcher
		String sUser = servlet.getRemoteUser();

		if (sUser != null)
		{
			htParams.put("remoteuser", sUser);
		}

		htParams.put("remoteaddr", servlet.getRemoteAddr());
		htParams.put("remotehost", servlet.getRemoteHost());

		Hashtable<String, String> htRequestParams = new Hashtable<String, String>();
		
		Enumeration<String> en = servlet.getParameterNames();

		while (en.hasMoreElements())
		{
			String sName = en.nextElement();
			String[] sValues = servlet.getParameterValues(sName);

			if (sValues != null && sValues.length > 0)
			{
				// When a request parameter repeats, the last value wins, e.g. "?a=1&a=2" gives
				// a=2. A parameter with no values is kept with an empty string.
				htRequestParams.put(sName, sValues[sValues.length - 1]);
			}
			else
			{
				htRequestParams.put(sName, "");
			}
		}

		// Default parameter: Server base
		try
		{
			String sRequestURL = suRequest.getBaseUrl();

			if (StringUtil.isEmpty(sRequestURL))
			{
				sRequestURL = servlet.getRequestURL().toString();
			}

			htParams.put("Application.serverbase", sRequestURL.substring(0, sRequestURL.indexOf("/services/")));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// put parameter which are starting with "application." to launch parameters
		Series<Parameter> serParam = router.getContext().getParameters();

		String sParamName;

		for (String name : serParam.getNames())
		{
			if (name.startsWith("application."))
			{
				// Strips the 12-character prefix "application.", so "application.foo" becomes
				// "foo". Values already put from the servlet request (remoteuser, remoteaddr,
				// remotehost, serverbase) are not overwritten.
				sParamName = name.substring(12);

				if (!htParams.containsKey(sParamName))
				{
					htParams.put(sParamName, serParam.getFirstValue(name));
				}
			}
		}

		// load additional parameters
		Hashtable<String, String> htAdditionalParams = new Hashtable<String, String>();
		applyParameters(htAdditionalParams, ndConfig.getNode("/parameters"));

		if (sTechnology != null)
		{
			applyParameters(htAdditionalParams, ndConfig.getNode("/" + sTechnology + "/parameters"));

			if (sDevMode != null)
			{
				applyParameters(htAdditionalParams, ndConfig.getNode("/" + sTechnology + "/" + sDevMode + "/parameters"));
			}
		}

		// Priority, highest first: request-derived values, context "application." parameters, then
		// the XML parameters. Among the XML parameters, more specific nodes overwrite general ones
		// because they are applied later.
		for (Map.Entry<String, String> ent : htAdditionalParams.entrySet())
		{
			String sKey = ent.getKey();
			if (!htParams.containsKey(sKey))
			{
				htParams.put(sKey, ent.getValue());
			}
		}

		// request parameters don't replace server side parameters
		for (Map.Entry<String, String> ent : htRequestParams.entrySet())
		{
			String sKey = ent.getKey();
			if (!htParams.containsKey(sKey) && !isReservedParameter(sKey))
			{
				htParams.put(sKey, ent.getValue());
			}
		}

		// read old application setup from the configuration.
		HashMap<String, String> hmpConfig = loadXml(Thread.currentThread().getContextClassLoader(), sConfig);
		// The configured setup class is kept under a separate name, because ApplicationSetup
		// replaces it below and calls the original from its own apply.
		String sOldApplicationSetup = hmpConfig.get("Application.setup.classname");

		if (!StringUtil.isEmpty(sOldApplicationSetup))
		{
			htParams.put(PARAM_SETUP_CLASS_ORIGINAL, sOldApplicationSetup);
		}

		// apply some values
		htParams.put("Application.setup.classname", ApplicationSetup.class.getName());
		htParams.put("Application.setup.classname", ApplicationSetup.class.getName());
		htParams.put("Application.connectionClass", DirectServerConnection.class.getName());
		htParams.put("Application.connection.alive", Boolean.FALSE.toString());
		// The timeouts default to "false" only when neither the server nor the client provided a
		// value.
		if (StringUtil.isEmpty(htParams.get("Application.connection.timeout"))) 
		{
			htParams.put("Application.connection.timeout", Boolean.FALSE.toString());
		}
		if (StringUtil.isEmpty(htParams.get("Application.subconnection.timeout"))) 
		{
			htParams.put("Application.subconnection.timeout", Boolean.FALSE.toString());
		}
		htParams.put("Application.Login.application", sApplicationName);

		if (!StringUtil.isEmpty(suRequest.getLanguageCode()))
		{
			htParams.put("Application.language", suRequest.getLanguageCode());
		}

		if (!StringUtil.isEmpty(suRequest.getTimeZoneCode()))
		{
			htParams.put("Application.timeZone", suRequest.getTimeZoneCode());
		}

		if (!StringUtil.isEmpty(suRequest.getOSName()))
		{
			htParams.put("Mobile.OS.name", suRequest.getOSName());
		}

		if (!StringUtil.isEmpty(suRequest.getOSVersion()))
		{
			htParams.put("Mobile.OS.version", suRequest.getOSVersion());
		}

		if (suRequest.getScreenWidth() > 0 && suRequest.getScreenHeight() > 0)
		{
			htParams.put("Mobile.screen.width", "" + suRequest.getScreenWidth());
			htParams.put("Mobile.screen.height", "" + suRequest.getScreenHeight());
		}

		if (!StringUtil.isEmpty(suRequest.getDeviceId()))
		{
			htParams.put("Mobile.device.id", suRequest.getDeviceId());
		}

		if (!StringUtil.isEmpty(suRequest.getDeviceType()))
		{
			htParams.put("Mobile.device.type", suRequest.getDeviceType());
		}

		if (!StringUtil.isEmpty(suRequest.getDeviceTypeModel()))
		{
			htParams.put("Mobile.device.type.model", suRequest.getDeviceTypeModel());
		}

		if (!StringUtil.isEmpty(suRequest.getAppVersion()))
		{
			htParams.put("Mobile.app.version", suRequest.getAppVersion());
		}

		if (!StringUtil.isEmpty(sTechnology))
		{
			htParams.put("Mobile.technology", sTechnology);
		}

		if (!StringUtil.isEmpty(sDevMode))
		{
			htParams.put("Mobile.device.mode", sDevMode);
		}

		// get application mode
		String sAppMode = suRequest.getAppMode();

		if (!StringUtil.isEmpty(sAppMode))
		{
			sAppMode = sAppMode.toUpperCase();
			htParams.put("Mobile.app.mode", sAppMode);
		}
			
		// get if dark mode is set by client
		if (suRequest.isDarkModeSet())
		{
			htParams.put("Mobile.darkMode", Boolean.TRUE.toString());
		}
		
		htParams.put("Mobile.layout.generic", Boolean.toString(isGeneric()));
		
		if (isResponsive())
		{
			htParams.put("Application.responsive", "true");
		}
		
		List<XmlNode> liPropNodes = ndConfig.getNodes("/properties/property");
		if (liPropNodes != null)
		{
			for (XmlNode node : liPropNodes)
			{
				String sName = node.getNodeValue("/name");
				String sValue = node.getNodeValue("/value");
				if (sName != null)
				{
					htParams.put("Mobile.property." + sName, sValue != null ? sValue : "");
				}
			}
		}

		if (suRequest.getUserName() != null)
		{
			String sAuth = hmpConfig.get("Application.authenticator");

			if (sAuth == null)
			{
				sAuth = UserPwdAuthenticator.class.getName();
			}
			else if (sAuth.indexOf(UserPwdAuthenticator.class.getName()) < 0)
			{
				sAuth = UserPwdAuthenticator.class.getName() + "," + sAuth;
			}

			htParams.put("Application.authenticator", sAuth);

			htParams.put("Application.Login.username", suRequest.getUserName());

			if (suRequest.getPassword() != null)
			{
				htParams.put("Application.Login.password", suRequest.getPassword());
			}
		}

		Hashtable<String, String> htRegistry = null;

		if (suRequest.getAuthenticationKey() != null)
		{
			String sAuth = hmpConfig.get("Application.authenticator");

			if (sAuth == null)
			{
				sAuth = AutoLoginAuthenticator.class.getName();
			}
			else if (sAuth.indexOf(AutoLoginAuthenticator.class.getName()) < 0)
			{
				sAuth = AutoLoginAuthenticator.class.getName() + "," + sAuth;
			}

			htParams.put("Application.authenticator", sAuth);

			htRegistry = new Hashtable<String, String>();

			String sKey = suRequest.getAuthenticationKey();

			htRegistry.put("login.key", sKey);
		}

		// add custom* parameters to the launcher parameters.
		for (Map.Entry<String, Object> entry : suRequest.entrySet())
		{
			String sKey = entry.getKey();
			// Strips the 7-character prefix "custom_", e.g. "custom_theme" becomes "theme". These
			// can only add new keys, and null values are skipped.
			if (sKey.startsWith("custom_"))
			{
				sKey = sKey.substring(7);
				if (!htParams.containsKey(sKey) && !isReservedParameter(sKey))
				{
					Object oValue = entry.getValue();
					if (oValue != null)
					{
						htParams.put(sKey, oValue.toString());
					}
				}
			}
		}

		// Both hooks run after all defaults are applied, so they see the final map and may still
		// change it before the launcher is created.
		setAdditionalLauncherParameters(suRequest, htParams);
		notifyInitLauncher(suRequest, htParams);

		MobileLauncher launcher = createLauncher(suRequest, sMain, sConfig, htParams, htRegistry);

		WebFactory uifactory = launcher.getFactory();
		
		// allow sub classes to set properties to factory.
		configureFactory(uifactory);
		
		// Takes the map settings out of the launch parameters and hands them to the factory
		// instead. Removing a missing key yields null.
		uifactory.setProperty(
			"web.component.map.google", 
			htParams.remove("web.component.map.google"));

		uifactory.setProperty(
			"web.component.map.google.key", 
			htParams.remove("web.component.map.google.key"));

		// select the map implementation 
		String sMapImpl = htParams.get(PARAM_MAPIMPL);

		// A "google" map implementation forces the Google map flag on, overriding whatever value
		// was just copied over.
		if ("google".equalsIgnoreCase(sMapImpl))
		{
			uifactory.setProperty("web.component.map.google", Boolean.TRUE);
		}

		// create client id. 
		Object oClientId = router.setLauncher(launcher);

		// initialize client properties.	
		router.setClientProperties(oClientId, getClientProperties());
		// The client id must be stored on the request before addResponse, because createMetaData
		// reads it from the startup request.
		suRequest.setClientId(oClientId);

		// Update launcher documents and apply them on generic devices (if necessary).
		if (isResponsive())
		{
			DeviceHelper.updateLauncher(launcher, suRequest);
		}

		// The title is set after router and launcher are linked, presumably so translate can
		// resolve the launcher's translation.
		launcher.setParameter("Application.title.name", 
				translate(launcher.getApplication().getName()));
		
		getCommandRouter().configure(WebContext.getCurrentInstance(), launcher);
	}
	
	/** {@inheritDoc} */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
	{
		MobileLauncher launcher = getLauncher();
		
		// Meta data is inserted at index 0 so it always precedes the other responses.
		pResponse.add(0, createMetaData(launcher));
		launcher.putObject("CUSTOM_LANGUAGE", null);
		
		// add device state response if not done before (e.g. changing UI mode).
		DeviceHelper.addDeviceStatusResponse(launcher, pResponse);
	}

	/** {@inheritDoc} */
	@Override
	public StartupRequest getRequest()
	{
		return suRequest;
	}
	
	// ****************************************************************************************
	// Subclass methods 
	// **************************************************************************************** 
	
	/**
	 * Creates the launcher.
	 * 
	 * @param pRequest the startup request.
	 * @param pApplicationClassName the application implementation class
	 * @param pResourceName the application configuration xml resource
	 * @param pParams the launsch parameters
	 * @param pRegistry the launch registry parameters
	 * @return the launcher.
	 */
	protected MobileLauncher createLauncher(StartupRequest pRequest, String pApplicationClassName, String pResourceName, Hashtable<String, String> pParams, Hashtable<String, String> pRegistry)
	{
		// This wraps application creation so the resource phase controller sees every new
		// application before it is returned.
		MobileLauncher launcher = new MobileLauncher(pRequest, pApplicationClassName, pResourceName, pParams, pRegistry)
		{
			@Override
			protected IApplication createApplication(ILauncher pLauncher, ClassLoader pClassLoader, String pClassName) throws Throwable
			{
				IApplication app = super.createApplication(pLauncher, pClassLoader, pClassName);
				
				// call hook method.
				notifyCreateApplication(suRequest, app);
				
				return app;
			}
		};
		launcher.setDeepAnalyzation(isGeneric());
		
		return launcher;
	}	

	/**
	 * Configure the {@link WebFactory}.
	 * 
	 * @param pFactory the factory.
	 */
	protected void configureFactory(WebFactory pFactory)
	{
		// default implementation does nothing.
	}
	
	// ****************************************************************************************
	// Main methods 
	// **************************************************************************************** 
	
	/**
	 * Loads some values of a XML-configuration.
	 * 
	 * @param pLoader a ClassLoader. The required resource must be a part of the classpath, which the ClassLoader has access to.
	 * @param pConfig The XML-configuration.
	 * @return A map containing some values of the configurated file.
	 * @throws Exception If an Exception occurred. 
	 */
	private static HashMap<String, String> loadXml(ClassLoader pLoader, String pConfig) throws Exception
	{
		// A missing config name or resource fails the launch with a RuntimeException rather than
		// returning an empty map.
		if (pConfig == null)
		{
			throw new RuntimeException("Missing configuration definition!");
		}
		
		XmlNode xmnAppConfig;
		InputStream isConfig = ResourceUtil.getResourceAsStream(pLoader, pConfig);
			
		if (isConfig == null)
		{
			throw new RuntimeException("Configuration '" + pConfig + "' was not found!");
		}
		
		HashMap<String, String> hmpConfig = new HashMap<String, String>();
		
		try
		{
			XmlWorker xmw = new XmlWorker();
			xmnAppConfig = xmw.read(isConfig);
			// Only the direct children of /application are read, as name to value pairs. A later
			// duplicate name overwrites an earlier one.
			List<XmlNode> liNodes = xmnAppConfig.getNode("/application").getNodes();
				
			for (XmlNode xmnSub : liNodes)
			{
				hmpConfig.put(xmnSub.getName(), xmnSub.getValue());
			}
		}
		finally
		{
			if (isConfig != null)
			{
				try 
				{
					isConfig.close();
				}
				catch (IOException ioe)
				{
					// ignore.
				}
			}
		}
		
		return hmpConfig;
	}
	
	/**
	 * Gets the name of the application from the request object. 
	 * @param pRequest the request object. 
	 * @return the name of the application.
	 */
	private String getApplicationName(StartupRequest pRequest)
	{
		return pRequest.getApplicationName();
	}
	
	/**
	 * Checks whether the given parameter name is set only by the server.
	 * 
	 * @param pName the parameter name
	 * @return <code>true</code> if the parameter is set only by the server
	 */
	private static boolean isReservedParameter(String pName)
	{
		return PARAM_SETUP_CLASS_ORIGINAL.equals(pName) 
				|| "Application.authenticator".equals(pName)
				|| "remoteuser".equals(pName);
	}
	
	/**
	 * Gets the name of the application to start. 
	 * @return the name of the application to start.
	 */
	public String getApplicationName()
	{
		return getApplicationName(suRequest);
	}

	// ****************************************************************************************
	// Notification methods 
	// **************************************************************************************** 
	
	/**
	 * Hook method for set additional launcher parameters.
	 * 
	 * @param pRequest the start up request object.
	 * @param pParams the launch parameters.
	 */
	protected void setAdditionalLauncherParameters(StartupRequest pRequest, Hashtable<String, String> pParams)
	{
		// hook method.
	}
	
	/**
	 * Notify {@link IResourcePhaseController} that launcher is created and will be initialized.
	 * 
	 * @param pRequest the start up request object.
	 * @param pParam the launch parameters.
	 */
	protected void notifyInitLauncher(StartupRequest pRequest, Hashtable<String, String> pParam)
	{
		IResourcePhaseController ctrl = getCommandRouter().getApplication().getResourcePhaseController();
		
		if (ctrl != null)
		{
			ctrl.resourcePhaseChanged(new LaunchParameterEvent(7, pRequest, this, pParam));
		}
	}	

	/**
	 * Notify {@link IResourcePhaseController} that application is crated and will be initialized.
	 * 
	 * @param pRequest the start up request object.
	 * @param pApplication the new created application.
	 */
	protected void notifyCreateApplication(StartupRequest pRequest, IApplication pApplication)
	{
		IResourcePhaseController ctrl = getCommandRouter().getApplication().getResourcePhaseController();
		
		if (ctrl != null)
		{
			ctrl.resourcePhaseChanged(new ApplicationEvent(9, pRequest, pApplication));
		}
	}	
	
	// ****************************************************************************************
	// Utility methods 
	// **************************************************************************************** 
	
	/**
	 * Applies all parameter which are available on the XML-Node to the given Map.
	 * 
	 * @param pParameter the Map were the parameters should be put.
	 * @param pNode the XML-Node which contains the parameter.
	 */
	private void applyParameters(Map<String, String> pParameter, XmlNode pNode)
	{
		if (pNode != null)
		{
			String sParamName;
			
			for (XmlNode nd : pNode.getNodes())
			{
				sParamName = nd.getName();
				
				// Nodes named "comment" are skipped. A node without a value is stored as an empty
				// string, not left out.
				if (!"comment".equals(sParamName))
				{
					pParameter.put(sParamName, CommonUtil.nvl(nd.getValue(), ""));
				}
			}
		}
	}

	/**
	 * Creates the meta data for a created application.
	 * 
	 * @param pLauncher the launcher
	 * @return the mata data of the application
	 */
	public static ApplicationMetaData createMetaData(MobileLauncher pLauncher)
	{
		StartupRequest sr = pLauncher.getStartupRequest();
		
		String sVersion = pLauncher.getParameter("Application.version");
		
		ApplicationMetaData appMetaData = new ApplicationMetaData();
		appMetaData.setServerVersion("3.1.1");
		appMetaData.setClientId(sr.getClientId());
		appMetaData.setApplicationName(sr.getApplicationName());
		// If no application version is configured, "0.1" is reported.
		appMetaData.setVersion(StringUtil.isEmpty(sVersion) ? "0.1" : sVersion);
		appMetaData.setLostPasswordEnabled(Boolean.parseBoolean(pLauncher.getParameter("Application.Login.lostPassword")));
		
		String sUrl = pLauncher.getParameter("Company.url"); 
		if (!StringUtil.isEmpty(sUrl))
		{
			appMetaData.setCompanyUrl(sUrl);
		}
		
		String sAuth = pLauncher.getParameter("Application.authenticator");
		
		// Remember-me is offered when auto-login is in the authenticator chain or either login
		// flag parses as "true".
		if ((sAuth != null && sAuth.indexOf(AutoLoginAuthenticator.class.getName()) >= 0) 
				|| Boolean.parseBoolean(pLauncher.getParameter("Application.Login.autologin"))
				|| Boolean.parseBoolean(pLauncher.getParameter("Application.Login.saveAuthentication")))
		{
			appMetaData.setRememberMeEnabled(true);
		}
		
		String sPreserve = pLauncher.getParameter("Mobile.preserveOnReload");
		if (!StringUtil.isEmpty(sPreserve))
		{
			appMetaData.setPreserveOnReload(Boolean.parseBoolean(sPreserve));
		}
		
		String sAppLayout = pLauncher.getParameter("Mobile.layout");
		if (!StringUtil.isEmpty(sAppLayout))
		{
			appMetaData.setApplicationLayout(sAppLayout);
		}
		
		String sAppTheme = pLauncher.getParameter("Mobile.theme");
		if (!StringUtil.isEmpty(sAppTheme))
		{
			appMetaData.setApplicationTheme(sAppTheme);
		}
		
		String sColorScheme = pLauncher.getParameter("Mobile.colorScheme");
		if (!StringUtil.isEmpty(sColorScheme))
		{
			appMetaData.setApplicationColorScheme(sColorScheme);
		}
		
		String sAliveInterval = pLauncher.getParameter("Mobile.aliveInterval");
		if (!StringUtil.isEmpty(sAliveInterval))
		{
			try
			{
				// A non-numeric interval is logged and left unset instead of failing the launch.
				appMetaData.setAliveInterval(Long.parseLong(sAliveInterval));
			}
			catch (Exception e)
			{
				LoggerFactory.getInstance(LaunchCommand.class).error(e);
			}
		}
		
		String sUserRestart = pLauncher.getParameter("Mobile.userRestart");
		if (!StringUtil.isEmpty(sUserRestart))
		{
			appMetaData.setUserRestart(Boolean.parseBoolean(sUserRestart));
		}
		
		String sFold = pLauncher.getParameter("Mobile.Menu.foldOnCollapse");
		if (!StringUtil.isEmpty(sFold))
		{
			appMetaData.setFoldMenuOnCollapse(Boolean.parseBoolean(sFold));
		}
		
		String sMandatoryMarkVisible = pLauncher.getParameter("Mobile.mandatoryMarkVisible");
		if (!StringUtil.isEmpty(sMandatoryMarkVisible))
		{
			appMetaData.setMandatoryMarkVisible(Boolean.parseBoolean(sMandatoryMarkVisible));
		}
		
		String sMandatoryMark = pLauncher.getParameter("Mobile.mandatoryMark");
		// Unlike the other values, an empty mandatory mark is passed on, so only null leaves the
		// default.
		if (sMandatoryMark != null)
		{
			appMetaData.setMandatoryMark(sMandatoryMark);
		}
		
		ApplicationHelper.setLanguage(pLauncher, appMetaData);
		
		return appMetaData;
	}
	
	// ****************************************************************************************
	// Subclass definition 
	// **************************************************************************************** 
	
	/**
	 * Is this a generic application start?
	 * 
	 * @return <code>true</code> for generic application.
	 */
	protected boolean isGeneric()
	{
		return getClientProperties().isPropertyEnabled("genericScreenView");
	}
	
	/**
	 * Is this application responsive?
	 * 
	 * @return <code>true</code> for responsive application.
	 */
	protected boolean isResponsive()
	{
		return isGeneric();
	}
	
	// ****************************************************************************************
	// Subclass definition 
	// **************************************************************************************** 
	
	/**
	 * A special application 'setup' for the {@link MobileLauncher} of REST-applications.
	 * 
	 * @see MobileLauncher
	 */
	public static final class ApplicationSetup implements IApplicationSetup
	{
		/** the listener. */
		private SessionExpiredListener listener;
		
		/** {@inheritDoc} */
		@Override
		public void apply(IApplication pApplication) 
		{
			// apply can run more than once; the previous listener is detached first so listeners
			// don't pile up.
			if (listener != null)
			{
				listener.destroy();
				listener = null;
			}
			
			String sOldApplicationSetup = pApplication.getLauncher().getParameter(PARAM_SETUP_CLASS_ORIGINAL);

			if (sOldApplicationSetup != null)
			{
				try
				{
					IApplicationSetup setup = (IApplicationSetup)Reflective.construct(ResourceUtil.getResourceClassLoader(pApplication), sOldApplicationSetup);
					setup.apply(pApplication);
				}
				catch (Throwable th)
				{
					LoggerFactory.getInstance(LaunchCommand.class).debug(th);
				}
			}

			if (pApplication instanceof ProjX)
			{
				ProjX projx = (ProjX) pApplication;
				// Login runs on the calling thread, not on a separate login thread.
				projx.setUseLoginThread(false);

				listener = new SessionExpiredListener(projx);
			}
		}
	}

	/**
	 * The {@link SessionExpiredListener} can inform an {@link IApplication application}
	 * if its session has expired.
	 */	
	private static final class SessionExpiredListener implements ISessionListener, IAfterLoginApplicationListener, IAfterLogoutApplicationListener
	{
		/** Required to destroy. */
		private WeakReference<ProjX> wrProjx;
		
		/**
		 * Creates a new instance of {@link SessionExpiredListener}.
		 * 
		 * @param pApplication the application
		 */
		private SessionExpiredListener(ProjX pApplication)
		{
			wrProjx = new WeakReference<ProjX>(pApplication);
			pApplication.eventAfterLogin().addListener(this);
			pApplication.eventAfterLogout().addListener(this);
		}

		/**
		 * Removes this listener from the application and from the session manager.
		 */
		private void destroy()
		{
			ProjX projx = wrProjx.get();
			if (projx != null)
			{
				projx.eventAfterLogin().removeListener(this);
				projx.eventAfterLogout().removeListener(this);
			}
			
			Server.getInstance().getSessionManager().removeSessionListener(this);
		}
		
		/** {@inheritDoc} */
		@Override
		public void sessionCreated(ISession pSession)
		{
			//do nothing.
		}
		
		/** {@inheritDoc} */
		@Override
		public void sessionDestroyed(ISession pSession)
		{
			ProjX projx = wrProjx.get();
			
			// A listener whose application is gone, destroyed or disconnected removes itself
			// instead of waiting for a matching session.
			if (projx == null || projx.isDestroyed() || !projx.isConnected())
			{
				Server.getInstance().getSessionManager().removeSessionListener(this);
				
				return;
			}
			
			// Only the session behind this application's own connection matters. The listener is
			// removed before the error is reported, so it fires at most once per login.
			if (pSession.getId().equals(projx.getConnection().getConnectionId()))
			{
				try
				{
					Server.getInstance().getSessionManager().removeSessionListener(this);
				}
				finally
				{
					// An expiry caused by a deliberate logout is not reported as an error. The
					// report is queued on the UI factory's thread.
					if (!projx.isLoggingOut())
					{
						projx.getFactory().invokeLater(new Runnable()
						{
							@Override
							public void run() 
							{
								try
								{
									projx.callError(
										new CallErrorEvent(
												projx.getConnection(), 
												new SessionExpiredException("Session expired '" + pSession.getId() + "'")));
								}
								catch (Throwable th)
								{
									LoggerFactory.getInstance(LaunchCommand.class).error(th);
								}
							}
						});
					}
				}
			}
		}

		/** {@inheritDoc} */
		@Override
		public void afterLogout(RemoteApplication pApplication) throws Throwable 
		{
			Server.getInstance().getSessionManager().removeSessionListener(this);
		}

		/** {@inheritDoc} */
		@Override
		public void afterLogin(RemoteApplication pApplication) throws Throwable 
		{
			ProjX projx = wrProjx.get();
			
			if (projx != null)
			{
				if (projx == pApplication)
				{
					MasterConnection con = projx.getConnection();
					if (con != null)
					{
						// The session listener is registered only when the connection has a
						// negative alive interval, the case in which this listener reports the
						// session's end.
						if (con.getAliveInterval() < 0)
						{
							Server.getInstance().getSessionManager().addSessionListener(this);
						}
					}
				}
			}
		}
	}
}
