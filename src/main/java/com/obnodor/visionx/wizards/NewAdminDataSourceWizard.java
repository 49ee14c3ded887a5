package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage;

import jvx.rad.genui.UIImage;

/**
 * The <code>NewAdminDataSourceWizard</code> helps the user with the complex process
 * of creating a new admin database connection.
 */
public class NewAdminDataSourceWizard extends Wizard
{
	/** the data source page. */
	private NewDataSourcePage dataSourcePage;
	
	/**
	 * Creates a new <code>NewAdminDataSourceWizard</code>.
	 * 
	 * @param pWizardManager the wizard manager.
	 * @throws Exception if the wizard could not be created.
	 */
	public NewAdminDataSourceWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		
		setTitle("Create admin database connection");
		setDescription("This wizard helps you to create a new database connection.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/datasource.png"));

		dataSourcePage = new NewDataSourcePage(this);
		
		addWizardPage(dataSourcePage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startWizard() throws Throwable 
	{
		super.startWizard();
		
		// Associate data book for admin data sources.
		dataSourcePage.setWizardData("DATASOURCE_DATABOOK",getDataBook("adminDataSources"));
		dataSourcePage.initDataSource();
		
		// Hide the legend for this wizard.
		getWizardFrame().setLegendVisible(false);
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishWizard() throws Throwable 
	{
		super.finishWizard();
		
		// The data source is created right away instead of being queued as a task.
		dataSourcePage.processCreateDataSource();
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
    public void cancelWizard() throws Throwable
    {
        super.cancelWizard();
        
        // Reset the selected row if the wizard was cancelled.
        getDataBook("adminDataSources").setSelectedRow(-1);
    }
}
