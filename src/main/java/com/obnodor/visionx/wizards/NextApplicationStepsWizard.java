package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.app.NextStepsInformationPage;

import jvx.rad.genui.UIImage;

/**
 * Wizard for informing and redirecting to next steps after creating an application. 
 */
public class NextApplicationStepsWizard extends Wizard
{

	/** Page for information. */
	private NextStepsInformationPage infoPage;
	
	/**
	 * Creates a new instance of <code>NextApplicationStepsWizard</code>.
	 *
	 * @param pWizardManager the {@link WizardManager}
	 */
	public NextApplicationStepsWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		setTitle("Next Steps");
		setDescription("This wizard helps you work with your application.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/information.png"));
		
		infoPage = new NextStepsInformationPage(this);
		// The next wizard is looked up from the manager, so the shared NewWorkScreenWizard
		// instance is reused.
		infoPage.setNextWizard(getWizardManager().getWizard(NewWorkScreenWizard.class));
		
		addWizardPage(infoPage);
	}

	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		
		// Finishing this wizard also finishes the chosen follow-up wizard, which then queues its
		// own tasks.
		infoPage.getNextWizard().finishWizard();
	}

}
