package com.obnodor.visionx.wizards.deploy;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizards.imp.ImportDatabasePage;

/**
 * Page to decide how the database is installed.
 */
public class DeployDatabasePage extends ImportDatabasePage
{

	//-----------------------------------------------------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Defines the default constructor and creates this page.
	 * 
	 * @param pWizard the parent wizard.
	 * @throws Exception if the ui could not be created.
	 */
	public DeployDatabasePage(Wizard pWizard) throws Exception
	{
		// Reuses the database import page and only changes when finishing is allowed.
		super(pWizard);
		
		setDescription("Decide how you want to install the database.");
	}

	/**
	 * Allows finishing if a new datasource is used or an install option is selected.
	 */
	@Override
	public boolean isFinishAllowed()
	{
		// Finishing needs a new datasource or one of the recreate, import or merge options.
		return "Y".equals(getWizardData("IMPORT_DATASOURCE_NEW")) || isRecreateSelected() || isImportDataSelected() || isMergeStructureSelected();
	}
	
	/**
	 * Allows the import to happen always.
	 */
	@Override
	protected boolean isDataAvailable()
	{
		// Always true, so the install options are offered without checking for data first.
		return true;
	}
	
}	// DeployDatabasePage
