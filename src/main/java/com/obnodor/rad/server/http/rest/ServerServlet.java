/*
 * Extends the Restlet servlet so that, once the base class has created the application, the init
 * parameters of the web application and then those of this servlet are copied into it through
 * setParameter. Applications that are no ApplicationAdapter are returned without any parameters
 * copied.
 */
package com.obnodor.rad.server.http.rest;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.restlet.Application;
import org.restlet.Context;

/**
 * The <code>ServerServlet</code> is the servlet of the mobile REST server. It creates the REST
 * application (an {@link ApplicationAdapter}, configured via the init parameter
 * <code>org.restlet.application</code>) and hands the init parameters of the web application and
 * of the servlet to it, e.g. <code>session-timeout</code>, <code>useInternSession</code>,
 * <code>analyzerfactory</code> or <code>command:&lt;name&gt;</code>. Servlet parameters win over
 * parameters of the web application with the same name.
 */
public class ServerServlet extends org.restlet.ext.servlet.ServerServlet
{
	/**
	 * Creates a new instance of <code>ServerServlet</code>.
	 */
	public ServerServlet()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Application createApplication(Context pParentContext)
	{
		// The base class creates the application from the servlet configuration.
		Application application = super.createApplication(pParentContext);
		
		if (application instanceof ApplicationAdapter)
		{
			ApplicationAdapter adapter = (ApplicationAdapter)application;
			
			ServletContext context = getServletContext();
			
			if (context != null)
			{
				for (Enumeration<String> en = context.getInitParameterNames(); en.hasMoreElements();)
				{
					String sName = en.nextElement();
					
					adapter.setParameter(sName, context.getInitParameter(sName));
				}
			}
			
			ServletConfig config = getServletConfig();
			
			if (config != null)
			{
				// Copied after the web application parameters, so a servlet value replaces the
				// earlier value of the same name.
				for (Enumeration<String> en = config.getInitParameterNames(); en.hasMoreElements();)
				{
					String sName = en.nextElement();
					
					adapter.setParameter(sName, config.getInitParameter(sName));
				}
			}
		}
		
		return application;
	}
	
}	// ServerServlet
