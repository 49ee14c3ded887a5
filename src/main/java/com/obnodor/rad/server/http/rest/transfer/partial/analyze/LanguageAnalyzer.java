package com.obnodor.rad.server.http.rest.transfer.partial.analyze;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.LanguageResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.AbstractAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.base.command.util.ApplicationHelper;

import java.util.List;

/**
 * The <code>LanguageAnalyzer</code> analyzes session states like locale data to create client specific responses.
 * 
 *
 */
public class LanguageAnalyzer extends AbstractAnalyzer
{

	/**
	 * Constructor for the management object of language.
	 * 
	 * @param pResource current application resource 
	 * @param pRequest current request data
	 */
	protected LanguageAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
	{
		super(pResource, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void analyze(List<ApplicationResponse> pResponse) throws Throwable
    {
		analyze(getLauncher(), pResponse);
    }

	/**
	 * Analyze the language and locale data from session.
	 * 
	 * @param pLauncher The launcher to get the locale.
	 * @param pResponse The list of responses.
	 */
	public static void analyze(MobileLauncher pLauncher, List<ApplicationResponse> pResponse)
	{
		LanguageResponse lres;
		
		// Skipped when the list already contains a "language" response, so repeated calls within
		// one response add it only once.
		if (!Util.contains(pResponse, "language"))
	    {
	    	lres = new LanguageResponse();
	    	// The locale data is filled into the response before it is added.
	    	ApplicationHelper.setLanguage(pLauncher, lres);
	    	pResponse.add(lres);
	    }
	}

}
