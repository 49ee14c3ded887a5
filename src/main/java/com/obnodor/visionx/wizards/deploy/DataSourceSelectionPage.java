package com.obnodor.visionx.wizards.deploy;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizards.datasource.ApplicationDataSourcePage;

import jvx.rad.model.ModelException;
import jvx.rad.ui.event.UIActionEvent;

/**
 * The <code>DataSourceSelectionPage</code> lets the developer select the database
 * for the installation process. The user can use an existing database connection
 * or user to install the data into, or the user can create a new user.
 * 
 */ 
public class DataSourceSelectionPage extends ApplicationDataSourcePage
{

	//CONSTRUCTORS
	
	public DataSourceSelectionPage(Wizard pWizard) throws Exception
	{
		super(pWizard);

		setDescription("Define which database is to be used for the installation.");
		
		// Every selection change writes IMPORT_DATASOURCE_NEW, so later pages know whether a new
		// user is to be created.
		eventSelectionChanged().addListener(this, "doSelectionChanged");
	}
	
	
	// LIFECYCLE
	
	/**
	 * Inits the datasource.
	 * Attaches the data source page to the wizard data APPLICATION_NAME event.
	 * 
	 * @throws Throwable if anything went wrong.
	 */
	public void initDataSource(boolean pbRefresh) throws Throwable
	{
		super.initDataSource(pbRefresh);
		
		// When APPLICATION_NAME changes, the data source is recomputed, because default names come
		// from it.
		getWizardManager().eventWizardData("APPLICATION_NAME").addListener(this, "doUpdateDataSource");
	}


	public void activatePage() throws Throwable
	{
		super.activatePage();
	}

	public void cancelPage() throws Throwable
	{
		super.cancelPage();
	}
	
	
	// EVENT HANDLING
	
	public void doSelectionChanged(UIActionEvent pEvent) throws ModelException
	{
		setWizardData("IMPORT_DATASOURCE_NEW", isNewSelected() ? "Y" : "N");
	}
	
	public void doUpdateDataSource() throws ModelException
	{
		// updateDataSource may change the selection, so the index is saved and then restored.
		int row = getSelectedIndex();
		
		updateDataSource();
		
		setSelectedIndex(row);
	}
}
