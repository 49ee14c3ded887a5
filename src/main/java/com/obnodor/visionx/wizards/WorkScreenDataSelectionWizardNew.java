package com.obnodor.visionx.wizards;

import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPageNew;
import com.obnodor.visionx.wizards.workscreen.WorkScreenSpreadsheetDataPage;

import java.util.List;

import jvx.rad.genui.UIImage;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;

/**
 * The <code>WorkScreenDataSelectionWizardNew</code> helps to select the data source for a workscreen 
 * application.
 */
public class WorkScreenDataSelectionWizardNew extends Wizard
{
	/** The decision wizard page. */
	private DecisionWizardPage decisionPage = new DecisionWizardPage(this);

	/** The spreadsheet wizard. */
	private SpreadsheetWizard spreadsheetWizard;
	
	/** The database selection wizard. */
	private WorkScreenDatabaseSelectionWizard databaseWizard;
	
	/** The wizard page to edit new data objects. */
	private WorkScreenDataPageNew dataPage = new WorkScreenDataPageNew(this);
	
	/** The wizard page to edit spreadsheet data objects. */
	private WorkScreenSpreadsheetDataPage spreadsheetDataPage = new WorkScreenSpreadsheetDataPage(this);
	
	/**
	 * Creates an instance of <code>WorkScreenDataSelectionWizardNew</code>.
	 * 
	 * @param pWizardManager the wizard manager to use.
	 * @throws Throwable if something goes wrong
	 */
	public WorkScreenDataSelectionWizardNew(WizardManager pWizardManager) throws Throwable
	{
		super(pWizardManager);

		setTitle("Datasource");
		setDescription("This wizard helps you to select a datasource.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/datasource.png"));

		// Empty
		DecisionEntry newDataEntry = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/newdata.png"), "<html>Create <b>new</b> database <b>table(s)</b></html>", null, dataPage);
		
		// Existing
        databaseWizard = new WorkScreenDatabaseSelectionWizard(pWizardManager);
		DecisionEntry databaseEntry = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/existingdata.png"), "<html>Use <b>existing</b> database <b>table(s)</b></html>", databaseWizard, dataPage);

		//Spreadsheet
		spreadsheetWizard = new SpreadsheetWizard(pWizardManager);
		DecisionEntry spreadsheetEntry = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/spreadsheet.png"), "<html>Import a <b>Spreadsheet</b></html>", spreadsheetWizard, spreadsheetDataPage);
		
		// Add all to decesion page
		decisionPage.setName("Select Data Source");
		decisionPage.setDescription("Choose one of the following data sources for your application screen.");
		
		// Entry order fixes the indices: 0 new tables, 1 existing tables, 2 spreadsheet, and from
		// 3 on entries from screengenerator.xml.
		decisionPage.addDecisionEntry(newDataEntry);
		decisionPage.addDecisionEntry(databaseEntry);
		decisionPage.addDecisionEntry(spreadsheetEntry);
        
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
	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// Entries from index 3 on are rebuilt on each start, so a restarted wizard never lists
		// configured generators twice.
		addScreenGeneratorEntries();
		
		String sDataWizardID = (String)getWizardData("SCREEN_DATAWIZARD");
		
		// An empty ID or "default" selects the new tables entry.
		if (StringUtil.isEmpty(sDataWizardID) || sDataWizardID.equalsIgnoreCase("default"))
		{
			decisionPage.setSelectedIndex(0);			
		}
		else
		{
			sDataWizardID = sDataWizardID.toLowerCase();
			
			//Find the suitable set entry
			for (DecisionEntry entry : decisionPage.getDecisionEntries())
			{
				// The ID is matched case-insensitively as a substring, first against the image
				// name, then against the entry text; the first matching entry wins. For example
				// "spreadsheet" matches the spreadsheet.png image.
				if (entry.getImage().getImageName() != null && entry.getImage().getImageName().toLowerCase().contains(sDataWizardID))
				{
					decisionPage.selectDecisionEntry(entry);

					// Builds the pages that follow the chosen entry so they exist before they are
					// used.
					getWizardFrame().getAllWizardPages(this);
					
					if (entry.getNextWizard() == databaseWizard)
					{
						// For the database entry the data source page is finished at once, so the
						// user starts past database selection.
						databaseWizard.getWizardPages()[0].finishPage();
					}
					
					break;
				}
				else if (entry.getText() != null && entry.getText().toLowerCase().contains(sDataWizardID))
				{
					decisionPage.selectDecisionEntry(entry);

					//Populate the following pages
					getWizardFrame().getAllWizardPages(this);
					
					if (entry.getNextWizard() == databaseWizard)
					{
						databaseWizard.getWizardPages()[0].finishPage();
					}
					break;
				}
			}
		}
		
		// The data tables are set up after the entry is preselected.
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
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();

		Wizard wizard = decisionPage.getNextWizard();
		
		// Index 2 is the spreadsheet entry, whose next wizard is never null.
		if (decisionPage.getSelectedIndex() == 2)
		{
	    	addTask(new Task("Create Data objects", spreadsheetDataPage, "processModifyDataObjects"));
	    	
			wizard.finishWizard();
		}
		else
		{
			if (wizard != null)
			{
				wizard.finishWizard();
			}
			
			// Configured generator entries at index 3 and above get no data object task; their own
			// wizard finishes them.
			if (decisionPage.getSelectedIndex() < 3)
			{
		    	addTask(new Task("Create Data objects", dataPage, "processModifyDataObjects"));
			}
		}
    
    	// Keeps the data control tab open in the designer after the wizard closes.
    	getWizardManager().getDesigner().keepDataControlTab();

    	databaseWizard.cancelWizard();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancelWizard() throws Throwable
	{
		databaseWizard.cancelWizard();
	}
	
	/**
	 * Removes previously added extra entries and adds the data source wizards configured in screengenerator.xml.
	 */
	private void addScreenGeneratorEntries()
	{
		DecisionEntry[] entries = decisionPage.getDecisionEntries();
		// Only entries after the three built-in ones are removed.
		for (int i = 3; i < entries.length; i++)
		{
			decisionPage.removeDecisionEntry(entries[i]);
		}
		
		XmlNode root = getWizardManager().getDesigner().loadXml("/com/obnodor/visionx/wizards/workscreen/screengenerator.xml");
		if (root != null)
		{
			List<XmlNode> generators = root.getNodes("/generator/datasource/entry");
			if (generators != null)
			{
				WizardManager manager = getWizardManager();
				
				for (XmlNode generator : generators)
				{
					try
					{
						// Each configured class must be a Wizard with a public constructor taking
						// a WizardManager, and is loaded through the application class loader.
						Wizard wizard = (Wizard)Class.forName(generator.getNodeValue("/class"), true, manager.getApplicationClassLoader()).getConstructor(WizardManager.class).newInstance(manager);
						DecisionEntry entry = new DecisionEntry(UIImage.getImage(generator.getNodeValue("/image")), generator.getNodeValue("/text"), wizard);  
						decisionPage.addDecisionEntry(entry);
					}
					catch (Throwable th)
					{
						// A class that fails to load or construct is logged and skipped, so the
						// other entries are still added.
						LoggerFactory.getInstance(NewWorkScreenWizard.class).error(th);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the datasource into the dataSources databook.
	 * 
	 * @throws Exception if selecting the data source fails
	 */
	public void doSetDataSource() throws Exception
	{	
		// Only for the spreadsheet entry at index 2, the selected data source must have
		// SECURITYMANAGER set to "Y"; otherwise the first matching row is selected, if there is
		// one.
		if (decisionPage.getSelectedIndex() == 2)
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
    	// Only the spreadsheet page takes this flag in this wizard.
    	spreadsheetDataPage.setDontCreateRemoteDataBook(pDontCreateRemoteDataBook);
	}

	/**
	 * If set to <code>true</code> the visible flag combobox is shown.
	 * 
	 * @param showVisibleFlagForEditors <code>true</code> to show the visible combobox, <code>false</code> to not show it, normal behavior
	 */
	public void setShowVisibleFlagForEditors(boolean showVisibleFlagForEditors)
	{
		dataPage.setShowVisibleFlagForEditors(showVisibleFlagForEditors);
	}
	
	/**
	 * Gets the data page.
	 *
	 * @return the data page
	 */
	protected WorkScreenDataPageNew getDataPage()
	{
		return dataPage;
	}
}
