/*
 * Vaadin servlet for the preview whose only change is to create a VaadinPreviewServletService in
 * place of the default service.
 */
package com.obnodor.visionx.server.http;

import com.obnodor.rad.ui.vaadin.server.VaadinServlet;
import com.obnodor.rad.ui.vaadin.server.VaadinServletService;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.ServiceException;

/**
 * The {@link VaadinPreviewServlet} is the servlet of the web preview of applications. It uses the
 * {@link VaadinPreviewServletService}, which serves the static files of the previewed application.
 */
public class VaadinPreviewServlet extends VaadinServlet
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected VaadinServletService createServletService(DeploymentConfiguration pConfiguration) throws ServiceException
	{
		VaadinServletService service = new VaadinPreviewServletService(this, pConfiguration);
		// The service is initialised here before it is returned, so the servlet only ever receives
		// a ready service.
		service.init();
		
		return service;
	}
	
}	// VaadinPreviewServlet
