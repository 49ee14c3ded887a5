/*
 * Collects Glassfish server settings in a detached row built from the "glassfish" data book. The
 * user can pick a stored settings entry or start a new one, and the page turns those settings into
 * remote "deployment" calls. The constructor binds every editor to that single row, adds a lookup
 * on an in-memory version list that also fills the management port, and registers the connection
 * columns with the base page. The wizard lifecycle drives the rest: init clears NAME, activatePage
 * then reloads the book and seeds a new row, checkConnection runs the remote check and saves, and
 * process queues doSave followed by doDeploy.
 */
package com.obnodor.visionx.wizards.deploy;

import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.AbstractConnectionTestWizardPage;
import com.obnodor.visionx.wizard.Wizard;

import java.math.BigDecimal;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * Page to save Glassfish settings for deployment.
 */
public class GlassfishPage extends AbstractConnectionTestWizardPage
{
  /**
   * The settings data row.
   */
  private IDataRow dataRow;
  
  /**
   * The username editor.
   */
  private UIEditor usernameEditor;
  
  /** the last path set */
  private String lastAppPath;
  
  /**
   * Creates a new instance of <code>GlassfishPage</code>.
   * 
   * @param pWizard The wizard to which this page belongs.
   * 
   * @throws Exception if the components of this page couldn't be created
   */
  public GlassfishPage(Wizard pWizard) throws Exception
  {
    super(pWizard);
    
    setName("Glassfish settings");
    
    IDataBook dataBook = getDataBook("glassfish");
    // The row is detached from the book's rows, so edits here change nothing stored until doSave
    // copies them into the book.
    dataRow = dataBook.createEmptyDataRow(null);
    dataRow.addControl(this);
    
    // In-memory lookup of selectable versions; each entry pairs a VERSION with the PORT that a
    // pick copies into MANAGEMENT_PORT through nameCellEditor's link.
    MemDataBook versionBook = new MemDataBook();
    versionBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("VERSION"));
    versionBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("PORT", new BigDecimalDataType()));
    versionBook.setName("version");
    versionBook.open();
    
    // Limits the visible lookup columns to VERSION so the dropdown lists only versions, while PORT
    // stays in the row for the copy.
    versionBook.getRowDefinition().getColumnView(null).setColumnNames(new String[] {"VERSION"});
    versionBook.insert(false);
    versionBook.setValues(new String[] {"VERSION", "PORT"}, new Object[] {"3.0.x", BigDecimal.valueOf(4848L)});

    versionBook.insert(false);
    versionBook.setValues(new String[] {"VERSION", "PORT"}, new Object[] {"3.1.x", BigDecimal.valueOf(4848L)});

    versionBook.insert(false);
    versionBook.setValues(new String[] {"VERSION", "PORT"}, new Object[] {"4.x", BigDecimal.valueOf(4848L)});
  
    // Stores the three inserted entries; every one carries port 4848, so picking any version sets
    // MANAGEMENT_PORT to 4848.
    versionBook.saveAllRows();
    
    UIButton createButton = new UIButton("New...");
    // The listener refers to doNew by its name as a string, so renaming that method silently
    // detaches the button.
    createButton.eventAction().addListener(this, "doNew");
    
    UILinkedCellEditor existingSettingsCellEditor = new UILinkedCellEditor();
    // Maps every column of the detached row to the same column of the settings book, so choosing a
    // stored entry copies the whole entry, ID included, into dataRow; a non-null ID then makes
    // doSave update instead of insert.
    existingSettingsCellEditor.setLinkReference(new ReferenceDefinition(dataRow.getRowDefinition().getColumnNames(), 
                                                                        dataBook, 
                                                                        dataRow.getRowDefinition().getColumnNames()));
    
    UILinkedCellEditor nameCellEditor = new UILinkedCellEditor();
    // Selecting a VERSION also writes the matching PORT into MANAGEMENT_PORT, e.g. "3.1.x" gives
    // 4848.
    nameCellEditor.setLinkReference(new ReferenceDefinition(new String[]{"VERSION", "MANAGEMENT_PORT"}, 
                                                                      versionBook, 
                                                                      new String[]{"VERSION", "PORT"}));
    
    // create settings editors
    UIEditor existingSettingsEditor = new UIEditor();
    existingSettingsEditor.setDataRow(dataRow);
    // NAME is bound twice: this editor picks a stored entry through the link, while nameEditor
    // below edits the name as plain text.
    existingSettingsEditor.setColumnName("NAME");
    existingSettingsEditor.setCellEditor(existingSettingsCellEditor);
    
    UIEditor nameEditor = new UIEditor();
    nameEditor.setDataRow(dataRow);
    nameEditor.setColumnName("NAME");
    
    UIEditor versionEditor = new UIEditor();
    versionEditor.setDataRow(dataRow);
    versionEditor.setColumnName("VERSION");
    versionEditor.setPreferredSize(60, 20);
    versionEditor.setCellEditor(nameCellEditor);
    
    UIEditor serverEditor = new UIEditor();
    serverEditor.setDataRow(dataRow);
    serverEditor.setPreferredSize(110, 20);
    serverEditor.setColumnName("SERVER");
    
    UIEditor portEditor = new UIEditor();
    portEditor.setDataRow(dataRow);
    portEditor.setColumnName("MANAGEMENT_PORT");
    
    usernameEditor = new UIEditor();
    usernameEditor.setDataRow(dataRow);
    usernameEditor.setColumnName("USERNAME");
    
    PasswordEditor passwordEditor = new PasswordEditor();
    passwordEditor.setDataRow(dataRow);
    passwordEditor.setColumnName("PASSWORD");
    
    UIEditor appPathEditor = new UIEditor();
    appPathEditor.setDataRow(dataRow);
    appPathEditor.setColumnName("APP_PATH");
    
    // create web application panel
    UIFormLayout serverLayout = new UIFormLayout();
    serverLayout.setMargins(5, 5, 5, 5);
    
    UIGroupPanel serverPanel = new UIGroupPanel("Web application details");
    serverPanel.setLayout(serverLayout);
    serverPanel.setBackground(null);
    
    serverPanel.add(new UILabel("Name"), serverLayout.getConstraints(0, 1));
    serverPanel.add(nameEditor, serverLayout.getLeftAlignedConstraints(1, 1, 2, 1));
    
    serverPanel.add(new UILabel("Version"), serverLayout.getConstraints(0, 2));
    serverPanel.add(versionEditor, serverLayout.getLeftAlignedConstraints(1, 2, 1, 2));
    
    serverPanel.add(new UILabel("Server"), serverLayout.getConstraints(0, 3));
    serverPanel.add(serverEditor, serverLayout.getConstraints(1, 3));
    serverPanel.add(new UILabel("Management Port"), serverLayout.getConstraints(2, 3));
    serverPanel.add(portEditor, serverLayout.getConstraints(3, 3));
    
    serverPanel.add(new UILabel("Username"), serverLayout.getLeftAlignedConstraints(0, 4));
    serverPanel.add(usernameEditor, serverLayout.getLeftAlignedConstraints(1, 4));

    serverPanel.add(new UILabel("Password"), serverLayout.getLeftAlignedConstraints(0, 5));
    serverPanel.add(passwordEditor, serverLayout.getLeftAlignedConstraints(1, 5));
    
    serverPanel.add(new UILabel("Application Path"), serverLayout.getConstraints(0, 6));
    serverPanel.add(appPathEditor, serverLayout.getLeftAlignedConstraints(1, 6, 2, 6));

    // create this wizard page
	  UIFormLayout formLayout = new UIFormLayout();
    formLayout.setMargins(10, 0, 0, 0);
    
    setLayout(formLayout);
    
    add(new UILabel("Existing settings"), formLayout.getConstraints(0, 0));
    add(existingSettingsEditor, formLayout.getConstraints(1, 0));
    add(createButton, formLayout.getVCenterConstraints(2, 0));
    formLayout.setVerticalGap(10);
    add(serverPanel, formLayout.getConstraints(0, 1, -1, -1));
    
    // register connection test
    setConnectionData(dataRow);
    setConnectionColumns("VERSION", "SERVER", "MANAGEMENT_PORT", "USERNAME", "PASSWORD");
    setAutomaticConnectionColumns("ID");
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void checkConnection() throws Throwable
  {
    // Sends the application ID from the wizard's "APPLICATION_DATAROW" plus the connection fields;
    // the port goes as text via getValueAsString, e.g. 4848 becomes "4848".
    getWizardManager().getVisionX().getConnection()
        .call("deployment",
              "checkGlassfish",
              new Object[] {((IDataRow)getWizardData("APPLICATION_DATAROW")).getValue("ID"),
                            dataRow.getValue("VERSION"),
                            dataRow.getValue("SERVER"),
                            dataRow.getValueAsString("MANAGEMENT_PORT"),
                            dataRow.getValue("USERNAME"),
                            dataRow.getValue("PASSWORD")});
    
    // Reached only when the remote check did not throw, so the settings are saved right after a
    // successful test.
    doSave();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void init() throws Throwable
  {
    super.init();
    // The flag is raised around the reset so clearing NAME does not start a connection test;
    // finally lowers it again even if setValue fails.
    setIgnoreConnectionTest(true);
    try
    {
      // just to reset wizard page
      dataRow.setValue("NAME", null);
    }
    finally
    {
      setIgnoreConnectionTest(false);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void activatePage() throws Throwable
  {
    super.activatePage();
    
    // A null NAME is the marker init leaves behind, so this branch runs on the first activation
    // after each init.
    if (dataRow.getValue("NAME") == null)
    {
      // page isn't initialized yet, initialize now
      getDataBook("glassfish").reload();
      
      // Reloading first lets getUniqueName in initNewRow see the currently stored names.
      initNewRow();
    }
    else if (dataRow.getValue("ID") == null)
    {
      // A row with a NAME but no ID is new and unsaved, so its path is refreshed in case the
      // application name changed; stored entries keep their path.
      updateAppPath();
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFinishAllowed() throws Throwable
  {
    // PASSWORD is not in this list, so an empty password still allows finishing; any of these six
    // being null returns false before the base check runs.
    Object[] values = dataRow.getValues(new String[] {"NAME", "VERSION", "SERVER", 
                                                      "MANAGEMENT_PORT", "USERNAME", "APP_PATH"});
    
    for (int i=0; i<values.length; i++)
    {
      if (values[i] == null)
      {
        return false;
      }
    }
    
    return super.isFinishAllowed();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getErrorMessage() throws Throwable
  {
    // Checks only these four columns, and the first null one decides; with NAME and SERVER both
    // empty the "Name" message is returned.
    Object[] values = dataRow.getValues(new String[] {"NAME", "SERVER", 
                                                      "MANAGEMENT_PORT", "USERNAME"});
    
    if (values[0] == null)
    {
      return "\"Name\" may not be empty!";
    }
    if (values[1] == null)
    {
      return "\"Server\" may not be empty!";
    }
    if (values[2] == null)
    {
      return "\"Management Port\" may not be empty!";
    }
    if (values[3] == null)
    {
      return "\"Username\" may not be empty!";
    }
    return super.getErrorMessage();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void finishPage() throws Throwable
  {
    super.finishPage();
    
    IDataBook dataBook = getDataBook("glassfish");
    // Removes any filter from the settings book when the page finishes, so later users of the book
    // fetched by this name see all rows.
    if (dataBook.getFilter() != null)
    {
      dataBook.setFilter(null);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void cancelPage() throws Throwable
  {
    super.cancelPage();
    
    IDataBook dataBook = getDataBook("glassfish");
    // Cancelling clears the filter the same way as finishing.
    if (dataBook.getFilter() != null)
    {
      dataBook.setFilter(null);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void doValueChanged(DataRowEvent pEvent) throws Throwable
  {
    IDataRow changedDataRow = pEvent.getChangedDataRow();
    
    // A cleared port falls back to 4848, the port of every entry in the version lookup.
    if (changedDataRow.getValue("MANAGEMENT_PORT") == null)
    {
      changedDataRow.setValue("MANAGEMENT_PORT", BigDecimal.valueOf(4848L));
    }
    
    // An emptied APP_PATH is refilled from the application name; updateAppPath writes into
    // dataRow, not into the event's row.
    if (changedDataRow.getValue("APP_PATH") == null)
    {
      updateAppPath();
    }
    
    // The base handling runs after these defaults so it sees the filled values.
    super.doValueChanged(pEvent);
  }
  
  /**
   * Adds the tasks to save the settings and to install the application.
   */
  public void process()
  {
    // The tasks invoke doSave and doDeploy by name in this order, so the settings entry is stored
    // before deployment starts.
    addTask(new Task("Save settings", this, "doSave"));
    addTask(new Task("Install Application", this, "doDeploy"));
  }
  
  /**
   * Initializes a new Glassfish settings row.
   * 
   * @throws ModelException if the new Glassfish settings row couldn't be initialized.
   */
  private void initNewRow() throws ModelException
  {
    // ID null marks the row as new so doSave inserts it, and NAME gets a variant of the translated
    // "New" that getUniqueName makes distinct within the book's NAME column.
    dataRow.setValues(new String[] {"ID", "NAME", "VERSION", "SERVER", 
                                    "MANAGEMENT_PORT", "USERNAME", "PASSWORD"}, 
                      new String[] {null, 
                                    VisionXUtil.getUniqueName(getDataBook("glassfish"), "NAME", translate("New")),
                                    "4.x", 
                                    translate("myserver"), 
                                    "4848"});
    
    updateAppPath();
    
    usernameEditor.requestFocus();
  }
  
  /**
   * updates the application path
   *
   */
  private void updateAppPath() throws ModelException
  {
    IDataRow wizardData = (IDataRow)getWizardData("APPLICATION_DATAROW");
    // Without an application row in the wizard data the path is left unchanged.
    if (wizardData != null)
    {
      String currAppPath = dataRow.getValueAsString("APP_PATH");
      // Overwrites the path only while it is empty or still equal to the value this method last
      // wrote, so a path the user typed survives; e.g. application "Shop" yields "shop", and once
      // the user changes it to "store", later calls leave "store".
      if (currAppPath == null || currAppPath.equals(lastAppPath))
      {
        // A null application NAME becomes the empty string; the lower-casing turns "Shop" into
        // "shop".
        String appPath = CommonUtil.nvl(wizardData.getValueAsString("NAME"), "").toLowerCase();
        dataRow.setValue("APP_PATH", appPath);

        // Remembering the written value is what lets the equality test above tell generated paths
        // from user edits.
        lastAppPath = appPath;
      }
    } 
  }

  /**
   * Called by the "New..." button to create a new row.
   * 
   * @throws Exception if a new row couldn't be created.
   */
  public void doNew() throws Exception
  {
    // Discards unsaved changes in the settings book before starting over with a fresh row.
    getDataBook("glassfish").restoreAllRows();
    
    initNewRow();
  }
  
  /**
   * Saves the {@link #dataRow} to a new or exisiting settings data row.
   * 
   * @throws ModelException if {@link #dataRow} couldn't be saved.
   */
  public void doSave() throws ModelException
  {
    IDataBook dataBook = getDataBook("glassfish");
    String[] columnNames = dataRow.getRowDefinition().getColumnNames();
    
    // The book is writable only during the save and is set read-only again in finally, whatever
    // the outcome.
    dataBook.setReadOnly(false);
    // Removing the filter lets searchNext find the entry by ID even if a filter had hidden it.
    dataBook.setFilter(null);
    try
    {
      // A row without an ID is inserted as a new entry; otherwise the stored entry is located by
      // ID and updated in place.
      if (dataRow.getValue("ID") == null)
      {
        dataBook.insert(false);
      }
      else
      {
        dataBook.setSelectedRow(dataBook.searchNext(new Equals("ID", dataRow.getValue("ID"))));
      }
      
      // Copies every column of the detached row, by the row's own column names, into the selected
      // book row.
      dataBook.setValues(columnNames, dataRow.getValues(columnNames));
      dataBook.saveSelectedRow();
      // Writes the stored ID back, so a second save updates this entry instead of inserting a
      // copy.
      dataRow.setValue("ID", dataBook.getValue("ID"));
    }
    catch (ModelException e)
    {
      // Reverts the selected row's unsaved changes before the exception propagates.
      dataBook.restoreSelectedRow();
      
      throw e;
    }
    finally
    {
      dataBook.setReadOnly(true);
    }
  }
  
  /**
   * Triggers a web application deployment.
   * 
   * @throws Throwable if the web application couldn't be deployed.
   */
  public void doDeploy() throws Throwable
  {
    // The remote method takes ten positional arguments; the third and fifth are passed as null,
    // the port again as text, and the wizard's "DEPLOY_FEATURE" value is passed through last.
    getWizardManager().getVisionX().getConnection()
        .call("deployment",
              "deployGlassfish",
              new Object[] {((IDataRow)getWizardData("APPLICATION_DATAROW")).getValue("ID"),
                            dataRow.getValue("VERSION"),
                            null,
                            dataRow.getValue("SERVER"),
                            null,
                            dataRow.getValueAsString("MANAGEMENT_PORT"),
                            dataRow.getValue("USERNAME"),
                            dataRow.getValue("PASSWORD"),
                            dataRow.getValue("APP_PATH"),
                            getWizardData("DEPLOY_FEATURE")});
  }
}
