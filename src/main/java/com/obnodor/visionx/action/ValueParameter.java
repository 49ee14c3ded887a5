/*
 * Builds the editor for a value parameter: a drop-down whose entries pair a label (NAME) with the
 * Java source expression stored for the parameter (SOURCE). createParameterEditor fills an
 * in-memory book with a generic parameter entry, the designer's available parameters,
 * type-compatible variables, columns, filters or sorts, search editors, calculated fields and
 * preset values. While doing so it maps the saved PARAMSOURCE_ text back to a label for
 * PARAMLABEL_. The returned NotificationEditor watches PARAMLABEL_ and turns a chosen or typed
 * label into source text for PARAMSOURCE_.
 */
package com.obnodor.visionx.action;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.calculate.CalculatedField;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.HttpUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.customizer.EditActionsPage;
import com.obnodor.visionx.wizards.customizer.EditActionsPage.Variable;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Pattern;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.control.IEditor;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataRowListener;

/**
 * The {@link ValueParameter} implements the editor for value parameters. It lists the available parameters,
 * the user-defined variables, the matching columns of the data books, filters, sorts, searches, calculated
 * fields and preset values for the parameter class.
 * 
 * The currently saved source is shown with the label of the matching entry, or as manual value if no
 * entry matches.
 *
 */
public class ValueParameter extends AbstractClassListParameter
{
	/**
	 * The {@link #stringLiteralPattern} is used to determine if the saved value is a quoted string literal.
	 */
	private static final Pattern stringLiteralPattern = Pattern.compile("^\"(\\\\\"|[^\"])*?\"$");
	
	/**
	 * The {@link #useLinkedEditor} indicates if this value parameter uses a {@link UILinkedCellEditor}.
	 */
	private boolean useLinkedEditor;
	
	/**
	 * Constructs the {@link ValueParameter} and enables the {@link UILinkedCellEditor}.
	 */
	public ValueParameter()
	{
		this(true);
	}
	
	/**
	 * Constructs the {@link ValueParameter} and optionally enables the {@link UILinkedCellEditor}.
	 * @param pUseLinkedEditor	<code>true</code> to use the {@link UILinkedCellEditor}
	 */
	public ValueParameter(boolean pUseLinkedEditor)
	{
		// The same flag later decides whether the drop-down is attached and is passed as
		// overwriteExisting to the NotificationEditor.
		useLinkedEditor = pUseLinkedEditor;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IComponent createParameterEditor(WizardManager pWizardManager, IDataRow pDataRow, int pParameterIndex) throws ModelException
	{
		final UIDesigner designer = pWizardManager.getDesigner();
		final IDataBook wizardBook = pWizardManager.getDataBook("workScreens");
		final SimpleJavaSource javaSource = (SimpleJavaSource)wizardBook.getValue("INSTANCES");
		// These data books supply the column entries and the filter and sort entries below.
		final IDataBook[] rosterBooks = designer.getAllDataBooks(javaSource);
		final MemDataBook itemBook = new MemDataBook();
		itemBook.setName("linked" + wizardBook.getName());

		itemBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("DISPLAYNAME"));
		itemBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		itemBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("SOURCE"));
		itemBook.open();
		// Only DISPLAYNAME is shown, under the label "Name"; NAME and SOURCE are copied through
		// the link reference.
		itemBook.getRowDefinition().setColumnView(null, new ColumnView(new String[]{"DISPLAYNAME"}));
		itemBook.getRowDefinition().getColumnDefinition("DISPLAYNAME").setLabel("Name");

		// The PARAMCLASS_ text may yield several classes. Entries are accepted when their type
		// fits any of them, while the first alone picks the cast prefix, the filter or sort
		// entries, search entries and presets. The list must not be empty, since get(0) follows.
		final List<Class<?>> paramClassList = getClassesList(pDataRow.getValueAsString("PARAMCLASS_" + pParameterIndex), pWizardManager.getApplicationClassLoader()); 
		String targetSource = pDataRow.getValueAsString("PARAMSOURCE_" + pParameterIndex);
		if (targetSource != null)
		{
			// Trimmed so comparisons with the generated sources ignore surrounding whitespace.
			targetSource = targetSource.trim();
		}
		final Class<?> mainParamClass = paramClassList.get(0);
		// This prefix is prepended to most generated sources so the expression fits the main
		// parameter class. Filter, sort, calculated and preset sources omit it.
		final String sourcePrefix = getCastForParamClass(mainParamClass);
		String displayedValue = null;
		/*
		 * Generic parameter row
		 */
		itemBook.insert(false);
		// The generic placeholder entry is never compared with the saved source.
		itemBook.setValue("DISPLAYNAME", "<html><span style=\"white-space: nowrap;\">" + "{<span style=\"color:gray;\">" + ("PARAMETER") + "</span>}</span></html>");
		itemBook.setValue("NAME", "{" + ("PARAMETER") + "}");
		itemBook.setValue("SOURCE", sourcePrefix + "getParameter(\"PARAMETER\")");
		/*
		 * Predefined parameter
		 */
		final List<String> availParams = designer.getAvailableParameter();
		for (String currentParam : availParams)
		{
			itemBook.insert(false);
			itemBook.setValue("DISPLAYNAME", "{" + currentParam + "}");
			itemBook.setValue("NAME", "{" + currentParam + "}");
			itemBook.setValue("SOURCE", sourcePrefix + "getParameter(\"" + currentParam + "\")");
		}
		// Recognises a saved getParameter call, with or without the cast prefix, so it can be
		// shown in the same braces form as the list entries.
		if (targetSource != null &&
				(targetSource.startsWith("getParameter(") || targetSource.startsWith(sourcePrefix + "getParameter(")) &&
				targetSource.endsWith(")"))
		{
			String paramName = null;
			if (targetSource.startsWith(sourcePrefix + "getParameter("))
			{
				// 13 is the length of "getParameter(". For example, a saved getParameter("userId")
				// gives paramName "userId" in quotes and the label {userId}. A non-literal
				// argument such as key gives {[key]}.
				paramName = targetSource.substring(13 + sourcePrefix.length(), targetSource.length() - 1).trim();
			}
			else
			{
				paramName = targetSource.substring(13, targetSource.length() - 1).trim();
			}
			if (paramName.startsWith("\"") && paramName.endsWith("\""))
			{
				displayedValue = "{" + paramName.substring(1, paramName.length() - 1) + "}";
			}
			else
			{
				displayedValue = "{[" + paramName + "]}";
			}
		}
		/*
		 * User-defined parameter
		 */
		EditActionsPage.Variable[] vars = (EditActionsPage.Variable[])pDataRow.getValue("VARS");
		// Only variables whose type fits a parameter class are offered. No label match is tried
		// for them, so a saved variable source falls through to the manual case below.
		if (vars != null)
		{
			for (final EditActionsPage.Variable curVar : vars)
			{
				if (isAssignableFrom(paramClassList, curVar.getType()))
				{
					itemBook.insert(false);
					itemBook.setValue("DISPLAYNAME", "<html><span style=\"white-space: nowrap;\"><span style=\"color:gray;\">" + designer.translate("Variable: ") + "</span>" + 
							curVar.getName() + "</span></html>");
					itemBook.setValue("NAME", "[" + curVar.getName() + "]");
					itemBook.setValue("SOURCE", sourcePrefix + curVar.getName());
				}
			}
		}
		/*
		 * Columns and conditions
		 */
		for (int i = 0; i < rosterBooks.length; i++)
		{
			final IDataBook currentRoster = rosterBooks[i];
			final String curFieldName = javaSource.getFieldName(currentRoster);
			final String curRosterName = designer.getDisplayLabelForObject(currentRoster);
			final String[] columnNames = currentRoster.getRowDefinition().getColumnNames();
			/*
			 * Columns
			 */
			for (int j = 0; j < columnNames.length; j++)
			{
				final ColumnDefinition colDef = currentRoster.getRowDefinition().getColumnDefinition(columnNames[j]);
				// For example, data book field orders with column AMOUNT gives the source prefix +
				// orders.getValue("AMOUNT"), labelled [roster label.column label].
				if (isAssignableFrom(paramClassList, colDef.getDataType()))
				{
					final String displayName = "[" + curRosterName + "." + UIDesigner.getColumnLabel(colDef) + "]";
					final String source = sourcePrefix + curFieldName + ".getValue(\"" + columnNames[j] + "\")";
					itemBook.insert(false);
					itemBook.setValue("DISPLAYNAME", displayName);
					itemBook.setValue("NAME", displayName);
					itemBook.setValue("SOURCE", source);
					if (source.equals(targetSource))
					{
						displayedValue = displayName;
					}
				}
			}
			/*
			 * Filter and Sort
			 */
			if (paramClassList.get(0) == ICondition.class)
			{
				final String displayName = "<html><span style=\"white-space: nowrap;\"><span style=\"color:gray;\">" + designer.translate("Filter: ") + "</span>" + 
						curFieldName + "</span></html>";
				final String displayValue = "[" + curFieldName + ".getFilter()]";
				final String source = curFieldName + ".getFilter()";
				itemBook.insert(false);
				itemBook.setValue("DISPLAYNAME", displayName);
				itemBook.setValue("NAME", displayValue);
				itemBook.setValue("SOURCE", source);
				if (source.equals(targetSource))
				{
					displayedValue = displayValue;
				}
			}
			else if (paramClassList.get(0) == SortDefinition.class)
			{
				final String displayName = "<html><span style=\"white-space: nowrap;\"><span style=\"color:gray;\">" + designer.translate("Sort: ") + "</span>" + 
						curFieldName + "</span></html>";
				final String displayValue = "[" + curFieldName + ".getSort()]";
				final String source = curFieldName + ".getSort()";
				itemBook.insert(false);
				itemBook.setValue("DISPLAYNAME", displayName);
				itemBook.setValue("NAME", displayValue);
				itemBook.setValue("SOURCE", source);
				if (source.equals(targetSource))
				{
					displayedValue = displayValue;
				}
			}
		}
		String[] fieldNames = javaSource.getFieldNames();
		for (String fName : fieldNames)
		{
			Object fieldValue = javaSource.getFieldValue(fName);
			// Search entries come from FilterEditor fields whose SEARCH column type is assignable
			// to the main class only, not the whole class list.
			if (fieldValue instanceof FilterEditor)
			{
				final IEditor ufe = ((FilterEditor)fieldValue).getUIResource();
				final ColumnDefinition colDef = ufe.getDataRow().getRowDefinition().getColumnDefinition("SEARCH");
				if (paramClassList.get(0).isAssignableFrom(colDef.getDataType().getTypeClass()))
				{
					final String rosterName = designer.getDisplayLabelForObject(((FilterEditor)fieldValue).getDataRow());
					final String searchDisplayColumnName = ((FilterEditor)fieldValue).getColumnName();
					final String displayName = "<html><span style=\"white-space: nowrap;\"><span style=\"color:gray;\">" + designer.translate("Search: ") + "</span>" + 
							fName + " <span style=\"color:gray;\">(" + rosterName + "." + (searchDisplayColumnName != null ? searchDisplayColumnName : "*") + 
							")</span></span></html>";
					final String displayValue = "[" + fName + ".getValue()" + "]";
					final String source = sourcePrefix + fName + ".getValue()";
					itemBook.insert(false);
					itemBook.setValue("DISPLAYNAME", displayName);
					itemBook.setValue("NAME", displayValue);
					itemBook.setValue("SOURCE", source);
					if (source.equals(targetSource))
					{
						displayedValue = displayValue;
					}
				}
			}
		}
		/*
		 * Calculators
		 */
		for (int i = 0; i < fieldNames.length; i++)
		{
			final Object currentField = javaSource.getFieldValue(fieldNames[i]);
			// Calculated fields are offered only when BigDecimal fits a parameter class. Their
			// source has no cast prefix and is never matched against the saved source.
			if (currentField instanceof CalculatedField && isAssignableFrom(paramClassList, BigDecimal.class))
			{
				final CalculatedField calcField = (CalculatedField)currentField;
				final IDataRow calcRow = calcField.getDataRow();
				final String calcColumn = calcField.getColumnName();
				String displayName = "";
				// The detail suffix needs both a bound row and a column. The formula label is
				// escaped because it is embedded in HTML.
				if (calcRow != null && calcColumn != null)
				{
					final String rosterDisplayName = designer.getDisplayLabelForObject(calcRow);
					final RowDefinition rd = (RowDefinition)calcRow.getRowDefinition();
					final String calcColumnLabel = UIDesigner.getColumnLabel(rd.getColumnDefinition(calcColumn));
					displayName += " <span style=\"color:gray;\">" + "(" + rosterDisplayName + "." + calcColumnLabel + ", " + HttpUtil.escapeHtml(designer.translate(FormulaParameter.getLabel(calcField.getFormula())))
							+ ")</span>";
				}
				displayName = "<html><span style=\"white-space: nowrap\"><span style=\"color:gray;\">" + designer.translate("Calculated: ") + "</span>" + 
						fieldNames[i] + displayName + "</span></html>";
				final String displayValue = fieldNames[i] + ".getValue()";
				itemBook.insert(false);
				itemBook.setValue("DISPLAYNAME", displayName);
				itemBook.setValue("NAME", "[" + displayValue + "]");
				itemBook.setValue("SOURCE", displayValue);
			}
		}
		/*
		 * Default values for primitives
		 */
		if (paramClassList.get(0) == Boolean.class)
		{
			final String[] presetBoolDisplay = new String[]{"TRUE" , "FALSE" };
			final String[] presetBoolModel = new String[]{"Boolean.TRUE", "Boolean.FALSE"};
			for (int i = 0; i < presetBoolDisplay.length; i++)
			{
				final String curVal = presetBoolModel[i];
				final String displayValue = "[" + curVal + "]";
				final String displayName = "<html><span style=\"white-space: nowrap;\"><span style=\"color:gray;\">" + designer.translate("Value: ") + "</span>" + 
						presetBoolDisplay[i] + "</span></html>";
				itemBook.insert(false);
				itemBook.setValue("DISPLAYNAME", displayName);
				itemBook.setValue("NAME", displayValue);
				itemBook.setValue("SOURCE", curVal);
				if (curVal.equals(targetSource))
				{
					displayedValue = displayValue;
				}
			}
		}
		else if (Number.class.isAssignableFrom(paramClassList.get(0)))
		{
			// For example, main class Integer gives the sources Integer.valueOf(0) and
			// Integer.valueOf(1), labelled [Integer.valueOf(0)] and [Integer.valueOf(1)].
			final String mainParamClassName = paramClassList.get(0).getSimpleName();
			final String[] presetNumDisplay = new String[]{"0" , "1" };
			final String[] presetNumModel = new String[]{mainParamClassName + ".valueOf(0)", mainParamClassName + ".valueOf(1)"};
			for (int i = 0; i < presetNumDisplay.length; i++)
			{
				final String curVal = presetNumModel[i];
				final String displayValue = "[" + curVal + "]";
				final String displayName = "<html><span style=\"white-space: nowrap;\"><span style=\"color:gray;\">" + designer.translate("Value: ") + "</span>" + presetNumDisplay[i] + "</span></html>";
				itemBook.insert(false);
				itemBook.setValue("DISPLAYNAME", displayName);
				itemBook.setValue("NAME", displayValue);
				itemBook.setValue("SOURCE", curVal);
				if (curVal.equals(targetSource))
				{
					displayedValue = displayValue;
				}
			}
		}
		/*
		 * Manual or wrong source.
		 */
		if (targetSource != null && displayedValue == null)
		{
			// A saved null, with or without the prefix, is shown as an empty label.
			if ("null".equals(targetSource) || (sourcePrefix + "null").equals(targetSource))
			{
				displayedValue = null;
			}
			else if (stringLiteralPattern.matcher(targetSource).find())
			{
				// Strips the quotes, then turns doubled backslashes into one and escaped quotes
				// into plain quotes. For example, "a\"b" shows as a"b.
				displayedValue = targetSource.substring(1, targetSource.length() - 1).replace("\\\\", "\\").replace("\\\"", "\"");
			}
			else if (Number.class.isAssignableFrom(paramClassList.get(0)))
			{
				// Numeric text is shown unchanged, so a typed 42 round-trips as 42.
				displayedValue = targetSource;
			}
			else
			{
				// Any other expression is shown in brackets, like the list entries that stand for
				// code.
				displayedValue = "[" + targetSource + "]";
			}
		}
		
		// Commits the last inserted row so the book is complete before it serves as link source.
		itemBook.saveSelectedRow();
		// This write happens before the editor is attached, when its listener is not yet
		// registered, so it does not rewrite the source.
		pDataRow.setValue("PARAMLABEL_" + pParameterIndex, displayedValue);
		for (final Class<?> curParamClass : paramClassList)
		{
			// Every parameter class name is passed to mergeImports for this row, not just the main
			// one.
			mergeImports(pDataRow, curParamClass.getName());
		}
		
		// useLinkedEditor doubles as overwriteExisting: with the drop-down, an existing source is
		// kept; without it, every label edit rewrites the source.
		final UIEditor notifyComp = new ValueParameter.NotificationEditor(mainParamClass, useLinkedEditor);
		notifyComp.setDataRow(pDataRow);
		notifyComp.setColumnName("PARAMLABEL_" + pParameterIndex);
		if (useLinkedEditor)
		{
			final UILinkedCellEditor linkEditor = new UILinkedCellEditor();
			// Validation is turned off so that text matching no list entry can still be entered as
			// a manual value.
			linkEditor.setValidationEnabled(false);
			linkEditor.setLinkReference(new ReferenceDefinition(
					new String[]{"PARAMLABEL_" + pParameterIndex, "PARAMSOURCE_" + pParameterIndex},
					itemBook,
					new String[]{"NAME", "SOURCE"}));
			notifyComp.setCellEditor(linkEditor);

		}
		return notifyComp;
	}

	/**
	 * The {@link NotificationEditor} is the editor of the {@link ValueParameter}. It listens to
	 * changes of its column and sets the corresponding PARAMSOURCE_ column to the source of the new value.
	 *
	 */
	public static class NotificationEditor extends UIEditor implements IDataRowListener
	{
		/**
		 * The {@link #valueClass} stores the class of the values that can be stored in the parameter field.
		 */
		private Class<?> valueClass;
	
		/**
		 * The {@link #overwriteExisting} flag; if <code>false</code>, every change rewrites the source column,
		 * otherwise only an empty source column is set.
		 */
		private boolean overwriteExisting;
	
		/**
		 * Constructs the {@link NotificationEditor} without a value class; an empty label
		 * sets the source to <code>null</code>.
		 */
		public NotificationEditor()
		{
			// Without a value class, an empty label becomes the source "null".
			this(null);
		}
	
		/**
		 * Constructs the {@link NotificationEditor} with a valueClass.
		 * @param pValueClass	The value class of the target value column
		 */
		public NotificationEditor(Class<?> pValueClass)
		{
			this(pValueClass, true);
		}
	
		/**
		 * Constructs the {@link NotificationEditor} with a valueClass.
		 * @param pValueClass			The value class of the target value column
		 * @param pOverwriteExisting	<code>false</code> to rewrite the source column on every change
		 */
		public NotificationEditor(Class<?> pValueClass, boolean pOverwriteExisting)
		{
			super();
			valueClass = pValueClass;
			overwriteExisting = pOverwriteExisting;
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
				getDataRow().eventValuesChanged(getColumnName()).addListener(this);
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
				getDataRow().eventValuesChanged(getColumnName()).removeListener(this);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void valuesChanged(DataRowEvent pEvent) throws ModelException
		{
			final IDataRow dataRow = getDataRow();
			final String sourceColumn = getColumnName().replace("PARAMLABEL_", "PARAMSOURCE_");
			// The source is rewritten when it is empty or when overwriteExisting is false. With
			// the linked editor the drop-down has usually filled it already, so a label change
			// leaves it alone.
			boolean overwriteSource = dataRow.getValue(sourceColumn) == null || !overwriteExisting;
			if (overwriteSource)
			{
				final String currentValue = dataRow.getValueAsString(getColumnName());
				// An empty label becomes an empty string literal for String, "null" without a
				// class, and otherwise the cast prefix followed by null.
				if (currentValue == null)
				{
					if (valueClass == null)
					{
						dataRow.setValue(sourceColumn, "null");
					}
					else if (String.class.equals(valueClass))
					{
						dataRow.setValue(sourceColumn, "\"\"");
					}
					else
					{
						dataRow.setValue(sourceColumn, AbstractParameter.getCastForParamClass(valueClass) + "null");
					}
				}
				else
				{
					// Integer values are stored as an Integer object rather than source text.
					// Unparsable input such as "abc" clears both the source and the label.
					if (valueClass == Integer.class)
					{
						try
						{
							dataRow.setValue(sourceColumn, Integer.valueOf(currentValue));
						}
						catch (final Exception e)
						{
							dataRow.setValue(sourceColumn, null);
							dataRow.setValue(getColumnName(), null);
						}

					}
					else
					{
						// Every other value class gets source text built by getSourceFromScript
						// from the label text.
						dataRow.setValue(sourceColumn, AbstractParameter.getSourceFromScript(currentValue, valueClass));
					}
				}
			}
		}
	}

}
