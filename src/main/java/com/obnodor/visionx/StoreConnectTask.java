/*
 * Runs in the controller's load thread and connects to the Marketplace server. It reads the server
 * URL from the session, applies the proxy settings, opens a master connection and a remote data
 * source, fetches all categories and opens a solutions book tied to the selected category. It
 * stores each opened object in the controller as soon as it exists, so the close tasks can reach
 * it. Between slow steps it checks ThreadHandler.isStopped() and quits without touching the UI.
 * Every UI change is handed to the UI thread through invokeLater.
 */
package com.obnodor.visionx;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.remote.http.HttpConnection;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.type.StringUtil;

import jvx.rad.genui.UIComponent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.MasterConnection;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link StoreConnectTask} connects the {@link MarketplaceController} to the Marketplace
 * server (the URL that the server session reports), opens the category and solution books and
 * builds the view in the UI thread. It runs in the load thread of the controller.
 */
final class StoreConnectTask implements Runnable
{
	/** the session property with the Marketplace URL. */
	private static final String PROPERTY_STORE_URL = "server.session.store.url";
	
	/** the application name of the Marketplace server. */
	private static final String STORE_APPLICATION = "store";
	
	/** the controller. */
	private final MarketplaceController controller;
	
	/**
	 * Creates a new {@link StoreConnectTask}.
	 * 
	 * @param pController the Marketplace controller
	 */
	StoreConnectTask(MarketplaceController pController)
	{
		controller = pController;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		try
		{
			String sUrl = (String)controller.app.getConnection().getProperty(PROPERTY_STORE_URL);
			
			if (StringUtil.isEmpty(sUrl))
			{
				// This is caught by the handler at the end of run, which disconnects and shows the
				// message unless loading was stopped.
				throw new IllegalStateException("No Marketplace is configured!");
			}
			
			controller.url = sUrl;
			
			// The proxy is applied before the HTTP connection is created. The close tasks undo
			// this with restoreProxySettings.
			controller.applyProxySettings();
			
			// A URL without a trailing slash gets one before services/Server; a URL that already
			// ends in a slash is used as is, so no double slash appears.
			HttpConnection connection = new HttpConnection(sUrl + (sUrl.endsWith("/") ? "" : "/") + "services/Server");
			
			MasterConnection masterConnection = new MasterConnection(connection);
			masterConnection.setApplicationName(STORE_APPLICATION);
			masterConnection.addConnectionListener(controller);
			masterConnection.open();
			
			// The connection is stored before the stop check, so a close task can still close it
			// after a cancel.
			controller.masterConnection = masterConnection;
			
			// If loading was cancelled during open, the task ends here without any UI change.
			if (ThreadHandler.isStopped())
			{
				return;
			}
			
			UIComponent.invokeLater(() -> controller.loadingLabel.setText("Loading solutions"));
			
			RemoteDataSource dataSource = new RemoteDataSource(masterConnection);
			dataSource.open();
			
			controller.dataSource = dataSource;
			
			RemoteDataBook categoryBook = new RemoteDataBook();
			categoryBook.setDataSource(dataSource);
			categoryBook.setName("categories");
			categoryBook.open();
			categoryBook.fetchAll();
			
			controller.categoryBook = categoryBook;
			
			RemoteDataBook solutionBook = new RemoteDataBook();
			solutionBook.setDataSource(dataSource);
			solutionBook.setName("solutions");
			// The master reference ties the CATEGORY_ID of each solution row to the ID of the
			// current category row, so the solutions book follows the category selection.
			solutionBook.setMasterReference(new ReferenceDefinition(new String[] {"CATEGORY_ID"}, categoryBook, new String[] {"ID"}));
			solutionBook.open();
			
			controller.solutionBook = solutionBook;
			
			if (ThreadHandler.isStopped())
			{
				return;
			}
			
			// The flag is read here in the load thread and captured as a final value for the
			// UI-thread lambda.
			final boolean bManager = masterConnection.getProperty("server.session.manager") != null;
			
			UIComponent.invokeLater(() -> 
			{
				controller.buildView();
				controller.app.getMenu().setItemEnabled("Admin/Store Manager", bManager);
				
				// The refresh handler is optional. Its errors are shown but do not disconnect,
				// because the view is already built.
				if (controller.refreshHandler != null)
				{
					try
					{
						controller.refreshHandler.dispatchEvent();
					}
					catch (Throwable th)
					{
						ExceptionHandler.show(th);
					}
				}
			});
		}
		catch (Throwable th)
		{
			// Failures after a cancel are dropped silently; otherwise the disconnect and the error
			// dialog both run in the UI thread.
			if (!ThreadHandler.isStopped())
			{
				UIComponent.invokeLater(() -> 
				{
					controller.disconnect();
					ExceptionHandler.show(th);
				});
			}
		}
	}
	
}	// StoreConnectTask
