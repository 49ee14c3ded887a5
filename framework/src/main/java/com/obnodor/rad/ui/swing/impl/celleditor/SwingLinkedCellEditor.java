/*
 * Edits linked columns with a combo box whose entries are the rows of the referenced data book
 * that pass the additional condition. The editor holds the configuration; each handler builds a
 * combo box whose model first holds only the row's current choice and is reloaded from the book
 * when the row is filled, when the box gains focus and when its popup opens. A choice carries the
 * values of all referenced columns, and saving writes them into all linked columns of the edited
 * row, or clears those columns when nothing is chosen. Typed keys search the choices through
 * SearchKeySelection.
 */
package com.obnodor.rad.ui.swing.impl.celleditor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import com.obnodor.rad.ui.awt.impl.AwtDimension;

import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.celleditor.ILinkedCellEditor;

/**
 * The Swing implementation of {@link ILinkedCellEditor}: a combo box with the rows of the referenced data
 * book (filtered by the additional condition). Choosing a row writes the referenced columns into the
 * linked columns of the edited row.
 */
public class SwingLinkedCellEditor extends AbstractSwingCellEditor implements ILinkedCellEditor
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

	/** whether the rows are sorted by the column name. */
	private boolean sortByColumnName;

	/** whether the popup table has a header. */
	private boolean tableHeaderVisible;

	/** whether the popup table is read only. */
	private boolean tableReadonly = true;

	/** whether only referenced values are valid. */
	private boolean validationEnabled = true;

	/** whether the popup opens when editing starts. */
	private boolean autoOpenPopup;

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

	/** the popup size. */
	private IDimension popupSize = new AwtDimension(300, 200);

	/**
	 * Creates a linked cell editor.
	 */
	public SwingLinkedCellEditor()
	{
	}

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
		// Unlike the array setters of the other editors, null stays null here, which leaves every
		// linked column to be cleared.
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

	/**
	 * Gets the display text of a referenced row: the display column, or the shown columns joined by the
	 * concat mask (each '*' is replaced by the next value; a mask without '*' separates the values).
	 *
	 * @param pRow the referenced row
	 * @param pColumnName the edited column
	 * @return the text
	 * @throws ModelException if the values can not be read
	 */
	String displayText(IDataRow pRow, String pColumnName) throws ModelException
	{
		// Without a mask or without shown columns the text is just the display column's value.
		if (displayConcatMask == null || columnView == null || columnView.getColumnCount() == 0)
		{
			return pRow.getValueAsString(getDisplayColumn(pColumnName));
		}

		String[] values = pRow.getValuesAsString(columnView.getColumnNames());

		StringBuilder text = new StringBuilder();

		if (displayConcatMask.indexOf('*') >= 0)
		{
			// With '*' in the mask each star takes the next shown value in order: mask "* (*)"
			// with values [Smith, 12] gives "Smith (12)"; stars beyond the values, and null
			// values, add nothing.
			int next = 0;

			for (char ch : displayConcatMask.toCharArray())
			{
				if (ch == '*')
				{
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
			// A mask without '*' joins the non-empty values with the mask between them: mask ", "
			// with values [A, null, B] gives "A, B".
			for (int i = 0; i < values.length; i++)
			{
				if (values[i] != null && values[i].length() > 0)
				{
					if (text.length() > 0)
					{
						text.append(displayConcatMask);
					}

					text.append(values[i]);
				}
			}
		}

		return text.toString();
	}

	/**
	 * Gets the referenced column whose value is displayed for a column of the edited row.
	 *
	 * @param pColumnName the column of the edited row
	 * @return the referenced column name
	 */
	String getDisplayColumn(String pColumnName)
	{
		// An explicit display column wins; otherwise the link's referenced column for the edited
		// column is used, and without such a mapping the edited column's own name.
		if (displayReferencedColumnName != null)
		{
			return displayReferencedColumnName;
		}

		String ref = linkReference == null ? null : linkReference.getReferencedColumnName(pColumnName);

		return ref != null ? ref : pColumnName;
	}

	/**
	 * Reads the offered rows from the referenced data book.
	 *
	 * @param pColumnName the edited column
	 * @return the choices
	 * @throws ModelException if the rows can not be read
	 */
	List<Choice> readChoices(String pColumnName) throws ModelException
	{
		List<Choice> choices = new ArrayList<Choice>();

		// No link reference, or no referenced book, gives an empty list.
		IDataBook book = linkReference == null ? null : linkReference.getReferencedDataBook();

		if (book == null)
		{
			return choices;
		}

		// The referenced book is opened if needed and fully fetched, so every row is offered, not
		// only the rows loaded so far.
		if (!book.isOpen())
		{
			book.open();
		}

		book.fetchAll();

		String display = getDisplayColumn(pColumnName);
		String[] refColumns = linkReference.getReferencedColumnNames();

		for (int i = 0, count = book.getRowCount(); i < count; i++)
		{
			IDataRow row = book.getDataRow(i);

			// Rows that fail the additional condition are left out; a null condition keeps every
			// row.
			if (additionalCondition == null || additionalCondition.isFulfilled(row))
			{
				// The values of all referenced columns are kept, in the order of the referenced
				// columns, so saving can fill every linked column; the text is the masked text
				// when a mask is set, otherwise the display column's value.
				Choice choice = new Choice(row.getValues(refColumns), displayConcatMask != null ? displayText(row, pColumnName) : row.getValueAsString(display));

				// By default a choice is searched only by its text; with searching in all columns
				// its search texts become the shown columns' values, so the display text is
				// searched only if it is one of them.
				if (searchInAllTableColumns && columnView != null && columnView.getColumnCount() > 0)
				{
					choice.searchTexts = row.getValuesAsString(columnView.getColumnNames());
				}

				choices.add(choice);
			}
		}

		if (sortByColumnName)
		{
			// Sorting compares display texts ignoring case, with a null text compared as "null";
			// without sorting the book's row order stays.
			choices.sort((pFirst, pSecond) -> String.valueOf(pFirst.text).compareToIgnoreCase(String.valueOf(pSecond.text)));
		}

		return choices;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName)
	{
		return new AbstractCellEditorHandler<JComboBox<Choice>>(this, pCellEditorListener, pDataRow, pColumnName)
		{
			/** whether a typed key selects a choice. */
			private boolean typing;

			{
				JComboBox<Choice> combo = new JComboBox<Choice>()
				{
					@Override
					public boolean selectWithKeyChar(char pKey)
					{
						// typing is true only while the combo box handles a typed key, so the
						// action listener can tell a key selection from a choice by Enter or
						// mouse; finally clears it even if the selection throws.
						typing = true;

						try
						{
							return super.selectWithKeyChar(pKey);
						}
						finally
						{
							typing = false;
						}
					}
				};

				combo.addPopupMenuListener(new javax.swing.event.PopupMenuListener()
				{
					public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent pEvent)
					{
						// The list is reloaded on every opening, so rows added to the referenced
						// book since the last load are offered.
						reloadChoices();
					}

					public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent pEvent)
					{
						// the choice is taken from the action event
					}

					public void popupMenuCanceled(javax.swing.event.PopupMenuEvent pEvent)
					{
						// nothing chosen
					}
				});

				combo.addActionListener(pEvent ->
				{
					// Action events from model swaps during a fill are ignored through updating.
					if (!updating)
					{
						changed();

						// a typed key shows its choice, which Enter, a click in the list or leaving the box chooses
						if (!typing)
						{
							// A key selection only starts editing; the choice is completed later
							// by Enter, a click in the list, or a permanent focus loss through
							// install's focus listener.
							complete(ICellEditorListener.ENTER_KEY);
						}
					}
				});

				// The custom key selection manager takes over from Swing's default first-letter
				// search.
				combo.setKeySelectionManager(new SearchKeySelection());

				combo.addFocusListener(new java.awt.event.FocusAdapter()
				{
					@Override
					public void focusGained(java.awt.event.FocusEvent pEvent)
					{
						// the choices are there for the key selection, also while the popup is closed; a popup that
						// the focusing click opened has loaded them, and a new model would close it
						if (combo.isEnabled() && !combo.isPopupVisible())
						{
							reloadChoices();
						}

						if (autoOpenPopup && combo.isEnabled() && combo.isShowing())
						{
							// isShowing keeps the popup from being opened for a box that is not on
							// screen.
							combo.showPopup();
						}
					}
				});

				// install comes after the box is set up, since its notifyRepaint fills the model
				// through setComponentValue and reloadChoices.
				install(combo, combo);

				// Enter takes the shown choice also while the list is closed, where the box hands it on to the default button
				combo.getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0), "jvx.enter");
				combo.getActionMap().put("jvx.enter", new javax.swing.AbstractAction()
				{
					public void actionPerformed(java.awt.event.ActionEvent pEvent)
					{
						if (combo.isPopupVisible())
						{
							// With the list open the look and feel's own enterPressed action
							// chooses the highlighted entry.
							combo.getActionMap().get("enterPressed").actionPerformed(pEvent);
						}
						else
						{
							// Reselecting the shown item makes the box fire an action event, which
							// starts and completes the edit through the action listener, because
							// typing is false here.
							combo.setSelectedItem(combo.getSelectedItem());
						}
					}
				});
			}

			/**
			 * Fills the combo box with the current rows of the referenced data book.
			 */
			private void reloadChoices()
			{
				// The current selection is read before the model is replaced, because setModel
				// drops it.
				Object selected = component.getSelectedItem();

				// updating keeps the model swap and the reselection from starting an edit through
				// the action listener.
				updating = true;

				try
				{
					DefaultComboBoxModel<Choice> model = new DefaultComboBoxModel<Choice>();

					for (Choice choice : readChoices(columnName))
					{
						model.addElement(choice);
					}

					// the model selects its first choice by itself: only the row's own choice is selected, shown also where it is not offered
					model.setSelectedItem(selected);
					component.setModel(model);

					// Choices are matched by values, not identity, because the reloaded rows are
					// new Choice objects; when several match, the last matching index wins.
					if (selected instanceof Choice)
					{
						for (int i = 0; i < model.getSize(); i++)
						{
							if (model.getElementAt(i).sameValues((Choice)selected))
							{
								component.setSelectedIndex(i);
							}
						}
					}
				}
				catch (ModelException me)
				{
					// A failed read leaves the previous model in place, since the new model is set
					// only after all rows are read.
					jvx.rad.util.ExceptionHandler.raise(me);
				}
				finally
				{
					updating = false;
				}
			}

			@Override
			protected Object getComponentValue()
			{
				Object selected = component.getSelectedItem();

				// The value at the edited column's position in the link is used: with link columns
				// [ID, NAME] and NAME edited, index 1 is taken.
				return selected instanceof Choice ? ((Choice)selected).values[indexOfEdited()] : null;
			}

			/**
			 * Gets the index of the edited column in the link reference.
			 *
			 * @return the index, 0 if the column is not linked
			 */
			private int indexOfEdited()
			{
				String[] columns = linkReference == null ? null : linkReference.getColumnNames();

				if (columns != null)
				{
					for (int i = 0; i < columns.length; i++)
					{
						if (columns[i].equals(columnName))
						{
							return i;
						}
					}
				}

				// 0 is also the answer when there is no link reference or no link columns.
				return 0;
			}

			@Override
			public void saveEditing() throws ModelException
			{
				if (editing)
				{
					editing = false;

					Object selected = component.getSelectedItem();

					String[] columns = linkReference == null ? null : linkReference.getColumnNames();

					// The choice's values were read in the order of the referenced columns, so
					// they pair with the link's columns by position and all linked columns are
					// written at once.
					if (columns != null && columns.length > 0)
					{
						if (selected instanceof Choice)
						{
							dataRow.setValues(columns, ((Choice)selected).values);
						}
						else
						{
							// Nothing chosen clears every linked column except those in
							// doNotClearColumnNames by writing nulls: with columns [ID, NAME] and
							// NAME kept, only ID becomes null.
							java.util.List<String> clear = new java.util.ArrayList<String>(java.util.Arrays.asList(columns));

							if (doNotClearColumnNames != null)
							{
								clear.removeAll(java.util.Arrays.asList(doNotClearColumnNames));
							}

							dataRow.setValues(clear.toArray(new String[clear.size()]), new Object[clear.size()]);
						}
					}
					else
					{
						// Without link columns only the edited column is written, with the
						// choice's first value or null when nothing is chosen.
						dataRow.setValue(columnName, getComponentValue());
					}
				}
			}

			@Override
			protected void setComponentValue(Object pValue) throws ModelException
			{
				DefaultComboBoxModel<Choice> model = new DefaultComboBoxModel<Choice>();

				if (pValue != null)
				{
					// The row's current value is shown as its own choice, so it appears even
					// before the book is read and when it is not offered; its values come from the
					// edited row's linked columns, or from the edited column alone without a link.
					String[] columns = linkReference == null ? new String[] {columnName} : linkReference.getColumnNames();

					Choice current = new Choice(dataRow.getValues(columns), dataRow.getValueAsString(columnName));

					model.addElement(current);
					model.setSelectedItem(current);
				}

				component.setModel(model);

				// the closed box holds all choices, so its size stays when they load again on opening
				reloadChoices();
			}
		};
	}

	/**
	 * Selects the choice that matches the typed text: at the start of a text, or anywhere if
	 * {@link #isSearchTextAnywhere()}, in the display text or, if {@link #isSearchInAllTableColumns()}, in
	 * any shown column; a choice whose text equals the typed text comes first. Keys typed within a second
	 * extend the searched text; a text that matches no choice chooses nothing.
	 */
	private final class SearchKeySelection implements JComboBox.KeySelectionManager
	{
		/** the typed text. */
		private final StringBuilder typed = new StringBuilder();

		/** when the last key was typed. */
		private long lastKey;

		/**
		 * {@inheritDoc}
		 */
		public int selectionForKey(char pKey, javax.swing.ComboBoxModel<?> pModel)
		{
			// Keys more than a second apart start a new search, while faster keys extend the typed
			// text, so "s" then "m" within a second searches "sm".
			long now = System.currentTimeMillis();

			if (now - lastKey > 1000)
			{
				typed.setLength(0);
			}

			lastKey = now;
			// Lowercasing both the key and each searched text makes the search ignore case.
			typed.append(Character.toLowerCase(pKey));

			String search = typed.toString();

			int found = -1;

			for (int i = 0; i < pModel.getSize(); i++)
			{
				Object element = pModel.getElementAt(i);

				// Entries that are not Choice objects are skipped.
				if (element instanceof Choice)
				{
					for (String text : ((Choice)element).searchTexts)
					{
						String value = text == null ? "" : text.toLowerCase();

						// a text that equals a choice chooses it, before the first that contains the text
						if (value.equals(search))
						{
							return i;
						}
						else if (found < 0 && (searchTextAnywhere ? value.contains(search) : value.startsWith(search)))
						{
							// found keeps the first partial match while the loop goes on looking
							// for an exact one.
							found = i;
						}
					}
				}
			}

			if (found >= 0)
			{
				return found;
			}

			// a text that matches no choice chooses nothing
			pModel.setSelectedItem(null);

			// The typed text is kept after a miss, so another key within a second still extends
			// the same search.
			return -1;
		}
	}

	/**
	 * A row offered in the combo box.
	 */
	static final class Choice
	{
		/** the values of the referenced columns. */
		private final Object[] values;

		/** the display text. */
		private final String text;

		/** the texts that typed text is searched in. */
		private String[] searchTexts;

		/**
		 * Creates a choice.
		 *
		 * @param pValues the values of the referenced columns
		 * @param pText the display text
		 */
		Choice(Object[] pValues, String pText)
		{
			// The values array is stored as given, not copied, so callers must not change it
			// afterward.
			values = pValues;
			text = pText;
			// The search texts start as the display text alone; readChoices may replace them.
			searchTexts = new String[] {pText};
		}

		/**
		 * Whether another choice has the same values.
		 *
		 * @param pOther the other choice
		 * @return <code>true</code> if the values are equal
		 */
		boolean sameValues(Choice pOther)
		{
			// Arrays.equals compares element by element with equals, so two reads of the same
			// referenced row match.
			return java.util.Arrays.equals(values, pOther.values);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			// The combo box shows this text, and a null text is shown as empty.
			return text == null ? "" : text;
		}
	}
}
