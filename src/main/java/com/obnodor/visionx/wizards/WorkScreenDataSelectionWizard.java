package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPage;
import com.obnodor.visionx.wizards.workscreen.WorkScreenSpreadsheetDataPage;

import jvx.rad.genui.UIImage;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;

/**
 * The <code>WorkScreenDataSelectionWizard</code> helps to select the data source for a workscreen 
 * application.
 */
public class WorkScreenDataSelectionWizard extends Wizard
{
	/** The decision wizard page. */
	private DecisionWizardPage decisionPage = new DecisionWizardPage(this);

	/** The spreadsheet wizard. */
	private SpreadsheetWizard spreadsheetWizard;
	
	/** The database selection wizard. */
	private WorkScreenDatabaseSelectionWizard databaseWizard;
	
	/** The wizard page to edit new data objects. */
	private WorkScreenDataPage dataPage = new WorkScreenDataPage(this);
	
	/** The wizard page to edit spreadsheet data objects. */
	private WorkScreenSpreadsheetDataPage spreadsheetDataPage = new WorkScreenSpreadsheetDataPage(this);
	
	/**
	 * Creates an instance of <code>WorkScreenDataSelectionWizard</code>.
	 * 
	 * @param pWizardManager the wizard manager to use.
	 * @throws Throwable if something goes wrong
	 */
	public WorkScreenDataSelectionWizard(WizardManager pWizardManager) throws Throwable
	{
		super(pWizardManager);

		setTitle("Datasource");
		setDescription("This wizard helps you to select a datasource.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/datasource.png"));

		// The spreadsheet and database wizards are created up front because each decision entry
		// needs its follow-up wizard instance.
		spreadsheetWizard = new SpreadsheetWizard(pWizardManager);
		
		DecisionEntry spreadsheetEntry = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/spreadsheet.png"), "<html>Take data from a <b>Spreadsheet</b></html>", spreadsheetWizard, spreadsheetDataPage);
		
        databaseWizard = new WorkScreenDatabaseSelectionWizard(pWizardManager);
		
		DecisionEntry databaseEntry = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/existingdata.png"), "<html>Use <b>existing</b> data from <b>database tables</b></html>", databaseWizard, dataPage);
        
		// This entry has no follow-up wizard, so choosing it leads straight to the data page;
		// finishWizard relies on getNextWizard returning null here.
		DecisionEntry newDataEntry = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/newdata.png"), "<html><b>Define</b> the <b>information</b> you want to manage</html>", null, dataPage);

		decisionPage.setName("Select Data Source");
		decisionPage.setDescription("Choose one of the following data sources for your application screen.");
		// Entry order fixes the indices used elsewhere: 0 is spreadsheet, 1 is database, 2 is new
		// data.
		decisionPage.addDecisionEntry(spreadsheetEntry);
		decisionPage.addDecisionEntry(databaseEntry);
		decisionPage.addDecisionEntry(newDataEntry);
		// doSetDataSource runs on every selection change.
		decisionPage.eventSelectionChanged().addListener(this, "doSetDataSource");
		addWizardPage(decisionPage);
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

		// Index 2, the new data entry, is the default choice.
		decisionPage.setSelectedIndex(2);
		
		dataPage.initDataTable();
		spreadsheetDataPage.initDataTable();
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

		Wizard wizard = decisionPage.getNextWizard();
		
		// Index 0 is the spreadsheet entry, whose next wizard is never null, so no null check is
		// made here.
		if (decisionPage.getSelectedIndex() == 0)
		{
	    	addTask(new Task("Create Data objects", spreadsheetDataPage, "processCreateDataObjects"));
	    	
			wizard.finishWizard();
		}
		else
		{
			if (wizard != null)
			{
				wizard.finishWizard();
			}
			
	    	// The database and new data entries both end on dataPage, so both create data objects
	    	// through the same page.
	    	addTask(new Task("Create Data objects", dataPage, "processCreateDataObjects"));
		}
    
    	// The database wizard is released on every finish, even when the spreadsheet or new data
    	// entry was chosen.
    	databaseWizard.cancelWizard();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancelWizard() throws Throwable
	{
		// Only the database wizard is released on cancel; super.cancelWizard() is not called.
		databaseWizard.cancelWizard();
	}
	
	/**
	 * Sets the datasource into the dataSources databook.
	 * 
	 * @throws Exception if selecting the data source fails
	 */
	public void doSetDataSource() throws Exception
	{	
		// Only for the spreadsheet entry the selected data source must have SECURITYMANAGER set to
		// "Y"; if the current row does not, the first matching row is selected. If none matches,
		// the selection stays unchanged.
		if (decisionPage.getSelectedIndex() == 0)
		{
			IDataBook dataBook = getDataBook("dataSources");
			
			if (!"Y".equals(dataBook.getValueAsString("SECURITYMANAGER")))
			{
				//Search for a valid entry
				int row = dataBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
				
				if (row >= 0)
				{
					dataBook.setSelectedRow(row);
				}
			}			
		}
	}
	
	/**
	 * If set to <code>true</code> no remote databook will be used, good for offline mode.
	 * 
	 * @param pDontCreateRemoteDataBook <code>true</code> no remote databook will be used, <code>false</code> otherwise.
	 */
    public void setDontCreateRemoteDataBook(boolean pDontCreateRemoteDataBook)
	{
    	dataPage.setDontCreateRemoteDataBook(pDontCreateRemoteDataBook);
    	spreadsheetDataPage.setDontCreateRemoteDataBook(pDontCreateRemoteDataBook);
	}
}
