/*
 * Picks the theme of a bootstrapped page in three steps. A non-empty @Theme value on the UI class
 * wins. Next comes the theme property that VaadinServletService reads from its deployment settings
 * at request time. Last comes whatever theme the Vaadin superclass chooses. An empty value at any
 * step counts as unset.
 */
package com.obnodor.rad.ui.vaadin.server.communication;

import com.obnodor.rad.ui.vaadin.server.VaadinServletService;
import com.vaadin.annotations.Theme;
import com.vaadin.server.BootstrapHandler;
import com.vaadin.server.communication.ServletBootstrapHandler;

/**
 * The bootstrap handler of the web UI: a page gets the theme of the UI class or, if the UI class
 * names none, the <code>theme</code> deployment property of the {@link VaadinServletService}.
 */
public class VaadinServletBootstrapHandler extends ServletBootstrapHandler
{
	/** the name of the theme property. */
	public static final String PROPERTY_THEME = "theme";

	/**
	 * Gets the theme name for the page being bootstrapped.
	 *
	 * @param pContext the bootstrap context
	 * @return the theme name
	 */
	@Override
	public String getThemeName(BootstrapHandler.BootstrapContext pContext)
	{
		String sTheme = null;

		Class<?> clazz = pContext.getUIClass();
		// A missing UI class gives no annotation instead of a NullPointerException.
		Theme theme = clazz == null ? null : clazz.getAnnotation(Theme.class);

		if (theme != null)
		{
			sTheme = theme.value();
		}

		if (sTheme == null || sTheme.isEmpty())
		{
			// Only this project's service offers the hot deployment property; with any other
			// service this step is skipped.
			if (pContext.getRequest().getService() instanceof VaadinServletService)
			{
				sTheme = ((VaadinServletService)pContext.getRequest().getService()).getHotDeploymentProperty(PROPERTY_THEME);
			}

			if (sTheme == null || sTheme.isEmpty())
			{
				sTheme = super.getThemeName(pContext);
			}
		}

		return sTheme;
	}

}	// VaadinServletBootstrapHandler
