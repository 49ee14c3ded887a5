package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.wizard.Wizard;

import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.IDataRowListener;

/**
 * Data page of the work screen wizard for spreadsheet screens.
 */
public class WorkScreenSpreadsheetDataPage extends WorkScreenDataPage
{

  /**
   * Creates a new spreadsheet data page.
   * 
   * @param control the wizard that contains this page
   * @throws Exception if the page cannot be created
   */
  public WorkScreenSpreadsheetDataPage(Wizard control) throws Exception
  {
    super(control);
  }

  /**
   * This property is always true.
   */
  @Override
  public boolean isForwardAllowed() throws Throwable
  {
    // Forward navigation is never blocked on this page, whatever the state of the data.
    return true;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @param book the book that contains the possible view types
   */
  @Override
  protected void initViewTypes(MemDataBook book) throws ModelException
  {
    // NAME holds the untranslated key, while NAME_LANG and IMAGE hold the translated text; only
    // Input field and Combobox are offered.
    book.insert(false);
    book.setValues(new String[] 
        {"NAME_LANG", "NAME", "IMAGE"}, 
        new String[]
        {translate("Input field"), "Input field", translate("Input field")});

    book.insert(false);
    book.setValues(new String[] 
        {"NAME_LANG", "NAME", "IMAGE"}, 
        new String[]
        {translate("Combobox"), "Combobox", translate("Combobox")});
  }
  
  /**
   * {@inheritDoc}
   * 
   * @param book the book that contains the possible data types
   */
  @Override
  protected void initDataTypes(MemDataBook book) throws ModelException
  {
    String currentName;

    // Rows are walked from last to first so that a delete does not shift the rows still to be
    // visited.
    for (int i = book.getRowCount() - 1; i >= 0; i--)
    {
      book.setSelectedRow(i);
      currentName = book.getValueAsString("NAME");
      // Only the nine content types listed in createContentChoiceCellEditor are kept.
      if (!"Text short".equals(currentName) && !"Text long".equals(currentName) && !"Number".equals(currentName)
          && !"Currency".equals(currentName) && !"Date & Time".equals(currentName) && !"Date".equals(currentName)
          && !"Yes/No".equals(currentName) && !"Textarea".equals(currentName) && !"Textarea big".equals(currentName))
      {
        book.delete();
      }
    }    
    // Writes the deletions so that the book keeps only the allowed types.
    book.saveAllRows();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected UIChoiceCellEditor createViewChoiceCellEditor()
  {
    return new UIChoiceCellEditor(new Object[] {translate("Input field"), translate("Combobox")}, new String[] {
        "/com/obnodor/visionx/images/wizards/workscreen/inputfield.png",
        "/com/obnodor/visionx/images/wizards/workscreen/combobox.png"});
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected UIChoiceCellEditor createContentChoiceCellEditor()
  {
    // Each value is matched by position with the image in the second array; Number and Currency
    // share an icon.
    return new UIChoiceCellEditor(new Object[] {
        translate("Text short"), translate("Text long"), 
        translate("Number"), translate("Currency"), 
        translate("Date & Time"), translate("Date"), translate("Yes/No"), 
        translate("Textarea"), translate("Textarea big")}, new String[] {
        "/com/obnodor/visionx/images/wizards/workscreen/text.png", 
        "/com/obnodor/visionx/images/wizards/workscreen/text_long.png", 
        "/com/obnodor/visionx/images/wizards/workscreen/number.png",
        "/com/obnodor/visionx/images/wizards/workscreen/number.png", 
        "/com/obnodor/visionx/images/wizards/workscreen/date_time.png", 
        "/com/obnodor/visionx/images/wizards/workscreen/date.png",
        "/com/obnodor/visionx/images/wizards/workscreen/checkbox.png", 
        "/com/obnodor/visionx/images/wizards/workscreen/textarea.png", 
        "/com/obnodor/visionx/images/wizards/workscreen/textarea_big.png"});
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected UIChoiceCellEditor createMandatoryChoiceCellEditor()
  {
    // Y! is a third, gray state of the mandatory flag; processCreateDataObjects turns it back into
    // Y before the objects are generated.
    return new UIChoiceCellEditor(new Object[]{"N", "Y", "Y!"},
        new String[] {"CHECK_YES_SMALL", "CHECK_SMALL",
          "/com/obnodor/visionx/images/16x16/check_gray.png"}, "CHECK_SMALL");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void configureToolBar(NavigationTable table)
  {
  }
  
  /**
   * {@inheritDoc}
   *
   * Also puts the data book into the shared wizard data.
   */
  @Override
  public void initDataTable() throws ModelException
  {
    super.initDataTable();

    // Publishes the book under the key SCREENDATA_DATABOOK_SPS so that other wizard pages can read
    // it.
    setWizardData("SCREENDATA_DATABOOK_SPS", getData());
  }  

  /**
   * {@inheritDoc}
   *
   * Removes all value change listeners of the data book except this page before the data objects are created.
   */
  @Override
  public void processCreateDataObjects() throws Throwable
  {
    MemDataBook data = getData();
    if (data != null)
    {
      // Takes a copy of the listener array first, so the removals below do not change the array
      // being iterated.
      IDataRowListener listeners[] = data.eventValuesChanged().getListeners();
      
      for (IDataRowListener l : listeners)
      {
        // Keeps this page registered and removes all other value listeners, so they do not react
        // to the NULLABLE rewrite below.
        if (!l.equals(this))
        {
          data.eventValuesChanged().removeListener(l);
        }
      }
      
      /* Change nullable value from Y! to Y */
      
      for (int i = 0, cnt = data.getRowCount(); i < cnt; i++)
      {
        if ("Y!".equals(data.getDataRow(i).getValueAsString("NULLABLE")))
        {
          // Only rows holding Y! are selected, changed and saved; other rows are left untouched.
          data.setSelectedRow(i);
          data.setValue("NULLABLE", "Y");
          data.saveSelectedRow();
        }
      }
      
      
    }
    super.processCreateDataObjects();
  }
}
