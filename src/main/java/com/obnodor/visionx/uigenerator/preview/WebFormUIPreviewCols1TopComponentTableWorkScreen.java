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
 * The web work screen {@link WebFormUIPreviewCols1TopComponentTableWorkScreen}.
 */
public class WebFormUIPreviewCols1TopComponentTableWorkScreen extends AbstractPreviewWorkScreen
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
  public WebFormUIPreviewCols1TopComponentTableWorkScreen(IWorkScreenApplication pWorkScreenEnvironment, AbstractConnection pConnection,
      Map<String, Object> pParamData) throws Throwable
  {
    // The superclass constructor runs first and provides dataBook, which buildComponents binds the
    // editors to.
    super(pWorkScreenEnvironment, pConnection, pParamData);
    
  	// Initialize current instance.
    initSampleData();
    // Components are built after initSampleData so the editors bind to the data book once any
    // sample data is in place.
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
    // Zero margins let the group panel fill the content panel; the outer spacing comes from the
    // scroll layout.
    contentLayout.setMargins(new UIInsets(0, 0, 0, 0));
    // The button row is not responsive, so Cancel and Save stay side by side on narrow screens
    // instead of wrapping.
    buttonLayout.setResponsive(Boolean.FALSE);
    buttonLayout.setMargins(new UIInsets(5, 5, 5, 5));
    // A 10 pixel horizontal gap separates the buttons when the row is too narrow to push them
    // apart.
    buttonLayout.setHorizontalGap(10);

    // Labels sit above their editors at every size, because the full label position is set and not
    // only the mini one.
    groupLayout.setLabelPosition(AdvancedFormLayout.LabelPosition.Top);
    
    // All three editors share dataBook, so they show and edit the same current row.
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
    // This is also bound by name and must match doButtonSave exactly.
    saveButton.eventAction().addListener(this, "doButtonSave");
    
    // The group title stays as it is, matching the new row that onShow inserts.
    formGroupPanel.setText("Neu");
    formGroupPanel.setLayout(groupLayout);
    // The constraint (0, 0, -1, 0) spans from the first column to the last, so each editor takes a
    // full row; rows 0, 1 and 2 stack the three fields in one column.
    formGroupPanel.add(firstNameEditor, groupLayout.getConstraints(0, 0, -1, 0));
    formGroupPanel.add(lastNameEditor, groupLayout.getConstraints(0, 1, -1, 1));
    formGroupPanel.add(birthdayEditor, groupLayout.getConstraints(0, 2, -1, 2));
    
    contentPanel.setLayout(contentLayout);
    // The group panel spans the whole width of the content panel.
    contentPanel.add(formGroupPanel, contentLayout.getConstraints(0, 0, -1, 0));

    scrollPanel.setLayout(scrollLayout);
    scrollPanel.add(contentPanel, UIBorderLayout.CENTER);
    
    buttonPanel.setLayout(buttonLayout);
    buttonPanel.add(cancelButton, buttonLayout.getConstraints(0, 0));
    // Column -1 anchors Save at the right end, while Cancel at column 0 stays on the left.
    buttonPanel.add(saveButton, buttonLayout.getConstraints(-1, 0));

    setLayout(mainLayout);
    // The nopadding style drops the screen's own padding, since the inner layouts already set
    // margins.
    setStyle(new Style(new String[]{"nopadding"}));
    add(scrollPanel, UIBorderLayout.CENTER);
    // The buttons sit in SOUTH, outside the scroll panel, so they stay visible while the form
    // scrolls.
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
    // Restoring before closing discards all unsaved changes, including the row inserted in onShow.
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
    // If saving throws, close is skipped and the screen stays open with its changes.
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
    // With manual save, edits stay pending until Save is pressed instead of being stored on each
    // change.
    setManualSaveAndReload(true);
    
    // Every show inserts a fresh row, so the form always opens empty for a new entry.
    dataBook.insert(true);
  }
}
