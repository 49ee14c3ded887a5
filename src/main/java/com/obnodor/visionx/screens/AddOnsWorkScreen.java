package com.obnodor.visionx.screens;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.IStyledWorkScreen.ButtonMode;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ThreadHandler;
import com.obnodor.visionx.TabMenu;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.VisionXWorkScreen;
import com.obnodor.visionx.wizard.WizardManager;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnView;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.ILayout;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>AddOnsWorkScreen</code> shows installed add ons.
 */
public class AddOnsWorkScreen extends VisionXWorkScreen 
{

	/** the BorderLayout. */
	private UIBorderLayout borderLayout;

	/** the add-ons table. */
	private NavigationTable navigationTable;
	
	/** the add-ons databook. */
	private RemoteDataBook addOnsDataBook;

	/**
	 * Creates a new instance of <code>AddOnsWorkScreen</code>.
	 * 
	 * @param pApplication the IWorkScreenApplication
	 * @param pConnection the connection
	 * @param pStartupParameter the optional parameter
	 * @throws Throwable if the screen can't be initialized
	 */
	public AddOnsWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pStartupParameter)
		throws Throwable
	{
		// The databook is created before the UI because the navigation table and the drop target
		// are bound to it in initUi.
		super(pApplication, pConnection, pStartupParameter);
		
		initDebugControls();
		
		initUi();
	}

	/**
	 * Inits the add-ons databook.
	 * 
	 * @throws Throwable if the databook can't be initialized
	 */
	private void initDebugControls() throws Throwable
	{
		addOnsDataBook = new RemoteDataBook();
        addOnsDataBook.setDataSource(getDataSource());
        addOnsDataBook.setUpdateEnabled(false);
        addOnsDataBook.setName("addOns");
        addOnsDataBook.open();
        
        // The column view is set after open, so it replaces the default table columns with name,
        // version and author only.
        addOnsDataBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView("NAME", "VERSION", "AUTHOR"));
        
        // Both listeners run after a delete: templates are reloaded first, then the server is
        // asked whether a restart is needed.
        addOnsDataBook.eventAfterDeleted().addListener(this, "doUpdateDependencies");
        addOnsDataBook.eventAfterDeleted().addListener(this, "doCheckRestartAfterDelete");
        
        // Inserting a row by hand is turned into a file request; the pending row is discarded in
        // doNewAddOn and the archive is uploaded instead.
        addOnsDataBook.eventAfterInserting().addListener(this, "doNewAddOn");
        addOnsDataBook.eventAfterInserted().addListener(this, "doUpdateDependencies");
	}
	
	/**
	 * Inits the UI.
	 * 
	 * @throws Throwable if the ui can't be initialized
	 */
	private void initUi() throws Throwable
	{
		setButtonMode(ButtonMode.OK);

		navigationTable = new NavigationTable();
		navigationTable.setDataBook(addOnsDataBook);
		navigationTable.setEditVisible(false);
		
		borderLayout = new UIBorderLayout();
		setLayout((ILayout)borderLayout);
		
		setBackground(VisionXUtil.COLOR_PANELGRAY);
		
		add(navigationTable, "Center");
		
		ProjX app = getApplication();
		// Only a VisionX application has a drop manager, so dropped zip files are accepted as
		// add-ons only there.
		if (app instanceof VisionX)
		{
			((VisionX)app).getDropManager().addTarget(navigationTable, this, "doInsertAddOn", "zip");
		}
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
    public void reload() throws Throwable
    {
		super.reload();
		
		doUpdateDependencies();
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onShow() throws Throwable
	{
		super.onShow();
		
		// A file handle passed as a startup parameter is installed in a separate thread, so the
		// screen can finish showing first.
		if (getParameter("EXTERNAL_FILEHANDLE") != null)
		{
			ThreadHandler.start(new AddOnInsertScheduler(this));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClose()
	{
		// Menu and wizard cache are refreshed only when the screen is closed with OK, not when it
		// is cancelled.
		if (!isCancel())
		{
			try
			{
				// Reload menu and remember selected
				String selectedId = null;
				
				ProjX project = getApplication();
				
				if (project instanceof VisionX)
				{
					// The selected tab id is read before reloadMenu, which would otherwise lose
					// the selection, and reapplied afterwards.
					selectedId = ((TabMenu)project.getMenu()).getSelectedId();
				}
				getApplication().reloadMenu();
				
				if (selectedId != null)
				{
					((TabMenu)project.getMenu()).setItemSelected(selectedId, true);
				}
		        
				getWizardManager().clearWizardCache();
	        }
			catch (Throwable th)
			{
				ExceptionHandler.show(th);
			}
		}
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void notifyDestroyed()
	{
		super.notifyDestroyed();
		
		ProjX app = getApplication();
		if (app instanceof VisionX)
		{
			((VisionX)app).getDropManager().removeTarget(navigationTable);
		}
	}
	
	/**
	 * New addon to insert.
	 * 
     * @throws Throwable if the file can't be requested
	 */
	public void doNewAddOn() throws Throwable
	{
		// Drops the row just inserted, because the add-on is created on the server from an
		// archive, not from table input.
		addOnsDataBook.restoreSelectedRow();
	
		getApplication().getLauncher().getFileHandle(this, "doInsertAddOn");
	}
	
	/**
	 * Inserts the given AddOn archive.
	 * 
	 * @param pFileHandle the AddOn archive
	 * @throws Throwable on any error
	 */
	public void doInsertAddOn(IFileHandle pFileHandle) throws Throwable
	{
		try
		{
			String entity = addOnsDataBook.getName();

			// remote call
			Object[] objs = getConnection().call(
					new String[]{entity, entity},
					new String[]{"insertArchive", "isRestart"},
					new Object[][]{ {pFileHandle}, null });

			// reload databook
			addOnsDataBook.reload();

			// update dependencies
			doUpdateDependencies();
			
			// inform about installation
			String sInfo = null;  
			// Success is reported only for externally supplied archives; a restart notice is shown
			// in every case where the server asks for it.
			if (getParameter("EXTERNAL_FILEHANDLE") != null)
			{
				sInfo = "Installation successful!";
			}
			
			if ((Boolean)objs[1])
			{
				if (sInfo != null)
				{
					sInfo += "\n\nPlease restart VisionX to apply changes!";
				}
				else
				{
					sInfo = "Please restart VisionX to apply changes!";
				}
			}
			
			if (sInfo != null)
			{
				VisionXUtil.showRestartInformation(this, sInfo);
			}
		}
		catch (Throwable th)
		{
			// On failure the databook is still reloaded so that it matches the server state, and
			// the original exception is rethrown.
			try
			{
				addOnsDataBook.reload();
			}
			catch (Throwable th2)
			{
				// ignore, actual exception should visible
			}
			
			throw th;
		}
	}
	
	/**
	 * Updates all dependent screens and menu.
	 * 
     * @throws Exception if databooks cant be reloaded
	 */
	public void doUpdateDependencies() throws Exception
	{
		// Add-ons can provide application and work screen templates, so both template databooks
		// are reloaded after any change.
		WizardManager wizardManager = getWizardManager();
		
		// application templates
		wizardManager.getDataBook("applicationTemplates").reload();
			
		// workscreen templates
		wizardManager.getDataBook("workScreenTemplates").reload();
	}

	/**
	 * Shows an restart information, if AddOn did changes, which need a restart.
	 * 
     * @throws Throwable if the remote call fails
	 */
	public void doCheckRestartAfterDelete() throws Throwable
	{
		// check, if restart was necessary
		boolean isRestart = (Boolean)getConnection().call(addOnsDataBook.getName(), "isRestart");

		if (isRestart)
		{
			// inform user about restart
			VisionXUtil.showRestartInformation(this, "Please restart VisionX to apply changes!");
		}
	}
    
}	// AddOnsWorkScreen
