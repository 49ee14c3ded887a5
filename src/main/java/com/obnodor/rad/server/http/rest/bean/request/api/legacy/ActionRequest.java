package com.obnodor.rad.server.http.rest.bean.request.api.legacy;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.Action;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * The {@code ActionRequest} is the parent class for all legacy action commands.
 */
public class ActionRequest extends ApplicationRequest
{
    /**
     * Sets the action information contained in this request.
     * 
     * @param pAction the action information
     * @see #getAction()
     */
    public void setAction(Action pAction)
    {
        // Subclasses such as OpenScreenRequest and TableActionRequest carry their action data
        // through this one key.
        put("action", pAction);
    }
    
    /**
     * Gets the action information object.
     * @return the action information
     */
    public Action getAction()
    {
        return get(Action.class, "action");
    }
}
