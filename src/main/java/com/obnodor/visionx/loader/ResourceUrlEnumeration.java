package com.obnodor.visionx.loader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Enumeration for Resource URLs.
 */
class ResourceUrlEnumeration implements Enumeration
{
    /**The iterator. */
    Iterator<byte[]> iterator;
    /**
     * Creates a new Instance.
     * 
     * @param pLoader parent{@link DirectClassLoader}.
     * @param pResources collections of resources
     * @param pName resource name
     */
    ResourceUrlEnumeration(DirectClassLoader pLoader, List pResources, String pName)
    {
        loader = pLoader;
        resources = pResources;
        name = pName;
        // The iterator is made once, so the enumeration can be walked only a single time.
        iterator = resources.iterator();
    }
    /**The parent{@link DirectClassLoader}. */
    final DirectClassLoader loader;
    /** Resources. */
    final List resources;
    /** resource name. */
    final String name;
    @Override
    public boolean hasMoreElements()
    {
        return iterator.hasNext();
    }

    /**
     * Get next URL.
     * 
     * @return next URL.
     */
    public URL nextUrl()
    {
        // Throws NoSuchElementException when the list is exhausted; callers check hasMoreElements
        // first.
        byte[] data = iterator.next();
        try
        {
            // Every URL uses the same path, so only their data tells them apart.
            return new URL("jvx", "remote", 0, name, new ByteURLStreamHandler(data));
        }
        catch (MalformedURLException e)
        {
            // should not happen...
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object nextElement()
    {
        return nextUrl();
    }
}
