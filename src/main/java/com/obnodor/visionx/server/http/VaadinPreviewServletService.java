/*
 * Serves preview applications through Vaadin by customizing a servlet service. It swaps the
 * standard bootstrap handler for a preview one and points static file lookups at a per-application
 * "dynamicapp" folder. It also answers the preserve-on-refresh flag and hot-deployment properties
 * from the VaadinUI servlet entry in the application's web.xml. Both web.xml readers find the
 * application through AppManager and fall back when the file or the parameter is missing.
 */
package com.obnodor.visionx.server.http;

import com.obnodor.rad.ui.vaadin.server.VaadinServletService;
import com.obnodor.rad.ui.vaadin.server.communication.VaadinServletBootstrapHandler;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.persist.VaadinUISettingsStorage;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.http.communication.VaadinPreviewServletBootstrapHandler;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.ServiceException;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.UI;

import java.io.File;
import java.util.List;

/**
 * Overwritten service to redirect application specific static files.
 * 
 */
public class VaadinPreviewServletService extends VaadinServletService
{
	/**
	 * Constructs a new service.
	 * 
	 * @param servlet the servlet
	 * @param config the deployment configuration
	 * @throws ServiceException if an exception occurs
	 */
	public VaadinPreviewServletService(VaadinServlet servlet, DeploymentConfiguration config) throws ServiceException
	{
		super(servlet, config);
	}
	
	@Override
	protected List<RequestHandler> createRequestHandlers() throws ServiceException
	{
		// Each bootstrap handler is replaced in place with set, so the other handlers keep their
		// positions and order in the list.
		List<RequestHandler> lst = super.createRequestHandlers();
		
		for (int i = 0; i < lst.size(); i++)
		{
			if (lst.get(i) instanceof VaadinServletBootstrapHandler)
			{
				lst.set(i, new VaadinPreviewServletBootstrapHandler());
			}
		}
		
		return lst;
	}
	
	@Override
	public String getStaticFileLocation(VaadinRequest request)
	{
		String path = request.getPathInfo();

		//keep only the first path segment
		int sep = path.indexOf("/", 1);
		// Example: path info "/demo/VAADIN/a.js" gives sep 5 and path "/demo", so the result is
		// the base location plus "/dynamicapp/demo"; path info "/demo" has no second slash (sep
		// -1) and is kept whole.
		if (sep > 1)
		{
			path = path.substring(0, sep);
		}

		return super.getStaticFileLocation(request) + "/dynamicapp" + path; 
	}

	@Override
	public boolean isPreserveUIOnRefresh()
	{
		VaadinPreviewUI vui = null;
		
		String applicationName = null;
		
		// Inside a preview UI the name comes from that UI's cached resolution; otherwise it is
		// parsed from the request URI. Either lookup can throw SecurityException, and that happens
		// before the try block, so it is not caught here.
		if (UI.getCurrent() instanceof VaadinPreviewUI)
		{
			vui = (VaadinPreviewUI)UI.getCurrent();
			applicationName = vui.resolveApplicationName();
		}
		else
		{
			applicationName = VaadinPreviewUI.getRequestApplicationName();
		}
		
		AppManager manager = AppManager.getInstance(applicationName);
		
		try
		{
			XmlWorker worker = new XmlWorker();
			File file = VaadinUISettingsStorage.getWebXmlFile(manager);
			XmlNode node = worker.read(file);
			
			node = VaadinUISettingsStorage.findServletNode(node, "VaadinUI");
			node = VaadinUISettingsStorage.findParamNode(node, "preserveOnRefresh");
			
			if (node != null)
			{
				// Any value other than "true" (case ignored) yields false; a missing parameter or
				// any exception falls through to the superclass setting.
				return Boolean.parseBoolean(node.getNodeValue("param-value"));
			}
		}
		catch (Exception e)
		{
			LoggerFactory.getInstance(VaadinPreviewServletService.class).error(e);
		}
		
		return super.isPreserveUIOnRefresh();
	}
	
	@Override
	public String getHotDeploymentProperty(String pKey)
	{
		AppManager manager = AppManager.getInstance(VaadinPreviewUI.getRequestApplicationName());
		
		try
		{
			XmlWorker worker = new XmlWorker();
			File file = VaadinUISettingsStorage.getWebXmlFile(manager);
			XmlNode node = worker.read(file);
			
			node = VaadinUISettingsStorage.findServletNode(node, "VaadinUI");
			node = VaadinUISettingsStorage.findParamNode(node, pKey);
			
			// Returns null both when the parameter is absent and, through the catch below, when
			// reading web.xml fails.
			return node == null ? null : node.getNodeValue("param-value");
		}
		catch (Exception e)
		{
			LoggerFactory.getInstance(VaadinPreviewServlet.class).error(e);
		}
		
		return null;
	}
}
