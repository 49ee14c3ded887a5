package com.obnodor.visionx.server.event.type;

/**
 * The {@link ICreatedListener} interface. It is used by the listener for all created
 * elements (e.g. folders).
 * 
 */
public interface ICreatedListener {

    /**
     * Is called, if an element was created.
     * 
     * @param pName The element name.
     * @throws Throwable If a listener throws an exception.
     */
    public void created(String pName) throws Throwable;
}
