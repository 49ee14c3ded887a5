package com.obnodor.visionx.loader;

import java.security.Permission;

/**
 * The {@link DirectSecurityManager} is a very simple {@link SecurityManager} which allows all
 * operations.
 */
public class DirectSecurityManager extends SecurityManager
{

    /**
     * Both overloads are overridden so that no check reaches the default permission logic.
     */
    @Override
    public void checkPermission(Permission pPermission, Object pContext)
    {
        // everything is allowed
    }

    @Override
    public void checkPermission(Permission permission)
    {
        // everything is allowed
    }

}
