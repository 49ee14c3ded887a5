/*
 * Edits one column of a data row with a group of radio buttons, one per possible value. Setting
 * the data row or the column rebuilds the group through createButtons. That method fills three
 * parallel structures: buttons, values (index i holds the values button i writes) and valueColumns
 * (the columns those values go to). For a linked column the buttons come from the rows of the
 * referenced data book, and otherwise from the allowed values of a choice editor or of the column.
 * A click writes the matching values in doSelect. notifyRepaint, which the data row also calls
 * because the editor registers itself as a control, selects the button whose values equal the
 * row's current values.
 */
package com.obnodor.apps.components;

import java.util.ArrayList;
import java.util.List;

import com.obnodor.apps.components.event.RadioButtonGroupHandler;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.IResource;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.layout.IFlowLayout;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>RadioButtonGroupEditor</code> edits a column with one radio button per allowed value.
 * The values come from the choice cell editor or the allowed values of the column, or from the
 * rows of the linked data book.
 */
public class RadioButtonGroupEditor extends UIComponent<IPanel> implements IEditorControl
{
	/** The default gap between horizontal buttons. */
	private static final int DEFAULT_HORIZONTAL_GAP = 10;

	/** The default gap between vertical buttons. */
	private static final int DEFAULT_VERTICAL_GAP = 2;

	/** The data row. */
	private transient IDataRow dataRow;

	/** The column. */
	private String columnName;

	/** The panel with the buttons. */
	private transient UIPanel panMain;

	/** The layout. */
	private transient UIFlowLayout layout = new UIFlowLayout();

	/** The buttons. */
	private transient List<UIRadioButton> buttons = new ArrayList<UIRadioButton>();

	/** The values of the buttons. */
	private transient List<Object[]> values = new ArrayList<Object[]>();

	/** The columns set by a button: the column, or the link columns. */
	private transient String[] valueColumns;

	/** The event that is called after the buttons were created. */
	private transient RadioButtonGroupHandler eventRadioButtonsChanged;

	/** Whether the buttons are placed in a row. */
	private boolean horizontal = false;

	/** The gap, -1 for the default gap. */
	private int gap = -1;

	/** Whether the editor is enabled. */
	private boolean enabled = true;

	/**
	 * Creates a new instance of <code>RadioButtonGroupEditor</code>.
	 */
	public RadioButtonGroupEditor()
	{
		// The panel is handed to the superclass and then read back from uiResource, so panMain and
		// the component resource are the same object.
		super(new UIPanel());

		panMain = (UIPanel)uiResource;
		layout.setMargins(0, 0, 0, 0);
		layout.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
		layout.setComponentAlignment(UIFlowLayout.ALIGN_LEFT);
		panMain.setLayout(layout);

		// Applies the defaults: vertical orientation with a gap of 2.
		updateLayout();

		setUIComponent(panMain);
	}

	/**
	 * Sets orientation and gap of the layout.
	 */
	private void updateLayout()
	{
		// The orientation and both gaps are always set together, because the default gap depends
		// on the orientation.
		layout.setOrientation(horizontal ? IFlowLayout.HORIZONTAL : IFlowLayout.VERTICAL);

		layout.setHorizontalGap(getGap());
		layout.setVerticalGap(getGap());
	}

	/**
	 * Creates one radio button per allowed value.
	 */
	private void createButtons()
	{
		// All three parallel structures are cleared together so index i keeps pairing a button
		// with its values. valueColumns becomes null so that notifyRepaint reads no stale columns
		// while nothing is bound.
		panMain.removeAll();
		buttons.clear();
		values.clear();
		valueColumns = null;

		// Without both a row and a column the group stays empty, but the repaint and the event
		// below still run.
		if (dataRow != null && columnName != null)
		{
			try
			{
				ColumnDefinition coldef = dataRow.getRowDefinition().getColumnDefinition(columnName);
				ICellEditor editor = coldef.getDataType().getCellEditor();

				if (editor instanceof ILinkedCellEditor && ((ILinkedCellEditor)editor).getLinkReference() != null)
				{
					ReferenceDefinition ref = ((ILinkedCellEditor)editor).getLinkReference();
					IDataBook book = ref.getReferencedDataBook();

					String sDisplay = ((ILinkedCellEditor)editor).getDisplayReferencedColumnName();

					// With no display column on the linked editor, the button text falls back to
					// the referenced column that this column maps to.
					if (sDisplay == null)
					{
						sDisplay = ref.getReferencedColumnName(columnName);
					}

					// A click writes the local link columns. Each button's values are read from
					// the referenced columns in the same order, so that, for example, local
					// {CUST_ID, CUST_NAME} receive referenced {ID, NAME}.
					valueColumns = ref.getColumnNames();

					// All rows are fetched first, so the loop below gets a button for every row of
					// the referenced book.
					book.fetchAll();

					for (int i = 0, cnt = book.getRowCount(); i < cnt; i++)
					{
						IDataRow row = book.getDataRow(i);

						addButton(row.getValueAsString(sDisplay), row.getValues(ref.getReferencedColumnNames()));
					}
				}
				else
				{
					// an enum editor wraps a choice editor without being one
					Object choice = editor instanceof IResource ? ((IResource)editor).getResource() : editor;
					// A choice editor supplies both values and texts. Otherwise the column's own
					// allowed values are used, with no display texts.
					Object[] allowed = choice instanceof IChoiceCellEditor ? ((IChoiceCellEditor)choice).getAllowedValues() : coldef.getAllowedValues();
					String[] display = choice instanceof IChoiceCellEditor ? ((IChoiceCellEditor)choice).getDisplayValues() : null;

					// In this branch only the edited column itself is written.
					valueColumns = new String[] {columnName};

					if (allowed != null)
					{
						for (int i = 0; i < allowed.length; i++)
						{
							// The text is the display value at the same index if there is one,
							// otherwise the value's toString, and "" for null. For example,
							// allowed {"Y","N"} with display {"Yes"} gives the texts "Yes" and
							// "N".
							addButton(display != null && i < display.length ? display[i] : allowed[i] == null ? "" : allowed[i].toString(), new Object[] {allowed[i]});
						}
					}
				}
			}
			catch (ModelException me)
			{
				// The error is reported, and the method still continues to select and notify below
				// with whatever buttons were created.
				ExceptionHandler.raise(me);
			}
		}

		// After a rebuild, the button for the current value is selected right away.
		notifyRepaint();

		if (eventRadioButtonsChanged != null)
		{
			try
			{
				// Listeners run after the buttons exist, so they can change the new buttons.
				// Nothing is dispatched unless eventRadioButtonsChanged() was called at least
				// once.
				eventRadioButtonsChanged.dispatchEvent(this);
			}
			catch (ModelException me)
			{
				ExceptionHandler.raise(me);
			}
		}
	}

	/**
	 * Adds a radio button.
	 *
	 * @param pText the text
	 * @param pValues the values of the value columns
	 */
	private void addButton(String pText, Object[] pValues)
	{
		UIRadioButton button = new UIRadioButton(pText);
		// A new button takes the stored enabled state, so a disabled group stays disabled after a
		// rebuild.
		button.setEnabled(enabled);
		button.eventAction().addListener(this, "doSelect");

		buttons.add(button);
		values.add(pValues);

		panMain.add(button);
	}

	/**
	 * Sets the value of the clicked radio button.
	 *
	 * @param pEvent the action event
	 * @throws ModelException if the value can't be set
	 */
	public void doSelect(UIActionEvent pEvent) throws ModelException
	{
		for (int i = 0; i < buttons.size(); i++)
		{
			UIRadioButton button = buttons.get(i);

			// The event source is compared both with the button and with its UI resource, since
			// either may be reported.
			if (button == pEvent.getSource() || button.getUIResource() == pEvent.getSource())
			{
				// All value columns are set in one call. For a link these are the local link
				// columns, all filled from one referenced row.
				dataRow.setValues(valueColumns, values.get(i));
			}
		}

		// Selection is recomputed from the stored values, not from the click, so the buttons show
		// what the row now holds.
		notifyRepaint();
	}

	/**
	 * Gets the event that is called after the radio buttons were created.
	 *
	 * @return the event
	 */
	public RadioButtonGroupHandler eventRadioButtonsChanged()
	{
		// Created lazily, so createButtons skips the dispatch while no handler was ever asked for.
		if (eventRadioButtonsChanged == null)
		{
			eventRadioButtonsChanged = new RadioButtonGroupHandler();
		}

		return eventRadioButtonsChanged;
	}

	/**
	 * Selects the radio button of the current value.
	 */
	public void notifyRepaint()
	{
		Object[] current = null;

		try
		{
			if (dataRow != null && valueColumns != null)
			{
				current = dataRow.getValues(valueColumns);
			}
		}
		catch (ModelException me)
		{
			// If reading fails, current stays null and every button is deselected.
			debug(me);
		}

		for (int i = 0; i < buttons.size(); i++)
		{
			// Arrays.equals compares element by element and treats two nulls as equal. A null
			// value therefore selects the button whose allowed value is null, for example current
			// {null} against values {null}.
			buttons.get(i).setSelected(current != null && java.util.Arrays.equals(current, values.get(i)));
		}
	}

	/**
	 * The value is set on click, so there is nothing to save.
	 */
	public void saveEditing()
	{
		// the value is set on click
	}

	/**
	 * The value is set on click, so there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// the value is set on click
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
		// The editor leaves the old row first, so that row stops calling notifyRepaint here.
		if (dataRow != null)
		{
			dataRow.removeControl(this);
		}

		dataRow = pDataRow;

		if (dataRow != null)
		{
			dataRow.addControl(this);
		}

		// Each of setDataRow and setColumnName rebuilds the group. Until both are set, the group
		// has no buttons.
		createButtons();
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

		createButtons();
	}

	/**
	 * Sets whether the buttons are placed in a row, or in a column.
	 *
	 * @param pHorizontal <code>true</code> for a row
	 */
	public void setHorizontal(boolean pHorizontal)
	{
		horizontal = pHorizontal;

		// If gap is -1, changing the orientation also changes the gap, for example from 2 to 10.
		updateLayout();
	}

	/**
	 * Gets whether the buttons are placed in a row.
	 *
	 * @return <code>true</code> for a row
	 */
	public boolean isHorizontal()
	{
		return horizontal;
	}

	/**
	 * Sets whether the buttons wrap into the next line when there is no space.
	 *
	 * @param pAutoWrap <code>true</code> to wrap
	 */
	public void setAutoWrap(boolean pAutoWrap)
	{
		layout.setAutoWrap(pAutoWrap);
	}

	/**
	 * Gets whether the buttons wrap into the next line.
	 *
	 * @return <code>true</code> if the buttons wrap
	 */
	public boolean isAutoWrap()
	{
		return layout.isAutoWrap();
	}

	/**
	 * Sets the gap between the buttons.
	 *
	 * @param pGap the gap in pixels, -1 for the default gap of the orientation
	 */
	public void setGap(int pGap)
	{
		gap = pGap;

		updateLayout();
	}

	/**
	 * Gets the gap between the buttons.
	 *
	 * @return the gap in pixels
	 */
	public int getGap()
	{
		// A gap of 0 or more is used as given. For example, gap -1 gives 10 when horizontal and 2
		// when vertical, while gap 0 gives 0.
		if (gap >= 0)
		{
			return gap;
		}

		return horizontal ? DEFAULT_HORIZONTAL_GAP : DEFAULT_VERTICAL_GAP;
	}

	/**
	 * Gets whether the editor is enabled.
	 *
	 * @return <code>true</code> if enabled
	 */
	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Enables or disables all radio buttons.
	 *
	 * @param pEnabled <code>true</code> to enable
	 */
	@Override
	public void setEnabled(boolean pEnabled)
	{
		// The state is stored so that buttons created by a later rebuild use it too.
		enabled = pEnabled;

		for (UIRadioButton button : buttons)
		{
			button.setEnabled(pEnabled);
		}
	}
}
