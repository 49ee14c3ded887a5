/*
 * Applies the device state a client reports to its session and answers with the device status.
 * updateUI sets the application language and time zone only when the request carries non-empty
 * values, so missing fields keep the current settings, and then hands the request to DeviceHelper.
 * addResponse runs the superclass step before appending the device status response.
 */
package com.obnodor.rad.server.http.rest.transfer.base.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.DeviceStatusRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.command.util.DeviceHelper;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AbstractScreenCommand;
import com.obnodor.util.type.StringUtil;

import java.util.List;

import jvx.rad.application.ILauncher;

/**
 * The Class DeviceStatusCommand.
 */
public class DeviceStatusCommand extends AbstractScreenCommand
{
    
    /**
     * @see com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand#AbstractCommand(com.obnodor.rad.server.http.rest.AbstractCommandRouter,
     *      com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest)
     */
    public DeviceStatusCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    @Override
    public void updateUI()
    {
        MobileLauncher       launcher = getLauncher();
        DeviceStatusRequest  request = (DeviceStatusRequest)getRequest().cast(DeviceStatusRequest.class);
        ProjX                app = (ProjX)launcher.getApplication();
        String               sLang = request.getLanguageCode();
        
        if (!StringUtil.isEmpty(sLang))
        {
            app.setLanguage(sLang);
        }
        
        String sTimeZone = request.getTimeZoneCode();
        
        if (!StringUtil.isEmpty(sTimeZone))
        {
            app.setTimeZoneId(sTimeZone);
        }
        
        // This only ever sets the launcher parameter to 'true'; when the flag is unset, any
        // earlier value is left as it is.
        if (request.isDarkModeSet())
        {
            ((ILauncher)launcher.getEventSource()).setParameter("Mobile.darkMode", Boolean.TRUE.toString());
        }
        
        // The remaining request values go to DeviceHelper after language, time zone and dark mode
        // have been applied.
        DeviceHelper.updateLauncher(launcher, request);
    }
    
    @Override
    public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
    {
        // The superclass step comes first, so the device status response ends up at the end of the
        // list.
        super.addResponse(pResponse);
        
        DeviceHelper.addDeviceStatusResponse(getLauncher(), pResponse);
    }
    
}   // DeviceStatusCommand
