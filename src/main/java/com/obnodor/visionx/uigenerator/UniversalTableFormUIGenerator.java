/*
 * Builds a list-and-detail screen: a MorphPanel in split mode holding an overview page with a
 * navigation table and a detail page with the generated form. The first generate variant opens its
 * own remote data book over a new sub connection and builds its own search field and Insert and
 * Delete buttons. It falls back to the bare table when generateForm returns null. The second
 * variant uses the wizard's master data book and gets its search toolbar from the inherited
 * generateSearch. It names each layout and panel after the page labels. Both read form settings
 * from the layout option page created in the constructor.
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
import com.obnodor.visionx.uigenerator.options.UniversalWorkScreenLayoutOptionPage;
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
import jvx.rad.ui.ILayout;
import jvx.rad.ui.Style;

/**
 * Generator for table driven forms with navigation and detail panel that can be displayed side by side the responsive form.
 */
public class UniversalTableFormUIGenerator extends AbstractWebUIGenerator
{
  
  /** The {@link UniversalWorkScreenLayoutOptionPage} of this {@link UniversalTableFormUIGenerator}. */
  private UniversalWorkScreenLayoutOptionPage layoutOptionPage;

  /**
   * Constructs a new UniversalTableFormUIGenerator and initializes the wizard pages for this generator.
   * 
   * @param pWizard the parent Wizard
   * @throws Exception if initializing wizard pages fails.
   */
  public UniversalTableFormUIGenerator(Wizard pWizard) throws Exception
  {
    super(pWizard);
    
    // The first flag is true here, while the form-only generator passes false. This same instance
    // is returned by getLayoutOptionWizardPage.
    layoutOptionPage = new UniversalWorkScreenLayoutOptionPage(pWizard, true, true, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void generate(MemDataBook pModel, String pDetailLabel,
                       String pColHeadings, String pMemDbName,
                       String pRemoteDbName) throws Throwable
  {
    //create SubConnection to LifeCycle object
    SubConnection subConDetail = createSubConnection(getLifeCycleObjectClassName());

    UIDesigner designer = getDesigner();
      
    //create detail work screen
    RemoteWorkScreen detailWorkScreen = designer.loadWorkScreen(null, getWorkScreenClassName(), subConDetail, null);

    //create data book
    RemoteDataSource dataSourceDetail = new RemoteDataSource(subConDetail);
    // The data source opens first, and the book gets its source and name before its own open,
    // which needs both.
    dataSourceDetail.open();
    RemoteDataBook detailDataBook = new RemoteDataBook();
    detailDataBook.setDataSource(dataSourceDetail);
    detailDataBook.setName(pRemoteDbName);
    detailDataBook.open();
    
    // Runs before the overview and detail texts are read from detailDataBook, so those texts see
    // whatever label this call sets.
    setLabelOnMasterDataBook(pModel, detailDataBook);
    String overviewLabel = getOverviewText(detailDataBook);
    String detailTabLabel = getDetailText(detailDataBook);
    
    //create the MorphPanel
    MorphPanel morphMain = new MorphPanel();
    morphMain.setTabHeaderVisible(false);
    morphMain.setButtonPanelVisible(true);
    // Split mode keeps the list and detail pages side by side, and single-click navigation applies
    // to both inline and popup navigation.
    morphMain.setDisplayMode(MorphPanel.DisplayMode.Split);
    morphMain.setInlineAndPopupNavigationMode(MorphPanel.NavigationMode.SingleClick);
    
    NavigationTable pageTable = new NavigationTable();
    pageTable.setDataBook(detailDataBook);
    pageTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);

    // With more than three table columns, for example four, auto resize is turned off so the
    // columns keep their widths instead of being squeezed to the table width.
    if (detailDataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
    {
      pageTable.setAutoResize(false);
    }

    //generate the form
    UIPanel formPanel = generateForm(pModel, detailDataBook, pDetailLabel, pColHeadings, pMemDbName, pRemoteDbName,
        layoutOptionPage.getFormColumnCount(), false, true, layoutOptionPage.getDetailTablesEnclosed(), true);

    if (formPanel != null)
    {
      // Requires the returned form panel to already have a layout. The layout's margins become 5
      // pixels on every side.
      formPanel.getLayout().setMargins(new UIInsets(5, 5, 5, 5));

      //create input toolbar
      FilterEditor filterEditor = new FilterEditor();
      filterEditor.setDataRow(pageTable.getDataBook());
      // Minimum width 240 with no minimum height, so the filter field cannot shrink below that
      // width in the tool row.
      filterEditor.setMinimumSize(240, 0);

      // The table's own toolbar is hidden only in this branch, where the search field and buttons
      // replace it. The fallback branch leaves the table unchanged.
      pageTable.setToolBarVisible(false);

      UILabel labelSearch = new UILabel(translate("Search"));

      //create buttons
      InsertButton buttonInsertRow = new InsertButton();
      buttonInsertRow.setText(translate("Insert"));
      buttonInsertRow.setImage(UIImage.getImage("FontAwesome.plus"));
      buttonInsertRow.setDataBook(detailDataBook);
      
      DeleteButton buttonDeleteRow = new DeleteButton();
      buttonDeleteRow.setText(translate("Delete"));
      buttonDeleteRow.setImage(UIImage.getImage("FontAwesome.times"));
      buttonDeleteRow.setDataBook(detailDataBook);

      //panel with table and menu
      UIFormLayout formLayoutTools = new UIFormLayout();
      formLayoutTools.setMargins(5, 0, 5, 0);

      UIPanel pageToolPanel = new UIPanel();
      formLayoutTools.setHorizontalGap(10);
      pageToolPanel.setLayout((ILayout) formLayoutTools);
      pageToolPanel.add(labelSearch, formLayoutTools.getConstraints(0, 0));
      // The filter editor spans from column 1 to column -3, leaving the two rightmost columns for
      // the buttons. The row reads Search label, filter, Insert at -2, Delete at -1.
      pageToolPanel.add(filterEditor, formLayoutTools.getConstraints(1, 0, -3, 0));
      pageToolPanel.add(buttonDeleteRow, formLayoutTools.getConstraints(-1, 0));
      pageToolPanel.add(buttonInsertRow, formLayoutTools.getConstraints(-2, 0));

      UIPanel mainPanel = new UIPanel();
      UIFormLayout formLayoutMain = new UIFormLayout();
      formLayoutMain.setMargins(new UIInsets(5, 5, 5, 5));
      mainPanel.setLayout((ILayout) formLayoutMain);
      mainPanel.add(pageToolPanel, formLayoutMain.getConstraints(0, 0, -1, 0));
      // The tool row spans the full width of row 0. The table runs from row 1 to the last row
      // anchor across the full width, so it takes the remaining height.
      mainPanel.add(pageTable, formLayoutMain.getConstraints(0, 1, -1, -1));

      //generate all tabs
      morphMain.add(mainPanel, overviewLabel);
      // The overview page is added first and the detail page second. Tab headers were turned off
      // earlier, so the pages are reached through the split view and navigation.
      morphMain.add(formPanel, detailTabLabel);

      //attach panels to work screen
      detailWorkScreen.add(morphMain, UIBorderLayout.CENTER);
      designer.saveComponentChanges(morphMain);
    }
    else
    {
      // Without a form, no MorphPanel, search field or buttons are created. Only the table fills
      // the center and is saved.
      detailWorkScreen.add(pageTable, UIBorderLayout.CENTER);

      designer.saveComponentChanges(pageTable);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void generate(Map<String, Object> pOptions) throws Throwable
  {
    DataSourceWorkScreen dataSourceWorkScreen = getDataSourceWorkScreen();
    UIDesigner designer = getDesigner();
    IDataBook dataBook = getMasterDataBook();

    // This initial-capital book name is used only as the label passed to generateSearch.
    String masterDataBookLabel = StringUtil.formatInitCap(dataBook.getName());

    String overviewLabel = getOverviewText(dataBook);
    String detailTabLabel = getDetailText(dataBook);
    
    //create the MorphPanel
    MorphPanel morphMain = new MorphPanel();
    // Only this variant gives the MorphPanel an explicit field name for the generated source.
    morphMain.putObject("fieldName", "morphPanelMain");
    morphMain.setTabHeaderVisible(false);
    morphMain.setButtonPanelVisible(true);
    morphMain.setDisplayMode(MorphPanel.DisplayMode.Split);
    morphMain.setInlineAndPopupNavigationMode(MorphPanel.NavigationMode.SingleClick);
    morphMain.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
    morphMain.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
    
    //create input toolbar
    UIPanel mainTableToolPanel = generateSearch(dataBook, masterDataBookLabel, morphMain);
  
    NavigationTable pageTable = new NavigationTable();
    pageTable.setDataBook(dataBook);
    pageTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
    // The toolbar is always hidden here, because the search panel from generateSearch occupies the
    // north region.
    pageTable.setToolBarVisible(false);

    if (dataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnCount() > 3)
    {
      pageTable.setAutoResize(false);
    }

    //generate the form
    UIPanel formPanel = generateForm(detailTabLabel, dataBook, layoutOptionPage.getFormColumnCount(), false, layoutOptionPage.getDetailTablesEnclosed(),
        layoutOptionPage.getLabelPosition(), pOptions);

    //panel with table and menu
    UIBorderLayout formLayoutTools = new UIBorderLayout();
    // Member names combine a fixed prefix with the page label: the overview layout and panel use
    // the "MainFirst" prefixes, and the detail layout and panel use the "MainSecond" prefixes.
    formLayoutTools.putObject("fieldName", StringUtil.convertToMethodName("layoutMainFirst", overviewLabel));
    formLayoutTools.setMargins(new UIInsets(5, 5, 5, 5));

    UIPanel pageToolPanel = new UIPanel();
    pageToolPanel.putObject("fieldName", StringUtil.convertToMethodName("panelMainFirst", overviewLabel));
    pageToolPanel.setLayout((ILayout) formLayoutTools);
    pageToolPanel.add(mainTableToolPanel, UIBorderLayout.NORTH);
    pageToolPanel.add(pageTable, UIBorderLayout.CENTER);
    
    UIBorderLayout borderLayout = new UIBorderLayout();
    borderLayout.putObject("fieldName", StringUtil.convertToMethodName("layoutMainSecond", detailTabLabel));
    borderLayout.setMargins(new UIInsets(5, 5, 5, 5));
    
    UIPanel formTabPanel = new UIPanel();
    formTabPanel.putObject("fieldName", StringUtil.convertToMethodName("panelMainSecond", detailTabLabel));
    formTabPanel.setLayout((ILayout) borderLayout);
    formTabPanel.add(formPanel, UIBorderLayout.CENTER);

    //generate all tabs
    morphMain.add(pageToolPanel, overviewLabel);
    morphMain.add(formTabPanel, detailTabLabel);

    //attach panels to work screen
    dataSourceWorkScreen.setStyle(new Style("nopadding"));
    dataSourceWorkScreen.add(morphMain, UIBorderLayout.CENTER);
    // Only the MorphPanel is saved, which covers both pages, since they were added to it before
    // this call.
    designer.saveComponentChanges(morphMain);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable
  {
    // Returns the page created in the constructor, whose values both generate methods read.
    return layoutOptionPage;
  }
}
