/*
 * Builds a preview of a single-record entry form: three editors bound to the inherited dataBook
 * columns FIRST_NAME, LAST_NAME and BIRTHDAY sit side by side in a titled group panel inside a
 * scroll panel, with a Cancel and Save button bar pinned below it. When the screen is shown it
 * turns on manual save and inserts a new row, so the form opens on a fresh record. Save stores all
 * data books and Cancel restores them; both then close the screen.
 */
package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;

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

public class UniversalFormUIPreviewCols3LeftTableWorkScreen extends AbstractPreviewWorkScreen
{
  private UIButton cancelButton = new UIButton();

  private UIButton saveButton = new UIButton();

  private UIEditor firstNameEditor = new UIEditor();

  private UIEditor lastNameEditor = new UIEditor();

  private UIEditor birthdayEditor = new UIEditor();

  private AdvancedFormLayout advancedFormLayout = new AdvancedFormLayout();

  private UIGroupPanel groupPanel = new UIGroupPanel();

  private UIFormLayout outerFormLayout = new UIFormLayout();

  private UIFormLayout buttonFormLayout = new UIFormLayout();

  private UIPanel formPanel = new UIPanel();

  private UIPanel buttonPanel = new UIPanel();

  private UIScrollPanel scrollPanel = new UIScrollPanel();

  private UIBorderLayout borderLayout = new UIBorderLayout();

  private UIBorderLayout scrollBorderLayout = new UIBorderLayout();


  /**
   * Runs super first, because the inherited dataBook that initComponents binds the editors to
   * belongs to the base class and is set up there.
   */
  public UniversalFormUIPreviewCols3LeftTableWorkScreen(IWorkScreenApplication applicationInstance,
      AbstractConnection connection, Map<String, Object> parameters) throws Throwable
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
    scrollBorderLayout.setMargins(new UIInsets(5, 5, 5, 5));

    outerFormLayout.setMargins(new UIInsets(0, 0, 0, 0));

    buttonFormLayout.setResponsive(Boolean.FALSE);

    buttonFormLayout.setMargins(new UIInsets(5, 5, 5, 5));

    buttonFormLayout.setHorizontalGap(10);

    // Only the Mini label position is set to Top here, so the regular label position stays at the
    // layout's default; this is the one line that differs from the Top variant of this screen.
    advancedFormLayout.setLabelPositionMini(LabelPosition.Top);

    firstNameEditor.setDataRow(dataBook);

    firstNameEditor.setColumnName("FIRST_NAME");

    lastNameEditor.setDataRow(dataBook);

    lastNameEditor.setColumnName("LAST_NAME");

    birthdayEditor.setDataRow(dataBook);

    birthdayEditor.setColumnName("BIRTHDAY");

    cancelButton.setText("Cancel");

    cancelButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-cancel"));

    // The listener is bound by method name, so doButtonCancel must stay public and keep exactly
    // this name and parameter type, or the binding breaks.
    cancelButton.eventAction().addListener(this, "doButtonCancel");

    saveButton.setText("Save");

    saveButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-save"));

    saveButton.setImage(UIImage.getImage("SAVE_SMALL"));

    saveButton.eventAction().addListener(this, "doButtonSave");

    groupPanel.setText("Neu");

    groupPanel.setLayout(advancedFormLayout);

    // Each editor takes its own column in row 0 (columns 0, 1 and 2), which puts the three fields
    // in one line.
    groupPanel.add(firstNameEditor, advancedFormLayout.getConstraints(0, 0));

    groupPanel.add(lastNameEditor, advancedFormLayout.getConstraints(1, 0));

    groupPanel.add(birthdayEditor, advancedFormLayout.getConstraints(2, 0));

    formPanel.setLayout(outerFormLayout);

    // The end column -1 counts from the right edge, so the group panel stretches across the full
    // width of the form panel.
    formPanel.add(groupPanel, outerFormLayout.getConstraints(0, 0, -1, 0));

    scrollPanel.setLayout(scrollBorderLayout);

    scrollPanel.add(formPanel, "Center");

    buttonPanel.setLayout(buttonFormLayout);

    buttonPanel.add(cancelButton, buttonFormLayout.getConstraints(0, 0));

    // Cancel sits in the first column and Save in column -1, which anchors Save to the right edge
    // of the bar.
    buttonPanel.add(saveButton, buttonFormLayout.getConstraints(-1, 0));

    setLayout(borderLayout);

    setStyle(new Style("nopadding"));

    add(scrollPanel, "Center");

    add(buttonPanel, "South");
  }

  public void doButtonCancel(UIActionEvent event) throws Throwable
  {
    // Restoring before close drops the row inserted in onShow, along with any other unsaved edits.
    getDataSource().restoreAllDataBooks();
    
    close();
  }

  public void doButtonSave(UIActionEvent event) throws Throwable
  {
    getDataSource().saveAllDataBooks();

    close();
  }

  public void onShow(UIActionEvent event) throws Throwable
  {
    // Manual save must be on before the insert, so the new row stays pending until Save or Cancel
    // settles it.
    setManualSaveAndReload(true);

    dataBook.insert(true);
  }
}
