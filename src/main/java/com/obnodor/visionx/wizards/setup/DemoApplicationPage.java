/*
 * Optional wizard step offering to install a demo application with its own login. When the shared
 * user list is published by a connection-check page, doUserListChanged proposes a username not yet
 * taken. doValueChanged and doSelectionChanged re-run checkUserExists so that a clash shows up as
 * an error. Forward and finish stay blocked while the checkbox is ticked and no list is present.
 * processCreateDemoApplication sends the stored admin connection data plus the chosen credentials
 * to the server.
 */
package com.obnodor.visionx.wizards.setup;

import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.util.List;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.event.UIActionEvent;

public class DemoApplicationPage extends WizardPage 
{
  private UICheckBox           createDemoCheckBox;
  private IDataRow             dataRow;
  private UILabel              usernameLabel;
  private UILabel              passwordLabel;
  private UIEditor             usernameEditor;
  private PasswordEditor       passwordEditor;
  
  /**
   * Set only by doUserListChanged: true once a non-null user list has been published, false when
   * it is cleared; gates isForwardAllowed.
   */
  private boolean              userListPresent = false; 
  
  public DemoApplicationPage(Wizard pWizardManager) throws Exception
  {
    super(pWizardManager);
    
    setName("Demo application");
    
    RowDefinition rowDef = new RowDefinition();
    rowDef.addColumnDefinition(new ColumnDefinition("USERNAME", new StringDataType()));
    rowDef.addColumnDefinition(new ColumnDefinition("PASSWORD", new StringDataType()));
    rowDef.getColumnDefinition(0).setNullable(false);
    rowDef.getColumnDefinition(1).setNullable(false);

    dataRow = new DataRow(rowDef);
    dataRow.eventValuesChanged().addListener(this, "doValueChanged");
    dataRow.addControl(this);
    
    usernameLabel = new UILabel("Username");
    passwordLabel = new UILabel("Password");
    
    usernameEditor = new UIEditor(dataRow, "USERNAME");
    usernameEditor.setSavingImmediate(true);
    
    passwordEditor = new PasswordEditor(dataRow, "PASSWORD");
    
    createDemoCheckBox = new UICheckBox("Create demo application");
    createDemoCheckBox.eventAction().addListener(this, "doSelectionChanged");
    
    UILabel label = new UILabel("Do you want to install a demo application?");
    
    UIFormLayout layout = new UIFormLayout();
  
    setLayout(layout);
    
    add(label, layout.getConstraints(0, 0, -1, 0));
    
    add(createDemoCheckBox, layout.getConstraints(0, 3, -1, 3));
    
    layout.setVerticalGap(10);
    
    add(usernameLabel, layout.getConstraints(0, 4));
    add(usernameEditor, layout.getConstraints(1, 4));
    
    layout.setVerticalGap(5);
    
    add(passwordLabel, layout.getConstraints(0, 5));
    add(passwordEditor, layout.getConstraints(1, 5));
  }
  
  public boolean isForwardAllowed() throws Exception
  {
    // Forward is refused only when the demo is requested but no user list is known yet; unticking
    // the box always allows it.
    return !createDemoCheckBox.isSelected() || userListPresent;
  }
  
  public boolean isFinishAllowed() throws Exception
  {
    return isForwardAllowed();
  }

  public String getErrorMessage() throws Throwable
  {
    // A non-null message from the superclass takes precedence. Only otherwise are the fields
    // checked, username before password, whether or not the checkbox is ticked.
    String errorMessage = super.getErrorMessage();
    
    if (errorMessage == null)
    {
      if (dataRow.getValue("USERNAME") == null)
      {
        errorMessage = "\"Username\" may not be empty!";
      }
      else if (dataRow.getValue("PASSWORD") == null)
      {
        errorMessage = "\"Password\" may not be empty!";
      }
    }
    
    return errorMessage;
  }
  
  public void init() throws Exception
  {
    // Ticks the box by default and registers doUserListChanged, so the proposed username follows
    // each newly published user list.
    createDemoCheckBox.setSelected(true);
    
    getWizardManager().eventWizardData("SETUP_USERLIST").addListener(this, "doUserListChanged");
  }
  
  public void processCreateDemoApplication() throws Throwable
  {
    AbstractConnection adapter = (AbstractConnection)getWizardManager().getVisionX().getConnection();
    
    // The admin URL and credentials come from wizard data filled by AdminUserPage or
    // ExistingUserPage; the demo login comes from this page's row.
    adapter.call("install", "createDemo", new Object[] {        
        getWizardData("SETUP_ADMIN_URL"),
        getWizardData("SETUP_ADMIN_USERNAME"),
        getWizardData("SETUP_ADMIN_PASSWORD"),
        dataRow.getValueAsString("USERNAME"), 
        dataRow.getValueAsString("PASSWORD") });
  }
  
  public void processDeleteDemoApplication() throws Throwable
  {
    AbstractConnection adapter = (AbstractConnection)getWizardManager().getVisionX().getConnection();
    
    adapter.call("install", "deleteDemo");
  }
  
  private void checkUserExists(String username)
  {
    // Clears the previous message first, so a corrected username or an unticked box removes an
    // earlier clash error.
    setErrorMessage(null);
    
    if (createDemoCheckBox.isSelected())
    {
      // A null list means no successful connection check yet, so nothing is reported. Matching
      // ignores case, so "VXDEMO" clashes with "vxdemo".
      List list = (List)getWizardData("SETUP_USERLIST");
      
      if (list != null)
      {
        for (int i = 0, cnt = list.size(); i < cnt; i++)
        {
          if (((String)list.get(i)).equalsIgnoreCase(username))
          {
            setErrorMessage("User \"" + username + "\" already exists!");
            
            break;
          }
        }
      }
    }
  }
  
  public boolean isCreateDemo()
  {
    return createDemoCheckBox.isSelected();
  }
  
  public void doUserListChanged(String pName, Object pOldValue, Object pNewValue) throws Exception
  {
    if (pNewValue == null)
    {
      // Without a list, forward stays blocked while the demo is requested; the row keeps its
      // current values.
      userListPresent = false;
    }
    else
    {
      userListPresent = true;
      
      List list = (List)pNewValue;
      
      int cnt = list.size();
      
      boolean valid = false;
      
      // Tries vxdemo, then vxdemo2, vxdemo3 and so on, until no entry matches ignoring case. For
      // example, with the list [VXDEMO, vxdemo2] the first pass bumps the name to vxdemo2, the
      // second to vxdemo3, and the third finds no match.
      String username  = "vxdemo";
      String newUsername = username;
      
      int i = 1;
      
      do
      {
        valid = true;
        
        for (int j = 0; j < cnt && valid; j++)
        {
          if (((String)list.get(j)).equalsIgnoreCase(newUsername))
          {
            i++;
            newUsername = username + i;
            valid = false;
          }
        }
      }
      while (!valid);
      
      // The password is preset to the same string as the username, so both empty-field checks in
      // getErrorMessage pass until the user clears one of them.
      dataRow.setValues(new String[] { "USERNAME", "PASSWORD" }, 
                        new String[] { newUsername, newUsername });
    }
  }
  
  public void doValueChanged(DataRowEvent pEvent) throws ModelException
  {
    // Only username changes trigger the duplicate check; password edits are ignored.
    if (pEvent.isChangedColumnName("USERNAME"))
    {
      checkUserExists(pEvent.getChangedDataRow().getValueAsString("USERNAME"));
    }
  }
  
  public void doSelectionChanged(UIActionEvent pEvent) throws ModelException
  {
    // The credential fields follow the checkbox state. The check is re-run because checkUserExists
    // reports nothing while the box is unticked.
    boolean enabled = createDemoCheckBox.isSelected();
    
    usernameLabel.setEnabled(enabled);
    passwordLabel.setEnabled(enabled);
    
    usernameEditor.setEnabled(enabled);
    passwordEditor.setEnabled(enabled);

    checkUserExists(dataRow.getValueAsString("USERNAME"));
  }
}
