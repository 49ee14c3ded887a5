package com.obnodor.visionx.designer;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.components.task.TaskWorker;
import com.obnodor.visionx.designer.event.DesignerHandler;
import com.obnodor.visionx.eplug.EPlugConnector;
import com.obnodor.visionx.wizard.IWizardFrameListener.CloseType;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.DeleteTableWizard;
import com.obnodor.visionx.wizards.EditStorageWizard;
import com.obnodor.visionx.wizards.EditTableDocumentationWizard;
import com.obnodor.visionx.wizards.WorkScreenDataEditWizardNew;
import com.obnodor.visionx.wizards.WorkScreenDataSelectionWizardNew;
import com.obnodor.visionx.wizards.workscreen.AbstractWorkScreenDataPage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.model.IDataBook;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.IRunnable;
import jvx.rad.util.RunnableWrapper;

public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener, IDesignPanelListener
{

	private static final String[] identifierAttributes = {"name", "title", "class", "generator", "text", "label", ""};

	private static final String[] elementTags = {"element"};

	private static final String nullString = null;

	private static final UIColor darkGrayColor = UIColor.darkGray;

	private static final UIColor transparentColor = new UIColor(0, true);

	private static final UIColor panelGrayDarkerColor = VisionXUtil.COLOR_PANELGRAY_DARKER;

	/** A handler for this class. */
	private DesignerHandler designerHandler;

	private static List<String> archiveClassList = null;

	UIDesignPanel designPanel = new UIDesignPanel();

	private StackPanel stackPanel = new StackPanel();

	UITabsetPanel tabsetPanel = new UITabsetPanel();

	WizardManager wizardManager = null;

	private UndoRedoManager undoRedoManager = new UndoRedoManager();

	private IDataBook applicationsBook = null;

	private IDataBook screenDataBook = null;

	private int buttonSize;
	
	IWorkScreen activeWorkScreen = null;

	private List<IWorkScreen> workScreens = new ArrayList();
	
	private List<String> pendingCleanupNames = new ArrayList();
	
	private TaskWorker cleanupTaskWorker;

	private IComponent replacedComponent = null;

	private IComponent lastSelectedComponent = null;

	private boolean enableSelectionSync = true;

	private boolean cleanupFinished = true;

	private boolean enableMerge = true;

	private boolean dataControlTabKept = false;
	
	/**
	 * To call {@link #reloadAllWorkScreens()} instead of closing and opening all work screens one by one.
	 */
	
	@SuppressWarnings("unchecked")
	public void doReloadAllWorkScreens()
	{
		// enableMerge blocks a second reload request until reloadAllWorkScreens runs and sets it
		// back to true, and it stays false while model cleanup runs. The reload itself is deferred
		// until the open wizard closes.
		if(enableMerge && !undoRedoManager.isTemporaryLoadWorkScreen())
		{
			cancelConfiguration();
			enableMerge = false;
			// Clearing the keep-open list means the deferred reload closes and reopens every work
			// screen.
			workScreens.clear();
			wizardManager.executeWhenWizardClosed(this, "reloadAllWorkScreens");
		}
	}
	
	/** keep DataControlTab when leaving edit documentation wizard */
	public void keepDataControlTab()
	{
		dataControlTabKept = true;
	}	

	/**
	 * Reload all work screens
	 * @throws Throwable
	 */
	public void reloadAllWorkScreens() throws Throwable
	{
		// Reset first, so a new reload can be requested even if this call returns early or fails.
		enableMerge = true;
		if(wizardManager == null) return;
		archiveClassList = null;
		((ProjX)this.wizardManager.getApplication()).eventBeforeOpenWorkScreen().removeListener(this);
		((ProjX)this.wizardManager.getApplication()).eventAfterOpenWorkScreen().removeListener(this);
		((ProjX)this.wizardManager.getApplication()).eventAfterCloseWorkScreen().removeListener(this);
		((ProjX)this.wizardManager.getApplication()).eventAfterConfigureMenu().removeListener(this);
		((ProjX)this.wizardManager.getApplication()).eventBeforeSave().removeListener(this);
		// The flag is saved and forced to true for the whole reload, then restored after the catch
		// block. This lets a nested reload see that a temporary load is already in progress.
		boolean isTemporaryLoadWorkScreen = undoRedoManager.isTemporaryLoadWorkScreen();
		undoRedoManager.setTemporaryLoadWorkScreen(true);
		try{
			// The selection is remembered by its field name, because the component instances are
			// replaced when the screens reopen.
			String name = getCompleteName(getSelectedComponent());
			remapTreePaths();
			replacedComponent = null;
			lastSelectedComponent = null;
			ProjX projX = (ProjX)wizardManager.getVisionX().getCurrentApplication().getApplication();
			IWorkScreen[] workScreens = projX.getWorkScreens();
			String[] classNames = new String[workScreens.length];
			IRectangle[] bounds = new IRectangle[workScreens.length];
			boolean[] maximized = new boolean[workScreens.length];
			AbstractConnection[] con = new AbstractConnection[workScreens.length];
			int selectedIndex = -1;
			// Save state of all work screens (state 6 = maximized)
			for(int i = 0; i < workScreens.length; i++)
			{
				IInternalFrame intFrame = (IInternalFrame)projX.getContainer(workScreens[i]);
				bounds[i] = intFrame.getBounds();
				maximized[i] = intFrame.getState() == 6;
				classNames[i] = projX.getClassName(workScreens[i]);
				con[i] = ((RemoteWorkScreen)workScreens[i]).getConnection();				
				// Connections are reopened only when this is not a nested temporary load, and only
				// for screens that are about to be closed.
				if (!isTemporaryLoadWorkScreen && !this.workScreens.contains(workScreens[i]))
				{
					con[i].reopen();
				}							
				if(intFrame.isActive()) selectedIndex = i;
			}			
			// Automatic connection closing is switched off while closing, so the connections kept
			// in con stay usable for reopening. The previous setting is restored right after.
			boolean doCloseConnections = projX.isCloseScreenConnection();
			if(doCloseConnections)projX.setCloseScreenConnection(false);
			for(int i = 0; i < workScreens.length; i++)
			{
				// Screens listed in the keep-open list are not closed here.
				if (!this.workScreens.contains(workScreens[i]))
				{
					projX.close(workScreens[i]);
				}			
			}
			if(doCloseConnections)projX.setCloseScreenConnection(true); 
			this.workScreens.clear();
			// Open all work screens again, the active one last
			IWorkScreen openedScreen = null;
			// Inactive screens are opened first and the previously active one last, so that it
			// ends up as the active frame. If no frame was active, selectedIndex stays -1 and
			// every screen opens in this loop.
			for(int i = 0; i < classNames.length; i++)
			{
				if(i != selectedIndex)
				{
					openedScreen = projX.openWorkScreen(classNames[i], IWorkScreenApplication.Modality.NotModal, con[i]);
					IInternalFrame intFrame = (IInternalFrame)projX.getContainer(openedScreen);
					markReadonlyScreen(projX, openedScreen);
					// Restore state
					if(maximized[i]) 
					{
						intFrame.setState(6);
					}
					else
					{
						// The normal state is set before the bounds, so the saved bounds apply to
						// a frame that is not maximized.
						intFrame.setState(0);
						intFrame.setBounds(bounds[i]);
					}
				}
			}
			if(selectedIndex >= 0)
			{
				openedScreen = projX.openWorkScreen(classNames[selectedIndex], IWorkScreenApplication.Modality.NotModal, con[selectedIndex]);
				IInternalFrame intFrame = (IInternalFrame)projX.getContainer(openedScreen);
				markReadonlyScreen(projX, openedScreen);
				// Restore state
				if(maximized[selectedIndex]) 
				{
					intFrame.setState(6);
				}
				else
				{
					intFrame.setState(0);
					intFrame.setBounds(bounds[selectedIndex]);
				}
			}
			if(enableSelectionSync) 
			{
				checkToFront();
				SimpleJavaSource workScreenInstances = getWorkScreenInstances();
				// Restore component selection
				if (workScreenInstances != null && name != null)
				{
					IComponent component = (IComponent)workScreenInstances.getFieldValue(name);
					if (component != null) doSelectComponent(component);
				}
			}
			// openedScreen is the screen opened last, which here is the previously active one.
			// Without an active frame, activeWorkScreen keeps its old value.
			if(selectedIndex >= 0) activeWorkScreen = openedScreen;
		}
		catch(Throwable th)
		{
			// A failed reload still brings the current screen to front, and the failure is only
			// logged at debug level.
			checkToFront();
			debug(th);
		}			
		undoRedoManager.setTemporaryLoadWorkScreen(isTemporaryLoadWorkScreen);
		((ProjX)this.wizardManager.getApplication()).eventBeforeOpenWorkScreen().addListener(this, "showDataTabset");
		((ProjX)this.wizardManager.getApplication()).eventAfterOpenWorkScreen().addListener(this, "doSetTitleAndCheckToFront");
		((ProjX)this.wizardManager.getApplication()).eventAfterCloseWorkScreen().addListener(this, "doCheckToFront");
		((ProjX)this.wizardManager.getApplication()).eventAfterConfigureMenu().addListener(this, "doConfigureMenu");
		((ProjX)this.wizardManager.getApplication()).eventBeforeSave().addListener(this, "finishConfiguration");
	}

	/**
	 * Event handler, executed when the "New Table" button was pressed.
	 * 
	 * @param aEvent
	 *            The event
	 * @throws Throwable 
	 */
	public void doNewTable(UIActionEvent aEvent) throws Throwable 
	{
		doSynchronizeServer();
		wizardManager.showWizard(WorkScreenDataSelectionWizardNew.class);
	}

	/**
	 * Edit the storages
	 *
	 * @param aEvent The event
	 */
	public void doEditStorages(final UIActionEvent aEvent) throws Throwable
	{
		doSynchronizeServer();
		IDataBook aOrigDataBook = null;
		// Without a selected tab, the wizard receives a null DATABOOK.
		if (tabsetPanel.getSelectedIndex() >= 0) {
			aOrigDataBook = (IDataBook) tabsetPanel.getComponent(tabsetPanel.getSelectedIndex()).getObject("DATABOOK");
		}

		HashMap aWizardSettings = new HashMap();
		aWizardSettings.put("DATABOOK", aOrigDataBook);
		wizardManager.showWizard(EditStorageWizard.class, aWizardSettings);
	}
	
	public void doShowDataBookInEclipse(UIActionEvent event) throws Throwable
	{
		IDataBook[] dataBooks = getAllDataBooks();
		int index = tabsetPanel.getSelectedIndex();
		// Tab positions are taken to match the order of getAllDataBooks. An out-of-range tab does
		// nothing.
		if (index < 0 || dataBooks.length <= index) return;
		
		IDataBook origDataBook = dataBooks[index];
		String name = getWorkScreenInstances().getFieldName(origDataBook);
		
		if (!StringUtil.isEmpty(name) && getWizardManager().getVisionX() instanceof VisionX)
		{
			EPlugConnector eplugConnector = ((VisionX)getWizardManager().getVisionX()).getEPlugConnector();
			if (eplugConnector != null)
			{
				eplugConnector.select(applicationsBook.getValueAsString("ID"), screenDataBook.getValueAsString("CLASSNAME"), name, "setName");
			}
		}
	}

	/**
	 * Get the edit wizard class for a datasource.
	 *
	 * @param aDataSourceName The name of the datasource
	 * @return The name of the class which should be instantiated.
	 */
	private Class getEditWizardClass(String aDataSourceName) {
		/*
		 * 1. check if serverModelClass is instanceof DBStorage -> WorkScreenDataEditWizardNew
		 */
		if (isServerClassInstanceOfDBStorage(aDataSourceName))
			return WorkScreenDataEditWizardNew.class;

		/*
		 * 2. screengenerator.xml declares the edit wizard class
		 */
		XmlNode aXml = loadXmlResource("/com/obnodor/visionx/wizards/workscreen/screengenerator.xml");
		if (aXml != null) {
			List aList = aXml.getNodes("/generator/datasource/entry");
			XmlNode aNode = null;
			if (aList != null && aDataSourceName != null) 
			{
				WizardManager wm = getWizardManager();
				for (Iterator it = aList.iterator(); it.hasNext();) 
				{
					aNode = (XmlNode) it.next();
					try 
					{
						// The first entry with a matching editType and a non-empty editClass wins.
						// An entry whose class cannot be loaded is logged and skipped, and the
						// search goes on.
						if (aDataSourceName.equals(aNode.getNodeValue("/editType")))
						{
							if (!StringUtil.isEmpty(aNode.getNodeValue("/editClass")))
								return Class.forName(aNode.getNodeValue("/editClass"), true, wm.getApplicationClassLoader());
						}
					}
					catch (Throwable t) 
					{
						error(t);
					}
				}
			}
		}
		// null makes the caller show "Edit wizard is not configured!".
		return null;
	}

	/**
	 * Get the delete wizard class for a datasource.
	 *
	 * @param aDataSourceName The name of the datasource
	 * @return The name of the class which should be instantiated.
	 */
	private Class getDeleteWizardClass(String aDataSourceName) {
		// Without a type, neither the XML lookup nor the DBStorage fallback is tried.
		if (aDataSourceName == null)
			return null;

		/*
		 * screengenerator.xml declares the <delete> wizard class or if not existing the <edit> wizard class
		 */
		XmlNode aXml = loadXmlResource("/com/obnodor/visionx/wizards/workscreen/screengenerator.xml");
		String sRes = null;
		if (aXml != null) {
			List aList = aXml.getNodes("/generator/datasource/entry");
			XmlNode aNode = null;
			if (aList != null) {
				WizardManager wm = getWizardManager();

				for (Iterator it = aList.iterator(); it.hasNext();) {
					aNode = (XmlNode) it.next();
					try {
						sRes = aNode.getNodeValue("/deleteType");
						// An entry without deleteType is matched by its editType instead.
						if (StringUtil.isEmpty(sRes)) {
							sRes = aNode.getNodeValue("/editType");
						}
						if (aDataSourceName.equals(sRes)) {
							if (!StringUtil.isEmpty(aNode.getNodeValue("/deleteClass"))) {
								return Class.forName(aNode.getNodeValue("/deleteClass"), true,
										wm.getApplicationClassLoader());
							}
						}
					} catch (Throwable t) {
						error(t);
					}
				}
			}
		}

		/*
		 * otherwise check if serverModelClass is instanceof DBStorage -> DeleteTableWizard
		 */
		if (isServerClassInstanceOfDBStorage(aDataSourceName))
			return DeleteTableWizard.class;
		else
			return null;
	}

	/**
	 * Check if given type is type of <code>com.obnodor.rad.persist.jdbc.DBStorage</code>.
	 * 
	 * @param aType
	 *            type to check
	 * @return <code>true</code> if classname of given type is exactly
	 *         <code>com.obnodor.rad.persist.jdbc.DBStorage</code>
	 */
	public boolean isDBStorage(String aType) {
		return "com.obnodor.rad.persist.jdbc.DBStorage".equals(aType);
	}

	/**
	 * Check if given classname of the metadata is instanceof the given class.
	 * 
	 * @param aApplClassName
	 *            classname to check
	 * @param aCheckClassName
	 *            instance of classname to check
	 * @return <code>true</code> if the class is an instance of the given class, or if the check class
	 *         is <code>null</code> or equal to the classname
	 */
	public boolean isServerClassInstanceOf(String aApplClassName, String aCheckClassName) {
		// A null check class or an identical name counts as a match without calling the server.
		if (aCheckClassName == null || aCheckClassName.equals(aApplClassName))
			return true;

		try {
			AbstractConnection connection = (AbstractConnection) wizardManager.getVisionX().getConnection();
			Boolean result = (Boolean) connection.call("resourceAccess", "isServerClassInstanceOf",
					new Object[] { screenDataBook.getValue("APPL_ID"), aApplClassName, aCheckClassName });
			// A null answer from the server counts as false, and a failed call also yields false.
			return result != null && result.booleanValue();
		} catch (Throwable t) {
			debug(t);
			return false;
		}
	}

	/**
	 * Check if given classname of the metadata is instanceof the
	 * <code>com.obnodor.rad.persist.jdbc.DBStorage</code> class.
	 * 
	 * @param aApplClassName
	 *            classname to check
	 * @return <code>true</code> if the class is an instance of
	 *         <code>com.obnodor.rad.persist.jdbc.DBStorage</code>
	 */
	public boolean isServerClassInstanceOfDBStorage(String aApplClassName) {
		return isServerClassInstanceOf(aApplClassName, "com.obnodor.rad.persist.jdbc.DBStorage");
	}

	/**
	 * Check if given classname of the metadata is instanceof the
	 * <code>jvx.rad.persist.ISubStorage</code> interface.
	 * 
	 * @param aApplClassName
	 *            classname to check
	 * @return <code>true</code> if the class is an instance of
	 *         <code>jvx.rad.persist.ISubStorage</code>
	 */
	public boolean isServerClassInstanceOfISubStorage(String aApplClassName) {
		return isServerClassInstanceOf(aApplClassName, "jvx.rad.persist.ISubStorage");
	}

	/**
	 * Edit the databook of a table like a common workscreen.
	 *
	 * @param aEvent The event
	 */
	public void doEditTable(final UIActionEvent aEvent) throws Throwable {
		finishConfiguration();

		IComponent selectedComp = getSelectedComponent();
		// The action command holds the field name of the databook in the work screen source.
		IDataBook aOrigDataBook = (IDataBook) getWorkScreenInstances().getFieldValue(aEvent.getActionCommand());
		doSynchronizeServerModel(aOrigDataBook);
		String moClass = wizardManager.getDataBook("serverObjects").getValueAsString("TYPE");

		Class wizardClass = getEditWizardClass(moClass);
		if (wizardClass != null) {
			HashMap aWizardSettings = new HashMap();
			aWizardSettings.put("DATABOOK", aOrigDataBook);
			if (selectedComp instanceof IEditor) {
				String sColumnName = ((IEditor)selectedComp).getColumnName();
				aWizardSettings.put("COLUMNNAME", sColumnName);
			}
			wizardManager.showWizard(wizardClass, aWizardSettings);
		} else {
			wizardManager.getVisionX().showError(this, "Edit wizard is not configured!");
		}
	}
	
	/**
	 * Go through all tables without valid base storage and check for errors in references (relations)
	 *
	 * @param aEvent The event
	 */
	@SuppressWarnings("unchecked")
	public void doCleanupModelErrors(final UIActionEvent aEvent) throws Throwable {
		SimpleJavaSource sourceCode = getWorkScreenInstances();
		cleanupTaskWorker = new TaskWorker(getWizardManager());
		UIPanel panel;
		String tableName, buttonFieldName;
		
		for(int i = 0, cnt = tabsetPanel.getComponents().length; i < cnt; i++)
		{
			panel = (UIPanel)tabsetPanel.getComponent(i);
			// Each tab's first component must be a UIButton whose action command names the
			// databook field. Tabs without a command, or without reference errors, are skipped.
			buttonFieldName = ((UIButton)panel.getComponent(0)).getActionCommand();
			tableName = tabsetPanel.getTextAt(i);

			if(buttonFieldName != null && getDataBookErrorList(sourceCode, buttonFieldName) != null)
			{
				pendingCleanupNames.add(buttonFieldName);
			}
			else continue;
			
			// One task is queued per queued name, so every task run consumes exactly one name. The
			// intersection cast makes the method reference Serializable.
			cleanupTaskWorker.addTask(new Task("Fix References of " + tableName, new RunnableWrapper((IRunnable & Serializable) this::doCleanUpTask)));
		}
		// The worker starts only when something was queued. Reload merging stays disabled until
		// the last task triggers the reload.
		if(pendingCleanupNames.size() > 0)
		{
			enableMerge = false;
			cleanupFinished = false;
			cleanupTaskWorker.start();
		}
	}

	/**
	 * Go through all tables without valid base storage and check for errors in references
	 * (relations between tables)
	 * @throws Throwable
	 */
	protected void doCleanUpTask() throws Throwable
	{
		SimpleJavaSource sourceCode = getWorkScreenInstances();
		IDataBook dataBook;
		// Names are taken in queue order. A databook that is not open is skipped but still uses up
		// its name.
		dataBook = (IDataBook)sourceCode.getFieldValue(pendingCleanupNames.remove(0));
		try
		{
			if(dataBook.isOpen())
			{
				AbstractWorkScreenDataPage.reloadRemoteDataBook(dataBook, dataBook.getMasterReference(), null);
				AbstractWorkScreenDataPage.cleanupEditors(dataBook, null, sourceCode, this);
				createOrUpdateModel(dataBook);
			}
		}
		finally
		{
			// The queue is checked in finally, so the last task triggers the reload even if its
			// cleanup threw.
			if(pendingCleanupNames.size() == 0)
			{
				cleanupFinished = true;
				reloadAllWorkScreens();
			}
		}
	}
	
	/**
	 * Edit the documentation of the databook of a table.
	 *
	 * @param aEvent The event
	 */
	public void doEditTableDocumentation(final UIActionEvent aEvent) throws Throwable {
		String actionCommand = aEvent.getActionCommand();
		IDataBook aOrigDataBook = (IDataBook) getWorkScreenInstances().getFieldValue(actionCommand);
		doSynchronizeServerModelAndTable(aOrigDataBook);

		HashMap wizardSettings = new HashMap();
		wizardSettings.put("DATABOOK", aOrigDataBook);
		IComponent selectedComp = getSelectedComponent();
		if (selectedComp instanceof IEditor)
		{
			wizardSettings.put("COLUMNNAME", ((IEditor)selectedComp).getColumnName());
		}
		wizardManager.showWizard(EditTableDocumentationWizard.class, wizardSettings);
	}

	/**
	 * Delete a table from the server.
	 *
	 * @param aEvent The event
	 */
	public void doDeleteTable(final UIActionEvent aEvent) throws Throwable {
		finishConfiguration();
		IDataBook aOrigDataBook = (IDataBook) getWorkScreenInstances().getFieldValue(aEvent.getActionCommand());
		doSynchronizeServerModel(aOrigDataBook);
		String moClass = wizardManager.getDataBook("serverObjects").getValueAsString("TYPE");

		Class wizardClass = getDeleteWizardClass(moClass);
		if (wizardClass != null) {
			HashMap aWizardSettings = new HashMap();
			aWizardSettings.put("DATABOOK", aOrigDataBook);
			wizardManager.showWizard(wizardClass, aWizardSettings);
		} else {
			wizardManager.getVisionX().showError(this, "Delete wizard is not configured!");
		}
	}

	/**
	 * Saves the changed navigation tables and buttons when the mobile settings wizard was finished.
	 * 
	 * @param aWizard
	 *            the wizard instance.
	 * @param aCloseType
	 *            the type which closed the wizard.
	 */
	public void doOnMobileSettingsWizardClosed(WizardFrame aWizard, CloseType aCloseType) {
		// Only FINISH stores the changes. Cancelling leaves the navigation tables and buttons
		// unsaved.
		if (aCloseType == CloseType.FINISH) {
			for (NavigationTable table : (List<NavigationTable>) aWizard.getCurrentWizardPage().getWizardData(
					"NAVIGATIONTABLES")) {
				saveComponentChanges(table);
			}
			for (UIButton button : (List<UIButton>) aWizard.getCurrentWizardPage().getWizardData("BUTTONS")) {
				saveComponentChanges(button);
			}
			doSynchronizeModelSelection(getSelectedComponent(), false);
		}
	}

	/**
	 * Returns an {@link DesignerHandler} when the active WorkScreen has changed.
	 */
	public DesignerHandler eventActiveWorkScreenChanged() {
		// A single handler is created lazily and shared by all callers.
		if (designerHandler == null) {
			designerHandler = new DesignerHandler("activeWorkScreenChanged");
		}

		return designerHandler;
	}

	/**
	 * Returns the preferred size of a component, even if the font was <code>null</code>.
	 *
	 * @param aComp the component
	 * @return The dimension
	 */
	public static IDimension getPreferredSize(IComponent aComp) {
		boolean bClearFont = aComp.getFont() == null;

		// Temporarily set the default font if no font is set, and clear it again in the end.
		if (bClearFont) {
			aComp.setFont(UIFont.getDefaultFont());
		}

		try {
			IDimension prefSize = aComp.getPreferredSize();
			return prefSize;
		} finally {
			// The null font is restored in finally, even if getPreferredSize throws.
			if (bClearFont) {
				aComp.setFont(null);
			}
		}
	}

	/**
	 * Get the width of the option button.
	 *
	 * @return The width of the option button
	 */
	public final int getOptionButtonWidth() {
		return buttonSize;
	}

	/**
	 * Get the design panel.
	 * 
	 * @return The design panel
	 */
	public UIDesignPanel getDesignPanel() {
		return designPanel;
	}

	/**
	 * Filters the components by label.
	 *
	 * @param aFilterText the filter text
	 */
	final void filterComponentsByLabel(String aFilterText) {
		boolean showall = StringUtil.isEmpty(aFilterText);
		if (!showall) {
			// Both the filter and the label texts are lowercased, so matching ignores case. An
			// empty or null filter shows everything.
			aFilterText = aFilterText.toLowerCase();
		}
		int selectedIndex = stackPanel.getSelectedIndex();

		IComponent oldSelectedPanel = null;
		if (selectedIndex >= 0) {
			oldSelectedPanel = stackPanel.getAddedComponent(selectedIndex);
		}

		int count, count2, count3;

		boolean searchPanelShown = true;

		// The last component of the stack panel is excluded from filtering.
		count = stackPanel.getComponentCount() - 1;

		for (int i = 0; i < count; i++) {
			IContainer contPanel = (IContainer) stackPanel.getAddedComponent(i);

			// filter new panel
			count2 = 0;
			for (int j = 0, cnt2 = contPanel.getComponentCount(); j < cnt2; j++) {
				IComponent comp = contPanel.getComponent(j);

				if (comp instanceof IPanel) {
					count3 = ((IPanel) comp).getComponentCount();

					for (int k = 0; k < count3; k++) {
						IComponent compPanelComp = ((IPanel) comp).getComponent(k);
						if (compPanelComp instanceof UILabel) {
							UILabel label = ((UILabel) compPanelComp);
							String labelText = label.translate(label.getText());
							// Labels are compared after translation, so the filter matches the
							// displayed text.
							if (showall || labelText.toLowerCase().contains(aFilterText)) {
								comp.setVisible(true);
								count2++;
							} else {
								comp.setVisible(false);
							}
						}
					}
				}
			}

			// A stack entry is hidden when none of its panels has a matching label.
			stackPanel.getComponent(i).setVisible(count2 > 0);

			if (contPanel == oldSelectedPanel && count2 <= 0) {
				searchPanelShown = false;
			}
		}

		// find first visible panel if old selection is invisible
		if (!searchPanelShown) {
			// If the previously selected entry became empty, the first visible one is selected. If
			// none is visible, the selection stays unchanged.
			int newSelectedIndex = 0, cnt2 = stackPanel.getComponentCount() - 1;

			for (int i = 0; i < cnt2; i++) {
				if (stackPanel.getComponent(i).isVisible()) {
					stackPanel.setSelectedIndex(newSelectedIndex);
					break;
				}
				newSelectedIndex++;
			}
		}
	}

}
