package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.setup.LicensePage;
import com.obnodor.visionx.wizards.setup.ProxyPage;
import com.obnodor.visionx.wizards.setup.SaaSVerificationInformationPage;

import jvx.rad.genui.UIImage;

/**
 * Wizard for verification of VisionX license in SaaS mode.
 *
 */
public class SaaSVerificationWizard extends Wizard
{

	/** InfoPage of wizard. */
	private SaaSVerificationInformationPage infoPage;

	/** LicensePage of wizard. */
	private LicensePage licensePage;

	/** ProxyPage of wizard. */
	private ProxyPage proxyPage;
	
	/**
	 * Creates a new instance of <code>SaaSVerificationWizard</code>.
	 *
	 * @param pWizardManager the {@link WizardManager}
	 * @throws Exception if the setup fails
	 */
	public SaaSVerificationWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		setTitle("License");
		setDescription("This wizard helps you with the verification of your VisionX license.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/license.png"));

		infoPage = new SaaSVerificationInformationPage(this);
		
		licensePage = new LicensePage(this);
		
		proxyPage = new ProxyPage(this);

		addWizardPage(infoPage);
		addWizardPage(licensePage);
		addWizardPage(proxyPage);
	}
	
	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// The license page uses its SaaS initialization here.
		licensePage.initSaaS();
		proxyPage.init();
	}

	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		
		// The proxy is configured first because installing the license may need it.
		addTask(new Task("Proxy configuration", proxyPage, "process"));
		addTask(new Task("Install license", licensePage, "processInstall"));
		// The extra true flag is given only to the clean-up task, which removes the proxy setup
		// after installation.
		addTask(new Task("Clean proxy", proxyPage, "processClean", true));
	}
}
