package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.NavigationTable;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;

/**
 * UI preview for the desktop table form style with an overview table and a grouped
 * single column details form, shown side by side.
 */
public class DesktopTableFormUIPreviewCols1GroupWorkScreen extends AbstractPreviewWorkScreen 
{  
  //#############################################################################
  // Members
  //#############################################################################
  
  /** The first name editor. */
  private UIEditor firstNameEditor = new UIEditor();

  /** The last name editor. */
  private UIEditor lastNameEditor = new UIEditor();

  /** The birthday editor. */
  private UIEditor birthdayEditor = new UIEditor();

  /** The first name label. */
  private UILabel firstNameLabel = new UILabel();

  /** The last name label. */
  private UILabel lastNameLabel = new UILabel();

  /** The birthday label. */
  private UILabel birthdayLabel = new UILabel();
  
  /** The form layout for the details. */
  private UIFormLayout detailsFormLayout = new UIFormLayout();
  
  /** The form layout for the todos. */
  private UIFormLayout todosFormLayout = new UIFormLayout();
  
  /** The group panel with all details of the current selected record. */
  private UIGroupPanel detailsGroup = new UIGroupPanel();
  
  /** The sub grouping panel for todos. */
  private UIGroupPanel todosGroup = new UIGroupPanel();
  
  /** The table navigation component for overview. */
  private NavigationTable overviewTable = new NavigationTable();

  /** The table navigation component for details. */
  private NavigationTable detailsTable = new NavigationTable();

  /** The panel for the overview table. */
  private UIPanel overviewPanel = new UIPanel();

  /** The panel for the details look. */
  private UIPanel detailsPanel = new UIPanel();

  /** The main panel of this work screen. */
  private MorphPanel morphPanel = new MorphPanel();

  /** The base screen layout. */
  private UIBorderLayout screenLayout = new UIBorderLayout();
  
  /** The base border layout for layouting the overview panel. */
  private UIBorderLayout overviewLayout = new UIBorderLayout();  
  
  /** The base border layout for layouting the details panel. */
  private UIBorderLayout detailsPanelLayout = new UIBorderLayout();  
  
  //#############################################################################
  // Initialization
  //#############################################################################
  
  /**
   * Creates a new instance of <code>DesktopTableFormUIPreviewCols1GroupWorkScreen</code>.
   * 
   * @param pApp the application instance
   * @param pConnection the application connection
   * @param pParameters params from parent screen
   * @throws Throwable if init of screen fails
   */
  public DesktopTableFormUIPreviewCols1GroupWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection, Map<String, Object> pParameters) throws Throwable
  {
    super(pApp, pConnection, pParameters);
    
    // This calls this class's own empty initSampleData. The shared databooks were already filled
    // by the superclass constructor.
    initSampleData();
    
    buildLayout();
  }
  
  //#############################################################################
  // Screen creation
  // Visual component creation for the static screen layout.
  //#############################################################################

  /**
   * Initialize the sample data.
   * 
   * @throws Throwable if init fails
   */
  private void initSampleData() throws Throwable 
  {
    
  }
  
  /**
   * Build the static layout of this screen containing the component hierarchy of the screen.
   * 
   * @throws Throwable if building the screen fails
   */
  private void buildLayout() throws Throwable 
  {
    // Create layout components
    overviewTable.setMaximumSize(new UIDimension(450, 350));
    // The overview table and the detail editors share dataBook, so selecting a row in the table
    // changes what the editors show.
    overviewTable.setDataBook(dataBook);

    detailsTable.setMaximumSize(new UIDimension(600, 300));
    // Through the master reference set in the base class, this table lists only the detail rows of
    // the selected overview row.
    detailsTable.setDataBook(dataBookDetail);

    firstNameLabel.setText("First name");
    lastNameLabel.setText("Last name");
    birthdayLabel.setText("Birthday");

    todosGroup.setText("Todos");
    todosGroup.setLayout(todosFormLayout);
    // The -1 end values stretch the table to the right and bottom edges of the group.
    todosGroup.add(detailsTable, todosFormLayout.getConstraints(0, 0, -1, -1));
    
    firstNameEditor.setDataRow(dataBook);
    firstNameEditor.setColumnName("FIRST_NAME");

    lastNameEditor.setDataRow(dataBook);
    lastNameEditor.setColumnName("LAST_NAME");

    birthdayEditor.setDataRow(dataBook);
    birthdayEditor.setColumnName("BIRTHDAY");

    overviewPanel.setLayout(overviewLayout);
    overviewPanel.add(overviewTable, "Center");

    detailsGroup.setText("Details");
    detailsGroup.setLayout(detailsFormLayout);
    detailsGroup.add(firstNameLabel, detailsFormLayout.getConstraints(0, 0));
    detailsGroup.add(firstNameEditor, detailsFormLayout.getConstraints(1, 0));
    detailsGroup.add(lastNameLabel, detailsFormLayout.getConstraints(0, 1));
    detailsGroup.add(lastNameEditor, detailsFormLayout.getConstraints(1, 1));
    detailsGroup.add(birthdayLabel, detailsFormLayout.getConstraints(0, 2));
    detailsGroup.add(birthdayEditor, detailsFormLayout.getConstraints(1, 2));
    detailsGroup.add(todosGroup, detailsFormLayout.getConstraints(0, 3, -1, -1));

    detailsPanel.setLayout(detailsPanelLayout);
    detailsPanel.add(detailsGroup, "Center");

    morphPanel.setTabHeaderVisible(false);
    // Split mode shows the overview and details panels side by side, with the tab header hidden.
    morphPanel.setDisplayMode(MorphPanel.DisplayMode.Split);
    morphPanel.setButtonPanelVisible(true);
    morphPanel.add(overviewPanel, "Overview");
    morphPanel.add(detailsPanel, "Details");

    // Build screen hierarchy
    setLayout(screenLayout);
    add(morphPanel, "Center");
  }
}
