/*
 * Builds the responses for an upload request by running the partial-transfer analyzers over the
 * response list. addResponse runs message and content analysis, then work-screen analysis for each
 * work screen of the launcher's application. afterAddResponse adds download/upload analysis,
 * afterResponse runs error analysis, and optimizeResponse runs the post-command analyzer. The
 * analyzer factory must implement IPartialAnalyzerFactory and the launcher's application must
 * implement IWorkScreenApplication, or the casts fail.
 */
package com.obnodor.rad.server.http.rest.transfer.partial;

import com.obnodor.rad.server.http.rest.AbstractUploadRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.DownloadUploadAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.PostCommandAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.ContentAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.ErrorAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.IPartialAnalyzerFactory;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.MessageAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.WorkScreenAnalyzer;

import java.util.List;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;

/**
 * Standard upload-router which generates responses for default-uploads.
 */
public class UploadRouter extends AbstractUploadRouter
{
	/**
	 * {@inheritDoc}
	 */
    @Override
    protected void addResponse(MobileLauncher pLauncher, ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable
	{
    	IPartialAnalyzerFactory factory = ((IPartialAnalyzerFactory)getApplication().getAnalyzerFactory());
    	
		MessageAnalyzer message = factory.createMessageAnalyzer(this, pRequest);
		message.analyze(pResponse);
		
        ContentAnalyzer content = factory.createContentAnalyzer(this, pRequest);
        content.analyze(pResponse);

		// One work-screen analyzer is created and reused for every screen. With no work screens
		// the loop runs zero times, and only message and content analysis apply.
		WorkScreenAnalyzer screen = factory.createWorkScreenAnalyzer(this, pRequest);

		IWorkScreen[] wosc = ((IWorkScreenApplication)pLauncher.getApplication()).getWorkScreens();

		for(int i = 0; i < wosc.length; i++)
		{
			screen.analyze(pResponse, wosc[i]);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public void afterAddResponse(ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable
	{
		DownloadUploadAnalyzer download = getApplication().getAnalyzerFactory().createDownloadUploadAnalyzer(this, pRequest);
		download.analyze(pResponse);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void afterResponse(ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable
	{
		ErrorAnalyzer error = ((IPartialAnalyzerFactory)getApplication().getAnalyzerFactory()).createErrorAnalyzer(this, pRequest);
		error.analyze(pResponse);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void optimizeResponse(ApplicationRequest pRequest, List<ApplicationResponse> pResponses) throws Throwable
	{
		PostCommandAnalyzer pca = getApplication().getAnalyzerFactory().createPostCommandAnalyzer(this, pRequest);
		// No command is passed to this method, so null takes the place of the command that the
		// command router passes to the same analyzer.
		pca.analyze(null, pResponses);
	}
}
