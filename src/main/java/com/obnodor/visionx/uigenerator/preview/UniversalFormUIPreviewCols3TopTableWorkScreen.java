/*
 * Builds the same single-record entry form as its Left sibling: three dataBook editors in one row
 * of a titled group, placed in a scroll panel, with a Cancel and Save bar at the bottom. The
 * difference is that labels are placed on top in every size mode. onShow switches to manual save
 * and inserts a blank row. Save then persists all data books and Cancel rolls them back, and each
 * one closes the screen afterwards.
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

public class UniversalFormUIPreviewCols3TopTableWorkScreen extends AbstractPreviewWorkScreen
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
   * The super call has to come first, because the editors are bound to the base class's dataBook
   * during initComponents.
   */
  public UniversalFormUIPreviewCols3TopTableWorkScreen(IWorkScreenApplication applicationInstance,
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

    // Unlike the Mini-only setting in the Left variant, this sets the general label position, so
    // labels stay above the editors at every width.
    advancedFormLayout.setLabelPosition(LabelPosition.Top);

    firstNameEditor.setDataRow(dataBook);

    firstNameEditor.setColumnName("FIRST_NAME");

    lastNameEditor.setDataRow(dataBook);

    lastNameEditor.setColumnName("LAST_NAME");

    birthdayEditor.setDataRow(dataBook);

    birthdayEditor.setColumnName("BIRTHDAY");

    cancelButton.setText("Cancel");

    cancelButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-cancel"));

    // Bound by method name: renaming doButtonCancel or making it non-public silently detaches the
    // Cancel button.
    cancelButton.eventAction().addListener(this, "doButtonCancel");

    saveButton.setText("Save");

    saveButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-save"));

    saveButton.setImage(UIImage.getImage("SAVE_SMALL"));

    saveButton.eventAction().addListener(this, "doButtonSave");

    groupPanel.setText("Neu");

    groupPanel.setLayout(advancedFormLayout);

    // The editors fill columns 0, 1 and 2 of row 0, giving the three columns of the layout.
    groupPanel.add(firstNameEditor, advancedFormLayout.getConstraints(0, 0));

    groupPanel.add(lastNameEditor, advancedFormLayout.getConstraints(1, 0));

    groupPanel.add(birthdayEditor, advancedFormLayout.getConstraints(2, 0));

    formPanel.setLayout(outerFormLayout);

    // The negative end column reaches the right edge, so the group fills the width of the scroll
    // area.
    formPanel.add(groupPanel, outerFormLayout.getConstraints(0, 0, -1, 0));

    scrollPanel.setLayout(scrollBorderLayout);

    scrollPanel.add(formPanel, "Center");

    buttonPanel.setLayout(buttonFormLayout);

    buttonPanel.add(cancelButton, buttonFormLayout.getConstraints(0, 0));

    // Column -1 pins Save to the right end of the bar, with the 10-pixel horizontal gap set above.
    buttonPanel.add(saveButton, buttonFormLayout.getConstraints(-1, 0));

    setLayout(borderLayout);

    setStyle(new Style("nopadding"));

    add(scrollPanel, "Center");

    add(buttonPanel, "South");
  }

  public void doButtonCancel(UIActionEvent event) throws Throwable
  {
    // Discards the pending insert from onShow before closing, so nothing from the preview reaches
    // the data books.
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
    // Manual save is set before inserting, so the blank row is only stored by an explicit Save.
    setManualSaveAndReload(true);

    dataBook.insert(true);
  }
}
