/*
 * Loads the preview screen into the embedded browser by building one query URL from the preview's
 * server URL, language, class name and two responsive widths.
 */
package com.obnodor.visionx.components;

import com.obnodor.util.type.StringUtil;

import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.application.genui.responsive.ResponsiveUtil.LayoutMode;

/**
 * Task which will be run to load the screen into the preview browser.
 */
class BrowserLoadTask implements Runnable 
{
	final WorkScreenPreview preview; 
	
	BrowserLoadTask(WorkScreenPreview pPreview)
	{
		preview = pPreview;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{											
		// An empty code is replaced by the application language and written back to the preview,
		// so later runs reuse it.
		if(StringUtil.isEmpty(preview.languageCode))
		{
			preview.languageCode = preview.application.getLanguage();
		}		
		
		// Each width is the launcher's maximum minus 125; a Mini maximum of 600 sends 475.
		preview.browser.load(preview.embeddedServerUrl + "/screen/web/ui/?Application.language=" + preview.languageCode + "&Application.WelcomeScreen=" + preview.className
				+ "&Application.responsive.mini.width=" + (ResponsiveUtil.getMaxWidth(preview.application.getLauncher(), ResponsiveUtil.LayoutMode.Mini) - 125)
				+ "&Application.responsive.small.width=" + (ResponsiveUtil.getMaxWidth(preview.application.getLauncher(), ResponsiveUtil.LayoutMode.Small) - 125));	
	
	}
}
