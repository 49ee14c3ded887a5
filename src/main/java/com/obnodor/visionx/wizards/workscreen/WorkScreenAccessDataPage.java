/*
 * A wizard page that narrows the work-screen data editor to two view types (input field, combobox)
 * and seven content types, offering the mandatory states N, Y and Y!. initDataTable publishes the
 * data book to later wizard pages. processCreateDataObjects rewrites every Y! to Y, then hands
 * over to the superclass. That step first detaches every other value-changed listener except this
 * page.
 */
package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.wizard.Wizard;

import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.IDataRowListener;

public class WorkScreenAccessDataPage extends WorkScreenDataPage
{
	/**
	 * Creates an instance of {@link WorkScreenAccessDataPage}.
	 * @param aWizard the wizard.
	 */
	public WorkScreenAccessDataPage(Wizard aWizard) throws Exception
	{
		super(aWizard);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isForwardAllowed() throws Throwable
	{
		// Forward navigation is never blocked on this page, whatever the rows hold.
		return true;
	}
	
	/**
	 * @see WorkScreenDataPage#initViewTypes(MemDataBook)
	 */
	protected void initViewTypes(MemDataBook aDataBook) throws ModelException
	{
		aDataBook.insert(false);
		// NAME keeps the untranslated key, while IMAGE holds the same translated text that
		// createViewChoiceCellEditor lists as its allowed values.
		aDataBook.setValues(new String[]{"NAME_LANG", "NAME", "IMAGE"}, 
			new String[]{translate("Input field"), "Input field", translate("Input field")});
		aDataBook.insert(false);
		aDataBook.setValues(new String[]{"NAME_LANG", "NAME", "IMAGE"}, 
			new String[]{translate("Combobox"), "Combobox", translate("Combobox")});
	}
	
	/**
	 * @see WorkScreenDataPage#initDataTypes(MemDataBook)
	 */
	protected void initDataTypes(MemDataBook aDataBook) throws ModelException
	{
		// Walks backwards so deleting a row does not shift the indexes still to be visited; the
		// start value is getRowCount() - 1, the index of the last row.
		for (int i=aDataBook.getRowCount() - 1; i>=0; i--)
		{
			aDataBook.setSelectedRow(i);
			String type = aDataBook.getValueAsString("NAME");
			// These are the untranslated forms of the seven entries in
			// createContentChoiceCellEditor. A row whose NAME is null fails every equals check and
			// is deleted.
			if (!("Text short".equals(type) ||
				  "Text long".equals(type)  ||
				  "Number".equals(type) ||
				  "Date & Time".equals(type) ||
				  "Yes/No".equals(type) ||
				  "Textarea".equals(type) ||
				  "Textarea big".equals(type)   ))
			{
				aDataBook.delete();
			}
		}
		// Commits the deletions made in the loop.
		aDataBook.saveAllRows();		
	}
	
	/**
	 * @see WorkScreenDataPage#createViewChoiceCellEditor() 
	 */
	protected UIChoiceCellEditor createViewChoiceCellEditor()
	{
		return new UIChoiceCellEditor(
			new Object[]{
				translate("Input field"), 
				translate("Combobox")}, 
			new String[]{
				"/com/obnodor/visionx/images/wizards/workscreen/inputfield.png", 
				"/com/obnodor/visionx/images/wizards/workscreen/combobox.png"});
	}
	
	/**
	 * @see WorkScreenDataPage#createContentChoiceCellEditor() 
	 */
	protected UIChoiceCellEditor createContentChoiceCellEditor()
	{
		return new UIChoiceCellEditor(
			new Object[]{
				translate("Text short"), 
				translate("Text long"), 
				translate("Number"), 
				translate("Date & Time"), 
				translate("Yes/No"), 
				translate("Textarea"), 
				translate("Textarea big")}, 
			new String[]{
				"/com/obnodor/visionx/images/wizards/workscreen/text.png", 
				"/com/obnodor/visionx/images/wizards/workscreen/text_long.png", 
				"/com/obnodor/visionx/images/wizards/workscreen/number.png", 
				"/com/obnodor/visionx/images/wizards/workscreen/date_time.png", 
				"/com/obnodor/visionx/images/wizards/workscreen/checkbox.png",
				"/com/obnodor/visionx/images/wizards/workscreen/textarea.png",
				"/com/obnodor/visionx/images/wizards/workscreen/textarea_big.png" });
	}
	
	/**
	 * @see WorkScreenDataPage#createMandatoryChoiceCellEditor() 
	 */
	protected UIChoiceCellEditor createMandatoryChoiceCellEditor()
	{
		// The allowed values pair by position with the images: N with CHECK_YES_SMALL, Y with
		// CHECK_SMALL, and Y! with the gray check. Y! is rewritten to Y in
		// processCreateDataObjects.
		return new UIChoiceCellEditor(
			new Object[]{"N", "Y", "Y!"}, 
			new String[]{"CHECK_YES_SMALL", "CHECK_SMALL", "/com/obnodor/visionx/images/16x16/check_gray.png"},
			"CHECK_SMALL");
	}
	
	/**
	 * @see WorkScreenDataPage#configureToolBar(NavigationTable) 
	 */
	protected void configureToolBar(NavigationTable aNavigationTable)
	{
		// Intentionally empty: no toolbar configuration.
	}
	
	/**
	 * @see WorkScreenDataPage#initDataTable() 
	 */
	public void initDataTable() throws ModelException
	{
	    // The superclass runs first so that getData() returns the built book before it is stored
	    // under SCREENDATA_DATABOOK_ACC.
	    super.initDataTable();
	    
	    // Make the data available to the next wizard pages.
        setWizardData("SCREENDATA_DATABOOK_ACC", getData());
	}
	
	/**
	 * Replaces the "Y!" marker in the NULLABLE column with "Y" before
	 * the data objects are created.
	 */
	public void processCreateDataObjects() throws Throwable
	{
	    MemDataBook table = getData();
	    
	    if (table != null)
	    {
		    // Remove all value-changed listeners except this page.
		    Object[] listeners = table.eventValuesChanged().getListeners();
		    // Loops over the array returned by getListeners, so removing listeners does not
		    // disturb the iteration. Once they are removed, the setValue calls below notify only
		    // this page.
		    for (Object listener : listeners)
		    {
		        if (!listener.equals(this))
		        {
		            table.eventValuesChanged().removeListener((IDataRowListener)listener);
		        }
			}
		    
		    for (int i = 0; i < table.getRowCount(); i++)
		    {
	            // Reads through getDataRow(i) without moving the selection. Only rows holding Y!
	            // are selected and changed.
	            String isMandatory = table.getDataRow(i).getValueAsString("NULLABLE");
	            if ("Y!".equals(isMandatory))
	            {
	                table.setSelectedRow(i);
	                table.setValue("NULLABLE", "Y");
	                // Each changed row is saved before the loop moves on to the next index.
	                table.saveSelectedRow();
	            }
	        }
	    }
	    
	    // Runs after the rewrite, so the superclass sees NULLABLE values of N or Y but never Y!.
	    super.processCreateDataObjects();
	}
}
