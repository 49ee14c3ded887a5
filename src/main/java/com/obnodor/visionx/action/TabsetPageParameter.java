/*
 * Builds a drop-down for choosing a page of a tabset that another parameter of the same row refers
 * to. createParameterEditor fills an in-memory NAME/SOURCE book and finds the first PARAMCLASS_
 * column naming a tabset panel. It links this parameter's PARAMLABEL_/PARAMSOURCE_ pair to that
 * book. The NotificationEditor watches the tabset's PARAMSOURCE_ column and rebuilds one entry per
 * tab whenever it changes, keeping the chosen page only while its index still exists.
 */
package com.obnodor.visionx.action;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IComponent;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataRowListener;
import jvx.rad.ui.container.ITabsetPanel;

/**
 * The {@link TabsetPageParameter} creates a parameter editor to select a Tabset and it's page.
 *
 */
public class TabsetPageParameter implements IParameter
{

	@Override
	public IComponent createParameterEditor(WizardManager pWizardManager, IDataRow pDataRow, int pParameterIndex) throws ModelException
	{
		final IDataBook wizardBook = pWizardManager.getDataBook("workScreens");
		final SimpleJavaSource javaSource = (SimpleJavaSource)wizardBook.getValue("INSTANCES");
		final MemDataBook itemBook = new MemDataBook();
		itemBook.setName("linked" + wizardBook.getName());

		itemBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		itemBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("SOURCE"));
		itemBook.open();
		// Only NAME is shown in the drop-down; SOURCE stays hidden but is still copied by the link
		// reference.
		itemBook.getRowDefinition().setColumnView(null, new ColumnView(new String[]{"NAME"}));

		/*
		 * Search for potential classcolumn.
		 */
		final String[] rowColumns = pDataRow.getRowDefinition().getColumnNames();
		String classColumn = null;
		// The loop ends at the first match. For example, a PARAMCLASS_1 value containing "Tabset"
		// and ending in "Panel" makes classColumn "PARAMSOURCE_1". With no match it stays null.
		for (int i = 0; classColumn == null && i < rowColumns.length; i++)
		{
			String curColumn = rowColumns[i];
			if (curColumn.startsWith("PARAMCLASS_") && 
					pDataRow.getValue(curColumn) != null &&
					pDataRow.getValueAsString(curColumn).contains("Tabset") && 
					pDataRow.getValueAsString(curColumn).endsWith("Panel"))
			{
				// The tabset's source column is watched rather than its class column, because its
				// text names the field that holds the tabset instance.
				classColumn = curColumn.replace("PARAMCLASS_", "PARAMSOURCE_");
			}
		}

		final UILinkedCellEditor linkEditor = new UILinkedCellEditor();
		// Picking an entry copies NAME into PARAMLABEL_ and SOURCE, the zero-based tab index as
		// text, into PARAMSOURCE_.
		linkEditor.setLinkReference(new ReferenceDefinition(
				new String[]{"PARAMLABEL_" + pParameterIndex, "PARAMSOURCE_" + pParameterIndex},
				itemBook,
				new String[]{"NAME", "SOURCE"}));

		TabsetPageParameter.NotificationEditor notifyComp = new TabsetPageParameter.NotificationEditor(javaSource, classColumn, itemBook);
		notifyComp.setCellEditor(linkEditor);
		notifyComp.setDataRow(pDataRow);
		notifyComp.setColumnName("PARAMLABEL_" + pParameterIndex);
		// One direct call with a null event fills the list and reconciles the stored page before
		// the editor is shown.
		notifyComp.valuesChanged(null);
		return notifyComp;
	}

	/**
	 * The {@link NotificationEditor} selects the correct entry from the tabset list in the editor
	 * on initialization and if the tabset is changed. The corresponding value of the PARAMSOURCE_ column
	 * is set automatically and the selection in the second editor is kept.
	 *
	 */
	public static class NotificationEditor extends UIEditor implements IDataRowListener
	{
		private SimpleJavaSource javaSource;
		private String classColumn;
		private MemDataBook itemBook;
		/**
		 * Compared by reference with the current tabset source, so a tabset source that is null
		 * now and was null before causes no rebuild.
		 */
		private String lastValue = null;

		public NotificationEditor(SimpleJavaSource pJavaSource, String pClassColumn, MemDataBook pItemBook)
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
				// The listener is registered only while the editor is attached and is removed in
				// removeNotify, so a detached editor stops reacting to row changes.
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
			// Derives the paired column, e.g. "PARAMLABEL_2" gives "PARAMSOURCE_2".
			final String sourceColumnName = getColumnName().replace("PARAMLABEL_", "PARAMSOURCE_");
			final String currentValue = currentRow.getValueAsString(classColumn);
			if (currentValue != lastValue)
			{
				lastValue = currentValue;
				String newSelectedValue = currentRow.getValueAsString(sourceColumnName);
				String newDisplayedValue = null;
				// The tabset source text is used as a field name to fetch the live panel from the
				// Java source.
				final ITabsetPanel selectedValue = (ITabsetPanel)javaSource.getFieldValue(currentValue);
				// The filter is cleared and the book made writable so deleteAllRows empties it and
				// inserts are allowed. It is locked again afterwards so the drop-down cannot edit
				// entries.
				itemBook.setFilter(null);
				itemBook.setReadOnly(false);
				itemBook.deleteAllRows();
				if (selectedValue != null)
				{
					for (int i = 0; i < selectedValue.getComponentCount(); i++)
					{
						final String tabIndex = "" + i;
						// For example, i = 1 on a tab titled "Details" gives SOURCE "1" and NAME
						// "2. Details".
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
			
				// A stored index that matches no tab, e.g. "3" after switching to a two-tab panel,
				// clears both label and source so the two never disagree.
				if (newDisplayedValue == null)
				{
					newSelectedValue = null;
				}
				currentRow.setValue(getColumnName(), newDisplayedValue);
				currentRow.setValue(sourceColumnName, newSelectedValue);
			}
		}
	}

}
