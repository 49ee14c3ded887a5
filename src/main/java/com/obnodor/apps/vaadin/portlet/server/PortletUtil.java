package com.obnodor.apps.vaadin.portlet.server;

import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.vaadin.server.VaadinPortlet;
import com.vaadin.server.VaadinPortletRequest;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * The class <code>PortletUtil</code> is a collection of helper methods for portlets.
 * 
 */
public final class PortletUtil
{

	// only static methods
	private PortletUtil()
	{
	}

	/**
	 * Returns if liferay is in test mode.
	 * 
	 * @return if liferay is in test mode
	 */
	public static boolean isTestMode()
	{
		// Test mode is on when any of the three init parameters is present, whatever its value.
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();

		return prop.get("testuser") != null || prop.get("testscreen") != null || prop.get("testroles") != null;
	}
	
	/**
	 * Returns if liferay live preview is active.
	 * 
	 * @return if liferay live preview is active
	 */
	public static boolean isLivePreview()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();
		
		// Only "true", ignoring case, enables live preview; a missing parameter gives false.
		return Boolean.valueOf((String)prop.get("livepreview"));
	}

	/**
	 * Returns a possible test user name.
	 * 
	 * @return a possible test user name
	 */
	public static String getTestUserName()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();

		return (String)prop.get("testuser");
	}

	/**
	 * Returns the test work screen.
	 * 
	 * @return the test work screen
	 */
	public static String getTestWorkScreen()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();

		return (String)prop.get("testscreen");
	}

	/**
	 * Returns the possible usable work screens.
	 * 
	 * @return the usable work screens
	 */
	public static String getTestScreens()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();

		return (String)prop.get("testrole_wosc");
	}	
	
	/**
	 * Returns the possible test user roles, separated by comma.
	 * 
	 * @return the possible test user roles
	 */
	public static String[] getTestUserRoles()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();

		String sRoles = (String)prop.get("testuserroles");

		// With no role list, a configured test user defaults to the single role "user"; otherwise
		// null is returned. A non-empty list is split at commas.
		if (StringUtil.isEmpty(sRoles))
		{
			if (prop.get("testuser") != null)
			{
				return new String[] {"user"};
			}
			
			return null;
		}
		else
		{
			List<String> liRoles = StringUtil.separateList(sRoles, ",", true);

			return liRoles.toArray(new String[liRoles.size()]);
		}
	}

	/**
	 * Returns the possible test portlet roles, separated by comma.
	 * 
	 * @return the possible test portlet roles
	 */
	public static String[] getTestPortletRoles()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();

		String sRoles = (String)prop.get("testportletroles");

		// Same defaulting as for user roles: "user" when a test user is set, otherwise null.
		if (StringUtil.isEmpty(sRoles))
		{
			if (prop.get("testuser") != null)
			{
				return new String[] {"user"};
			}
			
			return null;
		}
		else
		{
			List<String> liRoles = StringUtil.separateList(sRoles, ",", true);

			return liRoles.toArray(new String[liRoles.size()]);
		}
	}


	/**
	 * Returns the test work screen mode.
	 * 
	 * @return the test work screen mode
	 */
	public static String getTestWorkScreenMode()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();

		return (String)prop.get("screenmode");
	}

	/**
	 * Returns the live preview url.
	 * 
	 * @return live preview url
	 */
	public static String getLivePreviewURL()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();

		return (String)prop.get("livepreview-url");
	}

	/**
	 * Returns the live preview application.
	 * 
	 * @return live preview application
	 */
	public static String getLivePreviewApplicationName()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();

		return (String)prop.get("livepreview-application");
	}
	
	/**
	 * Returns the live preview user name.
	 * 
	 * @return live preview user name
	 */
	public static String getLivePreviewUserName()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();

		return (String)prop.get("livepreview-username");
	}
	
	/**
	 * Returns the live preview password.
	 * 
	 * @return live preview password
	 */	
	public static String getLivePreviewPassword()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();
		
		String sPassword = (String)prop.get("livepreview-password");
		
		try
		{
			// The password is expected as hex text of gzip-compressed UTF-8 bytes. If decoding
			// fails for any reason, including a missing value, the failure is logged at debug
			// level and the raw parameter is returned unchanged (null if absent).
			byte[] byValues = CodecUtil.decodeHexAsBytes(CommonUtil.nvl(sPassword, ""));
			 
			ByteArrayInputStream bis = new ByteArrayInputStream(byValues);
			GZIPInputStream zis = new GZIPInputStream(bis);
			
			return new String(FileUtil.getContent(zis, true), "UTF-8");
		}
		catch (Exception e) 
		{
			LoggerFactory.getInstance(PortletUtil.class).debug(e);
		}

		return sPassword;
	}
	
	/**
	 * Returns the live preview translation.
	 * 
	 * @return live preview translation
	 */	
	public static String getLivePreviewTranslation()
	{
		Properties prop = VaadinService.getCurrent().getDeploymentConfiguration().getInitParameters();
		
		return (String)prop.get("livepreview-translation");
	}
	
	/**
	 * Determines if Liferay is used.
	 * 
	 * @return if Liferay is used
	 */
	public static boolean isLiferay()
	{
		// Without a current request the answer is false. A present request is cast to a portlet
		// request, and the portal info is matched case-insensitively.
		VaadinRequest request = VaadinService.getCurrentRequest();

		if (request != null)
		{
			String sPortalInformation = ((VaadinPortletRequest)request).getPortalContext().getPortalInfo();

			return sPortalInformation != null && sPortalInformation.toLowerCase().contains("liferay");
		}
		
		return false;
	}
	
	/**
	 * Returns the configured work screen mode to use.
	 * 
	 * @return the configured work screen mode to use
	 */
	public static String getWorkScreenMode()
	{
		String sScreenMode = null;
		
		// In test mode the "screenmode" init parameter takes precedence. The portlet's own init
		// parameter is used only when that is absent.
		if (PortletUtil.isTestMode())
		{
			sScreenMode = PortletUtil.getTestWorkScreenMode();
		}
		
		if (sScreenMode == null)
		{
			VaadinPortlet portlet = VaadinPortlet.getCurrent();
			
			if (portlet != null)
			{
				sScreenMode = portlet.getInitParameter("screenmode");
			}
		}
		
		// Any value other than the three known modes, including null, is logged and replaced by
		// "window".
		if (!("window".equals(sScreenMode) || "embedded".equals(sScreenMode) || "embedded_nomenu".equals(sScreenMode)))
		{
			LoggerFactory.getInstance(PortletUtil.class)
				.info(new Object[] {"Invalid 'screenmode': ", sScreenMode, ". Allowed: ", "window", " or ", "embedded"});
			
			sScreenMode = "window";
		}

		return sScreenMode;
	}

}
