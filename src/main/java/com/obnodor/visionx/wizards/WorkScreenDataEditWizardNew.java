package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPageNew;

import jvx.rad.genui.UIImage;

/**
 * The <code>WorkScreenDataEditWizardNew</code> helps to edit an existing workscreen and create new columns.
 */
public class WorkScreenDataEditWizardNew extends Wizard
{
	/** The wizard page where data object information can be edited. */
	private WorkScreenDataPageNew dataPage = new WorkScreenDataPageNew(this);

	/**
	 * Creates an instance of <code>WorkScreenDataEditWizardNew</code>.
	 * 
	 * @param pWizardManager the wizard manager to use.
	 * @throws Throwable if something goes wrong
	 */
	public WorkScreenDataEditWizardNew(WizardManager pWizardManager) throws Throwable
	{
		super(pWizardManager);

		setTitle("Edit table");
		setDescription("This wizard helps you to edit the table.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/table_edit.png"));

		// The legend is always hidden on this page, so the edit flow never shows it.
		dataPage.setHideAlwaysLegend(true);
		addWizardPage(dataPage);
	}

	/**
	 * Called when wizard starts.
	 * <p>
	 * This method initializes the wizard.<br>
	 * Overwrite this method to initialize your wizard.
	 * 
	 * @throws Throwable if something goes wrong
	 * @see #finishWizard
	 */
	public void startWizard() throws Throwable
	{
		super.startWizard();

		// Runs after super.startWizard() so the page table is filled once the wizard base is
		// initialised.
		dataPage.initDataTable();
	}

	/**
	 * Called when the wizard has finished.
	 * <p> 
	 * This method gives you the posibility to create the needed objects.<br>
	 * Overwrite this method to create your needed objects.
	 * 
	 * @throws Throwable if something goes wrong
	 * @see #startWizard
	 */
	public void finishWizard() throws Throwable
	{
		super.finishWizard();

		// The task is queued, not run here; it calls processModifyDataObjects on the page when the
		// generator executes.
		addTask(new Task("Modify Data Objects", dataPage, "processModifyDataObjects"));
	}
}
