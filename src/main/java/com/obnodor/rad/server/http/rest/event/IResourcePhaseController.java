/*
 * Receives each ResourcePhaseEvent and supplies a class loader for a given name.
 */
package com.obnodor.rad.server.http.rest.event;

public interface IResourcePhaseController
{
    public void resourcePhaseChanged(ResourcePhaseEvent event);
    
    public ClassLoader getResourceClassLoader(String pName);
}
