package com.obnodor.rad.server.http.rest.transfer.base.analyze;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.ApplicationParameters;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The {@link LauncherParameterAnalyzer} implements the launcher parameter 
 * handling for client and application parameters.
 */
public class LauncherParameterAnalyzer extends AbstractAnalyzer 
{

    /**
	 * Creates a new instance of {@link LauncherParameterAnalyzer}.
	 * 
	 * @param pResource the current ApplicationResource object.
	 * @param pRequest the received ApplicationRequest object.
	 */
	protected LauncherParameterAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest) 
	{
		super(pResource, pRequest);
	}

	/**
     * {@inheritDoc}
     */
    @Override
	public void analyze(List<ApplicationResponse> pResponse) throws Throwable
	{
    	// Without a command the analysis runs with null as the command.
    	analyze(null, pResponse);
	}
    
    /**
     * Adds the initial and changed client parameters of the launcher to the response.
     * 
     * @param pCommand the executed command or <code>null</code>.
     * @param pResponse the collected application response objects after the command execution.
     * @throws Throwable If an error occurs.
     */
    public void analyze(AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable 
	{
    	MobileLauncher launcher = getLauncher();

    	ApplicationParameters params = null;

    	//initial parameters are sent only once
    	if (launcher.getObject("#initalized#parameters") == null)
    	{
    		launcher.putObject("#initalized#parameters", Boolean.TRUE);
    		
    		Map.Entry<String, String> entry;
        	String sName;

        	Map<String, String> mpInitial = launcher.getParameters();
        	
        	for (Iterator<Map.Entry<String, String>> iter = mpInitial.entrySet().iterator(); iter.hasNext();)
        	{
        		entry = iter.next();

        		sName = entry.getKey();

        		// Only "Mobile.client." parameters reach the client, with the prefix removed:
        		// "Mobile.client.theme" becomes "theme".
        		if (sName.startsWith("Mobile.client."))
        		{
        			// check if we have to insert the application parameters
        			if (params == null)
        			{
        				params = new ApplicationParameters();
        				
        				// The parameters response is put first in the list, and at most one is
        				// created for both loops because params is shared.
        				pResponse.add(0, params);
        			}
        			
        			params.put(sName.substring("Mobile.client.".length()), entry.getValue());
        		}
        	}
    	}
 
    	
    	List<Map.Entry<String, String>> liChanges = launcher.getChangedParameters();
    	if (liChanges != null && !liChanges.isEmpty())
    	{
    		Map.Entry<String, String> entry;
        	String sName;

        	for (Iterator<Map.Entry<String, String>> iter = liChanges.iterator(); iter.hasNext();)
        	{
        		entry = iter.next();

        		sName = entry.getKey();

        		if (sName.startsWith("Mobile.client.") || sName.startsWith("Application.title"))
        		{
	    			// check if we have to insert the application response
	    			if (params == null)
        			{
        				params = new ApplicationParameters();
        				
        				pResponse.add(0, params);
        			}
        			
	    			if (sName.startsWith("Mobile.client."))
	    			{
	    				params.put(sName.substring("Mobile.client.".length()), entry.getValue());
	    			}
	    			else
	    			{
	    		    	// Application title keys have dots replaced by underscores:
	    		    	// "Application.title" becomes "Application_title".
	    		    	params.put(sName.replace(".", "_"), entry.getValue());
	    			}
    			}
        	}
    	}
	}
	
}	// LauncherParameterAnalyzer
