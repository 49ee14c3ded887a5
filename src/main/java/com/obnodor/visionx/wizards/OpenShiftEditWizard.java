package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.openshift.EditProfilePage;

import jvx.rad.genui.UIImage;

/**
 * Wizard for selecting a configured OpenShift profile.
 *
 */
public class OpenShiftEditWizard extends Wizard
{

	/** Edit page of wizard. */
	private EditProfilePage editPage;

	/**
	 * Creates a new instance of <code>OpenShiftEditWizard</code>.
	 *
	 * @param pWizardManager the {@link WizardManager}
	 * @throws Exception if the setup fails
	 */
	public OpenShiftEditWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		setTitle("OpenShift configuration");
		setDescription("This wizard helps you with the configuration of your OpenShift services.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/openshift.png"));

		editPage = new EditProfilePage(this);

		addWizardPage(editPage);
	}

	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// The page is filled anew each time the wizard starts.
		editPage.init();
	}
	
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		
		// Saves directly on finish instead of queueing a task.
		editPage.processSave();
	}

}
