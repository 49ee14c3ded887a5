/*
 * Installs only the database of an application. A simple application selection page, a datasource
 * selection page and a database options page gather the inputs, and a single queued task sends
 * them to the server. As in the combined install wizard, construction is refused under a license
 * with the limited-installation feature, and the datasource page is released on both finish and
 * cancel. Unlike that wizard, the deploy result is not kept and the install task is always queued.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.util.HiddenInvalidLicenseException;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.deploy.DataSourceSelectionPage;
import com.obnodor.visionx.wizards.deploy.DeployDatabasePage;
import com.obnodor.visionx.wizards.deploy.SimpleAppSelectionPage;

import jvx.rad.genui.UIImage;

/**
 * A <code>DeployDatabaseWizard</code> helps to deploy a database.
 */
public class DeployDatabaseWizard extends Wizard
{

	/** the select application resource page. */
	private SimpleAppSelectionPage simpleAppSelectionPage;
	/** the select database/schema page. */
	private DataSourceSelectionPage dataSourceSelectionPage;
	/** the deploy database page. */
	private DeployDatabasePage deployDatabasePage;

	/**
	 * Creates a <code>DeployDatabaseWizard</code> for the given wizard manager.
	 * 
	 * @param wizardManager wizard manager
	 */
	public DeployDatabaseWizard(WizardManager wizardManager) throws Throwable 
	{
		super(wizardManager);
		// A license with the limited-installation feature aborts construction here, before the
		// title or any page is set.
		if (wizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.LimitInstallation))
		{
			throw new HiddenInvalidLicenseException();
		}
		
		setTitle("Install Database");
		setDescription("This wizard helps you with the installation of an application.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/install.png"));
		
		simpleAppSelectionPage = new SimpleAppSelectionPage(this);
		
		dataSourceSelectionPage = new DataSourceSelectionPage(this);
		
		deployDatabasePage = new DeployDatabasePage(this); 
		
		// Pages are added in this order: application, datasource, deploy options.
		addWizardPage(simpleAppSelectionPage);
		addWizardPage(dataSourceSelectionPage);
		addWizardPage(deployDatabasePage);
	}
	
	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// All three pages are initialized on every start, after the base start.
		simpleAppSelectionPage.init();
		dataSourceSelectionPage.initDataSource(false);
		deployDatabasePage.init();
	}
	
	@Override
	public void finishWizard() throws Throwable 
	{
		super.finishWizard();

		// The page is released before the install task is queued, and that task later reads the
		// page's URL and credentials.
		dataSourceSelectionPage.release();
		addTask(new Task("Install Database", this, "process"));
	}
	
	@Override
	public void cancelWizard() throws Throwable 
	{
		super.cancelWizard();
		
		// Cancel releases the page just as finish does, but queues no task.
		dataSourceSelectionPage.release();
	}
	
	/**
	 * Deploy the given database schema.
	 * 
	 * @throws Throwable if the deployment fails
	 */
	public void process() throws Throwable
	{
		// Makes the same ten-argument call as the combined wizard. The application name comes from
		// the wizard data under APPLICATION_NAME and the rest from the two pages. The returned
		// value is discarded.
		getWizardManager().getVisionX().getConnection().call("deployment", "deployDatabase",
				new Object[] {(String) getWizardData(DataConstants.APPLICATION_NAME),
							  dataSourceSelectionPage.getUrl(), dataSourceSelectionPage.getAdminUserName(), dataSourceSelectionPage.getAdminPassword(),
							  dataSourceSelectionPage.getUserName(), dataSourceSelectionPage.getPassword(), dataSourceSelectionPage.isNewSelected(),
							  deployDatabasePage.isRecreateSelected(), deployDatabasePage.isImportDataSelected(), deployDatabasePage.isMergeStructureSelected()});
		
	}
	
}
