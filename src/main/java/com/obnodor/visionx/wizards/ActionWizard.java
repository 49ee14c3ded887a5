package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.customizer.EditActionsPage;

import jvx.rad.genui.UIImage;

/**
 * A <code>ActionWizard</code> helps to edit an action for the selected component. 
 */
public class ActionWizard extends Wizard
{
	/** the edit actions page. */
	private EditActionsPage editActionsPage;
	
	/**
	 * Create a <code>ActionWizard</code> for the given wizard manager.
	 * 
	 * @param wizardManager wizard manager
	 */
	public ActionWizard(WizardManager wizardManager) throws Exception
	{
		// The page is built after super so it is created against a fully set up wizard, and it is
		// the only page.
		super(wizardManager);
		
		setTitle("Edit Action");
		setDescription("This wizard helps you to edit an action for the selected component.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/actions.png"));
		
		editActionsPage = new EditActionsPage(this);
		
		addWizardPage(editActionsPage);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// Turned off after super.startWizard(), so the frame exists by now; with one page a step
		// legend carries no information.
		getWizardFrame().setLegendVisible(false);
	}
}
