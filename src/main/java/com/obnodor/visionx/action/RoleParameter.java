/*
 * Builds an editor for a parameter that names a role. Each role in "dBRoles" is offered with its
 * name in double quotes as its source. Validation is off, so free text can also be typed. The
 * initial label is derived from the stored PARAMSOURCE_<index>. While the editor is displayed,
 * NotificationEditor turns a typed label that left the source empty back into a source: bracketed
 * text becomes an expression, and any other text becomes a quoted string literal.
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
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataRowListener;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IComponent;

public class RoleParameter implements IParameter
{
	@Override
	public IComponent createParameterEditor(WizardManager wizardManager, IDataRow actionRow, final int index) throws ModelException
	{
		IDataBook dataBook = wizardManager.getDataBook("dBRoles");
		
		wizardManager.getDesigner().doSynchronizeServer();
		
		MemDataBook parameterDataBook = new MemDataBook();
		parameterDataBook.setName("linked"+dataBook.getName());
		parameterDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		parameterDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("SOURCE"));
		parameterDataBook.open();
		
		parameterDataBook.getRowDefinition().setColumnView(null, new ColumnView("NAME"));
		
		// Fixed to String; it is used in the "(String)null" check and passed to
		// NotificationEditor, so an empty label yields an empty string literal rather than "null".
		Class<?> valueClass = String.class;
		
		String actionSource = actionRow.getValueAsString("PARAMSOURCE_"+index);
		String actionLabel = null;
		
		dataBook.fetchAll();
		
		for(int r=0;r<dataBook.getRowCount();r++)
		{
			String roleName = dataBook.getDataRow(r).getValueAsString("NAME");
			// Role admin gets the source "\"admin\"".
			String roleSource = "\""+roleName+"\"";
			
			parameterDataBook.insert(false);
			parameterDataBook.setValue("NAME",   roleName);
			parameterDataBook.setValue("SOURCE", roleSource);
			
			// The match works in both directions, so a stored source such as foo("admin") also
			// selects admin; if several roles match, the last one wins.
			if(StringUtil.like(roleSource, "*"+actionSource+"*") || StringUtil.like(actionSource, "*"+roleSource+"*"))
			{
				actionLabel = roleName;
			}
		}
		
		
		// a source matching no role: quoted strings lose their quotes, identifiers are shown in brackets
		if(actionSource != null && (actionLabel == null))
		{
			actionLabel = actionSource;
			
			// Both "null" and "(String)null" mean no value and leave the label empty.
			if("null".equals(actionLabel) || ("("+valueClass.getSimpleName()+")null").equals(actionLabel))
			{
				actionLabel = null;
			}
			else
			{
				// This mirrors valuesChanged: a source of "guest" in quotes shows as guest, and
				// user.getName shows as [user.getName].
				if(actionLabel.startsWith("\"") && actionLabel.endsWith("\""))
				{
					actionLabel = actionLabel.substring(1,actionLabel.length()-1);	
				}
				else if(actionLabel.length() > 0 && Character.isLetter(actionLabel.charAt(0)))
				{
					actionLabel = "["+actionLabel+"]";
				}
			}
		}	
		
		// save the inserted row
		parameterDataBook.saveSelectedRow();
		
		// initialize parameter UI label
		actionRow.setValue("PARAMLABEL_"+index, actionLabel);
		
		UILinkedCellEditor linkedCellEditor = new UILinkedCellEditor();
		// Disabled so labels not in the list are accepted; NotificationEditor then supplies their
		// source.
		linkedCellEditor.setValidationEnabled(false);
		linkedCellEditor.setLinkReference(new ReferenceDefinition(new String[]{"PARAMLABEL_"+index,"PARAMSOURCE_"+index}, parameterDataBook, new String[]{"NAME","SOURCE"}));
		
		UIEditor linkedEditor = new NotificationEditor(valueClass);
		linkedEditor.setCellEditor(linkedCellEditor);
		linkedEditor.setDataRow(actionRow);
		linkedEditor.setColumnName("PARAMLABEL_"+index);

		return linkedEditor;
	}

	
	/**
	 * Listens only to its own label column, between addNotify and removeNotify.
	 */
	public static class NotificationEditor extends UIEditor implements IDataRowListener
	{
		private Class<?> valueClass;
		
		public NotificationEditor(Class<?> pValueClass)
		{
			valueClass = pValueClass;
		}
		
		@Override
		public void addNotify()
		{
			super.addNotify();

			if(getDataRow() != null)
			{
				getDataRow().eventValuesChanged(getColumnName()).addListener(this);
			}
		}

		@Override
		public void removeNotify()
		{
			super.removeNotify();
			
			if(getDataRow() != null)
			{
				getDataRow().eventValuesChanged(getColumnName()).removeListener(this);
			}
		}
		
		public void valuesChanged(DataRowEvent ev) throws ModelException
		{
			// A label column of PARAMLABEL_3 maps to PARAMSOURCE_3.
			String sourceAttribute = getColumnName().replace("PARAMLABEL_", "PARAMSOURCE_");
			
			// It acts only when the linked editor left the source empty, which happens for typed
			// text that matches no role.
			if(getDataRow().getValue(sourceAttribute) == null)
			{
				// derive the source from a typed label
				String value = getDataRow().getValueAsString(getColumnName());
				if(value == null)
				{
					// With no value class the source is the literal null; otherwise it is an empty
					// string literal.
					if(valueClass == null)
					{
						getDataRow().setValue(sourceAttribute, "null");
					}
					else
					{
						getDataRow().setValue(sourceAttribute, "\"\"");
					}
				}
				else if(value.startsWith("[") && value.endsWith("]"))
				{
					// A typed [user.getName] becomes the expression user.getName.
					getDataRow().setValue(sourceAttribute, value.substring(1,(value.length()-1)));
				}
				else
				{
					// Backslashes are escaped before quotes, since the reverse order would double
					// the backslashes just added; a typed a"b becomes "a\"b".
					getDataRow().setValue(sourceAttribute, "\""+value.replace("\\","\\\\").replace("\"", "\\\"")+"\"");
				}
			}
		}
	}
	
}
