/*
 * Builds a single-record entry screen: a generated form inside a scroll panel, with Cancel and
 * Save buttons below it, added to a work screen and saved through the designer. Both generate
 * variants follow the same path. Each gets a data book and asks the inherited generateForm for the
 * form panel. It then wraps the panel, attaches the buttons with generated listener source, and
 * appends an import row and an onShow action row to the wizard's "workScreenImports" and
 * "workScreenActions" data books. The generated onShow code inserts an empty row, so the screen
 * opens ready for input. The layout option page created in the constructor supplies the column
 * count and other form settings to both variants.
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
import com.obnodor.visionx.uigenerator.options.UniversalWorkScreenLayoutOptionPage;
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
import jvx.rad.ui.ILayout;
import jvx.rad.ui.Style;

/**
 * A class to generate user interfaces, where the data is presented in a responsive form.
 */
public class UniversalFormUIGenerator extends AbstractWebUIGenerator
{

  /** The {@link UniversalWorkScreenLayoutOptionPage} of this {@link UniversalFormUIGenerator}. */
  private UniversalWorkScreenLayoutOptionPage layoutOptionPage;

  /**
   * Constructs a new UniversalFormUIGenerator and initializes the wizard pages for this generator.
   * 
   * @param pWizard the parent Wizard
   * @throws Exception if initializing wizard pages fails.
   */
  public UniversalFormUIGenerator(Wizard pWizard) throws Exception
  {
    super(pWizard);
    
    // Of the three flags passed to the option page, only the first differs from the table
    // generator, which passes true. Both generate methods read this one instance, and
    // getLayoutOptionWizardPage returns it.
    layoutOptionPage = new UniversalWorkScreenLayoutOptionPage(pWizard, false, true, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void generate(MemDataBook pModel, String pDetailLabel,
                       String pColHeadings, String pMemDbName,
                       String pRemoteDbName) throws Throwable
  {
    //create SubConnection to LifeCycle object
    SubConnection subConDetail = createSubConnection(getLifeCycleObjectClassName());

    //create detail work screen
    UIDesigner designer = getDesigner();
    // The work screen and the remote data source below share the same sub connection, so the
    // generated screen and the data book used to build the form talk to the same life cycle
    // object.
    RemoteWorkScreen detailWorkScreen = designer.loadWorkScreen(null, getWorkScreenClassName(), subConDetail, null);

    //create data book
    RemoteDataSource dataSourceDetail = new RemoteDataSource(subConDetail);
    // The data source is opened before it is bound to the book, and the book's name is set before
    // open, because the book needs both a data source and a name to open.
    dataSourceDetail.open();
    RemoteDataBook detailDataBook = new RemoteDataBook();
    detailDataBook.setDataSource(dataSourceDetail);
    detailDataBook.setName(pRemoteDbName);
    detailDataBook.open();

    //generate the form
    UIPanel formPanel = generateForm(pModel, detailDataBook, pDetailLabel, pColHeadings, pMemDbName, pRemoteDbName,
        layoutOptionPage.getFormColumnCount(), false, true, layoutOptionPage.getDetailTablesEnclosed(), true);

    // When generateForm returns null, neither the buttons nor the scroll panel are added. The
    // import row and the onShow action below are still written in that case.
    if (formPanel != null)
    {
      //create the button panel
      UIButton buttonCancel = new UIButton();
      buttonCancel.setText(translate("Cancel"));
      buttonCancel.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-cancel"));
      // Records a design-time listener named doButtonCancel. Its generated body restores all data
      // books and then closes the screen. The method name is passed in quotes because it is
      // emitted as a Java string literal, and the trailing list names the import the generated
      // signature needs.
      DesigntimeListenerInfo.attachEvent(buttonCancel, "action", "\"doButtonCancel\"", "Discard and close Workscreen", "UIActionEvent pEvent",
          "{\n  getDataSource().restoreAllDataBooks();\n  close();\n}", "Throwable", Arrays.asList("jvx.rad.ui.event.UIActionEvent"));

      UIButton buttonOk = new UIButton();
      buttonOk.setText(translate("Save"));
      buttonOk.setImage(UIImage.getImage("SAVE_SMALL"));
      buttonOk.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-save"));
      // Save counterpart of the Cancel listener: the generated body saves all data books before
      // closing, so edits made in the form are committed rather than discarded.
      DesigntimeListenerInfo.attachEvent(buttonOk, "action", "\"doButtonSave\"", "Save and close Workscreen", "UIActionEvent pEvent",
          "{\n  getDataSource().saveAllDataBooks();\n  close();\n}", "Throwable", Arrays.asList("jvx.rad.ui.event.UIActionEvent"));
      
      UIFormLayout formLayoutButton = new UIFormLayout();
      // The "fieldName" entries give the generated layout and panel their member names in the work
      // screen source.
      formLayoutButton.putObject("fieldName", "formLayoutButtons");
      formLayoutButton.setMargins(5, 5, 5, 5);
      formLayoutButton.setHorizontalGap(10);
      formLayoutButton.setResponsive(Boolean.FALSE);

      UIPanel buttonPanel = new UIPanel();
      buttonPanel.putObject("fieldName", "panelButtons");
      buttonPanel.setLayout((ILayout) formLayoutButton);
      buttonPanel.add(buttonCancel, formLayoutButton.getConstraints(0, 0));
      // Column 0 anchors Cancel at the left edge, while the negative column -1 counts from the
      // right edge. Save therefore sits at the far right however wide the row grows.
      buttonPanel.add(buttonOk, formLayoutButton.getConstraints(-1, 0));
      
      UIBorderLayout layoutThis = new UIBorderLayout();
      layoutThis.putObject("fieldName", "layoutThis");
      layoutThis.setMargins(new UIInsets(5, 5, 5, 5));
      
      UIScrollPanel scrollFormPanel = new UIScrollPanel();
      scrollFormPanel.setLayout((ILayout) layoutThis);
      // The form goes in the center of a border layout with 5-pixel margins inside the scroll
      // panel. The button panel is added to the screen's south region outside that scroll panel.
      scrollFormPanel.add(formPanel, UIBorderLayout.CENTER);

      //attach panels to work screen
      detailWorkScreen.setStyle(new Style("nopadding"));
      detailWorkScreen.add(scrollFormPanel, UIBorderLayout.CENTER);
      // Each panel is saved right after it is added to the screen. The scroll panel uses the
      // variant without backup, and the button panel uses the regular one.
      designer.saveComponentChangesWithoutBackup(scrollFormPanel);
      detailWorkScreen.add(buttonPanel, UIBorderLayout.SOUTH);
      designer.saveComponentChanges(buttonPanel);
    }

    //import action event
    String detailRef = ((SimpleJavaSource) getWorkScreens().getValue("INSTANCES")).getFieldName(detailDataBook);

    // Reuses the field name under which the INSTANCES source declares the data book, so the
    // generated onShow code refers to the same member.
    IDataBook importsDB = getDataBook("workScreenImports");
    // insert(false) adds the row after the current one rather than before it. saveSelectedRow then
    // commits it, so the UIActionEvent import used by the listener and action signatures is
    // recorded.
    importsDB.insert(false);
    importsDB.setValue("IMPORT", "jvx.rad.ui.event.UIActionEvent");
    importsDB.saveSelectedRow();

    //add actions
    IDataBook actionsDb = getDataBook("workScreenActions");

    //onShow    
    actionsDb.insert(false);
    // The generated onShow switches to manual save and reload, then inserts a row into the book's
    // field. For example, with a field named rdbOrders the SOURCE becomes
    // "setManualSaveAndReload(true);\nrdbOrders.insert(true);" and the DESCRIPTION names rdbOrders
    // too.
    actionsDb.setValues(
        new String[] { "NAME",
                       "PARAMETERS",
                       "EXCEPTION",
                       "SOURCE",
                       "DESCRIPTION",
                       "TAGS" }, 
        new Object[]{
            "onShow",
            "UIActionEvent pEvent",
            "Throwable",
            "setManualSaveAndReload(true);\n" + detailRef + ".insert(true);",
            "Inits the " + detailRef + " with an empty row for the form.",
            "\n@param pEvent the action event.\n<br>@throws Throwable if the row couldn't inserted."
        });
    // Commits the onShow row. Without this call the action stays an unsaved insert in
    // workScreenActions.
    actionsDb.saveSelectedRow();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void generate(Map<String, Object> pOptions) throws Throwable
  {
    // This variant builds no sub connection or remote book. It uses the wizard's existing data
    // source work screen and master data book instead.
    DataSourceWorkScreen dataSourceWorkScreen = getDataSourceWorkScreen();
    UIDesigner designer = getDesigner();
    IDataBook dataBook = getMasterDataBook();

    // The form title is the book name with an initial capital. Unlike the other variant, this call
    // also passes the label position and the pOptions map to generateForm.
    UIPanel formPanel = generateForm(StringUtil.formatInitCap(dataBook.getName()), dataBook, layoutOptionPage.getFormColumnCount(), false,
            layoutOptionPage.getDetailTablesEnclosed(), layoutOptionPage.getLabelPosition(), pOptions);
      
    UIButton buttonCancel = new UIButton();
    buttonCancel.setText(translate("Cancel"));
    buttonCancel.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-cancel"));
    DesigntimeListenerInfo.attachEvent(buttonCancel, "action", "\"doButtonCancel\"", "Discard and close Workscreen", "UIActionEvent pEvent",
        "{\n  getDataSource().restoreAllDataBooks();\n  close();\n}", "Throwable", Arrays.asList("jvx.rad.ui.event.UIActionEvent"));

    UIButton buttonOk = new UIButton();
    buttonOk.setText(translate("Save"));
    buttonOk.setImage(UIImage.getImage("SAVE_SMALL"));
    buttonOk.setStyle(new Style("morphpanel-navigation-button", "morphpanel-navigation-button-save"));
    DesigntimeListenerInfo.attachEvent(buttonOk, "action", "\"doButtonSave\"", "Save and close Workscreen", "UIActionEvent pEvent",
        "{\n  getDataSource().saveAllDataBooks();\n  close();\n}", "Throwable", Arrays.asList("jvx.rad.ui.event.UIActionEvent"));

    UIFormLayout formLayoutButton = new UIFormLayout();
    formLayoutButton.putObject("fieldName", "formLayoutButtons");
    formLayoutButton.setMargins(5, 5, 5, 5);
    formLayoutButton.setHorizontalGap(10);
    formLayoutButton.setResponsive(Boolean.FALSE);

    UIPanel buttonPanel = new UIPanel();
    buttonPanel.putObject("fieldName", "panelButtons");
    buttonPanel.setLayout((ILayout) formLayoutButton);
    buttonPanel.add(buttonCancel, formLayoutButton.getConstraints(0, 0));
    buttonPanel.add(buttonOk, formLayoutButton.getConstraints(-1, 0));
    
    UIBorderLayout layoutThis = new UIBorderLayout();
    layoutThis.putObject("fieldName", "layoutThis");
    layoutThis.setMargins(new UIInsets(5, 5, 5, 5));
    
    UIScrollPanel scrollFormPanel = new UIScrollPanel();
    scrollFormPanel.setLayout((ILayout) layoutThis);
    scrollFormPanel.add(formPanel, UIBorderLayout.CENTER);

    //attach panels to work screen
    dataSourceWorkScreen.setStyle(new Style("nopadding"));
    // The same arrangement as the first variant: the scrolling form fills the center and the
    // button row sits south, each saved right after it is added.
    dataSourceWorkScreen.add(scrollFormPanel, UIBorderLayout.CENTER);
    designer.saveComponentChangesWithoutBackup(scrollFormPanel);
    dataSourceWorkScreen.add(buttonPanel, UIBorderLayout.SOUTH);
    designer.saveComponentChanges(buttonPanel);

    //import action event
    String detailRef = ((SimpleJavaSource) getWorkScreens().getValue("INSTANCES")).getFieldName(dataBook);
    
    IDataBook importsDB = getDataBook("workScreenImports");
    importsDB.insert(false);
    importsDB.setValue("IMPORT", "jvx.rad.ui.event.UIActionEvent");
    importsDB.saveSelectedRow();
      
    //add actions
    IDataBook actionsDb = getDataBook("workScreenActions");

    //onShow    
    actionsDb.insert(false);
    actionsDb.setValues(
        new String[] { "NAME",
                       "PARAMETERS",
                       "EXCEPTION",
                       "SOURCE",
                       "DESCRIPTION",
                       "TAGS" }, 
        new Object[]{
            "onShow",
            "UIActionEvent pEvent",
            "Throwable",
            "setManualSaveAndReload(true);\n" + detailRef + ".insert(true);",
            "Inits the " + detailRef + " with an empty row for the form.",
            "\n@param pEvent the action event.\n<br>@throws Throwable if the row couldn't inserted."
        });
    actionsDb.saveSelectedRow();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AbstractUIGeneratorWizardPage getLayoutOptionWizardPage() throws Throwable
  {
    // Returns the page created in the constructor, so the values shown in the wizard are the ones
    // both generate methods read.
    return layoutOptionPage;
  }
}
