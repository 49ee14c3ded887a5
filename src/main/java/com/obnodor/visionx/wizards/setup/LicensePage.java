package com.obnodor.visionx.wizards.setup;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.DropManager;
import com.obnodor.visionx.LaunchMode;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.AbstractConnectionTestWizardPage;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.layout.IFormLayout;

/**
 * The class <code>LicensePage</code> represents an installation step allowing to
 * install VisionX <code>License</code> to the datamodel. 
 */
public class LicensePage extends AbstractConnectionTestWizardPage
{
  /** The <code>DataRow</code> of this step. */
  private DataRow dataRow;

  /** The operating mode panel. */
  private UIPanel operatingModePanel = new UIPanel();
  
  /** The license panel. */
  private UIPanel licensePanel = new UIPanel();
  
  /** The credentials panel. */
  private UIPanel credentialsPanel = new UIPanel();
  
  /** The <code>UIEditor</code> to enter the data. */
  private UIEditor licenseEditor = new UIEditor();
  
  /** The <code>UIEditor</code> to enter the user name. */
  private UIEditor usernameEditor = new UIEditor();
  
  /** The <code>UIEditor</code> to enter the password. */
  private PasswordEditor passwordEditor = new PasswordEditor();
  
  /** The group of radio buttons similar to <code>ButtonGroup</code> */
  private ActionGroup optionGroup;
  
  /** The radio button used to display the <code>licensePanel</code> */
  private UIRadioButton licenseRadioButton;
  
  /** The radio button used to display the <code>credentialsPanel</code> */
  private UIRadioButton subscriptionRadioButton;
  
  /**
   * Creates a new instance of <code>LicensePage</code>.
   */
  public LicensePage(Wizard pWizardManager) throws Exception
  {
    // Pixel sizes below are layout values only.
    super(pWizardManager);
    
    setName("License");
    
    StringDataType usernameDataType = new StringDataType();
    usernameDataType.setSize(1000);
    
    StringDataType passwordDataType = new StringDataType();
    passwordDataType.setCellEditor(ProjXUtil.PASSWORD_EDITOR);
    passwordDataType.setSize(200);
    
    // create the datarow holding the license data and the credentials
    dataRow = new DataRow();
    dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("DATA"));
    dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("USERNAME", usernameDataType));
    dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("PASSWORD", passwordDataType));
    
    dataRow.addControl(this);
    
    // Every username change is stored as the SaaS user in the VisionX object store.
    dataRow.eventValuesChanged("USERNAME").addListener(this, "doChangeSaasUser");
    
    // create the editor for the license data
    licenseEditor.setDataRow(dataRow);
    licenseEditor.setColumnName("DATA");
    licenseEditor.setCellEditor(VisionXUtil.MULTILINE_EDITOR);
    licenseEditor.setSavingImmediate(true);
    
    // create the editors for the user and password
    usernameEditor.setDataRow(dataRow);
    usernameEditor.setColumnName("USERNAME");
    usernameEditor.setSavingImmediate(true);
    passwordEditor.setDataRow(dataRow);
    passwordEditor.setColumnName("PASSWORD");
    passwordEditor.setSavingImmediate(true);

    // create the single components for the wizard page
    UIButton btnLoad = new UIButton("Load license");
    btnLoad.setHorizontalAlignment(UIButton.ALIGN_LEFT);
    btnLoad.setImageTextGap(10);
    btnLoad.setImage(UIImage.getImage("/com/obnodor/visionx/images/loadfile.png"));
    btnLoad.eventAction().addListener(this, "doLoad");
    
    subscriptionRadioButton = new UIRadioButton("Subscription");
    subscriptionRadioButton.setBackground(null);
    
    licenseRadioButton = new UIRadioButton("License");
    licenseRadioButton.setBackground(null);
    
    optionGroup = new ActionGroup(new IToggleActionComponent[] { subscriptionRadioButton, licenseRadioButton });
    // Makes setSelectedButton dispatch doChangeOption, so the next line lays out the panels for
    // license mode.
    optionGroup.setAutoDispatchActionEventOnSetSelect(true);
    optionGroup.eventAction().addListener(this, "doChangeOption");
    optionGroup.setSelectedButton(licenseRadioButton);
    
    // create the layout managers for the wizard page
    UIFormLayout layout = new UIFormLayout();
    layout.setMargins(10, 0, 0, 0);
    
    UIFormLayout layoutLicensePanel = new UIFormLayout();
    layoutLicensePanel.setMargins(0, 0, 0, 0);
    layoutLicensePanel.setVerticalGap(3);
    
    UIFormLayout layoutCredentialsPanel = new UIFormLayout();
    layoutCredentialsPanel.setMargins(0, 0, 0, 0);
    
    UIFormLayout layoutOperatingModePanel = new UIFormLayout();
    layoutOperatingModePanel.setMargins(0, 0, 10, 0);
    
    setLayout(layout);
    
    // add the license panel elements
    licensePanel.setBackground(null);
    licensePanel.setLayout(layoutLicensePanel);
    licensePanel.add(new UILabel("Please paste your license into the text area or load it from a license file."), layoutLicensePanel.getConstraints(0, 0, -1, 0));
    licensePanel.add(licenseEditor,  layoutLicensePanel.getConstraints(0, 2, -1, -3));
    
    layoutLicensePanel.setVerticalGap(5);
    
    licensePanel.add(btnLoad, layoutLicensePanel.getLeftAlignedConstraints(0, -1));
    
    // add the credentials panel elements
    credentialsPanel.setBackground(null);
    credentialsPanel.setLayout(layoutCredentialsPanel);
    credentialsPanel.add(new UILabel("Please enter your credentials."), layoutCredentialsPanel.getConstraints(0, 0, -1, 0));
    
    layoutCredentialsPanel.setVerticalGap(8);
    
    credentialsPanel.add(new UILabel("Username"), layoutCredentialsPanel.getConstraints(0, 1));
    credentialsPanel.add(usernameEditor,  layoutCredentialsPanel.getConstraints(1, 1));
    credentialsPanel.add(new UILabel("Password"), layoutCredentialsPanel.getConstraints(0, 2));
    credentialsPanel.add(passwordEditor,  layoutCredentialsPanel.getConstraints(1, 2));
    
    // Fixes the right edge of the username editor at 250 instead of auto-sizing, so both editors
    // keep a set width.
    IFormLayout.IAnchor anchor = layoutCredentialsPanel.getConstraints(usernameEditor).getRightAnchor();
    anchor.setAutoSize(false);
    anchor.setPosition(250);
    
    // add the operating mode panel elements 
    operatingModePanel.setBackground(null);
    operatingModePanel.setLayout(layoutOperatingModePanel);
    operatingModePanel.add(new UILabel("Please choose your operating mode."), layoutOperatingModePanel.getConstraints(0, 0, -1, 0));
    
    layoutOperatingModePanel.setVerticalGap(3);
    
    operatingModePanel.add(subscriptionRadioButton, layoutOperatingModePanel.getConstraints(0, 1));
    operatingModePanel.add(licenseRadioButton, layoutOperatingModePanel.getConstraints(2, 1));
    
    // layout license wizard page
    add(operatingModePanel, layout.getConstraints(0, 0, -1, 0));
    // Both panels share one cell; doChangeOption shows only one of them.
    add(credentialsPanel, layout.getConstraints(0, 1, -1, -1));
    add(licensePanel, layout.getConstraints(0, 1, -1, -1));
    
    if (SwingFactory.isMacLaF())
    {
      setPreferredSize(new UIDimension(610, 200));
    }
    else if (VisionXUtil.isFlatLaF())
    {
      setPreferredSize(new UIDimension(550, 200));
    }
    else
    {
      setPreferredSize(new UIDimension(400, 200));
    }
    
    // Wires the username and password columns into the base class connection test.
    setConnectionData(dataRow);
    setConnectionColumns("USERNAME", "PASSWORD");
  }
  
  /**
   * {@inheritDoc}
   */
  public void checkConnection() throws Throwable
  {
    AbstractConnection adapter = (AbstractConnection)getWizardManager().getVisionX().getConnection();

    // Only subscription mode needs a server check; license mode passes without any call.
    if (optionGroup.getSelectedButton() == subscriptionRadioButton)
    {
      adapter.call("license", "checkUser", new Object[] { dataRow.getValue("USERNAME"), dataRow.getValue("PASSWORD")});
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void activatePage() throws Throwable
  {
    super.activatePage();

    // Drop targets are registered on every activation and removed when the wizard is cancelled or
    // finished.
    setDropTargetsActive(true);
    
    setOptionPanelVisible(optionGroup.getSelectedButton() == subscriptionRadioButton);
    
    focusFirstEmptyField();
  }
  
  /**
   * {@inheritDoc}
   */
  public void cancelPage() throws Throwable
  {
    AbstractVisionX visionx = getWizardManager().getVisionX();
    
    if (visionx instanceof VisionX)
    {
      ((VisionX)visionx).getDropManager().removeAllTargets();
    }
    
    super.cancelPage();
  }
  
  /**
   * Called when the user clicks finish within the wizard.
   * 
   * @throws Throwable if an error occurs
   */
  public void finishPage() throws Throwable 
  {
    AbstractVisionX visionx = getWizardManager().getVisionX();
    
    if (visionx instanceof VisionX)
    {
      ((VisionX)visionx).getDropManager().removeAllTargets();
    }
    
    super.finishPage();
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean isForwardAllowed() throws Throwable
  {
    return canProceed(true);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isFinishAllowed() throws Throwable
  {
    return canProceed(false);
  }
  
  /**
   * {@inheritDoc}
   */
  public void init() throws Exception
  {
    // The license text is cleared on each init; credentials are kept.
    dataRow.setValue("DATA", null);
    
    AbstractVisionX visionx = getWizardManager().getVisionX();
    
    LaunchMode launchMode = VisionXUtil.getLaunchMode(visionx);
    
    // The mode choice is offered only in non-trial desktop or direct launches; otherwise the
    // constructor default, license mode, stays.
    setOperatingModeVisible(!visionx.isTrialBuild() && (launchMode == LaunchMode.Desktop || launchMode == LaunchMode.Direct));
    
    if (isOperatingModeVisible())
    {
      optionGroup.setSelectedButton(subscriptionRadioButton);
      
      // Removed before adding so repeated init does not register the listener twice.
      visionx.eventAfterLogin().removeListener(this);
      visionx.eventAfterLogin().addListener(this, "doResetSaasUser");
      
      // Restores a previously entered SaaS username.
      String user = (String)visionx.getObject("saasuser");
      
      if (!StringUtil.isEmpty(user))
      {
        dataRow.setValue("USERNAME", user);
      }
    }
  }
  
  /**
   * Initialization for embedded installation.
   * 
   * @throws Exception if an error occurs
   */
  public void initSaaS() throws Exception
  {
    init();
    
    if (isOperatingModeVisible())
    {
      optionGroup.setSelectedButton(subscriptionRadioButton);
      
      try
      {
        AbstractConnection adapter = getWizardManager().getVisionX().getConnection();
        
        // Lookup failures are ignored; the page still works with manually entered credentials.
        String user = (String)adapter.call("license", "getCompany");
        
        if ("undefined".equalsIgnoreCase(user))
        {
          dataRow.setValue("USERNAME", user);
        }
      }
      catch (Throwable ex)
      {
        // Ignore silently!
      }
    }
  }
  
  /**
   * Activates the drop targets.
   * 
   * @param active whether active or not
   */
  private void setDropTargetsActive(boolean active)
  {
    AbstractVisionX visionx = getWizardManager().getVisionX();
    
    if (visionx instanceof VisionX)
    {
      DropManager dropManager = ((VisionX)visionx).getDropManager();

      if (active)
      {
        dropManager.addTarget(this, this, "doLoadFile", "xml");
        dropManager.addTarget(licenseEditor, this, "doLoadFile", "xml");
      }
      else
      {
        dropManager.removeTarget(this);
        dropManager.removeTarget(licenseEditor);
      }
    }
  }
  
  /**
   * Actually save the license.
   * 
   * @throws Throwable if the license could not be saved.
   */
  public void processInstall() throws Throwable
  {
    AbstractConnection adapter = (AbstractConnection)getWizardManager().getVisionX().getConnection();
    
    Boolean result;
    
    if (optionGroup.getSelectedButton() == licenseRadioButton)
    {
      result = (Boolean)adapter.call("license", "install", new Object[] { dataRow.getValue("DATA") });
      
      // A file license replaces any subscription, so the stored SaaS user is dropped.
      doResetSaasUser();
    }
    else
    {
      result = (Boolean)adapter.call("license", "install", new Object[] { dataRow.getValue("USERNAME"), dataRow.getValue("PASSWORD") });
    }
    
    // Unboxing throws if the call returns null.
    if (!result)
    {
      // The error is shown only when the wizard data asks for it; the notice is posted to run
      // later on the UI thread.
      Boolean showError = (Boolean)getWizardData("LICENSE_SHOWERROR");
      
      if (showError != null && showError.booleanValue())
      {
        // Notify about the license error
        setWizardData("LICENSE_INSTALLERROR", Boolean.TRUE);
        
        UIComponent.invokeLater(new InstallErrorNotifier(this));
      }
    }
  }
  
  /**
   * Sets the visibility of the option panel, which can be used to select the operating mode.
   * 
   * @param visible whether visible or not
   */
  public void setOperatingModeVisible(boolean visible)
  {
    operatingModePanel.setVisible(visible);
  }
  
  /**
   * Gets the visibility of the option panel.
   * 
   * @return <code>true</code> if this option panel is visible, <code>false</code>
   *         otherwise
   */
  public boolean isOperatingModeVisible()
  {
    return operatingModePanel.isVisible();
  }
  
  /**
   * Determines whether the wizard page can proceed.
   * 
   * @param bForward if <code>true</code> check whether the page can continue
   *        to the next wizard page (forward) otherwise check whether the page
   *        can finish
   * @return <code>true</code> if the page can proceed, <code>false</code>
   *         otherwise
   * @throws ModelException if the column data from the <code>DataRow</code>
   *         cannot be retrieved
   */
  private boolean canProceed(boolean bForward) throws ModelException
  {
    // A ProxyPage later in the wizard permits forward regardless of the entered data; finish is
    // always checked.
    if (bForward)
    {
      WizardPage[] pages = getWizard().getWizardPages();
      
      for (WizardPage page : pages)
      {
        if (page instanceof ProxyPage)
        {
          // Always allow forward if a proxy page is present.
          return true;
        }
      }
    }

    if (optionGroup.getSelectedButton() == licenseRadioButton)
    {
      // are the license values present?
      String values = dataRow.getValueAsString("DATA");
      
      // Whitespace-only license text does not count.
      return (values != null && values.trim().length() > 0);
    }
    
    // Credentials must be OK (Called once the connection test is OK).
    return isConnected() && dataRow.getValue("USERNAME") != null && dataRow.getValue("PASSWORD") != null;
  }
  
  /**
   * Sets the focus to the first empty field from this page. 
   * If no field is empty the focus is set to the license  
   * editor.
   * 
   * @throws ModelException if the value from the <code>DataRow</code> cannot
   *         be retrieved
   */
  private void focusFirstEmptyField() throws ModelException
  {
    if (optionGroup.getSelectedButton() == subscriptionRadioButton)
    {
      if (dataRow.getValue("USERNAME") == null)
      {
        usernameEditor.requestFocus();
      }
      else
      {
        passwordEditor.requestFocus();
      }
    }
    else
    {
      licenseEditor.requestFocus();
    }
  }
  
  /**
   * Called when the <code>btnLoad</code> is pressed. Allows the user to load 
   * a file containing the complete license.
   * 
   * @throws Throwable if the file handle cannot be retrieved.
   */
  public void doLoad() throws Throwable
  {
    getWizardManager().getVisionX().getLauncher().getFileHandle(this, "doLoadFile");
  }
  
  /**
   * This method is called as soon as the file handle is received by the <code>doLoad</code> 
   * method to load the selected license into the license <code>dataRow</code> column.
   * 
   * @param handle the selected file handle
   * @throws Exception not specified
   */
  public void doLoadFile(IFileHandle handle) throws Exception
  {
    // Ends the edit in progress so it cannot overwrite the loaded value; the file is read as
    // UTF-8.
    dataRow.cancelEditingControls();
    dataRow.setValue("DATA", new String(FileUtil.getContent(handle.getInputStream()), "UTF-8"));
  }

  /**
   * Called when clicked.
   * 
   * @param event the action event.
   * @throws Throwable If something goes wrong.
   */
  public void doChangeOption(UIActionEvent event) throws Throwable
  {
    // Switching to license mode hides credentials, enables XML drop and resets the connection
    // state; subscription mode does the reverse.
    if (event.getSource() == licenseRadioButton)
    {
      setPreferredSize(new UIDimension(480, 270));
      
      licenseRadioButton.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
      subscriptionRadioButton.setFont(UIFont.getDefaultFont());
      
      licensePanel.setVisible(true);
      credentialsPanel.setVisible(false);

      licenseEditor.requestFocus();
      
      setOptionPanelVisible(false);
      setConnectionMessageVisible(false);
      setDropTargetsActive(true);
      
      // Any earlier subscription test result must not count after switching.
      setConnected(false);
    }
    else
    {
      setPreferredSize(new UIDimension(480, 240));
      
      licenseRadioButton.setFont(UIFont.getDefaultFont());
      subscriptionRadioButton.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
      
      licensePanel.setVisible(false);
      credentialsPanel.setVisible(true);
      
      usernameEditor.requestFocus();
      
      setOptionPanelVisible(true);
      setConnectionMessageVisible(true);
      setDropTargetsActive(false);
    }
    
    notifyRepaint();

    focusFirstEmptyField();
  }

  /**
   * Reset the currently used SaaS user. Normally happens automatically via
   * <code>eventAfterLogin</code>.
   */
  public void doResetSaasUser()
  {
    AbstractVisionX visionx = getWizardManager().getVisionX();
    
    // Clears the stored user and stops listening, since a reset needs to happen only once per
    // login.
    visionx.putObject("saasuser", null);
    visionx.eventAfterLogin().removeListener(this);
  }
  
  /**
   * Stores the changed username as SaaS user.
   * 
   * @param event The changed event.
   * @throws Throwable If something goes wrong.
   */
  public void doChangeSaasUser(DataRowEvent event) throws Throwable
  {
    getWizardManager().getVisionX().putObject("saasuser", event.getChangedDataRow().getValue("USERNAME"));
  }
}
