/*
 * Edits a value as text in a single-line field: the row value is formatted for display, the typed
 * text is parsed back with the subclass's Format, and Enter completes the edit. Every document
 * change reports a user change, while the fill done by notifyRepaint stays out of that through the
 * updating flag. Subclasses supply getFormat and may convert the parsed object in toRowValue.
 */
package com.obnodor.rad.ui.swing.impl.celleditor;

import java.text.Format;
import java.text.ParsePosition;

import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.obnodor.rad.ui.swing.impl.SwingUtil;
import com.obnodor.rad.ui.swing.impl.component.SwingTextField;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.IAlignmentConstants;

/**
 * A cell editor handler that edits a value as text in a format (numbers, dates).
 */
public abstract class FormattedTextHandler extends AbstractCellEditorHandler<JTextField>
{
	/**
	 * Creates the handler.
	 *
	 * @param pEditor the editor
	 * @param pListener the listener
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 * @param pDefaultAlignment the Swing alignment when the editor has none
	 */
	protected FormattedTextHandler(AbstractSwingCellEditor pEditor, ICellEditorListener pListener, IDataRow pDataRow, String pColumnName,
								   int pDefaultAlignment)
	{
		super(pEditor, pListener, pDataRow, pColumnName);

		JTextField field = new JTextField();
		field.setColumns(SwingTextField.DEFAULT_COLUMNS);

		// ALIGN_DEFAULT keeps the caller's default, for example SwingConstants.LEFT for dates; any
		// other editor alignment goes through the UI-to-Swing conversion.
		field.setHorizontalAlignment(pEditor.getHorizontalAlignment() == IAlignmentConstants.ALIGN_DEFAULT ? pDefaultAlignment
																										   : SwingUtil.toSwingHorizontal(pEditor.getHorizontalAlignment()));

		field.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent pEvent)
			{
				changed();
			}

			public void removeUpdate(DocumentEvent pEvent)
			{
				changed();
			}

			public void changedUpdate(DocumentEvent pEvent)
			{
				changed();
			}
		});

		// Enter completes only after the text was changed, so Enter in an untouched field does
		// nothing here.
		field.addActionListener(pEvent ->
		{
			if (editing)
			{
				complete(ICellEditorListener.ENTER_KEY);
			}
		});

		// install runs notifyRepaint, and through it getFormat, while this constructor is still
		// running, so a subclass's getFormat must not rely on fields the subclass sets in its own
		// constructor.
		install(field, field);
	}

	/**
	 * Gets the format.
	 *
	 * @return the format
	 */
	protected abstract Format getFormat();

	/**
	 * Converts a parsed value to the value stored in the row.
	 *
	 * @param pParsed the parsed value
	 * @return the value for the row
	 */
	protected Object toRowValue(Object pParsed)
	{
		return pParsed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object getComponentValue() throws ModelException
	{
		String text = component.getText().trim();

		if (text.length() == 0)
		{
			return null;
		}

		ParsePosition pos = new ParsePosition(0);

		// Parsing starts at index 0 and must use up the whole trimmed text: for "12x" under a
		// number format parsing stops at index 2 of 3, so the text is rejected instead of being
		// read as 12.
		Object value = getFormat().parseObject(text, pos);

		if (value == null || pos.getIndex() != text.length())
		{
			throw new ModelException("'" + text + "' is not a valid value for " + columnName);
		}

		return toRowValue(value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setComponentValue(Object pValue)
	{
		String text;

		try
		{
			// A value the format cannot handle, such as a String under a date format, makes format
			// throw IllegalArgumentException and is then shown through String.valueOf.
			text = pValue == null ? "" : getFormat().format(pValue);
		}
		catch (IllegalArgumentException iae)
		{
			text = String.valueOf(pValue);
		}

		component.setText(text);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setComponentEditable(boolean pEditable)
	{
		// The field stays enabled and only becomes non-editable, so a read-only value can still be
		// selected and copied.
		component.setEditable(pEditable);
	}

	/**
	 * Gets the default right alignment for numbers.
	 *
	 * @return {@link SwingConstants#RIGHT}
	 */
	static int right()
	{
		return SwingConstants.RIGHT;
	}
}
