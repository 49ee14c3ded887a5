package com.obnodor.visionx.server.event.type;

import com.obnodor.visionx.server.compiler.jdt.CompiledClass;

/**
 * The {@link IBuiltListener} interface. It is used by the listener for all compiled
 * classes.
 * 
 */
public interface IBuiltListener {
    
    /**
     * Is called, if a compilable class was created, changed or deleted.
     * 
     * @param pCompiledClass The compiled class.
     * @param pWorkaround A workaround for an workflow or reflection bug.
     * @throws Throwable If a listener throws an exception.
     */
    public void built(CompiledClass pCompiledClass, Boolean pWorkaround) throws Throwable;

}
