package com.obnodor.rad.server.http.rest.transfer.base.command.debug;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.debug.ApplicationStatusResponse;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

import java.util.List;

/**
 * The <code>ApplicationStatus</code> is responsible to send the actual status of the ProjX application, what are some debug infos.
 */
public class ApplicationStatus extends AbstractCommand
{
	
	/**
	 * Creates a new instance of <code>ApplicationStatus</code>.
	 * 
	 * @param pRouter the command router
	 * @param pRequest the incoming request
	 */
	public ApplicationStatus(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse)
	{
		MobileLauncher launcher = getLauncher();
		// The application must be a ProjX instance, or this cast fails.
		ProjX projx = (ProjX)launcher.getApplication();
		
		ApplicationStatusResponse status = new ApplicationStatusResponse();
		
		status.setOpenScreenCount(projx.getOpenWorkScreenCount());
		// Upload status and message are read and then cleared, so each value reaches the client
		// once; a second status request returns null for both.
		status.setUploadStatus(launcher.getParameter("UPLOAD-STATUS"));
		status.setMessage(launcher.getParameter("STATUS-MESSAGE"));
		
		// Clearing must come after reading, or the response would always carry null.
		launcher.setParameter("UPLOAD-STATUS", null);
		launcher.setParameter("STATUS-MESSAGE", null);
		
		pResponse.add(status);
	}

}	// ApplicationStatus
