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
		// Only NAME is shown in the list; SOURCE holds the tab index that the link reference
		// copies to PARAMSOURCE_.
		itemBook.getRowDefinition().setColumnView(null, new ColumnView(new String[]{"NAME"}));

		/*
		 * Search for potential classcolumn.
		 */
		final String[] rowColumns = pDataRow.getRowDefinition().getColumnNames();
		String classColumn = null;
		// The loop stops at the first PARAMCLASS_ column whose class contains Tabset and ends with
		// Panel; if none matches, classColumn stays null.
		for (int i = 0; classColumn == null && i < rowColumns.length; i++)
		{
			String curColumn = rowColumns[i];
			if (curColumn.startsWith("PARAMCLASS_") && 
					pDataRow.getValue(curColumn) != null &&
					pDataRow.getValueAsString(curColumn).contains("Tabset") && 
					pDataRow.getValueAsString(curColumn).endsWith("Panel"))
			{
				// The watched column is the matching PARAMSOURCE_, because its value is looked up
				// as a field of the screen source to get the tabset.
				classColumn = curColumn.replace("PARAMCLASS_", "PARAMSOURCE_");
			}
		}

		final UILinkedCellEditor linkEditor = new UILinkedCellEditor();
		linkEditor.setLinkReference(new ReferenceDefinition(
				new String[]{"PARAMLABEL_" + pParameterIndex, "PARAMSOURCE_" + pParameterIndex},
				itemBook,
				new String[]{"NAME", "SOURCE"}));

		TabsetPageParameter$NotificationEditor notifyComp = new TabsetPageParameter$NotificationEditor(javaSource, classColumn, itemBook);
		notifyComp.setCellEditor(linkEditor);
		notifyComp.setDataRow(pDataRow);
		notifyComp.setColumnName("PARAMLABEL_" + pParameterIndex);
		// Called once with null so the tab list is filled and the stored page is checked before
		// the editor is shown.
		notifyComp.valuesChanged(null);
		return notifyComp;
	}

}
