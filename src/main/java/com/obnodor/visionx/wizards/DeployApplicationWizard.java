package com.obnodor.visionx.wizards;

import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.util.HiddenInvalidLicenseException;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.deploy.DeployAppSelectionPage;

import jvx.rad.genui.UIImage;

/**
 * Installs only the application, without the database steps of DeployApplicationAndDatabaseWizard.
 */
public class DeployApplicationWizard extends Wizard
{
	/** the select application resource page. */
	private DeployAppSelectionPage deployAppSelectionPage;
	
	/**
	 * Creates a <code>DeployApplicationWizard</code> for the given wizard manager.
	 * 
	 * @param pWizardManager wizard manager
	 * @throws Throwable if the license doesn't allow installations or the wizard creation fails
	 */
	public DeployApplicationWizard(WizardManager pWizardManager) throws Throwable
	{
		super(pWizardManager);
		
		// The page is built before the license check, so it exists even when creation is refused.
		deployAppSelectionPage = new DeployAppSelectionPage(this);

		// A limited license aborts construction, so such a wizard is never shown.
		if (pWizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.LimitInstallation))
		{
			throw new HiddenInvalidLicenseException();
		}
			
		setTitle("Install Application");
		setDescription("This wizard helps you with the installation of an application.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/install.png"));
		
		// The only page; finishing just processes it.
		addWizardPage(deployAppSelectionPage);
	}
	
	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		deployAppSelectionPage.init();
	}
	
	@Override
	public void finishWizard() throws Throwable 
	{
		super.finishWizard();

		deployAppSelectionPage.process();
	}
}
