/*
 * Edits text cells with one of two handlers chosen by content type: HTML gets a JVxHtmlEditor, and
 * anything else gets a text field, password field or text area. Both handlers report every
 * document change through changed() and register their components with install, passing the outer
 * component and the one that holds the text. The content type is read when a handler is created,
 * so changing it later does not alter existing handlers.
 */
package com.obnodor.rad.ui.swing.impl.celleditor;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import com.obnodor.rad.ui.swing.ext.JVxHtmlEditor;
import com.obnodor.rad.ui.swing.ext.JVxScrollPane;
import com.obnodor.rad.ui.swing.impl.SwingUtil;
import com.obnodor.rad.ui.swing.impl.component.SwingTextField;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.celleditor.ITextCellEditor;

/**
 * The Swing implementation of {@link ITextCellEditor}: a text field, a password field, a text area in a
 * {@link JVxScrollPane} (multi line) or a {@link JVxHtmlEditor} (HTML), by content type.
 */
public class SwingTextCellEditor extends AbstractSwingCellEditor implements ITextCellEditor
{
	/** the content type. */
	private String contentType = TEXT_PLAIN_SINGLELINE;

	/**
	 * Creates a single line text editor.
	 */
	public SwingTextCellEditor()
	{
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
		// Null resets the type to single line, so getContentType never returns null and the
		// handlers' equals checks always have a type to compare.
		contentType = pContentType == null ? TEXT_PLAIN_SINGLELINE : pContentType;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName)
	{
		// Any type other than HTML, including unknown ones, falls through to the plain text
		// handler, which treats unknown types as single line.
		if (TEXT_HTML.equals(contentType))
		{
			return new HtmlHandler(this, pCellEditorListener, pDataRow, pColumnName);
		}

		return new TextHandler(this, pCellEditorListener, pDataRow, pColumnName);
	}

	/**
	 * Converts a value to the shown text.
	 *
	 * @param pValue the value
	 * @return the text, empty for <code>null</code>
	 */
	static String toText(Object pValue)
	{
		// Null becomes an empty string rather than the text "null" that String.valueOf would give.
		return pValue == null ? "" : String.valueOf(pValue);
	}

	/**
	 * The handler for plain text.
	 */
	private static final class TextHandler extends AbstractCellEditorHandler<JComponent>
	{
		/** the text component. */
		private final JTextComponent text;

		/**
		 * Creates the handler.
		 *
		 * @param pEditor the editor
		 * @param pListener the listener
		 * @param pDataRow the data row
		 * @param pColumnName the column name
		 */
		private TextHandler(SwingTextCellEditor pEditor, ICellEditorListener pListener, IDataRow pDataRow, String pColumnName)
		{
			super(pEditor, pListener, pDataRow, pColumnName);

			String type = pEditor.getContentType();

			JComponent comp;

			// Both multi line types use a text area; only the wrapped one turns on line wrap, and
			// word wrapping follows that setting.
			if (TEXT_PLAIN_MULTILINE.equals(type) || TEXT_PLAIN_WRAPPEDMULTILINE.equals(type))
			{
				JTextArea area = new JTextArea();
				area.setLineWrap(TEXT_PLAIN_WRAPPEDMULTILINE.equals(type));
				area.setWrapStyleWord(area.getLineWrap());

				text = area;
				// a table gives the focus and the key that starts an edit to its editor component: the text area takes them
				comp = new JVxScrollPane(area)
				{
					@Override
					public void requestFocus()
					{
						area.requestFocus();
					}

					@Override
					protected boolean processKeyBinding(KeyStroke pKeyStroke, KeyEvent pEvent, int pCondition, boolean pPressed)
					{
						// Only key strokes bound in the area's own focused input map are handed to
						// the area's actions, with the area as source; all other strokes, and all
						// other conditions, go through the scroll pane's normal bindings.
						Object binding = pCondition == WHEN_FOCUSED ? area.getInputMap().get(pKeyStroke) : null;

						return binding != null ? SwingUtilities.notifyAction(area.getActionMap().get(binding), pKeyStroke, pEvent, area, pEvent.getModifiers())
						                       : super.processKeyBinding(pKeyStroke, pEvent, pCondition, pPressed);
					}
				};
			}
			else
			{
				// Single line and password types, and any unknown type, get a field sized to the
				// default column count of SwingTextField.
				JTextField field = TEXT_PLAIN_PASSWORD.equals(type) ? new JPasswordField() : new JTextField();
				field.setColumns(SwingTextField.DEFAULT_COLUMNS);

				// ALIGN_DEFAULT leaves the field's look and feel alignment unchanged.
				if (pEditor.getHorizontalAlignment() != ALIGN_DEFAULT)
				{
					field.setHorizontalAlignment(SwingUtil.toSwingHorizontal(pEditor.getHorizontalAlignment()));
				}

				field.addActionListener(pEvent ->
				{
					// Enter completes the edit only while an edit is running; otherwise the action
					// event is ignored.
					if (editing)
					{
						complete(ICellEditorListener.ENTER_KEY);
					}
				});

				text = field;
				comp = field;
			}

			// Every insert, remove or attribute change is reported, so each typed character
			// triggers changed().
			text.getDocument().addDocumentListener(new DocumentListener()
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

			install(comp, text);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Object getComponentValue()
		{
			String value = text.getText();

			// An empty field yields null, so clearing the text stores null instead of an empty
			// string.
			return value == null || value.length() == 0 ? null : value;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void setComponentValue(Object pValue) throws ModelException
		{
			// The text comes from the data row's string form of the column, not from pValue;
			// pValue only decides between that text and an empty field. The caret moves to the
			// start so that long text shows its beginning.
			text.setText(pValue == null ? "" : dataRow.getValueAsString(columnName));
			text.setCaretPosition(0);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void setComponentEditable(boolean pEditable)
		{
			text.setEditable(pEditable);
		}
	}

	/**
	 * The handler for HTML text.
	 */
	private static final class HtmlHandler extends AbstractCellEditorHandler<JVxHtmlEditor>
	{
		/**
		 * Creates the handler.
		 *
		 * @param pEditor the editor
		 * @param pListener the listener
		 * @param pDataRow the data row
		 * @param pColumnName the column name
		 */
		private HtmlHandler(SwingTextCellEditor pEditor, ICellEditorListener pListener, IDataRow pDataRow, String pColumnName)
		{
			super(pEditor, pListener, pDataRow, pColumnName);

			JVxHtmlEditor html = new JVxHtmlEditor();

			html.getEditorPane().getDocument().addDocumentListener(new DocumentListener()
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

			install(html, html.getEditorPane());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Object getComponentValue()
		{
			// Unlike the plain handler, the HTML text is returned as the editor gives it and is
			// never turned into null.
			return component.getText();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void setComponentValue(Object pValue)
		{
			component.setText(toText(pValue));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void setComponentEditable(boolean pEditable)
		{
			component.setEditable(pEditable);
		}
	}
}
