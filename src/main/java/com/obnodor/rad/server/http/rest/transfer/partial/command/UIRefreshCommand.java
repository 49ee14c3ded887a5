/*
 * Refreshes the whole UI for a client. updateUI first calls the server connection with the action
 * "toString" when the application is connected, then runs the inherited restate. addResponse keeps
 * the entries the inherited restate produced and puts the output of six analyzers, run in refresh
 * mode, in front of them. The result is one combined list.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.command.RestateCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.ApplicationSettingsAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.IPartialAnalyzerFactory;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.LanguageAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.LoginAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.MenuAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.StartupAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.WorkScreenAnalyzer;
import com.obnodor.util.ArrayUtil;

import java.util.List;

import jvx.rad.application.IApplication;
import jvx.rad.application.IConnectable;

/**
 * The {@link UIRefreshCommand} restates all UI controls and sends them to the responses.
 * 
 * @see RestateCommand
 */
public class UIRefreshCommand extends RestateCommand
{

	/**
	 * Creates a new {@link UIRefreshCommand}.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}
	 * @param pRequest the actual {@link ApplicationRequest}
	 */
	public UIRefreshCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() 
	{
		IApplication app = getLauncher().getApplication();

		// The connection is only used for applications that are connectable and currently
		// connected.
		if (app instanceof IConnectable)
		{
			if (((IConnectable)app).isConnected())
			{
				// The call's result is ignored; a failure only goes to debug, so the refresh still
				// continues.
				try 
				{
					((IConnectable)app).getConnection().callAction("toString");
				}
				catch (Throwable th) 
				{
					debug(th);
				}
			}
		}
		
		// The inherited restate runs whether or not the connection call succeeded.
		super.updateUI();
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Throwable 
	{
		super.addResponse(pResponse);
		
		// Copies the restate entries so the list can be emptied and filled with the analyzer
		// output first.
		List<ApplicationResponse> liOld = new ArrayUtil<ApplicationResponse>(pResponse);
		
		try 
		{
			pResponse.clear();
			
			AbstractCommandRouter rRouter = getCommandRouter();
			ApplicationRequest aRequest = getRequest();
			
			IPartialAnalyzerFactory paFactory = (IPartialAnalyzerFactory)getAnalyzerFactory();
			
			StartupAnalyzer sAnalyzer = paFactory.createStartupAnalyzer(rRouter, aRequest);
			// Every analyzer is switched to refresh mode before it runs.
			sAnalyzer.setRefreshMode(true);
			sAnalyzer.analyze(pResponse);

			LanguageAnalyzer lAnalyzer = paFactory.createLanguageAnalyzer(rRouter, aRequest);
			lAnalyzer.setRefreshMode(true);
			lAnalyzer.analyze(pResponse);

			LoginAnalyzer loAnalyzer = paFactory.createLoginAnalyzer(rRouter, aRequest);
			loAnalyzer.setRefreshMode(true);
			loAnalyzer.analyze(pResponse);
			
			ApplicationSettingsAnalyzer saAnalyzer = paFactory.createApplicationSettingsAnalyzer(rRouter, aRequest);
			saAnalyzer.setRefreshMode(true);
			saAnalyzer.analyze(pResponse);

			MenuAnalyzer moAnalyzer = paFactory.createMenuAnalyzer(rRouter, aRequest);
			moAnalyzer.setRefreshMode(true);
			moAnalyzer.analyze(pResponse);
			
			WorkScreenAnalyzer wAnalyzer = paFactory.createWorkScreenAnalyzer(rRouter, aRequest);
			wAnalyzer.setRefreshMode(true);
			wAnalyzer.analyze(pResponse);
		}
		finally 
		{
			// Re-appends the saved entries even if an analyzer throws, so on failure they sit
			// behind whatever the analyzers had added. For example, restate gives [A, B] and
			// analyzers give [S, L], so the result is [S, L, A, B].
			pResponse.addAll(liOld);
		}
	}
	
}	// UIRefreshCommand
