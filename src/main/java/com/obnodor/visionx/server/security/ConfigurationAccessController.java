/*
 * Access controller with a fixed allow list: a class is allowed only if its exact name is in
 * VisionXDBSecurityManager.setupClassNames, and calls that add or remove access are ignored, so
 * the list cannot grow while the session runs.
 */
package com.obnodor.visionx.server.security;

import com.obnodor.rad.server.security.IAccessController;
import com.obnodor.util.ArrayUtil;

/**
 * Access controller for configuration sessions that allows only the setup classes.
 */
final class ConfigurationAccessController implements IAccessController
{

    /** the manager. */
    private VisionXDBSecurityManager manager;

    /**
     * Creates a controller for configuration access.
     * @param pManager the security manager
     */
    ConfigurationAccessController(VisionXDBSecurityManager pManager)
    {
        manager = pManager;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAllowed(String pClassName)
    {
        // indexOf yields -1 when the name is absent, so only listed names pass.
        return ArrayUtil.indexOf(VisionXDBSecurityManager.setupClassNames, pClassName) >= 0;
    }

    /**
     * {@inheritDoc}
     */
    public void addAccess(String pClassName)
    {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void removeAccess(String pClassName)
    {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     * @return Always <code>null</code>
     */
    public String find(ClassLoader pClassLoader, String pName)
    {
        // No class lookup is offered for configuration sessions.
        return null;
    }

}
