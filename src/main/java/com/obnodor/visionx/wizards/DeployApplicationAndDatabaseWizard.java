/*
 * Installs an application together with its database in one flow, using three pages: an
 * application selection page in combined mode, a datasource selection page and a database options
 * page. The constructor refuses to build the wizard when the license has the limited-installation
 * feature. On finish the datasource page is released, database tasks are queued only when that
 * page belongs to the wizard, and the application page's own process runs. The deploy task stores
 * the server's result in deployResult, and the config task then reads it, so the two must run in
 * that order.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.util.HiddenInvalidLicenseException;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.deploy.DataSourceSelectionPage;
import com.obnodor.visionx.wizards.deploy.DeployAppSelectionPage;
import com.obnodor.visionx.wizards.deploy.DeployDatabasePage;

import jvx.rad.genui.UIImage;

/**
 * A <code>DeployApplicationAndDatabaseWizard</code> helps to deploy an application and its database.
 */
public class DeployApplicationAndDatabaseWizard extends Wizard
{

	/** the select application resource page. */
	private DeployAppSelectionPage deployAppSelectionPage;
	/** the select database/schema page. */
	private DataSourceSelectionPage dataSourceSelectionPage;
	/** the deploy database page. */
	private DeployDatabasePage deployDatabasePage;

	
	/** the result of the database deployment. */
	private String[] deployResult = null;
	
	/**
	 * Create a <code>DeployApplicationAndDatabaseWizard</code> for the given wizard manager.
	 * 
	 * @param wizardManager wizard manager
	 */
	public DeployApplicationAndDatabaseWizard(WizardManager wizardManager) throws Throwable
	{
		super(wizardManager);
		// The check runs right after the base constructor and before any page is built. A license
		// with this feature aborts construction with a hidden license exception.
		if (wizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.LimitInstallation))
		{
			throw new HiddenInvalidLicenseException();
		}
		
		setTitle("Install Application");
		setDescription("This wizard helps you with the installation of an application.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/install.png"));
		
		deployAppSelectionPage = new DeployAppSelectionPage(this);
		deployAppSelectionPage.setCombinedMode(true);
		
		dataSourceSelectionPage = new DataSourceSelectionPage(this);
		
		deployDatabasePage = new DeployDatabasePage(this); 
		
		addWizardPage(deployAppSelectionPage);
		addWizardPage(dataSourceSelectionPage);
		addWizardPage(deployDatabasePage);
	}
	
	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// Cleared on every start so that a result from an earlier run cannot reach
		// processCreateConfig.
		deployResult = null;
		
		deployAppSelectionPage.init();
		dataSourceSelectionPage.initDataSource(false);
		deployDatabasePage.init();
	}
	
	@Override
	public void finishWizard() throws Throwable 
	{
		super.finishWizard();

		// Released here as in cancelWizard, so the page is released on both ways out of the
		// wizard.
		dataSourceSelectionPage.release();
		
		// A negative index means the datasource page is not among the wizard's pages, and then no
		// database tasks are queued. Otherwise the install task is added before the config task,
		// because processCreateConfig reads the deployResult that process sets. The error task
		// calls processDeleteConfig.
		if (indexOfPage(dataSourceSelectionPage) >= 0)
		{
			addTask(new Task("Install Database", this, "process"));
			addTask(new Task("Create temporary configuration", this, "processCreateConfig", true));
			addErrorTask(new Task("Delete temporary configuration", this, "processDeleteConfig", true));
		}
	
		// Runs directly rather than as a task, after any database tasks have been queued.
		deployAppSelectionPage.process();
	}
	
	@Override
	public void cancelWizard() throws Throwable 
	{
		super.cancelWizard();
		
		dataSourceSelectionPage.release();
	}
	
	/**
	 * Deploy the given database schema.
	 * 
	 * @throws Throwable if the deploy fails
	 */
	public void process() throws Throwable
	{
		// The server call gets ten arguments in a fixed order. These are the application name from
		// the wizard data, then the URL, admin credentials, schema credentials and new-selection
		// flag from the datasource page, then the three deploy options. The returned array is kept
		// for processCreateConfig.
		deployResult = (String[]) getWizardManager().getVisionX().getConnection().call("deployment", "deployDatabase",
				new Object[] {(String) getWizardData(DataConstants.APPLICATION_NAME),
							  dataSourceSelectionPage.getUrl(), dataSourceSelectionPage.getAdminUserName(), dataSourceSelectionPage.getAdminPassword(),
							  dataSourceSelectionPage.getUserName(), dataSourceSelectionPage.getPassword(), dataSourceSelectionPage.isNewSelected(),
							  deployDatabasePage.isRecreateSelected(), deployDatabasePage.isImportDataSelected(), deployDatabasePage.isMergeStructureSelected()});
		
	}
	
	/**
	 * Creates a temporary server-side configuration.
	 * 
	 * @throws Throwable if an exception occurs
	 */
	public void processCreateConfig() throws Throwable
	{
		// Requires process to have run first: deployResult must be non-null with at least two
		// entries. Its first two entries are passed after the application name, followed by the
		// schema password.
		getWizardManager().getVisionX().getConnection().call("deployment", "createTemporaryConfig",
				new Object[] {(String) getWizardData(DataConstants.APPLICATION_NAME), deployResult[0], deployResult[1], dataSourceSelectionPage.getPassword()});
	}
	
	/**
	 * Deletes a potential temporary configuration (see {@link #processCreateConfig()}).<br>
	 * 
	 * @throws Throwable if an exception occurs
	 */
	public void processDeleteConfig() throws Throwable
	{
		// The result is cleared before the server call, so it is gone even if that call fails.
		deployResult = null;
		
		getWizardManager().getVisionX().getConnection().call("deployment", "deleteTemporaryConfig",
				new Object[] {(String) getWizardData(DataConstants.APPLICATION_NAME)});
	}
	
}
