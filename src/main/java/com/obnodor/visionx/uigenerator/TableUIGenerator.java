/*
 * Builds a table view that, when a form with components exists, becomes a split morph panel: the
 * navigation table is the overview and the generated form is the detail, oriented by the option
 * page. The first generate opens a remote data book through a sub-connection and fills a
 * work-screen loaded by the designer. The second uses the base class's master data book and
 * data-source work-screen and passes hints to generateForm. Both paths fall back to the table
 * alone when the form is null or empty.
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
 * The <code>TableUIGenerator</code> generates the Table view.
 *
 * @see com.obnodor.apps.components.MorphPanel
 * @see com.obnodor.apps.components.NavigationTable
 */
public class TableUIGenerator extends AbstractUIGenerator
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
	 * Creates a new instance of <code>TableUIGenerator</code>.
	 * 
	 * @param wizard the parent wizard
	 * @throws Exception if an error occurs
	 */
    public TableUIGenerator(Wizard wizard) throws Exception
    {
        super(wizard);

        // Created once and shared by both generate methods, which read the column count, detail
        // enclosure, table grouping and split orientation from it.
        layoutOptionPage = new WorkScreenLayoutOptionPage(wizard, true, false, false, false);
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
		// The source is opened before the data book that uses it.
		dataS.open();
		
		RemoteDataBook rdBookInfo = new RemoteDataBook();
		rdBookInfo.setDataSource(dataS);

		rdBookInfo.setName(dataBookName);
		// The name set just above selects the remote data book that is opened.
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
				layoutOptionPage.getFormColumnCount(), true, false,
				layoutOptionPage.getDetailTablesEnclosed(),
				layoutOptionPage.isGroupTables());

		// create ever required table
        NavigationTable compNavTable = new NavigationTable();
        compNavTable.setDataBook(rdBookInfo);
        compNavTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
        
        // many columns: no automatic resizing
        if( rdBookInfo.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
        {
    		// The column count comes from the table control's column view: with 4 columns
    		// auto-resize is turned off, while with 3 it stays on.
    		compNavTable.setAutoResize(false);
    	}
        
        // The split view needs a form with at least one component; a null or empty form leads to
        // the table-only branch.
        if (form != null && form.getComponentCount() > 0)
        {
			UIPanel panel = new UIPanel();
			panel.setLayout(new UIBorderLayout());
			// The table is centred in a border-layout panel so that it fills the overview half.
			panel.add(compNavTable, "Center");
			
			MorphPanel morphPanel =  new MorphPanel();
			morphPanel.setDisplayMode(DisplayMode.Split);
			morphPanel.setTabHeaderVisible(false);
			// The button panel is shown in this split layout.
			morphPanel.setButtonPanelVisible(true);
			// An orientation of 0 gives top-bottom; every other value gives left-right.
			if (0 == layoutOptionPage.getSplitOrientation())
			{
				morphPanel.setOrientation(MorphPanel.SPLIT_TOP_BOTTOM);
			}
	        else
	        {
	        	morphPanel.setOrientation(MorphPanel.SPLIT_LEFT_RIGHT);
	        }

			// The table panel is added first as the overview, and the form second as the detail.
			morphPanel.add(panel, overviewText);
			morphPanel.add(form, detailText);

			workScreen.add(morphPanel, "Center");
			// Saving the morph panel covers the table panel and the form inside it.
			designer.saveComponentChanges(morphPanel);
		}
		else
		{
			// The table alone fills the screen centre when there is no usable form.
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
		// No sub-connection here; the screen and the master data book come from the base class.
		DataSourceWorkScreen screen = getDataSourceWorkScreen();
		
		UIDesigner designer = getDesigner();
		
		IDataBook dataBook = getMasterDataBook();

		// texts for the overview and detail pages
        String overviewText = getOverviewText(dataBook);
        String detailText = getDetailText(dataBook);
        
		// create form
		UIPanel form = generateForm(detailText, dataBook, layoutOptionPage.getFormColumnCount(), 
			true, false, layoutOptionPage.getDetailTablesEnclosed(),
			layoutOptionPage.isGroupTables(), pHints);
				
		// create ever required table
        NavigationTable compNavTable = new NavigationTable();
        compNavTable.setDataBook(dataBook);
        compNavTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);

        // many columns: no automatic resizing
        if( dataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
        {
    		// With more than 3 columns, auto-resize is turned off.
    		compNavTable.setAutoResize(false);
    	}

        // Same rule as the first generate: the form must be non-null and non-empty to get the
        // split view.
        if (form != null && form.getComponentCount() > 0)
        {
			UIPanel panel = new UIPanel();
			panel.setLayout(new UIBorderLayout());
			panel.add(compNavTable, "Center");
			
			MorphPanel morphPanel =  new MorphPanel();
			morphPanel.setDisplayMode(DisplayMode.Split);
			morphPanel.setTabHeaderVisible(false);
			morphPanel.setButtonPanelVisible(true);
			// 0 gives top-bottom, anything else left-right.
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
			// Saving the morph panel covers the whole nested tree.
			designer.saveComponentChanges(morphPanel);
		}
		else
		{
			// This is the fallback for a null form or a form without components.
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
