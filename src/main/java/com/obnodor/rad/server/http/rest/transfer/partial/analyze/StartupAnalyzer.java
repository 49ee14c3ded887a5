package com.obnodor.rad.server.http.rest.transfer.partial.analyze;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.DeviceStatusResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.AbstractAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.base.command.LaunchCommand;

import java.util.List;

import jvx.rad.application.genui.responsive.ResponsiveUtil;

/**
 * The <code>StartupAnalyzer</code> sends the launch meta data and the device status of the client.
 */
public class StartupAnalyzer extends AbstractAnalyzer
{
	
	/**
	 * Creates a new instance of <code>StartupAnalyzer</code>.
	 *
	 * @param pResource the application resource
	 * @param pRequest the application request
	 */
	protected StartupAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
	{
		super(pResource, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void analyze(List<ApplicationResponse> pResponse) throws Throwable
	{
	    MobileLauncher launcher = getLauncher();
	    
		// Inserted at index 0 so the launch meta data comes before every response already in the
		// list.
		pResponse.add(0, LaunchCommand.createMetaData(launcher));
	    	
		DeviceStatusResponse devStatus = new DeviceStatusResponse();
        ResponsiveUtil.LayoutMode mode = ResponsiveUtil.getCurrentMode(launcher);
        if (mode != null)
        {
            devStatus.setLayoutMode(mode.toString());
        }
        // The status is sent only when hasProperties reports content. A null layout mode leaves
        // that property unset.
        if (devStatus.hasProperties())
        {
            pResponse.add(devStatus);
        }
	}
		
}	// StartupAnalyzer
