/*
 * Handles file uploads and post-processes their responses much as the full command router does,
 * but with no command object. addResponse adds nothing itself. afterAddResponse runs the data
 * provider handler and then a download/upload analyzer, optimizeResponse runs the post-command
 * analyzer, and beforeCleanup prepends a UIResponse holding the launcher's pending component
 * changes when there are any.
 */
package com.obnodor.rad.server.http.rest.transfer.full;

import com.obnodor.rad.server.http.rest.AbstractUploadRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.UIResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.DownloadUploadAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.PostCommandAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.full.command.handler.DataProviderHandler;
import com.obnodor.rad.ui.web.impl.WebLauncher;

import java.util.List;
import java.util.Map;

/**
 * Router to upload files to server.
 * 
 */
public class UploadRouterFull extends AbstractUploadRouter
{

	@Override
	public void addResponse(MobileLauncher pLauncher, ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable
	{
	}

	@Override
	public void afterAddResponse(ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable
	{
		DataProviderHandler.handleContent(this, pRequest, pResponse);
		
		DownloadUploadAnalyzer download = getApplication().getAnalyzerFactory().createDownloadUploadAnalyzer(this, pRequest);
		download.analyze(pResponse);
	}

	@Override
	protected void afterResponse(ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable
	{
		
	}
	
	@Override
	protected void optimizeResponse(ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable
	{
		//handle the results
		PostCommandAnalyzer pca = getApplication().getAnalyzerFactory().createPostCommandAnalyzer(this, pRequest);
		// An upload has no command object, so the analyzer receives null where the command would
		// go.
		pca.analyze(null, pResponse);
	}
	
	@Override
	protected void beforeCleanup(MobileLauncher pLauncher, ApplicationRequest pRequest, List<ApplicationResponse> pResponse) throws Throwable
	{
		super.beforeCleanup(pLauncher, pRequest, pResponse);
		
		// With a null launcher, or with an empty change list, no UIResponse is added.
		if (pLauncher != null)
		{
			// add the changes of UI
			WebLauncher.ChangedComponents changes = pLauncher.getChangedComponents();
			
			List<Map<String, Object>> chUI = changes.getChanges();
			
			if (!chUI.isEmpty())
			{
				UIResponse ui = new UIResponse();
				ui.setChangedComponents(changes.getChanges());
				
				// Index 0 makes the UI changes precede every other response in the list.
				pResponse.add(0, ui);
			}
		}
	}
	
}
