/*
 * Connects to the Marketplace and shows its categories and solution cards as a two-pane view in
 * the VisionX alternate panel. connect() shows a loading panel, disables the Store Manager menu
 * entry, fires the started event and starts a StoreConnectTask on its own thread; buildView() then
 * lays out both panes from categoryBook and solutionBook, filled by loadCategories and
 * loadSolutions. disconnect() stops that thread, empties the panel, closes store manager work
 * screens, closes the connection on another thread and fires the stopped event. The active and
 * stopping flags, together with the object lock, keep connects and disconnects from overlapping.
 * applyProxySettings and restoreProxySettings work as a pair on the JVM proxy system properties,
 * using "old." keys as backups.
 */
package com.obnodor.visionx;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.ProxyUtil;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.ExceptionUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.components.SearchBox;
import com.obnodor.visionx.screens.AddOnsWorkScreen;
import com.obnodor.visionx.screens.StoreManagerWorkScreen;
import com.obnodor.visionx.wizards.ImportWizard;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication.Modality;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.io.IUploadExecutor;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.CommunicationException;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.event.CallErrorEvent;
import jvx.rad.remote.event.CallEvent;
import jvx.rad.remote.event.ConnectionEvent;
import jvx.rad.remote.event.IConnectionListener;
import jvx.rad.remote.event.PropertyEvent;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IFont;
import jvx.rad.util.CallableHandler;
import jvx.rad.util.EventHandler;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link MarketplaceController} controls the connection to the Marketplace and the display of its
 * categories and solutions.
 */
final class MarketplaceController implements IConnectionListener
{
	/** the process arrow image. */
	static final UIImage arrowRightImage = UIImage.getImage("/com/obnodor/visionx/images/store/arrow_right.png"); 

	/** the process arrow image. */
	static final UIImage arrowCircleRightImage = UIImage.getImage("/com/obnodor/visionx/images/store/arrow_circle_right.png");
	
	/** the color for a hovered solution card. */
	static final UIColor hoverColor = UIColor.createColor(UIImage.getImageMapping("COLOR_STORE_HOVER"));
	
	/** the background color for the search box. */
	static final UIColor boxColor = SearchBox.COLOR_BOX;
	
	/** the color for group headers. */
	private static final UIColor groupColor = UIColor.createColor(UIImage.getImageMapping("COLOR_STORE_GROUP"));

	/** the foreground color for texts. */
	static final UIColor textColor = new UIColor(63, 63, 63);

	/** the text fonts. */
	static final IFont textFont = SearchBox.FONT_TEXT13B;
	
	/** a list with all solution categories. */
	List<CategoryPanel> items = new ArrayUtil<CategoryPanel>();

	/** the VisionX instance. */
	VisionX app;
	
	/** the event to inform about app start. */
	private CallableHandler startHandler;
	
	/** the event to inform about solutions reloaded. */
	CallableHandler refreshHandler;
	
	/** the event to inform about app stop. */
	private CallableHandler stopHandler;
	
	/** the load thread. */
	private Thread loadThread;
	
	/** the connection for store communication. */
	MasterConnection masterConnection;
	
	/** the store data source. */
	RemoteDataSource dataSource;
	
	/** the category data book. */
	RemoteDataBook categoryBook;
	
	/** the solution data book. */
	RemoteDataBook solutionBook;
	
	/** the condition for searching a category by its id. */
	private Equals categoryFilter;

	/** the layout for the category panel. */
	private UIFormLayout categoryLayout;
	
	/** the layout for the solutions panel. */
	private UIFlowLayout solutionLayout;
	
	/** the panel that is displayed while the solutions are loading. */
	private UIPanel loadingPanel;

	/** the panel for categories. */
	private UIScrollPanel categoryPanel;
	
	/** the panel for solutions. */
	private UIScrollPanel solutionPanel;
	
	/** the loading description. */
	UILabel loadingLabel;
	
	/** the search box for searching solutions. */
	SearchBox searchBox;
	
	/** the marketplace URL. */
	String url;

	/** whether the connection is active. */
	private boolean active = false;
	
	/** whether the connection is about to be shutdown. */
	private boolean stopping = false;
	
	/**
	 * Creates a new {@link MarketplaceController} instance.
	 * 
	 * @param pApp the VisionX instance
	 */
	MarketplaceController(VisionX pApp)
	{
		app = pApp;
		
		UIIcon imgLoader = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/storeloader.gif"));
		
		UIFormLayout loadLayout = new UIFormLayout();
		loadLayout.setMargins(0, 0, 0, 0);
		loadLayout.setVerticalGap(12);
		loadLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		loadLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		
		// The loading panel is built once here and put back into the alternate panel on every
		// connect(), so only the label text changes per connection.
		loadingLabel = new UILabel();
		loadingLabel.setForeground(groupColor);
		loadingLabel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD, 18)); 
		
		loadingPanel = new UIPanel(loadLayout);
		loadingPanel.setBackground(null);
		loadingPanel.add(imgLoader, loadLayout.getHCenterConstraints(0, 0));
		loadingPanel.add(loadingLabel, loadLayout.getConstraints(0, 1));
		
		// The filter starts with no value; loadSolutions sets it to a category id before each
		// search in categoryBook.
		categoryFilter = new Equals("ID", null);
	}

	/**
	 * Disconnects only when ExceptionUtil finds a CommunicationException in the call's cause and
	 * ThreadHandler reports the load thread as stopped. Any other call error is ignored here.
	 */
	public void callError(CallErrorEvent e)
	{
		CommunicationException exception = ExceptionUtil.getThrowable(e.getCause(), CommunicationException.class);

		if (exception != null)
		{
			if (ThreadHandler.isStopped(loadThread))
			{
				disconnect();
			}
		}
	}

	/**
	 * The remaining connection events need no handling; only call errors change this controller's
	 * state.
	 */
	public void connectionOpened(ConnectionEvent e)
	{
	}

	public void connectionReOpened(ConnectionEvent e)
	{
	}

	public void connectionClosed(ConnectionEvent e)
	{
	}

	public void actionCalled(CallEvent e)
	{
	}

	public void objectCalled(CallEvent e)
	{
	}

	public void propertyChanged(PropertyEvent e)
	{
	}
	
	/**
	 * Connects to the Marketplace and loads the categories if they are available.
	 *  
	 */
	synchronized void connect()
	{
		// Calling connect while already active tears down the previous connection first, so the
		// old load thread is stopped before a new one is started.
		if (active)
		{
			disconnect();
		}
		
		active = true;
		app.getMenu().setItemEnabled("Admin/Store Manager", false);
		
		if (startHandler != null)
		{
			startHandler.dispatchEvent();
		}
		
		loadingLabel.setText("Connecting to Marketplace");
		
		UIFormLayout layalt = new UIFormLayout();
		layalt.setMargins(2, 10, 7, 9);
		layalt.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		layalt.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		
		// The alternate panel gets a fresh form layout that holds only the loading panel.
		// buildView later casts this layout to UIFormLayout, so it depends on connect having
		// installed it.
		UIPanel paneAlternateStore = app.getAlternatePanel();
		paneAlternateStore.setLayout(layalt);
		paneAlternateStore.removeAll();
		paneAlternateStore.add(loadingPanel, layalt.getHCenterConstraints(0, 0, -1, -1));

		app.showAlternatePanel(true);
		
		// The thread handle is kept so that disconnect and cancelLoading can stop it and callError
		// can check it.
		loadThread = ThreadHandler.start(new StoreConnectTask(this));
	}

	/**
	 * Disconnects all opened connections, closes all store related work screens and removes the solution panels 
	 * from the alternate panel.
	 * 
	 */
	synchronized void disconnect()
	{
		// Returns early when nothing is connected or a disconnect is already running. The stopping
		// flag blocks a nested call from the same thread, which Java's reentrant monitor would
		// otherwise let through.
		if (!active)
		{
			return;
		}

		if (stopping)
		{
			return;
		}
		
		stopping = true;
		
		try
		{
			loadThread = ThreadHandler.stop(loadThread);
			
			UIPanel alternate = app.getAlternatePanel();
			alternate.removeAll();
			// With the layout set to null, buildView can't run on this panel again until connect
			// installs a new form layout.
			alternate.setLayout(null);
			alternate.removeAll();
			
			try
			{
				// Work screens are matched by exact class name, so subclasses of
				// StoreManagerWorkScreen stay open. A failure while closing is passed to app.error
				// and does not stop the rest of the disconnect.
				for (IWorkScreen ws : app.getWorkScreens())
				{
					if (ws.getClass().getName().equals(StoreManagerWorkScreen.class.getName()))
					{
						app.close(ws, true);
					}
				}
			}
			catch (Throwable th)
			{
				app.error(th);
			}
			
			// The connection is closed on another thread, so disconnect returns before the close
			// has finished.
			ThreadHandler.start(new CloseConnectionTask(this));

			app.showAlternatePanel(false);
			
			active = false;
		
			items.clear();
			
			if (stopHandler != null)
			{
				stopHandler.dispatchEvent();
			}
		}
		finally
		{
			// stopping is cleared even when a step throws, so later disconnect calls are not
			// locked out. If the throw came before active was reset, active stays true.
			stopping = false;
		}
	}

	/**
	 * Cancels the loading of the Marketplace solutions and closes the connection.
	 * 
	 */
	public void cancelLoading()
	{
		// Unlike disconnect, this leaves the panel, work screens, items and the active flag as
		// they are, and it does not take the object lock; it only stops the loader and starts
		// CloseConnectionQuietlyTask while active.
		loadThread = ThreadHandler.stop(loadThread);
		
		if (active)
		{
			ThreadHandler.start(new CloseConnectionQuietlyTask(this));
		}
	}
	
	/**
	 * Checks if a connection is established for loading solutions.
	 * 
	 * @return <code>true</code> if a connection is established and <code>false</code> if not.
	 */
	public boolean isActive()
	{
		return active;
	}

	/**
	 * Reloads and refreshes all solutions.
	 * 
	 * @throws Throwable if the reload fails.
	 */
	public synchronized void reload() throws Throwable
	{
		if (active)
		{
			// The selected category row is read before the reopen and reloads, and loadCategories
			// reselects that same position. Example: row 2 selected before the reload means row 2
			// is selected afterwards, whichever category now sits there.
			int selected = categoryBook.getSelectedRow();

			masterConnection.reopen(true);
			categoryBook.reload();
			categoryBook.fetchAll();
			solutionBook.reload();
			solutionBook.fetchAll();

			loadCategories(selected);
		}
	}
	
	/**
	 * Builds the view while the selected data books are open.
	 */
	final synchronized void buildView()
	{
		// Needs the form layout set by connect and data books that are already open. It replaces
		// the loading panel with the category pane on the left and the solution pane on the right.
		UIPanel paneMain = app.getAlternatePanel();
		UIFormLayout layMain = (UIFormLayout)paneMain.getLayout();
		layMain.setHorizontalGap(15);

		UILabel lblGroupCategories = new UILabel("Categories");
		lblGroupCategories.setForeground(groupColor);
		lblGroupCategories.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD, 15));

		UILabel lblGroupSolutions = new UILabel("Solutions");
		lblGroupSolutions.setForeground(groupColor);
		lblGroupSolutions.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD, 15));

		//---------------------- Categories ----------------------------
		UIFormLayout layLeft = new UIFormLayout();
		layLeft.setVerticalGap(8);
		layLeft.setMargins(3, 0, 0, 0);

		UIPanel paneCategories = new UIPanel(layLeft);
		paneCategories.setBackground(null);
		paneCategories.setMinimumSize(150, 0);
		paneCategories.add(lblGroupCategories, layLeft.getConstraints(0, 0, -1, 0));

		categoryLayout = new UIFormLayout();
		categoryLayout.setMargins(0, 0, 0, 5);
		
		BorderFramePanel borderCategoryPanel = new BorderFramePanel();
		
		categoryPanel = borderCategoryPanel.scrollPanel;
		categoryPanel.setLayout(categoryLayout);
		
		paneCategories.add(borderCategoryPanel, layLeft.getConstraints(0, 1, -1, -1));
		//--------------------------------------------------------------

		
		
		//---------------------- Solutions -----------------------------
		try
		{
			// The search box filters solutionBook over NAME, DESCRIPTION and TAGS and reports
			// filter changes to SelectionChangeListener. A ModelException here is rethrown
			// unchecked before the loading panel is removed.
			searchBox = new SearchBox(solutionBook, "NAME", "DESCRIPTION", "TAGS");
			searchBox.setMinimumSize(300, 0);
			searchBox.eventFilterValueChanged().addListener(new SelectionChangeListener(this));

		}
		catch (ModelException mex)
		{
			throw new RuntimeException(mex);
		}

		UIFormLayout layRight = new UIFormLayout();
		layRight.setMargins(3, 0, 0, 0);
		layRight.setVerticalGap(8);
		
		UIPanel paneSolutions = new UIPanel(layRight);
		paneSolutions.setBackground(null);
		paneSolutions.add(lblGroupSolutions, layRight.getConstraints(0, 0));
		paneSolutions.add(searchBox, layRight.getVCenterConstraints(-1, 0));
		
		solutionLayout = new UIFlowLayout();
		solutionLayout.setHorizontalGap(20);
		solutionLayout.setVerticalGap(20);
		solutionLayout.setMargins(5, 5, 5, 0);
		solutionLayout.setAutoWrap(true);
		solutionLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		solutionLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

		BorderFramePanel borderSolutionPanel = new BorderFramePanel();
		
		solutionPanel = borderSolutionPanel.scrollPanel;
		solutionPanel.setLayout(solutionLayout);

		paneSolutions.add(borderSolutionPanel, layRight.getConstraints(0, 1, -1, -1));
		//--------------------------------------------------------------
		
		try
		{
			// Row 0 selects the first category. If reading the categories fails, the controller
			// disconnects and the error is shown to the user.
			loadCategories(0);
		
		}
		catch (ModelException mex)
		{
			disconnect();
			ExceptionHandler.show(mex);
		}
		
		// The loading panel is swapped out only after the categories are loaded. Categories go in
		// column 0 and solutions start at column 1.
		paneMain.removeAll();
		paneMain.add(paneCategories,	layMain.getConstraints(0, 0,  0, -1));
		paneMain.add(paneSolutions,	layMain.getConstraints(1, 0, -1, -1));
	}
	
	/**
	 * Shows all categories and selects the category at the given row.
	 * 
	 * @param pSelected the row of the category to select, or a negative value for the first one
	 * @throws ModelException if the categories can't be read
	 */
	private void loadCategories(int pSelected) throws ModelException
	{
		// Each call rebuilds the category list and panel from scratch, so panels from an earlier
		// load never remain.
		this.items.clear();
		
		categoryPanel.removeAll();
		
		int rowCount = categoryBook.getRowCount();
		
		// With no rows, a centered notice is shown, and loadSolutions(null) puts the matching
		// empty notice into the solution pane.
		if (rowCount <= 0)
		{
			categoryLayout.setMargins(0, 0, 0, 5);
			categoryLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
			categoryLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			
			UIIcon iconEmpty = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/store/empty.png"));
			UILabel lblEmpty = new UILabel("No Categories available");
			lblEmpty.setFont(textFont);
			lblEmpty.setForeground(textColor);
			lblEmpty.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);

			categoryPanel.add(iconEmpty, categoryLayout.getConstraints(0, 0, -1, 0));
			categoryPanel.add(lblEmpty, categoryLayout.getConstraints(0, 1, -1, 1));
			
			loadSolutions(null);
		}
		else
		{
			categoryLayout.setMargins(0, 0, 0, 5);
			categoryLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
			categoryLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
			
			int selected = -1;
			
			CategoryPanel catPanel;
			for (int i = 0; i < rowCount; i++)
			{
				catPanel = new CategoryPanel(this, categoryBook.getDataRow(i));
				
				// A row is selected when it equals pSelected, or, for a negative pSelected, when
				// it is row 0. Example with 5 rows: pSelected 2 selects row 2, pSelected -1
				// selects row 0, and pSelected 7 selects nothing inside the loop.
				if ((pSelected == i) ||
					((pSelected < 0) && (i == 0)))
				{
					selected = i;
					catPanel.setSelection(true);
				}
				
				categoryPanel.add(catPanel, categoryLayout.getConstraints(0, i, -1, i));
			}
			
			// When pSelected lies past the last row, no panel was selected in the loop, so the
			// first entry of items is selected as a fallback.
			if ((selected == -1) && (rowCount > 0))
			{
				items.get(0).setSelection(true);
			}
		}
	}
	
	/**
	 * Get the event that notifies that the connection is started.
	 * 
	 * @return the event that notifies that the connection is started
	 */
	public EventHandler eventStarted()
	{
		// Handlers are created on first request. connect and disconnect check for null, so no
		// event fires until a caller has asked for the handler.
		if (startHandler == null)
		{
			startHandler = new CallableHandler();
		}
		
		return startHandler;
	}
	
	/**
	 * Get the event that notifies that the solutions were reloaded.
	 * 
	 * @return the event that notifies that the solutions were reloaded
	 */
	public EventHandler eventReloaded()
	{
		if (refreshHandler == null)
		{
			refreshHandler = new CallableHandler();
		}
		
		return refreshHandler;
	}
	
	/**
	 * Get the event that notifies that the connection is stopped and the connection data is invalid.
	 * 
	 * @return the event that notifies that the connection is stopped
	 */
	public EventHandler eventStopped()
	{
		if (stopHandler == null)
		{
			stopHandler = new CallableHandler();
		}
		
		return stopHandler;
	}
	
	/**
	 * Loads all solutions for a certain category.
	 * 
	 * @param pCategory the category, or <code>null</code> to show that no solutions are available
	 */
	void loadSolutions(CategoryPanel pCategory)
	{
		try
		{
			app.getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));

			// For a category, its id is put into categoryFilter, the category row with that id
			// becomes the selected row of categoryBook, and then solutionBook fetches all its
			// rows.
			if (pCategory != null)
			{
				categoryFilter.setValue(pCategory.categoryId);
				categoryBook.setSelectedRow(categoryBook.searchNext(categoryFilter));
				solutionBook.fetchAll();
			}
					
			solutionPanel.removeAll();
			
			int rows = solutionBook.getRowCount();
			
			// A null category and a category with zero rows both produce the empty notice, laid
			// out as a vertical, centered flow.
			if ((pCategory != null) && (rows > 0))
			{
				solutionLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
				solutionLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
				solutionLayout.setOrientation(UIFlowLayout.HORIZONTAL);
				solutionLayout.setVerticalGap(20);
				
				AppCard appCard;
				for (int ii = 0; ii < rows; ii++)
				{
					// Each AppCard is built while its row is the selected row of solutionBook. All
					// pending rows are saved once after the loop.
					solutionBook.setSelectedRow(ii);
					appCard = new AppCard(this, pCategory, solutionBook);
					
					solutionPanel.add(appCard);
				}

				solutionBook.saveAllRows();
			}
			else
			{
				solutionLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
				solutionLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
				solutionLayout.setOrientation(UIFlowLayout.VERTICAL);
				solutionLayout.setVerticalGap(5);
				
				UIIcon iconEmpty = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/store/empty.png"));
				UILabel lblEmpty = new UILabel("No Solutions available");
				lblEmpty.setFont(textFont);
				lblEmpty.setForeground(textColor);
				
				solutionPanel.add(iconEmpty);
				solutionPanel.add(lblEmpty);
			}
		}
		catch (Throwable th)
		{
			ExceptionHandler.show(th);
		}
		finally
		{
			// The wait cursor is restored even on failure; errors are shown and not thrown to the
			// caller.
			app.getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * Try to read the system proxy settings for the store URL.
	 */
	final void applyProxySettings()
	{
		Properties properties = System.getProperties();

		Proxy proxy = null;
		try
		{
			// Failing to detect a system proxy is only logged at debug level. With neither a
			// system proxy for url nor a session proxy property, no system property is changed.
			proxy = ProxyUtil.getSystemProxy(url);
		}
		catch (Exception e)
		{
			LoggerFactory.getInstance(MarketplaceController.class).debug(e);
		}
		
		AbstractConnection connection = app.getConnection();

		try
		{
			boolean hasSessionProxy = connection.getProperty("server.session.proxy.host") != null;
			
			if ((proxy != null) || hasSessionProxy)
			{
				// The vx.store.proxyset marker tells restoreProxySettings there is work to undo.
				// Existing host, port, user and password values are copied to old.* keys before
				// they are overwritten.
				properties.setProperty("vx.store.proxyset", "true");

				if (properties.getProperty("http.proxyHost") != null)
				{
					properties.setProperty("old.http.proxyHost", properties.getProperty("http.proxyHost"));
					properties.setProperty("old.http.proxyPort", properties.getProperty("http.proxyPort"));
				}
				
				if (properties.getProperty("https.proxyHost") != null)
				{
					properties.setProperty("old.https.proxyHost", properties.getProperty("https.proxyHost"));
					properties.setProperty("old.https.proxyPort", properties.getProperty("https.proxyPort"));
				}
				
				if (properties.getProperty("http.proxyUser") != null)
				{
					properties.setProperty("old.http.proxyUser", properties.getProperty("http.proxyUser"));
					properties.setProperty("old.http.proxyPassword", properties.getProperty("http.proxyPassword"));
				}

				if (properties.getProperty("https.proxyUser") != null)
				{
					properties.setProperty("old.https.proxyUser", properties.getProperty("https.proxyUser"));
					properties.setProperty("old.https.proxyPassword", properties.getProperty("https.proxyPassword"));
				}
				
				// A session proxy from the application connection wins over the detected system
				// proxy and is used for both HTTP and HTTPS. Credentials are set only when the
				// user name is not empty.
				if (hasSessionProxy)
				{
					properties.setProperty("http.proxyHost",  (String)connection.getProperty("server.session.proxy.host"));
					properties.setProperty("http.proxyPort",  (String)connection.getProperty("server.session.proxy.port"));
					properties.setProperty("https.proxyHost", (String)connection.getProperty("server.session.proxy.host"));
					properties.setProperty("https.proxyPort", (String)connection.getProperty("server.session.proxy.port"));
					String sProxyUsername = (String)connection.getProperty("server.session.proxy.username");
					if (!StringUtil.isEmpty(sProxyUsername))
					{
						String sProxyPassword = (String)connection.getProperty("server.session.proxy.password");
						properties.setProperty("http.proxyUser", sProxyUsername);
						properties.setProperty("http.proxyPassword", sProxyPassword);
						properties.setProperty("https.proxyUser", sProxyUsername);
						properties.setProperty("https.proxyPassword", sProxyPassword);
					}
				}
				else
				{
					// Example: a system proxy at proxyhost port 8080 sets http.proxyHost and
					// https.proxyHost to proxyhost and both port properties to "8080".
					InetSocketAddress addr = (InetSocketAddress)proxy.address();
					
					properties.setProperty("http.proxyHost", addr.getHostName());
					properties.setProperty("http.proxyPort", "" + addr.getPort());
					properties.setProperty("https.proxyHost", addr.getHostName());
					properties.setProperty("https.proxyPort", "" + addr.getPort());
				}
			}
		}
		catch (Throwable th)
		{
			LoggerFactory.getInstance(MarketplaceController.class).debug(th);
		}
	}
	
	/**
	 * Resets the proxy settings to its initial state.
	 */
	final void restoreProxySettings()
	{
		try
		{
			Properties properties = System.getProperties();
			
			// Acts only when applyProxySettings left its marker. Each pair is either put back from
			// its old.* backup or removed when no backup was saved; for example, an http.proxyHost
			// that was unset before apply is removed again. The backups and the marker are then
			// deleted.
			if (properties.get("vx.store.proxyset") != null)
			{
				if (properties.get("old.http.proxyHost") != null)
				{
					properties.put("http.proxyHost", properties.get("old.http.proxyHost"));
					properties.put("http.proxyPort", properties.get("old.http.proxyPort"));
					
					properties.remove("old.http.proxyHost");
					properties.remove("old.http.proxyPort");
				}
				else
				{
					properties.remove("http.proxyHost");
					properties.remove("http.proxyPort");
				}

				if (properties.get("old.https.proxyHost") != null)
				{
					properties.put("https.proxyHost", properties.get("old.https.proxyHost"));
					properties.put("https.proxyPort", properties.get("old.https.proxyPort"));
					
					properties.remove("old.https.proxyHost");
					properties.remove("old.https.proxyPort");
				}
				else
				{
					properties.remove("https.proxyHost");
					properties.remove("https.proxyPort");
				}
				
				if (properties.get("old.http.proxyUser") != null)
				{
					properties.put("http.proxyUser", properties.get("old.http.proxyUser"));
					properties.put("http.proxyPassword", properties.get("old.http.proxyPassword"));
					
					properties.remove("old.http.proxyUser");
					properties.remove("old.http.proxyPassword");
				}
				else
				{
					properties.remove("http.proxyUser");
					properties.remove("http.proxyPassword");
				}
				
				if (properties.get("old.https.proxyUser") != null)
				{
					properties.put("https.proxyUser", properties.get("old.https.proxyUser"));
					properties.put("https.proxyPassword", properties.get("old.https.proxyPassword"));
					
					properties.remove("old.https.proxyUser");
					properties.remove("old.https.proxyPassword");
				}
				else
				{
					properties.remove("https.proxyUser");
					properties.remove("https.proxyPassword");
				}
				
				properties.remove("vx.store.proxyset");
			}
		}
		catch (Throwable th)
		{
			LoggerFactory.getInstance(MarketplaceController.class).debug(th);
		}
	}
	
	/**
	 * Activates the add-ons category.
	 */
	public void selectAddOnsCategory()
	{
		// Selects only the first category whose type is "AO"; when there is none, nothing changes.
		for (int i = 0, cnt = items.size(); i < cnt; i++)
		{
			if ("AO".equals(items.get(i).categoryType))
			{
				items.get(i).setSelection(true);
				break;
			}
		}
	}
	
	/**
	 * Saves the file of a solution.
	 *
	 * @param pCard the solution card
	 */
	public void saveSolutionFile(AppCard pCard)
	{
		try
		{
			// A failure to save the file is shown to the user and not rethrown.
			app.getLauncher().saveFileHandle(pCard.getSolutionHandle());
		}
		catch (Throwable th)
		{
			ExceptionHandler.show(th);
		}
	}
	
	/**
	 * Install or Update a solution.
	 *
	 * @param pCard the solution card
	 */
	public void openSolution(AppCard pCard)
	{
		try
		{
			// Type "APP" opens the import wizard and type "AO" opens the add-ons work screen; any
			// other type does nothing.
			String categoryType = pCard.listView.categoryType;
			
			if ("APP".equals(categoryType))
			{
				IFileHandle fileHandle = pCard.getSolutionHandle();
				
				HashMap<String, Object> solutionData = new HashMap<String, Object>();

				// Outside Direct launch mode, the file is first written through the connection's
				// upload executor, and the value it returns is passed on instead of the local
				// handle.
				if (VisionXUtil.getLaunchMode(app) != LaunchMode.Direct)
				{
					solutionData.put("EXTERNAL_FILEHANDLE", ((IUploadExecutor)app.getConnection().getConnection()).writeContent(fileHandle));
				}
				else
				{
					solutionData.put("EXTERNAL_FILEHANDLE", fileHandle);
				}

				// Only the import path forces a new database user.
				solutionData.put("FORCE_NEW_DBUSER", Boolean.TRUE);

				app.showWizardFrameWithData(ImportWizard.class, solutionData); 
			}
			else if (!"MO".equals(categoryType) && "AO".equals(categoryType))
			{
				IFileHandle fileHandle = pCard.getSolutionHandle();
				
				HashMap<String, Object> solutionData = new HashMap<String, Object>();

				if (VisionXUtil.getLaunchMode(app) != LaunchMode.Direct)
				{
					solutionData.put("EXTERNAL_FILEHANDLE", ((IUploadExecutor)app.getConnection().getConnection()).writeContent(fileHandle));
				}
				else
				{
					solutionData.put("EXTERNAL_FILEHANDLE", fileHandle);
				}
				
				app.openWorkScreen(AddOnsWorkScreen.class.getName(), solutionData);
			}
		}
		catch (Throwable th)
		{
			ExceptionHandler.show(th);
		}
	}
	
	/**
	 * Opens the store manager.
	 */
	public void openStoreManager()
	{
		try
		{
			AbstractConnection connection = null;
			
			try
			{
				// The sub-connection uses the name found in the master connection's
				// server.session.manager property. A SecurityException while creating or opening
				// it is logged, reported as access denied, and no work screen is opened; other
				// failures go to ExceptionHandler.
				connection = masterConnection.createSubConnection((String)masterConnection.getProperty("server.session.manager"));
				app.setAdditionalConnectionProperties(app, connection);
				connection.open();
			}
			catch (SecurityException se)
			{
				app.debug(se);
				connection = null;
				app.showError(app, "Access to solution manager denied!");
			}
			
			if (connection != null)
			{
				app.openWorkScreen(StoreManagerWorkScreen.class.getName(), Modality.WorkScreen, connection);
			}
		}
		catch (Throwable th)
		{
			ExceptionHandler.show(th);
		}
	}
}	// MarketplaceController
