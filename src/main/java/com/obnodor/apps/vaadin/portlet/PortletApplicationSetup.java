/*
 * Resolves two portlet settings for an application, the work screen mode and live preview, by
 * reading a launcher parameter first and falling back to the portlet-wide values of PortletUtil. A
 * missing application or launcher simply counts as no parameter.
 */
package com.obnodor.apps.vaadin.portlet;

import com.obnodor.apps.vaadin.portlet.server.PortletUtil;
import com.obnodor.util.type.StringUtil;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;

/**
 * The <code>PortletApplicationSetup</code> gives the portlet settings of an application: how
 * work screens are shown and whether the application runs as live preview. A launcher parameter
 * of the application wins over the init parameters of the portlet.
 */
public final class PortletApplicationSetup
{
	/** the launcher parameter and init parameter of the work screen mode. */
	public static final String PARAM_SCREENMODE = "screenmode";

	/** the launcher parameter and init parameter of the live preview. */
	public static final String PARAM_LIVEPREVIEW = "livepreview";

	/**
	 * Invisible constructor, because the <code>PortletApplicationSetup</code> is a utility class.
	 */
	private PortletApplicationSetup()
	{
	}

	/**
	 * Gets the work screen mode of the application: <code>window</code>, <code>embedded</code> or
	 * <code>embedded_nomenu</code>.
	 *
	 * @param pApplication the application
	 * @return the mode; <code>window</code> if no valid mode is configured
	 */
	public static String getWindowMode(IApplication pApplication)
	{
		String sMode = getParameter(pApplication, PARAM_SCREENMODE);

		// The match is exact and case-sensitive, so a value such as Embedded, or a missing
		// parameter, falls back to the portlet setting.
		if ("window".equals(sMode) || "embedded".equals(sMode) || "embedded_nomenu".equals(sMode))
		{
			return sMode;
		}

		return PortletUtil.getWorkScreenMode();
	}

	/**
	 * Gets whether the application runs as live preview.
	 *
	 * @param pApplication the application
	 * @return <code>true</code> for a live preview
	 */
	public static boolean isLivePreview(IApplication pApplication)
	{
		String sLivePreview = getParameter(pApplication, PARAM_LIVEPREVIEW);

		// Only an empty or missing parameter falls back; any other value decides, and parseBoolean
		// accepts only true in any letter case, so yes gives false.
		if (!StringUtil.isEmpty(sLivePreview))
		{
			return Boolean.parseBoolean(sLivePreview);
		}

		return PortletUtil.isLivePreview();
	}

	/**
	 * Gets a launcher parameter of the application.
	 *
	 * @param pApplication the application
	 * @param pName the parameter name
	 * @return the value or <code>null</code>
	 */
	private static String getParameter(IApplication pApplication, String pName)
	{
		// A null application or launcher yields null, which both callers treat as not configured.
		if (pApplication == null)
		{
			return null;
		}

		ILauncher launcher = pApplication.getLauncher();

		return launcher == null ? null : launcher.getParameter(pName);
	}

}	// PortletApplicationSetup
