package com.obnodor.visionx.action;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.SimpleJavaSource;

import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataRowListener;
import jvx.rad.ui.container.ITabsetPanel;

/**
 * The {@link TabsetPageParameter$NotificationEditor} selects the correct entry from the tabset list in the editor
 * on initialization and if the tabset is changed. The corresponding value of the PARAMSOURCE_ column
 * is set automatically and the selection in the second editor is kept.
 *
 */
public class TabsetPageParameter$NotificationEditor extends UIEditor implements IDataRowListener
{
	private SimpleJavaSource javaSource;
	private String classColumn;
	private MemDataBook itemBook;
	private String lastValue = null;

	public TabsetPageParameter$NotificationEditor(SimpleJavaSource pJavaSource, String pClassColumn, MemDataBook pItemBook)
	{
		super();
		javaSource = pJavaSource;
		classColumn = pClassColumn;
		itemBook = pItemBook;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		if (getDataRow() != null)
		{
			// This listens to the tabset column, not to its own label column, so choosing another
			// tabset rebuilds the page list.
			getDataRow().eventValuesChanged(classColumn).addListener(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeNotify()
	{
		super.removeNotify();
		if (getDataRow() != null)
		{
			getDataRow().eventValuesChanged(classColumn).removeListener(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void valuesChanged(DataRowEvent pEvent) throws ModelException
	{
		final IDataRow currentRow = getDataRow();
		final String sourceColumnName = getColumnName().replace("PARAMLABEL_", "PARAMSOURCE_");
		final String currentValue = currentRow.getValueAsString(classColumn);
		// The list is rebuilt only when the tabset value differs from the one last loaded.
		if (currentValue != lastValue)
		{
			lastValue = currentValue;
			String newSelectedValue = currentRow.getValueAsString(sourceColumnName);
			String newDisplayedValue = null;
			final ITabsetPanel selectedValue = (ITabsetPanel)javaSource.getFieldValue(currentValue);
			// The filter and read-only flag are cleared first so that every old row can be deleted
			// and new rows inserted.
			itemBook.setFilter(null);
			itemBook.setReadOnly(false);
			itemBook.deleteAllRows();
			if (selectedValue != null)
			{
				for (int i = 0; i < selectedValue.getComponentCount(); i++)
				{
					final String tabIndex = "" + i;
					// Tab 0 with text Main is listed as "1. Main" and stores the source "0".
					final String tabName = (i + 1) + ". " + selectedValue.getTextAt(i);
					itemBook.insert(false);
					itemBook.setValue("NAME", tabName);
					itemBook.setValue("SOURCE", tabIndex);
					if (tabIndex.equals(newSelectedValue))
					{
						newDisplayedValue = tabName;
					}
				}
			}
			itemBook.setReadOnly(true);
			
			// A stored index that the new tabset does not have is dropped, so label and source are
			// cleared together.
			if (newDisplayedValue == null)
			{
				newSelectedValue = null;
			}
			currentRow.setValue(getColumnName(), newDisplayedValue);
			currentRow.setValue(sourceColumnName, newSelectedValue);
		}
	}
}
