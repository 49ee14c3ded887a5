package com.obnodor.visionx.server.http.communication;

import com.obnodor.rad.ui.vaadin.server.VaadinServletService;
import com.obnodor.rad.ui.vaadin.server.communication.VaadinServletBootstrapHandler;
import com.obnodor.util.type.StringUtil;
import com.vaadin.server.BootstrapHandler;
import com.vaadin.server.VaadinRequest;

/**
 * {@link VaadinServletBootstrapHandler} for the preview.
 * 
 * <p>Overrides {@link #getThemeName(BootstrapHandler.BootstrapContext)}. Returns the theme parameter value of the current {@link VaadinRequest} or the
 * hot deployment theme property.
 */
public class VaadinPreviewServletBootstrapHandler extends VaadinServletBootstrapHandler
{

	/**
	 * Returns the theme name for the part of the application being bootstrapped. It can be:
	 * <ul>
	 * <li>The theme parameter value supplied in the request
	 * <li>The hot deployment theme property value or,
	 * <li>The default theme
	 * </ul>
	 * @return the name of the theme.
	 */
	@Override
	public String getThemeName(BootstrapHandler.BootstrapContext context)
	{
		// Resolution order is the request parameter "theme", then the hot deployment property
		// "theme", then the inherited default.
		VaadinRequest request = context.getRequest();
		String theme = request.getParameter("theme");

		if (StringUtil.isEmpty(theme))
		{
			// The cast assumes the request comes from a VaadinServletService; any other service
			// raises ClassCastException.
			VaadinServletService service = (VaadinServletService) request.getService();
			theme = service.getHotDeploymentProperty("theme");

			if (StringUtil.isEmpty(theme))
			{
				// Reached only when both the request value and the hot deployment value are empty.
				theme = super.getThemeName(context);
			}
		}
		
		return theme;
	}

}	// VaadinPreviewServletBootstrapHandler
