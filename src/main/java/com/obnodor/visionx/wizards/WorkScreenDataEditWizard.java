package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPage;

import jvx.rad.genui.UIImage;

/**
 * This wizard helps you to edit the table data.
 * 
 * @see     WorkScreenDataPage
 */
public class WorkScreenDataEditWizard extends Wizard
{
	
	//*****************************************************************************************
	// *** Class member(s)
	//*****************************************************************************************
	
	/** the data page. */
	private WorkScreenDataPage dataPage;

	//*****************************************************************************************
	// *** Constructor(s)
	//*****************************************************************************************

	/**
	 * Constructor for a new <code>WorkScreenDataEditWizard</code> instance.
	 *  
	 * @param wizardManager the wizard manager
	 * @throws Throwable if something happens
	 */	
	public WorkScreenDataEditWizard(WizardManager wizardManager) throws Throwable
	{
		super(wizardManager);
		
		// The page is created before the page setup below and added last.
		dataPage = new WorkScreenDataPage(this);

		setTitle("Edit table");
		setDescription("This wizard helps you to edit the table.");		
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/table_edit.png"));
		
		addWizardPage(dataPage);
	}

	//*****************************************************************************************
	// *** Method overrides
	//*****************************************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startWizard() throws Throwable 
	{
		super.startWizard();
		
		// The table is loaded only after the base start, which the page may rely on.
		dataPage.initDataTable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishWizard() throws Throwable 
	{
		super.finishWizard();
		// The save runs later as a task calling processModifyDataObjects on the page, after the
		// base finish steps.
		addTask(new Task("Modify Data Objects", dataPage, "processModifyDataObjects"));
	}

}
