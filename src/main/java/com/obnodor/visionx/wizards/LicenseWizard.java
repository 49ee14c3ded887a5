package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.setup.LicensePage;
import com.obnodor.visionx.wizards.setup.ProxyPage;
import com.obnodor.visionx.wizards.setup.WelcomePage;

import jvx.rad.genui.UIImage;

/**
 * The <code>LicenseWizard</code> helps the user with the installation of
 * a new license.
 */
public class LicenseWizard extends Wizard
{
	/** the welcome page. */
	private WelcomePage welcomePage;

	/** the license page. */
	private LicensePage licensePage;

	/** the proxy configuration page. */
	private ProxyPage proxyPage;
	
	/**
	 * Creates a new <code>LicenseWizard</code>.
	 * 
	 * @param pWizardManager the wizard manager.
	 * @throws Exception if the wizard could not be created.
	 */
	public LicenseWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		
		setTitle("License");
		setDescription("This wizard helps you with the installation of your VisionX license.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/license.png"));

		welcomePage     = new WelcomePage(this);
		licensePage     = new LicensePage(this);
		proxyPage       = new ProxyPage(this);
		
		addWizardPage(licensePage);
		addWizardPage(proxyPage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startWizard() throws Throwable 
	{
		super.startWizard();
		
		// The welcome page is removed first so repeated starts never add it twice. It is then
		// added again at the front only when WELCOME is null or Boolean.TRUE.
		removeWizardPage(welcomePage);

		Object oLicenseInstalled = getWizardData("WELCOME");
		
		// The reference comparison only matches the Boolean.TRUE instance. A separately
		// constructed Boolean holding true would not add the page.
		if (oLicenseInstalled == null || oLicenseInstalled == Boolean.TRUE)
		{
			addWizardPage(0,welcomePage);
		}
		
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
		
		addTask(new Task("Proxy configuration",proxyPage,"process"));
		addTask(new Task("Install license",licensePage,"processInstall"));
		addTask(new Task("Clean proxy",proxyPage,"processClean",true));
	}

}
