/*
 * Builds a panel of editable event handlers for the component selected in the designer, shown
 * under an "Events" heading with a More/Less expander. The constructor creates one
 * DesigntimeListenerRow per event, in a fixed order. updateCustomizer hides every row, shows only
 * the kinds that fit the component's type, and refreshes their state. Unless the panel is
 * expanded, it then cuts the list down to three rows. Each row's edit button finishes customizing
 * and opens ActionWizard with an EVENT_TYPE parameter. The remove button clears the stored source
 * through EditActionsPage, and the source button asks the EPlug connector to select the generated
 * code. Components of an unsupported type make updateCustomizer throw IllegalArgumentException.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.AbstractButtonControl;
import com.obnodor.apps.components.AbstractLabelControl;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.components.RowCounter;
import com.obnodor.apps.components.calculate.CalculatedField;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.eplug.EPlugConnector;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.ActionWizard;
import com.obnodor.visionx.wizards.customizer.EditActionsPage;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.event.UIActionEvent;

public class ActionCustomizer extends AbstractCustomizer
{
  private List<DesigntimeListenerRow> actionEntries = new ArrayList<DesigntimeListenerRow>();

  private static final UIImage arrowRightImage = UIImage.getImage("/com/obnodor/visionx/components/images/arrow_right_full.png");

  private static final UIImage arrowDownImage = UIImage.getImage("/com/obnodor/visionx/components/images/arrow_down_full.png");

  /**
   * When false, only the first three visible rows are kept; flipped by clicking the expander
   * panel.
   */
  private boolean expanded = false;
  
  /**
   * Evaluated once in the constructor and applied to every row's source-code button when the
   * button is created.
   */
  private boolean eplugEnabled = false;

  private UIFormLayout formLayout = new UIFormLayout();

  private UILabel eventsLabel = new UILabel();

  private UIPanel separator = new UIPanel();

  private UIIcon expanderIcon = new UIIcon();

  private UILabel expanderLabel = new UILabel();

  private UIPanel expanderPanel = new UIPanel();

  public ActionCustomizer(WizardManager wizardManager)
  {
    super(wizardManager);

    LicenseInfo li = wizardManager.getVisionX().getLicenseInformation();
    // Both the Development and EPlug features are required.
    eplugEnabled = li.hasFeature(ProductFeature.Development) && li.hasFeature(ProductFeature.EPlug);

    separator.setBackground(UIColor.gray);
    separator.setPreferredSize(1, 1);
    eventsLabel.setText(" Events ");
    eventsLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD));
    eventsLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);

    formLayout.setMargins(-2, 0, 0, 0);
    formLayout.setAnchorConfiguration("l0=0,r0=0");
    UIBorderLayout bl = new UIBorderLayout();
    bl.setHorizontalGap(0);
    bl.setMargins(0, 0, 0, 0);
    bl.setVerticalGap(0);
    expanderPanel.setCursor(UICursor.getPredefinedCursor(UICursor.HAND_CURSOR));
    expanderPanel.setLayout(bl);
    expanderPanel.add(expanderIcon, UIBorderLayout.WEST);
    expanderPanel.add(expanderLabel, UIBorderLayout.CENTER);

    // The listener is bound by method name, so renaming doToggleExpander breaks the click handling
    // without a compile error.
    expanderPanel.eventMouseClicked().addListener(this, "doToggleExpander");

    setLayout(formLayout);
    setBackground(null);

    // Header row 0: label in column 1, expander in column -2 counted from the right, and the gray
    // separator spanning columns 0 to -1 vertically centred behind them.
    this.add(eventsLabel, formLayout.getConstraints(1, 0));
    this.add(expanderPanel, formLayout.getConstraints(-2, 0));
    this.add(separator, formLayout.getVCenterConstraints(0, 0, -1, 0));
    // Each call appends one row. The kind decides which components show the row, the label is the
    // row's text, and the event type becomes the action command of all the row's buttons.
    // ADDITIONAL_DATABOOK rows are the ones gated by license in updateCustomizer.
    addEventRow(DesigntimeListenerKind.ACTION, "Action", "action", true);
    addEventRow(DesigntimeListenerKind.CALCULATED_FIELD, "Value Changed", "valueChanged", true);
    addEventRow(DesigntimeListenerKind.DATAROW, "Row Value Changed", "valuesChanged", true);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "Before Row Selected", "beforeRowSelected", false);
    addEventRow(DesigntimeListenerKind.DATABOOK, "After Row Selected", "afterRowSelected", true);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "Before Inserting Row", "beforeInserting", false);
    addEventRow(DesigntimeListenerKind.DATABOOK, "After Inserting Row", "afterInserting", true);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "Before Inserted Row", "beforeInserted", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "After Inserted Row", "afterInserted", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "Before Updating Row", "beforeUpdating", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "After Updating Row", "afterUpdating", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "Before Updated Row", "beforeUpdated", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "After Updated Row", "afterUpdated", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "Before Deleting Row", "beforeDeleting", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "After Deleting Row", "afterDeleting", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "Before Deleted Row", "beforeDeleted", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "After Deleted Row", "afterDeleted", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "Before Restore Row", "beforeRestore", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "After Restore Row", "afterRestore", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "Before Reload Row", "beforeReload", false);
    addEventRow(DesigntimeListenerKind.ADDITIONAL_DATABOOK, "After Reload Row", "afterReload", false);
    addEventRow(DesigntimeListenerKind.FRAME, "On Load", "onLoad", true);
    addEventRow(DesigntimeListenerKind.FRAME, "On Show", "onShow", false);
    addEventRow(DesigntimeListenerKind.FRAME, "On Activate", "onActivate", true);
    addEventRow(DesigntimeListenerKind.FRAME, "On Close", "onClose", true);
    addEventRow(DesigntimeListenerKind.VALIDATOR, "Validation", "validate", true);
    addEventRow(DesigntimeListenerKind.TABSET, "Tab Activated", "tabActivated", true);
  }

  /**
   * Empty, so cancelCustomizing here only notifies the listener.
   */
  @Override
  protected void restoreComponent()
  {
  }

  /**
   * Rebuilds row visibility for the current component. init is not read here; both setComponent
   * (true) and internal refreshes (false) do the same work.
   */
  protected void updateCustomizer(boolean init)
  {
    try
    {
      // Resetting every row first keeps rows left over from a previous component from staying
      // visible.
      for (DesigntimeListenerRow row : actionEntries)
        row.setPanelVisible(false);
      
      IComponent comp = getComponent();

      // Branches are tested in this order and only the first match applies. For example, a
      // CalculatedField that is also an IControl gets only the CALCULATED_FIELD row.
      if (comp instanceof CalculatedField)
      {
        for (DesigntimeListenerRow row : actionEntries)
        {
          if (row.getKind() == DesigntimeListenerKind.CALCULATED_FIELD)
          {
            row.setPanelVisible(true);
            row.refreshFromListeners(comp);
          }
        }
      }
      else if (comp instanceof IActionComponent)
      {
        IActionComponent ac = (IActionComponent) getComponent();
        // A name containing ".Disabled" disables the primary button of action rows. For example,
        // "save.Disabled" gives enableRow false, while a null name leaves it enabled.
        boolean enableRow = !(ac.getName() != null && ac.getName().contains(".Disabled"));

        for (DesigntimeListenerRow row : actionEntries)
        {
          if (row.getKind() == DesigntimeListenerKind.ACTION)
          {
            row.setPanelVisible(true);
            row.setPrimaryEnabled(enableRow);
            row.refreshFromListeners(ac);
          }
        }
      }
      else if (comp instanceof IValidator)
      {
        for (DesigntimeListenerRow row : actionEntries)
        {
          if (row.getKind() == DesigntimeListenerKind.VALIDATOR)
          {
            row.setPanelVisible(true);
            row.refreshFromListeners(comp);
          }
        }
      }
      else if (comp instanceof IControl)
      {
        // These controls are rejected even though they implement IControl; the catch below
        // rethrows this as the same exception.
        if (comp instanceof RowCounter || comp instanceof AbstractLabelControl || comp instanceof AbstractButtonControl || comp instanceof FilterEditor)
        {
          throw new IllegalArgumentException("Component is not supported!");
        }

        IDataRow dataRow = getComponentDataRow(comp);
        boolean showAdditionalDatabook = false;
        LicenseInfo li = getWizardManager().getVisionX().getLicenseInformation();
        // Additional databook events need either the Development or the OracleForms feature.
        if (li.hasFeature(ProductFeature.Development) || li.hasFeature(ProductFeature.OracleForms))
        {
          showAdditionalDatabook = true;
        }
        for (DesigntimeListenerRow row : actionEntries)
        {
          if (row.getKind() == DesigntimeListenerKind.DATAROW)
          {
            // DATAROW rows need any data row, and DATABOOK rows need an IDataBook. Rows of other
            // kinds stay hidden from the reset above.
            row.setPanelVisible(dataRow != null);
          }
          else if (row.getKind() == DesigntimeListenerKind.DATABOOK)
          {
            row.setPanelVisible(dataRow instanceof IDataBook);
          }
          else if (row.getKind() == DesigntimeListenerKind.ADDITIONAL_DATABOOK)
          {
            row.setPanelVisible(showAdditionalDatabook && dataRow instanceof IDataBook);
          }
          // Only rows that ended up visible are refreshed, with the component's data row as the
          // listener source.
          if (row.isShown())
          {
            row.refreshFromListeners(dataRow);
          }
        }
      }
      else if (comp instanceof IFrame)
      {
        // Frame rows are not refreshed from listeners. Instead, a row is marked as editing when
        // workScreenActions has an entry whose NAME equals the row's name; searchNext gives a
        // negative index when there is none.
        IDataBook desc = getWizardManager().getDataBook("workScreenActions");
        for (DesigntimeListenerRow row : actionEntries)
        {
          if (row.getKind() == DesigntimeListenerKind.FRAME)
          {
            row.setPanelVisible(true);
            row.setEditing(desc.searchNext(new Equals("NAME", row.getName())) >= 0);
          }
        }
      }
      else if (comp instanceof ITabsetPanel)
      {
        for (DesigntimeListenerRow row : actionEntries)
        {
          if (row.getKind() == DesigntimeListenerKind.TABSET)
          {
            row.setPanelVisible(true);
            row.refreshFromListeners(comp);
          }
        }
      }
      else
      {
        throw new IllegalArgumentException("Component is not supported!");
      }
      
      // Visible rows counted before the surplus is hidden, so the expander still appears when rows
      // get cut.
      int rowCount = DesigntimeListenerRow.countVisibleRows(actionEntries);
      
      eventsLabel.setVisible(rowCount > 0);
      expanderPanel.setVisible(rowCount > 0);
      separator.setVisible(rowCount > 0);
      
      // Overrides the line above: the expander needs more than three rows. For example, 2 visible
      // rows show the header and separator but no expander, while 5 rows show it.
      expanderPanel.setVisible(rowCount > 3);
      
      if (!expanded)
      {
        // In collapsed mode, rows past the third visible one are hidden.
        DesigntimeListenerRow.hideSurplusRows(actionEntries, 3);
      }
      
      updateExpander();
    }
    catch (Exception e)
    {
      // Every failure, including the rejections thrown above, reaches callers as this one
      // exception type.
      throw new IllegalArgumentException("Component is not supported!");
    }
  }

  @Override
  public void addNotify()
  {
    // Copies the parent's background onto the header label and expander, which share row 0 with
    // the gray separator. This reads getParent, so it depends on a parent already being attached.
    eventsLabel.setBackground(getParent().getBackground());
    expanderPanel.setBackground(getParent().getBackground());
    super.addNotify();
  }

  // null if the component has no data row
  private IDataRow getComponentDataRow(IComponent comp)
  {
    IDataRow dataRow = null;
    if (comp instanceof IEditorControl)
    {
      dataRow = ((IEditorControl) comp).getDataRow();
    }
    else if (comp instanceof ITableControl)
    {
      dataRow = ((ITableControl) comp).getDataBook();
    }
    else if (comp instanceof ITreeControl)
    {
      // For trees, the databook chosen in a visible TreeCustomizer sibling takes priority.
      // Otherwise the tree's active databook is used, and failing that its first databook.
      TreeCustomizer customizer = (TreeCustomizer)getCustomizer(TreeCustomizer.class);
      if (customizer != null)
      {
        dataRow = customizer.getActiveDataBook();
      }
      else
      {
      dataRow = ((ITreeControl) comp).getActiveDataBook();
      if (dataRow == null)
      {
        IDataBook[] dbs = ((ITreeControl) comp).getDataBooks();
        if (dbs != null && dbs.length > 0)
        {
          dataRow = dbs[0];
        }
      }
    }
    }
    return dataRow;
  }

  /**
   * Builds the row's three buttons: edit, clear and show source. They share eventType as their
   * action command, so the handlers can tell which event was clicked. The edit button calls the
   * handler named by methodName. In the layout, the edit button stretches from column 0 to -3 and
   * the other two sit in the last two columns.
   */
  private UIPanel createButtonPanel(String methodName, String eventType)
  {
    UIButton button = new UIButton();
    button.setImage(UIImage.getImage("REGISTER_SMALL"));
    button.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
    button.setBorderOnMouseEntered(true);
    button.setBackground(null);
    button.setMargins(1, 3, 1, 3);
    button.setImageTextGap(10);
    button.setFocusable(false);
    button.setActionCommand(eventType);
    button.eventAction().addListener(this, methodName);

    UIButton remove = new UIButton();
    remove.setMargins(2, 2, 1, 1);
    remove.setToolTipText("Clear");
    remove.setImage(UIImage.getImage("REMOVE_SMALL"));
    remove.setFocusable(false);
    remove.setBackground(null);
    remove.setBorderOnMouseEntered(true);
    remove.setActionCommand(eventType);
    remove.eventAction().addListener(this, "doRemoveEvent");

    UIButton eclipse = new UIButton();
    eclipse.setMargins(2, 1, 1, 1);
    eclipse.setToolTipText("Show source code");
    eclipse.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/eclipse.png"));
    eclipse.setFocusable(false);
    eclipse.setBackground(null);
    eclipse.setBorderOnMouseEntered(true);
    eclipse.setActionCommand(eventType);
    eclipse.eventAction().addListener(this, "doShowSourceCodeInEclipse");
    eclipse.setVisible(eplugEnabled);

    UIFormLayout l = new UIFormLayout();
    l.setMargins(0, 0, 0, 0);
    l.setHorizontalGap(0);
    
    UIPanel panel = new UIPanel();
    panel.setLayout(l);
    panel.setBackground(null);

    panel.add(button, l.getConstraints(0, 0, -3, 0));
    panel.add(remove, l.getConstraints(-2, 0));
    panel.add(eclipse, l.getConstraints(-1, 0));

    return panel;
  }

  private void addEventRow(DesigntimeListenerKind kind, String label, String eventType, boolean enabled)
  {
    UIPanel btnPanel = createButtonPanel(kind.getMethodName(), eventType);
    DesigntimeListenerRow row = new DesigntimeListenerRow(kind, eventType, btnPanel, label, enabled);
    actionEntries.add(row);
    this.add(btnPanel, formLayout.getConstraints(0, actionEntries.size(), -1, actionEntries.size()));
  }

  private void updateExpander()
  {
    if (expanded)
    {
      expanderIcon.setImage(arrowDownImage);
      expanderLabel.setText("Less... ");
    }
    else
    {
      expanderIcon.setImage(arrowRightImage);
      expanderLabel.setText("More... ");
    }
  }

  public void doEditAction() throws Throwable
  {
    // Finishing first notifies the listener before the wizard opens.
    finishCustomizing();
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("EVENT_TYPE", "action");
    getWizardManager().showWizard(ActionWizard.class, parameters, false);
  }

  public void doEditValuesChanged() throws Throwable
  {
    finishCustomizing();
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("EVENT_TYPE", "valuesChanged");
    // The data row is looked up again at click time and may be null when the component has none.
    parameters.put("DATABOOK", getComponentDataRow(getComponent()));
    getWizardManager().showWizard(ActionWizard.class, parameters, false);
  }

  public void doEditValueChanged() throws Throwable
  {
    finishCustomizing();
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("EVENT_TYPE", "valueChanged");
    getWizardManager().showWizard(ActionWizard.class, parameters, false);
  }

  public void doEditDataBookEvent(UIActionEvent e) throws Throwable
  {
    finishCustomizing();
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    // The action command is the row's eventType set in createButtonPanel, for example
    // "beforeInserting", so one handler serves all databook events.
    parameters.put("EVENT_TYPE", e.getActionCommand());
    parameters.put("DATABOOK", getComponentDataRow(getComponent()));
    getWizardManager().showWizard(ActionWizard.class, parameters, false);
  }

  public void doEditValidate() throws Throwable
  {
    finishCustomizing();
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("EVENT_TYPE", "validate");
    getWizardManager().showWizard(ActionWizard.class, parameters, false);
  }

  public void doEditTabActivated() throws Throwable
  {
    finishCustomizing();
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("EVENT_TYPE", "tabActivated");
    getWizardManager().showWizard(ActionWizard.class, parameters, false);
  }

  public void doEditDataSourceWorkScreen(UIActionEvent e) throws Throwable
  {
    finishCustomizing();
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("EVENT_TYPE", e.getActionCommand());
    getWizardManager().showWizard(ActionWizard.class, parameters, false);
  }

  public void doRemoveEvent(UIActionEvent e) throws Throwable
  {
    // The page is initialized for the clicked event, which positions workScreenActions on that
    // event's entry. SOURCE and DESCRIPTION are then cleared on that entry and saved.
    EditActionsPage eap = new EditActionsPage(new Wizard(getWizardManager()));
    eap.initializeEvents(e.getActionCommand());
    IDataBook dbActions = getWizardManager().getDataBook("workScreenActions");
    dbActions.setValue("SOURCE", null);
    dbActions.setValue("DESCRIPTION", null);
    eap.saveAction();
    // Refreshes rows without reassigning the component. The listener is only told of a change
    // while the panel is collapsed.
    updateCustomizer(false);
    if (!expanded)
    {
    	notifyComponentChanged();
    }
  }
  
  /**
   * Looks up the workScreenMemberEvents row whose EVENT matches the clicked event. If one is
   * found, its ACTION value is run through the screen's SimpleJavaSource from INSTANCES to get the
   * code to select. Otherwise the event type string itself is passed on. The selection is sent
   * with the current application's ID and the screen's CLASSNAME.
   */
  public void doShowSourceCodeInEclipse(UIActionEvent e) throws Throwable
  {
    WizardManager wm = getWizardManager();
  
    IDataBook dbScreens = wm.getDataBook("workScreens");
    IDataBook dbMemberEvents = wm.getDataBook("workScreenMemberEvents");
    String extractedCode = e.getActionCommand();
    
    dbMemberEvents.setSelectedRow(dbMemberEvents.searchNext(new Equals("EVENT", e.getActionCommand())));
    
    // The selected-row check decides whether the search above found a matching event.
    if (dbMemberEvents.getSelectedRow() >= 0)
    {
      SimpleJavaSource sjs = (SimpleJavaSource)dbScreens.getValue("INSTANCES");
  
      extractedCode = (String)sjs.execute(dbMemberEvents.getValueAsString("ACTION"));
    }
  
    IDataBook applications = getWizardManager().getDataBook("applications");
    
    String appId = applications.getValueAsString("ID");
    
    // Source selection is attempted only when the designer is a VisionX instance and has an EPlug
    // connector; otherwise the click does nothing.
    if (wm.getVisionX() instanceof VisionX)
    {
      EPlugConnector eplugConnector = ((VisionX) wm.getVisionX()).getEPlugConnector();
      if (eplugConnector != null)
      {
        eplugConnector.select(appId, dbScreens.getValueAsString("CLASSNAME"), "this", extractedCode);
      }
    }
  }

  public void doToggleExpander()
  {
    // Expanding or collapsing re-runs updateCustomizer so the three-row limit is applied or
    // lifted, then the listener is told the panel changed.
    expanded = !expanded;
    updateCustomizer(false);
    notifyComponentChanged();
  }

}
