/*
 * Wraps a table in a border-layout panel that also holds a flow panel of tool bars, whose buttons
 * act on the table's data book. A private control registered with the book calls updateButtons on
 * every repaint notification. Button visibility and enabled state therefore follow the book's
 * open, read-only, selection and change state, together with the flags set here. Insert and move
 * keep an optional numeric sort order column equal to the row index, and delete and move can be
 * replaced by listeners. Export writes the chosen columns of all rows as semicolon-separated text,
 * and a selection mode collects clicked row indexes until the finish button fires its listeners.
 */
package com.obnodor.apps.components;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import jvx.rad.application.ILauncher;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.AbstractUIButton;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIToolBar;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.control.UITable;
import jvx.rad.io.FileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.util.EventHandler;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>NavigationTable</code> is a table with tool bars for the row actions of its data book:
 * insert, delete, restore, edit (tool bar 0), move up and down (tool bar 1, shown with a sort order
 * column or move listeners), reload, search and export (tool bar 2). Custom tool bars can be added.
 */
public class NavigationTable extends UITable
{
	//****************************************************************
	// Constants
	//****************************************************************

	/** The tool bars are shown above the table. */
	public static final int AREA_TOP = 0;

	/** The tool bars are shown left of the table. */
	public static final int AREA_LEFT = 1;

	/** The tool bars are shown below the table. */
	public static final int AREA_BOTTOM = 2;

	/** The tool bars are shown right of the table. */
	public static final int AREA_RIGHT = 3;

	//****************************************************************
	// Members
	//****************************************************************

	/** The default size of the tool bar buttons. */
	private static int defaultButtonSize = 22;

	/** The panel that holds the tool bars and the table. */
	private transient UIPanel panMain;

	/** The panel with the tool bars. */
	private transient UIPanel panToolBars;

	/** The tool bars. */
	private transient List<IToolBar> toolBars = new ArrayList<IToolBar>();

	/** The edit tool bar. */
	private transient UIToolBar tbEdit = new UIToolBar();

	/** The move tool bar. */
	private transient UIToolBar tbMove = new UIToolBar();

	/** The data tool bar. */
	private transient UIToolBar tbData = new UIToolBar();

	/** The insert button. */
	private transient UIButton butInsert = createToolBarButton("Insert", "ADD_SMALL");

	/** The delete button. */
	private transient UIButton butDelete = createToolBarButton("Delete", "REMOVE_SMALL");

	/** The restore button. */
	private transient UIButton butRestore = createToolBarButton("Restore", "UNDO_SMALL");

	/** The edit button. */
	private transient UIButton butEdit = createToolBarButton("Edit", "EDIT_SMALL");

	/** The move up button. */
	private transient UIButton butMoveUp = createToolBarButton("Move Up", "MOVE_UP_SMALL");

	/** The move down button. */
	private transient UIButton butMoveDown = createToolBarButton("Move Down", "MOVE_DOWN_SMALL");

	/** The reload button. */
	private transient UIButton butReload = createToolBarButton("Reload", "RELOAD_SMALL");

	/** The search button. */
	private transient UIButton butSearch = createToolBarButton("Search", "SEARCH_SMALL");

	/** The export button. */
	private transient UIButton butExport = createToolBarButton("Export", "EXPORT_SMALL");

	/** The button that finishes the row selection. */
	private transient UIButton butFinishSelection = createToolBarButton("Finish Selection", "CHECK_SMALL");

	/** The search editor. */
	private transient FilterEditor feSearch;

	/** The control that updates the buttons. */
	private transient ButtonStateControl buttonStateControl = new ButtonStateControl();

	/** The delete event. */
	private transient ActionHandler eventDelete;

	/** The move up event. */
	private transient ActionHandler eventMoveUp;

	/** The move down event. */
	private transient ActionHandler eventMoveDown;

	/** The selection finished event. */
	private transient ActionHandler eventSelectionFinished;

	/** The selected rows in selection mode. */
	private transient TreeSet<Integer> selectedRows = new TreeSet<Integer>();

	/** The sort order column. */
	private String sortOrderColumnName;

	/** Whether inserted rows are sorted as last rows. */
	private boolean sortInsertAsLast = true;

	/** Whether the tool bars are visible. */
	private boolean toolBarVisible = true;

	/** Whether the tool bars can be moved. */
	private boolean toolBarMovable = true;

	/** The tool bar area. */
	private int toolBarArea = AREA_TOP;

	/** Whether the insert button is visible. */
	private boolean insertVisible = true;

	/** Whether the delete button is visible. */
	private boolean deleteVisible = true;

	/** Whether the restore button is visible. */
	private boolean restoreVisible = true;

	/** Whether the edit button is visible. */
	private boolean editVisible = true;

	/** Whether the search is visible. */
	private boolean searchVisible = false;

	/** Whether the export button is visible. */
	private boolean exportVisible = true;

	/** Whether moving up is enabled. */
	private boolean moveUpEnabled = true;

	/** Whether moving down is enabled. */
	private boolean moveDownEnabled = true;

	/** Whether the rows can be selected for a multi-row action. */
	private boolean selectionVisible = false;

	/** Whether the table is enabled. */
	private boolean enabled = true;

	/** The row height. */
	private int rowHeight = -1;

	/** The exported columns. */
	private String[] exportColumnNames;

	/** The columns that are never exported. */
	private String[] forbiddenExportColumnNames;

	/** Whether all columns are exported. */
	private boolean exportAllColumnNames = false;

	/** Whether all visible columns are exported. */
	private boolean exportAllVisibleColumnNames = false;

	/** Whether the column labels are exported as header. */
	private boolean exportLabels = true;

	//****************************************************************
	// Initialization
	//****************************************************************

	/**
	 * Creates a new instance of <code>NavigationTable</code>.
	 */
	public NavigationTable()
	{
		super();

		// The field initializers, which run after super() and before this line, have already built
		// the tool bars and buttons, so they can be wired and placed here. The flow panel gets
		// zero margins so the tool bars sit flush against the table.
		panToolBars = new UIPanel(new UIFlowLayout());
		((UIFlowLayout)panToolBars.getLayout()).setMargins(0, 0, 0, 0);

		panMain = new UIPanel(new UIBorderLayout());
		// The table's own resource goes straight into the panel's resource in the center. The tool
		// bar panel starts in the north, and setToolBarArea moves it later by removing and
		// re-adding it.
		panMain.getUIResource().add(uiResource, IBorderLayout.CENTER);
		panMain.add(panToolBars, UIBorderLayout.NORTH);

		// Listeners are bound by method name, so each string must match a do method of this class,
		// and renaming one of those methods needs the string changed too.
		butInsert.eventAction().addListener(this, "doInsert");
		butDelete.eventAction().addListener(this, "doDelete");
		butRestore.eventAction().addListener(this, "doRestore");
		butEdit.eventAction().addListener(this, "doEdit");
		butMoveUp.eventAction().addListener(this, "doMoveUp");
		butMoveDown.eventAction().addListener(this, "doMoveDown");
		butReload.eventAction().addListener(this, "doReload");
		butSearch.eventAction().addListener(this, "doSearch");
		butExport.eventAction().addListener(this, "doExport");
		butFinishSelection.eventAction().addListener(this, "doFinishSelection");

		// The finish selection button shares the edit tool bar. updateButtons shows it only while
		// the selection is visible and hides the four edit buttons then.
		tbEdit.add(butInsert);
		tbEdit.add(butDelete);
		tbEdit.add(butRestore);
		tbEdit.add(butEdit);
		tbEdit.add(butFinishSelection);

		tbMove.add(butMoveUp);
		tbMove.add(butMoveDown);

		tbData.add(butReload);
		tbData.add(butSearch);
		tbData.add(butExport);

		// The order of adding fixes the indexes 0 edit, 1 move and 2 data that getToolBar and
		// removeToolBar(int) use, and custom tool bars follow them.
		addToolBar(tbEdit);
		addToolBar(tbMove);
		addToolBar(tbData);

		// Every click on the table is routed to the selection toggle, which ignores clicks while
		// the selection is hidden.
		eventMouseClicked().addListener(this, "doToggleRowSelection");

		// The panel becomes the outer component, so the tool bars are laid out with the table
		// wherever the table is added.
		setUIComponent(panMain);

		// No data book is set yet, so this call disables the book buttons and hides the move tool
		// bar until a sort column or a move listener exists.
		updateButtons();
	}

	//****************************************************************
	// Overwritten methods
	//****************************************************************

	/**
	 * Sets the data book. The tool bar buttons follow the state of the data book.
	 *
	 * @param pDataBook the data book
	 */
	@Override
	public void setDataBook(IDataBook pDataBook)
	{
		IDataBook oldBook = getDataBook();

		// The button control is taken off the old book, so that book's notifications no longer
		// refresh this table's buttons.
		if (oldBook != null)
		{
			oldBook.removeControl(buttonStateControl);
		}

		super.setDataBook(pDataBook);

		// Registering on the new book makes its repaint notifications reach updateButtons.
		if (pDataBook != null)
		{
			pDataBook.addControl(buttonStateControl);
		}

		// The search field only exists after the first search click, and is rebound here so it
		// filters the new book.
		if (feSearch != null)
		{
			feSearch.setDataRow(pDataBook);
		}

		// Collected row indexes belong to the old book's rows and would point at unrelated rows of
		// the new one.
		selectedRows.clear();

		updateButtons();
	}

	/**
	 * Gets whether the table is enabled.
	 *
	 * @return <code>true</code> if enabled
	 */
	@Override
	public boolean isEnabled()
	{
		// Reports its own flag rather than the superclass state, and updateButtons reads the same
		// flag.
		return enabled;
	}

	/**
	 * Enables or disables the table and its tool bar buttons.
	 *
	 * @param pEnabled <code>true</code> to enable
	 */
	@Override
	public void setEnabled(boolean pEnabled)
	{
		// Stored before the superclass call, so the flag is already current when updateButtons
		// runs below.
		enabled = pEnabled;

		super.setEnabled(pEnabled);

		updateButtons();
	}

	/**
	 * Sets whether the table is editable. A read-only table offers no insert, delete, restore and
	 * edit.
	 *
	 * @param pEditable <code>true</code> if editable
	 */
	@Override
	public void setEditable(boolean pEditable)
	{
		super.setEditable(pEditable);

		// Editability feeds bEditable in updateButtons, so insert, delete, restore and edit must
		// be recomputed.
		updateButtons();
	}

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Creates a tool bar button with the tool tip text and image.
	 *
	 * @param pToolTipText the tool tip text
	 * @param pImageName the image name
	 * @return the button
	 */
	public static UIButton createToolBarButton(String pToolTipText, String pImageName)
	{
		UIButton button = new UIButton();

		// The image is looked up by name, and the button is sized with the default size current at
		// this call.
		configureToolBarButton(button, pToolTipText, UIImage.getImage(pImageName));

		return button;
	}

	/**
	 * Configures a button like the tool bar buttons of the table: image only, tool tip, border on
	 * mouse over and the default button size.
	 *
	 * @param pButton the button
	 * @param pToolTipText the tool tip text
	 * @param pImage the image
	 */
	public static void configureToolBarButton(AbstractUIButton<?> pButton, String pToolTipText, IImage pImage)
	{
		pButton.setImage(pImage);
		pButton.setToolTipText(pToolTipText);
		// Not focusable, so clicking a tool bar button leaves the keyboard focus in the table or
		// editor.
		pButton.setFocusable(false);
		pButton.setBorderOnMouseEntered(true);
		// Minimum and preferred size are both square at the shared default size, e.g. 22 by 22
		// pixels unless setDefaultButtonSize was called earlier.
		pButton.setMinimumSize(defaultButtonSize, defaultButtonSize);
		pButton.setPreferredSize(defaultButtonSize, defaultButtonSize);
	}

	/**
	 * Gets the default size of the tool bar buttons.
	 *
	 * @return the size in pixels
	 */
	public static int getDefaultButtonSize()
	{
		return defaultButtonSize;
	}

	/**
	 * Sets the default size of the tool bar buttons created afterwards.
	 *
	 * @param pSize the size in pixels
	 */
	public static void setDefaultButtonSize(int pSize)
	{
		// Buttons already configured, including those of existing tables, keep their size, and
		// only later configureToolBarButton calls use the new value.
		defaultButtonSize = pSize;
	}

	/**
	 * Sets the cell formatter as method of an object.
	 *
	 * @param pObject the object
	 * @param pMethodName the method, with the parameters of {@link ICellFormatter#getCellFormat}
	 */
	public void setCellFormatter(Object pObject, String pMethodName)
	{
		// Turns the object and method name into an ICellFormatter listener and passes it to the
		// typed setter.
		setCellFormatter(new EventHandler<ICellFormatter>(ICellFormatter.class).createListener(pObject, pMethodName));
	}

	/**
	 * Updates the visibility and the enabled state of the tool bar buttons.
	 */
	protected void updateButtons()
	{
		IDataBook book = getDataBook();

		// bOpen needs an open book. bEditable also needs this table enabled and editable and the
		// book writable, and bSelected needs a selected row index of 0 or more. Because &&
		// short-circuits, book is never dereferenced when it is null.
		boolean bOpen = book != null && book.isOpen();
		boolean bEditable = enabled && isEditable() && bOpen && !book.isReadOnly();
		boolean bSelected = bOpen && book.getSelectedRow() >= 0;

		boolean bInsert = false;
		boolean bDelete = false;
		boolean bRestore = false;

		// These calls can throw ModelException, and since the assignments run in order, a failure
		// leaves the failing flag and every later one false. Restore needs the selected row to
		// have changes, e.g. an edited but unsaved row.
		try
		{
			bInsert = bEditable && book.isInsertAllowed();
			bDelete = bEditable && bSelected && book.isDeleteAllowed();
			bRestore = bEditable && bSelected && book.getDataRow(book.getSelectedRow()).isChanged();
		}
		catch (ModelException me)
		{
			// the buttons stay disabled for a book that can't be accessed
		}

		// In selection mode the four edit buttons are hidden whatever their visible flags say, and
		// only the finish button shows.
		butInsert.setVisible(insertVisible && !selectionVisible);
		butInsert.setEnabled(bInsert);
		butDelete.setVisible(deleteVisible && !selectionVisible);
		// Delete is also enabled when delete listeners exist on an open book, even if the table or
		// book is not editable, because the listeners replace the book delete.
		butDelete.setEnabled(bDelete || (enabled && bOpen && eventDelete != null && eventDelete.getListenerCount() > 0));
		butRestore.setVisible(restoreVisible && !selectionVisible);
		butRestore.setEnabled(bRestore);
		butEdit.setVisible(editVisible && !selectionVisible);
		butEdit.setEnabled(bEditable && bSelected);
		butFinishSelection.setVisible(selectionVisible);
		butFinishSelection.setEnabled(enabled && bOpen);

		// The move tool bar shows with a sort order column or at least one move listener. Without
		// either, moveSelectedRow would have no column to change.
		boolean bMove = sortOrderColumnName != null
						|| (eventMoveUp != null && eventMoveUp.getListenerCount() > 0)
						|| (eventMoveDown != null && eventMoveDown.getListenerCount() > 0);

		tbMove.setVisible(bMove);
		// Moving needs only a selected row and the move flags, not editability. At the first or
		// last row moveSelectedRow returns without changes.
		butMoveUp.setEnabled(enabled && bSelected && moveUpEnabled);
		butMoveDown.setEnabled(enabled && bSelected && moveDownEnabled);

		butReload.setEnabled(enabled && bOpen);
		butSearch.setVisible(searchVisible);
		butSearch.setEnabled(enabled && bOpen);
		butExport.setVisible(exportVisible);
		butExport.setEnabled(enabled && bOpen);

		// Reapplies the tool bar flag on every update, so it agrees with setToolBarVisible.
		panToolBars.setVisible(toolBarVisible);
	}

	/**
	 * Inserts a row. With a sort order column the row gets the next sort value, as last row or after
	 * the selected row.
	 *
	 * @throws ModelException if the insert fails
	 */
	public void doInsert() throws ModelException
	{
		IDataBook book = getDataBook();

		// With a sort order column and a non-empty book, the last row is selected first, so the
		// insert after the selected row lands at the end. Otherwise the new row follows the
		// current selection.
		if (sortOrderColumnName != null && sortInsertAsLast && book.getRowCount() > 0)
		{
			book.setSelectedRow(book.getRowCount() - 1);
		}

		book.insert(false);

		if (sortOrderColumnName != null)
		{
			// Renumbering gives the new row its index as sort value and shifts the following rows.
			// Example: with rows 0, 1, 2, inserting after row 0 with sortInsertAsLast false gives
			// the new row at index 1 the value 1, and the old rows 1 and 2 become 2 and 3.
			renumberSortOrder(book);
		}
	}

	/**
	 * Inserts a new row, as {@link #doInsert()} does, if the table shows a data book.
	 *
	 * @throws ModelException if the insert fails
	 */
	public void doNew() throws ModelException
	{
		// Without a data book nothing happens, whereas doInsert itself requires one.
		if (getDataBook() != null)
		{
			doInsert();
		}
	}

	/**
	 * Sets the sort order values of all rows to their position (starting with 0, the row index).
	 *
	 * @param pDataBook the data book
	 * @throws ModelException if the values can't be set
	 */
	private void renumberSortOrder(IDataBook pDataBook) throws ModelException
	{
		for (int i = 0, cnt = pDataBook.getRowCount(); i < cnt; i++)
		{
			IDataRow row = pDataBook.getDataRow(i);
			Object value = row.getValue(sortOrderColumnName);

			// Only rows whose value differs from the index are written, so a consistent book stays
			// unchanged. Example: values 3, 7 and null become 0, 1 and 2, while values 0, 1, 2
			// write nothing. A non-null value must be a Number, since it is cast for the
			// comparison.
			if (value == null || ((Number)value).doubleValue() != i)
			{
				row.setValue(sortOrderColumnName, createSortValue(pDataBook, i));
			}
		}
	}

	/**
	 * Creates a sort order value with the type of the sort order column.
	 *
	 * @param pDataBook the data book
	 * @param pValue the value
	 * @return the value as integer, long or decimal
	 * @throws ModelException if the column does not exist
	 */
	private Object createSortValue(IDataBook pDataBook, int pValue) throws ModelException
	{
		// The column's data type decides the boxing, so the written value has the class the column
		// stores: Integer and Long columns get that type, and any other type gets a BigDecimal.
		Class<?> type = pDataBook.getRowDefinition().getColumnDefinition(sortOrderColumnName).getDataType().getTypeClass();

		if (type == Integer.class)
		{
			return Integer.valueOf(pValue);
		}
		else if (type == Long.class)
		{
			return Long.valueOf(pValue);
		}

		return java.math.BigDecimal.valueOf(pValue);
	}

	/**
	 * Deletes the selected row, or calls the delete listeners instead.
	 *
	 * @throws Throwable if the delete fails
	 */
	public void doDelete() throws Throwable
	{
		// Any registered delete listener replaces the book delete entirely, and the event carries
		// the command "delete".
		if (eventDelete != null && eventDelete.getListenerCount() > 0)
		{
			eventDelete.dispatchEvent(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, "delete"));
		}
		else
		{
			getDataBook().delete();
		}
	}

	/**
	 * Restores the selected row.
	 *
	 * @throws ModelException if the restore fails
	 */
	public void doRestore() throws ModelException
	{
		getDataBook().restoreSelectedRow();
	}

	/**
	 * Starts editing the selected cell.
	 */
	public void doEdit()
	{
		startEditing();
	}

	/**
	 * Moves the selected row up, or calls the move up listeners instead.
	 *
	 * @throws Throwable if moving fails
	 */
	public void doMoveUp() throws Throwable
	{
		// Listeners replace the sort order swap. The event carries "moveUp", as doMoveDown sends
		// "moveDown".
		if (eventMoveUp != null && eventMoveUp.getListenerCount() > 0)
		{
			eventMoveUp.dispatchEvent(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, "moveUp"));
		}
		else
		{
			moveSelectedRow(-1);
		}
	}

	/**
	 * Moves the selected row down, or calls the move down listeners instead.
	 *
	 * @throws Throwable if moving fails
	 */
	public void doMoveDown() throws Throwable
	{
		if (eventMoveDown != null && eventMoveDown.getListenerCount() > 0)
		{
			eventMoveDown.dispatchEvent(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, "moveDown"));
		}
		else
		{
			moveSelectedRow(1);
		}
	}

	/**
	 * Swaps the sort order values of the selected row and its neighbour.
	 *
	 * @param pDirection -1 for up, 1 for down
	 * @throws ModelException if the values can't be changed
	 */
	private void moveSelectedRow(int pDirection) throws ModelException
	{
		IDataBook book = getDataBook();

		// Without a sort order column or a book nothing changes.
		if (sortOrderColumnName == null || book == null)
		{
			return;
		}

		int iRow = book.getSelectedRow();
		int iOther = iRow + pDirection;

		// Without a selected row, or with a neighbour outside the book, nothing changes. For
		// example, moving up row 0 gives iOther -1 and returns.
		if (iRow < 0 || iOther < 0 || iOther >= book.getRowCount())
		{
			return;
		}

		// Renumbering first makes each value equal its row index, so the swap below exchanges two
		// adjacent positions even after gaps or nulls.
		renumberSortOrder(book);

		Object oValue = book.getDataRow(iRow).getValue(sortOrderColumnName);
		Object oOther = book.getDataRow(iOther).getValue(sortOrderColumnName);

		// Values are written through the book's selected row, so each row is selected before its
		// value is set. The neighbour gets the moved row's value and the moved row gets the
		// neighbour's.
		book.setSelectedRow(iOther);
		book.setValue(sortOrderColumnName, oValue);
		book.setSelectedRow(iRow);
		book.setValue(sortOrderColumnName, oOther);
		// Stores all rows of the book, including those renumbered above.
		book.saveAllRows();

		// The moved row now holds oOther, so searching for that value finds it wherever the book
		// places it after saving. Example: moving row 2 up swaps values 2 and 1, and the search
		// for 1 selects the moved row at its new index.
		int iMoved = book.searchNext(new jvx.rad.model.condition.Equals(sortOrderColumnName, oOther));

		// A negative result means not found, and the selection then stays on the original index
		// set above.
		if (iMoved >= 0)
		{
			book.setSelectedRow(iMoved);
		}
	}

	/**
	 * Reloads the data book.
	 *
	 * @throws ModelException if the reload fails
	 */
	public void doReload() throws ModelException
	{
		getDataBook().reload();
	}

	/**
	 * Shows or hides the search field of the data tool bar.
	 *
	 * @throws ModelException if the filter can't be reset
	 */
	public void doSearch() throws ModelException
	{
		// The filter editor is created on the first click, hidden, bound to the current book and
		// inserted directly after the search button, so later clicks only toggle it.
		if (feSearch == null)
		{
			feSearch = new FilterEditor();
			feSearch.setAutoSearch(true);
			feSearch.setPreferredSize(150, defaultButtonSize);
			feSearch.setDataRow(getDataBook());
			feSearch.setVisible(false);

			tbData.add(feSearch, tbData.indexOf(butSearch) + 1);
		}

		// Each click flips visibility. Showing focuses the field for typing, and hiding sets its
		// value to null so no search text remains.
		boolean bShow = !feSearch.isVisible();

		feSearch.setVisible(bShow);

		if (bShow)
		{
			feSearch.requestFocus();
		}
		else
		{
			feSearch.setValue(null);
		}
	}

	/**
	 * Exports the exported columns of all rows as CSV file, which is offered for saving by the
	 * launcher.
	 *
	 * @throws Throwable if the export fails
	 */
	public void doExport() throws Throwable
	{
		IDataBook book = getDataBook();

		// A book without a name exports as export.csv, otherwise as the book name plus .csv, with
		// the text encoded as UTF-8.
		String sName = book.getName() == null ? "export" : book.getName();
		FileHandle file = new FileHandle(sName + ".csv", createExport().getBytes(StandardCharsets.UTF_8));

		// The file is only offered when a launcher is found among the parent components.
		ILauncher launcher = findLauncher();

		if (launcher != null)
		{
			launcher.saveFileHandle(file, file.getFileName());
		}
	}

	/**
	 * Creates the CSV text of the exported columns of all rows.
	 *
	 * @return the CSV text
	 * @throws ModelException if the data book can't be read
	 */
	public String createExport() throws ModelException
	{
		IDataBook book = getDataBook();
		String[] columns = getExportedColumnNames();
		IRowDefinition rowdef = book.getRowDefinition();

		StringBuilder sb = new StringBuilder();

		// The header uses the column label, or the default label when none is set, in the same
		// column order as the data lines.
		if (exportLabels)
		{
			for (int i = 0; i < columns.length; i++)
			{
				ColumnDefinition coldef = rowdef.getColumnDefinition(columns[i]);

				appendCsv(sb, i, coldef.getLabel() != null ? coldef.getLabel() : coldef.getDefaultLabel());
			}

			// Lines end with CR LF.
			sb.append("\r\n");
		}

		// Fetching all rows first makes getRowCount cover the whole result, not only the rows
		// loaded so far.
		book.fetchAll();

		for (int row = 0, cnt = book.getRowCount(); row < cnt; row++)
		{
			IDataRow dataRow = book.getDataRow(row);

			for (int i = 0; i < columns.length; i++)
			{
				// A null string becomes an empty field, since appendCsv then writes only the
				// separator.
				appendCsv(sb, i, dataRow.getValueAsString(columns[i]));
			}

			sb.append("\r\n");
		}

		return sb.toString();
	}

	/**
	 * Appends a CSV value.
	 *
	 * @param pBuilder the text
	 * @param pIndex the column index
	 * @param pValue the value
	 */
	private static void appendCsv(StringBuilder pBuilder, int pIndex, String pValue)
	{
		// The separator precedes every value but the first, so a line of n columns has n-1
		// semicolons even when values are empty.
		if (pIndex > 0)
		{
			pBuilder.append(';');
		}

		if (pValue != null)
		{
			// Values with a semicolon, quote or line break are wrapped in quotes with inner quotes
			// doubled, e.g. a;b"c becomes "a;b""c", and other values are written as they are.
			if (pValue.indexOf(';') >= 0 || pValue.indexOf('"') >= 0 || pValue.indexOf('\n') >= 0 || pValue.indexOf('\r') >= 0)
			{
				pBuilder.append('"').append(pValue.replace("\"", "\"\"")).append('"');
			}
			else
			{
				pBuilder.append(pValue);
			}
		}
	}

	/**
	 * Gets the exported columns: the export columns, all columns or the visible columns, without
	 * the forbidden columns.
	 *
	 * @return the exported columns
	 */
	protected String[] getExportedColumnNames()
	{
		IDataBook book = getDataBook();
		String[] columns;

		// Priority: all columns of the row definition first, then the explicit list unless visible
		// export is forced, then the table's column view, then the row definition's table column
		// view.
		if (exportAllColumnNames)
		{
			columns = book.getRowDefinition().getColumnNames();
		}
		else if (exportColumnNames != null && !exportAllVisibleColumnNames)
		{
			columns = exportColumnNames;
		}
		else if (getColumnView() != null)
		{
			columns = getColumnView().getColumnNames();
		}
		else
		{
			columns = book.getRowDefinition().getColumnView(ITableControl.class).getColumnNames();
		}

		if (forbiddenExportColumnNames == null)
		{
			return columns;
		}

		// Forbidden columns are removed while the order of the remaining columns is kept, e.g. A,
		// B, C with B forbidden gives A, C.
		List<String> forbidden = Arrays.asList(forbiddenExportColumnNames);
		List<String> result = new ArrayList<String>();

		for (String sColumn : columns)
		{
			if (!forbidden.contains(sColumn))
			{
				result.add(sColumn);
			}
		}

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Finds the launcher in the parents of this table.
	 *
	 * @return the launcher or <code>null</code>
	 */
	private ILauncher findLauncher()
	{
		// Walks up the parents until one is a launcher, and returns null when none is.
		IComponent comp = getParent();

		while (comp != null && !(comp instanceof ILauncher))
		{
			comp = comp.getParent();
		}

		return (ILauncher)comp;
	}

	/**
	 * Adds the selected row to the selected rows, or removes it, while the selection is visible.
	 *
	 * @param pEvent the mouse event
	 */
	public void doToggleRowSelection(UIMouseEvent pEvent)
	{
		IDataBook book = getDataBook();

		// Acts only while the selection is visible and a row is selected, and uses the book's
		// selected row at the time of the click.
		if (selectionVisible && book != null && book.getSelectedRow() >= 0)
		{
			Integer row = Integer.valueOf(book.getSelectedRow());

			// remove returns false when the index was absent, and the index is then added, so a
			// second click on a row deselects it. The tree set keeps the indexes ascending and
			// free of duplicates.
			if (!selectedRows.remove(row))
			{
				selectedRows.add(row);
			}
		}
	}

	/**
	 * Finishes the row selection: the selection finished listeners are called and the selection is
	 * hidden.
	 *
	 * @throws Throwable if a listener fails
	 */
	public void doFinishSelection() throws Throwable
	{
		try
		{
			// Listeners run while the collected rows are still available through getSelectedRows.
			if (eventSelectionFinished != null)
			{
				eventSelectionFinished.dispatchEvent(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, "selectionFinished"));
			}
		}
		finally
		{
			// Runs even when a listener throws, and hiding the selection removes all finish
			// listeners, so they fire for this round only.
			setSelectionVisible(false);
		}
	}

	/**
	 * Gets the rows selected while the selection was visible, ascending.
	 *
	 * @return the row indexes
	 */
	public int[] getSelectedRows()
	{
		int[] result = new int[selectedRows.size()];
		int i = 0;

		// The tree set iterates in ascending order, e.g. clicks on rows 4, 1, 4, 2 give 1, 2.
		for (Integer row : selectedRows)
		{
			result[i++] = row.intValue();
		}

		return result;
	}

	/**
	 * Sets whether rows can be selected for a multi-row action. Showing the selection clears the
	 * selected rows.
	 *
	 * @param pVisible <code>true</code> to show the selection
	 */
	public void setSelectionVisible(boolean pVisible)
	{
		selectionVisible = pVisible;

		// Showing starts an empty collection. Hiding keeps the collected rows but drops the finish
		// listeners, so a caller registers them again for each selection round.
		if (pVisible)
		{
			selectedRows.clear();
		}
		else if (eventSelectionFinished != null)
		{
			eventSelectionFinished.removeAllListeners();
		}

		// Switches between the edit buttons and the finish button.
		updateButtons();
	}

	/**
	 * Gets whether rows can be selected for a multi-row action.
	 *
	 * @return <code>true</code> if the selection is shown
	 */
	public boolean isSelectionVisible()
	{
		return selectionVisible;
	}

	/**
	 * Gets the delete event. With listeners, the delete button calls them instead of deleting.
	 *
	 * @return the event
	 */
	public ActionHandler eventDelete()
	{
		// Created lazily, and updateButtons and doDelete treat a missing handler like one without
		// listeners, as they do for the move events.
		if (eventDelete == null)
		{
			eventDelete = new ActionHandler();
		}

		return eventDelete;
	}

	/**
	 * Gets the move up event. With listeners, the move up button calls them instead of moving.
	 *
	 * @return the event
	 */
	public ActionHandler eventMoveUp()
	{
		if (eventMoveUp == null)
		{
			eventMoveUp = new ActionHandler();
		}

		return eventMoveUp;
	}

	/**
	 * Gets the move down event. With listeners, the move down button calls them instead of moving.
	 *
	 * @return the event
	 */
	public ActionHandler eventMoveDown()
	{
		if (eventMoveDown == null)
		{
			eventMoveDown = new ActionHandler();
		}

		return eventMoveDown;
	}

	/**
	 * Gets the event that is called when the row selection is finished. Its listeners are removed
	 * when the selection is hidden.
	 *
	 * @return the event
	 */
	public ActionHandler eventSelectionFinished()
	{
		if (eventSelectionFinished == null)
		{
			eventSelectionFinished = new ActionHandler();
		}

		return eventSelectionFinished;
	}

	/**
	 * Adds a tool bar.
	 *
	 * @param pToolBar the tool bar
	 */
	public void addToolBar(IToolBar pToolBar)
	{
		// Kept in the list for index access and in the panel for display, so both must change
		// together, as removeToolBar does.
		toolBars.add(pToolBar);
		panToolBars.add(pToolBar);
	}

	/**
	 * Removes the tool bar at the index.
	 *
	 * @param pIndex the index
	 */
	public void removeToolBar(int pIndex)
	{
		// An index outside the list throws from List.get.
		removeToolBar(toolBars.get(pIndex));
	}

	/**
	 * Removes a tool bar.
	 *
	 * @param pToolBar the tool bar
	 */
	public void removeToolBar(IToolBar pToolBar)
	{
		// The panel is only changed for a tool bar that belonged to this table.
		if (toolBars.remove(pToolBar))
		{
			panToolBars.remove(pToolBar);
		}
	}

	/**
	 * Removes all tool bars, including the standard tool bars.
	 */
	public void removeAllToolBars()
	{
		while (!toolBars.isEmpty())
		{
			// Removes from the end until the list is empty, standard tool bars included. Their
			// buttons still exist and are still updated, but no longer shown.
			removeToolBar(toolBars.size() - 1);
		}
	}

	/**
	 * Gets the tool bar at the index. The standard tool bars are 0 (edit), 1 (move) and 2 (data).
	 *
	 * @param pIndex the index
	 * @return the tool bar
	 */
	public IToolBar getToolBar(int pIndex)
	{
		// Indexes shift when a tool bar with a lower index is removed.
		return toolBars.get(pIndex);
	}

	/**
	 * Sets whether the tool bars are visible.
	 *
	 * @param pVisible <code>true</code> to show the tool bars
	 */
	public void setToolBarVisible(boolean pVisible)
	{
		toolBarVisible = pVisible;

		// updateButtons applies the same flag, so the panel keeps this visibility on later
		// updates.
		panToolBars.setVisible(pVisible);
	}

	/**
	 * Gets whether the tool bars are visible.
	 *
	 * @return <code>true</code> if the tool bars are shown
	 */
	public boolean isToolBarVisible()
	{
		return toolBarVisible;
	}

	/**
	 * Sets the area of the tool bars: {@link #AREA_TOP}, {@link #AREA_LEFT}, {@link #AREA_BOTTOM}
	 * or {@link #AREA_RIGHT}.
	 *
	 * @param pArea the area
	 */
	public void setToolBarArea(int pArea)
	{
		toolBarArea = pArea;

		String sConstraint;

		// Any value other than left, bottom or right falls back to north, while the field keeps
		// the given value.
		switch (pArea)
		{
			case AREA_LEFT:
				sConstraint = UIBorderLayout.WEST;
				break;
			case AREA_BOTTOM:
				sConstraint = UIBorderLayout.SOUTH;
				break;
			case AREA_RIGHT:
				sConstraint = UIBorderLayout.EAST;
				break;
			default:
				sConstraint = UIBorderLayout.NORTH;
		}

		// Removing and re-adding is how the panel takes the new border constraint.
		panMain.remove(panToolBars);
		panMain.add(panToolBars, sConstraint);
	}

	/**
	 * Gets the area of the tool bars.
	 *
	 * @return the area
	 */
	public int getToolBarArea()
	{
		return toolBarArea;
	}

	/**
	 * Sets whether the user may move the tool bars.
	 *
	 * @param pMovable <code>true</code> if movable
	 */
	public void setToolBarMovable(boolean pMovable)
	{
		toolBarMovable = pMovable;
	}

	/**
	 * Gets whether the user may move the tool bars.
	 *
	 * @return <code>true</code> if movable
	 */
	public boolean isToolBarMovable()
	{
		return toolBarMovable;
	}

	/**
	 * Sets the height of the table rows.
	 *
	 * @param pHeight the height in pixels
	 */
	public void setRowHeight(int pHeight)
	{
		rowHeight = pHeight;

		// Besides the field, the height is stored under the "rowHeight" key with putObject.
		putObject("rowHeight", Integer.valueOf(pHeight));
	}

	/**
	 * Gets the height of the table rows.
	 *
	 * @return the height in pixels, -1 for the default height
	 */
	public int getRowHeight()
	{
		return rowHeight;
	}

	/**
	 * Sets the sort order column, used to order rows with the move buttons and to number inserted
	 * rows.
	 *
	 * @param pColumnName the column
	 */
	public void setSortOrderColumnName(String pColumnName)
	{
		sortOrderColumnName = pColumnName;

		// The move tool bar's visibility depends on this column, so the buttons are updated.
		updateButtons();
	}

	/**
	 * Gets the sort order column.
	 *
	 * @return the column
	 */
	public String getSortOrderColumnName()
	{
		return sortOrderColumnName;
	}

	/**
	 * Sets whether inserted rows are sorted as last rows, or after the selected row.
	 *
	 * @param pLast <code>true</code> for last
	 */
	public void setSortInsertAsLast(boolean pLast)
	{
		// Read only by doInsert, so no button update is needed.
		sortInsertAsLast = pLast;
	}

	/**
	 * Gets whether inserted rows are sorted as last rows.
	 *
	 * @return <code>true</code> for last
	 */
	public boolean isSortInsertAsLast()
	{
		return sortInsertAsLast;
	}

	/**
	 * Sets whether the insert button is visible.
	 *
	 * @param pVisible <code>true</code> to show
	 */
	public void setInsertVisible(boolean pVisible)
	{
		insertVisible = pVisible;
		// Each visibility flag is only read by updateButtons, which is called to apply it at once.
		updateButtons();
	}

	/**
	 * Gets whether the insert button is visible.
	 *
	 * @return <code>true</code> if shown
	 */
	public boolean isInsertVisible()
	{
		return insertVisible;
	}

	/**
	 * Sets whether the delete button is visible.
	 *
	 * @param pVisible <code>true</code> to show
	 */
	public void setDeleteVisible(boolean pVisible)
	{
		deleteVisible = pVisible;
		updateButtons();
	}

	/**
	 * Gets whether the delete button is visible.
	 *
	 * @return <code>true</code> if shown
	 */
	public boolean isDeleteVisible()
	{
		return deleteVisible;
	}

	/**
	 * Sets whether the restore button is visible.
	 *
	 * @param pVisible <code>true</code> to show
	 */
	public void setRestoreVisible(boolean pVisible)
	{
		restoreVisible = pVisible;
		updateButtons();
	}

	/**
	 * Gets whether the restore button is visible.
	 *
	 * @return <code>true</code> if shown
	 */
	public boolean isRestoreVisible()
	{
		return restoreVisible;
	}

	/**
	 * Sets whether the edit button is visible.
	 *
	 * @param pVisible <code>true</code> to show
	 */
	public void setEditVisible(boolean pVisible)
	{
		editVisible = pVisible;
		updateButtons();
	}

	/**
	 * Gets whether the edit button is visible.
	 *
	 * @return <code>true</code> if shown
	 */
	public boolean isEditVisible()
	{
		return editVisible;
	}

	/**
	 * Sets whether the search button is visible.
	 *
	 * @param pVisible <code>true</code> to show
	 */
	public void setSearchVisible(boolean pVisible)
	{
		searchVisible = pVisible;
		updateButtons();
	}

	/**
	 * Gets whether the search button is visible.
	 *
	 * @return <code>true</code> if shown
	 */
	public boolean isSearchVisible()
	{
		return searchVisible;
	}

	/**
	 * Sets whether the export button is visible.
	 *
	 * @param pVisible <code>true</code> to show
	 */
	public void setExportVisible(boolean pVisible)
	{
		exportVisible = pVisible;
		updateButtons();
	}

	/**
	 * Gets whether the export button is visible.
	 *
	 * @return <code>true</code> if shown
	 */
	public boolean isExportVisible()
	{
		return exportVisible;
	}

	/**
	 * Sets whether moving the selected row up is enabled.
	 *
	 * @param pEnabled <code>true</code> to enable
	 */
	public void setMoveUpEnabled(boolean pEnabled)
	{
		moveUpEnabled = pEnabled;
		// The move flags are combined with the enabled state and the row selection in
		// updateButtons.
		updateButtons();
	}

	/**
	 * Gets whether moving the selected row up is enabled.
	 *
	 * @return <code>true</code> if enabled
	 */
	public boolean isMoveUpEnabled()
	{
		return moveUpEnabled;
	}

	/**
	 * Sets whether moving the selected row down is enabled.
	 *
	 * @param pEnabled <code>true</code> to enable
	 */
	public void setMoveDownEnabled(boolean pEnabled)
	{
		moveDownEnabled = pEnabled;
		updateButtons();
	}

	/**
	 * Gets whether moving the selected row down is enabled.
	 *
	 * @return <code>true</code> if enabled
	 */
	public boolean isMoveDownEnabled()
	{
		return moveDownEnabled;
	}

	/**
	 * Sets the exported columns.
	 *
	 * @param pColumnNames the columns, <code>null</code> for the visible columns
	 */
	public void setExportColumnNames(String[] pColumnNames)
	{
		// Export settings are read only when exporting, so the buttons need no update.
		exportColumnNames = pColumnNames;
	}

	/**
	 * Gets the exported columns.
	 *
	 * @return the columns
	 */
	public String[] getExportColumnNames()
	{
		return exportColumnNames;
	}

	/**
	 * Sets the columns that are never exported.
	 *
	 * @param pColumnNames the columns
	 */
	public void setForbiddenExportColumnNames(String[] pColumnNames)
	{
		forbiddenExportColumnNames = pColumnNames;
	}

	/**
	 * Gets the columns that are never exported.
	 *
	 * @return the columns
	 */
	public String[] getForbiddenExportColumnNames()
	{
		return forbiddenExportColumnNames;
	}

	/**
	 * Sets whether all columns of the row definition are exported.
	 *
	 * @param pAll <code>true</code> to export all columns
	 */
	public void setExportAllColumnNames(boolean pAll)
	{
		// Takes precedence over the explicit list and the visible columns in
		// getExportedColumnNames.
		exportAllColumnNames = pAll;
	}

	/**
	 * Gets whether all columns of the row definition are exported.
	 *
	 * @return <code>true</code> if all columns are exported
	 */
	public boolean isExportAllColumnNames()
	{
		return exportAllColumnNames;
	}

	/**
	 * Sets whether the visible columns of the table are exported.
	 *
	 * @param pAllVisible <code>true</code> to export the visible columns
	 */
	public void setExportAllVisibleColumnNames(boolean pAllVisible)
	{
		// Makes getExportedColumnNames skip the explicit list and use the table's visible columns.
		exportAllVisibleColumnNames = pAllVisible;
	}

	/**
	 * Gets whether the visible columns of the table are exported.
	 *
	 * @return <code>true</code> if the visible columns are exported
	 */
	public boolean isExportAllVisibleColumnNames()
	{
		return exportAllVisibleColumnNames;
	}

	/**
	 * Sets whether the column labels are exported as first line.
	 *
	 * @param pLabels <code>true</code> to export the labels
	 */
	public void setExportLabels(boolean pLabels)
	{
		// Decides whether createExport writes the header line.
		exportLabels = pLabels;
	}

	/**
	 * Gets whether the column labels are exported as first line.
	 *
	 * @return <code>true</code> if the labels are exported
	 */
	public boolean isExportLabels()
	{
		return exportLabels;
	}

	//****************************************************************
	// Inner classes
	//****************************************************************

	/**
	 * The <code>ButtonStateControl</code> updates the tool bar buttons when the data book changes.
	 */
	private final class ButtonStateControl implements IControl
	{
		/**
		 * {@inheritDoc}
		 */
		public void notifyRepaint()
		{
			// Each repaint notification from the data book recomputes the buttons, keeping them in
			// step with selection and row changes.
			updateButtons();
		}

		/**
		 * The buttons hold no edited value.
		 */
		public void saveEditing()
		{
			// the buttons have no pending input
		}

		/**
		 * The buttons hold no edited value.
		 */
		public void cancelEditing()
		{
			// the buttons have no pending input
		}
	}
}
