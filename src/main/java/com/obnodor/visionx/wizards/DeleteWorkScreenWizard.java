package com.obnodor.visionx.wizards;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.workscreen.DeleteWorkScreenPage;

import jvx.rad.genui.UIImage;

/**
 * A <code>DeleteWorkScreenWizard</code> helps to delete an existing work screen.
 */
public class DeleteWorkScreenWizard extends Wizard
{
	/** the delete work screen page. */
	protected DeleteWorkScreenPage deletePage;
	
	/**
	 * Create a <code>DeleteWorkScreenWizard</code> for the given wizard manager.
	 * 
	 * @param wizardManager wizard manager
	 */
	public DeleteWorkScreenWizard(WizardManager wizardManager) throws Exception
	{
		super(wizardManager);
		
		setTitle("Delete application screen");
		setDescription("This wizard helps you to delete an existing application screen.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/screen_delete.png"));
		
		deletePage = new DeleteWorkScreenPage(this);
		
		addWizardPage(deletePage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		deletePage.init();
	}

	/**
	 * {@inheritDoc}
	 */
	public void finishWizard() throws Throwable
	{
		super.finishWizard();

		// The two checks are independent, so tables and the screen may both be deleted, in that
		// order.
		if (deletePage.isDeleteDatabaseObjects())
		{
			addTask(new Task("Delete Database Tables", deletePage, "processDeleteDatabaseObjects"));							
		}
			
		if (deletePage.isDeleteWorkScreen())
		{
			addTask(new Task("Delete Application Screen", deletePage, "processDeleteWorkScreen"));	
			
			// Wizardoption to suppress update menu
			
			if (getWizardData(DataConstants.IGNORE_MENU_UPDATE) != Boolean.TRUE)
			{
				EmbeddedApplication app = getWizardManager().getVisionX().getCurrentApplication(); 
				
				// Without a current application, or if it is not ProjX, no menu update is queued.
				if (app != null && app.getApplication() instanceof ProjX)
				{
					// the menu is only updated for ProjX applications
					addPostTask(new Task("Update menu", this, "processUpdateMenu"));
				}
			}
		}
	
	}
	
	/**
	 * Updates the menu of the current application.
	 * 
	 * @throws Exception if the menu update fails.
	 */
	public void processUpdateMenu() throws Exception
	{
		WizardUtil.updateMenu(getWizardManager());
	}

}
