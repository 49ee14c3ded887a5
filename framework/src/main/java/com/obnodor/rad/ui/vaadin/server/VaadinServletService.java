/*
 * Extends the Vaadin servlet service so that every request brackets its work on one UI. A handler
 * added in createRequestHandlers finds the UI named by the request's UI id parameter. Under the
 * session lock it calls notifyBeforeUI on that UI and stores the UI as a request attribute.
 * requestEnd takes that attribute back and calls notifyAfterUI, so the attribute is the only state
 * the two ends share and a UI is released only if it was prepared in the same request. The class
 * also swaps in the bootstrap handler that chooses page themes, and offers deployment properties
 * that are read on each call.
 */
package com.obnodor.rad.ui.vaadin.server;

import java.io.IOException;
import java.util.List;

import com.obnodor.rad.ui.vaadin.impl.VaadinUI;
import com.obnodor.rad.ui.vaadin.server.communication.VaadinServletBootstrapHandler;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.ServiceException;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.communication.ServletBootstrapHandler;
import com.vaadin.shared.ui.ui.UIConstants;
import com.vaadin.ui.UI;

/**
 * The service of the web UI servlet. It bootstraps pages with the {@link VaadinServletBootstrapHandler}
 * and offers the deployment settings that can change while the application runs (hot deployment
 * properties).
 */
public class VaadinServletService extends com.vaadin.server.VaadinServletService
{
	/** the request attribute with the UI that was prepared for the request. */
	private static final String ATTRIBUTE_UI = VaadinServletService.class.getName() + ".ui";

	/** the init parameter that keeps UIs on page reload. */
	public static final String PARAM_PRESERVE_ON_REFRESH = "preserveOnRefresh";

	/**
	 * Creates a new service.
	 *
	 * @param pServlet the servlet
	 * @param pConfiguration the deployment configuration
	 * @throws ServiceException if the service can not be created
	 */
	public VaadinServletService(com.vaadin.server.VaadinServlet pServlet, DeploymentConfiguration pConfiguration) throws ServiceException
	{
		super(pServlet, pConfiguration);
	}

	/**
	 * Creates the request handlers: the default handlers, with the servlet bootstrap handler replaced by a
	 * {@link VaadinServletBootstrapHandler} at the same position, and a last handler (the first to run)
	 * that prepares the request thread for the UI of the request.
	 *
	 * @return the request handlers
	 * @throws ServiceException if a handler can not be created
	 */
	@Override
	protected List<RequestHandler> createRequestHandlers() throws ServiceException
	{
		List<RequestHandler> handlers = super.createRequestHandlers();

		// Each plain ServletBootstrapHandler is replaced in place, so it keeps its position and
		// its order relative to the other handlers. A handler that is already a
		// VaadinServletBootstrapHandler is left as it is.
		for (int i = 0; i < handlers.size(); i++)
		{
			if (handlers.get(i) instanceof ServletBootstrapHandler && !(handlers.get(i) instanceof VaadinServletBootstrapHandler))
			{
				handlers.set(i, new VaadinServletBootstrapHandler());
			}
		}

		// Its handleRequest always returns false, so after the UI is prepared the request still
		// passes on to the real handlers.
		handlers.add(new UIThreadHandler());

		return handlers;
	}

	/**
	 * Releases the thread from the UI that was prepared for the request.
	 *
	 * @param pRequest the request
	 * @param pResponse the response
	 * @param pSession the session
	 */
	@Override
	public void requestEnd(VaadinRequest pRequest, VaadinResponse pResponse, VaadinSession pSession)
	{
		// The finally block runs the superclass's request ending even if notifyAfterUI throws.
		try
		{
			Object ui = pRequest.getAttribute(ATTRIBUTE_UI);

			if (ui instanceof VaadinUI)
			{
				// The attribute is removed before the UI is notified, so a second requestEnd for
				// the same request finds nothing and does not release the UI twice.
				pRequest.removeAttribute(ATTRIBUTE_UI);

				((VaadinUI)ui).notifyAfterUI();
			}
		}
		finally
		{
			super.requestEnd(pRequest, pResponse, pSession);
		}
	}

	/**
	 * Gets whether a page reload keeps the UI, from the init parameter or system property
	 * <code>preserveOnRefresh</code>.
	 *
	 * @return <code>true</code> if UIs are kept on page reload
	 */
	public boolean isPreserveUIOnRefresh()
	{
		// The value is read on every call instead of being cached, so a changed property takes
		// effect. A missing value falls back to "false", and any text other than "true" (ignoring
		// case) also gives false.
		return Boolean.parseBoolean(getDeploymentConfiguration().getApplicationOrSystemProperty(PARAM_PRESERVE_ON_REFRESH, "false"));
	}

	/**
	 * Gets a deployment property that may change while the application runs. The default reads the
	 * init parameter or system property.
	 *
	 * @param pKey the property name, e.g. <code>theme</code>
	 * @return the value or <code>null</code> if it is not set
	 */
	public String getHotDeploymentProperty(String pKey)
	{
		// With a null default, an unset property returns null, and callers use that to fall back
		// to other sources.
		return getDeploymentConfiguration().getApplicationOrSystemProperty(pKey, null);
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * Prepares the request thread for the UI of the request (parameter <code>v-uiId</code>), before any
	 * other handler runs. It handles no request itself.
	 */
	private static final class UIThreadHandler implements RequestHandler
	{
		/**
		 * {@inheritDoc}
		 */
		public boolean handleRequest(VaadinSession pSession, VaadinRequest pRequest, VaadinResponse pResponse) throws IOException
		{
			// Requests without the UI id parameter are skipped, and so are requests without a
			// session.
			String sId = pRequest.getParameter(UIConstants.UI_ID_PARAMETER);

			if (pSession != null && sId != null)
			{
				// The lookup and notifyBeforeUI run while the session is locked. The unlock is in
				// finally, so a failing lookup or notification never leaves the session locked.
				pSession.lock();

				try
				{
					// A non-numeric id throws NumberFormatException, which is caught below. An
					// unknown id gives null, which fails the instanceof check, so nothing is
					// stored.
					UI ui = pSession.getUIById(Integer.parseInt(sId));

					if (ui instanceof VaadinUI)
					{
						((VaadinUI)ui).notifyBeforeUI();

						// The UI is stored only after notifyBeforeUI has returned, so requestEnd
						// calls notifyAfterUI only for a UI that was prepared.
						pRequest.setAttribute(ATTRIBUTE_UI, ui);
					}
				}
				catch (NumberFormatException nfe)
				{
					// no UI request
				}
				finally
				{
					pSession.unlock();
				}
			}

			// Always false: this handler never answers a request itself.
			return false;
		}

	}	// UIThreadHandler

}	// VaadinServletService
