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

public class UniversalTableFormUIPreviewCols1LeftTableWorkScreen extends AbstractPreviewWorkScreen
{
  private UIEditor firstNameEditor = new UIEditor();

  private UIEditor lastNameEditor = new UIEditor();

  private UIEditor birthdayEditor = new UIEditor();

  private UIGroupPanel detailsGroupPanel = new UIGroupPanel();

  private UIGroupPanel todosGroupPanel = new UIGroupPanel();

  private UIFormLayout groupsFormLayout = new UIFormLayout();

  private UIFormLayout todosFormLayout = new UIFormLayout();

  private NavigationTable navigationTable = new NavigationTable();

  private NavigationTable todosTable = new NavigationTable();

  private InsertButton insertButton = new InsertButton();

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
   * The base constructor runs first because initComponents binds tables and editors to the
   * dataBook and dataBookDetail fields it inherits.
   */
  public UniversalTableFormUIPreviewCols1LeftTableWorkScreen(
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

    groupsPanel.add(todosGroupPanel, groupsFormLayout.getConstraints(0, 1, -1, -1));

    anchoredFormLayout.setMargins(new UIInsets(5, 2, 10, 2));

    // Adjusts one anchor of the toolbar layout; the filter, menu and New buttons below are placed
    // by negative columns of this same layout.
    anchoredFormLayout.setAnchorConfiguration("r-3=-20");

    detailsFormLayout.setLabelPositionMini(LabelPosition.Top);

    filterEditor.setDataRow(dataBook);

    // The menu and New buttons get the MorphPanel as their tabset panel, which ties them to the
    // Overview/Details panel built below.
    tableMenuButton.setTabsetPanel(morphPanel);

    tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));

    tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));

    tableMenuButton.setDataBook(dataBook);

    insertButton.setText("New");

    insertButton.setTabsetPanel(morphPanel);

    insertButton.setImage(UIImage.getImage("ADD_SMALL"));

    insertButton.setDataBook(dataBook);

    navigationTable.setToolBarVisible(false);

    navigationTable.setMaximumSize(new UIDimension(450, 350));

    // The overview table has no toolbar of its own, since the toolbar panel above it supplies the
    // filter, menu and New controls.
    navigationTable.setDataBook(dataBook);

    todosTable.setMaximumSize(new UIDimension(450, 350));

    todosTable.setDataBook(dataBookDetail);

    todosTable.setAutoResize(false);

    groupsFormLayout.setMargins(new UIInsets(0, 0, 0, 0));

    todosFormLayout.setMargins(new UIInsets(10, 0, 0, 0));

    todosGroupPanel.setText("Todos");

    todosGroupPanel.setLayout(todosFormLayout);

    todosGroupPanel.add(todosTable, todosFormLayout.getConstraints(0, 0, -1, -1));

    firstNameEditor.setDataRow(dataBook);

    firstNameEditor.setColumnName("FIRST_NAME");

    lastNameEditor.setDataRow(dataBook);

    lastNameEditor.setColumnName("LAST_NAME");

    birthdayEditor.setDataRow(dataBook);

    birthdayEditor.setColumnName("BIRTHDAY");

    detailsGroupPanel.setText("Details");

    detailsGroupPanel.setLayout(detailsFormLayout);

    // Each editor gets a full-width row (rows 0, 1 and 2), stacking the three fields.
    detailsGroupPanel.add(firstNameEditor, detailsFormLayout.getConstraints(0, 0, -1, 0));

    detailsGroupPanel.add(lastNameEditor, detailsFormLayout.getConstraints(0, 1, -1, 1));

    detailsGroupPanel.add(birthdayEditor, detailsFormLayout.getConstraints(0, 2, -1, 2));

    toolbarPanel.setLayout(anchoredFormLayout);

    // The filter spans from column 0 to column -3, leaving columns -2 and -1 for the vertically
    // centred menu and New buttons.
    toolbarPanel.add(filterEditor, anchoredFormLayout.getConstraints(0, 0, -3, 0));

    toolbarPanel.add(tableMenuButton, anchoredFormLayout.getVCenterConstraints(-2, 0));

    toolbarPanel.add(insertButton, anchoredFormLayout.getVCenterConstraints(-1, 0));

    overviewPanel.setLayout(overviewBorderLayout);

    overviewPanel.add(toolbarPanel, "North");

    overviewPanel.add(navigationTable, "Center");

    detailsPanel.setLayout(detailsBorderLayout);

    detailsPanel.add(groupsPanel, "Center");

    // The tab header is hidden; the Overview and Details pages are added below, in that order.
    morphPanel.setTabHeaderVisible(false);

    morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));

    morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);

    // Split mode is set here, the button panel is shown, and navigation margins are applied for
    // the panel.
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
