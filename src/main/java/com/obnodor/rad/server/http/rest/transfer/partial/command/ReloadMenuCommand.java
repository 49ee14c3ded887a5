package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.MenuAnalyzer;

import java.util.List;

/**
 * The {@link ReloadMenuCommand} command is responsible for reloading the menu of the projx
 * application on the server.
 */
public class ReloadMenuCommand extends AbstractPartialCommand
{
    
    /**
     * Creates a new instance of this class with the given CommandRouter and
     * {@link ApplicationRequest}.
     * 
     * @param pRouter the {@link AbstractCommandRouter}.
     * @param pRequest the {@link ApplicationRequest}.
     */
    public ReloadMenuCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        // Only the menu is rebuilt here. The client receives it through addResponse.
        MobileLauncher launcher = getLauncher();
        
        ((ProjX)launcher.getApplication()).reloadMenu();
    }
    
    /**
     * {@inheritDoc}
     * This will analyze the menu and add it to the response.
     */
    @Override
    public void addResponse(List<ApplicationResponse> pResponse) throws Throwable 
    {
        // The base responses come first and the menu analysis is appended after them.
        super.addResponse(pResponse);
        
        // The analyzer runs after updateUI, so it sees the reloaded menu.
        MenuAnalyzer menu = getAnalyzerFactory().createMenuAnalyzer(getCommandRouter(), getRequest());
        
        menu.analyze(pResponse);
    }

}
