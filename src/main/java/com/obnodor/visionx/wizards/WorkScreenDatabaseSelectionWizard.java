package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.datasource.WorkScreenDataSourcePage;

import jvx.rad.genui.UIImage;

/**
 * The <code>WorkScreenDatabaseSelectionWizard</code> helps to choose the database for a workscreen 
 * application.
 */
public class WorkScreenDatabaseSelectionWizard extends Wizard
{
	/** The wizard page to select the data source. */
	private WorkScreenDataSourcePage dataSourcePage;
	
	/**
	 * Creates an instance of <code>WorkScreenDatabaseSelectionWizard</code>.
	 * 
	 * @param pWizardManager the wizard manager to use.
	 * @throws Exception if something goes wrong
	 */
	public WorkScreenDatabaseSelectionWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		
		setTitle("Database");
		setDescription("This wizard helps you to choose the database.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/datasource.png"));
    	
		dataSourcePage = new WorkScreenDataSourcePage(this);
    	addWizardPage(dataSourcePage);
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
		
		// The data source page is set up on each start, not in the constructor.
		dataSourcePage.initDataSource();
	}
	
    /**
     * Called when the wizard has finished.
	 * <p>
	 * This adds some tasks to the current generator.
     * 
     * @throws Throwable if something goes wrong
     * @see #startWizard
     */
	public void finishWizard() throws Throwable
	{
		super.finishWizard();

		// The page is released before the task is queued; the task still calls
		// processCreateDataSource on that page later.
		dataSourcePage.release();
		addTask(new Task("Connect Database Source", dataSourcePage, "processCreateDataSource"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancelWizard() throws Throwable
	{
		// Cancel only releases the page; super.cancelWizard() is not called.
		dataSourcePage.release();
	}
}
