/*
 * Wraps the access controller of a delegate security manager. Whenever the current controller
 * denies a class, a fresh one is fetched from the same manager for the same session, so access
 * granted after login takes effect without a new login. A null controller from the delegate means
 * no restriction: every class is allowed, access changes are dropped and find returns null.
 */
package com.obnodor.visionx.server.security;

import com.obnodor.rad.server.security.IAccessController;
import com.obnodor.rad.server.security.ISecurityManager;

import jvx.rad.server.ISession;

/**
 * The access controller for an app that reloads on demand the access.
 */
final class ReloadingAccessController implements IAccessController
{

    /** the current access controller. */
    private IAccessController accessController;

    /** the security manager. */
    private ISecurityManager securityManager;

    /** the actual session. */
    private ISession session;

    /**
     * Creates a controller that reloads on demand the access.
     * @param pAppMan the app security manager
     * @param pSecurityManager the security manager
     * @param pSession the actual session
     * @throws Exception if the access controller cannot be fetched.
     */
    ReloadingAccessController(final AppSecurityManager pAppMan, ISecurityManager pSecurityManager, ISession pSession) throws Exception
    {
        securityManager = pSecurityManager;
        session = pSession;
        // Fetched once at construction; a failure here propagates out of the constructor.
        accessController = securityManager.getAccessController(session);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAllowed(String pClassName)
    {
        if (accessController == null)
        {
            return true;
        }
        // Fast path: no refetch while the current controller allows the class.
        if (accessController.isAllowed(pClassName))
        {
            return true;
        }
        else
        {
            try
            {
                // The new controller replaces the stored one, so later checks use it.
                accessController = fetchController();
                return accessController.isAllowed(pClassName);
            }
            catch (Exception e)
            {
                // A failed refetch denies the class instead of throwing.
                return false;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addAccess(String pClassName)
    {
        // Without a controller every class is already allowed, so nothing is recorded.
        if (accessController != null)
        {
            accessController.addAccess(pClassName);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeAccess(String pClassName)
    {
        if (accessController != null)
        {
            accessController.removeAccess(pClassName);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String find(ClassLoader pClassLoader, String pName)
    {
        if (accessController == null)
        {
            return null;
        }

        return accessController.find(pClassLoader, pName);
    }
    
    /**
     * Fetches the access controller.
     * @return the access controller
     * @throws Exception if loading fails
     */
    private IAccessController fetchController() throws Exception
    {
        return securityManager.getAccessController(session);
    }

}
