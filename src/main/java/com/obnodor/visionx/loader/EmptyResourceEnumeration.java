package com.obnodor.visionx.loader;

import java.net.URL;
import java.util.Enumeration;

/**
 * Empty enumeration for resources.
 */
class EmptyResourceEnumeration implements Enumeration
{

    /**
     * Creates a new instance.
     * 
     * @param pLoader parent {@link DirectClassLoader}
     */
    EmptyResourceEnumeration(DirectClassLoader pLoader)
    {
        // The loader is kept but never read here.
        loader = pLoader;
    }

    /** The parent {@link DirectClassLoader}. */
    final DirectClassLoader loader;

    @Override
    public boolean hasMoreElements()
    {
        // Always false, so nextElement is never meant to be called; if it is, it returns null.
        return false;
    }

    /**
     * Never returns a URL.
     * @return never returns a URL
     */
    public URL nextUrl()
    {
        return null;
    }

    @Override
    public Object nextElement()
    {
        return nextUrl();
    }
}
