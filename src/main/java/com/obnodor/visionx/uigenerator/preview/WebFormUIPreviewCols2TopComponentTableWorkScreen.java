package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.layout.AdvancedFormLayout;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.Style;
import jvx.rad.ui.event.UIActionEvent;

/**
 * The web work screen {@link WebFormUIPreviewCols2TopComponentTableWorkScreen}.
 */
public class WebFormUIPreviewCols2TopComponentTableWorkScreen extends AbstractPreviewWorkScreen
{
  // Declare components

  /**
   * The button - cancel. 
   */
  private UIButton cancelButton = new UIButton();
  
  /**
   * The button - save. 
   */
  private UIButton saveButton = new UIButton();
  
  /**
   * The editor - firstName. 
   */
  private UIEditor firstNameEditor = new UIEditor();
  
  /**
   * The editor - lastName. 
   */
  private UIEditor lastNameEditor = new UIEditor();
  
  /**
   * The editor - birthday. 
   */
  private UIEditor birthdayEditor = new UIEditor();
  
  /**
   * The advanced form layout for the group. 
   */
  private AdvancedFormLayout groupLayout = new AdvancedFormLayout();
  
  /**
   * The group panel - for the group panel.
   */
  private UIGroupPanel formGroupPanel = new UIGroupPanel();
  
  /**
   * The form layout - for the content. 
   */
  private UIFormLayout contentLayout = new UIFormLayout();
  
  /**
   * The form layout - for the buttons. 
   */
  private UIFormLayout buttonLayout = new UIFormLayout();
  
  /**
   * The panel - for the content. 
   */
  private UIPanel contentPanel = new UIPanel();
  
  /**
   * The panel - for the buttons. 
   */
  private UIPanel buttonPanel = new UIPanel();
  
  /**
   * The scroll panel - for the whole content. 
   */
  private UIScrollPanel scrollPanel = new UIScrollPanel();

  /**
   * The border layout - for the whole content. 
   */
  private UIBorderLayout mainLayout = new UIBorderLayout();
  
  /**
   * The border layout - for the scroll panel. 
   */
  private UIBorderLayout scrollLayout = new UIBorderLayout();

  /**
   * Constructs a generated, default instance of this class.
   *
   * @param pWorkScreenEnvironment
   *          the work screen environment of this application
   * @param pConnection
   *          the connection of this work screen
   * @param pParamData
   *          the parameter for this work screen
   * @throws Throwable
   *           if any error occurs
   */
  public WebFormUIPreviewCols2TopComponentTableWorkScreen(IWorkScreenApplication pWorkScreenEnvironment, AbstractConnection pConnection,
      Map<String, Object> pParamData) throws Throwable
  {
    // The superclass constructor runs first and provides dataBook, which the editors bind to.
    super(pWorkScreenEnvironment, pConnection, pParamData);
    
  	// Initialize current instance.
    initSampleData();
    // Components are built after initSampleData so the bindings see any sample data.
    buildComponents();
  }

  /**
   * Initializes the sample data for preview purposes. 
   * 
   * @throws Throwable
   *           if any error occurs
   */
  private void initSampleData() throws Throwable
  {
  }

  /**
   * Builds the content panel and all other components.
   *
   * @throws Throwable
   *           when a programming error has occurred
   */
  private void buildComponents() throws Throwable
  {
    // The 5 pixel margin around the scroll content keeps the group panel off the scroll panel's
    // edges.
    scrollLayout.setMargins(new UIInsets(5, 5, 5, 5));
    // Zero margins let the group panel fill the content panel.
    contentLayout.setMargins(new UIInsets(0, 0, 0, 0));
    // The button row is not responsive, so Cancel and Save stay on one row.
    buttonLayout.setResponsive(Boolean.FALSE);
    buttonLayout.setMargins(new UIInsets(5, 5, 5, 5));
    // A 10 pixel gap separates the buttons when space is tight.
    buttonLayout.setHorizontalGap(10);

    // Labels sit above the editors at all sizes, unlike the Left variants, which set only the mini
    // position.
    groupLayout.setLabelPosition(AdvancedFormLayout.LabelPosition.Top);
    
    // All three editors share dataBook and edit its current row.
    firstNameEditor.setDataRow(dataBook);
    firstNameEditor.setColumnName("FIRST_NAME");
    lastNameEditor.setDataRow(dataBook);
    lastNameEditor.setColumnName("LAST_NAME");
    birthdayEditor.setDataRow(dataBook);
    birthdayEditor.setColumnName("BIRTHDAY");
    
    cancelButton.setText("Cancel");
    cancelButton.setStyle(new Style(new String[]{"morphpanel-navigation-button", "morphpanel-navigation-button-cancel"}));
    // The listener is found by method name, so renaming doButtonCancel breaks the button only at
    // run time.
    cancelButton.eventAction().addListener(this, "doButtonCancel");
    saveButton.setText("Save");
    saveButton.setStyle(new Style(new String[]{"morphpanel-navigation-button", "morphpanel-navigation-button-save"}));
    saveButton.setImage(UIImage.getImage("SAVE_SMALL"));
    // This is also bound by name and must match doButtonSave.
    saveButton.eventAction().addListener(this, "doButtonSave");
    
    formGroupPanel.setText("Neu");
    formGroupPanel.setLayout(groupLayout);
    // The coordinates are (column, row): the two names fill row 0 in columns 0 and 1, and the
    // birthday sits alone in row 1.
    formGroupPanel.add(firstNameEditor, groupLayout.getConstraints(0, 0));
    formGroupPanel.add(lastNameEditor, groupLayout.getConstraints(1, 0));
    formGroupPanel.add(birthdayEditor, groupLayout.getConstraints(0, 1));
    
    contentPanel.setLayout(contentLayout);
    // The group panel spans the full width of the content layout.
    contentPanel.add(formGroupPanel, contentLayout.getConstraints(0, 0, -1, 0));

    scrollPanel.setLayout(scrollLayout);
    scrollPanel.add(contentPanel, UIBorderLayout.CENTER);
    
    buttonPanel.setLayout(buttonLayout);
    buttonPanel.add(cancelButton, buttonLayout.getConstraints(0, 0));
    // Column -1 anchors Save at the right, with Cancel at column 0 on the left.
    buttonPanel.add(saveButton, buttonLayout.getConstraints(-1, 0));

    setLayout(mainLayout);
    // The nopadding style drops the screen's padding, since the inner layouts set their own
    // margins.
    setStyle(new Style(new String[]{"nopadding"}));
    add(scrollPanel, UIBorderLayout.CENTER);
    // The buttons sit outside the scroll panel so they remain visible while scrolling.
    add(buttonPanel, UIBorderLayout.SOUTH);
  }
  
  /**
   * Closes the work screen - restore data books.
   * 
   * @param pActionEvent The action executed event.
   * @throws Throwable If an error occurs.
   */
  public void doButtonCancel(UIActionEvent pActionEvent) throws Throwable
  {
    // Restoring first drops pending changes, including the row inserted in onShow.
    getDataSource().restoreAllDataBooks();
    close();
  }

  /**
   * Closes the work screen - save data books.
   * 
   * @param pActionEvent The action executed event.
   * @throws Throwable If an error occurs.
   */
  public void doButtonSave(UIActionEvent pActionEvent) throws Throwable
  {
    // If saving throws, close is skipped and the screen stays open.
    getDataSource().saveAllDataBooks();
    close();
  }
  
  /**
   * Show event.
   * 
   * @param pActionEvent The action executed event.
   * @throws Throwable If an error occurs.
   */
  public void onShow(UIActionEvent pActionEvent) throws Throwable
  {
    // With manual save, edits are held until a button is pressed.
    setManualSaveAndReload(true);
    
    // Each show inserts a new empty row for the form.
    dataBook.insert(true);
  }
}
