package com.obnodor.visionx.server.event.type;

/**
 * The {@link IDeletedListener} interface. It is used by the listener for all deleted
 * elements (e.g. folders).
 * 
 */
public interface IDeletedListener {
    
    /**
     * Is called, if an element was deleted.
     * 
     * @param pName The element name.
     * @throws Throwable If a listener throws an exception.
     */
    public void deleted(String pName) throws Throwable;

}
