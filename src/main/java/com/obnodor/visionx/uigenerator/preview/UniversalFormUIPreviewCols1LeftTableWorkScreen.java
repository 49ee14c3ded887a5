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
 * This class represents the {@link UniversalFormUIPreviewCols1LeftTableWorkScreen} Work Screen.
 */
public class UniversalFormUIPreviewCols1LeftTableWorkScreen extends AbstractPreviewWorkScreen 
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
	 * Constructs the {@link UniversalFormUIPreviewCols1LeftTableWorkScreen} Work Screen.
	 */
	public UniversalFormUIPreviewCols1LeftTableWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> parameter) throws Throwable 
	{
		// The parent provides dataBook, which the editors below bind to, so it has to run first.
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
		
		// Only the mini label position is set to Top here, unlike the Top variants, which set the
		// general label position.
		formLayout.setLabelPositionMini(AdvancedFormLayout.LabelPosition.Top);

		// All three editors bind to the same dataBook, so they edit one row; the column names must
		// exist in that book.
		firstNameEditor.setDataRow(dataBook);
		firstNameEditor.setColumnName("FIRST_NAME");

		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");

		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");

		cancelButton.setText("Cancel");
		cancelButton.setStyle(new Style(new String[]{"morphpanel-navigation-button", "morphpanel-navigation-button-cancel"}));
		// The listener is bound by method name, so renaming doButtonCancel breaks it without any
		// compile error.
		cancelButton.eventAction().addListener(this, "doButtonCancel");
		
		saveButton.setText("Save");
		saveButton.setStyle(new Style(new String[]{"morphpanel-navigation-button", "morphpanel-navigation-button-save"}));
		saveButton.setImage(UIImage.getImage("SAVE_SMALL"));
		// Bound by method name to doButtonSave, so that method must stay public with this
		// signature.
		saveButton.eventAction().addListener(this, "doButtonSave");

		formGroupPanel.setText("Neu");
		formGroupPanel.setLayout(formLayout);
		// Each editor spans column 0 to the last column (-1) in its own row, giving one field per
		// line.
		formGroupPanel.add(firstNameEditor, formLayout.getConstraints(0, 0, -1, 0));
		formGroupPanel.add(lastNameEditor, formLayout.getConstraints(0, 1, -1, 1));
		formGroupPanel.add(birthdayEditor, formLayout.getConstraints(0, 2, -1, 2));

		contentPanel.setLayout(outerLayout);
		// Spans the whole row, so the form group takes the full width of the scroll content.
		contentPanel.add(formGroupPanel, outerLayout.getConstraints(0, 0, -1, 0));

		scrollPanel.setLayout(scrollLayout);
		scrollPanel.add(contentPanel, UIBorderLayout.CENTER);

		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(cancelButton, buttonLayout.getConstraints(0, 0));
		// Column -1 puts Save at the right end of the button row and Cancel at the left.
		buttonPanel.add(saveButton, buttonLayout.getConstraints(-1, 0));

		setLayout(mainLayout);
		// The nopadding style puts the screen edge right at its layout, leaving the inner layouts'
		// margins as the only spacing.
		setStyle(new Style(new String[]{"nopadding"}));

		add(scrollPanel, UIBorderLayout.CENTER);
		// In SOUTH the buttons stay visible while the form scrolls in CENTER.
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
		// Restores unsaved changes in every data book, including the row inserted by onShow, then
		// closes.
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
		// Saves every data book before closing; if the save throws, close is not reached and the
		// screen stays open.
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
		// Set before the insert, so the new row is not stored or reloaded automatically and waits
		// for Save or Cancel.
		setManualSaveAndReload(true);
				
		// Each time the screen is shown it starts with a new empty row for the editors.
		dataBook.insert(true);
	}
	
}
