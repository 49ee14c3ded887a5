package com.obnodor.visionx.screens;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.VisionXWorkScreen;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.DeleteWorkScreenWizard;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UITextCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.util.SilentAbortException;
import com.obnodor.rad.ui.swing.impl.SwingImage;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.ImageChooserWizard;
import javax.swing.ImageIcon;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.ui.layout.IFormLayout;

/** 
 * Allows to arrange screens in the menu bar, toolbar, sidebar of ProjX.
 */
public class MenuWorkScreen extends VisionXWorkScreen
{
  
  /** the submenu images. */
  private static final UIImage submenuIcon = UIImage.getImage("/com/obnodor/visionx/images/wizards/submenu.png");
  
  /** the window symbol. */
  private static final UIImage windowIcon = UIImage.getImage("/com/obnodor/visionx/images/wizards/window.png");
  
  /** the format of normal buttons. */
  private static final UICellFormat normalFormat = new UICellFormat(new UIColor(215, 215, 215));
  
  /** the format of hidden buttons. */
  private static final UICellFormat hiddenFormat = new UICellFormat(new UIColor(159, 159, 223));
  
  /** an internal cache for different cell formats. */
  private static Hashtable<String, UICellFormat> formatCache = new Hashtable<String, UICellFormat>();
  
  /** the wizard manager. */
  WizardManager wizardManager;
  
  /** the work screen book. */
  IDataBook workScreenBook;
  
  /** the data source book. */
  private IDataBook dataSourceBook;
  
  /** work screens and submenus. */
  MemDataBook menuBook;

  /** the localized text for hidden entries. */
  private String hiddenTitle;
  
  /** the menu table. */
  private NavigationTable menuTable = new NavigationTable();

  /** the title label. */
  private UILabel titleLabel = new UILabel();

  /** the title editor. */
  private UIEditor titleEditor = new UIEditor();
  
  /** the title label for a new entry. */
  private UILabel newTitleLabel = new UILabel();

  /** the title editor for a new entry. */
  private UIEditor newTitleEditor = new UIEditor();

  /** the title label for the toolbar. */
  private UILabel toolbarTitleLabel = new UILabel();

  /** the text editor for sidebar usage. */
  private UIEditor sidebarTextEditor = new UIEditor();

  /** the shortcut label. */
  private UILabel shortcutLabel = new UILabel();

  /** the shortcut editor. */
  private UIEditor shortcutEditor = new UIEditor();
  
  /** the menu image label. */
  private UILabel menuLabel = new UILabel();

  /** the menu image size. */
  private UILabel menuSizeLabel = new UILabel();

  /** the toolbar image label. */
  private UILabel toolbarLabel = new UILabel();

  /** the toolbar image size. */
  private UILabel toolbarSizeLabel = new UILabel();

  /** the WebSidebar image label. */
  private UILabel menubarLabel = new UILabel();

  /** the WebSidebar image size. */
  private UILabel menubarSizeLabel = new UILabel();

  /** the desktop label. */
  private UILabel desktopLabel = new UILabel();

  /** the desktop editor. */
  private UIEditor desktopEditor = new UIEditor();

  /** the browser label. */
  private UILabel browserLabel = new UILabel();

  /** the browser editor. */
  private UIEditor browserEditor = new UIEditor();

  /** the mobile label. */
  private UILabel mobileLabel = new UILabel();

  /** the mobile editor. */
  private UIEditor mobileEditor = new UIEditor();

  /** the move to top button. */
  private UIButton moveTopButton = new UIButton();

  /** the move to bottom button. */
  private UIButton moveBottomButton = new UIButton();

  /** the border layout. */
  private UIBorderLayout borderLayout = new UIBorderLayout();
  
  /** the split panel. */
  private UISplitPanel splitPanel = new UISplitPanel();
  
  /** the work screen form layout. */
  private UIFormLayout leftFormLayout = new UIFormLayout();
  
  /** the work screen panel. */
  private UIPanel leftPanel = new UIPanel();
  
  /** the details layout. */
  private UIFormLayout rightFormLayout = new UIFormLayout();
  
  /** the details panel. */
  private UIPanel rightPanel = new UIPanel();
  
  /** the details form layout. */
  private UIFormLayout detailsLayout = new UIFormLayout();

  /** the details panel. */
  private UIGroupPanel detailsGroup = new UIGroupPanel();

  /** the environment form layout. */
  private UIFormLayout environmentLayout = new UIFormLayout();
  
  /** the environment panel. */
  private UIGroupPanel environmentGroup = new UIGroupPanel();
  
  /** the panel for the images in the details panel. */
  private MenuWorkScreen.ImagePanel desktopIconPanel;

  /** the panel for the images in the details panel. */
  private MenuWorkScreen.ImagePanel toolbarIconPanel;

  /** the panel for the images in the details panel. */
  private MenuWorkScreen.ImagePanel webIconPanel;
  
  /** the className of the selected work screen. */
  private String workScreenClassName;

  /** the name of the selected Java component. */
  private String designerComponentName;
  
  /** a flag to sync the work screen book editor with the menu book editor. */
  private boolean syncingTitle;

  /** is this a ProjX-based app?. */
  private boolean isProjX;
  
  /** 
   * Mark to reload the screen list when this screen is cancelled.
   */
  boolean reloadOnCancel;

  /**
   * Creates a new instance of this class.
   * 
   * @param pApplication application thread
   * @param pConnection server connection
   * @param pInitialArguments initial arguments
   * @throws Exception if any initialization exception occurs
   */
  public MenuWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pInitialArguments) throws Exception
  {
    super(pApplication, pConnection, pInitialArguments);

    AbstractVisionX app = (AbstractVisionX)getApplication();
    wizardManager = app.getWizardManager();

    UIDesigner designer = wizardManager.getDesigner();
    if (designer != null)
    {
      // we are in designer mode. We need to store some information because
      // we might have to return to the previous screen.
      IDataBook workScreens = wizardManager.getDataBook("workScreens");
      workScreenClassName = workScreens.getValueAsString("CLASSNAME");
      designerComponentName = designer.getCompleteName(designer.getSelectedComponent());
    }
    isProjX = app.getCurrentApplication().getApplication() instanceof ProjX;
    
    workScreenBook = wizardManager.getDataBook("dBWorkScreens");
    dataSourceBook = wizardManager.getDataBook("dataSources");
    
    // Keeps the menu entry of a work screen in step with edits made through the title editor,
    // which is bound to workScreenBook rather than menuBook.
    workScreenBook.eventValuesChanged("TEXT").addListener(this, "doValueChanged");

    initDebugControls();
    buildLayout();
  }
  
  /**
   * Initializes the menu data book.
   * 
   * @throws Exception if any initialization exception occurs
   */
  private void initDebugControls() throws Exception
  {
    // table books are always in-memory
    RowDefinition rdSubmenu = new RowDefinition();
    rdSubmenu.addColumnDefinition(new ColumnDefinition("ID",              new BigDecimalDataType()));
    rdSubmenu.addColumnDefinition(new ColumnDefinition("TITLE"));
    rdSubmenu.addColumnDefinition(new ColumnDefinition("INDENT",          new BigDecimalDataType()));
    rdSubmenu.addColumnDefinition(new ColumnDefinition("SORT",            new BigDecimalDataType()));
    rdSubmenu.addColumnDefinition(new ColumnDefinition("MENU_STRUCTURE"));
    rdSubmenu.addColumnDefinition(new ColumnDefinition("CLASSNAME"));

    menuBook = new MemDataBook(rdSubmenu);
    menuBook.setName("menu");
    menuBook.open();
    // Row changes stay in this in-memory book and are not written further, so a cancelled screen
    // leaves the data source untouched until onClose copies them back.
    menuBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);

    // make key columns invisible
    rdSubmenu.getColumnView(null).setColumnNames(new String[] {"TITLE"});
    rdSubmenu.getColumnDefinition("TITLE").setLabel("Menu");
    rdSubmenu.getColumnDefinition("TITLE").setNullable(false);
    
    // Selects the first data source that has a security manager; searchNext returns -1 when there
    // is none, which leaves no row selected.
    dataSourceBook.setSelectedRow(dataSourceBook.searchNext(new Equals("SECURITYMANAGER", "Y")));
  }
  
  /**
   * Builds the GUI composition for this screen.
   * 
   * @throws Exception if any building exception occurs
   */
  private void buildLayout() throws Exception
  {
    setBackground(VisionXUtil.COLOR_PANELGRAY);

    menuTable.setDataBook(menuBook);
    menuTable.setMaximumSize(new UIDimension(Integer.MAX_VALUE, 400));
    menuTable.setSortOrderColumnName("SORT");
    // New rows are inserted at the cursor instead of at the end, so doAfterInserting can take the
    // indent from the row above.
    menuTable.setSortInsertAsLast(false);
    menuTable.setExportVisible(false);
    menuTable.setEditVisible(false);
    menuTable.setCellFormatter(this, "doFormatCell");
    
    // toolbar extensions
    NavigationTable.configureToolBarButton(moveTopButton, "Move To Top", UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_top.png"));
    NavigationTable.configureToolBarButton(moveBottomButton, "Move To Bottom", UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/move_bottom.png"));
    
    menuTable.eventMoveUp().addListener(this, "doMoveUp");
    menuTable.eventMoveDown().addListener(this, "doMoveDown");
    moveTopButton.eventAction().addListener(this, "doMoveTop");
    moveBottomButton.eventAction().addListener(this, "doMoveBottom");

    // Move To Top goes in front of the existing buttons and Move To Bottom after them, so the four
    // move actions sit next to each other.
    menuTable.getToolBar(1).add(moveTopButton, 0);
    menuTable.getToolBar(1).add(moveBottomButton);
    
    leftFormLayout.setMargins(7, 2, 5, 5);
    leftPanel.setLayout(leftFormLayout);
    leftPanel.add(menuTable, leftFormLayout.getConstraints(0, 0, -1, -1));

    // details
    titleLabel.setText("Title");

    titleEditor.setDataRow(workScreenBook);
    titleEditor.setColumnName("TEXT");
    
    newTitleLabel.setText("Title");
    
    newTitleEditor.setDataRow(menuBook);
    newTitleEditor.setColumnName("TITLE");
    newTitleEditor.setSavingImmediate(true);

    toolbarTitleLabel.setText("Toolbar Title");

    sidebarTextEditor.setDataRow(workScreenBook);
    sidebarTextEditor.setColumnName("SIDEBAR_TEXT");

    UITextCellEditor cellEditor = new UITextCellEditor(1);

    shortcutLabel.setText("Shortcut");

    shortcutEditor.setDataRow(workScreenBook);
    shortcutEditor.setColumnName("SHORTCUT");
    shortcutEditor.setPreferredSize(25, 0);
    shortcutEditor.setCellEditor(cellEditor);
    
    desktopLabel.setText("Desktop");
    
    desktopEditor.setDataRow(workScreenBook);
    desktopEditor.setColumnName("ENV_DESKTOP");
    desktopEditor.setCellEditor(ProjXUtil.YESNO_EDITOR);

    browserLabel.setText("Browser (HTML5)");

    browserEditor.setDataRow(workScreenBook);
    browserEditor.setColumnName("ENV_WEB");
    browserEditor.setCellEditor(ProjXUtil.YESNO_EDITOR);

    mobileLabel.setText("Mobile");

    mobileEditor.setDataRow(workScreenBook);
    mobileEditor.setColumnName("ENV_MOBILE");
    mobileEditor.setCellEditor(ProjXUtil.YESNO_EDITOR);

    menuLabel.setText("Menu");

    menuSizeLabel.setText("(16 x 16)");
    menuSizeLabel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.ITALIC));
    
    UIFlowLayout flowLayout = new UIFlowLayout(UIFlowLayout.VERTICAL);
    flowLayout.setVerticalGap(0);
    flowLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
    flowLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
    flowLayout.setComponentAlignment(IAlignmentConstants.ALIGN_LEFT);

    UIPanel menuPanel = new UIPanel(flowLayout);
    menuPanel.setBackground(null);

    menuPanel.add(menuLabel);
    menuPanel.add(menuSizeLabel);
    
    toolbarLabel.setText("Toolbar");

    toolbarSizeLabel.setText("(24 x 24)");
    toolbarSizeLabel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.ITALIC));
    
    flowLayout = new UIFlowLayout(UIFlowLayout.VERTICAL);
    flowLayout.setVerticalGap(0);
    flowLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
    flowLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
    flowLayout.setComponentAlignment(IAlignmentConstants.ALIGN_LEFT);

    UIPanel toolbarPanel = new UIPanel(flowLayout);
    toolbarPanel.setBackground(null);

    toolbarPanel.add(toolbarLabel);
    toolbarPanel.add(toolbarSizeLabel);
    
    menubarLabel.setText("<html>Menubar<br/>in the Browser</html>");

    menubarSizeLabel.setText("(24 x 24)");
    menubarSizeLabel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.ITALIC));
    
    flowLayout = new UIFlowLayout(UIFlowLayout.VERTICAL);
    flowLayout.setVerticalGap(0);
    flowLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
    flowLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
    flowLayout.setComponentAlignment(IAlignmentConstants.ALIGN_LEFT);

    UIPanel menubarPanel = new UIPanel(flowLayout);
    menubarPanel.setBackground(null);

    menubarPanel.add(menubarLabel);
    menubarPanel.add(menubarSizeLabel);
    
    desktopIconPanel = new MenuWorkScreen.ImagePanel(wizardManager, workScreenBook, "IMAGE", 16);
    toolbarIconPanel = new MenuWorkScreen.ImagePanel(wizardManager, workScreenBook, "SIDEBAR_IMAGE", 24);
    webIconPanel = new MenuWorkScreen.ImagePanel(wizardManager, workScreenBook, "WEB_SIDEBAR_IMAGE", 24);

    detailsGroup.setBackground(null);
    detailsGroup.setText("Details");
    detailsGroup.setLayout(detailsLayout);

    detailsGroup.add(titleLabel, detailsLayout.getConstraints(0, 0));
    detailsGroup.add(titleEditor, detailsLayout.getConstraints(1, 0, -1, 0));

    // Shares cell (0, 0) with titleLabel and titleEditor, because doAfterRowSelected shows only
    // one of the two pairs at a time.
    detailsGroup.add(newTitleLabel, detailsLayout.getConstraints(0, 0));
    detailsGroup.add(newTitleEditor, detailsLayout.getConstraints(1, 0, -1, 0));

    detailsGroup.add(toolbarTitleLabel, detailsLayout.getConstraints(0, 1));
    detailsGroup.add(sidebarTextEditor, detailsLayout.getConstraints(1, 1, -1, 1));

    detailsGroup.add(shortcutLabel, detailsLayout.getConstraints(0, 2));
    detailsGroup.add(shortcutEditor, detailsLayout.getLeftAlignedConstraints(1, 2));

    // The form layout takes the vertical gap in force when a row is added, so the icon rows get 15
    // before them and 6 between them.
    detailsLayout.setVerticalGap(15);
    detailsGroup.add(menuPanel, detailsLayout.getConstraints(0, 3));
    detailsGroup.add(desktopIconPanel, detailsLayout.getConstraints(1, 3, -1, 3));

    detailsLayout.setVerticalGap(6);
    detailsGroup.add(toolbarPanel, detailsLayout.getConstraints(0, 4));
    detailsGroup.add(toolbarIconPanel, detailsLayout.getConstraints(1, 4, -1, 4));

    detailsLayout.setVerticalGap(6);
    detailsGroup.add(menubarPanel, detailsLayout.getConstraints(0, 5));
    detailsGroup.add(webIconPanel, detailsLayout.getConstraints(1, 5, -1, 5));
    
    // environment
    environmentLayout.setVerticalGap(3);

    environmentGroup.setBackground(null);
    environmentGroup.setText("Environment");
    environmentGroup.setLayout(environmentLayout);
    
    environmentGroup.add(desktopEditor, environmentLayout.getConstraints(0, 0));
    environmentGroup.add(desktopLabel, environmentLayout.getConstraints(1, 0, -1, 0));
    
    environmentGroup.add(browserEditor, environmentLayout.getConstraints(0, 1));
    environmentGroup.add(browserLabel, environmentLayout.getConstraints(1, 1, -1, 1));
    
    // The Mobile switch is only shown when the license includes the mobile feature; the column
    // remains editable in workScreenBook either way.
    if (wizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.Mobile))
    {
      environmentGroup.add(mobileEditor, environmentLayout.getConstraints(0, 2));
      environmentGroup.add(mobileLabel, environmentLayout.getConstraints(1, 2));
    }
    
    rightFormLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
    rightFormLayout.setMargins(5, 5, 5, 5);
    rightPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
    rightPanel.setLayout(rightFormLayout);
    rightPanel.add(detailsGroup, rightFormLayout.getConstraints(0, 0, -1, 0));
    
    detailsLayout.setVerticalGap(15);
    rightPanel.add(environmentGroup, rightFormLayout.getConstraints(0, 1, -1, 1));
     
    leftPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
    splitPanel.setBackground(null);
    splitPanel.add(leftPanel, "FIRST_COMPONENT");
    splitPanel.add(rightPanel, "SECOND_COMPONENT");

    setLayout(borderLayout);
    add(splitPanel);
    
    menuTable.requestFocus();
  }
 
  /**
   * Initializes the screen by loading all necessary information and so on.
   * 
   * @throws Throwable if the initialization fails
   */
  @Override
  public void onLoad() throws Throwable
  {
    // Must be set before rebuildMenu, which uses this text both as a row title and as the marker
    // of the hidden area.
    hiddenTitle = getApplication().translate("<Hidden>");
    
    // All rows must be fetched because rebuildMenu walks the book by row index up to getRowCount.
    workScreenBook.reload();
    workScreenBook.fetchAll();
    
    rebuildMenu();
    
    // Listeners are added only after rebuildMenu, so the rows it inserts do not set indents
    // through doAfterInserting or trigger the delete handlers.
    menuBook.eventAfterRowSelected().addListener(this, "doAfterRowSelected");
    menuBook.eventBeforeDeleting().addListener(this, "doBeforeDeleting");
    menuBook.eventAfterDeleting().addListener(this, "doAfterDeleting");
    menuBook.eventAfterInserting().addListener(this, "doAfterInserting");
    menuBook.eventValuesChanged("TITLE").addListener(this, "doMenuChanged");
    
    try
    {
      // ensure everything's properly set up
      doAfterRowSelected();
    }
    catch (ModelException e)
    {
    }
  }

  /**
   * Rebuilds the whole menu structure from the technical structure.
   * 
   * @throws ModelException if the menu structure cannot be built
   */
  final void rebuildMenu() throws ModelException
  {
    StringBuilder sbKey = new StringBuilder();
    List<String> menuItems;
    String menuString;
    
    // Set to 1 once a work screen without a menu structure has been placed under the hidden title,
    // so the hidden level is not appended a second time.
    int restricted = 0;
    
    for (int i = 0, cnt = workScreenBook.getRowCount(); i < cnt; i++)
    {
      workScreenBook.setSelectedRow(i);
      
      menuString = workScreenBook.getValueAsString("MENU_STRUCTURE");
      
      // New rows go after the last row unless an existing level further on moves the cursor.
      menuBook.setSelectedRow(menuBook.getRowCount() - 1);
      
      if (menuString == null)
      {
        restricted = 1;
        menuString = hiddenTitle;
      }
      
      menuItems = StringUtil.separateList(menuString, "/", true);
      sbKey.setLength(0);
      int size = menuItems.size();
      for (int j = 0; j < size; j++)
      {
        String key = menuItems.get(j);
        
        // An empty leading element, as in "/x", still gets its slash, so the key starts with "/"
        // and matches the hidden level's structure "/".
        if (sbKey.length() > 0 || key.length() == 0)
        {
          sbKey.append("/");
        }
        sbKey.append(key);
        
        int row = menuBook.searchNext(
            new Equals("MENU_STRUCTURE", sbKey.toString()));
        
        if (row < 0)
        {
          menuBook.insert(false);
          menuBook.setValues(new String[] {"TITLE", "INDENT", "MENU_STRUCTURE"}, 
                             new Object[] {key, BigDecimal.valueOf(j), sbKey.toString() });
        }
        else
        {
          menuBook.setSelectedRow(row);
          int indent = ((BigDecimal)menuBook.getValue("INDENT")).intValue();
          boolean bFound = false;
          int rc = menuBook.getRowCount();
          // Finds the end of the level's subtree, the first later row that is not deeper, and puts
          // the cursor on the row before it so the next insert lands as the level's last child.
          for (row = row + 1; row < rc && !bFound; row++)
          {
            if (((BigDecimal)menuBook.getDataRow(row).getValue("INDENT")).intValue() <= indent)
            {
              menuBook.setSelectedRow(row - 1);
              bFound = true;
            }
          }
          if (!bFound)
          {
            menuBook.setSelectedRow(menuBook.getRowCount() - 1);
          }
        }
      }
      
      int indent = menuItems.size();
      menuBook.insert(false);
      menuBook.setValues(new String[] {"ID", "TITLE", "INDENT", "CLASSNAME"}, 
          new Object[] {workScreenBook.getValue("ID"), workScreenBook.getValue("TEXT"), BigDecimal.valueOf(indent), workScreenBook.getValue("CLASSNAME") });
    }

    // Makes sure a hidden level always exists at indent 0 as the last row, so screens can be moved
    // into it even when every screen has a menu structure.
    if (restricted == 0)
    {
      menuBook.setSelectedRow(menuBook.getRowCount() - 1);
      menuBook.insert(false);
      menuBook.setValues(new String[] {"TITLE", "INDENT", "MENU_STRUCTURE"}, 
          new Object[] {hiddenTitle, BigDecimal.valueOf(0), "/" });
    }
    
    int pos = 0;
    
    // Numbers the rows 0..n-1 in their current order; moveRows relies on SORT matching the row
    // index.
    for (int i = 0, cnt = menuBook.getRowCount(); i < cnt; i++)
    {
      // keep the current row order as sort order
      menuBook.setSelectedRow(i);
      menuBook.setValue("SORT", BigDecimal.valueOf(pos++));
    }
  
    menuBook.saveAllRows();
    if (menuBook.getRowCount() > 0)
    {
      menuBook.setSelectedRow(0);
    }
   
    // From here on the row order follows SORT, which the move methods rewrite.
    menuBook.setSort(new SortDefinition(new String[] {"SORT"})); 
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onClose() throws Throwable
  {
    // Detached first so the values written back below do not echo into menuBook through
    // doValueChanged.
    workScreenBook.eventValuesChanged("TEXT").removeListener(this);
    
    try
    {
      if (!isCancel())
      {
        // An entry without title is refused before anything is written, as its column is not nullable.
        ColumnDefinition title = menuBook.getRowDefinition().getColumnDefinition("TITLE");
        
        for (int i = 0; i < menuBook.getRowCount(); i++)
        {
          if (!title.isNullable() && menuBook.getDataRow(i).getValue("TITLE") == null)
          {
            menuBook.setSelectedRow(i);
            
            throw new ModelException("'" + title.getLabel() + "' is required!");
          }
        }
        
        int sequence = 0;
        ArrayUtil<String> path = new ArrayUtil<String>();
        
        for (int i = 0; i < menuBook.getRowCount(); i++)
        {
          menuBook.setSelectedRow(i);
          
          BigDecimal id = (BigDecimal)menuBook.getValue("ID");
          
          int indent = getIndent(menuBook);
          
          // A row at a lower or equal indent ends the deeper levels; only the path elements above
          // this indent stay.
          if (indent < path.size())
          {
            path.removeRange(indent, path.size());
          }
          
          if (id != null)
          {
            workScreenBook.setSelectedRow(workScreenBook.searchNext(new Equals("ID", id)));
            workScreenBook.setValue("SEQUENCE", new BigDecimal(sequence));
            workScreenBook.setValue("MENU_STRUCTURE", joinMenuStructure(path));
            workScreenBook.saveSelectedRow();
            sequence++;
          }
          else
          {
            String key = menuBook.getValueAsString("TITLE");
            // The hidden level contributes no path element, so its screens get a null
            // MENU_STRUCTURE, which is the same as how rebuildMenu found them.
            if (hiddenTitle.equals(key))
            {
              key = null;
            }
            // A level deeper than the current path plus one has no parent here and is left out,
            // since ArrayUtil.add at that index would be out of range.
            if (key != null && indent <= path.size())
            {
              path.add(indent, key);
            }
          }
        }
      }
      else
      {
        workScreenBook.restoreAllRows();
      }
    }
    catch (Throwable e)
    {
      // Re-attached on failure because the screen stays open and still needs title syncing.
      workScreenBook.eventValuesChanged("TEXT").addListener(this, "doValueChanged");
      throw e;
    }
    
    if (!isCancel())
    {
      // refresh the menu titles synchronously on the UI thread
      UIComponent.invokeAndWait(new MenuTitleRefresher(this));
    }

    UIDesigner designer = wizardManager.getDesigner();
    if (designer != null)
    {
      if (workScreenClassName != null)
      {
        // reselect the proper work screen after this wizard has finished
        IDataBook workScreens = wizardManager.getDataBook("workScreens");
        int row = workScreens.searchNext(new Equals("CLASSNAME", workScreenClassName));
        if (row >= 0)
        {
          workScreens.setSelectedRow(row);
          
          // The designer's current screen source supplies the component instance matching the
          // component name saved in the constructor.
          SimpleJavaSource screenSource = designer.getWorkScreenInstances();
          if (designerComponentName != null)
          {
            if (screenSource != null)
            {
              IComponent component = (IComponent)screenSource.getFieldValue(designerComponentName);
              if (component != null)
              {
                designer.doSelectComponent(component);
              }
            }
          }
          else
          {
            designer.checkToFront();
          }
        }
      }
    }
    
    if (isCancel() && reloadOnCancel)
    {
      // reload the screen list synchronously on the UI thread
      UIComponent.invokeAndWait(new MenuReloader(this));
    }
  }
  
  /**
   * Joins the given array to a menu structure string.
   * 
   * @param path the current menu structure
   * @return the string representation of the menu structure
   */
  private String joinMenuStructure(ArrayUtil<String> path)
  {
    StringBuffer menuStructure = new StringBuffer();
    for (int j = 0; j < path.size(); j++)
    {
      if (j > 0)
      {
        menuStructure.append('/');
      }
      menuStructure.append(path.get(j));
    }
    if (menuStructure.length() == 0)
    {
      return null;
    }
    return menuStructure.toString();
  }
  
  /**
   * Moves a certain range of rows to a new position.
   * 
   * @param source the source index of the rows
   * @param destination the destination of the first row
   * @param size the number of rows to move
   * @param indentOffset an indent offset considered when moving up / down
   * @throws ModelException if updating menu books fail
   */
  private void moveRows(int source, int destination, int size, int indentOffset) throws ModelException
  {
    // Detached so the temporary selections below do not refresh the detail panel for every row.
    menuBook.eventAfterRowSelected().removeListener(this);
    
    if (source >= destination)
    {
      for (int i = 0; i < source - destination; i++)
      {
        menuBook.setSelectedRow(destination + i);
        // shift the rows in between behind the moved rows
        menuBook.setValue("SORT", BigDecimal.valueOf(destination + i + size));
      }
      for (int i = 0; i < size; i++)
      {
        menuBook.setSelectedRow(source + i);
        menuBook.setValue("SORT", BigDecimal.valueOf(destination + i));
        // shift the indent of the moved rows by the given offset
        menuBook.setValue("INDENT", BigDecimal.valueOf(getIndent(menuBook) + indentOffset));
      }
    }
    else
    {
      for (int i = 0; i < destination - source; i++)
      {
        menuBook.setSelectedRow(source + size + i);
        menuBook.setValue("SORT", BigDecimal.valueOf(source + i));
      }
      for (int i = 0; i < size; i++)
      {
        menuBook.setSelectedRow(source + i);
        menuBook.setValue("SORT", BigDecimal.valueOf(destination + i));
        menuBook.setValue("INDENT", BigDecimal.valueOf(getIndent(menuBook) + indentOffset));
      }
    }
    menuBook.saveAllRows();
    // Setting the sort again makes the book reorder its rows by the new SORT values.
    menuBook.setSort(menuBook.getSort());
    menuBook.setSelectedRow(destination);
    
    menuBook.eventAfterRowSelected().addListener(this, "doAfterRowSelected");
    doAfterRowSelected();
  }
  
  /**
   * Gets the indent of the given row.
   * 
   * @param dataRow the data row to examine
   * @return the indent, 0 if no indent is set or -1 if there is no row
   * @throws ModelException if the indent cannot be fetched
   */
  private int getIndent(IDataRow dataRow) throws ModelException
  {
    if (dataRow == null)
    {
      return -1;
    }
    
    BigDecimal pos = (BigDecimal)dataRow.getValue("INDENT");
    
    if (pos == null)
    {
      return 0;
    }
    else
    {
      return pos.intValue();
    }
  }
  
  /**
   * Gets whether the given row represents a work screen.
   * 
   * @param dataRow a data row
   * @return 1 for a work screen entry, 0 for a menu level
   * @throws ModelException if the value cannot be fetched
   */
  private int getIdOffset(IDataRow dataRow) throws ModelException
  {
    if (dataRow.getValue("ID") == null)
    {
      // this is an indent level
      return 0;
    }
    else
    {
      // if we've selected a work screen,
      // we have to take into account the work screen we have selected
      return 1;
    }
  }
  
  /**
   * Counts the number of entries for the current menu selection.
   * If the selected row represents a work screen, this method returns one.
   * Otherwise the level and all deeper rows that follow are counted.
   * 
   * @return the number of rows
   * @throws ModelException if the count fails
   */
  private int getSelectedIndent() throws ModelException
  {
    return countChildRows(menuBook.getSelectedRow());
  }

  /**
   * Counts the number of entries for a certain menu selection.
   * If the row represents a work screen, this method returns one.
   * Otherwise the level and all deeper rows that follow are counted.
   * 
   * @param row the index of the selected row
   * @return the number of rows
   * @throws ModelException if the count fails
   */
  private int countChildRows(int row) throws ModelException
  {
    IDataRow dataRow = menuBook.getDataRow(row);
    
    if (dataRow != null && dataRow.getValue("ID") != null)
    {
      // this is a work screen entry, not a level
      return 1;
    }
    
    int indent = getIndent(dataRow);
    int rows = row + 1;
    
    // The rows that follow and are deeper than the level belong to it; a null row (past the end)
    // gives -1 and counts as one row.
    while (rows < menuBook.getRowCount() && getIndent(menuBook.getDataRow(rows)) > indent)
    {
      rows++;
    }
    
    return rows - row;
  }
  
  /**
   * Sets the enabled state for the move up/down buttons 
   * based on the currently selected row.
   * 
   * @throws ModelException if the enabled state can't be set
   */
  public void setMoveUpDownEnabled() throws ModelException
  {
    if (menuBook.getSelectedRow() < 0)
    {
      return;
    }
    
    int row = menuBook.getSelectedRow();
    int indent = getIndent(menuBook);
    int idOffset = getIdOffset(menuBook);
    
    // An indented entry can always move up or down, since it can at least change level; only
    // top-level entries are bound by the list edges.
    if (indent > idOffset)
    {
      menuTable.setMoveUpEnabled(true);
    }
    else 
    {
      // A top-level screen cannot move above row 1, because row 0 has to remain a level for it to
      // belong to.
      menuTable.setMoveUpEnabled(row > idOffset);
    }
    
    moveTopButton.setEnabled(menuTable.isMoveUpEnabled());

    if (indent > idOffset)
    {
      menuTable.setMoveDownEnabled(true);
    }
    else
    {
      row++;
      // Move down is only possible if another row follows the subtree of this entry.
      while (row < menuBook.getRowCount() && getIndent(menuBook.getDataRow(row)) > indent)
      {
        row++;
      }
      menuTable.setMoveDownEnabled(row < menuBook.getRowCount());
    }
    
    moveBottomButton.setEnabled(menuTable.isMoveDownEnabled());
  }
  
  /**
   * Colors the background for areas/screens.
   * 
   * @param dataBook the data book of a data row
   * @param dataPage the data page of the cell(s)
   * @param dataRow the data row to format
   * @param columnName the name of the column
   * @param row the row index
   * @param column the column index
   * @return the cell format or <code>null</code>
   */
  public ICellFormat doFormatCell(IDataBook dataBook, 
                                  IDataPage dataPage, 
                                  IDataRow dataRow, 
                                  String columnName, 
                                  int row, 
                                  int column)
  {
    try
    {
      if (!columnName.equals("TITLE"))
      {
        return null;
      }
      
      BigDecimal id = (BigDecimal)dataRow.getValue("ID"); 
      int indent = getIndent(dataRow); 
      
      if (indent > 0)
      {
        UIImage image;
        String key;
        // Formats are cached per kind and indent, for example "WS2" or "MENU1", so only one format
        // is created for each combination.
        key = id != null ? "WS" : "MENU";
        key += indent; 
        
        UICellFormat format = formatCache.get(key);
        if (format == null)
        {
          if (id != null)
          {
            // work screens
            image = windowIcon;
          }
          else
          {
            // child entries / levels
            image = submenuIcon;
          }

          // Indents the icon by 10 pixels per level, for example 30 pixels at indent 3.
          format = new UICellFormat(UIColor.white, null, null, image, indent * 10);
          formatCache.put(key, format);
        }
        
        return format;
      }

      // Indent 0 rows are top-level levels; the hidden level is coloured differently.
      if (hiddenTitle.equals(dataRow.getValue("TITLE")))
      {
        return hiddenFormat;
      }
      else
      {
        return normalFormat;
      }
    }
    catch (Exception ex)
    {
      // nothing to do
    }
    
    return null;
  }

  /**
   * Performs the "move up" action.
   * 
   * @throws Exception if any error occurs
   */
  public void doMoveUp() throws Exception
  {
    // Saves a pending title edit before the rows are reordered.
    menuBook.saveAllRows();
    
    int source = menuBook.getSelectedRow();
    int indent = getIndent(menuBook);
    int idOffset = getIdOffset(menuBook);
    // A screen moves alone; a level moves together with all deeper rows below it.
    int count = getSelectedIndent(); // for a work screen we just count the selected level
    
    // destination is the index of the previous row, before we move up
    IChangeableDataRow destinationRow = menuBook.getDataRow(source - 1);
    int dIndent = getIndent(destinationRow);
    int dIdOffset = getIdOffset(destinationRow);
    
    int destination;
    int iIndentOffset;
    // The row above is the direct parent level: the entry moves above it, and a screen keeps at
    // least indent 1 (and a level at least the parent's indent), so it does not leave the tree.
    if (indent == dIndent + 1)
    {
      // we are child element that is pushed up by deeper levels becomes a child
      // of the sibling above
      destination = source - 1;
      iIndentOffset = Math.max(idOffset, dIndent);
    }
    else if (dIndent - dIdOffset >= indent)
    {
      // a level with more levels at top, we became sublevel of the next item
      destination = source;
      iIndentOffset = indent + 1;
    }
    else
    {
      // a level with or without work screens at top, we move up
      destination = source - 1;
      iIndentOffset = dIndent;
    }
    
    // moveRows takes the change in indent, not the target indent.
    moveRows(source, destination, count, iIndentOffset - indent);
  }

  /**
   * Performs the "move down" action.
   * 
   * @throws Exception if any error occurs
   */
  public void doMoveDown() throws Exception
  {
    menuBook.saveAllRows();
    
    int source = menuBook.getSelectedRow();
    int indent = getIndent(menuBook);
    int idOffset = getIdOffset(menuBook);
    int count = getSelectedIndent();
    
    // The first row after the selected entry's subtree, or null at the end of the list.
    IDataRow dataRow = menuBook.getDataRow(source + count);
    boolean isWorkScreen;
    
    int destination;
    int iIndentOffset;
    
    // When nothing follows, or what follows is shallower, the entry stays in place and moves out
    // by one level.
    if (dataRow == null || Math.max(idOffset, getIndent(dataRow)) < indent)
    {
      // a level with or without work screens at bottom, we move down
      destination = source;
      iIndentOffset = indent - 1;
    }
    else
    {
      isWorkScreen = dataRow.getValue("ID") != null; 
      if (isWorkScreen)
      {
        // our item takes the level of the following work screen
        destination = source + 1;
        iIndentOffset = getIndent(dataRow);
      }
      else
      {
        // our item becomes a child of the following level
        destination = source + 1;
        iIndentOffset = getIndent(dataRow) + 1;
      }
    }
    
    moveRows(source, destination, count, iIndentOffset - indent);
  }

  /**
   * Performs the "move top" action.
   * 
   * @throws Exception if any error occurs
   */
  public void doMoveTop() throws Exception
  {
    menuBook.saveAllRows();
    
    int source = menuBook.getSelectedRow();
    int indent = getIndent(menuBook);
    int idOffset = getIdOffset(menuBook);
    int count = getSelectedIndent();

    // Searches upward for the nearest top-level row; a screen is put just after that row
    // (destination + idOffset) at indent 1, while a level goes in front of it at indent 0.
    int destination = source - idOffset - 1;
    while (destination >= 0 && getIndent(menuBook.getDataRow(destination)) > 0)
    {
      destination--;
    }
    
    moveRows(source, destination + idOffset, count, idOffset - indent);
  }
  
  /**
   * Performs the "move bottom" action.
   * 
   * @throws Exception if any error occurs
   */
  public void doMoveBottom() throws Exception
  {
    menuBook.saveAllRows();
    
    int source = menuBook.getSelectedRow();
    int indent = getIndent(menuBook);
    int idOffset = getIdOffset(menuBook);
    int count = getSelectedIndent();
    
    int destination;
    int rows;
    
    // Skips to the next top-level row after the selected entry.
    rows = source + 1 + idOffset;
    while (rows < menuBook.getRowCount() && getIndent(menuBook.getDataRow(rows)) > 0)
    {
      rows++;
    }
    
    if (idOffset == 0)
    {
      // A level is moved to after the subtree of the next top-level row; the block's own size is
      // taken off because the rows move up by that much once the block is removed.
      destination = (rows + (countChildRows(rows) - count));
    }
    else
    {
      // A screen is put as the last child before the next top-level row, at indent 1.
      destination = rows - idOffset;
    }

    moveRows(source, destination, count, idOffset - indent);    
  }
  
  /**
   * Updates the selected menu book entry on user changes.
   * 
   * @param event data row event
   * @throws Throwable if the value can't be saved
   */
  public void doValueChanged(DataRowEvent event) throws Throwable
  {
    // find the menu entry of the changed work screen
    int i = menuBook.searchNext(new Equals("ID", workScreenBook.getValue("ID")));
    if (i >= 0)
    {
      int j = menuBook.getSelectedRow();
      // The flag keeps doMenuChanged from writing this TITLE back to workScreenBook TEXT, which
      // would loop back here.
      syncingTitle = true;
      try
      {
        menuBook.setSelectedRow(i);
        menuBook.setValue("TITLE", event.getChangedDataRow().getValue("TEXT"));
        menuBook.saveSelectedRow();
        menuBook.setSelectedRow(j);
      }
      finally
      {
        syncingTitle = false;
      }
    }
  }

  /**
   * Called every time after a new row has been selected.
   * 
   * @throws ModelException if cell editors cannot be adjusted
   */
  public void doAfterRowSelected() throws ModelException
  {
    BigDecimal id = (BigDecimal)menuBook.getValue("ID");
    
    if (id != null)
    {
      int row = workScreenBook.searchNext(new Equals("ID", id));
      workScreenBook.setSelectedRow(row);
      menuBook.setDeleteEnabled(isProjX);
    }
    else
    {
      // A level has no work screen, so the details bound to workScreenBook are left without a row.
      workScreenBook.setSelectedRow(-1);
      
      int indent = getIndent(menuBook);
      // A level may only be deleted when it has no children, that is when the next row is not
      // deeper; past the end, getIndent returns -1, so deletion is allowed.
      menuBook.setDeleteEnabled(getIndent(menuBook.getDataRow(menuBook.getSelectedRow() + 1)) <= indent);
      
      if (indent == 0 && hiddenTitle != null && hiddenTitle.equals(menuBook.getValue("TITLE")))
      {
        newTitleEditor.setBackground(hiddenFormat.getBackground());
      }
      else
      {
        newTitleEditor.setBackground(null);
      }
      
    }
    
    titleLabel.setVisible(id != null);
    titleEditor.setVisible(id != null);
     
    newTitleLabel.setVisible(id == null);
    newTitleEditor.setVisible(id == null);

    if (desktopIconPanel != null)
    {
      menuLabel.setEnabled(id != null);
      menuSizeLabel.setEnabled(id != null);
      
      toolbarLabel.setEnabled(id != null);
      toolbarSizeLabel.setEnabled(id != null);
      
      menubarLabel.setEnabled(id != null);
      menubarSizeLabel.setEnabled(id != null);

      desktopIconPanel.setEnabled(id != null);
      toolbarIconPanel.setEnabled(id != null);
      webIconPanel.setEnabled(id != null);
    }
    
    shortcutLabel.setEnabled(id != null);
    
    toolbarTitleLabel.setEnabled(id != null);
    
    desktopLabel.setEnabled(id != null);
    browserLabel.setEnabled(id != null);
    mobileLabel.setEnabled(id != null);

    setMoveUpDownEnabled();
    
    desktopIconPanel.doRefresh();
    toolbarIconPanel.doRefresh();
    webIconPanel.doRefresh();
  }  
  
  /**
   * Initializes the indent for new rows.
   * 
   * @param dataBookEvent event object
   * @throws Throwable if the indent can't be saved
   */
  public void doAfterInserting(DataBookEvent dataBookEvent) throws Throwable
  {
    int pos = menuBook.getSelectedRow();
    BigDecimal d;
    BigDecimal sort;
    IDataRow dataRow;
    if (pos <= 0)
    {
      d = BigDecimal.ZERO;
      sort = BigDecimal.ONE.negate();
    }
    else
    {
      // take the indent of the previous entry
      dataRow = menuBook.getDataRow(pos - 1);
      d = (BigDecimal)dataRow.getValue("INDENT");
      if (dataRow.getValue("ID") == null)
      {
        // below a menu level the new entry becomes a child
        d = d.add(BigDecimal.ONE);
      }
      // the sorted book keeps the new entry after the previous one
      sort = ((BigDecimal)dataRow.getValue("SORT")).add(new BigDecimal("0.5"));
    }
  
    menuBook.setValue("INDENT", d);
    menuBook.setValue("SORT", sort);
    menuBook.saveSelectedRow();
  }
  
  /**
   * Updates the entries on the fly.
   * 
   * @param event a data change event
   * @throws Throwable on any update error
   */
  public void doMenuChanged(DataRowEvent event) throws Throwable
  {
    if ((BigDecimal)menuBook.getValue("ID") != null)
    {
      if (!syncingTitle)
      {
        workScreenBook.setValue("TEXT", event.getChangedDataRow().getValue("TITLE"));
      }
    }
    else
    {
      if (getIndent(menuBook)  == 0 && hiddenTitle != null && hiddenTitle.equals(menuBook.getValue("TITLE")))
      {
        newTitleEditor.setBackground(hiddenFormat.getBackground());
      }
      else
      {
        newTitleEditor.setBackground(null);
      }
    }
  }
  
  /**
   * Called after deleting a menu level.
   * 
   * @param event data book event
   * @throws Throwable if the deletion fails
   */
  public void doAfterDeleting(DataBookEvent event) throws Throwable
  {
    // Level rows exist only in menuBook, so their deletion is saved straight away.
    if ((BigDecimal)menuBook.getValue("ID") == null)
    {
      menuBook.saveSelectedRow();
    }
  }
  
  /**
   * Starts the delete wizard instead of deleting a work screen entry directly.
   * 
   * @param event the data book event
   * @throws Throwable if the operation fails
   */
  public void doBeforeDeleting(DataBookEvent event) throws Throwable
  {
    BigDecimal id = (BigDecimal)menuBook.getValue("ID");
    
    if (id != null)
    {
      EmbeddedApplication embeddedApp = wizardManager.getVisionX().getCurrentApplication();
      try
      {
        ProjX app = (ProjX)embeddedApp.getApplication();

        String className = event.getOriginalDataRow().getValueAsString("CLASSNAME");
        AbstractConnection connection = app.createWorkScreenConnection(className);
        connection.open();
        try
        {
          UIDesigner designer = embeddedApp.getDesigner();
          RemoteWorkScreen remoteScreen = designer.loadWorkScreen(embeddedApp.getApplication(), className, connection, null);
          if ((Object)remoteScreen instanceof DataSourceWorkScreen)
          {
            designer.doSelectComponent((IComponent)null);
            designer.doSynchronizeServer(className);
            
            try
            {
              Map<String, Object> m = new HashMap<String, Object>();
              m.put("DATASOURCE", ((DataSourceWorkScreen)(Object)remoteScreen).getDataSource());
              // Tells the wizard not to change the menu itself; WizardFinishListener handles that
              // once the wizard frame is closed.
              m.put("IGNORE_MENU_UPDATE", Boolean.TRUE);
              wizardManager.showWizard(DeleteWorkScreenWizard.class, m).eventWizardFrameClosed().addListener(
                  new WizardFinishListener(MenuWorkScreen.this, app, className));
            }
            catch (Throwable e)
            {
              error(e);
            }
          }
        }
        finally
        {
          CommonUtil.close(connection);
        }
      }
      catch (Exception e)
      {
        error(e);
        showError(MenuWorkScreen.this, "Can't delete screen!");
      }
      
      // cancel the menu deletion - we're dealing with the work screen instead
      throw new SilentAbortException();
    }
  }

	/** 
	 * The Class ImagePanel.
	 */
	public static class ImagePanel extends UIPanel
	{
  
	  /** Form layout. */
	  private UIFormLayout formLayout = new UIFormLayout();
  
	  /** Border layout. */
	  private UIBorderLayout borderLayout = new UIBorderLayout();
  
	  /** Panel used to paint the border and the background. */
	  private UIPanel iconPanel = new UIPanel();

	  /** Icon component itself. */
	  private UIIcon iconComponent = new UIIcon();
  
	  /** Icon name label. */
	  private UILabel nameLabel = new UILabel();
  
	  /** Icon size label. */
	  private UILabel sizeLabel = new UILabel();
  
	  /** Choose button. */
	  private UIButton chooseButton = new UIButton();
  
	  /** Removal button. */
	  private UIButton clearButton = new UIButton();
  
	  /** The data book currently used for editing the images. */
	  private IDataBook dataBook;

	  /** The column name for the image source. */
	  private String columnName;
  
	  /** The icon size. */
	  private int iconSize;

	  /** the wizard manager for firing the image search window. */
	  private WizardManager wizardManager;

	  /**
	   * Creates a new instance of <code>ImagePanel</code>.
	   * 
	   * @param wizardManager the wizard manager for the image search
	   * @param dataBook the data book of every image
	   * @param columnName the name of the image source column
	   * @param iconSize size of the icon.
	   */
	  public ImagePanel(WizardManager wizardManager, IDataBook dataBook, String columnName, int iconSize)
	  {
	    this.wizardManager = wizardManager;
	    this.dataBook = dataBook;
	    this.columnName = columnName;
	    this.iconSize = iconSize;
	    buildUi();
	  }
  
	  /**
	   * Builds up the UI.
	   */
	  private void buildUi()
	  {
	    iconComponent.setPreferredSize(48, 48);
	    iconComponent.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
	    iconComponent.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
	    iconComponent.setBackground(UIColor.white);
    
	    borderLayout.setMargins(1, 1, 1, 1);

	    iconPanel.setLayout(borderLayout);
	    iconPanel.setBackground(UIColor.gray);
	    iconPanel.add(iconComponent, "Center");
    
	    chooseButton.setText("Search...");
	    chooseButton.setFocusable(false);
	    chooseButton.setBackground(null);
	    chooseButton.eventAction().addListener(this, "doChoose");
    
	    // easier to see clear button
	    clearButton.setMargins(2, 2, 1, 1);
	    clearButton.setToolTipText("Clear");
	    clearButton.setImage(UIImage.getImage("REMOVE_SMALL"));
	    clearButton.setFocusable(false);
	    clearButton.setBackground(null);
	    clearButton.setBorderOnMouseEntered(true);
	    clearButton.eventAction().addListener(this, "doRemove");
    
	    // layout the elements in an optimal way
	    setBackground(null);
    
	    formLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
	    formLayout.setMargins(0, 0, 0, 0);
	    formLayout.setVerticalGap(0);
	    setLayout(formLayout);

	    // The icon box spans both rows in column 0, with the name and size labels on the top row and
	    // the buttons on the bottom row.
	    add(iconPanel, formLayout.getConstraints(0, 0, 0, -1));
	    add(nameLabel, formLayout.getLeftAlignedConstraints(1, 0));
	    add(sizeLabel, formLayout.getConstraints(2, 0));
	    add(chooseButton, formLayout.getLeftAlignedConstraints(1, -1));
	    add(clearButton, formLayout.getConstraints(2, -1));
    
	    IFormLayout.IConstraints chooseButtonConstraints = 
	      formLayout.getConstraints(chooseButton);
	    IFormLayout.IConstraints clearButtonConstraints = 
	      formLayout.getConstraints(clearButton);
    
	    // The clear button and the size label are anchored to the right edge of their neighbour rather
	    // than to a column, so they follow right after it and do not stretch to the panel's edge.
	    clearButtonConstraints.setLeftAnchor(formLayout.createAnchor(
	        chooseButtonConstraints.getRightAnchor(), formLayout.getHorizontalGap()));
	    clearButtonConstraints.setRightAnchor(null);
    
	    IFormLayout.IConstraints nameLabelConstraints = 
	      formLayout.getConstraints(nameLabel);
	    IFormLayout.IConstraints sizeLabelConstraints = 
	      formLayout.getConstraints(sizeLabel);

	    sizeLabelConstraints.setLeftAnchor(formLayout.createAnchor(
	        nameLabelConstraints.getRightAnchor(), formLayout.getHorizontalGap()));
	    sizeLabelConstraints.setRightAnchor(null);
	  }
  
	  /**
	   * {@inheritDoc}
	   */
	  @Override
	  public void setEnabled(boolean enabled)
	  {
	    super.setEnabled(enabled);
    
	    chooseButton.setEnabled(enabled);
	    try
	    {
	      // display the clear button only if there is something to clear
	      clearButton.setEnabled(enabled && dataBook.getValueAsString(columnName) != null);
	    }
	    catch (Exception ex)
	    {
	    }
    
	    nameLabel.setEnabled(enabled);
	    sizeLabel.setEnabled(enabled);
    
	    if (enabled)
	    {
	      iconComponent.setBackground(UIColor.white);
	    }
	    else
	    {
	      iconComponent.setBackground(UIColor.controlReadOnlyBackground);
	    }
	  }
  
	  /**
	   * Searches for an image.
	   * 
	   * @throws Throwable if the image search fails. 
	   */
	  public void doChoose() throws Throwable
	  {
	    WizardFrame wizardFrame = wizardManager.showWizard(ImageChooserWizard.class);
	    // The wizard's close is not taken as a reason to restore rows, so the image saved in
	    // doStoreImage is kept.
	    wizardFrame.setIgnoreRestoreOnClose(true);
	    wizardFrame.eventWizardFrameClosed().addListener(this, "doStoreImage");
	  }
  
	  /**
	   * Stores the selected image.
	   * 
	   * @throws Exception if any exception occurs
	   */
	  public void doStoreImage() throws Exception
	  {
	    // Null when the chooser was closed without choosing an image; the stored value is then kept
	    // and only the display is refreshed.
	    String imageName = (String)wizardManager.getWizardData("IMAGECHOOSER_IMAGE_NAME"); 
	    if (imageName != null)
	    {
	      dataBook.setValue(columnName, imageName);
	      dataBook.saveSelectedRow();
	    }
	    doRefresh();
	  }
  
	  /**
	   * Removes the image reference.
	   * 
	   * @throws ModelException if the image removal fails
	   */
	  public void doRemove() throws ModelException
	  {
	    dataBook.setValue(columnName, null);
	    dataBook.saveSelectedRow();
	    doRefresh();
	  }
  
	  /**
	   * Refreshes member components for the current image.
	   * 
	   * @throws ModelException if data cannot be fetched
	   */
	  public void doRefresh() throws ModelException
	  {
	    String imageName = dataBook.getValueAsString(columnName);
	    boolean showNoImage = false;
	    if (imageName == null)
	    {
	      showNoImage = true;
	    }
	    else
	    {
	      UIImage image = UIImage.getImage(imageName);
	      if (image != null)
	      {
	        iconComponent.setImage(new SwingImage(
	            image.getImageName(), 
	            ImageUtil.getScaledIcon((ImageIcon)image.getResource(), iconSize, iconSize, true)));
	        nameLabel.setText(VisionXUtil.formatImageName(image));
	        sizeLabel.setText("(" + image.getWidth() + " x " + image.getHeight() + ")");
	      }
	      else
	      {
	        showNoImage = true;
	      }
	    }

	    if (showNoImage)
	    {
	      iconComponent.setImage(null);
	      nameLabel.setText("<No Image>");
	      sizeLabel.setText(null);
	    }
    
	    // The clear button is enabled whenever there is a name to clear, even one whose image did not
	    // load.
	    clearButton.setEnabled(imageName != null);
	  }
	}

}
