package com.obnodor.visionx.server.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The event handler for built applications.
 * 
 */
public class AppManagerHandler<L> extends RuntimeEventHandler<L> {
    
    /**
     * Create a new instance of AppManagerHandler.
     * 
     * @param clazz listener class
     */
    public AppManagerHandler(Class<L> clazz) {
        // Listener calls are dispatched through the listener type given here.
        super(clazz);
    }
}
