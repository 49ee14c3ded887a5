/*
 * Deletes or removes an existing application through two pages: one that collects the deletion
 * choices and one that shows datasource information. Starting the wizard initializes both pages
 * after the base start. Finishing turns the delete page's choices into queued tasks, each naming a
 * process method of that page.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.app.DeleteApplicationPage;
import com.obnodor.visionx.wizards.datasource.DataSourceInfoPage;

import jvx.rad.genui.UIImage;

/**
 * A <code>DeleteApplicationWizard</code> helps to delete an existing application.
 */
public class DeleteApplicationWizard extends Wizard
{
	/** the delete application page. */
	private DeleteApplicationPage deleteApplicationPage;
	/** the datasource info page. */
	private DataSourceInfoPage dataSourceInfoPage;

	/**
	 * Create a <code>DeleteApplicationWizard</code> for the given wizard manager.
	 * 
	 * @param wizardManager wizard manager
	 */
	public DeleteApplicationWizard(WizardManager wizardManager) throws Exception
	{
		super(wizardManager);
		
		setTitle("Delete Application");
		setDescription("This wizard helps you to delete an existing Application.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/applicatino_delete.png"));
		
		deleteApplicationPage = new DeleteApplicationPage(this);
		dataSourceInfoPage = new DataSourceInfoPage(this);
		
		// The delete page is added before the datasource info page.
		addWizardPage(deleteApplicationPage);
		addWizardPage(dataSourceInfoPage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// Both pages are initialized on every start rather than once in the constructor.
		deleteApplicationPage.init();
		dataSourceInfoPage.init();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void finishWizard() throws Throwable
	{
		super.finishWizard();

		// Only-remove takes priority and queues a single task, ignoring the database flags.
		// Otherwise deleting the database user wins over deleting objects, so at most one of the
		// two is queued, and the application deletion is always queued after it. For example, with
		// both database flags set the tasks are "Delete Database User" then "Delete Application".
		if (deleteApplicationPage.isOnlyRemove())
		{
			addTask(new Task("Remove application", deleteApplicationPage, "processRemoveApplication"));
		}
		else
		{
			if (deleteApplicationPage.isDeleteDatabase())
			{
				addTask(new Task("Delete Database User", deleteApplicationPage, "processDeleteDatabase"));							
			}
			else if (deleteApplicationPage.isDeleteObjects())
			{
				addTask(new Task("Delete Database Objects", deleteApplicationPage, "processDeleteObjects"));							
			}
			addTask(new Task("Delete Application", deleteApplicationPage, "processDeleteApplication"));		
		}	
	}
}
