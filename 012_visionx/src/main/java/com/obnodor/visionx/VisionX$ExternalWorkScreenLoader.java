package com.obnodor.visionx;

import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.visionx.util.SharedUtil;

import java.util.Map;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.remote.AbstractConnection;

/**
 * The <code>ExternalWorkScreenLoader</code> can load a <code>IWorkScreen</code> from external path (from
 * a custom {@link ClassLoader}).
 */
public class VisionX$ExternalWorkScreenLoader implements IWorkScreenLoader
{
    /** The VisionX application object to register the screen. */
    private VisionX visionX;
    
    /** The external class loader to be used in for the loaded screen. */
    private ClassLoader classLoader;
    
    /**
     * Creates a new <code>ExternalWorkScreenLoader</code>.
     * 
     * @param pVisionX the VisionX application instance to create the screen.
     * @throws IllegalStateException if the <code>classloader</code> to use is not set.
     * @see SharedUtil
     */
    public VisionX$ExternalWorkScreenLoader(VisionX pVisionX) throws IllegalStateException
    {
        visionX = pVisionX;
        
        classLoader = SharedUtil.getExternalResourceLoader();
        
        if (classLoader == null)
        {
            throw new IllegalStateException("Can't use the loader because external resource loader is not set!");
        }
    }
    
    /**
     * Loads a external workscreen, instantiates and returns the result.
     * 
     * @param pApp the current application instance
     * @param pClassName the class name of the WorkScreen
     * @param pConnection the current connection to handle
     * @param pSettingsMap the generation settings (containing startup-parameters)
     * @return the new instance of the WorkScreen
     * @throws Throwable if the instantiation fails
     */
    public IWorkScreen loadWorkScreen(IApplication pApp,            
                                      String pClassName, 
                                      AbstractConnection pConnection,
                                      Map<String, Object> pSettingsMap) throws Throwable
    {
        return visionX.loadWorkScreen(classLoader, pClassName, pApp, pConnection, pSettingsMap);
    }

    /**
     * Gets the <code>classloader</code> to use.
     * 
     * @param pApp The current application instance
     * @return the <code>classloader</code>
     */
    @Override
    public ClassLoader getWorkScreenClassLoader(IApplication pApp)
    {
        return classLoader;
    }
    
}	// ExternalWorkScreenLoader
