package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ParameterRequest;

import java.util.Map;

import jvx.rad.application.ILauncher;

/**
 * This {@link SetLauncherParameterCommand} is responsible to set and update all the parameters the client sends each time to the server.
 */
public class SetLauncherParameterCommand extends AbstractScreenCommand
{
    
    /**
     * Creates a new instance of this class with the given CommandRouter and
     * {@link ApplicationRequest}.
     * 
     * @param pRouter the {@link AbstractCommandRouter}.
     * @param pRequest the {@link ApplicationRequest}.
     */
    public SetLauncherParameterCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI()
    {
        ParameterRequest request = (ParameterRequest)getRequest().cast(ParameterRequest.class);
        
        Map<String, Object> mpParams = request.getParameter();
        
        if (mpParams != null)
        {
            // The parameters are set on the launcher that is the event source, so application code
            // reading launcher parameters sees them.
            ILauncher launcher = (ILauncher)getLauncher().getEventSource();

            for (Map.Entry<String, Object> entry : mpParams.entrySet())
            {
                Object oValue = entry.getValue();
                
                // Values are stored as strings, and a null value is passed on as null.
                launcher.setParameter(entry.getKey(), oValue !=  null ? oValue.toString() : null);
            }
        }
    }

}
