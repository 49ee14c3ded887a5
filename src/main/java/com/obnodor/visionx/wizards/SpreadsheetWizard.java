package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.spreadsheet.SpreadsheetDataPage;
import com.obnodor.visionx.wizards.spreadsheet.SpreadsheetPreviewPage;

/**
 * Wizard for taking over spreadsheet data.
 */
public class SpreadsheetWizard extends Wizard
{
  
  /** The spreadsheet data page. */
  private SpreadsheetDataPage dataPage;
  
  /** The spreadsheet preview page. */
  private SpreadsheetPreviewPage previewPage;

  /**
   * Constructs a {@link SpreadsheetWizard} with a data and a preview page.
   * 
   * @param pWizardManager
   *          WizardManager {@link com.obnodor.visionx.wizard.WizardManager}.
   * @throws Exception
   *           if an error occurs.
   */
  public SpreadsheetWizard(WizardManager pWizardManager) throws Exception
  {
    // Pages are added in the order they are shown, data first and preview second.
    super(pWizardManager);
    
    dataPage = new SpreadsheetDataPage(this);
    
    addWizardPage(dataPage);
    
    previewPage = new SpreadsheetPreviewPage(this);
    
    addWizardPage(previewPage);
  }
  
  @Override
  public void startWizard() throws Throwable
  {
    super.startWizard();
    
    // The data page is initialized before the preview page, matching the page order.
    dataPage.init();
    previewPage.init();
  }
  
  @Override
  public void finishWizard() throws Throwable
  {
    // Only one task is queued, and it runs on the preview page, so the takeover uses what that
    // page holds at finish time.
    super.finishWizard();
    
    addTask(new Task("Data takeover", previewPage, "processFillInData"));
  }
}
