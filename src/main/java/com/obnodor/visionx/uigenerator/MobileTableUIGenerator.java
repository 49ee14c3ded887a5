/*
 * Builds a mobile work-screen from a data book, with a navigation table as the overview page and a
 * generated form as the detail page, both held in one morph panel that shows pages inline and
 * switches between them on a single click. The first generate opens a remote data book through a
 * sub-connection to the life-cycle object and fills a work-screen that the designer loads. The
 * second uses the master data book and data-source work-screen from the base class, and passes
 * hints to form generation. When the form has no components, only the table is placed on the
 * screen, with a search panel in front of it in the second path. The option page made in the
 * constructor gives both paths the form column count and whether detail tables are enclosed.
 */
package com.obnodor.visionx.uigenerator;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.web.DeleteButton;
import com.obnodor.apps.components.web.InsertButton;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.uigenerator.options.MobileWorkScreenLayoutOptionPage;
import com.obnodor.visionx.wizard.Wizard;

import java.util.Map;

import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.Style;

/**
 * The <code>MobileTableUIGenerator</code> generates the Mobile UI.
 *
 * @see com.obnodor.apps.components.MorphPanel
 * @see com.obnodor.apps.components.NavigationTable
 */
public class MobileTableUIGenerator extends AbstractWebUIGenerator
{
    
    //****************************************************************
    // Instance members
    //****************************************************************

	/** The layout option page. */
    private MobileWorkScreenLayoutOptionPage layoutOptionPage;
    
    //****************************************************************
    // Constructors
    //****************************************************************

	/**
	 * Creates a new instance of <code>MobileTableUIGenerator</code>.
	 * 
	 * @param wizard the parent wizard
	 * @throws Exception if an error occurs
	 */
    public MobileTableUIGenerator(Wizard wizard) throws Exception
    {
        super(wizard);

        // Created once and shared by both generate methods and getLayoutOptionWizardPage, so the
        // values set on this page in the wizard are the ones form generation reads later.
        layoutOptionPage = new MobileWorkScreenLayoutOptionPage(wizard, false, false, false);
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

		// The designer loads the target screen and also saves the finished components at the end
		// of each branch.
		UIDesigner designer = getDesigner();

		// load designer's work-screen
        RemoteWorkScreen workScreen = designer.loadWorkScreen(null, getWorkScreenClassName(), scModel, null);
		
		// create the required instances
		RemoteDataSource dataS = new RemoteDataSource(scModel);
		// The data source is opened before the data book that is bound to it is opened.
		dataS.open();
		
		RemoteDataBook rdBookInfo = new RemoteDataBook();
		rdBookInfo.setDataSource(dataS);

		// The name must be set before open, because it selects which remote data book of the
		// life-cycle object is opened.
		rdBookInfo.setName(dataBookName);
		rdBookInfo.open();

        // Set label etc. on master data book
        setLabelOnMasterDataBook(memDataBook, rdBookInfo);
        
        // texts for the overview and detail pages
        String overviewText = getOverviewText(rdBookInfo);
        // These two texts become the titles of the overview page and the detail page when they are
        // added to the morph panel.
        String detailText = getDetailText(rdBookInfo);

		// This panel is configured even when there turns out to be no form, but it is only added
		// to the screen in the form branch.
		MorphPanel morphPanel =  new MorphPanel();
		morphPanel.setTabHeaderVisible(false);
		morphPanel.setButtonPanelVisible(false);
		morphPanel.setDisplayMode(DisplayMode.Inline);
		morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
		
        NavigationTable compNavTable = new NavigationTable();
        compNavTable.setDataBook(rdBookInfo);
        // Caps the table at the designer's shared maximum table size.
        compNavTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
        
        // many columns: no automatic resizing
        if( rdBookInfo.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
        {
    		// The column count comes from the table control's column view: with 4 columns
    		// auto-resize is turned off, while with 3 it stays on.
    		compNavTable.setAutoResize(false);
    	}
        
        // generate form
        UIPanel form = generateForm(memDataBook, rdBookInfo, dataSource, dataRowDefinition,
				dataRowDefinitionClassPath, dataBookName,
				layoutOptionPage.getFormColumnCount(), true, true,
				layoutOptionPage.getDetailTablesEnclosed(), true);

		// is there a form? set specific options for mobile apps
		if (form != null && form.getComponentCount() > 0)
		{
			// This branch runs only when the form is non-null and has at least one component, so
			// an empty form falls through to the table-only layout below.
			form.getLayout().setMargins(new UIInsets(5, 5, 5, 5));
			
	        // create the filter editor
	        FilterEditor compFilterEditor = new FilterEditor();
	        // The filter editor works on the table's data book, which is rdBookInfo. The table's
	        // own toolbar is hidden because insert and delete buttons go into the search panel
	        // instead.
	        compFilterEditor.setDataRow(compNavTable.getDataBook());
	        // Minimum width of 240 with no minimum height.
	        compFilterEditor.setMinimumSize(240, 0);
			compNavTable.setToolBarVisible(false);

			// create search label
			UILabel compSearchLabel =  new UILabel(translate("Search"));
			
			// create insert button
			InsertButton compInsertButton = new InsertButton();
			compInsertButton.setText(translate("Insert"));
			// The icons are looked up by name from the FontAwesome image set.
			compInsertButton.setImage(UIImage.getImage("FontAwesome.plus"));
			compInsertButton.setDataBook(rdBookInfo);

			// create delete button
			DeleteButton compDeleteButton = new DeleteButton();
			compDeleteButton.setText(translate("Delete"));
			compDeleteButton.setImage(UIImage.getImage("FontAwesome.times"));
			compDeleteButton.setDataBook(rdBookInfo);
			
			// layout the searchPanel
			final UIFormLayout layoutSearch = new UIFormLayout();
			layoutSearch.setMargins(5, 0, 5, 0);

			final UIPanel panelSearch = new UIPanel();
			
			layoutSearch.setHorizontalGap(10);
			
			panelSearch.setLayout(layoutSearch);

    		panelSearch.add(compSearchLabel, layoutSearch.getConstraints(0, 0));
    		// In the form layout, negative indices count from the right edge: -1 is the last
    		// column and -2 the one before it. The editor spans from column 1 to -3, which leaves
    		// -2 for Insert and -1 for Delete, so Delete is the rightmost button.
    		panelSearch.add(compFilterEditor, layoutSearch.getConstraints(1, 0, -3, 0));
    		
    		panelSearch.add(compDeleteButton, layoutSearch.getConstraints(-1, 0));
    		panelSearch.add(compInsertButton, layoutSearch.getConstraints(-2, 0));

			UIPanel panelOverview = new UIPanel();
			
			UIFormLayout layoutOverview = new UIFormLayout();
			layoutOverview.setMargins(new UIInsets(5,5,5,5));
	        panelOverview.setLayout(layoutOverview);
	        
	        // The search row spans every column in row 0. The table spans every column and runs
	        // from row 1 to the last row, so it takes the remaining space.
	        panelOverview.add(panelSearch, layoutOverview.getConstraints(0, 0, -1, 0));
	        panelOverview.add(compNavTable, layoutOverview.getConstraints(0, 1, -1, -1));
	        		
			// The order of adding matters: the overview is added first and becomes the first page,
			// and the form becomes the second.
			morphPanel.add(panelOverview, overviewText);
			morphPanel.add(form, detailText);

			workScreen.add(morphPanel, "Center");
			// Saving the morph panel covers the whole tree built above.
			designer.saveComponentChanges(morphPanel);
		}
		else
		{
			// In the table-only fallback the table keeps its toolbar, because
			// setToolBarVisible(false) is called only in the form branch.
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
		// No sub-connection is opened here; the screen and the master data book come ready from
		// the base class.
		DataSourceWorkScreen screen = getDataSourceWorkScreen();
		
		UIDesigner designer = getDesigner();
		
		IDataBook dataBook = getMasterDataBook();
		
		// An initial-capital form of the data book name, passed on to generateSearch.
		String lvName = StringUtil.formatInitCap(dataBook.getName());

		// texts for the overview and detail pages
        String overviewText = getOverviewText(dataBook);
        String detailText = getDetailText(dataBook);
		
        // create ever required table
        NavigationTable compNavTable = new NavigationTable();
        compNavTable.setDataBook(dataBook);
        compNavTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
        // Unlike the first generate, the toolbar is hidden in both branches here.
        compNavTable.setToolBarVisible(false);

        // many columns: no automatic resizing
        if( dataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
        {
    		compNavTable.setAutoResize(false);
    	}
		
		// create form
        UIPanel form = generateForm(detailText, dataBook, 
			layoutOptionPage.getFormColumnCount(), true, 
			layoutOptionPage.getDetailTablesEnclosed(),
			layoutOptionPage.getLabelPosition(), pHints);

		// is there a form? set specific options for mobile apps
		if (form.getComponentCount() > 0)
		{
			// create the main panel
			MorphPanel morphPanel = new MorphPanel();
			// Gives the panel the fixed fieldName morphPanelMain. The panels and layouts below
			// derive their fieldName values from the page texts.
			morphPanel.putObject("fieldName", "morphPanelMain");
			morphPanel.setTabHeaderVisible(false);
			morphPanel.setButtonPanelVisible(false);
			morphPanel.setDisplayMode(DisplayMode.Inline);
			morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
			// Unlike the first generate, this path sets 5-pixel margins on the navigation panel
			// and the button panel.
			morphPanel.setNavigationPanelMargins(new UIInsets(5,5,5,5));
			morphPanel.setButtonPanelMargins(new UIInsets(5,5,5,5));
	        
			// create the search panel
			final UIPanel panelSearch = generateSearch(dataBook, lvName, morphPanel);

			// The search panel above receives the morph panel, whereas the fallback branch passes
			// null because no morph panel exists there.
			final UIBorderLayout layoutOverview = new UIBorderLayout();
			// Combines the prefix with the overview text, so the overview components (First) and
			// the detail components (Second) get distinct names for the same data book.
			layoutOverview.putObject("fieldName", StringUtil.convertToMethodName("layoutMainFirst", overviewText));
			layoutOverview.setMargins(new UIInsets(5,5,5,5));
			
			final UIPanel panelOverview = new UIPanel();
			panelOverview.putObject("fieldName", StringUtil.convertToMethodName("panelMainFirst", overviewText));
			panelOverview.setLayout(layoutOverview);
			// Search goes at the top and the table fills the rest of the overview page.
			panelOverview.add(panelSearch, "North");
			panelOverview.add(compNavTable, "Center");

			// layout the detail panel
			final UIBorderLayout layoutDetail = new UIBorderLayout();
			layoutDetail.putObject("fieldName", StringUtil.convertToMethodName("layoutMainSecond", detailText));
			layoutDetail.setMargins(new UIInsets(5,5,5,5));
			
			final UIPanel panelDetail = new UIPanel();
			panelDetail.putObject("fieldName", StringUtil.convertToMethodName("panelMainSecond", detailText));
			panelDetail.setLayout(layoutDetail);
			// This detail panel is built, named and added to the morph panel below as the detail
			// page.
			panelDetail.add(form, "Center");

			morphPanel.add(panelOverview, overviewText);
			morphPanel.add(panelDetail, detailText);

			// The nopadding style is set only in this branch; the fallback instead gives the
			// screen its own border layout with 5-pixel margins.
			screen.setStyle(new Style("nopadding"));
			screen.add(morphPanel, "Center");
			designer.saveComponentChanges(morphPanel);
		}
		else
		{
			final UIPanel panelSearch = generateSearch(dataBook, lvName, null);
			
			final UIBorderLayout layoutThis = new UIBorderLayout();
			layoutThis.putObject("fieldName", "layoutThis");
			layoutThis.setMargins(new UIInsets(5,5,5,5));

			screen.setLayout(layoutThis);
			screen.add(panelSearch, "North");
			// The search panel is saved without a backup first, and the table is then saved
			// through the normal saveComponentChanges.
			designer.saveComponentChangesWithoutBackup(panelSearch);
			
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
