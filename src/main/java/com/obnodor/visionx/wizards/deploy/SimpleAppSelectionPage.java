package com.obnodor.visionx.wizards.deploy;

import com.obnodor.visionx.components.ApplicationSearchPanel;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.WizardUtil;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;

/**
 * The wizard page to select the application which should be deployed.
 */
public class SimpleAppSelectionPage extends WizardPage
{
  private UIFormLayout formLayout = new UIFormLayout();
  
  /** The label to show helptext. */
  private UILabel infoLabel = new UILabel();
  
  /** The table to select the application. */
  private UITable appTable = new UITable();
  
  /** The databook used by application table. */
  private IDataBook dataBook;
  
  /** The panel to search for applications. */
  private ApplicationSearchPanel searchPanel;
  
  /** Update immediate? */
  private boolean updateImmediate;
  
  /**
   * Creates a new instance of <code>SimpleAppSelectionPage</code>.
   * 
   * @param pWizard the wizard.
   * @throws Exception if the page could not be created.
   */
  public SimpleAppSelectionPage(Wizard pWizard) throws Exception
  {
    super(pWizard);
    
    setName("Choose Application");
    
    setForwardOnDoubleClicked(appTable);
    
    infoLabel.setText("Select an Application.");
    
    // Only the height is fixed so the table keeps room for about a screen of applications; width 0
    // leaves the width to the form layout.
    appTable.setPreferredSize(0, 230);
    
    searchPanel = new ApplicationSearchPanel(pWizard.getWizardManager().getVisionX());
    
    setLayout(formLayout);
    
    add(infoLabel, formLayout.getConstraints(0, 0, -1, 0));
    
    formLayout.setVerticalGap(5);
    
    // Row -2 makes the table span from row 1 to the row before the search panel, so it takes the
    // stretching space between label and panel.
    add(appTable, formLayout.getConstraints(0, 1, -1, -2));
    
    add(searchPanel, formLayout.getConstraints(0, -1, -1, -1));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isForwardAllowed() throws Exception
  {
    // Forward needs an actual selection; before init() the databook is null and this stays false
    // instead of throwing.
    return dataBook != null && dataBook.getSelectedRow() >= 0;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFinishAllowed() throws Exception
  {
    return isForwardAllowed();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void finishPage() throws Throwable
  {
    super.finishPage();
    
    // When update immediate is on, doUpdateAppSelection has already written the name on every row
    // change, so it is not written again here.
    if (!updateImmediate)
    {
      setWizardData("APPLICATION_NAME", dataBook.getValue("NAME"));
    }
  }
  
  /**
   * Sets the update immediate.
   * 
   * @param pUpdateImmediate the update immediate.
   */
  public void setUpdateImmediate(boolean pUpdateImmediate)
  {
    updateImmediate = pUpdateImmediate;
  }
  
  /**
   * Gets if update should be done immediate.
   * 
   * @return if update should be done immediate.
   */
  public boolean isUpdateImmediate()
  {
    return updateImmediate;
  }
  
  /**
   * Initializes the page with a copy of the applications databook.
   * 
   * @throws Throwable if the initialization fails.
   */
  public void init() throws Throwable
  {
    // On re-init the old copy is detached first, so events from a closed databook no longer reach
    // this page and only one copy is bound at a time.
    if (dataBook != null)
    {
      dataBook.eventAfterRowSelected().removeListener(this);
      
      dataBook.removeControl(this);
      dataBook.close();
    }
    
    // A copy is used so the LOCKED filter and read-only flag do not affect the shared
    // "applications" databook.
    dataBook = copyDataBook(getDataBook("applications"));
    
    dataBook.setFilter(new Equals("LOCKED", "N"));
    dataBook.setReadOnly(true);
    dataBook.addControl(this);
    dataBook.eventAfterRowSelected().addListener(this, "doUpdateAppSelection");
    
    appTable.setDataBook(dataBook);
    
    searchPanel.setDataBook(dataBook);
    
    // The listener is registered before this call, so a selection made here already updates the
    // wizard data in immediate mode.
    WizardUtil.selectApplication(this, dataBook);
  }
  
  
  /**
   * Updates the wizard data with the selected application, if update immediate is enabled.
   * 
   * @throws Exception the exception.
   */
  public void doUpdateAppSelection() throws Exception
  {
    // Runs on every row selection, so with immediate update the wizard data always follows the
    // table without waiting for finishPage.
    if (updateImmediate) 
    {
      setWizardData("APPLICATION_NAME", dataBook.getValue("NAME"));
    }
  }
  
  /**
   * Selects the application by name, if it exists.
   * 
   * @param pAppName the name of the application to search.
   * @param pExactNameMatch should the name be an exact match?
   * @param pSelectIfOneMatches select application if name returns a single result?
   * 
   * @throws ModelException if any error occurs.
   */
  public void selectApplicationIfExists(String pAppName, boolean pExactNameMatch, boolean pSelectIfOneMatches) 
      throws ModelException
  {
    WizardUtil.selectApplicationIfExists(this, dataBook, pAppName, pExactNameMatch, pSelectIfOneMatches);
  }
}
