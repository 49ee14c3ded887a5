/*
 * Edits a text column as a list of tags, keeping no copy of the tags outside the column value.
 * getTags splits the value on each call, and adding or removing a tag builds a new list that
 * setTags writes back as one joined string. setDataRow registers this editor as a control of the
 * row. rebuild recreates one remove button per tag and places the input field as inputPosition
 * requires; after a value change it runs through notifyRepaint. The known tags come from the
 * linked or choice cell editor of the column's data type and decide the spelling of added tags and
 * whether new ones are accepted.
 */
package com.obnodor.apps.components;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.component.IPlaceholder;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIKeyEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>TagEditor</code> edits a text column as list of tags, separated by <code>;</code>. Every
 * tag is shown as button that removes it; new tags are typed into the input field. The values of
 * the column's linked or choice cell editor are the known tags.
 */
public class TagEditor extends UIComponent<IPanel> implements IEditorControl, IPlaceholder
{
	/** The separator of the tags in the column value. */
	public static final String SEPARATOR = ";";

	/** The key code of the enter key. */
	private static final int KEY_ENTER = 10;

	/**
	 * The position of the input field.
	 */
	public enum InputPosition
	{
		/** Above the tags. */
		Top,
		/** Below the tags. */
		Bottom,
		/** Before the first tag, in the flow of the tags. */
		FloatLeft,
		/** After the last tag, in the flow of the tags. */
		FloatRight
	}

	/** The data row. */
	private transient IDataRow dataRow;

	/** The column. */
	private String columnName;

	/** The panel. */
	private transient UIPanel panMain;

	/** The panel with the tags. */
	private transient UIPanel panTags;

	/** The input field. */
	private transient UITextField<?> tfInput = new UITextField();

	/** The position of the input field. */
	private InputPosition inputPosition = InputPosition.FloatRight;

	/** Whether tags that are not known can be added. */
	private boolean addingNewTagEnabled = true;

	/** Whether duplicate and malformed tags are rejected. */
	private boolean tagValidationEnabled = true;

	/**
	 * Creates a new instance of <code>TagEditor</code>.
	 */
	public TagEditor()
	{
		super(new UIPanel());

		panMain = (UIPanel)uiResource;
		panMain.setLayout(new UIBorderLayout());

		UIFlowLayout flTags = new UIFlowLayout();
		// Auto wrap lets the tag buttons and a floating input field continue on new lines instead
		// of widening the panel.
		flTags.setAutoWrap(true);
		flTags.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
		flTags.setMargins(0, 0, 0, 0);

		panTags = new UIPanel(flTags);

		// Key presses are routed by method name to doInputKeyPressed, which must stay public.
		tfInput.eventKeyPressed().addListener(this, "doInputKeyPressed");

		panMain.add(panTags, UIBorderLayout.CENTER);

		setUIComponent(panMain);

		// No row or column is set yet, so this first rebuild shows only the input field.
		rebuild();
	}

	/**
	 * Gets the tags of the current value.
	 *
	 * @return the tags
	 */
	public List<String> getTags()
	{
		List<String> tags = new ArrayList<String>();

		try
		{
			// Without a row or column the value is treated as empty, so callers always get a list,
			// never null.
			String sValue = dataRow == null || columnName == null ? null : dataRow.getValueAsString(columnName);

			if (sValue != null)
			{
				// Parts are trimmed and empty ones dropped: " a;;b ;" gives [a, b].
				for (String sTag : sValue.split(SEPARATOR))
				{
					if (sTag.trim().length() > 0)
					{
						tags.add(sTag.trim());
					}
				}
			}
		}
		catch (ModelException me)
		{
			// A model error is only logged, and the tags read so far are returned.
			debug(me);
		}

		return tags;
	}

	/**
	 * Stores the tags in the column.
	 *
	 * @param pTags the tags
	 * @throws ModelException if the value can't be set
	 */
	private void setTags(List<String> pTags) throws ModelException
	{
		// An empty list is stored as null, not an empty string; [a, b] is stored as "a;b".
		dataRow.setValue(columnName, pTags.isEmpty() ? null : String.join(SEPARATOR, pTags));
	}

	/**
	 * Gets the known tags: the values of the linked cell editor or of the choice cell editor.
	 *
	 * @return the known tags, or <code>null</code> if the column has none
	 * @throws ModelException if the values can't be read
	 */
	public List<String> getKnownTags() throws ModelException
	{
		if (dataRow == null || columnName == null)
		{
			return null;
		}

		// The known tags come from the cell editor of the column's data type, not from any editor
		// this component shows.
		ColumnDefinition coldef = dataRow.getRowDefinition().getColumnDefinition(columnName);
		ICellEditor editor = coldef.getDataType().getCellEditor();

		List<String> known = new ArrayList<String>();

		if (editor instanceof ILinkedCellEditor && ((ILinkedCellEditor)editor).getLinkReference() != null)
		{
			ReferenceDefinition ref = ((ILinkedCellEditor)editor).getLinkReference();
			IDataBook book = ref.getReferencedDataBook();
			String sReferenced = ref.getReferencedColumnName(columnName);

			// All rows are fetched first so the row count covers the whole referenced book, not
			// just the rows loaded so far.
			book.fetchAll();

			for (int i = 0, cnt = book.getRowCount(); i < cnt; i++)
			{
				String sTag = book.getDataRow(i).getValueAsString(sReferenced);

				// Null values and repeats are skipped, so each known tag appears once, in book
				// order.
				if (sTag != null && !known.contains(sTag))
				{
					known.add(sTag);
				}
			}

			return known;
		}
		else if (editor instanceof IChoiceCellEditor && ((IChoiceCellEditor)editor).getAllowedValues() != null)
		{
			for (Object value : ((IChoiceCellEditor)editor).getAllowedValues())
			{
				if (value != null)
				{
					known.add(value.toString());
				}
			}

			return known;
		}

		// null means the column has no list of known tags, which differs from an empty list:
		// doAddTag then finds no match and adds the tag only if new tags are allowed.
		return null;
	}

	/**
	 * Adds the typed tag. An unknown tag is only added if adding new tags is enabled; a known tag
	 * gets the spelling of the known tag.
	 *
	 * @throws ModelException if the value can't be set
	 */
	public void doAddTag() throws ModelException
	{
		String sTag = tfInput.getText() == null ? "" : tfInput.getText().trim();

		// Empty input or a missing row or column does nothing, and the typed text stays in the
		// field.
		if (sTag.length() == 0 || dataRow == null || columnName == null)
		{
			return;
		}

		List<String> known = getKnownTags();
		String sKnown = null;

		if (known != null)
		{
			for (String sKnownTag : known)
			{
				// The match ignores case and the loop does not stop, so the last matching known
				// tag wins; typing "java" with known "Java" stores "Java".
				if (sKnownTag.equalsIgnoreCase(sTag))
				{
					sKnown = sKnownTag;
				}
			}
		}

		// If the column has no known tags and adding new ones is disabled, every typed tag is
		// rejected here.
		if (sKnown == null && !addingNewTagEnabled)
		{
			throw new ModelException("The tag '" + sTag + "' is not allowed!");
		}

		if (sKnown != null)
		{
			sTag = sKnown;
		}

		List<String> tags = getTags();

		// The duplicate check is exact and uses the spelling after the known-tag match; a tag
		// containing the separator is rejected because it would read back as two tags.
		if (tagValidationEnabled && (tags.contains(sTag) || sTag.contains(SEPARATOR)))
		{
			throw new ModelException("The tag '" + sTag + "' is invalid or already added!");
		}

		// The field is cleared only after the value was written; any exception above leaves the
		// text so it can be corrected.
		tags.add(sTag);
		setTags(tags);

		tfInput.setText(null);
	}

	/**
	 * Adds the typed tag when enter is pressed.
	 *
	 * @param pEvent the key event
	 * @throws ModelException if the tag can't be added
	 */
	public void doInputKeyPressed(UIKeyEvent pEvent) throws ModelException
	{
		if (pEvent.getKeyCode() == KEY_ENTER)
		{
			doAddTag();
		}
	}

	/**
	 * Removes the tag of the clicked tag button.
	 *
	 * @param pEvent the action event with the tag as action command
	 * @throws ModelException if the value can't be set
	 */
	public void doRemoveTag(UIActionEvent pEvent) throws ModelException
	{
		List<String> tags = getTags();

		// The action command holds the bare tag, while the button text carries an extra " ×"
		// suffix; only the first equal tag is removed, and nothing is written if none matches.
		if (tags.remove(pEvent.getActionCommand()))
		{
			setTags(tags);
		}
	}

	/**
	 * Shows the tag buttons and the input field.
	 */
	private void rebuild()
	{
		panTags.removeAll();

		// The field may still sit in the north or south area from an earlier position, so it is
		// taken out there first and never appears twice.
		if (panMain.indexOf(tfInput) >= 0)
		{
			panMain.remove(tfInput);
		}

		if (inputPosition == InputPosition.FloatLeft)
		{
			panTags.add(tfInput);
		}

		for (String sTag : getTags())
		{
			UIButton button = new UIButton(sTag + " \u00D7");
			button.setActionCommand(sTag);
			button.setToolTipText("Remove");
			// A button takes the enabled state current at rebuild time, so it changes only with
			// the next rebuild.
			button.setEnabled(isEnabled());
			button.eventAction().addListener(this, "doRemoveTag");

			panTags.add(button);
		}

		switch (inputPosition)
		{
			case Top:
				panMain.add(tfInput, UIBorderLayout.NORTH);
				break;
			case Bottom:
				panMain.add(tfInput, UIBorderLayout.SOUTH);
				break;
			case FloatRight:
				panTags.add(tfInput);
				break;
			// FloatLeft was already placed before the tags, so nothing remains to do for it here.
			default:
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		try
		{
			// Any exception from rebuilding is passed to ExceptionHandler instead of going back to
			// the data row that asked for the repaint.
			rebuild();
		}
		catch (Exception e)
		{
			ExceptionHandler.raise(e);
		}
	}

	/**
	 * Adds the typed tag.
	 *
	 * @throws ModelException if the tag can't be added
	 */
	public void saveEditing() throws ModelException
	{
		// Pending text in the field is committed as a tag, with the same checks as pressing enter.
		doAddTag();
	}

	/**
	 * Clears the typed tag.
	 */
	public void cancelEditing()
	{
		tfInput.setText(null);
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getDataRow()
	{
		return dataRow;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataRow(IDataRow pDataRow)
	{
		// The old row is detached first so it stops sending repaints to this editor.
		if (dataRow != null)
		{
			dataRow.removeControl(this);
		}

		dataRow = pDataRow;

		if (dataRow != null)
		{
			dataRow.addControl(this);
		}

		rebuild();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName()
	{
		return columnName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumnName(String pColumnName)
	{
		columnName = pColumnName;

		rebuild();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPlaceholder()
	{
		return tfInput.getPlaceholder();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPlaceholder(String pPlaceholder)
	{
		tfInput.setPlaceholder(pPlaceholder);
	}

	/**
	 * Sets the position of the input field.
	 *
	 * @param pPosition the position
	 */
	public void setInputPosition(InputPosition pPosition)
	{
		// null falls back to FloatRight, the initial position.
		inputPosition = pPosition == null ? InputPosition.FloatRight : pPosition;

		rebuild();
	}

	/**
	 * Gets the position of the input field.
	 *
	 * @return the position
	 */
	public InputPosition getInputPosition()
	{
		return inputPosition;
	}

	/**
	 * Sets whether tags that are not known can be added.
	 *
	 * @param pEnabled <code>true</code> to allow new tags
	 */
	public void setAddingNewTagEnabled(boolean pEnabled)
	{
		// Only later additions are checked; tags already in the value stay.
		addingNewTagEnabled = pEnabled;
	}

	/**
	 * Gets whether tags that are not known can be added.
	 *
	 * @return <code>true</code> if new tags are allowed
	 */
	public boolean isAddingNewTagEnabled()
	{
		return addingNewTagEnabled;
	}

	/**
	 * Sets whether duplicate and malformed tags are rejected.
	 *
	 * @param pEnabled <code>true</code> to reject them
	 */
	public void setTagValidationEnabled(boolean pEnabled)
	{
		tagValidationEnabled = pEnabled;
	}

	/**
	 * Gets whether duplicate and malformed tags are rejected.
	 *
	 * @return <code>true</code> if they are rejected
	 */
	public boolean isTagValidationEnabled()
	{
		return tagValidationEnabled;
	}
}
