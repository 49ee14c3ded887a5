/*
 * Builds a mobile form work screen. The form generated for one data book is wrapped in a scroll
 * panel in the screen centre, with a Cancel/Save button row beneath it. The screen source also
 * gets an import and an onShow action that inserts an empty row into that data book. The two
 * generate overloads do the same work from different inputs: one opens its own sub connection,
 * work screen and remote data book by name, and the other uses the work screen and master data
 * book the base class already holds. Both take their form settings from the layout option page
 * created in the constructor.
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
import com.obnodor.visionx.uigenerator.options.MobileWorkScreenLayoutOptionPage;
import com.obnodor.visionx.wizard.Wizard;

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
 * Generates a form work screen for mobile devices.
 * 
 */
public class MobileFormUIGenerator extends AbstractWebUIGenerator
{
  // ******************************************************************
  // Class Members
  // ******************************************************************
  
  /** The layout option page. */
  private MobileWorkScreenLayoutOptionPage layoutOptionPage;
  
  // ******************************************************************
  // Constructors
  // ******************************************************************
  
  /**
   * Creates a new instance of <code>MobileFormUIGenerator</code>.
   *
   * @param pWizard the wizard
   * @throws Exception if the generator could not be created.
   */
  public MobileFormUIGenerator(Wizard pWizard) throws Exception
  {
    super(pWizard);
    
    // The option page is created once per generator and supplies the form column count, the
    // detail-table setting and the label position that generate reads, so it must exist before
    // either overload runs.
    layoutOptionPage = new MobileWorkScreenLayoutOptionPage(pWizard, false, false, false);
  }
  
  // ******************************************************************
  // Public methods
  // ******************************************************************

  /**
   * Returns the option page.
   * 
   * @return the page.
   */
  @Override
  public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable
  {
    // Returns the same instance built in the constructor, so whatever the user sets on this page
    // is what generate later reads.
    return layoutOptionPage;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void generate(MemDataBook pConfigurationService, 
                       String pLifeCycleObjectName, String pWorkScreenName, String pDisplayName, String pDataBookName) throws Throwable
  {
    // This one sub connection is passed both to the loaded work screen and to the remote data
    // source below, so the screen and the data book go through the same connection.
    SubConnection conn = createSubConnection(getLifeCycleObjectClassName());
    
    UIDesigner designer = getDesigner();
    
    // Load RemoteWorkScreen to make modificatons
    RemoteWorkScreen dataSourceWorkScreen = designer.loadWorkScreen(null, getWorkScreenClassName(), conn, null);
    
    RemoteDataSource dataSource = new RemoteDataSource(conn);
    // The source is opened before the data book attached to it is opened below.
    dataSource.open();
    
    // Create RemoteDataBook
    RemoteDataBook dataBook = new RemoteDataBook();
    dataBook.setDataSource(dataSource);
    // The book is bound to the name given by the caller and then opened. That open book feeds
    // generateForm and the later field-name lookup.
    dataBook.setName(pDataBookName);
    dataBook.open();
    
    // Generate form panel
    UIPanel formPanel = generateForm(pConfigurationService, dataBook, 
                                     pLifeCycleObjectName, pWorkScreenName, pDisplayName, pDataBookName, layoutOptionPage.getFormColumnCount(), 
                                     false, true, layoutOptionPage.getDetailTablesEnclosed(), true);
    // generateForm may return null. In that case no buttons or scroll panel are added, but the
    // import and onShow action below are still written.
    if (formPanel != null)
    {
      // Add button panel
      UIButton btnCancel = new UIButton();
      btnCancel.setText(translate("Cancel"));
      btnCancel.setStyle(new Style(new String[]{"morphpanel-navigation-button", "morphpanel-navigation-button-cancel"}));
      // Registers a design-time listener, doButtonCancel, for the action event. Its generated body
      // restores all data books and then closes the screen, it declares Throwable, and it needs
      // the UIActionEvent import. The escaped quotes are part of the string passed on.
      DesigntimeListenerInfo.attachEvent(btnCancel, "action", "\"doButtonCancel\"", 
                                         "Discard and close Workscreen", 
                                         "UIActionEvent pEvent", 
                                         "{\n  getDataSource().restoreAllDataBooks();\n  close();\n}", 
                                         "Throwable", 
                                         Arrays.asList(new String[]{"jvx.rad.ui.event.UIActionEvent"}));
      
      UIButton btnSave = new UIButton();
      btnSave.setText(translate("Save"));
      btnSave.setImage(UIImage.getImage("SAVE_SMALL"));
      btnSave.setStyle(new Style(new String[]{"morphpanel-navigation-button", "morphpanel-navigation-button-save"}));
      // Same listener shape as Cancel, but the body saves all data books before closing, so edits
      // are kept instead of discarded.
      DesigntimeListenerInfo.attachEvent(btnSave, "action", "\"doButtonSave\"", 
                                         "Save and close Workscreen", 
                                         "UIActionEvent pEvent", 
                                         "{\n  getDataSource().saveAllDataBooks();\n  close();\n}", 
                                         "Throwable", 
                                         Arrays.asList(new String[]{"jvx.rad.ui.event.UIActionEvent"}));
      
      UIFormLayout formLayoutButtons = new UIFormLayout();
      // Fixed names are stored under the key fieldName. The other overload uses the same keys and
      // values, so changing one side alone makes the two paths name these components differently.
      formLayoutButtons.putObject("fieldName", "formLayoutButtons");
      formLayoutButtons.setMargins(5, 5, 5, 5);
      formLayoutButtons.setHorizontalGap(10);
      // Responsive behaviour is switched off explicitly, so the column placement set below is the
      // one used.
      formLayoutButtons.setResponsive(Boolean.FALSE);

      UIPanel panelButtons = new UIPanel();
      panelButtons.putObject("fieldName", "panelButtons");
      panelButtons.setLayout(formLayoutButtons);
      // Column 0 keeps Cancel at the left edge. Column -1 counts from the right, so Save is
      // anchored to the right edge and the two buttons sit on opposite sides.
      panelButtons.add(btnCancel, formLayoutButtons.getConstraints(0, 0));
      panelButtons.add(btnSave, formLayoutButtons.getConstraints(-1, 0));
      
      // Add scroll panel
      UIBorderLayout borderLayoutThis = new UIBorderLayout();
      borderLayoutThis.putObject("fieldName", "layoutThis");
      borderLayoutThis.setMargins(new UIInsets(5, 5, 5, 5));
      
      UIScrollPanel scrollPanel = new UIScrollPanel();
      scrollPanel.setLayout(borderLayoutThis);
      scrollPanel.add(formPanel, "Center");
      
      dataSourceWorkScreen.setStyle(new Style(new String[]{"nopadding"}));
      dataSourceWorkScreen.add(scrollPanel, "Center");
      
      // Each component is added to the screen before the designer saves it. The scroll panel goes
      // through the without-backup save first; the button panel is then added to the South and
      // goes through the regular save.
      designer.saveComponentChangesWithoutBackup(scrollPanel);
      dataSourceWorkScreen.add(panelButtons, "South");
      designer.saveComponentChanges(panelButtons);
    }
    
    // Get the field name of the data book
    SimpleJavaSource javaSource = (SimpleJavaSource) getWorkScreens().getValue("INSTANCES");
    String fieldName = javaSource.getFieldName(dataBook);
    
    // Set import
    IDataBook workScreenImportDataBook = getDataBook("workScreenImports");
    // A new row is inserted into the import list, the import is set on it, and saveSelectedRow
    // stores it. UIActionEvent is the parameter type of both listeners and of the onShow action.
    workScreenImportDataBook.insert(false);
    workScreenImportDataBook.setValue("IMPORT", "jvx.rad.ui.event.UIActionEvent");
    workScreenImportDataBook.saveSelectedRow();
    
    // Add action
    IDataBook workScreenActionsDataBook = getDataBook("workScreenActions");
    workScreenActionsDataBook.insert(false);
    // Names and values pair up by position. For a field named rdbOrders, SOURCE becomes
    // setManualSaveAndReload(true); followed on a new line by rdbOrders.insert(true);, and
    // DESCRIPTION reads "Inits the rdbOrders with an empty row for the form." TAGS carries the
    // param and throws lines.
    workScreenActionsDataBook.setValues(new String[] { "NAME", "PARAMETERS", "EXCEPTION", "SOURCE", "DESCRIPTION", "TAGS" },
                                        new Object[] { "onShow", "UIActionEvent pEvent", "Throwable", "setManualSaveAndReload(true);\n" +
                                                                                                fieldName + ".insert(true);",
                                                       "Inits the " + fieldName + " with an empty row for the form.",
                                                       "\n@param pEvent the action event." + "\n<br>" + 
                                                       "@throws Throwable if the row couldn't inserted."});
    workScreenActionsDataBook.saveSelectedRow();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void generate(Map<String, Object> pUIComponentStorage) throws Throwable
  {
    // Nothing is opened here: the work screen and master data book come ready from the base class,
    // and pUIComponentStorage is passed straight on to generateForm.
    DataSourceWorkScreen dataSourceWorkScreen = getDataSourceWorkScreen();
    
    UIDesigner designer = getDesigner();
    
    // The form title is the book name with an initial capital via formatInitCap, so a book named
    // orders gives Orders. Unlike the other overload, the label position from the option page is
    // also passed.
    IDataBook dataBook = getMasterDataBook();
    
    // Generate form panel
    UIPanel formPanel = generateForm(StringUtil.formatInitCap(dataBook.getName()), dataBook, layoutOptionPage.getFormColumnCount(), false, layoutOptionPage.getDetailTablesEnclosed(), 
                                     layoutOptionPage.getLabelPosition(), pUIComponentStorage);
    
    // Add button panel
    UIButton btnCancel = new UIButton();
    // The button, layout and listener setup repeats the other overload, field names included, so
    // both paths produce the same Cancel/Save row.
    btnCancel.setText(translate("Cancel"));
    btnCancel.setStyle(new Style(new String[]{"morphpanel-navigation-button", "morphpanel-navigation-button-cancel"}));
    DesigntimeListenerInfo.attachEvent(btnCancel, "action", "\"doButtonCancel\"", 
                                       "Discard and close Workscreen", 
                                       "UIActionEvent pEvent", 
                                       "{\n  getDataSource().restoreAllDataBooks();\n  close();\n}", 
                                       "Throwable", 
                                       Arrays.asList(new String[]{"jvx.rad.ui.event.UIActionEvent"}));

    UIButton btnSave = new UIButton();
    btnSave.setText(translate("Save"));
    btnSave.setImage(UIImage.getImage("SAVE_SMALL"));
    btnSave.setStyle(new Style(new String[]{"morphpanel-navigation-button", "morphpanel-navigation-button-save"}));
    DesigntimeListenerInfo.attachEvent(btnSave, "action", "\"doButtonSave\"", 
                                       "Save and close Workscreen", 
                                       "UIActionEvent pEvent", 
                                       "{\n  getDataSource().saveAllDataBooks();\n  close();\n}", 
                                       "Throwable", 
                                       Arrays.asList(new String[]{"jvx.rad.ui.event.UIActionEvent"}));
    
    UIFormLayout formLayoutButtons = new UIFormLayout();
    formLayoutButtons.putObject("fieldName", "formLayoutButtons");
    formLayoutButtons.setMargins(5, 5, 5, 5);
    formLayoutButtons.setHorizontalGap(10);
    formLayoutButtons.setResponsive(Boolean.FALSE);
    
    UIPanel panelButtons = new UIPanel();
    panelButtons.putObject("fieldName", "panelButtons");
    panelButtons.setLayout(formLayoutButtons);
    panelButtons.add(btnCancel, formLayoutButtons.getConstraints(0, 0));
    panelButtons.add(btnSave, formLayoutButtons.getConstraints(-1, 0));
    
    //Add scroll panel
    UIBorderLayout borderLayoutThis = new UIBorderLayout();
    borderLayoutThis.putObject("fieldName", "layoutThis");
    borderLayoutThis.setMargins(new UIInsets(5, 5, 5, 5));
    
    UIScrollPanel scrollPanel = new UIScrollPanel();
    scrollPanel.setLayout(borderLayoutThis);
    scrollPanel.add(formPanel, "Center");
    
    dataSourceWorkScreen.setStyle(new Style(new String[]{"nopadding"}));
    dataSourceWorkScreen.add(scrollPanel, "Center");
    
    // Same order as the other overload: the scroll panel is saved without backup, then the button
    // panel is added South and saved normally.
    designer.saveComponentChangesWithoutBackup(scrollPanel);
    dataSourceWorkScreen.add(panelButtons, "South");
    designer.saveComponentChanges(panelButtons);
    
    SimpleJavaSource javaSource = (SimpleJavaSource) getWorkScreens().getValue("INSTANCES");
    // The field name is looked up for the master data book, so the generated onShow inserts its
    // empty row into that book.
    String fieldName = javaSource.getFieldName(dataBook);
    
    // Set import
    IDataBook workScreenImportDataBook = getDataBook("workScreenImports");
    workScreenImportDataBook.insert(false);
    workScreenImportDataBook.setValue("IMPORT", "jvx.rad.ui.event.UIActionEvent");
    workScreenImportDataBook.saveSelectedRow();
    
    // Add action
    IDataBook workScreenActionsDataBook = getDataBook("workScreenActions");
    workScreenActionsDataBook.insert(false);
    workScreenActionsDataBook.setValues(new String[] { "NAME", "PARAMETERS", "EXCEPTION", "SOURCE", "DESCRIPTION", "TAGS" },
                                        new Object[] { "onShow", "UIActionEvent pEvent", "Throwable", "setManualSaveAndReload(true);\n" +
                                                                                                fieldName + ".insert(true);",
                                                       "Inits the " + fieldName + " with an empty row for the form.",
                                                       "\n@param pEvent the action event." + "\n<br>" + 
                                                       "@throws Throwable if the row couldn't inserted."});
    workScreenActionsDataBook.saveSelectedRow();
  }
  
}
