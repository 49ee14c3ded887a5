/*
 * Edits one set of Tomcat connection settings in a detached data row that has the column layout of
 * the "tomcats" databook. Linked editors let the user pick an existing setting, a protocol or a
 * version, and doValueChanged fills in defaults for protocol, port and application path. The
 * connection check calls the server's "deployment" object and then saves. process queues a save
 * task and a deploy task, and doSave copies the row into "tomcats", inserting or updating by ID.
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
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * The page where the tomcat settings can be entered. And tested.
 */
public class TomcatPage extends AbstractConnectionTestWizardPage
{
  /** The current datarow. */
  private IDataRow dataRow; 
  
  /** the username so we can set the focus to it. */
  private UIEditor userNameEditor;
  
  /** The last app path of the application. */
  private String lastAppPath; 
  
  /**
   * Creates a new instance of <code>TomcatPage</code>.
   * 
   * @param pWizard the wizard.
   * @throws Exception if something went wrong.
   */
  public TomcatPage(Wizard pWizard) throws Exception
  {
    super(pWizard);
    
    setName("Tomcat settings");
    
    IDataBook tomcatDataBook = getDataBook("tomcats");
    
    // The page edits a standalone row rather than a row of the databook, so typing never changes
    // stored settings; values only reach "tomcats" when doSave copies them over.
    dataRow = tomcatDataBook.createEmptyDataRow(null);
    dataRow.addControl(this);
    
    //create the data books for the protocol and version selection
    MemDataBook protocols = new MemDataBook();
    // Protocol choices come from an in-memory databook with one PROTOCOL column and the two rows
    // "http" and "https"; saveAllRows stores the inserted rows.
    protocols.getRowDefinition().addColumnDefinition(new ColumnDefinition("PROTOCOL"));
    protocols.setName("protocol");
    protocols.open();
    protocols.insert(false);
    protocols.setValue("PROTOCOL", "http");
    protocols.insert(false);
    protocols.setValue("PROTOCOL", "https");
    protocols.saveAllRows();
    
    // Version choices are five in-memory rows, "7.x" to "11.x", in a single VERSION column.
    MemDataBook versions = new MemDataBook();
    versions.getRowDefinition().addColumnDefinition(new ColumnDefinition("VERSION"));
    versions.setName("version");
    versions.open();
    versions.insert(false);
    versions.setValue("VERSION", "7.x");
    versions.insert(false);
    versions.setValue("VERSION", "8.x");
    versions.insert(false);
    versions.setValue("VERSION", "9.x");
    versions.insert(false);
    versions.setValue("VERSION", "10.x");
    versions.insert(false);
    versions.setValue("VERSION", "11.x");
    versions.saveAllRows();
    
    //only the version for the user 
    versions.getRowDefinition().getColumnView(null).setColumnNames(new String[] {"VERSION"});
    
    UIButton newButton = new UIButton("New...");
    newButton.eventAction().addListener(this, "doNew");
    
    UILinkedCellEditor linkedCellEditor = new UILinkedCellEditor();
    // The NAME link maps every column of the row to the same column of "tomcats", so picking an
    // existing setting copies all its values, ID included, into the detached row at once.
    linkedCellEditor.setLinkReference(new ReferenceDefinition(dataRow.getRowDefinition().getColumnNames(),
        tomcatDataBook, dataRow.getRowDefinition().getColumnNames()));
    
    UILinkedCellEditor linkProtocolCellEditor = new UILinkedCellEditor();
    linkProtocolCellEditor.setLinkReference(new ReferenceDefinition(new String[]{"PROTOCOL"},
        protocols, new String[]{"PROTOCOL"}));
    
    UILinkedCellEditor linkedVersion = new UILinkedCellEditor();
    linkedVersion.setLinkReference(new ReferenceDefinition(new String[]{"VERSION"},
        versions, new String[]{"VERSION"}));
    
    // Two editors work on NAME: this one picks an existing setting through the link, and the plain
    // one inside the group only renames.
    UIEditor connectionName = new UIEditor();
    connectionName.setDataRow(dataRow);
    connectionName.setColumnName("NAME");
    connectionName.setCellEditor(linkedCellEditor);
    
    UIEditor name = new UIEditor();
    name.setDataRow(dataRow);
    name.setColumnName("NAME");
    
    UIEditor version = new UIEditor();
    version.setDataRow(dataRow);
    version.setColumnName("VERSION");
    version.setPreferredSize(60, 20);
    version.setCellEditor(linkedVersion);
    
    UIEditor protocol = new UIEditor();
    protocol.setDataRow(dataRow);
    protocol.setColumnName("PROTOCOL");
    protocol.setPreferredSize(60, 20);
    protocol.setCellEditor(linkProtocolCellEditor);
    
    UIEditor server = new UIEditor();
    server.setDataRow(dataRow);
    server.setColumnName("SERVER");
    
    UIEditor port = new UIEditor();
    port.setDataRow(dataRow);
    port.setColumnName("PORT");
    
    UIEditor adminUrl = new UIEditor();
    adminUrl.setDataRow(dataRow);
    adminUrl.setColumnName("MANAGER_PATH");
    
    userNameEditor = new UIEditor();
    userNameEditor.setDataRow(dataRow);
    userNameEditor.setColumnName("USERNAME");
    
    PasswordEditor password = new PasswordEditor();
    password.setDataRow(dataRow);
    password.setColumnName("PASSWORD");
    
    UIEditor appPath = new UIEditor();
    appPath.setDataRow(dataRow);
    appPath.setColumnName("APP_PATH");
    
    UIFormLayout groupLayout = new UIFormLayout();
    groupLayout.setMargins(5, 5, 5, 5);
    
    UIGroupPanel group = new UIGroupPanel("Web application details");
    group.setLayout(groupLayout);
    group.setBackground(null);
    // Grid cells are column and row, optionally with end column and end row; row 3 holds protocol,
    // server and port side by side, so server occupies column 3 and port column 5.
    group.add(new UILabel("Name"), groupLayout.getConstraints(0, 1));
    group.add(name, groupLayout.getConstraints(1, 1, 2, 1));
    group.add(new UILabel("Version"), groupLayout.getConstraints(0, 2));
    group.add(version, groupLayout.getConstraints(1, 2, 1, 2));
    group.add(new UILabel("Protocol"), groupLayout.getConstraints(0, 3));
    group.add(protocol, groupLayout.getConstraints(1, 3, 1, 3));
    group.add(new UILabel("Server"), groupLayout.getConstraints(2, 3));
    group.add(server, groupLayout.getConstraints(3, 3, 3, 3));
    group.add(new UILabel("Port"), groupLayout.getConstraints(4, 3));
    group.add(port, groupLayout.getConstraints(5, 3));
    group.add(new UILabel("Manager Path"), groupLayout.getConstraints(0, 4));
    group.add(adminUrl, groupLayout.getConstraints(1, 4, 2, 4));
    group.add(new UILabel("Username"), groupLayout.getLeftAlignedConstraints(0, 5));
    group.add(userNameEditor, groupLayout.getLeftAlignedConstraints(1, 5));
    group.add(new UILabel("Password"), groupLayout.getLeftAlignedConstraints(0, 6));
    group.add(password, groupLayout.getLeftAlignedConstraints(1, 6));
    group.add(new UILabel("Application Path"), groupLayout.getConstraints(0, 7));
    group.add(appPath, groupLayout.getConstraints(1, 7, 2, 7));
    
    UIFormLayout layout = new UIFormLayout();
    layout.setMargins(10, 0, 0, 0);
    setLayout(layout);
    
    add(new UILabel("Existing settings"), layout.getConstraints(0, 0));
    add(connectionName, layout.getConstraints(1, 0));
    add(newButton, layout.getVCenterConstraints(2, 0));
    layout.setVerticalGap(10);
    // The end indexes -1, -1 stretch the group to the last column and row, so it fills the rest of
    // the page.
    add(group, layout.getConstraints(0, 1, -1, -1));

    // The superclass is given this row and the seven listed columns for the connection; NAME and
    // APP_PATH are not among them, and ID is passed separately as an automatic column.
    setConnectionData(dataRow);
    setConnectionColumns(new String[]{"PROTOCOL", "VERSION", "SERVER", "PORT", "MANAGER_PATH", "USERNAME", "PASSWORD"});
    setAutomaticConnectionColumns(new String[]{"ID"});
  }

   /**
   * {@inheritDoc}
   */
  @Override
  public void checkConnection() throws Throwable
  {
    // The selected application's ID from the APPLICATION_DATAROW wizard data goes first, followed
    // by the settings, with PORT sent as a string. If the call throws, doSave is never reached, so
    // only settings that passed the check get saved here.
    getWizardManager().getVisionX().getConnection().call("deployment",
        "checkTomcat",
        new Object[]{ ((IDataRow)getWizardData("APPLICATION_DATAROW")).getValue("ID"),
           dataRow.getValue("VERSION"), dataRow.getValue("PROTOCOL"),  dataRow.getValue("SERVER"), 
           dataRow.getValueAsString("PORT"),  dataRow.getValue("MANAGER_PATH"),  dataRow.getValue("USERNAME"),
           dataRow.getValue("PASSWORD")});

    doSave();
  } 
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void init() throws Throwable
  {
    super.init();
    
    // NAME is cleared while connection testing is ignored, and the finally block turns testing
    // back on even if setValue fails; the null NAME then makes activatePage treat the row as new.
    setIgnoreConnectionTest(true);
    try
    {
      //first ignore all stuff, 
      //the tomcapage should ignore this for first activation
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

    // There are three cases. A null NAME reloads "tomcats" so settings saved elsewhere are listed,
    // then presets defaults. A NAME without ID is an unsaved new setting, so only the application
    // path is refreshed. A saved setting is left unchanged.
    if (dataRow.getValue("NAME") == null)
    {      
      IDataBook tomcatDataBook = getDataBook("tomcats");
      
      //reload the connections to check for new existing ones.
      tomcatDataBook.reload();

      initNewSettings();
    }
    else if (dataRow.getValue("ID") == null)
    {
      //setting default app path
      updateAppPath();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFinishAllowed() throws Throwable
  {
    // Finish needs all eight listed columns non-null; PASSWORD is not checked here. Only after
    // that does the superclass decide.
    Object[] values = dataRow.getValues(new String[]{"NAME", "VERSION", "PROTOCOL", "SERVER", "PORT", "MANAGER_PATH", 
        "USERNAME", "APP_PATH" });
    for (int i=0; i < values.length; i++)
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
    // Checks run in order and the first empty field wins; with both Name and Server empty, only
    // the Name message is returned.
    Object[] values = dataRow.getValues(new String[]{"NAME", "SERVER", "MANAGER_PATH", "USERNAME"});
    if (values[0] == null)
    {
      return "\"Name\" may not be empty!";
    }
    else if (values[1] == null)
    {
      return "\"Server\" may not be empty!";
    }
    else if (values[2] == null)
    {
      return "\"Manager Path\" may not be empty!";
    }
    else if (values[3] == null)
    {
      return "\"Username\" may not be empty!";
    }
    
    return super.getErrorMessage();    
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void doValueChanged(DataRowEvent pEvt) throws Throwable
  {
     IDataRow changedDataRow = pEvt.getChangedDataRow();

     // A protocol cleared to null falls back to the previous value, or "http" if that was null
     // too.
     if (changedDataRow.getValue("PROTOCOL") == null)
     {
       changedDataRow.setValue("PROTOCOL", CommonUtil.nvl(pEvt.getOriginalDataRow().getValue("PROTOCOL"), "http"));
     }
     
     
     // Unless NAME changed, a protocol change or a missing port resets the port: "https" gives 443
     // and anything else 80. For example, switching http to https with port 8080 yields 443.
     // Picking an existing setting changes NAME, so its stored port is kept.
     if (!pEvt.isChangedColumnName("NAME") && 
         (pEvt.isChangedColumnName("PROTOCOL") || changedDataRow.getValue("PORT") == null))
     {
       if ("https".equals(changedDataRow.getValue("PROTOCOL")))
       {
         changedDataRow.setValue("PORT", BigDecimal.valueOf(443));
       }
       else
       {
         changedDataRow.setValue("PORT", BigDecimal.valueOf(80));
       }
     }
     
     if (changedDataRow.getValue("APP_PATH") == null)
     {
       updateAppPath();
     }

    // The superclass runs last, so it sees the row with the defaults already applied.
    super.doValueChanged(pEvt);
  }
 
  /**
   * {@inheritDoc}
   */
  @Override
  public void finishPage() throws Throwable
  {
    super.finishPage();
    
    IDataBook tomcatDataBook = getDataBook("tomcats");
    
    // finishPage and cancelPage both drop any filter left on "tomcats".
    if (tomcatDataBook.getFilter() != null)
    {
      tomcatDataBook.setFilter(null);
    }
  }
  
 /**
   * {@inheritDoc}
   */
  @Override
  public void cancelPage() throws Throwable
  {
    super.cancelPage();
    
    IDataBook tomcatDataBook = getDataBook("tomcats");
    
    if (tomcatDataBook.getFilter() != null)
    {
      tomcatDataBook.setFilter(null);
    }
  }
  
  /**
   * Processes the current wizard page.
   */
  public void process()
  { 
    // The tasks are queued in order, saving before deploying, and refer to this page's doSave and
    // doDeploy by name.
    addTask(new Task("Save settings", this, "doSave"));
    addTask(new Task("Install Application", this, "doDeploy"));
  }

  /**
   * Initializes the values for new Tomcat settings.
   * 
   * @throws ModelException if setting the values fails.
   */
  private void initNewSettings() throws ModelException
  {
    // ID is cleared so a later doSave inserts instead of updating. The name is made unique in the
    // NAME column of "tomcats" starting from the translated "New", and version 8.x, http, port 80
    // and manager path "manager" are preset.
    dataRow.setValues(new String[]{"ID", "NAME", "VERSION", "PROTOCOL", "SERVER", "PORT", "MANAGER_PATH", 
        "USERNAME", "PASSWORD"}, 
        new Object[]{null, VisionXUtil.getUniqueName(getDataBook("tomcats"), "NAME",
            translate("New")), "8.x", "http", translate("myserver"), BigDecimal.valueOf(80), "manager"});
    
    updateAppPath();
    
    // After the presets are filled in, focus moves to the username editor.
    userNameEditor.requestFocus();
  }
  
  /**
   * Updates the application path.
   * 
   * @throws ModelException if setting the application path fails.
   */
  private void updateAppPath() throws ModelException
  {
    //sets the default deploy path
    IDataRow application = (IDataRow)getWizardData("APPLICATION_DATAROW");
    // Without an APPLICATION_DATAROW in the wizard data, the path is left untouched.
    if (application != null)
    {
      String apppath = dataRow.getValueAsString("APP_PATH");
      // lastAppPath holds the path this method last wrote, so the path is only replaced while it
      // is empty or still unchanged. For application "MyApp", the result is "myapp". If the user
      // then types "shop", later calls keep "shop". A null application name gives "".
      if (apppath == null || apppath.equals(lastAppPath))
      {
        apppath = CommonUtil.nvl(application.getValueAsString("NAME"), "").toLowerCase();
        dataRow.setValue("APP_PATH", apppath);
        lastAppPath = apppath;
      }
    }
  }
  
  /**
   * Resets all values and inits the wizard page for new Tomcat settings.
   * 
   * @throws Exception if any error occurs.
   */
  public void doNew() throws Exception
  {
    IDataBook databook = getDataBook("tomcats");
    
    //removes all new rows;
    databook.restoreAllRows();
    
    initNewSettings();
  }
 
  /**
   * Saves the current settings.
   * 
   * @throws ModelException if the save fails.
   */
  public void doSave() throws ModelException
  {
    IDataBook databook = getDataBook("tomcats");
    
    String[] cols = dataRow.getRowDefinition().getColumnNames();
    
    //make sure we can update stuff
    databook.setReadOnly(false);
    // Writing is enabled and the filter removed so the row can be inserted, and an existing ID can
    // be found by searchNext.
    databook.setFilter(null);
    
    //try save it
    try
    {
      if (dataRow.getValue("ID") == null)
      {
        // A row without ID is new and gets inserted; otherwise the databook row with the same ID
        // is selected and overwritten.
        databook.insert(false);
      }
      else
      {
        //find us and update
        databook.setSelectedRow(
            databook.searchNext(new Equals("ID", dataRow.getValue("ID"))));
      }
      
      // All columns of the detached row are copied, because it shares its column names with
      // "tomcats".
      databook.setValues(cols, dataRow.getValues(cols));
      
      // The ID stored after saving is written back, so the next doSave updates this row instead of
      // inserting another.
      databook.saveSelectedRow();
      
      //after save we can put it to our current row
      dataRow.setValue("ID", databook.getValue("ID"));
    }
    catch (ModelException ex)
    {
      //make sure to restore if something bad happens. Like a primary key violation or something.
      databook.restoreSelectedRow();
      
      // The selected row is restored before the exception propagates, so a failed save leaves no
      // half-written row. The finally block makes the databook read-only again in every case.
      throw ex;
    }
    finally
    {
      //make the databook read-only again
      databook.setReadOnly(true);
    }
  }
 
  /**
   * Deploys the application to the configured Tomcat.
   * 
   * @throws Throwable if the deployment fails.
   */
  public void doDeploy() throws Throwable 
  {
    // The arguments match checkTomcat's, plus APP_PATH and the DEPLOY_FEATURE wizard data at the
    // end.
    getWizardManager().getVisionX().getConnection().call("deployment",
    	   "deployTomcat",
    	   new Object[]{  ((IDataRow)getWizardData("APPLICATION_DATAROW")).getValue("ID"),
    					  dataRow.getValue("VERSION"), dataRow.getValue("PROTOCOL"), dataRow.getValue("SERVER"), 
    					  dataRow.getValueAsString("PORT"), dataRow.getValue("MANAGER_PATH"), dataRow.getValue("USERNAME"), 
    					  dataRow.getValue("PASSWORD"), dataRow.getValue("APP_PATH"), 
    					  getWizardData("DEPLOY_FEATURE")});
    
  }
  
}
