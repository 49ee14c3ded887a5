/*
 * Edits a cell by choosing a row of a referenced data book in a combo box, and writes that row's
 * referenced column values into the linked columns of the edited row. Each cell gets a
 * CellEditorHandler that owns the combo box. Its data provider calls readChoices on every query,
 * and readChoices rereads the whole book and filters it by the additional condition, the search
 * column mapping and the typed text. displayText builds each row's caption, either from one column
 * or from the shown columns through the concat mask. notifyRepaint copies the row into the box
 * with the filling flag set, so that its own value changes are not taken as user edits.
 * saveEditing writes the chosen values back or clears the linked columns. Choice equality compares
 * only the referenced values, which lets a choice built from the edited row match the choice read
 * from the book.
 */
package com.obnodor.rad.ui.vaadin.impl.celleditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.obnodor.rad.ui.awt.impl.AwtDimension;
import com.vaadin.data.provider.DataProvider;
import com.vaadin.ui.ComboBox;

import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.util.ExceptionHandler;

/**
 * The Vaadin implementation of {@link ILinkedCellEditor}: a combo box with the rows of the referenced data
 * book (limited by the additional condition and the search column mapping), read anew whenever the combo
 * box asks for its items, filtered by the typed text. Choosing a row writes the referenced columns of the
 * row into the columns of the link reference in the edited row; clearing the combo box clears them.
 */
public class VaadinLinkedCellEditor implements ILinkedCellEditor
{
	/** the link reference. */
	private ReferenceDefinition linkReference;

	/** the columns shown in the popup. */
	private ColumnView columnView;

	/** the additional condition for the offered rows. */
	private ICondition additionalCondition;

	/** the search column mapping. */
	private ColumnMapping searchColumnMapping;

	/** the referenced column that is displayed. */
	private String displayReferencedColumnName;

	/** the mask that concatenates the shown columns, '*' stands for a value. */
	private String displayConcatMask;

	/** the columns that are not cleared when the link is cleared. */
	private String[] doNotClearColumnNames;

	/** the preferred editor mode. */
	private int preferredEditorMode;

	/** whether typed text is searched in all shown columns. */
	private boolean searchInAllTableColumns;

	/** whether typed text is found anywhere in a value, not only at its start. */
	private boolean searchTextAnywhere = true;

	/** whether the rows are sorted by the displayed text. */
	private boolean sortByColumnName;

	/** whether the popup table has a header. */
	private boolean tableHeaderVisible;

	/** whether the popup table is read only. */
	private boolean tableReadonly = true;

	/** whether only referenced values are valid. */
	private boolean validationEnabled = true;

	/** whether the popup opens when editing starts. */
	private boolean autoOpenPopup;

	/** the popup size. */
	private IDimension popupSize = new AwtDimension(300, 200);

	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_DEFAULT;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_DEFAULT;

	/** {@inheritDoc} */
	public ReferenceDefinition getLinkReference()
	{
		return linkReference;
	}

	/** {@inheritDoc} */
	public void setLinkReference(ReferenceDefinition pLinkReference)
	{
		linkReference = pLinkReference;
	}

	/** {@inheritDoc} */
	public ColumnView getColumnView()
	{
		return columnView;
	}

	/** {@inheritDoc} */
	public void setColumnView(ColumnView pColumnView)
	{
		columnView = pColumnView;
	}

	/** {@inheritDoc} */
	public ICondition getAdditionalCondition()
	{
		return additionalCondition;
	}

	/** {@inheritDoc} */
	public void setAdditionalCondition(ICondition pCondition)
	{
		additionalCondition = pCondition;
	}

	/** {@inheritDoc} */
	public ColumnMapping getSearchColumnMapping()
	{
		return searchColumnMapping;
	}

	/** {@inheritDoc} */
	public void setSearchColumnMapping(ColumnMapping pSearchColumnMapping)
	{
		searchColumnMapping = pSearchColumnMapping;
	}

	/** {@inheritDoc} */
	public String getDisplayReferencedColumnName()
	{
		return displayReferencedColumnName;
	}

	/** {@inheritDoc} */
	public void setDisplayReferencedColumnName(String pDisplayReferencedColumnName)
	{
		displayReferencedColumnName = pDisplayReferencedColumnName;
	}

	/** {@inheritDoc} */
	public String getDisplayConcatMask()
	{
		return displayConcatMask;
	}

	/** {@inheritDoc} */
	public void setDisplayConcatMask(String pDisplayConcatMask)
	{
		displayConcatMask = pDisplayConcatMask;
	}

	/** {@inheritDoc} */
	public String[] getDoNotClearColumnNames()
	{
		// The array is copied both here and in the setter, so later changes to a caller's array do
		// not change the columns kept from clearing.
		return doNotClearColumnNames == null ? null : doNotClearColumnNames.clone();
	}

	/** {@inheritDoc} */
	public void setDoNotClearColumnNames(String[] pColumnNames)
	{
		doNotClearColumnNames = pColumnNames == null ? null : pColumnNames.clone();
	}

	/** {@inheritDoc} */
	public int getPreferredEditorMode()
	{
		return preferredEditorMode;
	}

	/** {@inheritDoc} */
	public void setPreferredEditorMode(int pPreferredEditorMode)
	{
		preferredEditorMode = pPreferredEditorMode;
	}

	/** {@inheritDoc} */
	public boolean isSearchInAllTableColumns()
	{
		return searchInAllTableColumns;
	}

	/** {@inheritDoc} */
	public void setSearchInAllTableColumns(boolean pSearchInAllTableColumns)
	{
		searchInAllTableColumns = pSearchInAllTableColumns;
	}

	/** {@inheritDoc} */
	public boolean isSearchTextAnywhere()
	{
		return searchTextAnywhere;
	}

	/** {@inheritDoc} */
	public void setSearchTextAnywhere(boolean pSearchTextAnywhere)
	{
		searchTextAnywhere = pSearchTextAnywhere;
	}

	/** {@inheritDoc} */
	public boolean isSortByColumnName()
	{
		return sortByColumnName;
	}

	/** {@inheritDoc} */
	public void setSortByColumnName(boolean pSortByColumnName)
	{
		sortByColumnName = pSortByColumnName;
	}

	/** {@inheritDoc} */
	public boolean isTableHeaderVisible()
	{
		return tableHeaderVisible;
	}

	/** {@inheritDoc} */
	public void setTableHeaderVisible(boolean pTableHeaderVisible)
	{
		tableHeaderVisible = pTableHeaderVisible;
	}

	/** {@inheritDoc} */
	public boolean isTableReadonly()
	{
		return tableReadonly;
	}

	/** {@inheritDoc} */
	public void setTableReadonly(boolean pTableReadonly)
	{
		tableReadonly = pTableReadonly;
	}

	/** {@inheritDoc} */
	public boolean isValidationEnabled()
	{
		return validationEnabled;
	}

	/** {@inheritDoc} */
	public void setValidationEnabled(boolean pValidationEnabled)
	{
		validationEnabled = pValidationEnabled;
	}

	/** {@inheritDoc} */
	public IDimension getPopupSize()
	{
		return popupSize;
	}

	/** {@inheritDoc} */
	public void setPopupSize(IDimension pPopupSize)
	{
		popupSize = pPopupSize;
	}

	/** {@inheritDoc} */
	public boolean isAutoOpenPopup()
	{
		return autoOpenPopup;
	}

	/** {@inheritDoc} */
	public void setAutoOpenPopup(boolean pAutoOpenPopup)
	{
		autoOpenPopup = pAutoOpenPopup;
	}

	/** {@inheritDoc} */
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	/** {@inheritDoc} */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		horizontalAlignment = pHorizontalAlignment;
	}

	/** {@inheritDoc} */
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	/** {@inheritDoc} */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		verticalAlignment = pVerticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName)
	{
		// Every call makes a separate handler with its own combo box, while all handlers share
		// this editor's settings.
		return new CellEditorHandler(pCellEditorListener, pDataRow, pColumnName);
	}

	/**
	 * Gets the columns of the edited row that the link reference writes, the edited column without one.
	 *
	 * @param pColumnName the edited column
	 * @return the column names
	 */
	private String[] getLinkedColumns(String pColumnName)
	{
		// Falls back to the edited column alone when there is no link reference or it names no
		// columns, so callers always get at least one column.
		String[] columns = linkReference == null ? null : linkReference.getColumnNames();

		// For example, a link reference with no column names for the edited column "CITY" gives
		// ["CITY"].
		return columns == null || columns.length == 0 ? new String[] {pColumnName} : columns;
	}

	/**
	 * Gets the display text of a referenced row: the display column, or the shown columns joined by the
	 * concat mask (each '*' is replaced by the next value; a mask without '*' separates the values).
	 *
	 * @param pRow the referenced row
	 * @param pColumnName the edited column
	 * @return the text
	 * @throws ModelException if the values can not be read
	 */
	private String displayText(IDataRow pRow, String pColumnName) throws ModelException
	{
		// Without a mask, or without shown columns, one column supplies the text: the display
		// column if set, otherwise the referenced column for the edited column, otherwise the
		// edited column itself.
		if (displayConcatMask == null || columnView == null || columnView.getColumnCount() == 0)
		{
			String display = displayReferencedColumnName;

			if (display == null)
			{
				// linkReference is not null here, because readChoices, the only caller, returns
				// early when it is null.
				display = linkReference.getReferencedColumnName(pColumnName);
			}

			return pRow.getValueAsString(display != null ? display : pColumnName);
		}

		// The values come in the column view's order, and that order decides which value each '*'
		// takes.
		String[] values = pRow.getValuesAsString(columnView.getColumnNames());

		StringBuilder text = new StringBuilder();

		// Mask "* - *" with values "Vienna" and "AT" gives "Vienna - AT". A third '*' with only
		// two values adds nothing, and values beyond the last '*' are left out.
		if (displayConcatMask.indexOf('*') >= 0)
		{
			int next = 0;

			for (char ch : displayConcatMask.toCharArray())
			{
				if (ch == '*')
				{
					// A null value, or a '*' past the end of the values, adds an empty string, so
					// the literal parts of the mask always appear.
					text.append(next < values.length && values[next] != null ? values[next] : "");
					next++;
				}
				else
				{
					text.append(ch);
				}
			}
		}
		else
		{
			// A mask without '*' is a separator. Mask ", " with values "A", null, "C" gives "A,
			// C", because null and empty values are skipped and leave no doubled separator.
			for (String value : values)
			{
				if (value != null && value.length() > 0)
				{
					if (text.length() > 0)
					{
						text.append(displayConcatMask);
					}

					text.append(value);
				}
			}
		}

		return text.toString();
	}

	/**
	 * Reads the rows of the referenced data book that can be chosen for a row and match a typed text.
	 *
	 * @param pDataRow the edited row, for the search column mapping
	 * @param pColumnName the edited column
	 * @param pFilter the typed text or <code>null</code>
	 * @return the choices
	 * @throws ModelException if the rows can not be read
	 */
	private List<Choice> readChoices(IDataRow pDataRow, String pColumnName, String pFilter) throws ModelException
	{
		List<Choice> choices = new ArrayList<Choice>();

		// With no referenced book the list stays empty, and the combo box offers no rows.
		IDataBook book = linkReference == null ? null : linkReference.getReferencedDataBook();

		if (book == null)
		{
			return choices;
		}

		// The book is opened on first use, so the editor also works when nothing else has opened
		// it yet.
		if (!book.isOpen())
		{
			book.open();
		}

		// All rows are fetched before the row count is read, so the loop below covers the whole
		// book.
		book.fetchAll();

		String[] refColumns = linkReference.getReferencedColumnNames();

		// Without referenced column names, the edited column's name is read from the referenced
		// row, which matches the fallback in getLinkedColumns.
		if (refColumns == null || refColumns.length == 0)
		{
			refColumns = new String[] {pColumnName};
		}

		Object[] search = null;

		// The search values come from the edited row. A referenced row qualifies only if its
		// mapped referenced columns hold equal values, compared element by element, with null
		// equal to null. For example, the edited row COUNTRY=AT keeps only rows whose referenced
		// column is AT.
		if (searchColumnMapping != null && searchColumnMapping.getColumnNames() != null)
		{
			search = pDataRow.getValues(searchColumnMapping.getColumnNames());
		}

		// The filter is lower-cased once here. A null filter becomes "", which matches every row
		// in matches.
		String filter = pFilter == null ? "" : pFilter.toLowerCase();

		for (int i = 0, count = book.getRowCount(); i < count; i++)
		{
			IDataRow row = book.getDataRow(i);

			if ((additionalCondition == null || additionalCondition.isFulfilled(row))
				&& (search == null || Arrays.equals(search, row.getValues(searchColumnMapping.getReferencedColumnNames()))))
			{
				Choice choice = new Choice(row.getValues(refColumns), displayText(row, pColumnName));

				// The typed text is matched against all shown columns only when that is enabled
				// and a column view exists. Otherwise it is matched against the display text
				// alone.
				String[] texts = searchInAllTableColumns && columnView != null && columnView.getColumnCount() > 0
								 ? row.getValuesAsString(columnView.getColumnNames()) : new String[] {choice.text};

				if (matches(texts, filter))
				{
					choices.add(choice);
				}
			}
		}

		if (sortByColumnName)
		{
			// Sorting ignores case and keeps the book order for equal texts, since List.sort is
			// stable. A null text sorts as "null" because of String.valueOf.
			choices.sort((pFirst, pSecond) -> String.valueOf(pFirst.text).compareToIgnoreCase(String.valueOf(pSecond.text)));
		}

		return choices;
	}

	/**
	 * Tells whether a typed text is found in one of the texts: at its start or, if the text is searched
	 * anywhere, in it.
	 *
	 * @param pTexts the texts of a row
	 * @param pFilter the typed text in lower case, empty for all rows
	 * @return <code>true</code> if the row matches
	 */
	private boolean matches(String[] pTexts, String pFilter)
	{
		// An empty filter accepts every row without looking at its texts.
		if (pFilter.length() == 0)
		{
			return true;
		}

		for (String text : pTexts)
		{
			// A null text counts as empty, so it never matches a non-empty filter.
			String value = text == null ? "" : text.toLowerCase();

			// Filter "wi" against "Vienna, Wien" matches when the text is searched anywhere, but
			// not with startsWith, because the text begins with "vi".
			if (searchTextAnywhere ? value.contains(pFilter) : value.startsWith(pFilter))
			{
				return true;
			}
		}

		return false;
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * The editor of one cell: a combo box bound to the linked columns of a data row.
	 */
	private final class CellEditorHandler implements ICellEditorHandler
	{
		/** the listener. */
		private final ICellEditorListener listener;

		/** the data row. */
		private final IDataRow dataRow;

		/** the column name. */
		private final String columnName;

		/** the combo box. */
		private final ComboBox<Choice> box = new ComboBox<Choice>();

		/** whether the combo box is being filled. */
		private boolean filling;

		/**
		 * Creates the editor of a cell.
		 *
		 * @param pListener the listener
		 * @param pDataRow the data row
		 * @param pColumnName the column name
		 */
		private CellEditorHandler(ICellEditorListener pListener, IDataRow pDataRow, String pColumnName)
		{
			listener = pListener;
			dataRow = pDataRow;
			columnName = pColumnName;

			// Both callbacks call choices, so every fetch and every count rereads and refilters
			// the whole referenced book. The fetch then applies the query's offset and limit, and
			// the filter is the typed text, or null when there is none.
			box.setDataProvider(DataProvider.fromFilteringCallbacks(
				pQuery -> choices(pQuery.getFilter().orElse(null)).stream().skip(pQuery.getOffset()).limit(pQuery.getLimit()),
				pQuery -> choices(pQuery.getFilter().orElse(null)).size()));
			// A row without display text shows an empty caption instead of "null".
			box.setItemCaptionGenerator(pChoice -> pChoice.text == null ? "" : pChoice.text);
			box.addValueChangeListener(pEvent ->
			{
				// Only changes made by the user count as edits. The filling check also drops any
				// event fired while notifyRepaint is setting the box.
				if (!filling && pEvent.isUserOriginated())
				{
					try
					{
						// The listener first learns that editing started and then that it
						// completed, as if the enter key had been pressed, all for a single
						// selection.
						listener.editingStarted();
						listener.editingComplete(ICellEditorListener.ENTER_KEY);
					}
					catch (Throwable th)
					{
						// Any failure, including one from the listener, goes to ExceptionHandler
						// instead of leaving the Vaadin listener.
						ExceptionHandler.raise(th);
					}
				}
			});

			try
			{
				// The box is filled from the row straight away, so a new editor shows the current
				// value before the first repaint. The constructor does not throw, because a model
				// error is raised instead.
				notifyRepaint();
			}
			catch (ModelException me)
			{
				ExceptionHandler.raise(me);
			}
		}

		/**
		 * Reads the choices for a typed text.
		 *
		 * @param pFilter the typed text or <code>null</code>
		 * @return the choices, none if they can not be read
		 */
		private List<Choice> choices(String pFilter)
		{
			try
			{
				return readChoices(dataRow, columnName, pFilter);
			}
			catch (ModelException me)
			{
				// After an error is raised, an empty list is returned, so the combo box shows no
				// rows instead of failing the query.
				ExceptionHandler.raise(me);

				return new ArrayList<Choice>();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public ICellEditor getCellEditor()
		{
			// All handlers return the one enclosing editor, so a change to its settings affects
			// every cell.
			return VaadinLinkedCellEditor.this;
		}

		/**
		 * {@inheritDoc}
		 */
		public ICellEditorListener getCellEditorListener()
		{
			return listener;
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
		public String getColumnName()
		{
			return columnName;
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getCellEditorComponent()
		{
			return box;
		}

		/**
		 * Shows the linked values of the data row: the referenced row's display text if another column or a
		 * mask is displayed, the value of the edited column otherwise.
		 *
		 * @throws ModelException if the values can not be read
		 */
		public void notifyRepaint() throws ModelException
		{
			// The flag is set before the box is touched and reset in finally, so an exception
			// cannot leave user edits ignored.
			filling = true;

			try
			{
				// An empty edited column clears the box, whatever the other linked columns hold.
				if (dataRow.getValue(columnName) == null)
				{
					box.clear();
				}
				else
				{
					// The current choice is built from the edited row alone: the values of the
					// linked columns, with the edited column's text as its caption.
					Choice current = new Choice(dataRow.getValues(getLinkedColumns(columnName)), dataRow.getValueAsString(columnName));

					// Only when a different text is displayed is the book read to find the choice
					// with equal values and use its caption. If no row matches, the row's own text
					// stays. This costs a full read of the referenced book on every repaint.
					if (displayReferencedColumnName != null || displayConcatMask != null)
					{
						for (Choice choice : readChoices(dataRow, columnName, null))
						{
							if (choice.equals(current))
							{
								current = choice;
							}
						}
					}

					box.setValue(current);
				}

				// A data book row with a selected row index below 0 disables the box. Any other
				// data row leaves it enabled.
				box.setEnabled(!(dataRow instanceof IDataBook) || ((IDataBook)dataRow).getSelectedRow() >= 0);
			}
			finally
			{
				filling = false;
			}
		}

		/**
		 * Writes the chosen row's referenced values into the linked columns, or clears them (but the columns
		 * not to clear) if no row is chosen.
		 *
		 * @throws ModelException if the values can not be written
		 */
		public void saveEditing() throws ModelException
		{
			String[] columns = getLinkedColumns(columnName);

			Choice chosen = box.getValue();

			if (chosen != null)
			{
				// The row is written only when the values differ, so choosing the row that is
				// already linked changes nothing.
				if (!Arrays.equals(chosen.values, dataRow.getValues(columns)))
				{
					// Values are written by position. Linked columns [COUNTRY_ID, COUNTRY] with
					// referenced columns [ID, NAME] and the chosen values [7, "Austria"] set
					// COUNTRY_ID=7 and COUNTRY="Austria".
					dataRow.setValues(columns, chosen.values);
				}
			}
			else if (dataRow.getValue(columnName) != null)
			{
				// The list is copied into an ArrayList because the fixed-size list from
				// Arrays.asList cannot remove elements.
				List<String> clear = new ArrayList<String>(Arrays.asList(columns));

				if (doNotClearColumnNames != null)
				{
					clear.removeAll(Arrays.asList(doNotClearColumnNames));
				}

				// The new array holds only nulls. With columns [ID, NAME, REGION] and REGION kept
				// from clearing, ID and NAME become null.
				dataRow.setValues(clear.toArray(new String[clear.size()]), new Object[clear.size()]);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void cancelEditing() throws ModelException
		{
			// Cancelling drops whatever the box holds and reloads it from the row.
			notifyRepaint();
		}

		/**
		 * The combo box has no listeners outside: nothing to uninstall.
		 */
		public void uninstallEditor()
		{
			// the combo box is dropped with the handler
		}

	}	// CellEditorHandler

	/**
	 * A row offered in the combo box: the values of the referenced columns and the display text. Choices
	 * with the same values are equal.
	 */
	private static final class Choice
	{
		/** the values of the referenced columns. */
		private final Object[] values;

		/** the display text. */
		private final String text;

		/**
		 * Creates a choice.
		 *
		 * @param pValues the values of the referenced columns
		 * @param pText the display text
		 */
		private Choice(Object[] pValues, String pText)
		{
			values = pValues;
			text = pText;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object pObject)
		{
			// The display text plays no part, so a choice built from the edited row equals the
			// book's choice with the same values.
			return pObject instanceof Choice && Arrays.equals(values, ((Choice)pObject).values);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode()
		{
			// The hash uses the same values as equals, so equal choices always hash alike.
			return Arrays.hashCode(values);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			// This gives the same text as the caption generator, with null shown as empty.
			return text == null ? "" : text;
		}

	}	// Choice

}	// VaadinLinkedCellEditor
