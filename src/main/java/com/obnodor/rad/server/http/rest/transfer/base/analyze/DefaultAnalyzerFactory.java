package com.obnodor.rad.server.http.rest.transfer.base.analyze;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.ServerServlet;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.ResourceUtil;

import java.lang.reflect.Constructor;

/**
 * The default implementation of a {@link IAnalyzerFactory}.
 */
public class DefaultAnalyzerFactory implements IAnalyzerFactory
{
    /**
     * {@inheritDoc}
     */
    @Override
	public DownloadUploadAnalyzer createDownloadUploadAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest) 
	{
    	return createInstance(DownloadUploadAnalyzer.class, pRouter, pRequest);
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
	public PostCommandAnalyzer createPostCommandAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest) 
	{
    	return createInstance(PostCommandAnalyzer.class, pRouter, pRequest);
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
	public LauncherParameterAnalyzer createLauncherParameterAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest)
	{
    	return createInstance(LauncherParameterAnalyzer.class, pRouter, pRequest);
	}
    
    /**
     * Creates an analyzer instance by the given class, router and request if necessary, if a specific analyzer implementation exist the class will be overwritten.
     *  
     * @param <T> the return type.
     * @param pClass the class type at default or specific analyzer.
     * @param pRouter the current ApplicationResource object to parameterize the constructor.
     * @param pRequest the received ApplicationRequest object to parameterize the constructor.
     * @return the create analyzer.
     */
    protected <T extends AbstractAnalyzer> T createInstance(Class<?> pClass, ApplicationResource pRouter, ApplicationRequest pRequest)
    {
    	if (pClass == null)
    	{
    		return null;
    	}

    	// A configured class name replaces the default analyzer; with none, the given class is
    	// used.
    	String sClassName = pRouter.getApplication().getAnalyzerClassName(pClass);
		
		Class<?> clazz;
		
		if (sClassName == null)
		{
			clazz = pClass;
		}
		else
		{
			// The thread context class loader is preferred so application classes can be found;
			// without it the caller's loader is used.
			ClassLoader loader = ResourceUtil.getThreadClassLoader();
			
			try
			{
				if (loader == null)
				{
					clazz = Class.forName(sClassName);
				}
				else
				{
					clazz = Class.forName(sClassName, false, loader);
				}
			}
			catch (Exception ex)
			{
				// A class that cannot be loaded is logged at info level and the default analyzer
				// is used instead of failing.
				LoggerFactory.getInstance(ServerServlet.class.getPackage().getName()).info("NO PROBLEM! Using default analyzer", ex);
				
				clazz = pClass;
			}
		}
		
		try
		{
			// Every analyzer must declare a (ApplicationResource, ApplicationRequest) constructor;
			// it may be protected, as setAccessible is called.
			Constructor<?> cons = clazz.getDeclaredConstructor(new Class[] {ApplicationResource.class,  ApplicationRequest.class});
			cons.setAccessible(true);
			
			return (T)cons.newInstance(new Object[] {pRouter, pRequest});
		}
		catch (Exception ex)
		{
			// Any failure while constructing the analyzer is wrapped in an unchecked exception.
			throw new RuntimeException(ex);
		}
		
    }
	
}	// DefaultAnalyzerFactory
