/*
 * Routes incoming REST commands by name to command classes and shapes the response list each
 * command produces. initCommands maps every command name a client may send to the class that
 * handles it. After responses are added, data provider content is handled and a download/upload
 * analyzer scans the same list, while optimizeResponse hands the executed command and the list to
 * a post-command analyzer. Before cleanup, the launcher's pending UI component changes are put at
 * the front of the list as one UIResponse. The remaining hooks are left empty.
 */
package com.obnodor.rad.server.http.rest.transfer.full;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.UIResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.DownloadUploadAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.PostCommandAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.AliveCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.DeviceStatusCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.ExitCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.FeedbackCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.RestateCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.DeleteRecordCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.FetchCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.FilterCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.InsertRecordCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.MetaDataCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.RestoreCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SaveCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SelectColumnCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SelectRecordCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SelectRecordTreeCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SetColumnWidthCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SetValuesCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SortCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.UpdateCommand;
import com.obnodor.rad.server.http.rest.transfer.full.command.GetChangesCommand;
import com.obnodor.rad.server.http.rest.transfer.full.command.SetLauncherParameterCommand;
import com.obnodor.rad.server.http.rest.transfer.full.command.StartupCommand;
import com.obnodor.rad.server.http.rest.transfer.full.command.comp.BoundsCommand;
import com.obnodor.rad.server.http.rest.transfer.full.command.event.DispatchActionCommand;
import com.obnodor.rad.server.http.rest.transfer.full.command.event.DispatchFocusGainedCommand;
import com.obnodor.rad.server.http.rest.transfer.full.command.event.DispatchFocusLostCommand;
import com.obnodor.rad.server.http.rest.transfer.full.command.event.DispatchMouseClickedCommand;
import com.obnodor.rad.server.http.rest.transfer.full.command.event.DispatchMousePressedCommand;
import com.obnodor.rad.server.http.rest.transfer.full.command.event.DispatchMouseReleasedCommand;
import com.obnodor.rad.server.http.rest.transfer.full.command.handler.DataProviderHandler;
import com.obnodor.rad.server.http.rest.transfer.partial.command.CloseFrameCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.comp.ClosePopupMenuCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.comp.SetValueCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.comp.tabset.CloseTabCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.comp.tabset.SelectTabCommand;
import com.obnodor.rad.ui.web.impl.WebLauncher;

import java.util.List;
import java.util.Map;

/**
 * This is the implementation of the command router.
 * 
 */
public class CommandRouterFull extends AbstractCommandRouter
{

	@Override
	protected void initCommands()
	{
		// Each string key is the command name a client sends; it maps to the handling command
		// class, given here either as a Class or as the class name.
		addCommand("startup"			, StartupCommand.class);
		addCommand("exit"				, ExitCommand.class);
		addCommand("alive"				, AliveCommand.class.getName());
		addCommand("deviceStatus"		, DeviceStatusCommand.class);
		addCommand("uiRefresh"			, RestateCommand.class);
		addCommand("setParameter"		, SetLauncherParameterCommand.class);
		addCommand("closeFrame"			, CloseFrameCommand.class.getName());
		// GetChangesCommand does nothing in updateUI; the changed components reach the client
		// through beforeCleanup, which adds them whenever a launcher with pending changes is
		// present.
		addCommand("changes"			, GetChangesCommand.class.getName());
		addCommand("feedback"			, FeedbackCommand.class.getName());
		addCommand("dispatchAction"		, DispatchActionCommand.class);
		addCommand("mouseClicked"		, DispatchMouseClickedCommand.class);
		addCommand("mousePressed"		, DispatchMousePressedCommand.class);
		addCommand("mouseReleased"		, DispatchMouseReleasedCommand.class);
		addCommand("focusGained"		, DispatchFocusGainedCommand.class);
		addCommand("focusLost"			, DispatchFocusLostCommand.class);
		// Names with the dal/ prefix route to the commands from the dal package, and the comp/
		// names further down route to component commands.
		addCommand("dal/metaData", 		  MetaDataCommand.class);
		addCommand("dal/fetch", 		  FetchCommand.class);
		addCommand("dal/selectRecord", 	  SelectRecordCommand.class);
		addCommand("dal/selectRecordTree",SelectRecordTreeCommand.class);
		addCommand("dal/selectColumn",	  SelectColumnCommand.class);
		addCommand("dal/deleteRecord",	  DeleteRecordCommand.class);
		addCommand("dal/insertRecord",	  InsertRecordCommand.class);
		addCommand("dal/setValues",  	  SetValuesCommand.class);
		addCommand("dal/filter",		  FilterCommand.class);
		addCommand("dal/save",			  SaveCommand.class);
		addCommand("dal/restore",		  RestoreCommand.class);
		addCommand("dal/sort",			  SortCommand.class);
		addCommand("dal/width",			  SetColumnWidthCommand.class);
		addCommand("dal/update",		  UpdateCommand.class);
		addCommand("comp/setValue",		  SetValueCommand.class);
		addCommand("comp/selectTab",	  SelectTabCommand.class);
		addCommand("comp/closeTab", 	  CloseTabCommand.class);
		addCommand("comp/closePopupMenu", ClosePopupMenuCommand.class);
		addCommand("comp/bounds",         BoundsCommand.class);
	}

	/**
	 * Left empty, so this router adds nothing at this point of response building.
	 */
	@Override
	public void beforeAddResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
		
	}

	/**
	 * A new download/upload analyzer is created on every call from the application's analyzer
	 * factory, bound to this router and the current request.
	 */
	@Override
	public void afterAddResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
		// The handler runs before the analyzer, so the analyzer scans the list as the handler
		// leaves it.
		DataProviderHandler.handleContent(this, pRequest, pResponse);
		
		DownloadUploadAnalyzer download = getApplication().getAnalyzerFactory().createDownloadUploadAnalyzer(this, pRequest);
		download.analyze(pResponse);
	}

	/**
	 * Left empty, so this router does no extra work in this hook.
	 */
	@Override
	public void afterResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
		
	}
	
	/**
	 * A new post-command analyzer is created on each call and receives both the executed command
	 * and the full response list.
	 */
	@Override
	protected void optimizeResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
		PostCommandAnalyzer pca = getApplication().getAnalyzerFactory().createPostCommandAnalyzer(this, pRequest);
		pca.analyze(pCommand, pResponse);
	}

	/**
	 * Left empty, so the response list goes out as optimizeResponse and the other hooks left it.
	 */
	@Override
	protected void beforeSendResponse(MobileLauncher pLauncher, ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
	}
	
	@Override
	protected void beforeCleanup(MobileLauncher pLauncher, ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
		// The base preparation runs first, and only then are the UI changes added.
		super.beforeCleanup(pLauncher, pRequest, pCommand, pResponse);
		
		// A null launcher leaves the response list unchanged.
		if (pLauncher != null)
		{
			// add the changes of UI
			WebLauncher.ChangedComponents changes = pLauncher.getChangedComponents();
			
			List<Map<String, Object>> chUI = changes.getChanges();
			
			// Only a non-empty change list produces a UIResponse, so a request without UI changes
			// gets no empty UI entry.
			if (!chUI.isEmpty())
			{
				UIResponse ui = new UIResponse();
				ui.setChangedComponents(changes.getChanges());
				
				// Index 0 puts the UI changes ahead of every response already in the list; for
				// example, a list [A, B] becomes [ui, A, B].
				pResponse.add(0, ui);
			}
		}
	}
	
}
