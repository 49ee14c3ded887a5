/*
 * Builds a drop-down editor for a parameter that selects a report. Every action in
 * "workScreenActions" whose RETURN value ends with "FileHandle" becomes a choice. Each choice
 * pairs a translated, readable label with the call source "name()". The choices sit in an
 * in-memory data book referenced by a linked cell editor, so picking one writes NAME into
 * PARAMLABEL_<index> and SOURCE into PARAMSOURCE_<index> of the action row.
 */
package com.obnodor.visionx.action;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IComponent;

public class ReportParameter implements IParameter
{

	public ReportParameter()
	{
	}
	
	
	@Override
	public IComponent createParameterEditor(WizardManager wizardManager, IDataRow actionRow, final int index) throws ModelException
	{
		IDataBook dataBook = wizardManager.getDataBook("workScreenActions");
		
		MemDataBook parameterDataBook = new MemDataBook();
		parameterDataBook.setName("linked"+dataBook.getName());
		parameterDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		parameterDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("SOURCE"));
		parameterDataBook.open();
		
		// Only the NAME column is shown in the drop-down.
		parameterDataBook.getRowDefinition().setColumnView(null, new ColumnView("NAME"));
		
		String actionLabel = null;
		String actionSource = actionRow.getValueAsString("PARAMSOURCE_"+index);
		
		
		// only actions returning a FileHandle are offered as reports
		dataBook.fetchAll();
		
		for(int r=0;r<dataBook.getRowCount();r++)
		{
			IDataRow currentRow = dataBook.getDataRow(r);
			
			if(currentRow.getValue("RETURN")!= null && currentRow.getValueAsString("RETURN").endsWith("FileHandle"))
			{
				String actionName = currentRow.getValueAsString("NAME");
				
				// An action named exportData gives the source "exportData()", which must equal the
				// stored source exactly to preselect its label.
				String reportSource = actionName+"()";
				String reportLabel = StringUtil.convertMethodNameToText(wizardManager.getVisionX().translate(actionName));
	
				parameterDataBook.insert(false);
				parameterDataBook.setValue("NAME", reportLabel);
				parameterDataBook.setValue("SOURCE", reportSource);
				
				if(reportSource.equals(actionSource))
				{
					actionLabel = reportLabel;
				}
			}
		}
		
		
		// add reference value (if necessary)
		if(actionSource != null && !"null".equals(actionSource) && actionLabel == null)
		{
			parameterDataBook.insert(false);
			parameterDataBook.setValue("NAME", "Report does not exist");
			parameterDataBook.setValue("SOURCE", actionSource);
		}
			
		
		// save the inserted row
		parameterDataBook.saveSelectedRow();
		
		// initialize parameter UI label
		actionRow.setValue("PARAMLABEL_"+index, actionLabel);
		
		UILinkedCellEditor linkedCellEditor = new UILinkedCellEditor();
		linkedCellEditor.setLinkReference(new ReferenceDefinition(new String[]{"PARAMLABEL_"+index,"PARAMSOURCE_"+index}, parameterDataBook, new String[]{"NAME","SOURCE"}));
		
		UIEditor linkedEditor = new UIEditor();
		linkedEditor.setCellEditor(linkedCellEditor);
		linkedEditor.setDataRow(actionRow);
		linkedEditor.setColumnName("PARAMLABEL_"+index);
		linkedEditor.setMinimumSize(250, 0);
		
		return linkedEditor;
	}

}
