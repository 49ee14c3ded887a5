/*
 * Extends the available-module list with an installed flag and the path of the installed copy.
 * After the superclass loads both data books, each module is matched against the available modules
 * by name, version, author and class, and a match marks it installed with that entry's path. An
 * update that flips INSTALLED either installs through the superclass insert or uninstalls and
 * clears the path, and the UPDATING value is always reset afterwards.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.server.AppManager;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The <code>InstallableModulesStorage</code> handles the available modules for the application which could installed or not.
 */
public class InstallableModulesStorage extends AbstractAvailableModulesStorage
{

	// --------------------------------------------------------------------------------
	// Overwritten methods
	// --------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowDefinition getRowDefinition()
		throws ModelException
	{
		RowDefinition rowDefinition = super.getRowDefinition();
		ColumnDefinition columnDefinition = new ColumnDefinition("INSTALLED", new BooleanDataType());
		columnDefinition.setDefaultValue(Boolean.FALSE);
		columnDefinition.setNullable(false);
		rowDefinition.addColumnDefinition(columnDefinition);
		rowDefinition.addColumnDefinition(new ColumnDefinition("INSTALLED_PATH"));
		// Only INSTALLED is added to the view returned by the superclass; INSTALLED_PATH stays
		// hidden.
		rowDefinition.getColumnView(null).addColumnNames(new String[]{"INSTALLED"});
		return rowDefinition;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadAvailable(AppManager pManager, MemDataBook pModules, MemDataBook pAvailableModules)
		throws ModelException
	{
		super.loadAvailable(pManager, pModules, pAvailableModules);
		// Each Equals takes its value from pModules' selected row, so selecting row i below makes
		// the condition look for that module.
		And condition = new Equals(pModules, "NAME").and(new Equals(pModules, "VERSION")).and(new Equals(pModules, "AUTHOR")).and(new Equals(pModules, "CLASS"));
		int oldSelection = pModules.getSelectedRow();
		try
		{
			int count = pModules.getRowCount(); 
			for (int i = 0; i < count; i++)
			{
				pModules.setSelectedRow(i);
				// Searches from the start; the first matching available module supplies the path.
				int row = pAvailableModules.searchNext(condition);
				if (row >= 0)
				{
					pModules.setValues(new String[]{"INSTALLED", "INSTALLED_PATH"}, 
							new Object[]{Boolean.TRUE, pAvailableModules.getDataRow(row).getValue("PATH")});
				}
			}
		}
		finally
		{
			// The caller's selection is restored even if a lookup fails.
			pModules.setSelectedRow(oldSelection);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(AppManager pManager, DataBookEvent pEvent)
		throws ModelException
	{
		// INSTALLED is defined as non-nullable with default FALSE, so the old value is expected to
		// be present.
		Boolean oldInstalled = (Boolean)pEvent.getOriginalDataRow().getValue("INSTALLED");
		Boolean newInstalled = (Boolean)pEvent.getChangedDataBook().getValue("INSTALLED");
		if (!oldInstalled.equals(newInstalled))
		{
			try
			{
				if (Boolean.TRUE.equals(newInstalled))
				{
					super.insert(pManager, pEvent);
				}
				else
				{
					uninstall(pManager, pEvent.getChangedDataBook().getValueAsString("INSTALLED_PATH"), pEvent.getChangedDataBook().getValueAsString("CLASS"), 
							Boolean.TRUE.equals(pEvent.getChangedDataBook().getValue("UPDATING")));
					// The path is cleared once the module is no longer installed.
					pEvent.getChangedDataBook().setValue("INSTALLED_PATH", null);
				}
			}
			finally
			{
				// Reset on success and on failure, but only when INSTALLED actually changed.
				pEvent.getChangedDataBook().setValue("UPDATING", null);
			}
			
		}
	}

}
