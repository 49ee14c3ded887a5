/*
 * Edits a cell as text, in a text field, a text area or a password field chosen by the content
 * type when the field is created. The column's data type converts values to text and back, and
 * empty text stores null.
 */
package com.obnodor.rad.ui.vaadin.impl.celleditor;

import com.vaadin.data.HasValue;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.ui.celleditor.ITextCellEditor;

/**
 * The Vaadin implementation of {@link ITextCellEditor}: a text field, a text area for multi line text
 * ({@link #TEXT_PLAIN_MULTILINE}) or a password field ({@link #TEXT_PLAIN_PASSWORD}). The text is converted with the data type of the column.
 */
public class VaadinTextCellEditor extends AbstractVaadinCellEditor<String> implements ITextCellEditor
{
	/** the content type. */
	private String contentType = TEXT_PLAIN_SINGLELINE;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HasValue<String> createField()
	{
		// The wrapped multi-line type also gets a text area. Any unknown or null content type
		// falls through to a plain text field.
		if (TEXT_PLAIN_MULTILINE.equals(contentType) || TEXT_PLAIN_WRAPPEDMULTILINE.equals(contentType))
		{
			return new TextArea();
		}

		else if (TEXT_PLAIN_PASSWORD.equals(contentType))
		{
			return new com.vaadin.ui.PasswordField();
		}

		return new TextField();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String toFieldValue(IDataType pDataType, Object pValue)
	{
		return pValue == null ? null : pDataType.convertToString(pValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object toRowValue(IDataType pDataType, String pValue) throws ModelException
	{
		// Only the empty string becomes null. Whitespace is kept and passed to the data type,
		// unlike the number editor, which trims.
		return pValue == null || pValue.length() == 0 ? null : pDataType.convertAndCheckToTypeClass(pValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getContentType()
	{
		return contentType;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setContentType(String pContentType)
	{
		contentType = pContentType;
	}

}	// VaadinTextCellEditor
