/*
 * Maps request command names to the classes that handle them, and runs a fixed set of analyzers,
 * obtained from the application's analyzer factory, over a request's response list. initCommands
 * fills the name table through addCommand, sometimes with class objects and mostly with class-name
 * strings. afterAddResponse runs the message, content and download/upload analyzers in that order
 * over the responses. afterResponse runs the error analyzer, and optimizeResponse hands the
 * command and its responses to the post-command analyzer. Several of these calls cast the factory
 * to IPartialAnalyzerFactory, so the application must supply a factory of that type.
 */
package com.obnodor.rad.server.http.rest.transfer.partial;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.DownloadUploadAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.PostCommandAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.AliveCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.DeviceStatusCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.ExitCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.FeedbackCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.DeleteRecordCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.FetchCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.FilterCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.InsertRecordCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.MetaDataCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.RestoreCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SelectColumnCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SelectRecordCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SelectRecordTreeCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SetColumnWidthCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SetValuesCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.SortCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.dal.UpdateCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.ContentAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.ErrorAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.IPartialAnalyzerFactory;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.MessageAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AboutCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.ActivateScreenCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.CancelLoginCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.ChangePasswordCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.CloseContentCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.CloseFrameCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.CloseScreenCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.GetChangesCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.LoginCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.LogoutCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.NavigationCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.OpenScreenCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.OpenScreenV3Command;
import com.obnodor.rad.server.http.rest.transfer.partial.command.PressButtonCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.ReOpenScreenCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.ReOpenScreenV3Command;
import com.obnodor.rad.server.http.rest.transfer.partial.command.ReloadCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.ReloadMenuCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.ResetPasswordCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.RollbackCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.SaveCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.SetCommitModeCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.SetLauncherParameterCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.SetScreenParameterCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.StartupCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.StartupV3Command;
import com.obnodor.rad.server.http.rest.transfer.partial.command.StartupV4Command;
import com.obnodor.rad.server.http.rest.transfer.partial.command.StartupV5Command;
import com.obnodor.rad.server.http.rest.transfer.partial.command.UIRefreshCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.comp.ClosePopupMenuCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.comp.SetValueCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.comp.tabset.CloseTabCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.comp.tabset.SelectTabCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.event.FocusGainedCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.event.FocusLostCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.event.MouseClickedCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.event.MousePressedCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.event.MouseReleasedCommand;

import java.util.List;

/**
 * Standard command-router which generates responses for default-commands.
 * 
 */
public class CommandRouter extends AbstractCommandRouter
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initCommands()
	{
		// ************ APPLICATION COMMANDS ************

		// Startup Command
		addCommand("startup", StartupCommand.class.getName());
		// Versioned names such as v3/startup are separate keys from the plain startup name, so
		// each version keeps its own handler class. Every name registered in this method is
		// distinct, so no name is added twice here.
		addCommand("v3/startup", StartupV3Command.class.getName());
		addCommand("v4/startup", StartupV4Command.class.getName());
		addCommand("v5/startup", StartupV5Command.class.getName());

		// Exit Command
		addCommand("exit", ExitCommand.class.getName());

		// Alive Command
		addCommand("alive", AliveCommand.class.getName());

		// Logout Command
	    addCommand("logout", LogoutCommand.class.getName()); 

	    // DeviceStatus Command
	    addCommand("deviceStatus", DeviceStatusCommand.class.getName()); 

		// ************ LAUNCHER COMMANDS ************

		// ActivateScreen Command
		addCommand("activateScreen", ActivateScreenCommand.class.getName());

		// CloseScreen Command
		addCommand("closeScreen", CloseScreenCommand.class.getName());

		// CloseFrame Command
		addCommand("closeFrame", CloseFrameCommand.class.getName());

		// CloseContent Command
		addCommand("closeContent", CloseContentCommand.class.getName());

		// Navigation Command
		addCommand("navigation", NavigationCommand.class.getName());

		// Login Command
		addCommand("v2/login", LoginCommand.class.getName());

		// CancelLogin Command
		addCommand("cancelLogin", CancelLoginCommand.class.getName());

		// ChangePassword Command
		addCommand("changePassword", ChangePasswordCommand.class.getName());

		// ResetPassword Command
		addCommand("resetPassword", ResetPasswordCommand.class.getName());

	    // OpenScreen Command
	    addCommand("v2/openScreen", OpenScreenCommand.class.getName()); 

	    // OpenScreen Command
	    addCommand("v3/openScreen", OpenScreenV3Command.class.getName()); 

	    // ReOpenScreen Command
	    addCommand("reopenScreen", ReOpenScreenCommand.class.getName()); 

	    // ReOpenScreen Command
	    addCommand("v3/reopenScreen", ReOpenScreenV3Command.class.getName()); 

	    // PressButton Command
	    addCommand("v2/pressButton", PressButtonCommand.class.getName()); 

	    // Changes Command
	    addCommand("changes", GetChangesCommand.class.getName()); 

	    // ReloadMenu Command
	    addCommand("menu", ReloadMenuCommand.class.getName()); 

	    // Save Command
	    addCommand("save", SaveCommand.class.getName()); 

	    // Reload Command
	    addCommand("reload", ReloadCommand.class.getName()); 

	    // Rollback Command
	    addCommand("rollback", RollbackCommand.class.getName()); 

	    // SetCommitMode Command
	    addCommand("setCommitMode", SetCommitModeCommand.class.getName()); 

	    // SetScreenParameter command
	    addCommand("setScreenParameter", SetScreenParameterCommand.class.getName()); 

	    // SetLauncherParameter command
	    addCommand("setParameter", SetLauncherParameterCommand.class.getName()); 

	    // UIRefresh Command
	    addCommand("uiRefresh", UIRefreshCommand.class.getName()); 

	    // About Command
	    addCommand("about", AboutCommand.class.getName()); 

	    // Feedback Command
	    addCommand("feedback", FeedbackCommand.class.getName()); 

	    // ************ COMPONENT EVENT COMMANDS ************

	    addCommand("mouseClicked", MouseClickedCommand.class.getName()); 
	    addCommand("mousePressed", MousePressedCommand.class.getName()); 
	    addCommand("mouseReleased", MouseReleasedCommand.class.getName()); 
	    addCommand("focusGained", FocusGainedCommand.class.getName()); 
	    addCommand("focusLost", FocusLostCommand.class.getName()); 

	    // ************ DAL COMMANDS ************

	    addCommand("dal/metaData", MetaDataCommand.class.getName());
	    // The dal/ prefix keeps these names apart from unprefixed ones of the same spelling: save,
	    // reload and update are registered elsewhere in this method with other classes.
	    addCommand("dal/fetch", FetchCommand.class.getName());
	    addCommand("dal/selectRecord", SelectRecordCommand.class.getName());
	    addCommand("dal/selectRecordTree", SelectRecordTreeCommand.class.getName());
	    addCommand("dal/selectColumn", SelectColumnCommand.class.getName());
	    addCommand("dal/deleteRecord", DeleteRecordCommand.class.getName());
	    addCommand("dal/insertRecord", InsertRecordCommand.class.getName());
	    addCommand("dal/setValues", SetValuesCommand.class.getName());
	    addCommand("dal/filter", FilterCommand.class.getName());
	    // SaveCommand is already imported from the partial command package for the plain save
	    // route, so the data-layer class of the same simple name must be written fully qualified.
	    // Dropping the package would still compile but would route dal/save to the partial
	    // SaveCommand.
	    addCommand("dal/save", com.obnodor.rad.server.http.rest.transfer.base.command.dal.SaveCommand.class.getName());
	    // Same reason as for dal/save: the plain ReloadCommand name refers to the imported
	    // partial-package class registered under reload.
	    addCommand("dal/reload", com.obnodor.rad.server.http.rest.transfer.base.command.dal.ReloadCommand.class.getName());
	    addCommand("dal/restore", RestoreCommand.class.getName());
	    addCommand("dal/sort", SortCommand.class.getName());
	    // This line and dal/update use the addCommand overload that takes the Class object rather
	    // than its name. The key also differs from the class name, as menu, changes and
	    // setParameter do above, so trace such routes by class rather than by key.
	    addCommand("dal/width", SetColumnWidthCommand.class);
	    addCommand("dal/update", UpdateCommand.class);

	    // ************ COMPONENT COMMANDS ************

	    addCommand("comp/setValue", SetValueCommand.class.getName());
	    addCommand("comp/selectTab", SelectTabCommand.class.getName());
	    addCommand("comp/closeTab", CloseTabCommand.class.getName());
	    addCommand("comp/closePopupMenu", ClosePopupMenuCommand.class.getName());

	    // LEGACY
	    addCommand("login", "com.obnodor.rad.server.http.rest.command.legacy.LoginCommand");
	    // Legacy handlers are registered by literal class-name strings with no import, so the
	    // compiler does not check that these classes exist. A misspelled name only shows up when
	    // the string is resolved to a class. Their unprefixed keys, such as login, openScreen and
	    // pressButton, coexist with the v2/ and v3/ routes registered above.
	    addCommand("openScreen", "com.obnodor.rad.server.http.rest.command.legacy.OpenScreenCommand");
	    addCommand("openOfflineScreen", "com.obnodor.rad.server.http.rest.command.legacy.OpenOfflineScreenCommand");
	    addCommand("pressButton", "com.obnodor.rad.server.http.rest.command.legacy.PressButtonCommand"); 
	    addCommand("pressTableButton", "com.obnodor.rad.server.http.rest.command.legacy.PressTableButtonCommand");
	    addCommand("getTable", "com.obnodor.rad.server.http.rest.command.legacy.GetTableCommand");

		// The legacy crud names insert, update and delete are different keys from
		// dal/insertRecord, dal/update and dal/deleteRecord, so both sets of routes stay
		// registered side by side.
		addCommand("getValues", "com.obnodor.rad.server.http.rest.command.legacy.crud.GetValuesCommand");
		addCommand("beforeInsert", "com.obnodor.rad.server.http.rest.command.legacy.crud.BeforeInsertCommand");
		addCommand("beforeUpdate", "com.obnodor.rad.server.http.rest.command.legacy.crud.BeforeUpdateCommand");
		addCommand("insert", "com.obnodor.rad.server.http.rest.command.legacy.crud.InsertCommand");
		addCommand("update", "com.obnodor.rad.server.http.rest.command.legacy.crud.UpdateCommand");
		addCommand("delete", "com.obnodor.rad.server.http.rest.command.legacy.crud.DeleteCommand");

		// Offline-sync inserts, updates and deletes are distinct names with their own legacy
		// classes, separate from the plain insert, update and delete routes above.
		addCommand("insertOfflineSync", "com.obnodor.rad.server.http.rest.command.legacy.crud.InsertOfflineSyncCommand");
		addCommand("updateOfflineSync", "com.obnodor.rad.server.http.rest.command.legacy.crud.UpdateOfflineSyncCommand");
		addCommand("deleteOfflineSync", "com.obnodor.rad.server.http.rest.command.legacy.crud.DeleteOfflineSyncCommand");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeAddResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
		// Not used 
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterAddResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
		// The factory is cast to IPartialAnalyzerFactory because the message, content and error
		// analyzer creators are called through that type. A factory that does not implement it
		// makes this line throw ClassCastException. A new analyzer is created on each call, bound
		// to this router and the current request.
		MessageAnalyzer message = ((IPartialAnalyzerFactory)getApplication().getAnalyzerFactory()).createMessageAnalyzer(this, pRequest);
		// Each analyzer is given the same response list. Any change the message analyzer makes to
		// it is therefore seen by the content and download/upload analyzers that follow, which
		// makes the order of these three steps significant.
		message.analyze(pResponse);
		
        ContentAnalyzer content = ((IPartialAnalyzerFactory)getApplication().getAnalyzerFactory()).createContentAnalyzer(this, pRequest);
        content.analyze(pResponse);
        
		// The download/upload analyzer is created through the base factory type, so this step
		// needs no cast.
		DownloadUploadAnalyzer download = getApplication().getAnalyzerFactory().createDownloadUploadAnalyzer(this, pRequest);
		download.analyze(pResponse);

	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
		// Error analysis runs in afterResponse, a separate hook from the three analyzers in
		// afterAddResponse. Like the message and content steps, it requires the factory to
		// implement IPartialAnalyzerFactory.
		ErrorAnalyzer error = ((IPartialAnalyzerFactory)getApplication().getAnalyzerFactory()).createErrorAnalyzer(this, pRequest);
		error.analyze(pResponse);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void optimizeResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponses) throws Throwable
	{
		// The post-command analyzer is the only analyzer in this class that also receives the
		// command, alongside the full response list.
		PostCommandAnalyzer pca = getApplication().getAnalyzerFactory().createPostCommandAnalyzer(this, pRequest);
		pca.analyze(pCommand, pResponses);
	}
}
