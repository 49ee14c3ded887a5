package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
import com.obnodor.apps.components.web.InsertButton;
import com.obnodor.apps.components.web.TableMenuButton;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.Style;

/**
 * Generated table preview consisting of a form and another table as detail.
 */
public class UniversalTableFormUIPreviewCols3LeftTableWorkScreen extends AbstractPreviewWorkScreen
{
  /** First name universal editor. */
  private UIEditor firstNameEditor = new UIEditor();

  /** Last name universal editor. */
  private UIEditor lastNameEditor = new UIEditor();

  /** Birthday universal editor. */
  private UIEditor birthdayEditor = new UIEditor();

  /** Group details panel. */
  private UIGroupPanel detailsPanel = new UIGroupPanel();

  /** Group todos panel. */
  private UIGroupPanel todosPanel = new UIGroupPanel();

  /** Form layout positioning group panels. */
  private UIFormLayout groupsLayout = new UIFormLayout();

  /** Form layout positioning components. */
  private UIFormLayout todosLayout = new UIFormLayout();

  /** Work screen table overview. */
  private NavigationTable navigationTable = new NavigationTable();

  /** Todos table preview. */
  private NavigationTable todosTable = new NavigationTable();

  /** New record button in toolbar. */
  private InsertButton newButton = new InsertButton();

  /** Table menu button in toolbar. */
  private TableMenuButton tableMenuButton = new TableMenuButton();

  /** Filter editor in toolbar. */
  private FilterEditor filterEditor = new FilterEditor();

  /** Form layout for toolbar panel. */
  private AdvancedFormLayout toolbarLayout = new AdvancedFormLayout();

  /** Details form layout. */
  private AdvancedFormLayout detailsLayout = new AdvancedFormLayout();

  /** Table panel. */
  private UIPanel overviewPanel = new UIPanel();

  /** Toolbar panel. */
  private UIPanel toolbarPanel = new UIPanel();

  /** Details panel. */
  private UIPanel detailsContainer = new UIPanel();

  /** Groups container. */
  private UIPanel groupsPanel = new UIPanel();

  /** Navigation form/table with detail view. */
  private MorphPanel morphPanel = new MorphPanel();

  /** Border layout used as work screen panel layout. */
  private UIBorderLayout borderLayout = new UIBorderLayout();

  /** Work screen overview border layout. */
  private UIBorderLayout overviewBorderLayout = new UIBorderLayout();

  /** Details screen border layout. */
  private UIBorderLayout detailsBorderLayout = new UIBorderLayout();

  /**
   * Creates a new instance of <code>UniversalTableFormUIPreviewCols3LeftTableWorkScreen</code>.
   * 
   * @param pApplication enclosing application.
   * @param pConnection application connection.
   * @param pParameters parameter map.
   * @throws Throwable initialization or data loading errors.
   */  
  public UniversalTableFormUIPreviewCols3LeftTableWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, 
                                              Map<String, Object> pParameters) throws Throwable
  {
    // The base class runs first, so dataBook and dataBookDetail are available to the sample data
    // and components set up below.
    super(pApplication, pConnection, pParameters);
    // Sample data is loaded before the components are built, so the tables and editors bind to
    // books that are already filled.
    initSampleData();
    initComponents();
  }

  /**
   * Init sample data for WYSIWYG preview.
   *
   * @throws Throwable in case of errors.
   */
  private void initSampleData() throws Throwable
  {
  }

  /**
   * Method to init the work screen panel.
   * 
   * @throws Throwable if something went wrong
   */
  private void initComponents() throws Throwable
  {
    overviewBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));
    detailsBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));

    // groups panel
    
    groupsPanel.setLayout(groupsLayout);
    groupsPanel.add(detailsPanel, groupsLayout.getConstraints(0, 0, -1, 0));       
    groupsPanel.add(todosPanel, groupsLayout.getConstraints(0, 1, -1, -1));       
      
    toolbarLayout.setMargins(new UIInsets(5, 2, 10, 2));
    // Anchor r-3 is the right edge of the filter editor, which spans up to column -3. It is moved
    // 20 pixels, which leaves a gap before the menu button.
    toolbarLayout.setAnchorConfiguration("r-3=-20");
            
    // Labels go above the editors only in the mini layout.
    detailsLayout.setLabelPositionMini(LabelPosition.Top);
        
    filterEditor.setDataRow(dataBook);

    // The button is bound to the morph panel so that its action can act on that panel's views.
    tableMenuButton.setTabsetPanel(morphPanel);
    tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
    tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
    tableMenuButton.setDataBook(dataBook);
    
    newButton.setText("New");
    newButton.setTabsetPanel(morphPanel);
    newButton.setImage(UIImage.getImage("ADD_SMALL"));
    newButton.setDataBook(dataBook);
    
    navigationTable.setToolBarVisible(false);
    navigationTable.setMaximumSize(new UIDimension(450, 350));
    navigationTable.setDataBook(dataBook);
    
    // The detail table shows the rows of dataBookDetail, which belong to the selected master
    // record.
    todosTable.setMaximumSize(new UIDimension(450, 350));
    todosTable.setDataBook(dataBookDetail);
    // Auto resize is off, so the columns keep their own widths and do not shrink to fit the panel.
    todosTable.setAutoResize(false);
    
    groupsLayout.setMargins(new UIInsets(0, 0, 0, 0));
    
    // A top margin of 10 separates the table from the group caption.
    todosLayout.setMargins(new UIInsets(10, 0, 0, 0));
    
    todosPanel.setText("Todos");
    todosPanel.setLayout(todosLayout);
    todosPanel.add(todosTable, todosLayout.getConstraints(0, 0, -1, -1));
    
    firstNameEditor.setDataRow(dataBook);
    firstNameEditor.setColumnName("FIRST_NAME");
    lastNameEditor.setDataRow(dataBook);
    lastNameEditor.setColumnName("LAST_NAME");
    birthdayEditor.setDataRow(dataBook);
    birthdayEditor.setColumnName("BIRTHDAY");
    
    detailsPanel.setText("Details");
    detailsPanel.setLayout(detailsLayout);
    // The three editors sit in columns 0, 1 and 2 of row 0, which gives the three-column form.
    detailsPanel.add(firstNameEditor, detailsLayout.getConstraints(0, 0));
    detailsPanel.add(lastNameEditor, detailsLayout.getConstraints(1, 0));
    detailsPanel.add(birthdayEditor, detailsLayout.getConstraints(2, 0));
    
    toolbarPanel.setLayout(toolbarLayout);
    // The filter editor stretches from column 0 to column -3, so the menu and new buttons keep the
    // last two right-hand columns.
    toolbarPanel.add(filterEditor, toolbarLayout.getConstraints(0, 0, -3, 0));
    toolbarPanel.add(tableMenuButton, toolbarLayout.getVCenterConstraints(-2, 0));
    toolbarPanel.add(newButton, toolbarLayout.getVCenterConstraints(-1, 0));
    
    overviewPanel.setLayout(overviewBorderLayout);
    overviewPanel.add(toolbarPanel, UIBorderLayout.NORTH);
    overviewPanel.add(navigationTable, UIBorderLayout.CENTER);
    
    detailsContainer.setLayout(detailsBorderLayout);
    detailsContainer.add(groupsPanel, UIBorderLayout.CENTER);
    
    // The tab header is hidden, so only the navigation mode and the display mode switch between
    // the overview and the details.
    morphPanel.setTabHeaderVisible(false);
    morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
    morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
    // In split mode the overview table and the details form are shown side by side.
    morphPanel.setDisplayMode(DisplayMode.Split);
    morphPanel.setButtonPanelVisible(true);
    morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
    morphPanel.add(overviewPanel, "Overview");
    morphPanel.add(detailsContainer, "Details");
    
    setLayout(borderLayout);
    // The nopadding style removes the work screen padding, because the morph panel sets its own
    // margins.
    setStyle(new Style("nopadding"));

    add(morphPanel, UIBorderLayout.CENTER);
  }
}
