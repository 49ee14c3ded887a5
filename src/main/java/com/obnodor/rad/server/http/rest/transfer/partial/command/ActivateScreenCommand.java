/*
 * Activates a work screen that the client names by component id. updateUI resolves the screen and
 * checks that the ProjX application reports its class as open. It then either replays the screen's
 * stored menu command through doShowWorkScreen or, if there is none, activates the screen's
 * container in the work screen manager. An unknown id, or an open screen that is not a
 * UIComponent, throws IllegalArgumentException; a screen whose class is not open is left
 * untouched.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIComponent;
import jvx.rad.ui.event.UIActionEvent;

/**
 * The <code>ActivateScreenCommand</code> is responsible to handle the activation of a {@link IWorkScreen}.
 */
public class ActivateScreenCommand extends AbstractScreenCommand
{
    /**
     * Creates a new instance of <code>ActivateScreenCommand</code>.
     * 
     * @param pRouter the {@link AbstractCommandRouter}.
     * @param pRequest the current {@link ApplicationRequest}.
     */
    public ActivateScreenCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        MobileLauncher launcher = getLauncher();
        
        ComponentRequest request = (ComponentRequest)getRequest().cast(ComponentRequest.class);
        
        IWorkScreen wosc = Util.getWorkScreenById(launcher, request, true);
        
        if (wosc == null)
        {
            throw new IllegalArgumentException("Screen with id '" + request.getComponentId() + "' was not found!");
        }
        
        // ok, we must activate the given menu command.
        ProjX app = (ProjX)launcher.getApplication();
        
        // The open check is made with the screen's class name, not with the screen instance
        // itself.
        String sScreenClass = wosc.getClass().getName();

        // only if the activate page is already opened, it can be activated
        if (app.isOpen(sScreenClass))
        {
            if (wosc instanceof UIComponent)
            {
                // The menu key stored under #menuKey becomes the command of a synthetic
                // ACTION_PERFORMED event whose source is the screen, timestamped with the current
                // time.
                String sCommand = (String)((UIComponent)wosc).getObject("#menuKey");
                
                if (sCommand != null)
                {
                    app.doShowWorkScreen(new UIActionEvent(wosc, 
                                                           UIActionEvent.ACTION_PERFORMED, 
                                                           System.currentTimeMillis(),
                                                           0, 
                                                           sCommand));
                }
                else
                {
                    app.getWorkScreenManager().activate(app.getContainer(wosc));
                }
            }
            else
            {
                // Screens that are not UIComponents cannot carry a menu key, so they are rejected
                // here even though their class is open.
                throw new IllegalArgumentException("Screen with id '" + request.getComponentId() + "' not activated!");
            }
        }
    }
}
