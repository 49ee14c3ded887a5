package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.datasource.ApplicationDataSourcePage;

import jvx.rad.genui.UIImage;

/**
 * The <code>DataSourceWizard</code> helps to configure the application datasource.
 */
public class DataSourceWizard extends Wizard
{
	/** the datasource page. */
	private ApplicationDataSourcePage dataSourcePage;
	
	/**
	 * Creates a <code>DataSourceWizard</code> for the given wizard manager.
	 * 
	 * @param wizardManager wizard manager
	 * @throws Exception if an exception occurs
	 */
	public DataSourceWizard(WizardManager wizardManager) throws Exception 
	{
		super(wizardManager);
		
		setTitle("Choose database");
		setDescription("This wizard help you to choose a database for all application data.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/datasource.png"));
		
		dataSourcePage = new ApplicationDataSourcePage(this);
		
		addWizardPage(dataSourcePage);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// The datasource is loaded each time the wizard starts, not at construction.
		dataSourcePage.initDataSource();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		// Released on both finish and cancel so the page holds no resources after the wizard
		// closes, whichever way it ends.
		dataSourcePage.release();
		// Runs after release; schema, user and ProjX ANSI objects are created only on finish.
		dataSourcePage.processCreateSchemaUserAndProjxAnsi();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void cancelWizard() throws Throwable
	{
		super.cancelWizard();
		dataSourcePage.release();
	}		
}
