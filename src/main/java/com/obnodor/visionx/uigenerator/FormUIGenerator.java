/*
 * Generates a data-entry form: it gets a data book, asks the inherited generateForm for the form
 * panel, and wraps that panel in a scroll panel with a Cancel/Save button bar below it. It then
 * writes an import row and an onShow action row into the workScreenImports and workScreenActions
 * data books. The onShow action inserts an empty row when the screen opens. The two generate
 * methods differ only in where the screen and data book come from: one loads the screen over a new
 * sub connection and opens a remote data book named after the table, the other uses the current
 * data-source work screen and its master data book.
 */
package com.obnodor.visionx.uigenerator;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.DesigntimeListenerInfo;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizards.workscreen.WorkScreenLayoutOptionPage;

import java.util.Arrays;
import java.util.Map;

import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.Style;

public class FormUIGenerator extends AbstractUIGenerator {
	
	/**
	 * Supplies the form column count, the table grouping and the detail-table settings read by
	 * both generate methods; the four boolean flags it is built with are fixed in the constructor.
	 */
	private WorkScreenLayoutOptionPage layoutOptionPage; 
	
	/**
	 * Creates a new instance of <code>FormUIGenerator</code>.
	 * 
	 * @param pWizard the Wizard.
	 * @throws Exception if the layout option page throws an exception.
	 */
	public FormUIGenerator(Wizard pWizard) throws Exception {
		super(pWizard);
		
		layoutOptionPage = new WorkScreenLayoutOptionPage(pWizard, false, false, true, false);
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void generate(MemDataBook pTableDefinitionDataBook, String pTitle, String pDescription, 
			String pTableName, String pActionsTableName) throws Throwable { 
		// One sub connection serves both the loaded work screen and the remote data source opened
		// below.
		SubConnection sc = createSubConnection(getLifeCycleObjectClassName());
		UIDesigner lDesigner = getDesigner();
		RemoteWorkScreen lWorkScreen;
		RemoteDataSource ds;
		RemoteDataBook lDataBook;
		
		lWorkScreen = lDesigner.loadWorkScreen(null, getWorkScreenClassName(), 
				sc, null);
		// The data source is opened before the data book that uses it, and the opened book is
		// passed to createOrUpdateModel before generateForm reads it.
		ds = new RemoteDataSource(sc);
		ds.open();
		lDataBook = new RemoteDataBook();
		lDataBook.setDataSource(ds);
		lDataBook.setName (pTableName);
		lDataBook.open();
		
		lDesigner.createOrUpdateModel(lDataBook);
		
		// The group-tables option is passed to generateForm twice: as the boolean after false and
		// as the last argument.
		boolean lGroupTables = layoutOptionPage.isGroupTables();
		
		UIPanel lPanel = generateForm(pTableDefinitionDataBook, lDataBook, pTitle, pDescription, pTableName, pActionsTableName, 
				layoutOptionPage.getFormColumnCount(), false, lGroupTables ? true : false, layoutOptionPage.getDetailTablesEnclosed(), 
				lGroupTables);
		
		UIButton lCancelButton;
		UIButton lSaveButton;
		UIFormLayout lFormLayout;
		UIPanel lButtonsPanel;
		
		// When generateForm returns null, no component is added, but the import and onShow action
		// below are still written.
		if (lPanel != null)
		{
			lCancelButton = new UIButton();
			lCancelButton.setText(translate("Cancel"));
			lCancelButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-cancel"));
			// attachEvent records design-time listener code. Cancel gets a doButtonCancel method
			// that restores all data books and closes the screen, and the last argument lists the
			// UIActionEvent import that method needs.
			DesigntimeListenerInfo.attachEvent(lCancelButton, "action", "\"doButtonCancel\"", "Discard and close Workscreen", "UIActionEvent pEvent", 
					"{\n  getDataSource().restoreAllDataBooks();\n  close();\n}", "Throwable",  Arrays.asList("jvx.rad.ui.event.UIActionEvent"));
			
			lSaveButton = new UIButton();
			lSaveButton.setText(translate("Save"));
			lSaveButton.setImage(UIImage.getImage("SAVE_SMALL"));
			lSaveButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-save"));
			// Save gets a doButtonSave method that saves all data books before closing, the
			// counterpart of the Cancel handler.
			DesigntimeListenerInfo.attachEvent(lSaveButton, "action", "\"doButtonSave\"", "Save and close Workscreen", "UIActionEvent pEvent", 
					"{\n  getDataSource().saveAllDataBooks();\n  close();\n}", "Throwable",  Arrays.asList("jvx.rad.ui.event.UIActionEvent"));
			
			lFormLayout = new UIFormLayout();
			lFormLayout.putObject( "fieldName", "formLayoutButtons");
			lFormLayout.setMargins(5, 5, 5, 5);
			lFormLayout.setHorizontalGap(10);
			lFormLayout.setResponsive( false);
			
			lButtonsPanel = new UIPanel();
			lButtonsPanel.putObject( "fieldName", "panelButtons");
			lButtonsPanel.setLayout((ILayout)lFormLayout);
			
			// Cancel goes in column 0 and Save in column -1, the rightmost column, so the two
			// buttons sit at opposite ends of the bar.
			lButtonsPanel.add(lCancelButton, lFormLayout.getConstraints(0, 0));
			
			lButtonsPanel.add(lSaveButton, lFormLayout.getConstraints(-1, 0));
			
			UIBorderLayout lLayoutThis = new UIBorderLayout();
			lLayoutThis.putObject( "fieldName", "layoutThis");
			lLayoutThis.setMargins( new UIInsets( 0, 0, 0, 0));
			
			UIScrollPanel lScrollPanel = new UIScrollPanel();
			lScrollPanel.setLayout((ILayout)lLayoutThis);
			lScrollPanel.add(lPanel, "Center");
			
			// With the nopadding style and a border layout with zero margins, the scroll panel
			// fills the centre edge to edge, while the button bar is added to the south.
			lWorkScreen.setStyle(new Style("nopadding"));
			
			lWorkScreen.add(lScrollPanel, "Center");
			// Each panel is saved right after it is added: the scroll panel with the no-backup
			// variant, the button panel with saveComponentChanges.
			lDesigner.saveComponentChangesWithoutBackup(lScrollPanel);
			
			lWorkScreen.add(lButtonsPanel, "South");
			lDesigner.saveComponentChanges(lButtonsPanel);
		}

		//create insert action
		String lBeanName = ((SimpleJavaSource)getWorkScreens().getValue("INSTANCES")).getFieldName (lDataBook);
		
		IDataBook lWorkScreenImports = getDataBook ("workScreenImports");
		// insert(false) adds the row after the current one, and saveSelectedRow stores it; the
		// import makes UIActionEvent available to the generated onShow and button methods.
		lWorkScreenImports.insert (false);
		lWorkScreenImports.setValue ("IMPORT", "jvx.rad.ui.event.UIActionEvent");
		lWorkScreenImports.saveSelectedRow ();
		
		IDataBook lWorkScreenActions = getDataBook ("workScreenActions");
		lWorkScreenActions.insert(false);
		// The values are matched to the column names by position. The onShow source turns on
		// manual save and reload, then inserts a fresh row, so the form opens on an empty record.
		lWorkScreenActions.setValues(new String[] {"NAME", "PARAMETERS", "EXCEPTION", "SOURCE", "DESCRIPTION", "TAGS"},
				new Object[] {"onShow", "UIActionEvent pEvent", "Throwable", "setManualSaveAndReload(true);\n" + lBeanName + ".insert(true);", 
						"Inits the " + lBeanName + " with an empty row for the form.", "\n@param pEvent the action event.\n<br>@throws Throwable if the row couldn't inserted."}); 
		lWorkScreenActions.saveSelectedRow();
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void generate(Map<String, Object> pStaticContent) throws Throwable {
		DataSourceWorkScreen lWorkScreen = getDataSourceWorkScreen();
		UIDesigner lDesigner = getDesigner();
		// The master data book replaces the remote data book that the other variant opens itself.
		IDataBook lDataBook = getMasterDataBook();
		
		// The data book name is passed through formatInitCap before generateForm uses it as the
		// table name.
		String lTableName = StringUtil.formatInitCap(lDataBook.getName());
		
		boolean lGroupTables = layoutOptionPage.isGroupTables();
		
		// Unlike the other variant, pStaticContent is forwarded to generateForm; the option page
		// values and the doubled group-tables flag are the same.
		UIPanel lPanel = generateForm(lTableName, lDataBook, layoutOptionPage.getFormColumnCount(), 
				false, lGroupTables ? true : false, layoutOptionPage.getDetailTablesEnclosed(), lGroupTables, 
				pStaticContent);
		
		UIButton lCancelButton;
		UIButton lSaveButton;
		UIFormLayout lFormLayout;
		UIPanel lButtonsPanel;
		
		// As in the other generate, a null panel skips only the buttons and scroll panel, not the
		// import and onShow rows below.
		if (lPanel != null)
		{
			lCancelButton = new UIButton();
			lCancelButton.setText(translate("Cancel"));
			lCancelButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-cancel"));
			DesigntimeListenerInfo.attachEvent(lCancelButton, "action", "\"doButtonCancel\"", "Discard and close Workscreen", "UIActionEvent pEvent", 
					"{\n  getDataSource().restoreAllDataBooks();\n  close();\n}", "Throwable",  Arrays.asList("jvx.rad.ui.event.UIActionEvent"));
			
			lSaveButton = new UIButton();
			lSaveButton.setText(translate("Save"));
			lSaveButton.setImage(UIImage.getImage("SAVE_SMALL"));
			lSaveButton.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-save"));
			DesigntimeListenerInfo.attachEvent(lSaveButton, "action", "\"doButtonSave\"", "Save and close Workscreen", "UIActionEvent pEvent", 
					"{\n  getDataSource().saveAllDataBooks();\n  close();\n}", "Throwable",  Arrays.asList("jvx.rad.ui.event.UIActionEvent"));
			
			lFormLayout = new UIFormLayout();
			lFormLayout.putObject( "fieldName", "formLayoutButtons");
			lFormLayout.setMargins(5, 5, 5, 5);
			lFormLayout.setHorizontalGap(10);
			lFormLayout.setResponsive( false);
			
			lButtonsPanel = new UIPanel();
			lButtonsPanel.putObject( "fieldName", "panelButtons");
			lButtonsPanel.setLayout((ILayout)lFormLayout);
			
			lButtonsPanel.add(lCancelButton, lFormLayout.getConstraints(0, 0));
			
			lButtonsPanel.add(lSaveButton, lFormLayout.getConstraints(-1, 0));
			
			UIBorderLayout lLayoutThis = new UIBorderLayout();
			lLayoutThis.putObject( "fieldName", "layoutThis");
			lLayoutThis.setMargins( new UIInsets( 0, 0, 0, 0));
			
			UIScrollPanel lScrollPanel = new UIScrollPanel();
			lScrollPanel.setLayout((ILayout)lLayoutThis);
			lScrollPanel.add(lPanel, "Center");
			
			lWorkScreen.setStyle(new Style("nopadding"));
			
			lWorkScreen.add(lScrollPanel, "Center");
			lDesigner.saveComponentChangesWithoutBackup(lScrollPanel);
			
			lWorkScreen.add(lButtonsPanel, "South");
			lDesigner.saveComponentChanges(lButtonsPanel);
		}

		//create insert action
		String lBeanName = ((SimpleJavaSource)getWorkScreens().getValue("INSTANCES")).getFieldName (lDataBook);
		
		IDataBook lWorkScreenImports = getDataBook ("workScreenImports");
		lWorkScreenImports.insert (false);
		lWorkScreenImports.setValue ("IMPORT", "jvx.rad.ui.event.UIActionEvent");
		lWorkScreenImports.saveSelectedRow ();
		
		IDataBook lWorkScreenActions = getDataBook ("workScreenActions");
		lWorkScreenActions.insert(false);
		lWorkScreenActions.setValues(new String[] {"NAME", "PARAMETERS", "EXCEPTION", "SOURCE", "DESCRIPTION", "TAGS"},
				new Object[] {"onShow", "UIActionEvent pEvent", "Throwable", "setManualSaveAndReload(true);\n" + lBeanName + ".insert(true);", 
						"Inits the " + lBeanName + " with an empty row for the form.", "\n@param pEvent the action event.\n<br>@throws Throwable if the row couldn't inserted."}); 
		lWorkScreenActions.saveSelectedRow();
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable {
		// Returns the page built in the constructor, never null.
		return layoutOptionPage;
	}

}
