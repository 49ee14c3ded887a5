package com.obnodor.rad.server.http.rest.command.legacy;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.WorkScreenAnalyzer;

import java.awt.event.ActionEvent;
import java.util.List;

import jvx.rad.application.IWorkScreen;
import jvx.rad.ui.event.UIActionEvent;

/**
 * This command is for handling offline screen in legacy mode.
 * 
 */
public class OpenOfflineScreenCommand extends AbstractActionCommand
{

    /**
     * Creates a new instance of <code>OpenOfflineScreenCommand</code>.
     * 
     * @param pRouter the current Router
     * @param pRequest the request, which represent the current command
     */
    public OpenOfflineScreenCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI()
    {
        MobileLauncher launcher = getLauncher();
        ProjX app = (ProjX)launcher.getApplication();
        //Close the messages, because we are going to the offline work screen
        // and we do not need them.
        app.doCloseAllMessages();
        //This will close all already open work screen
        app.doCloseAllContents(new UIActionEvent(launcher, ActionEvent.ACTION_PERFORMED, 
                                                 System.currentTimeMillis(), 0, Boolean.TRUE.toString()));
        // The action is called only after all contents are closed, so the offline screen opens
        // into an empty workspace.
        super.updateUI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void analyze(List<ApplicationResponse> pResponse,
                           List<IWorkScreen> pScreens) throws Throwable
    {
        WorkScreenAnalyzer screen = getAnalyzerFactory().createWorkScreenAnalyzer(
                                                                                  getCommandRouter(),
                                                                                  getRequest());
        //We want to open a offline work screen.
        screen.setOffline(true);
        screen.analyze(pResponse, pScreens);
    }

}
