/*
 * Builds a single-column entry form preview: three editors on the inherited dataBook inside a
 * scrollable "Neu" group, with Cancel and Save buttons pinned below. onShow turns on manual save
 * and reload and inserts into dataBook. Save then stores all data books and closes, while Cancel
 * restores them and closes. The button clicks reach doButtonCancel and doButtonSave through
 * listeners registered by method name.
 */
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

public class WebFormUIPreviewCols1LeftComponentTableWorkScreen extends AbstractPreviewWorkScreen {

    private UIButton cancelButton = new UIButton();
    private UIButton saveButton = new UIButton();
    private UIEditor firstNameEditor = new UIEditor();
    private UIEditor lastNameEditor = new UIEditor();
    private UIEditor birthdayEditor = new UIEditor();
    /**
     * Only the mini label position is set, to Top.
     */
    private AdvancedFormLayout detailsFormLayout = new AdvancedFormLayout();
    private UIGroupPanel detailsGroup = new UIGroupPanel();
    private UIFormLayout panelFormLayout = new UIFormLayout();
    private UIFormLayout buttonFormLayout = new UIFormLayout();
    private UIPanel detailsPanel = new UIPanel();
    private UIPanel buttonPanel = new UIPanel();
    private UIScrollPanel scrollPanel = new UIScrollPanel();
    private UIBorderLayout screenLayout = new UIBorderLayout();
    private UIBorderLayout scrollLayout = new UIBorderLayout();

    public WebFormUIPreviewCols1LeftComponentTableWorkScreen(IWorkScreenApplication pApp,
                                                             AbstractConnection pConnection,
                                                             Map<String, Object> pPreferences) throws Throwable {
        super(pApp, pConnection, pPreferences);
        initSampleData();
        buildUI();
    }

    private void initSampleData() throws Throwable {

    }

    private void buildUI() throws Throwable {
        scrollLayout.setMargins(new UIInsets(5, 5, 5, 5));
        panelFormLayout.setMargins(new UIInsets(0, 0, 0, 0));
        buttonFormLayout.setResponsive(Boolean.FALSE);
        // The button row is non-responsive, with 5-pixel margins and a 10-pixel gap. Cancel goes
        // in column 0 and Save in column -1, at the right end.
        buttonFormLayout.setMargins(new UIInsets(5, 5, 5, 5));
        buttonFormLayout.setHorizontalGap(10);
        detailsFormLayout.setLabelPositionMini(AdvancedFormLayout.LabelPosition.Top);
        firstNameEditor.setDataRow(dataBook);
        firstNameEditor.setColumnName("FIRST_NAME");
        lastNameEditor.setDataRow(dataBook);
        lastNameEditor.setColumnName("LAST_NAME");
        birthdayEditor.setDataRow(dataBook);
        birthdayEditor.setColumnName("BIRTHDAY");
        cancelButton.setText("Cancel");
        cancelButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-cancel"));
        // The listener is named by the string "doButtonCancel", so renaming that method breaks the
        // button without a compile error. The same holds for Save and "doButtonSave".
        cancelButton.eventAction().addListener(this, "doButtonCancel");
        saveButton.setText("Save");
        saveButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-save"));
        saveButton.setImage(UIImage.getImage("SAVE_SMALL"));
        saveButton.eventAction().addListener(this, "doButtonSave");
        detailsGroup.setText("Neu");
        detailsGroup.setLayout(detailsFormLayout);
        // Each editor spans columns 0 to -1 in its own row (0, 1 or 2), giving one full-width
        // field per row.
        detailsGroup.add(firstNameEditor, detailsFormLayout.getConstraints(0,0,-1,0));
        detailsGroup.add(lastNameEditor, detailsFormLayout.getConstraints(0,1,-1,1));
        detailsGroup.add(birthdayEditor, detailsFormLayout.getConstraints(0,2,-1,2));
        detailsPanel.setLayout(panelFormLayout);
        detailsPanel.add(detailsGroup, panelFormLayout.getConstraints(0,0,-1,0));
        scrollPanel.setLayout(scrollLayout);
        // The details panel sits in a scroll panel at the screen's center, while the button panel
        // goes to the south outside the scroll area.
        scrollPanel.add(detailsPanel, "Center");
        buttonPanel.setLayout(buttonFormLayout);
        buttonPanel.add(cancelButton, buttonFormLayout.getConstraints(0, 0));
        buttonPanel.add(saveButton, buttonFormLayout.getConstraints(-1, 0));
        setLayout(screenLayout);
        setStyle(new Style("nopadding"));
        add(scrollPanel, "Center");
        add(buttonPanel, "South");
    }

    /**
     * Restores all data books of the data source, which covers the row inserted in onShow, and
     * then closes the screen.
     */
    public void doButtonCancel(UIActionEvent pActionEvent) throws Throwable {
        getDataSource().restoreAllDataBooks();
        close();
    }

    /**
     * Saves all data books before closing. If saving throws, close is never reached and the screen
     * stays open.
     */
    public void doButtonSave(UIActionEvent pActionEvent) throws Throwable {
        getDataSource().saveAllDataBooks();
        close();
    }

    /**
     * Turns on manual save and reload before inserting into dataBook. Storing or discarding the
     * new row is then left to doButtonSave and doButtonCancel.
     */
    public void onShow(UIActionEvent pActionEvent) throws Throwable {
        this.setManualSaveAndReload(true);
        // Create an empty row for inserting a new record
        this.dataBook.insert(true);
    }
}
