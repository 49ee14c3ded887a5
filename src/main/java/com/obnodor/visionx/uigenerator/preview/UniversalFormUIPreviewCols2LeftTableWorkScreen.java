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
 * This class represents the {@link UniversalFormUIPreviewCols2LeftTableWorkScreen} Work Screen.
 */
public class UniversalFormUIPreviewCols2LeftTableWorkScreen extends AbstractPreviewWorkScreen 
{
	
	//-----DESIGN VARIABLES-----//
	
	private UIButton cancelButton = new UIButton();
	private UIButton saveButton = new UIButton();
	
	private UIEditor firstNameEditor = new UIEditor();
	private UIEditor lastNameEditor = new UIEditor();
	private UIEditor birthdayEditor = new UIEditor();

	private AdvancedFormLayout formLayout = new AdvancedFormLayout();
	private UIGroupPanel formGroupPanel = new UIGroupPanel();
	private UIFormLayout outerLayout = new UIFormLayout();
	private UIFormLayout buttonLayout = new UIFormLayout();

	private UIPanel contentPanel = new UIPanel();
	private UIPanel buttonPanel = new UIPanel();
	private UIScrollPanel scrollPanel = new UIScrollPanel();

	private UIBorderLayout mainLayout = new UIBorderLayout();
	private UIBorderLayout scrollLayout = new UIBorderLayout();
	
	/**
	 * Constructs the {@link UniversalFormUIPreviewCols2LeftTableWorkScreen} Work Screen.
	 */
	public UniversalFormUIPreviewCols2LeftTableWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> parameter) throws Throwable 
	{
		// The parent provides dataBook, which the editors below need.
		super(pApplication, pConnection, parameter);
		
		initSampleData();
		
		//-----BUILD LAYOUT-----//
		buildLayout();	
	}
	
	/**
	 * Hook for sample data; this screen has none.
	 * 
	 * @throws Throwable thrown if anything goes wrong
	 */
	private void initSampleData() throws Throwable {
		
	}
	
	/**
	 * Builds the layout of this screen.
	 * 
	 * @throws Throwable thrown if anything goes wrong
	 */
	private void buildLayout() throws Throwable 
	{	
		scrollLayout.setMargins(new UIInsets(5, 5, 5, 5));

		outerLayout.setMargins(new UIInsets(0, 0, 0, 0));

		buttonLayout.setResponsive(Boolean.FALSE);
		buttonLayout.setMargins(new UIInsets(5, 5, 5, 5));
		buttonLayout.setHorizontalGap(10);
		
		// Labels move to the top only in the mini layout; otherwise the default position is kept.
		formLayout.setLabelPositionMini(AdvancedFormLayout.LabelPosition.Top);

		// All editors share one dataBook row; the column names must exist in that book.
		firstNameEditor.setDataRow(dataBook);
		firstNameEditor.setColumnName("FIRST_NAME");

		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");

		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");

		cancelButton.setText("Cancel");
		cancelButton.setStyle(new Style(new String[]{"morphpanel-navigation-button", "morphpanel-navigation-button-cancel"}));
		// Bound by the method name, so renaming doButtonCancel breaks it without a compile error.
		cancelButton.eventAction().addListener(this, "doButtonCancel");
		
		saveButton.setText("Save");
		saveButton.setStyle(new Style(new String[]{"morphpanel-navigation-button", "morphpanel-navigation-button-save"}));
		saveButton.setImage(UIImage.getImage("SAVE_SMALL"));
		// Bound by the method name, so renaming doButtonSave breaks it without a compile error.
		saveButton.eventAction().addListener(this, "doButtonSave");

		formGroupPanel.setText("Neu");
		formGroupPanel.setLayout(formLayout);
		// Two columns: first and last name share row 0, and the birthday goes alone into row 1,
		// column 0.
		formGroupPanel.add(firstNameEditor, formLayout.getConstraints(0, 0));
		formGroupPanel.add(lastNameEditor, formLayout.getConstraints(1, 0));
		formGroupPanel.add(birthdayEditor, formLayout.getConstraints(0, 1));

		contentPanel.setLayout(outerLayout);
		// The form group spans the full row of the content panel.
		contentPanel.add(formGroupPanel, outerLayout.getConstraints(0, 0, -1, 0));

		scrollPanel.setLayout(scrollLayout);
		scrollPanel.add(contentPanel, UIBorderLayout.CENTER);

		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(cancelButton, buttonLayout.getConstraints(0, 0));
		// Column -1 puts Save at the right end and Cancel at the left.
		buttonPanel.add(saveButton, buttonLayout.getConstraints(-1, 0));

		setLayout(mainLayout);
		// The nopadding style leaves the inner layout margins as the only spacing.
		setStyle(new Style(new String[]{"nopadding"}));

		add(scrollPanel, UIBorderLayout.CENTER);
		// In SOUTH the buttons stay fixed while the form scrolls.
		add(buttonPanel, UIBorderLayout.SOUTH);
	}
	
	/**
	 * Invoked when user presses the {@code Cancel} button.
	 * 
	 * @param pEvent the action event
	 * @throws Throwable If an error occurs
	 */
	public void doButtonCancel(UIActionEvent pEvent) throws Throwable
	{		
		// Restores pending changes, including the row inserted by onShow, then closes.
		getDataSource().restoreAllDataBooks();
		
		close();
	}
	
	/**
	 * Invoked when user presses the {@code Save} button.
	 * 
	 * @param pEvent the action event
	 * @throws Throwable If an error occurs
	 */
	public void doButtonSave(UIActionEvent pEvent) throws Throwable
	{		
		// If the save throws, close is skipped and the screen stays open.
		getDataSource().saveAllDataBooks();
		
		close();
	}
	
	/**
	 * Switches to manual save and reload and inserts a new row.
	 * 
	 * @param pEvent the action event
	 * @throws Throwable thrown if anything goes wrong
	 */
	public void onShow(UIActionEvent pEvent) throws Throwable
	{
		// Manual save must be on before the insert, so the new row waits for Save or Cancel.
		setManualSaveAndReload(true);
				
		// Each show starts with a new empty row.
		dataBook.insert(true);
	}
	
}
