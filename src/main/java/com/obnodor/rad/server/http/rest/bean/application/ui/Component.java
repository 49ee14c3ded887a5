package com.obnodor.rad.server.http.rest.bean.application.ui;

import java.io.Serializable;

/**
 * The <code>Component</code> is the base class for UI components.
 * 
 */
public class Component implements Serializable
{

    /** The component id. */
    private String componentId;

    /**
     * Creates an empty <code>Component</code> instance.
     */
    public Component()
    {
        
    }
    
    /**
     * Creates a <code>Component</code> instance with given id.
     * 
     * @param pId
     *            the component id
     */
    public Component(String pId)
    {
        // A plain id holder with no checks. Null is accepted here and by setComponentId, and the
        // no-argument constructor leaves the id null.
        componentId = pId;
    }

    /**
     * Sets the component id.
     * 
     * @param pId
     *            the component id
     */
    public void setComponentId(String pId)
    {
        componentId = pId;
    }
    
    /**
     * Gets the component id.
     * 
     * @return the component id
     */
    public String getComponentId()
    {
        return componentId;
    }
    
}   // Component
