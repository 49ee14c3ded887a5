/*
 * Runs the web UI with its own VaadinServletService. For each new session it replaces the default
 * UI provider with one that keeps a UI on page reload when that service asks for it.
 * createServletService builds and initializes the service, and servletInitialized then registers
 * the session listener on it, so every later session gets the replacement provider.
 */
package com.obnodor.rad.ui.vaadin.server;

import java.util.ArrayList;

import javax.servlet.ServletException;

import com.vaadin.server.DefaultUIProvider;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.ServiceException;
import com.vaadin.server.SessionInitEvent;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.UIProvider;
import com.vaadin.server.VaadinSession;

/**
 * The servlet of the web UI. It uses a {@link VaadinServletService}, so the bootstrap page takes
 * its theme from the deployment settings, and decides per UI whether a page reload keeps the UI
 * (init parameter <code>preserveOnRefresh</code>).
 */
public class VaadinServlet extends com.vaadin.server.VaadinServlet
{
	/**
	 * Gets the servlet of the current request.
	 *
	 * @return the servlet or <code>null</code> if the current servlet is no such servlet
	 */
	public static VaadinServlet getCurrent()
	{
		com.vaadin.server.VaadinServlet servlet = com.vaadin.server.VaadinServlet.getCurrent();

		// Any other servlet type gives null, as does having no current servlet.
		if (servlet instanceof VaadinServlet)
		{
			return (VaadinServlet)servlet;
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected VaadinServletService createServletService(DeploymentConfiguration pConfiguration) throws ServiceException
	{
		VaadinServletService service = new VaadinServletService(this, pConfiguration);
		// The service is initialized here, before it is returned to Vaadin.
		service.init();

		return service;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void servletInitialized() throws ServletException
	{
		super.servletInitialized();

		// The listener is added after super, when getService returns the service built above.
		getService().addSessionInitListener(new PreserveSessionInitListener());
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * Replaces the default UI provider of new sessions with one that asks the service whether UIs
	 * are kept on page reload.
	 */
	private static final class PreserveSessionInitListener implements SessionInitListener
	{
		/**
		 * {@inheritDoc}
		 */
		public void sessionInit(SessionInitEvent pEvent)
		{
			VaadinSession session = pEvent.getSession();

			// The providers are copied because the session's list changes inside the loop. Only an
			// exact DefaultUIProvider is replaced, so subclasses and other providers stay.
			for (UIProvider provider : new ArrayList<UIProvider>(session.getUIProviders()))
			{
				if (provider.getClass() == DefaultUIProvider.class)
				{
					session.removeUIProvider(provider);
					session.addUIProvider(new PreserveUIProvider());
				}
			}
		}

	}	// PreserveSessionInitListener

	/**
	 * The default UI provider, with the preserve on refresh setting of the {@link VaadinServletService}.
	 */
	private static final class PreserveUIProvider extends DefaultUIProvider
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isPreservedOnRefresh(UICreateEvent pEvent)
		{
			if (pEvent.getService() instanceof VaadinServletService)
			{
				// A UI is kept on reload when the service asks for it or when the default rule
				// keeps it, such as a UI class marked PreserveOnRefresh.
				return ((VaadinServletService)pEvent.getService()).isPreserveUIOnRefresh() || super.isPreservedOnRefresh(pEvent);
			}

			return super.isPreservedOnRefresh(pEvent);
		}

	}	// PreserveUIProvider

}	// VaadinServlet
