package com.obnodor.rad.server.http.rest.transfer.base.command.util;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.response.api.LanguageResponse;
import com.obnodor.util.type.FileUtil;

/**
 * The <code>ApplicationHelper</code> is responsible for including application data to the providing object.
 */
public final class ApplicationHelper
{

	/**
	 * Creates a new instance of <code>ApplicationHelper</code>.
	 */
	private ApplicationHelper()
	{
	}
	
	/**
	 * Sets language information to the passed response.
	 * 
	 * @param pLauncher the launcher to request the used language
	 * @param pResponse the container for the language information
	 */
	public static void setLanguage(MobileLauncher pLauncher, LanguageResponse pResponse)
	{
		ProjX app = (ProjX)pLauncher.getApplication();
		
		pResponse.setLanguageCode(app.getLanguage());
		// Custom language is only flagged when the object exists; the response is otherwise left
		// at its default.
		if (pLauncher.getObject("CUSTOM_LANGUAGE") != null)
		{
			pResponse.setCustomLanguage(true);
		}
		pResponse.setTimeZoneCode(app.getTimeZoneId());
		
		//set the language resource file name/path
		String sLangRes = app.getLanguageResource();
		if (sLangRes != null)
		{
			String sDevMode = pLauncher.getStartupRequest().getDeviceMode();
			
			// Desktop modes get the full resource path, other devices only the file name from
			// FileUtil.getName.
			if ("desktop".equals(sDevMode) || "mobileDesktop".equals(sDevMode))
			{
				pResponse.setLanguageResource(sLangRes);
			}
			else
			{
				pResponse.setLanguageResource(FileUtil.getName(sLangRes));
			}
		}
	}
	
}	// ApplicationHelper
