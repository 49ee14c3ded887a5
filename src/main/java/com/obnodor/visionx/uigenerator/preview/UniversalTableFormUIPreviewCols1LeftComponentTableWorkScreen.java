package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.ComponentTable;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
import com.obnodor.apps.components.web.DeleteButton;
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

public class UniversalTableFormUIPreviewCols1LeftComponentTableWorkScreen extends AbstractPreviewWorkScreen
{

  private DeleteButton deleteButton = new DeleteButton();

  private ComponentTable componentTable = new ComponentTable();

  private UIEditor firstNameEditor = new UIEditor();

  private UIEditor lastNameEditor = new UIEditor();

  private UIEditor birthdayEditor = new UIEditor();

  private UIEditor todoEditor = new UIEditor();

  private UIGroupPanel detailsGroupPanel = new UIGroupPanel();

  private UIGroupPanel todosGroupPanel = new UIGroupPanel();

  private UIFormLayout groupsFormLayout = new UIFormLayout();

  private UIFormLayout todosFormLayout = new UIFormLayout();

  private UIFormLayout tableFormLayout = new UIFormLayout();

  private NavigationTable navigationTable = new NavigationTable();

  private InsertButton insertButton = new InsertButton();

  private InsertButton addTodoButton = new InsertButton();

  private TableMenuButton tableMenuButton = new TableMenuButton();

  private FilterEditor filterEditor = new FilterEditor();

  private AdvancedFormLayout anchoredFormLayout = new AdvancedFormLayout();

  private AdvancedFormLayout detailsFormLayout = new AdvancedFormLayout();

  private UIPanel overviewPanel = new UIPanel();

  private UIPanel toolbarPanel = new UIPanel();

  private UIPanel detailsPanel = new UIPanel();

  private UIPanel groupsPanel = new UIPanel();

  private MorphPanel morphPanel = new MorphPanel();

  private UIBorderLayout borderLayout = new UIBorderLayout();

  private UIBorderLayout overviewBorderLayout = new UIBorderLayout();

  private UIBorderLayout detailsBorderLayout = new UIBorderLayout();

  /**
   * super must run first, because initComponents binds the master and detail widgets to the
   * dataBook and dataBookDetail fields of the base class.
   */
  public UniversalTableFormUIPreviewCols1LeftComponentTableWorkScreen(
      IWorkScreenApplication applicationInstance, AbstractConnection connection,
      Map<String, Object> parameters) throws Throwable
  {
    super(applicationInstance, connection, parameters);

    initSampleData();

    initComponents();
  }

  private void initSampleData() throws Throwable
  {
  }

  private void initComponents() throws Throwable
  {
    overviewBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));

    detailsBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));

    groupsPanel.setLayout(groupsFormLayout);

    groupsPanel.add(detailsGroupPanel, groupsFormLayout.getConstraints(0, 0, -1, 0));

    groupsPanel.add(todosGroupPanel, groupsFormLayout.getConstraints(0, 1, -1, 1));

    anchoredFormLayout.setMargins(new UIInsets(5, 2, 10, 2));

    // Adjusts one anchor of the toolbar layout; the column indices used below (-3, -2 and -1)
    // refer to this same layout.
    anchoredFormLayout.setAnchorConfiguration("r-3=-20");

    detailsFormLayout.setLabelPositionMini(LabelPosition.Top);

    filterEditor.setDataRow(dataBook);

    // Linking the menu and New buttons to the MorphPanel ties them to the panel that shows the
    // Overview and Details pages.
    tableMenuButton.setTabsetPanel(morphPanel);

    tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));

    tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));

    tableMenuButton.setDataBook(dataBook);

    insertButton.setText("New");

    insertButton.setTabsetPanel(morphPanel);

    insertButton.setImage(UIImage.getImage("ADD_SMALL"));

    // New acts on the master dataBook, while addTodoButton below acts on dataBookDetail, so each
    // button inserts into a different book.
    insertButton.setDataBook(dataBook);

    addTodoButton.setText("Add Todos");

    addTodoButton.setMargins(new UIInsets(2, 2, 2, 2));

    addTodoButton.setImage(UIImage.getImage("ADD_SMALL"));

    addTodoButton.setHorizontalAlignment(0);

    addTodoButton.setDataBook(dataBookDetail);

    addTodoButton.setBorderPainted(false);

    addTodoButton.setBorderOnMouseEntered(true);

    navigationTable.setToolBarVisible(false);

    // Caps the overview table at 450 by 350, which limits how much room it takes in the Split
    // display.
    navigationTable.setMaximumSize(new UIDimension(450, 350));

    navigationTable.setDataBook(dataBook);

    groupsFormLayout.setMargins(new UIInsets(0, 0, 0, 0));

    tableFormLayout.setResponsive(Boolean.FALSE);

    tableFormLayout.setMargins(new UIInsets(2, 0, 3, 0));

    componentTable.setLayout(tableFormLayout);

    componentTable.setDataBook(dataBookDetail);

    componentTable.add(todoEditor, tableFormLayout.getConstraints(0, 0));

    componentTable.add(deleteButton, tableFormLayout.getVCenterConstraints(1, 0));

    todosGroupPanel.setText("Todos");

    todosGroupPanel.setLayout(todosFormLayout);

    todosGroupPanel.add(componentTable, todosFormLayout.getConstraints(0, 0, -1, 0));

    todosGroupPanel.add(addTodoButton, todosFormLayout.getConstraints(0, 1));

    firstNameEditor.setDataRow(dataBook);

    firstNameEditor.setColumnName("FIRST_NAME");

    lastNameEditor.setDataRow(dataBook);

    lastNameEditor.setColumnName("LAST_NAME");

    birthdayEditor.setDataRow(dataBook);

    birthdayEditor.setColumnName("BIRTHDAY");

    todoEditor.setDataRow(dataBookDetail);

    todoEditor.setColumnName("TODO");

    // The empty text leaves the delete button showing only its image.
    deleteButton.setText("");

    deleteButton.setMargins(new UIInsets(2, 2, 2, 2));

    deleteButton.setImage(UIImage.getImage("MESSAGE_ERROR_SMALL"));

    deleteButton.setDataBook(dataBookDetail);

    deleteButton.setBorderPainted(false);

    deleteButton.setBorderOnMouseEntered(true);

    detailsGroupPanel.setText("Details");

    detailsGroupPanel.setLayout(detailsFormLayout);

    // Each editor spans column 0 to -1 in its own row (0, 1 and 2), so the fields stack vertically
    // at full width.
    detailsGroupPanel.add(firstNameEditor, detailsFormLayout.getConstraints(0, 0, -1, 0));

    detailsGroupPanel.add(lastNameEditor, detailsFormLayout.getConstraints(0, 1, -1, 1));

    detailsGroupPanel.add(birthdayEditor, detailsFormLayout.getConstraints(0, 2, -1, 2));

    toolbarPanel.setLayout(anchoredFormLayout);

    // The filter runs from column 0 to column -3, stopping just before the menu button in column
    // -2 and the New button in column -1 at the right.
    toolbarPanel.add(filterEditor, anchoredFormLayout.getConstraints(0, 0, -3, 0));

    toolbarPanel.add(tableMenuButton, anchoredFormLayout.getVCenterConstraints(-2, 0));

    toolbarPanel.add(insertButton, anchoredFormLayout.getVCenterConstraints(-1, 0));

    overviewPanel.setLayout(overviewBorderLayout);

    overviewPanel.add(toolbarPanel, "North");

    overviewPanel.add(navigationTable, "Center");

    detailsPanel.setLayout(detailsBorderLayout);

    detailsPanel.add(groupsPanel, "Center");

    // Hiding the tab header means the pages are reached through the panel's navigation rather than
    // through tabs. The Overview and Details pages are added below in that order.
    morphPanel.setTabHeaderVisible(false);

    morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));

    morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);

    // Split mode is set here and the button panel is shown, with its margins set below.
    morphPanel.setDisplayMode(DisplayMode.Split);

    morphPanel.setButtonPanelVisible(true);

    morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));

    morphPanel.add(overviewPanel, "Overview");

    morphPanel.add(detailsPanel, "Details");

    setLayout(borderLayout);

    setStyle(new Style("nopadding"));

    add(morphPanel, "Center");
  }
}
