/*
 * Builds a drop-down editor for choosing a field of the work-screen instance in the current
 * "workScreens" row. Only fields whose non-null value is assignable to one of the parameter's
 * classes, and is not itself a work screen, are listed. Each is shown by its designer label and
 * stored by its field name. A stored PARAMSOURCE that is set must match one of these fields, or
 * creating the editor fails. A linked cell editor then writes the chosen label and source back
 * into the parameter row.
 */
package com.obnodor.visionx.action;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import java.util.List;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IComponent;

/**
 * The {@link FieldParameter} defines an editor to choose a field
 * of the current executed work-screen {@link RuntimeObjectAction action}.
 */
public class FieldParameter extends AbstractClassListParameter
{
	/** {@inheritDoc} */
	@Override
	public IComponent createParameterEditor(final WizardManager pWizardManager,
			final IDataRow pDataRow, final int pIndex)
		throws Exception
	{
		// The linked class is read from the INSTANCES column of the currently selected
		// "workScreens" row.
		SimpleJavaSource linkedClass = (SimpleJavaSource)pWizardManager.getDataBook(
				"workScreens").getValue(
						"INSTANCES");
		UIDesigner designer = pWizardManager.getDesigner();
		
		MemDataBook dataBook = new MemDataBook();
		dataBook.setName("linkedFields");
		dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition(
				"NAME"));
		dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition(
				"SOURCE"));
		dataBook.open();
		
		// A null view key makes NAME the only column shown in the drop-down.
		dataBook.getRowDefinition().setColumnView(null, new ColumnView("NAME"));

		String paramClass = pDataRow.getValueAsString("PARAMCLASS_" + pIndex);
		// The application class loader is passed so the classes of the edited application can be
		// compared with the field values.
		List<Class<?>> clazz = getClassesList(paramClass, pWizardManager.getApplicationClassLoader());
		String valueSource = pDataRow.getValueAsString("PARAMSOURCE_" + pIndex);
		String findName = null;
		for (String fieldName : linkedClass.getFieldNames())
		{
			Object fieldInstance = linkedClass.getFieldValue(fieldName);
			// Null field values are skipped because their class cannot be checked.
			if (fieldInstance != null && isAssignableFrom(clazz, fieldInstance.getClass()))
			{
				if (fieldInstance instanceof IWorkScreen == false) // do not add work screens
				{	
					String label = designer.getFullDisplayLabelForField(fieldName);
					String value = fieldName;
				
					dataBook.insert(false);
					dataBook.setValue("NAME", label);
					dataBook.setValue("SOURCE", value);
					
					// Stored sources are plain field names, so "button1" matches the field button1
					// and findName takes its label.
					if (value.equals(valueSource))
					{
						findName = label;
					}
				}	
			}
		}
		
		// The text "null" is treated like a missing value; any other stored name that is not
		// listed throws an exception.
		if (valueSource != null && !"null".equals(valueSource))
		{
			if (findName == null)
			{
				throw new Exception("The field is unknown in class!");
			}
		}
		
		dataBook.saveSelectedRow();
		dataBook.setSort(new SortDefinition(new String[] { "NAME" } ));

		// When nothing matched, findName is null, so any old label is cleared.
		pDataRow.setValue("PARAMLABEL_" + pIndex, findName);

		UILinkedCellEditor cellEditor = new UILinkedCellEditor();
		// Choosing a row copies NAME into PARAMLABEL and SOURCE into PARAMSOURCE.
		cellEditor.setLinkReference(new ReferenceDefinition(
				new String[] { "PARAMLABEL_" + pIndex,
							   "PARAMSOURCE_" + pIndex },
				dataBook,
				new String[] { "NAME",
							   "SOURCE" }));

		UIEditor ret = new ValueParameter.NotificationEditor();
		ret.setCellEditor(cellEditor);
		ret.setDataRow(pDataRow);
		ret.setColumnName("PARAMLABEL_" + pIndex);
		
		return ret;
	}
}
