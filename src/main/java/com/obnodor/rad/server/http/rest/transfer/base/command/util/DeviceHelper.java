package com.obnodor.rad.server.http.rest.transfer.base.command.util;

import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.api.DeviceStatusRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.DeviceStatusResponse;
import com.obnodor.rad.ui.web.impl.WebDimension;

import java.util.List;

import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.application.genui.responsive.ResponsiveUtil.LayoutMode;

/**
 * The <code>DeviceHelper</code> helps to update the {@link MobileLauncher} sizing to the dimensions
 * sent by the device.
 */
public final class DeviceHelper
{

	/**
	 * Creates a new instance of <code>DeviceHelper</code>.
	 */
	private DeviceHelper()
	{
	}
	
	/**
	 * Sets the new device screen size to the {@link MobileLauncher}.
	 * 
	 * @param pLauncher the launcher to set the new size to
	 * @param pRequest the request which contains the new size
	 */
	public static void updateLauncher(MobileLauncher pLauncher,
										  DeviceStatusRequest pRequest)
	{
		int width = pRequest.getScreenWidth();
		int height = pRequest.getScreenHeight();
		
		// A width or height of zero or less leaves the launcher size and layout mode unchanged.
		if (width > 0 && height > 0)
		{
			String sDeviceMode = pLauncher.getStartupRequest().getDeviceMode();
			
			ResponsiveUtil.LayoutMode mode;
			
			// Desktop modes pick the layout by width against configured limits, e.g. a width at or
			// below the Mini limit gives Mini, else Small if within the Small limit, else Full.
			if ("desktop".equals(sDeviceMode) || "mobileDesktop".equals(sDeviceMode))
			{
				if (width <= ResponsiveUtil.getMaxWidth(pLauncher, LayoutMode.Mini))
				{
					mode = LayoutMode.Mini;
				}
				else if (width <= ResponsiveUtil.getMaxWidth(pLauncher, LayoutMode.Small))
				{
					mode = LayoutMode.Small;
				}
				else
				{
					mode = LayoutMode.Full;
				}
			}
			else
			{
				mode = LayoutMode.Full;
				
				// On other devices portrait orientation, width less than height, means Mini and
				// landscape means Full; Small is never chosen there.
				if (width < height)
				{
					mode = LayoutMode.Mini;
				}
			}

			// Size and layout mode are set under the launcher lock so other threads never see one
			// without the other.
			synchronized (pLauncher)
			{
				pLauncher.setSize(new WebDimension(width, height));
				((ILauncher)pLauncher.getEventSource()).setParameter("Application.config.layoutMode", mode.toString());
			}
		}
	}
	
	/**
	 * Adds the device status to the response.
	 * 
	 * @param pLauncher the launcher to read the current layout mode from
	 * @param pResponse the response-collection to add the device status
	 * @return the added {@link DeviceStatusResponse} or <code>null</code> if there is no layout mode
	 */
	public static DeviceStatusResponse addDeviceStatusResponse(MobileLauncher pLauncher, List<ApplicationResponse> pResponse)
	{
		// A null mode adds nothing to the response and the method returns null.
		LayoutMode mode = ResponsiveUtil.getCurrentMode(pLauncher);
		
		if (mode != null)
		{
			DeviceStatusResponse devStatus = new DeviceStatusResponse();
			
			devStatus.setLayoutMode(mode.toString());
			pResponse.add(devStatus);
			
			return devStatus;
		}
		
		return null;
	}
	
	
}	// DeviceHelper
