package com.obnodor.visionx.wizards;

import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.imp.ImportAppSelectionPage;
import com.obnodor.visionx.wizards.imp.ImportContentSelectionPage;
import com.obnodor.visionx.wizards.imp.ImportDataSourceConfigPage;
import com.obnodor.visionx.wizards.imp.ImportDatabasePage;

import jvx.rad.genui.UIImage;
import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>ImportWizard</code> helps the user with the complex process of
 * importing an application and optional also the database.
 */
public class ImportWizard extends Wizard
{
	/** the application selection page. */
	private ImportAppSelectionPage appSelectionPage;
	
	/** the content selection page. */
	private ImportContentSelectionPage contentSelectionPage;
	
	/** the datasource configuration page. */
	private ImportDataSourceConfigPage dataSourceConfigPage;
	
	/** the database page. */
	private ImportDatabasePage databasePage;
	
	/** the last selected data file. */
	private String lastDataFile;

	/**
	 * Creates a new <code>ImportWizard</code>.
	 * 
	 * @param pWizardManager the wizard manager.
	 * @throws Exception if the wizard could not be created.
	 */
	public ImportWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		
		setTitle("Import Application");
		setDescription("This wizard helps you to import an application.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/import.png"));

		appSelectionPage     = new ImportAppSelectionPage(this);
		contentSelectionPage = new ImportContentSelectionPage(this);
		dataSourceConfigPage = new ImportDataSourceConfigPage(this);
		databasePage         = new ImportDatabasePage(this);
		
		// Only the application selection page is registered here; the other pages exist but are
		// inserted later, once the listeners in startWizard react to wizard data.
		addWizardPage(appSelectionPage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startWizard() throws Throwable 
	{
		super.startWizard();

		lastDataFile = null;

		// These listeners are registered on every start, so each data change re-runs the page
		// layout logic below. IMPORT_DATABASE and IMPORT_DB_ONLY share one handler because both
		// affect which pages are shown.
		getWizardManager().eventWizardData("IMPORT_DATASOURCE")     .addListener(this,"doCheckDataSource");
		getWizardManager().eventWizardData("IMPORT_SELECTED_TYPE")  .addListener(this,"doChangeImportType");
		getWizardManager().eventWizardData("IMPORT_DATABASE")       .addListener(this,"doChangeDatabase");
		getWizardManager().eventWizardData("IMPORT_DB_ONLY")        .addListener(this,"doChangeDatabase");
		
		// Removing the optional pages resets the page list on every start. Without this, pages
		// added during an earlier run would still be shown.
		removeWizardPage(contentSelectionPage);
		removeWizardPage(dataSourceConfigPage);
		removeWizardPage(databasePage);
		
		appSelectionPage.init(); 
		contentSelectionPage.init();
		databasePage.init();
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishWizard() throws Throwable 
	{
		super.finishWizard(); 
		
		// The data source page is released before its tasks are queued. The tasks added below
		// still use it afterwards, as the update and tunnel steps.
		dataSourceConfigPage.release();

		// Update datasources if the configuration page is shown.
		if (indexOfPage(dataSourceConfigPage) >= 0)
		{
			// Order matters here: data sources are updated first, then the application is
			// imported, then the tunnel is configured, and finally the database is imported.
			addTask(new Task("Update Datasources",dataSourceConfigPage,"processUpdate"));
			// This is a post task, so the temporary tunnel is closed after the queued tasks.
			addPostTask(new Task("Release resources",dataSourceConfigPage,"closeTemporaryTunnel",true));
		}

		// Check if an import is necessary.
		boolean bImportApplication = !"Y".equals(getWizardData("IMPORT_DB_ONLY"));
		
		if (bImportApplication)
		{
			// Import application.
			addTask(new Task("Import Application",appSelectionPage,"processImport"));
		}

		// Configure the tunnel.
		if (indexOfPage(dataSourceConfigPage) >= 0)
		{
			addTask(new Task("Configure tunnel",dataSourceConfigPage,"processConfigureTunnel",true));
		}
		
		// A shown database page means a full database import. Otherwise, a new import with a data
		// source still gets a standard data source created.
		if (indexOfPage(databasePage) >= 0)
		{
			// Import database.
			addTask(new Task("Import Database",databasePage,"processImport"));
		}
		else if ("IMPORT_TYPE_NEW".equals(getWizardData("IMPORT_SELECTED_TYPE")) 
				 && indexOfPage(dataSourceConfigPage) >= 0)
		{
			// Create standard data source.
			addTask(new Task("Import Database",databasePage,"processCreateStandard",true));						
		}

		// Cleanup and verify successful import.
		addTask(new Task("Cleanup",appSelectionPage,"processCleanup",true));
		// Cleanup is queued as both a normal task and an error task, so it also runs when an
		// earlier task fails.
		addErrorTask(new Task("Cleanup",appSelectionPage,"processCleanup",true));
		if (bImportApplication)
		{
			addTask(new Task("Verify import",appSelectionPage,"processCheckImport",true));
		}
		
		// Refresh applications on error.
		addErrorTask(new Task("Refresh",this,"processRefreshApplications",true));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancelWizard() throws Throwable
	{
		super.cancelWizard();
		
		dataSourceConfigPage.release();
		dataSourceConfigPage.closeTemporaryTunnel();
	}
	
	/**
	 * Updates the wizard pages.
	 */
	private void updateWizardPages() 
	{
		// If a data file was selected...
		if (getWizardData("IMPORT_DATAFILE") != null)
		{
			if ("Y".equals(getWizardData("IMPORT_DB_ONLY")))
			{
				removeWizardPage(contentSelectionPage);
			}
			else
			{
				// Index 1 keeps the content selection page directly after the application
				// selection page.
				addWizardPage(1,contentSelectionPage);
			}
			
			if ("Y".equals(getWizardData("IMPORT_DATABASE")))
			{
				// A new import needs a chosen data source before the database page makes sense.
				// Other import types always show it.
				if ("IMPORT_TYPE_NEW".equals(getWizardData("IMPORT_SELECTED_TYPE")))
				{
					if (getWizardData("IMPORT_DATASOURCE") != null)
					{
						addWizardPage(databasePage);
					}
					else
					{
						// No datasource selected.
						removeWizardPage(databasePage);
					}
				}
				else
				{
					addWizardPage(databasePage);
				}
			}
			else
			{
				removeWizardPage(databasePage);
			}
		}
	}
	
	/**
	 * Listener when datasource has changed. Remove/add the datasource configuration view 
	 * between application selection and database import.
	 * 
	 * @param pWizardDataName the name of the wizard data.
	 * @param pOldValue the previous value.
	 * @param pNewValue the new value.
	 * @throws Exception if the datasource page could not be initialized.
	 */
	public void doCheckDataSource(String pWizardDataName,Object pOldValue,Object pNewValue) throws Exception 
	{
		if (pNewValue != null)
		{
			try
			{
				// The configuration page is inserted before the database page when that page is
				// present, so the datasource setup comes before the database import.
				int iIndex = indexOfPage(databasePage);
				
				if (iIndex >= 0)
				{
					addWizardPage(iIndex,dataSourceConfigPage);
				}
				else
				{
					addWizardPage(dataSourceConfigPage);
				}
				
				String sDataFile = (String)getWizardData("IMPORT_DATAFILE");
				
				// The page is re-initialized only when the data file changed since the last check.
				// This keeps the user's entries when the same file is reselected. Null equals null
				// here, so a repeated null file does not trigger init.
				if (!CommonUtil.equals(sDataFile,lastDataFile))
				{
					dataSourceConfigPage.init();
					
					lastDataFile = sDataFile;
				}	
			}
			catch (Throwable t)
			{
				// Any failure, including a Throwable, is passed on to ExceptionHandler instead of
				// leaving this listener.
				ExceptionHandler.raise(t);
			}
		}
		else
		{
			removeWizardPage(dataSourceConfigPage);
		}
		
		// Runs on both branches, so the database and content pages are always recomputed after a
		// datasource change.
		updateWizardPages();
	}
	
	/**
	 * Listener when import type has changed. 
	 * 
	 * @param pWizardDataName the name of the wizard data.
	 * @param pOldValue the previous value.
	 * @param pNewValue the new value.
	 */
	public void doChangeImportType(String pWizardDataName,Object pOldValue,Object pNewValue)
	{
		updateWizardPages();
	}
	
	/**
	 * Listener when import of database has changed.
	 * 
	 * @param pWizardDataName the name of the wizard data.
	 * @param pOldValue the previous value.
	 * @param pNewValue the new value.
	 */
	public void doChangeDatabase(String pWizardDataName,Object pOldValue,Object pNewValue)
	{
		updateWizardPages();
	}
	
	/**
	 * Refreshes the applications.
	 * 
	 * @throws ModelException if an error occurred.
	 */
	public void processRefreshApplications() throws ModelException
	{
		// Reload applications.
		getWizardManager().getDataBook("applications").reload();				
	}


}
