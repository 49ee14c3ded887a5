/*
 * Generates a work screen for entering one record: a scrollable form above a bar with Cancel and
 * Save buttons. It also adds an onShow action that starts the form with a new row. The first
 * generate overload loads the work screen through a new sub connection and opens a remote book on
 * the view. The second reuses the data source work screen and master book. The button handlers are
 * attached as source text: Cancel restores all data books and closes, and Save saves all data
 * books and closes. Each overload then writes one import row and one action row into the wizard's
 * workScreenImports and workScreenActions books. The action row uses the field name that the work
 * screen source gives the book.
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
import com.obnodor.visionx.uigenerator.options.WebWorkScreenLayoutOptionPage;
import com.obnodor.visionx.wizard.Wizard;

import java.awt.BorderLayout;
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
import jvx.rad.ui.Style;

/**
 * <br>
 * <br>-----------------------------------
 * <br>Generates the UI for a web form. 
 * <br>-----------------------------------
 * <br><b>Generates a scrollable form with cancel and save buttons.</b><br>
 */
public class WebFormUIGenerator extends AbstractWebUIGenerator
{
	/** The layout option page. */
	private WebWorkScreenLayoutOptionPage layoutOptionPage;
   	 
	/**
	 * <br>
	 * <br>-----------------------------------
	 * <br>Creates a new instance of <code>WebFormUIGenerator</code>.
	 * <br>-----------------------------------<br>
	 * 
	 * @param pDTWizard The Wizard.
	 * @throws Exception if the generator can't be created.
	 */
    public WebFormUIGenerator(final Wizard pDTWizard) throws Exception
    {
      super(pDTWizard);
      layoutOptionPage = new WebWorkScreenLayoutOptionPage(pDTWizard, false, true, true);
    }
    
    /**
	 * {@inheritDoc}
	 */
	@Override
	public void generate(MemDataBook pMetaDataBook, String pApplication, String pScreen,
			String pWorkScreen, String pView) throws Throwable
	{
		RemoteWorkScreen rws;
		RemoteDataSource dataSource;
		RemoteDataBook dataBook;
		SubConnection connection;
		UIPanel formPanel;
		UIDesigner designer;
		SimpleJavaSource source;
		IDataBook actions;
		IDataBook imports;
		String fieldName;
		
		designer = getDesigner();
		connection = createSubConnection(getLifeCycleObjectClassName());
		// The work screen and the data source share this sub connection, and the book gets both
		// source and name before it is opened.
		rws = designer.loadWorkScreen(null, getWorkScreenClassName(), connection, null);
		
		dataSource = new RemoteDataSource(connection);
		dataSource.open();
		
		dataBook = new RemoteDataBook();
		dataBook.setDataSource(dataSource);
		dataBook.setName(pView);
		dataBook.open();
						
		formPanel = generateForm(pMetaDataBook, dataBook, pApplication, pScreen, pWorkScreen, pView, 
				layoutOptionPage.getFormColumnCount(), false, true, layoutOptionPage.getDetailTablesEnclosed(), true);

		// When no form panel is produced, no buttons or panels are added, but the import and the
		// onShow action below are still recorded.
		if (formPanel != null)
		{
	        final UIButton btnCancel = new UIButton();
	        btnCancel.setText(translate("Cancel"));
	        btnCancel.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-cancel"));

	        // This block becomes the body of the generated doButtonCancel handler: it restores
	        // every data book of the screen's data source and then closes the screen, so unsaved
	        // edits are dropped.
	        final String cancelSource = 
	          "{\n" +
	          "  getDataSource().restoreAllDataBooks();\n" +
	          "  close();\n" +
	          "}";
	        
	        // The arguments are, in order: the event ("action"), the handler name as a quoted
	        // string literal, its description, its parameter list, the body, the thrown type, and
	        // the import the parameter type needs.
	        DesigntimeListenerInfo.attachEvent(btnCancel, "action", "\"doButtonCancel\"", "Discard and close Workscreen", 
          		"UIActionEvent pEvent", cancelSource, "Throwable", Arrays.asList("jvx.rad.ui.event.UIActionEvent"));
	        
	        final UIButton btnSave = new UIButton();
	        btnSave.setText(translate("Save"));
	        btnSave.setImage(UIImage.getImage("SAVE_SMALL"));
	        btnSave.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-save"));        
                    
	        // The Save handler has the same shape as the Cancel handler, but calls
	        // saveAllDataBooks instead of restoreAllDataBooks before closing.
	        final String saveSource = 
	          "{\n" +
	          "  getDataSource().saveAllDataBooks();\n" +
	          "  close();\n" +
	          "}";
	        
	        DesigntimeListenerInfo.attachEvent(btnSave, "action", "\"doButtonSave\"", "Save and close Workscreen",
          		"UIActionEvent pEvent", saveSource, "Throwable", Arrays.asList("jvx.rad.ui.event.UIActionEvent"));
	        
	        final UIFormLayout formPaneLayout = new UIFormLayout();
	        formPaneLayout.putObject("fieldName", "formLayoutButtons");
	        formPaneLayout.setMargins(5, 5, 5, 5);
	        formPaneLayout.setHorizontalGap(10);
	        formPaneLayout.setResponsive(false);
	        
	        final UIPanel panelButtons = new UIPanel();
	        panelButtons.putObject("fieldName", "panelButtons");
	        panelButtons.setLayout(formPaneLayout);
	        // Cancel is anchored at column 0 on the left and Save at -1, the right edge of the
	        // bar.
	        panelButtons.add(btnCancel, formPaneLayout.getConstraints(0, 0));
	        panelButtons.add(btnSave, formPaneLayout.getConstraints(-1, 0));
	                 	      
	        final UIBorderLayout borderlayout = new UIBorderLayout();
	        borderlayout.putObject("fieldName", "layoutThis");
	        borderlayout.setMargins(new UIInsets(5, 5, 5, 5));
	        
	        // Wrapping the form in a scroll panel lets a long form scroll while the button bar in
	        // SOUTH stays in place.
	        final UIScrollPanel scrollPanel = new UIScrollPanel();
	        scrollPanel.setLayout(borderlayout);
	        scrollPanel.add(formPanel, BorderLayout.CENTER);

	        // The padding is removed from the screen because the scroll panel's border layout and
	        // the button bar set their own 5-pixel margins.
	        rws.setStyle(new Style("nopadding"));
	        rws.add(scrollPanel, BorderLayout.CENTER);
	        // The scroll panel is saved without a backup right after it is added. The button bar
	        // is then added and saved with saveComponentChanges, and the same order is repeated in
	        // the other overload.
	        designer.saveComponentChangesWithoutBackup(scrollPanel);
	        rws.add(panelButtons, BorderLayout.SOUTH);
	        designer.saveComponentChanges(panelButtons);	       
		}
	        	            	            
        // FIELD NAME OF THE DATABOOK
        source = (SimpleJavaSource)getWorkScreens().getValue("INSTANCES");
    	fieldName = source.getFieldName(dataBook);
    	
    	// IMPORTS
        imports = getDataBook("workScreenImports");
        // Each insert must be followed by saveSelectedRow, or the new import row is left pending
        // in the book.
        imports.insert(false);
        // The import is needed because the generated button handlers and onShow all declare a
        // UIActionEvent parameter.
        imports.setValue("IMPORT", "jvx.rad.ui.event.UIActionEvent");
        imports.saveSelectedRow();
                
        // ACTIONS
        actions = getDataBook("workScreenActions");
        actions.insert(false);
       	// Names and values are matched by position, so the two arrays must keep the same length
       	// and order. TAGS holds the text of the parameter and exception tags for the generated
       	// method.
       	actions.setValues(
       		new String[] 
       		{
      			"NAME", 
       			"PARAMETERS", 
       			"EXCEPTION", 
       			"SOURCE", 
       			"DESCRIPTION", 
       			"TAGS"
       	},
       	new Object[] 
       	{
          "onShow", 
          "UIActionEvent pEvent", 
          "Throwable",  
          "setManualSaveAndReload(true);\n" + fieldName + ".insert(true);", 
          "Inits the " + fieldName + " with an empty row for the form.",
          "\n@param pEvent the action event.\n<br>@throws Throwable if the row couldn't inserted."});
        
       	// Saving the row stores onShow as a work screen action; it runs
       	// setManualSaveAndReload(true) and then inserts an empty row into the book.
       	actions.saveSelectedRow();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void generate(Map<String, Object> pEnclosedFormMap) throws Throwable
	{
		DataSourceWorkScreen dsWS;
		UIDesigner designer;
		IDataBook masterDataBook;
	    String fieldName;
		UIPanel formPanel;
		
		dsWS = getDataSourceWorkScreen();
		designer = getDesigner();
		masterDataBook = getMasterDataBook();
		
		// This overload has no null check: the form panel is always wrapped and added, and the
		// buttons, import and action are always created.
		formPanel = generateForm(StringUtil.formatInitCap(masterDataBook.getName()), 
				masterDataBook, layoutOptionPage.getFormColumnCount(), false,
				layoutOptionPage.getDetailTablesEnclosed(), layoutOptionPage.getLabelPosition(), pEnclosedFormMap);

		// The buttons, handlers and panels from here on match the first overload; only the target
		// work screen and the book differ.
		final UIButton btnCancel = new UIButton();
        btnCancel.setText(translate("Cancel"));
        btnCancel.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-cancel"));

        final String cancelSource = 
          "{\n" +
          "  getDataSource().restoreAllDataBooks();\n" +
          "  close();\n" +
          "}";
        
        DesigntimeListenerInfo.attachEvent(btnCancel, "action", "\"doButtonCancel\"", "Discard and close Workscreen", 
      		"UIActionEvent pEvent", cancelSource, "Throwable", Arrays.asList("jvx.rad.ui.event.UIActionEvent"));
        
        final UIButton btnSave = new UIButton();
        btnSave.setText(translate("Save"));
        btnSave.setImage(UIImage.getImage("SAVE_SMALL"));
        btnSave.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-save"));        
                    
        final String saveSource = 
          "{\n" +
          "  getDataSource().saveAllDataBooks();\n" +
          "  close();\n" +
          "}";
        
        DesigntimeListenerInfo.attachEvent(btnSave, "action", "\"doButtonSave\"", "Save and close Workscreen",
      		"UIActionEvent pEvent", saveSource, "Throwable", Arrays.asList("jvx.rad.ui.event.UIActionEvent"));
        
        final UIFormLayout formPaneLayout = new UIFormLayout();
        formPaneLayout.putObject("fieldName", "formLayoutButtons");
        formPaneLayout.setMargins(5, 5, 5, 5);
        formPaneLayout.setHorizontalGap(10);
        formPaneLayout.setResponsive(false);
        
        final UIPanel panelButtons = new UIPanel();
        panelButtons.putObject("fieldName", "panelButtons");
        panelButtons.setLayout(formPaneLayout);
        panelButtons.add(btnCancel, formPaneLayout.getConstraints(0, 0));
        panelButtons.add(btnSave, formPaneLayout.getConstraints(-1, 0));
                 	      
        final UIBorderLayout borderlayout = new UIBorderLayout();
        borderlayout.putObject("fieldName", "layoutThis");
        borderlayout.setMargins(new UIInsets(5, 5, 5, 5));
        
        final UIScrollPanel scrollPanel = new UIScrollPanel();
        scrollPanel.setLayout(borderlayout);
        scrollPanel.add(formPanel, BorderLayout.CENTER);

        // The panels are added to the data source work screen, not to a loaded RemoteWorkScreen,
        // with the same padding and save order as the first overload.
        dsWS.setStyle(new Style("nopadding"));
        dsWS.add(scrollPanel, BorderLayout.CENTER);
        designer.saveComponentChangesWithoutBackup(scrollPanel);
        dsWS.add(panelButtons, BorderLayout.SOUTH);
        designer.saveComponentChanges(panelButtons);
        
        // FIELD NAME OF THE DATABOOK
        SimpleJavaSource source = (SimpleJavaSource)getWorkScreens().getValue("INSTANCES");
    	// The field name is looked up for the master book. onShow then inserts the empty row into
    	// that book, and the shared data source's saveAllDataBooks and restoreAllDataBooks act on
    	// it when Save or Cancel is pressed.
    	fieldName = source.getFieldName(masterDataBook);
    	
    	// IMPORTS
        IDataBook imports = getDataBook("workScreenImports");
        imports.insert(false);
        imports.setValue("IMPORT", "jvx.rad.ui.event.UIActionEvent");
        imports.saveSelectedRow();
                
        // ACTIONS
        IDataBook actions = getDataBook("workScreenActions");
        actions.insert(false);
       	actions.setValues(
       		new String[] 
       		{
      			"NAME", 
       			"PARAMETERS", 
       			"EXCEPTION", 
       			"SOURCE", 
       			"DESCRIPTION", 
       			"TAGS"
       	},
       	new Object[] 
       	{
          "onShow", 
          "UIActionEvent pEvent", 
          "Throwable",  
          "setManualSaveAndReload(true);\n" + fieldName + ".insert(true);", 
          "Inits the " + fieldName + " with an empty row for the form.",
          "\n@param pEvent the action event.\n<br>@throws Throwable if the row couldn't inserted."});
        
       	actions.saveSelectedRow();
     
	}

	@Override
	public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable
	{
		// Returns the WebWorkScreenLayoutOptionPage built in the constructor, whose values both
		// overloads read.
		return layoutOptionPage;
	}
}
