package com.obnodor.visionx.screens;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.IStyledWorkScreen.ButtonMode;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ThreadHandler;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.VisionXWorkScreen;

import java.util.Map;

import javax.swing.JComponent;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.container.UIToolBar;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Not;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.remote.AbstractConnection;

/**
 * The <code>ModulesWorkScreen</code> edits all loaded modules. So it enables
 * deleting a module or inserting (upload of) a new one.
 */
public class ModulesWorkScreen extends VisionXWorkScreen
{
	/**
	 * Layout of the whole screen; holds the split panel in its center.
	 */
	private UIBorderLayout mainLayout;
	
	/** Table control, that visualizes all loaded modules. */
	private NavigationTable moduleTable;
	
	/** Table control, that visualizes all standard modules. */
	private NavigationTable standardModuleTable;
	
	/** Databook, that contains all modules. */
	private RemoteDataBook modulesDataBook;
	
	/** Databook, that contains all available standard modules. */
	private RemoteDataBook standardModulesDataBook;
	
	/**
	 * Toolbar button of the standard modules table; doUpdateStandardModuleOptions switches its
	 * caption and image between Install and Uninstall.
	 */
	private UIButton installButton;
	
	/** <code>true</code>, if a module needing restart has been inserted or uploaded. */
	boolean restartRequired;
	
	/**
	 * Creates a <code>ModulesWorkScreen</code>.
	 * 
	 * @param pApplication the application to which this work screen belongs to
	 * @param pConnection the connection to the dataservice
	 * @param pParameter the parameter data
	 * @throws Throwable if the initialization fails
	 */
	public ModulesWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Throwable
	{
		super(pApplication, pConnection, pParameter);
		
		// The data books must exist before buildLayout, because the tables are bound to them
		// there.
		initDebugControls();
		buildLayout();
	}
	
	/**
	 * Creates all data books used to manage and show the VisionX modules.
	 * 
	 * @throws Throwable if there are some kind of problems
	 */
	private void initDebugControls() throws Throwable
	{
		IDataBook dbCompany = getWizardManager().getDataBook("applications");
		
		// Create the data books for the installed modules and for the standard modules
		modulesDataBook = new RemoteDataBook();
		modulesDataBook.setDataSource(getDataSource());
		modulesDataBook.setUpdateEnabled(false);
		modulesDataBook.setName("modules");
		// Both books follow the selected row of the "applications" book, so they only show modules
		// of the current application.
		modulesDataBook.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID"}, dbCompany, 
															new String[] {"ID"}));
		modulesDataBook.open();
		modulesDataBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[] {"NAME", "VERSION", "AUTHOR" }));
		// A deleted module may change the restart state, so the server is asked again after each
		// delete.
		modulesDataBook.eventAfterDeleted().addListener(this, "doCheckRestartModules");
		
		standardModulesDataBook = new RemoteDataBook();
		standardModulesDataBook.setDataSource(getDataSource());
		standardModulesDataBook.setInsertEnabled(false);
		standardModulesDataBook.setDeleteEnabled(false);
		standardModulesDataBook.setName("standardModules");
		standardModulesDataBook.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID"},
				dbCompany, new String[] {"ID"}));
		standardModulesDataBook.open();
		standardModulesDataBook.getRowDefinition().getColumnDefinition("NAME").setReadOnly(true);
		standardModulesDataBook.getRowDefinition().getColumnDefinition("VERSION").setReadOnly(true);
		standardModulesDataBook.getRowDefinition().getColumnDefinition("AUTHOR").setReadOnly(true);
		standardModulesDataBook.getRowDefinition().setColumnView(ITableControl.class, 
											new ColumnView(new String[] {"NAME", "VERSION", "AUTHOR", "INSTALLED"}));
		// Saving a standard module changes the installed modules on the server, so the module list
		// is reloaded afterwards.
		standardModulesDataBook.eventAfterUpdated().addListener(modulesDataBook, "reload");
		standardModulesDataBook.eventAfterRowSelected().addListener(this, "doUpdateStandardModuleOptions");
		// These four listeners run in order of registration: other versions are removed first,
		// then the row is saved, then restart is checked and the button is refreshed. Saving
		// before removing the other versions would leave two installed versions on the server for
		// a moment.
		standardModulesDataBook.eventValuesChanged("INSTALLED").addListener(this, "doUninstallOtherVersions");
		standardModulesDataBook.eventValuesChanged("INSTALLED").addListener(standardModulesDataBook, "saveSelectedRow");
		standardModulesDataBook.eventValuesChanged("INSTALLED").addListener(this, "doCheckRestartStandardModules");
		standardModulesDataBook.eventValuesChanged("INSTALLED").addListener(this, "doUpdateStandardModuleOptions");
		// Deleting a module can change the INSTALLED flag of a standard module, so that list is
		// reloaded too.
		modulesDataBook.eventAfterDeleted().addListener(standardModulesDataBook, "reload");
		
		// An insert in the module table never creates a row; it is cancelled in doNewModule and
		// replaced by a file upload.
		modulesDataBook.eventAfterInserting().addListener(this, "doNewModule");
	}
	
	/**
	 * Creates the layout of this work screen by creating all controls used
	 * to visualize the VisionX modules.
	 * 
	 * @throws Throwable if there are some kind of problems
	 */
	private void buildLayout() throws Throwable
	{
		setButtonMode(ButtonMode.OK);
		setBackground(VisionXUtil.COLOR_PANELGRAY);
		
		// Table control for modules
		moduleTable = new NavigationTable();
		moduleTable.setDataBook(modulesDataBook);
		moduleTable.setEditVisible(false);
		
		// Install standard modules button
		installButton = NavigationTable.createToolBarButton("Install", "ADD_SMALL");
		installButton.eventAction().addListener(this, "doChangeInstall");
		UIToolBar uninstallToolBar = new UIToolBar();
		uninstallToolBar.add(installButton);
		
		// Table control for standard modules
		standardModuleTable = new NavigationTable();
		standardModuleTable.setDataBook(standardModulesDataBook);
		standardModuleTable.setEditVisible(false);
		standardModuleTable.removeAllToolBars();
		standardModuleTable.addToolBar(uninstallToolBar);
		
		UIBorderLayout layout = new UIBorderLayout();
		layout.setMargins(5, 5, 5, 5);
		
		UIGroupPanel grpStandardModule = new UIGroupPanel("Standard modules");
		grpStandardModule.setLayout(layout);
		grpStandardModule.add(standardModuleTable);
		
		// Divider panel
		UISplitPanel splPanel = new UISplitPanel();
		// Left part gets 400 pixels; the right part takes the rest.
		splPanel.setDividerPosition(400);
		splPanel.setBackground(null);
		// The border is only removed when the Swing resource is a JComponent; other UI
		// technologies keep their default.
		if (splPanel.getResource() instanceof JComponent)
		{
			((JComponent)splPanel.getResource()).setBorder(null);
		}
		
		// First part of the divider panel
		UIBorderLayout l = new UIBorderLayout();
		l.setMargins(7, 5, 5, 5);
		
		UIPanel pnlModules = new UIPanel(l);
		pnlModules.add(moduleTable);
		
		l = new UIBorderLayout();
		l.setMargins(5, 5, 5, 5);
		
		// Second part of the divider panel
		UIPanel pnlStandardModules = new UIPanel(l);
		pnlStandardModules.add(grpStandardModule);
		
		splPanel.add(pnlModules);
		splPanel.add(pnlStandardModules);
		
		mainLayout = new UIBorderLayout();
		setLayout(mainLayout);
		add(splPanel, UIBorderLayout.CENTER);
		
		// Register as a drop target
		ProjX app = getApplication();
		// Dropped zip files go to doInsertModule, just like files picked in the file dialog.
		if (app instanceof VisionX)
		{
			((VisionX)app).getDropManager().addTarget(this, this, "doInsertModule", "zip");
		}
	}
	
	/**
	 * Starts the insertion of an externally passed module archive, if the
	 * application id and the file handle were given as parameters.
	 */
	@Override
	public void onShow() throws Throwable
	{
		super.onShow();
		
		if (getParameter("APPLICATION_ID") != null && getParameter("EXTERNAL_FILEHANDLE") != null)
		{
			// Runs in its own thread, so the screen is shown before the upload starts.
			ThreadHandler.start(new ModuleInsertScheduler(this));
		}
	}
	
	/**
	 * Runs the closing task, unless the screen was cancelled.
	 */
	@Override
	public void onClose() throws Throwable
	{
		if (!isCancel())
		{
			// Runs on the UI thread and waits for it, so the task ends before the screen is
			// closed.
			UIComponent.invokeAndWait(new ApplicationReloadTask(this));
		}
	}
	
	/** 
	 * @see com.obnodor.visionx.components.VisionXWorkScreen#notifyDestroyed()
	 */
	@Override
	public void notifyDestroyed()
	{
		super.notifyDestroyed();
		
		// Remove this screen as drop target
		ProjX app = getApplication();
		if (app instanceof VisionX)
		{
			((VisionX)app).getDropManager().removeTarget(this);
		}
	}
	
	/**
	 * Inserts the passed {@link IFileHandle} (from the client) into the database
	 * to the specified context.
	 * 
	 * @param pApplicationId the id of the application, to which the module belongs to
	 * @param pFileHandle a file handle to the zipped archive of the module
	 * @throws Throwable if there are some kind of problems
	 */
	public void insertModule(String pApplicationId, IFileHandle pFileHandle) throws Throwable
	{
		// Upload the specified file
		String moduleDataBook = modulesDataBook.getName();
		
		// Both server calls go in one round trip, so isRestart is evaluated after the archive is
		// inserted. The second entry in the parameter array is null because isRestart takes no
		// arguments.
		Object[] response = getConnection().call(new String[] {moduleDataBook, moduleDataBook}, new String[] {"insertArchive", "isRestart"},
		                                         new Object[][] {{pApplicationId, pFileHandle}, null});
		
		modulesDataBook.reload();
		standardModulesDataBook.reload();
		
		String message = null;
		
		// The message only appears for an external installation, started with both parameters; an
		// upload from the screen itself stays silent.
		if (getParameter("APPLICATION_ID") != null && getParameter("EXTERNAL_FILEHANDLE") != null)
		{
			message = "Installation successful!";
		}
		
		// The flag is only ever set, never reset: once a restart is needed, it stays needed for
		// the life of the screen.
		if ((Boolean)response[1])
		{
			restartRequired = true;
		}
		
		if (message != null)
		{
			getApplication().showInformation(this, message);
		}
	}
	
	/**
	 * Asks the server, whether a restart is required, and remembers it.
	 * 
	 * @param pDataBook {@link IDataBook#getName() the name of the databook}
	 * @throws Throwable if the server call fails
	 */
	private void checkRestart(String pDataBook) throws Throwable
	{
		// The server reply is cast to Boolean and unboxed, so a null reply throws a
		// NullPointerException.
		if ((Boolean)getConnection().call(pDataBook, "isRestart"))
		{
			restartRequired = true;
		}
	}
	
	
	/**
	 * Event listener method for inserting a new module.
	 * Show the file selection dialog.
	 * 
	 * @throws Throwable if there are some kind of problems
	 */
	public void doNewModule() throws Throwable
	{
		// Undoes the empty row the table has just added, because modules are only created by
		// uploading an archive.
		modulesDataBook.restoreSelectedRow();
		
		// Ask for file handle
		getApplication().getLauncher().getFileHandle(this, "doInsertModule");
	}
	
	/**
	 * Inserts the selected and uploaded module archive into the database.
	 * 
	 * @param pFileHandle a file handle to the zipped archive of the module
	 * @throws Throwable if there are some kind of problems
	 */
	public void doInsertModule(IFileHandle pFileHandle) throws Throwable
	{
		// The application id comes from the selected row of the master book, so an application
		// must be selected.
		insertModule(modulesDataBook.getMasterReference().getReferencedDataBook().getValueAsString("ID"), pFileHandle);
	}
	
	/**
	 * Checks, if the current session has to be restarted because of the modification of (installed or uninstalled) modules.
	 * 
	 * @throws Throwable if the server call fails
	 */
	public void doCheckRestartModules() throws Throwable
	{
		checkRestart(modulesDataBook.getName());
	}
	
	/**
	 * Checks, if the current session has to be restarted because of the installation or the uninstallation of standard modules.
	 * 
	 * @throws Throwable if the server call fails
	 */
	public void doCheckRestartStandardModules() throws Throwable
	{
		checkRestart(standardModulesDataBook.getName());
	}
	
	/**
	 * Uninstalls other versions of the same module, if this module changed to "installed".
	 * 
	 * @param pEvent the {@link DataRowEvent}
	 * @throws ModelException if accessing the data books fails
	 */
	public void doUninstallOtherVersions(DataRowEvent pEvent) throws ModelException
	{
		IDataRow changedRow = pEvent.getChangedDataRow();
		
		if (Boolean.TRUE.equals(changedRow.getValue("INSTALLED")))
		{
			try
			{
				// No need to reload modules now
				modulesDataBook.eventAfterDeleted().setDispatchEventsEnabled(false);
				
				Equals cName = new Equals(changedRow, "NAME");
				Equals cAuthor = new Equals(changedRow, "AUTHOR");
				Not cNotVersion = new Not(new Equals(changedRow, "VERSION"));
				
				// Matches rows with the same NAME and AUTHOR but another VERSION, such as version
				// 1.0 when 2.0 is installed.
				And cOtherVersion = cName.and(cAuthor).and(cNotVersion);
				
				int index;
				
				// Search the modules table for the module with the same name and the same author, but other version (must be uninstalled too)
				do
				{
					// searchNext starts after the current selection and returns a negative value
					// once nothing is left, which ends the loop.
					index = modulesDataBook.searchNext(cOtherVersion);
					
					if (index >= 0)
					{
						modulesDataBook.setSelectedRow(index);
						
						// Mark the selected module version as updating, then remove it
						modulesDataBook.setUpdateEnabled(true);
						try
						{
							modulesDataBook.setValue("UPDATING", Boolean.TRUE);
							modulesDataBook.saveSelectedRow();
						}
						finally
						{
							modulesDataBook.setUpdateEnabled(false);
						}
						modulesDataBook.delete();
						modulesDataBook.saveSelectedRow();
						
						// Update the standard databook too
						standardModulesDataBook.setValue("UPDATING", Boolean.TRUE);
					}
				}
				while (index >= 0);
			}
			finally
			{
				// Enable reload again
				modulesDataBook.eventAfterDeleted().setDispatchEventsEnabled(true);
			}
			
			// Deselect all modules
			modulesDataBook.setSelectedRow(-1);
		}
	}
	
	/**
	 * Updates the status and the text of the install button in the standard modules
	 * based on the selected row.
	 * 
	 * @throws ModelException if accessing the data book fails
	 */
	public void doUpdateStandardModuleOptions() throws ModelException
	{
		// The button needs a selected row; without one, INSTALLED reads as null and the Uninstall
		// branch is skipped.
		installButton.setEnabled(standardModuleTable.isEnabled() && standardModulesDataBook.getSelectedRow() >= 0);
		
		// Update the button caption, tooltip and image according to the status of the module
		if (Boolean.TRUE.equals(standardModulesDataBook.getValue("INSTALLED")))
		{
			installButton.setName("Uninstall");
			installButton.setToolTipText("Uninstall");
			installButton.setImage(UIImage.getImage("REMOVE_SMALL"));
		}
		else 
		{
			installButton.setName("Install");
			installButton.setToolTipText("Install");
			installButton.setImage(UIImage.getImage("ADD_SMALL"));
		}
	}
	
	/**
	 * Toggles the installed state of the selected standard module.
	 * 
	 * @throws ModelException if accessing the data book fails
	 */
	public void doChangeInstall() throws ModelException
	{
		// Unboxing fails with a NullPointerException if INSTALLED is null; the button is only
		// enabled while a row is selected.
		standardModulesDataBook.setValue("INSTALLED", !(Boolean)standardModulesDataBook.getValue("INSTALLED"));
	}
}
