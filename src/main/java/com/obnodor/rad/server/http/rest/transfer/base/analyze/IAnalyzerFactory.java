package com.obnodor.rad.server.http.rest.transfer.base.analyze;

import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * The factory to get the specific analyzer (including the default analyzer instances).
 * 
 * @see AbstractAnalyzer
 */
public interface IAnalyzerFactory
{
	
	/**
	 * Creates a download/upload analyzer for the given parameters.
	 * 
	 * @param pRouter the current ApplicationResource object.
	 * @param pRequest the received ApplicationRequest object.
	 * @return the download/upload analyzer
	 */
	public DownloadUploadAnalyzer createDownloadUploadAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest);

	/**
	 * Creates a post command analyzer for the given parameters.
	 * 
	 * @param pRouter the current ApplicationResource object.
	 * @param pRequest the received ApplicationRequest object.
	 * @return the post command analyzer
	 */
	public PostCommandAnalyzer createPostCommandAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest);

	/**
     * Creates a launcher parameter analyzer for the given parameters.
     * 
     * @param pRouter the current ApplicationResource object.
	 * @param pRequest the received ApplicationRequest object.
     * @return the launcher parameter analyzer
     */
	public LauncherParameterAnalyzer createLauncherParameterAnalyzer(ApplicationResource pRouter, ApplicationRequest pRequest);
}
