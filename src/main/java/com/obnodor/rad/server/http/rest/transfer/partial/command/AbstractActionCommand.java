/*
 * Turns a component request into a click on the addressed component. updateUI reads the component
 * id from the request, the static callAction(launcher, id) resolves it through
 * Util.getComponentById, and callAction(component) clicks it when it is an
 * AbstractWebActionComponent. A null id or an id that resolves to nothing throws
 * IllegalArgumentException. A null or non-action component is only logged as an error.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.ui.web.impl.component.AbstractWebActionComponent;
import com.obnodor.util.log.LoggerFactory;

import jvx.rad.ui.IComponent;

/**
 * The <code>AbstractActionCommand</code> handles the abstract actions.
 */
public abstract class AbstractActionCommand extends AbstractScreenCommand
{

	/**
	 * Creates a new instance of <code>AbstractActionCommand</code>.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}.
	 * @param pRequest the current {@link ApplicationRequest}.
	 */
    public AbstractActionCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
        super(pRouter, pRequest);
    }
    
    //****************************************************************
    // Subclass definition
    //****************************************************************

    /** 
     * {@inheritDoc}
     */
    @Override
    public void updateUI() throws Throwable
    {
        MobileLauncher launcher = getLauncher();

        // The request is read as a ComponentRequest only to obtain the id of the component to
        // trigger.
        ComponentRequest request = (ComponentRequest)getRequest().cast(ComponentRequest.class);
        
        callAction(launcher, request.getComponentId());
    }
    
    /**
     * Call an action on a component.
     * 
     * @param pLauncher the launcher
     * @param pComponentId the componentId
     */
    public static void callAction(MobileLauncher pLauncher, String pComponentId)
    {
        if (pComponentId == null)
        {
            throw new IllegalArgumentException("Can't find component without id!");
        }
        
        IComponent comp = Util.getComponentById(pLauncher, pComponentId, true);

        // The id is already known to be non-null here, so only a failed lookup reaches this
        // exception, which reports the id that could not be resolved.
        if (comp == null && pComponentId != null)
        {
            throw new IllegalArgumentException("Can't find component with given id '" + pComponentId + "'!");
        }
        
        callAction(comp);
    }
    
    /**
     * Call an action on a component.
     * 
     * @param pComponent the component
     */
    public static void callAction(IComponent pComponent)
    {
        if (pComponent != null)
        {
            // Only web action components can be clicked. Any other component type is logged and
            // ignored rather than thrown, unlike the lookup failures in the id-based overload.
            if (pComponent instanceof AbstractWebActionComponent)
            {
                AbstractWebActionComponent button = (AbstractWebActionComponent)pComponent;
                
                button.click();
            }
            else
            {
                LoggerFactory.getInstance(AbstractCommand.class.getPackage().getName()).error("Given component '", pComponent.getClass().getName(), "' is not an ActionComponent!");
            }
        }
        else
        {
            // Both error paths log through the logger named after the package of AbstractCommand.
            LoggerFactory.getInstance(AbstractCommand.class.getPackage().getName()).error("Can't call action on null Component!");
        }
    }
}
