/*
 * Builds a mobile work screen that pairs a table overview with a single-row form inside a
 * MorphPanel, using inline display and single-click navigation. The table view is added before the
 * form. One generate overload opens its own sub connection, work screen and remote data book by
 * name. When it gets a form, it adds a search row with a filter editor and Insert/Delete buttons
 * above the table; otherwise the bare table fills the screen. The other overload takes the work
 * screen and master data book from the base class and uses generateSearch for the search area.
 */
package com.obnodor.visionx.uigenerator;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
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
 * Generates a table and form work screen for mobile devices.
 * 
 */
public class MobileTableFormUIGenerator extends AbstractWebUIGenerator
{
  // ******************************************************************
  // Class Members
  // ******************************************************************
  
  /** The layout option page. */
  private MobileWorkScreenLayoutOptionPage layoutOptionPage;
  
  // ******************************************************************
  // Constructors
  // ******************************************************************
  
  /**
   * Creates a new instance of <code>MobileTableFormUIGenerator</code>.
   *
   * @param pWizard the wizard
   * @throws Exception if the generator could not be created.
   */
  public MobileTableFormUIGenerator(Wizard pWizard) throws Exception
  {
    super(pWizard);
    
    // The option page is built once here with its first flag set to true, and both generate
    // overloads read their form settings from it.
    layoutOptionPage = new MobileWorkScreenLayoutOptionPage(pWizard, true, false, false);
  }
  
  // ******************************************************************
  // Public methods
  // ******************************************************************

  /**
   * Returns the option page.
   * 
   * @return the page.
   */
  @Override
  public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable
  {
    // Returns the constructor's instance, so choices made on this page reach generate.
    return layoutOptionPage;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void generate(MemDataBook pConfigurationService, 
                       String pLifeCycleObjectName, String pWorkScreenName, String pDisplayName, String pDataBookName) throws Throwable
  {
    // The work screen and the remote data source below share this sub connection.
    SubConnection conn = createSubConnection(getLifeCycleObjectClassName());
    
    UIDesigner designer = getDesigner();
    
    // Load RemoteWorkScreen to make modificatons
    RemoteWorkScreen dataSourceWorkScreen = designer.loadWorkScreen(null, getWorkScreenClassName(), conn, null);
    
    RemoteDataSource dataSource = new RemoteDataSource(conn);
    dataSource.open();
    
    // Create RemoteDataBook
    RemoteDataBook dataBook = new RemoteDataBook();
    dataBook.setDataSource(dataSource);
    dataBook.setName(pDataBookName);
    dataBook.open();
    
    // The master book's label is set from the configuration before the tab captions are read from
    // the book.
    setLabelOnMasterDataBook(pConfigurationService, dataBook);
    
    String sTabCaptionOverview = getOverviewText(dataBook);
    String sTabCaptionSingleRow = getDetailText(dataBook);
    
    MorphPanel morphPanel = new MorphPanel();
    morphPanel.setTabHeaderVisible(false);
    morphPanel.setButtonPanelVisible(true);
    morphPanel.setDisplayMode(MorphPanel.DisplayMode.Inline);
    morphPanel.setInlineAndPopupNavigationMode(MorphPanel.NavigationMode.SingleClick);
    
    NavigationTable navigationTable = new NavigationTable();
    navigationTable.setDataBook(dataBook);
    navigationTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
    // Counts the columns in the book's table view. With more than three (say 4 or 5), auto-resize
    // is switched off; with 3 or fewer, the table keeps its default.
    if (dataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
    {
      navigationTable.setAutoResize(false);
    }
    
    // Generate form panel
    UIPanel formPanel = generateForm(pConfigurationService, dataBook, 
                                     pLifeCycleObjectName, pWorkScreenName, pDisplayName, pDataBookName, layoutOptionPage.getFormColumnCount(), 
                                     false, true, layoutOptionPage.getDetailTablesEnclosed(), true);
    // Without a form panel the MorphPanel is not used. Only the navigation table goes into the
    // screen centre, and its toolbar is not hidden.
    if (formPanel != null)
    {
      formPanel.getLayout().setMargins(new UIInsets(5, 5, 5, 5));
      
      FilterEditor filterEditor = new FilterEditor();
      // The filter works on the table's own data book, which is the same book the Insert and
      // Delete buttons act on.
      filterEditor.setDataRow(navigationTable.getDataBook());
      filterEditor.setMinimumSize(240, 0);
      
      navigationTable.setToolBarVisible(false);
      
      UILabel labelSearch = new UILabel(translate("Search"));
      
      InsertButton insertButton = new InsertButton();
      insertButton.setText(translate("Insert"));
      insertButton.setImage(UIImage.getImage("FontAwesome.plus"));
      insertButton.setDataBook(dataBook);
      
      DeleteButton deleteButton = new DeleteButton();
      deleteButton.setText(translate("Delete"));
      deleteButton.setImage(UIImage.getImage("FontAwesome.times"));
      deleteButton.setDataBook(dataBook);
      
      UIFormLayout flBtn = new UIFormLayout();
      flBtn.setMargins(5, 0, 5, 0);
      UIPanel pnBtn = new UIPanel();
      flBtn.setHorizontalGap(10);
      pnBtn.setLayout(flBtn);
      pnBtn.add(labelSearch, flBtn.getConstraints(0, 0));
      // The search label takes column 0. The filter editor spans from column 1 to the third column
      // from the right, leaving the last two for Insert (-2) and Delete (-1), so Delete sits at
      // the far right.
      pnBtn.add(filterEditor, flBtn.getConstraints(1, 0, -3, 0));
      pnBtn.add(deleteButton, flBtn.getConstraints(-1, 0));
      pnBtn.add(insertButton, flBtn.getConstraints(-2, 0));
      
      UIPanel pnOverview = new UIPanel();
      UIFormLayout pnLayout = new UIFormLayout();
      pnLayout.setMargins(new UIInsets(5, 5, 5, 5));
      pnOverview.setLayout(pnLayout);
      // Row 0 holds the search row across all columns. Row 1 holds the table, stretched to the
      // last column and last row so it fills the remaining space.
      pnOverview.add(pnBtn, pnLayout.getConstraints(0, 0, -1, 0));
      pnOverview.add(navigationTable, pnLayout.getConstraints(0, 1, -1, -1));
      
      // The overview is added before the form, each under the caption taken from the book.
      morphPanel.add(pnOverview, sTabCaptionOverview);
      morphPanel.add(formPanel, sTabCaptionSingleRow);
      
      dataSourceWorkScreen.add(morphPanel, "Center");
      designer.saveComponentChanges(morphPanel);
    }
    else
    {
      dataSourceWorkScreen.add(navigationTable, "Center");
      designer.saveComponentChanges(navigationTable);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void generate(Map<String, Object> pUIComponentStorage) throws Throwable
  {
    DataSourceWorkScreen dataSourceWorkScreen = getDataSourceWorkScreen();
    
    UIDesigner designer = getDesigner();
    
    IDataBook dataBook = getMasterDataBook();
    
    String sDataBookName = dataBook.getName();
    String sDisplayName = StringUtil.formatInitCap(sDataBookName);
    
    String sTabCaptionOverview = getOverviewText(dataBook);
    
    String sTabCaptionSingleRow = getDetailText(dataBook);
    
    MorphPanel morphPanel = new MorphPanel();
    // Unlike the other overload, the morph panel gets a fixed field name and 5-pixel margins for
    // its navigation and button panels.
    morphPanel.putObject("fieldName", "morphPanelMain");
    morphPanel.setTabHeaderVisible(false);
    morphPanel.setButtonPanelVisible(true);
    morphPanel.setDisplayMode(MorphPanel.DisplayMode.Inline);
    morphPanel.setInlineAndPopupNavigationMode(MorphPanel.NavigationMode.SingleClick);
    morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
    morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
    
    // The base class builds the search panel from the book, the display name and the morph panel.
    // It is placed at the top of the overview.
    UIPanel searchPanel = generateSearch(dataBook, sDisplayName, morphPanel);
    
    NavigationTable navigationTable = new NavigationTable();
    navigationTable.setDataBook(dataBook);
    navigationTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
    // Here the toolbar is hidden whether or not a form exists.
    navigationTable.setToolBarVisible(false);
    
    // Same rule as the other overload: more than three table-view columns turns auto-resize off.
    if (dataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
    {
      navigationTable.setAutoResize(false);
    }
    
    // Generate form panel
    UIPanel formPanel = generateForm(sTabCaptionSingleRow, dataBook, layoutOptionPage.getFormColumnCount(), false, layoutOptionPage.getDetailTablesEnclosed(), 
                                     layoutOptionPage.getLabelPosition(), pUIComponentStorage);
    
    UIBorderLayout borderLayoutOverview = new UIBorderLayout();
    // Layout and panel field names join a fixed prefix with the tab caption through
    // convertToMethodName, so changing a caption changes the generated field names.
    borderLayoutOverview.putObject("fieldName", StringUtil.convertToMethodName("layoutMainFirst", sTabCaptionOverview));
    borderLayoutOverview.setMargins(new UIInsets(5, 5, 5, 5));
    
    UIPanel overviewPanel = new UIPanel();
    overviewPanel.putObject("fieldName", StringUtil.convertToMethodName("panelMainFirst", sTabCaptionOverview));
    overviewPanel.setLayout(borderLayoutOverview);
    overviewPanel.add(searchPanel, "North");
    overviewPanel.add(navigationTable, "Center");
    
    UIBorderLayout borderLayoutSingleRow = new UIBorderLayout();
    borderLayoutSingleRow.putObject("fieldName", StringUtil.convertToMethodName("layoutMainSecond", sTabCaptionSingleRow));
    borderLayoutSingleRow.setMargins(new UIInsets(5, 5, 5, 5));
    
    UIPanel singleRowPanel = new UIPanel();
    singleRowPanel.putObject("fieldName", StringUtil.convertToMethodName("panelMainSecond", sTabCaptionSingleRow));
    singleRowPanel.setLayout(borderLayoutSingleRow);
    singleRowPanel.add(formPanel, "Center");
    
    // The overview panel (search north, table centre) is added first and the single-row panel
    // wrapping the form second, each under its caption.
    morphPanel.add(overviewPanel, sTabCaptionOverview);
    morphPanel.add(singleRowPanel, sTabCaptionSingleRow);

    // The screen gets its style before the morph panel is added and saved, so both reach the
    // designer in the same save.
    dataSourceWorkScreen.setStyle(new Style(new String[]{"nopadding"}));
    dataSourceWorkScreen.add(morphPanel, "Center");
    designer.saveComponentChanges(morphPanel);
  }
  
}
