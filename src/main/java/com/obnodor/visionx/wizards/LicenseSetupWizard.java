package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.setup.LicensePage;
import com.obnodor.visionx.wizards.setup.ProxyPage;

/**
 * The <code>LicenseSetupWizard</code> helps the user with the installation of
 * a new license.
 */
public class LicenseSetupWizard extends SetupWizard
{
	/** the license page. */
	private LicensePage licensePage;

	/** the proxy configuration page. */
	private ProxyPage proxyPage;
	
	/**
	 * Creates a new <code>LicenseSetupWizard</code>.
	 * 
	 * @param pWizardManager the wizard manager.
	 * @throws Exception if the wizard could not be created.
	 */
	public LicenseSetupWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		
		licensePage = new LicensePage(this);
		proxyPage   = new ProxyPage(this);
		
		// Index 1 places the license page after the first page that SetupWizard has already added.
		addWizardPage(1,licensePage);
		addWizardPage(proxyPage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startWizard() throws Throwable 
	{
		super.startWizard();
		
		licensePage.init(); 
		proxyPage.init();
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishWizard() throws Throwable 
	{
		super.finishWizard();
		
		// Indices 0 and 1 put proxy configuration and license installation before any tasks the
		// superclass queued. The proxy is set up first, so the license installation can use it.
		addTask(new Task("Proxy configuration",proxyPage,"process"),0);
		addTask(new Task("Install license",licensePage,"processInstall"),1);
		// No index is given here, so proxy cleanup is appended after all other tasks.
		addTask(new Task("Clean proxy",proxyPage,"processClean",true));
	}

}
