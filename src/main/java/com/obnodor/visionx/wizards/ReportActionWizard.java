/*
 * Runs a single-page wizard that assigns a report to a button. startWizard hides the frame legend
 * and sets up the action page, and finishWizard queues a task that calls the page's
 * processCreateWizardAction.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.report.ReportActionPage;

import jvx.rad.genui.UIImage;

/**
 * Wizard for assigning report to a button.
 *
 */
public class ReportActionWizard extends Wizard
{
	
	/** ActionPage of wizard. */
	private ReportActionPage actionPage;
	
	/**
	 * Creates a new instance of <code>ReportActionWizard</code>.
	 *
	 * @param pWizardManager the {@link WizardManager}
	 */
	public ReportActionWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		this.setTitle("Assign Report");
		this.setDescription("This wizard helps you to assign the report to a button.");
		this.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/actions.png"));
		
		actionPage = new ReportActionPage(this);
		
		addWizardPage(actionPage);
	}

	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// The legend is hidden after super.startWizard, once the wizard frame is available.
		getWizardFrame().setLegendVisible(false);
		
		actionPage.init();
	}
	
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		
		// The assignment runs as a queued task with a visible name rather than inline during
		// finish.
		addTask(new Task("Assign report action", actionPage, "processCreateWizardAction"));
	}
	
}
