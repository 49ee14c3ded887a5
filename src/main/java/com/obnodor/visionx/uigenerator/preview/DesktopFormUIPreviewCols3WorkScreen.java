package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.Style;
import jvx.rad.ui.event.UIActionEvent;

/**
 * UI preview for the desktop form style with the fields in three columns and
 * a navigation button panel at the bottom.
 */
public class DesktopFormUIPreviewCols3WorkScreen extends AbstractPreviewWorkScreen 
{  
  //#############################################################################
  // Members
  //#############################################################################

  /** The cancel button. */
  private UIButton cancelButton = new UIButton();

  /** The save button. */
  private UIButton saveButton = new UIButton();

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

  /** The details layout. */
  private UIFormLayout detailsLayout = new UIFormLayout();

  /** The button panel layout. */
  private UIFormLayout buttonLayout = new UIFormLayout();

  /** The outer fields panel. */
  private UIPanel outerPanel = new UIPanel();

  /** The panel containing the fields. */
  private UIPanel fieldsPanel = new UIPanel();

  /** The button navigation panel. */
  private UIPanel buttonPanel = new UIPanel();

  /** The scrollable form panel. */
  private UIScrollPanel scrollPanel = new UIScrollPanel();

  /** The main screen layout. */
  private UIBorderLayout mainLayout = new UIBorderLayout();

  /** The layout of the scroll panel. */
  private UIBorderLayout scrollLayout = new UIBorderLayout();

  /** The layout of the outer panel containing the fields panel. */
  private UIBorderLayout outerLayout = new UIBorderLayout();  
  
  //#############################################################################
  // Initialization
  //#############################################################################
  
  /**
   * Creates a new instance of <code>DesktopFormUIPreviewCols3WorkScreen</code>.
   * 
   * @param pApp the application instance
   * @param pConnection the application connection
   * @param pParameters params from parent screen
   * @throws Throwable if init of screen fails
   */
  public DesktopFormUIPreviewCols3WorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection, Map<String, Object> pParameters) throws Throwable
  {
    super(pApp, pConnection, pParameters);
    
    // This calls this class's own empty initSampleData. The shared databooks were already filled
    // by the superclass constructor.
    initSampleData();
    
    // The layout is built after super(), because the editors need the databooks the base class
    // creates.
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
    // Build layout components
    firstNameLabel.setText("First name");
    lastNameLabel.setText("Last name");
    birthdayLabel.setText("Birthday");

    // All the editors share the base dataBook, so they edit one and the same current row.
    firstNameEditor.setDataRow(dataBook);
    firstNameEditor.setColumnName("FIRST_NAME");
    
    lastNameEditor.setDataRow(dataBook);
    lastNameEditor.setColumnName("LAST_NAME");
    
    birthdayEditor.setDataRow(dataBook);
    birthdayEditor.setColumnName("BIRTHDAY");

    // Responsive mode is turned off, so the button bar keeps its single row.
    buttonLayout.setResponsive(Boolean.FALSE);
    buttonLayout.setMargins(new UIInsets(5, 5, 5, 5));
    buttonLayout.setHorizontalGap(10);

    cancelButton.setText("Cancel");
    cancelButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-cancel"));
    cancelButton.eventAction().addListener(this, "doButtonCancel");

    saveButton.setText("Save");
    saveButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-save"));
    saveButton.setImage(UIImage.getImage("SAVE_SMALL"));
    saveButton.eventAction().addListener(this, "doButtonSave");

    fieldsPanel.setLayout(detailsLayout);
    fieldsPanel.add(firstNameLabel, detailsLayout.getConstraints(0, 0));
    fieldsPanel.add(firstNameEditor, detailsLayout.getConstraints(1, 0));
    // All three label and editor pairs sit in row 0, across columns 0 to 5.
    fieldsPanel.add(lastNameLabel, detailsLayout.getConstraints(2, 0));
    fieldsPanel.add(lastNameEditor, detailsLayout.getConstraints(3, 0));
    fieldsPanel.add(birthdayLabel, detailsLayout.getConstraints(4, 0));
    fieldsPanel.add(birthdayEditor, detailsLayout.getConstraints(5, 0));

    outerPanel.setLayout(outerLayout);
    outerPanel.add(fieldsPanel, "Center");

    scrollPanel.setLayout(scrollLayout);
    scrollPanel.add(outerPanel, "Center");

    buttonPanel.setLayout(buttonLayout);
    buttonPanel.add(cancelButton, buttonLayout.getConstraints(0, 0));
    // The negative column anchors the save button from the right end of the row, while cancel
    // stays at the left.
    buttonPanel.add(saveButton, buttonLayout.getConstraints(-1, 0));

    // Build screen hierarchy
    setLayout(mainLayout);
    setStyle(new Style("nopadding"));
    // The form scrolls in the center, and the buttons in the south stay visible all the time.
    add(scrollPanel, "Center");
    add(buttonPanel, "South");
  }
  
  /**
   * Cancels the current operation and closes the screen.
   * 
   * @param pEvent the action event
   * @throws Throwable if cancel fails
   */
  public void doButtonCancel(UIActionEvent pEvent) throws Throwable 
  {
    // Pending changes are discarded before the screen closes.
    getDataSource().restoreAllDataBooks();
    
    // Close current screen
    close();
  }  
  
  /**
   * Saves all changes and closes the screen on success.
   * 
   * @param pEvent the action event
   * @throws Throwable if showing or saving fails
   */
  public void doButtonSave(UIActionEvent pEvent) throws Throwable  
  {
    // If saving throws, the close below is not reached and the screen stays open.
    getDataSource().saveAllDataBooks();
    
    // Close current screen
    close();
  }
  
  //#############################################################################
  // Event handling
  //#############################################################################

  /**
   * Sets manual save and reload mode and triggers an initial insert into the databook.
   * 
   * @param pEvent the event object
   * @throws Throwable if showing or data preparation fails
   */
  public void onShow(UIActionEvent pEvent) throws Throwable
  {
    // Manual save mode is set first, so the inserted row stays pending until Save or Cancel. The
    // insert then gives the editors a row to edit.
    setManualSaveAndReload(true);
    
    // Create a first entry
    dataBook.insert(true);
  }
}
