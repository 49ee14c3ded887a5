/*
 * Loads classes and resources for one application by asking a server connection's "resourceAccess"
 * object for their bytes. It finds nothing until setConnection supplies that connection. Class
 * bytes are defined directly, while resource bytes are wrapped in "jvx" URLs whose
 * ByteURLStreamHandler serves them from memory. Any failure of the remote call is rethrown as a
 * RuntimeException rather than reported as not found.
 */
package com.obnodor.visionx.loader;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import jvx.rad.remote.AbstractConnection;

/**
 * The {@link DirectClassLoader} is used to load classes and resources directly.
 */
public final class DirectClassLoader extends ClassLoader
{
    
    /** the server connection. */
    private AbstractConnection connection = null; 
    
    /** the application name. */
    private String applicationName;
    
	/**
	 * Creates a new DirectClassLoader.
	 * 
	 * @param pParentClassLoader the parent class loader
	 * @param pApplicationName the application name
     */
	public DirectClassLoader(ClassLoader pParentClassLoader, String pApplicationName)
	{
		super(pParentClassLoader);
		
		applicationName = pApplicationName;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException
	{
		if (connection != null)
		{
		    byte[] byCode;
		    try
		    {
		        // The class name is turned into a resource path, so com.a.B is requested as
		        // com/a/B.class from the application's resources.
		        byCode = (byte[])connection.call("resourceAccess", "getResource", new Object[]{applicationName, name.replace(".", "/") + ".class"});
		    }
		    catch (Throwable e)
		    {
		        throw new RuntimeException(e);
		    }

		    // A null answer means the server has no such class, which is reported the same way as
		    // having no connection.
		    if (byCode == null)
		    {
		        throw new ClassNotFoundException(name);
		    }
		    
		    return defineClass(name, byCode, 0, byCode.length);
		}
		else
		{
		    throw new ClassNotFoundException(name);
		}
	}

	
	@Override
	public URL findResource(String name)
	{
		if (connection != null)
		{
		    try
		    {
		        byte[] data = (byte[])connection.call("resourceAccess", "getResource", new Object[]{applicationName, name});
		        if (data == null)
		        {
		            return null;
		        }
		        
        		// Each lookup gets its own handler holding these bytes, so opening the URL streams
        		// the already fetched data without another server call.
        		return new URL("jvx", "remote", 0, name, new ByteURLStreamHandler(data));
		    }
		    catch (Throwable e)
		    {
		        throw new RuntimeException(e);
		    }
		}
		else
		{
		    return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<URL> findResources(String name) throws IOException
	{
		if (connection != null)
		{
		    try
		    {
		        List<byte[]> resources = (List<byte[]>)connection.call("resourceAccess", "getResources", new Object[]{applicationName, name});
		        return new ResourceUrlEnumeration(this, resources, name);
		    }
		    catch (Throwable e)
		    {
		        throw new RuntimeException(e);
		    }
		}
		else
		{
		    // Without a connection an empty enumeration is returned instead of null.
		    return new EmptyResourceEnumeration(this);
		}
	}
	
	/**
	 * Sets the server's connection for this application.
	 * 
	 * @param pConnection the server's connection
	 */
	public void setConnection(AbstractConnection pConnection)
	{
	    connection = pConnection;
	}
	
}
