/*
 * Builds a mobile entry form. Three editors bound to FIRST_NAME, LAST_NAME and BIRTHDAY of the
 * inherited dataBook sit in a group panel with their labels on top, inside a scroll panel, and a
 * panel of Cancel and Save buttons runs along the bottom. Each time onShow runs, it switches on
 * manual save and reload and inserts a row into dataBook for the editors to fill. Save stores all
 * data books of the data source and Cancel restores them; each then closes the screen.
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

public class MobileFormUIPreviewCols1TopComponentTableWorkScreen extends AbstractPreviewWorkScreen
{
	/* ********************************************************************* */
	/* ************************* START Component Definition **************** */
	/* ********************************************************************* */

	private UIButton cancelButton = new UIButton();
	private UIButton saveButton = new UIButton();

	private UIEditor firstNameEditor = new UIEditor();
	private UIEditor lastNameEditor = new UIEditor();
	private UIEditor birthdayEditor = new UIEditor();

	private AdvancedFormLayout advancedFormLayout = new AdvancedFormLayout();

	private UIGroupPanel groupPanel = new UIGroupPanel();

	private UIFormLayout contentLayout = new UIFormLayout();
	private UIFormLayout buttonFormLayout = new UIFormLayout();

	private UIPanel contentPanel = new UIPanel();
	private UIPanel buttonPanel = new UIPanel();

	private UIScrollPanel scrollPanel = new UIScrollPanel();

	private UIBorderLayout rootLayout = new UIBorderLayout();
	private UIBorderLayout scrollLayout = new UIBorderLayout();

	/* ********************************************************************* */
	/* ************************** END Component Definition ***************** */
	/* ********************************************************************* */

	public MobileFormUIPreviewCols1TopComponentTableWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection, Map<String, Object> pInitData) throws Throwable
	{
		// Component fields are initialized after this call returns, so buildUi can use them.
		super(pApp, pConnection, pInitData);
		
		initSampleData();
		buildUi();
	}
	
	private void initSampleData() throws Throwable
	{
		//Please implement your sample data here
	}

	private void buildUi() throws Throwable
	{
		
		scrollLayout.setMargins(new UIInsets(5,5,5,5));

		contentLayout.setMargins(new UIInsets(0,0,0,0));

		buttonFormLayout.setResponsive(Boolean.FALSE);
		buttonFormLayout.setMargins(new UIInsets(5,5,5,5));
		buttonFormLayout.setHorizontalGap(10);

		advancedFormLayout.setLabelPosition(LabelPosition.Top);

		firstNameEditor.setDataRow(dataBook);
		firstNameEditor.setColumnName("FIRST_NAME");

		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");

		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");

		cancelButton.setText("Cancel");
		cancelButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-cancel"));
		// The listener is bound by the method name string, so doButtonCancel and doButtonSave must
		// keep exactly these names for the button events to reach them.
		cancelButton.eventAction().addListener(this, "doButtonCancel");

		saveButton.setText("Save");
		saveButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-save"));
		saveButton.setImage(UIImage.getImage("SAVE_SMALL"));
		saveButton.eventAction().addListener(this, "doButtonSave");

		groupPanel.setText("Neu");
		groupPanel.setLayout(advancedFormLayout);
		// Each editor spans from column 0 to the last column on its own row (0, 1 or 2), so the
		// fields stack one per line at full width.
		groupPanel.add(firstNameEditor, advancedFormLayout.getConstraints(0, 0, -1, 0));
		groupPanel.add(lastNameEditor, advancedFormLayout.getConstraints(0, 1, -1, 1));
		groupPanel.add(birthdayEditor, advancedFormLayout.getConstraints(0, 2, -1, 2));

		contentPanel.setLayout(contentLayout);
		contentPanel.add(groupPanel, contentLayout.getConstraints(0, 0, -1, 0));

		scrollPanel.setLayout(scrollLayout);
		scrollPanel.add(contentPanel, "Center");

		buttonPanel.setLayout(buttonFormLayout);
		buttonPanel.add(cancelButton, buttonFormLayout.getConstraints(0,0));
		// Cancel is placed in column 0 from the left. Save is anchored to the last column with -1,
		// so it is placed from the right end of the same row.
		buttonPanel.add(saveButton, buttonFormLayout.getConstraints(-1,0));

		setLayout(rootLayout);
		setStyle(new Style("nopadding"));
		add(scrollPanel, "Center");
		// The scroll panel fills the Center and the button panel sits South, so the buttons stay
		// outside the scrolled content.
		add(buttonPanel, "South");
	}
	

	public void doButtonCancel(UIActionEvent pEvent) throws Throwable
	{
		// Restoring runs before close. If restoreAllDataBooks throws, the exception propagates and
		// the screen stays open.
		getDataSource().restoreAllDataBooks();
		close();
	}
	

	public void doButtonSave(UIActionEvent pEvent) throws Throwable
	{
		// If saving throws, close is skipped and the screen stays open with its edits.
		getDataSource().saveAllDataBooks();
		close();
	}
	

	public void onShow(UIActionEvent pEvent) throws Throwable
	{
		// Manual save and reload is switched on before the insert. insert(true) adds a row to
		// dataBook on every call, so each run of onShow starts another new row.
		setManualSaveAndReload(true);
		dataBook.insert(true);
	}
}
