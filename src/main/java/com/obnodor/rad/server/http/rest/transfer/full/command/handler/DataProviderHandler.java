/*
 * Appends data-provider responses to the response list of a full-transfer request. It resolves the
 * launcher of the requesting client, gathers the work screens when the application is an
 * IWorkScreenApplication and otherwise uses no content, then passes everything to
 * DataProviderUtil.addDataResponse, which writes into the given response list. Requests without a
 * client id or with a launcher that is no longer available add nothing.
 */
package com.obnodor.rad.server.http.rest.transfer.full.command.handler;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.DataProviderUtil;

import java.util.List;

import jvx.rad.application.IContent;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.model.ModelException;

/**
 * The <code>DataProviderHandler</code> adds the data of the data providers to the responses of a
 * request in full transfer mode: the client renders the whole UI, so after every command the
 * meta data and the rows of all data providers which were changed or newly used by the UI are
 * sent (see {@link DataProviderUtil#addDataResponse(MobileLauncher, List, IContent[], int)}).
 */
public final class DataProviderHandler
{
	/**
	 * Invisible constructor, because <code>DataProviderHandler</code> is a utility class.
	 */
	private DataProviderHandler()
	{
	}
	
	/**
	 * Adds the data responses of the changed and used data providers of the requesting client's
	 * application. Nothing is added if the request belongs to no running application.
	 * 
	 * @param pResource the resource which handles the request
	 * @param pRequest the request
	 * @param pResponse the responses of the request
	 * @throws ModelException if the meta data or the rows of a data provider can not be read
	 */
	public static void handleContent(ApplicationResource pResource, ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws ModelException
	{
		// A null request and a request without a client id are handled the same way: both return
		// without adding any responses.
		Object oClientId = pRequest != null ? pRequest.getClientId() : null;
		
		if (oClientId == null)
		{
			return;
		}
		
		MobileLauncher launcher;
		
		try
		{
			// getLauncher reports a client without a running application by throwing
			// SecurityException, which is caught below and not passed on.
			launcher = pResource.getLauncher(oClientId);
		}
		catch (SecurityException se)
		{
			// the application was closed by the command (e.g. exit), so there is no data to send
			return;
		}
		
		IContent[] content;
		
		// Only work screen applications expose content to scan here; for any other application an
		// empty array is passed, so addDataResponse still runs but gets no work screens.
		if (launcher.getApplication() instanceof IWorkScreenApplication)
		{
			content = ((IWorkScreenApplication)launcher.getApplication()).getWorkScreens();
		}
		else
		{
			content = new IContent[0];
		}
		
		// the launcher decides the read ahead limit
		DataProviderUtil.addDataResponse(launcher, pResponse, content, -1);
	}
	
}	// DataProviderHandler
