/*
 * Builds a split master-detail work-screen in which a navigation table and a generated form share
 * one morph panel. The option page decides whether they are stacked top-bottom or placed
 * left-right. The first generate opens a remote data book through a sub-connection and fills a
 * work-screen loaded by the designer. The second uses the base class's master data book and
 * data-source work-screen and passes hints to form generation. Only a null form sends either path
 * to the table-only layout; a form with no components still gets the split view.
 */
package com.obnodor.visionx.uigenerator;

import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizards.workscreen.WorkScreenLayoutOptionPage;

import java.util.Map;

import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.remote.SubConnection;

/**
 * The <code>TableFormUIGenerator</code> generates the form and the table splitted in a master detail view.
 *
 * @see com.obnodor.apps.components.MorphPanel
 * @see com.obnodor.apps.components.NavigationTable
 */
public class TableFormUIGenerator extends AbstractUIGenerator
{
    
    //****************************************************************
    // Instance members
    //****************************************************************
	
	/** The layout option page. */
    private WorkScreenLayoutOptionPage layoutOptionPage;
    
    //****************************************************************
    // Constructors
    //****************************************************************
    
	/**
	 * Creates a new instance of <code>TableFormUIGenerator</code>.
	 * 
	 * @param wizard the parent wizard
	 * @throws Exception if an error occurs
	 */
    public TableFormUIGenerator(Wizard wizard) throws Exception
    {
        super(wizard);

        // Created once and read by both generate methods, which take the column count, detail
        // enclosure, table grouping and split orientation from it. The wizard gets the same
        // instance back from getLayoutOptionWizardPage.
        layoutOptionPage = new WorkScreenLayoutOptionPage(wizard, true, false, true, false);
    }
 
    //****************************************************************
    // Methods
    //****************************************************************
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public void generate(MemDataBook memDataBook, String dataSource, String dataRowDefinition,
			String dataRowDefinitionClassPath, String dataBookName) throws Throwable
	{
		// connect to the life-cycle object
		SubConnection scModel = createSubConnection(getLifeCycleObjectClassName());

		UIDesigner designer = getDesigner();

		// load designer's work-screen
        RemoteWorkScreen workScreen = designer.loadWorkScreen(null, getWorkScreenClassName(), scModel, null);

		// create the required instances
		RemoteDataSource dataS = new RemoteDataSource(scModel);
		// The source is opened before the data book bound to it.
		dataS.open();
		
		RemoteDataBook rdBookInfo = new RemoteDataBook();
		rdBookInfo.setDataSource(dataS);

		rdBookInfo.setName(dataBookName);
		// The name set just above selects which remote data book is opened.
		rdBookInfo.open();

		// Set label etc. on master data book
		setLabelOnMasterDataBook(memDataBook, rdBookInfo);

        // texts for the overview and detail pages
        String overviewText = getOverviewText(rdBookInfo);
        // These texts become the titles of the two morph panel pages.
        String detailText = getDetailText(rdBookInfo);

		// create form
		UIPanel form = generateForm(memDataBook, rdBookInfo, dataSource, dataRowDefinition,
				dataRowDefinitionClassPath, dataBookName,
				layoutOptionPage.getFormColumnCount(), false, true,
				layoutOptionPage.getDetailTablesEnclosed(),
				layoutOptionPage.isGroupTables());

		// create the table
		NavigationTable compNavTable = new NavigationTable();
		compNavTable.setDataBook(rdBookInfo);
        compNavTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
        
        // many columns: no automatic resizing
        if( rdBookInfo.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
        {
    		// The column count comes from the table control's column view: with 4 columns
    		// auto-resize is off, while with 3 it stays on.
    		compNavTable.setAutoResize(false);
    	}

        // This checks only for null, so a form that has no components still produces the split
        // layout.
        if (form != null)
        {
			UIPanel panel = new UIPanel();
			// The table sits in the centre of a border layout so that it fills the overview half.
			panel.setLayout(new UIBorderLayout());
			panel.add(compNavTable, "Center");
			
			MorphPanel morphPanel =  new MorphPanel();
			morphPanel.setDisplayMode(DisplayMode.Split);
			morphPanel.setTabHeaderVisible(false);
			// The button panel is shown in this split layout.
			morphPanel.setButtonPanelVisible(true);
			// An orientation of 0 stacks the parts top-bottom; any other value places them
			// left-right.
			if (0 == layoutOptionPage.getSplitOrientation())
			{
				morphPanel.setOrientation(MorphPanel.SPLIT_TOP_BOTTOM);
			}
	        else
	        {
	        	morphPanel.setOrientation(MorphPanel.SPLIT_LEFT_RIGHT);
	        }

	        // The table panel is added first, so it is the overview, and the form comes second as
	        // the detail.
	        morphPanel.add(panel, overviewText);
			morphPanel.add(form, detailText);

			workScreen.add(morphPanel, "Center");
			// Saving the morph panel covers the table panel and the form inside it.
			designer.saveComponentChanges(morphPanel);
		}
		else
		{
			// A null form means the table alone fills the screen centre.
			workScreen.add(compNavTable, "Center");
			designer.saveComponentChanges(compNavTable);
		}
    }
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    public void generate(Map<String, Object> pHints) throws Throwable
    {
		// No sub-connection is opened here; the screen and the data book come from the base class.
		DataSourceWorkScreen screen = getDataSourceWorkScreen();
		
		UIDesigner designer = getDesigner();
		
		IDataBook dataBook = getMasterDataBook();
		
		// texts for the overview and detail pages
        String overviewText = getOverviewText(dataBook);
        String detailText = getDetailText(dataBook);

		// create form
		UIPanel form = generateForm(detailText, dataBook, layoutOptionPage.getFormColumnCount(), 
			false, true, layoutOptionPage.getDetailTablesEnclosed(),
			layoutOptionPage.isGroupTables(), pHints);

		// create ever required table
        NavigationTable compNavTable = new NavigationTable();
        compNavTable.setDataBook(dataBook);
        compNavTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);

        // many columns: no automatic resizing
        if( dataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
        {
    		compNavTable.setAutoResize(false);
    	}

		// As in the first generate, only a null form leads to the table-only layout.
		if (form != null)
		{
			UIPanel panel = new UIPanel();
			panel.setLayout(new UIBorderLayout());
			panel.add(compNavTable, "Center");
			
			MorphPanel morphPanel =  new MorphPanel();
			morphPanel.setDisplayMode(DisplayMode.Split);
			morphPanel.setTabHeaderVisible(false);
			morphPanel.setButtonPanelVisible(true);
			// Same rule as above: 0 gives top-bottom, anything else left-right.
			if (0 == layoutOptionPage.getSplitOrientation())
			{
				morphPanel.setOrientation(MorphPanel.SPLIT_TOP_BOTTOM);
			}
	        else
	        {
	        	morphPanel.setOrientation(MorphPanel.SPLIT_LEFT_RIGHT);
	        }

	        morphPanel.add(panel, overviewText);
			morphPanel.add(form, detailText);
			
			screen.add(morphPanel, "Center");
			// Saving the morph panel covers everything nested in it.
			designer.saveComponentChanges(morphPanel);
		}
		else
		{
			// The table-only fallback is used when generateForm returned null.
			screen.add(compNavTable, "Center");
			designer.saveComponentChanges(compNavTable);
		}
    }
			
	/**
	 * {@inheritDoc}
	 */
    @Override
    public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable
    {
        // Returns the single page instance created in the constructor.
        return layoutOptionPage;
    }
    
}
