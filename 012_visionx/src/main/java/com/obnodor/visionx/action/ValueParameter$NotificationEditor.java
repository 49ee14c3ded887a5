package com.obnodor.visionx.action;

import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataRowListener;

/**
 * The {@link ValueParameter$NotificationEditor} is the editor of the {@link ValueParameter}. It listens to
 * changes of its column and sets the corresponding PARAMSOURCE_ column to the source of the new value.
 *
 */
public class ValueParameter$NotificationEditor extends UIEditor implements IDataRowListener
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
	 * Constructs the {@link ValueParameter$NotificationEditor} with a valueClass.
	 * @param pValueClass	The value class of the target value column
	 */
	public ValueParameter$NotificationEditor(Class<?> pValueClass)
	{
		// This constructor keeps an existing source and only fills an empty one.
		this(pValueClass, true);
	}
	
	/**
	 * Constructs the {@link ValueParameter$NotificationEditor} with a valueClass.
	 * @param pValueClass			The value class of the target value column
	 * @param pOverwriteExisting	<code>false</code> to rewrite the source column on every change
	 */
	public ValueParameter$NotificationEditor(Class<?> pValueClass, boolean pOverwriteExisting)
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
			// The listener is on the editor's own label column and is attached only while the
			// editor is displayed.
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
		// With overwriteExisting true, a non-empty source column is never touched.
		boolean overwriteSource = dataRow.getValue(sourceColumn) == null || !overwriteExisting;
		if (overwriteSource)
		{
			final String currentValue = dataRow.getValueAsString(getColumnName());
			if (currentValue == null)
			{
				// An empty label becomes source code: null without a class, an empty string
				// literal for String, otherwise the cast followed by null.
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
				if (valueClass == Integer.class)
				{
					try
					{
						// Integer sources are stored as an Integer object rather than as script
						// text.
						dataRow.setValue(sourceColumn, Integer.valueOf(currentValue));
					}
					catch (final Exception e)
					{
						// A label that does not parse as an Integer clears both the source and the
						// label.
						dataRow.setValue(sourceColumn, null);
						dataRow.setValue(getColumnName(), null);
					}

				}
				else
				{
					// For all other classes the label text is converted to source with the value
					// class.
					dataRow.setValue(sourceColumn, AbstractParameter.getSourceFromScript(currentValue, valueClass));
				}
			}
		}
	}
}
