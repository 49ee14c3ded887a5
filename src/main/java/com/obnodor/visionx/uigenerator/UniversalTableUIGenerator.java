/*
 * Builds a designer work screen around a navigation table for one data book, and adds a form for
 * the selected row when one can be generated. The first generate overload loads the work screen
 * through a new sub connection and opens its own remote book on the view. The second reuses the
 * data source work screen and master book from the base class and adds a generated search panel.
 * Both overloads pick the layout from whether the generated form has components: a split
 * MorphPanel with table and form, or the table alone. Column count, enclosed detail tables and
 * label position are read from one option page, which is created in the constructor and also
 * handed to the wizard.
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
import com.obnodor.visionx.uigenerator.options.UniversalWorkScreenLayoutOptionPage;
import com.obnodor.visionx.wizard.Wizard;

import java.awt.BorderLayout;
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
 * The {@link UniversalTableUIGenerator} generates a table UI with a split {@link MorphPanel}
 * for the detail form.
 *
 * @see
 *     UniversalWorkScreenLayoutOptionPage
 */
public class UniversalTableUIGenerator extends AbstractWebUIGenerator
{
	
	/** The option page for the UI generator. */
	private UniversalWorkScreenLayoutOptionPage layoutOptionPage;
	
	/**
     * Creates a new instance of {@link UniversalTableUIGenerator}.
     * 
     * @param pDTWizard
     *            The wizard this page belongs to
     * 
     * @throws Exception
     *             If the generator can't be created
     */
    public UniversalTableUIGenerator(final Wizard pDTWizard) throws Exception
    {
      super(pDTWizard);
      
      // The same instance is returned by getLayoutOptionWizardPage, so the values the user enters
      // on that page are the ones both generate overloads read.
      layoutOptionPage = new UniversalWorkScreenLayoutOptionPage(pDTWizard, true, false, false);
    }
    
    /**
	 * {@inheritDoc}
	 */
	@Override
	public void generate(MemDataBook pMetaDataBook, String pApplication, String pScreen, 
			String pWorkScreen, String pView) throws Throwable
	{
		RemoteWorkScreen rws;
		RemoteDataSource dataSource;
		RemoteDataBook dataBook;
		NavigationTable navigationTable;
		SubConnection connection;
		String fieldName;
		String detailsFieldName;
		UIDesigner designer = getDesigner();		
		
		// One sub connection serves both the loaded work screen and the data source, so the book
		// is opened through the connection of the screen's life cycle object.
		connection = createSubConnection(getLifeCycleObjectClassName());
		rws = designer.loadWorkScreen(null, getWorkScreenClassName(), connection, null);
		
		dataSource = new RemoteDataSource(connection);
		// The data source is opened before the book uses it, and the book gets both its source and
		// its name (the view) before its own open call.
		dataSource.open();
		
		dataBook = new RemoteDataBook();
		dataBook.setDataSource(dataSource);
		dataBook.setName(pView);
		dataBook.open();
		
		setLabelOnMasterDataBook(pMetaDataBook, dataBook);
		
		// These two texts become the titles of the MorphPanel's two parts, the table side and the
		// form side.
		fieldName = getOverviewText(dataBook);
		detailsFieldName = getDetailText(dataBook);   
		       
        final MorphPanel morphPanel = new MorphPanel();
        
        morphPanel.setTabHeaderVisible(false);
        morphPanel.setButtonPanelVisible(true);
        morphPanel.setDisplayMode(DisplayMode.Split);
        morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
        
        navigationTable = new NavigationTable();
        navigationTable.setDataBook(dataBook);
        navigationTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
       
        // Auto-resize is turned off only when the table view has more than three columns: four
        // columns turn it off, three leave the table's default.
        if (dataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
        {
        	navigationTable.setAutoResize(false);
        }
        
        // The form's column count and the enclosed-detail-tables flag come from the option page. A
        // null or empty result takes the table-only branch below.
        UIPanel formPanel = generateForm(pMetaDataBook, dataBook, pApplication, pScreen, pWorkScreen, pView, 
        		layoutOptionPage.getFormColumnCount(), true, true, layoutOptionPage.getDetailTablesEnclosed(), true);
        
        if (formPanel != null && formPanel.getComponentCount() > 0)
        {
            formPanel.getLayout().setMargins(new UIInsets(5, 5, 5, 5));
            
            
            FilterEditor aFilterEditor = new FilterEditor();
            // The filter editor gets the same book that was set on the table, so it acts on the
            // rows the table shows.
            aFilterEditor.setDataRow(navigationTable.getDataBook());
            aFilterEditor.setMinimumSize(240, 0);
            
            // The toolbar is hidden only in this branch, where the Insert and Delete buttons added
            // below work on the same book. In the table-only branch the toolbar stays visible.
            navigationTable.setToolBarVisible(false);
            
	       	UILabel searchLabel = new UILabel(translate("Search"));
	       	
	       	InsertButton insertButton = new InsertButton();
	       	insertButton.setText(translate("Insert"));
	       	insertButton.setImage(UIImage.getImage("FontAwesome.plus"));
	       	insertButton.setDataBook(dataBook);
	       	
	       	DeleteButton deleteButton = new DeleteButton();
	       	deleteButton.setText(translate("Delete"));
	       	deleteButton.setImage(UIImage.getImage("FontAwesome.times"));
	       	deleteButton.setDataBook(dataBook);
	       	
	       	UIFormLayout buttonPanelLayout = new UIFormLayout();
	       	buttonPanelLayout.setMargins(5, 0, 5, 0);
	       	
	       	UIPanel buttonPanel = new UIPanel();
	       	buttonPanelLayout.setHorizontalGap(10);
	       	buttonPanel.setLayout(buttonPanelLayout);
	       	// Negative form-layout indices count from the right edge. The label sits in column 0
	       	// and the filter editor stretches from column 1 to the third anchor from the right.
	       	// Delete takes the last slot and Insert the one before it, so the row reads label,
	       	// filter, Insert, Delete.
	       	buttonPanel.add(searchLabel, buttonPanelLayout.getConstraints(0, 0));
	       	buttonPanel.add(aFilterEditor, buttonPanelLayout.getConstraints(1, 0, -3, 0));       	
	       	buttonPanel.add(deleteButton, buttonPanelLayout.getConstraints(-1, 0));
	       	buttonPanel.add(insertButton, buttonPanelLayout.getConstraints(-2, 0));
	       	
	       	UIPanel searchPanel = new UIPanel();         
	       	UIFormLayout searchPanelLayout = new UIFormLayout();
	       	searchPanelLayout.setMargins(new UIInsets(5, 5, 5, 5));
	       	searchPanel.setLayout(searchPanelLayout);
	       	// The button bar spans the full width of row 0. The table stretches to the right and
	       	// bottom edges of row 1, so it takes all the remaining space.
	       	searchPanel.add(buttonPanel, searchPanelLayout.getConstraints(0, 0, -1, 0));
	       	searchPanel.add(navigationTable, searchPanelLayout.getConstraints(0, 1, -1, -1));
            
            morphPanel.add(searchPanel, fieldName);
            morphPanel.add(formPanel, detailsFieldName);

            // Only the outermost component added to the screen is passed to saveComponentChanges;
            // the nested panels go in with it.
            rws.add(morphPanel, BorderLayout.CENTER);
            designer.saveComponentChanges(morphPanel);
        }
        else //no detail form present
        {
            rws.add(navigationTable, BorderLayout.CENTER);
            designer.saveComponentChanges(navigationTable);
        }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void generate(Map<String, Object> pEnclosedFormMap) throws Throwable
	{
		DataSourceWorkScreen dsWS;
		IDataBook masterDataBook;
		UIDesigner designer;	
		NavigationTable navigationTable;
		String fieldName;
		String masterName;
		String detailsFieldName;
		
		dsWS = getDataSourceWorkScreen();
		designer = getDesigner();
		
		masterDataBook = getMasterDataBook();
		// The book name in initial caps is used only as the title argument for generateSearch.
		masterName = StringUtil.formatInitCap(masterDataBook.getName());
		
		fieldName = getOverviewText(masterDataBook);
		detailsFieldName = getDetailText(masterDataBook);   
		
		navigationTable = new NavigationTable();
        navigationTable.setDataBook(masterDataBook);
        navigationTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
        // Unlike the first overload, this one hides the toolbar in both branches, because a search
        // panel is added either way.
        navigationTable.setToolBarVisible(false);
                   
        if (masterDataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
        {
        	navigationTable.setAutoResize(false);
        }
        
        // Here the detail text is passed as the form's name, together with the label position from
        // the option page and the map of enclosed forms.
        UIPanel formPanel = generateForm(detailsFieldName, masterDataBook, 
        		layoutOptionPage.getFormColumnCount(), true ,layoutOptionPage.getDetailTablesEnclosed(), layoutOptionPage.getLabelPosition(), pEnclosedFormMap);
        
        if (formPanel.getComponentCount() > 0)
        {
        	MorphPanel morphPanel = new MorphPanel();
        	// Each generated container gets a "fieldName" object. The two halves below build
        	// theirs with convertToMethodName from a fixed prefix plus the overview or detail
        	// text, so the table and form panels get different names.
        	morphPanel.putObject("fieldName", "morphPanelMain");
        	morphPanel.setTabHeaderVisible(false);
        	morphPanel.setButtonPanelVisible(true);
        	morphPanel.setDisplayMode(DisplayMode.Split);
        	morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
        	morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
        	morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
        	
        	// The search panel is given the MorphPanel here and null in the table-only branch.
        	UIPanel searchPanel = generateSearch(masterDataBook, masterName, morphPanel);
        	
        	UIBorderLayout borderLayoutFirst = new UIBorderLayout();
        	borderLayoutFirst.putObject("fieldName", 
              StringUtil.convertToMethodName("layoutMainFirst", fieldName));
        	borderLayoutFirst.setMargins(5, 5, 5, 5);          
            
            UIPanel panelFirst = new UIPanel();
            panelFirst.putObject("fieldName", 
              StringUtil.convertToMethodName("panelMainFirst", fieldName));
            panelFirst.setLayout(borderLayoutFirst);
            panelFirst.add(searchPanel, BorderLayout.NORTH);
            panelFirst.add(navigationTable, BorderLayout.CENTER);
            
            UIBorderLayout borderLayoutSecond = new UIBorderLayout();
            borderLayoutSecond.putObject("fieldName", 
              StringUtil.convertToMethodName("layoutMainSecond", detailsFieldName));
            borderLayoutSecond.setMargins(5, 5, 5, 5);  
          
            UIPanel panelSecond = new UIPanel();
            panelSecond.putObject("fieldName", 
              StringUtil.convertToMethodName("panelMainSecond", detailsFieldName));        
            panelSecond.setLayout(borderLayoutSecond);
            panelSecond.add(formPanel, BorderLayout.CENTER);
            
            morphPanel.add(panelFirst, fieldName);
            morphPanel.add(panelSecond, detailsFieldName);
            
            // The work screen drops its padding because every panel inside it sets its own 5-pixel
            // margins.
            dsWS.setStyle(new Style("nopadding"));
            dsWS.add(morphPanel, BorderLayout.CENTER);
            designer.saveComponentChanges(morphPanel);            
        }
        else //no detail form present
        {
        	UIPanel searchPanel = generateSearch(masterDataBook, masterName, null);
        	
      	    UIBorderLayout borderLayoutFirst = new UIBorderLayout();
      	    borderLayoutFirst.putObject("fieldName", "layoutThis");
      	    borderLayoutFirst.setMargins(new UIInsets(5, 5, 5, 5));
      	        	
        	// Without a form, the screen's own layout is replaced by a border layout named
        	// "layoutThis", with the search panel at the top and the table in the center.
        	dsWS.setLayout(borderLayoutFirst);
        	dsWS.add(searchPanel, BorderLayout.NORTH);          
            // The search panel is saved without a backup before the table is added, and the table
            // is then saved with saveComponentChanges, one after the other.
            designer.saveComponentChangesWithoutBackup(searchPanel); 

            dsWS.add(navigationTable, BorderLayout.CENTER);          
            designer.saveComponentChanges(navigationTable);           	
        }
					
	}

	@Override
	public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable
	{
		// Returns the page created in the constructor, not a new one, so the wizard shows the same
		// options that generate reads.
		return layoutOptionPage;
	}
}
