/*
 * Shows an editable matrix with one row per assignee row and one yes/no column per row of the
 * referenced selection databook, and turns each tick or untick into an insert or delete on the
 * assignment databook. installComponent builds an in-memory databook whose structure comes from
 * createRowDefinition: read-only copies of the assignees' visible table columns, followed by
 * generated tick columns. doRepaintImmediate rebuilds that structure when the visible columns
 * change, then refills every row, ticking a cell wherever a matching assignment row exists. Cell
 * edits reach doUpdateAssignment and row changes reach doSynchronizeSelection, which moves the
 * assignees selection to match. The two hash maps filled in createRowDefinition link the generated
 * columns to referenced rows and labels, and they are rebuilt together with the structure.
 */
package com.obnodor.apps.components;

import com.obnodor.rad.application.ApplicationUtil;
import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.MemDataBook;

import java.beans.Beans;
import java.util.Arrays;
import java.util.HashMap;

import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.Style;
import jvx.rad.util.ExceptionHandler;

/**
  * This is the internal implementation of a assignment-matrix designer component.
 *
 */
public class AssignmentMatrix extends AbstractAssignmentControl
{
	/**
	 * Editor of every generated column; the class writes "Y" for assigned, and doUpdateAssignment
	 * reads "N" as unassign and any other value as assign.
	 */
	public static final UIChoiceCellEditor YESNO_EDITOR = new UIChoiceCellEditor(new Object[] {"Y", "N"}, new String[] {"CHECK_YES_SMALL", "CHECK_SMALL"}, "CHECK_SMALL");

	/** the main panel layout */
	private transient UIFormLayout flMain = new UIFormLayout();
	
	/**
	 * Backing book of the table, created in installComponent and set to null in
	 * uninstallComponent; its rows are a snapshot that doRepaintImmediate throws away and refills.
	 */
	private transient MemDataBook mdbSelection;
	
	/**
	 * Sample book shared by every instance in design mode, created on first use by
	 * getInternalDesignModeData.
	 */
	private static IDataBook internalDesignModeData = null;

	////////////////////////////////////
	// GUI-Components
	////////////////////////////////////

	private transient NavigationTable navSelection = new NavigationTable();

	/**
	 * Generated column name to the referenced row index it was built from, e.g. "ASSIGN_COLUMN2"
	 * to 2, used to copy key values when assigning.
	 */
	private transient HashMap<String, Integer> hmColumnRowNumMapping = new HashMap<String, Integer>();
	/**
	 * Display label to generated column name; if two referenced rows share a label, the later
	 * row's column wins, so only that column gets ticked on refill.
	 */
	private transient HashMap<String, String> hmLabelColumnMapping = new HashMap<String, String>();
	/**
	 * Visible assignee columns at the last build; they are the copied columns, the key for
	 * matching matrix rows to assignee rows, and the value compared in doRepaintImmediate to
	 * detect structure changes.
	 */
	private transient String[] saVisibleAssigneeColumns;
	private transient ColumnView columnView;
	/**
	 * Read once, when the instance is created.
	 */
	private transient boolean designMode = Beans.isDesignTime();
	

	/**
	 * Creates a new instance of an assignment-matrix.
	 */
	public AssignmentMatrix()
	{
		super();
		init();
	}
	
	/**
	 * Initializes the component.
	 */
	private void init()
	{
		Style.addStyleNames(this, "assign_matrix");
		
		this.navSelection.setToolBarVisible(false);
		this.navSelection.setAutoResize(false);
		Style.addStyleNames(this.navSelection, "selection");
			
		UIPanel panMain = new UIPanel(flMain);
		this.flMain.setMargins(0, 0, 0, 0);
		
		panMain.add(this.navSelection, flMain.getConstraints(0, 0, -1, -1));

		((UIPanel)uiResource).add(panMain);		
		
		// At design time there is no model, so the sample book gives the designer a grid to
		// render.
		if (designMode && this.navSelection.getDataBook() == null)
		{
			this.navSelection.setDataBook(getInternalDesignModeData());
		}
	}


	/**
	 * Editable and enabled state live only on the table, not on this component.
	 */
	public void setEditable(boolean pEditable)
	{
		navSelection.setEditable(pEditable);
	}
	
	public boolean isEditable()
	{
		return navSelection.isEditable();
	}
	
	@Override
	public void setEnabled(boolean pEnable)
	{
		this.navSelection.setEnabled(pEnable);
	}
	
	@Override
	public boolean isEnabled()
	{
		return this.navSelection.isEnabled();
	}

	@Override
	protected void installComponent() throws ModelException
	{
		super.installComponent();

		ReferenceDefinition refDefSelection = getSelectionReference();
		
		IDataBook idbReferenced = refDefSelection.getReferencedDataBook();
		
		IDataBook  idbAssignees = getAssignees();
		// Registers this control with the assignees book; uninstallComponent removes it again.
		idbAssignees.addControl(this);

		mdbSelection = new MemDataBook();
		mdbSelection.setDataSource(idbAssignees.getDataSource());
		mdbSelection.setName(idbAssignees.getName());
		// doRepaintImmediate saves each matrix row explicitly after filling it.
		mdbSelection.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATA_ROW);
		

		RowDefinition rd = createRowDefinition(idbReferenced, idbAssignees);
		
		mdbSelection.setRowDefinition(rd);
		// Users must not remove matrix rows; doRepaintImmediate allows insert and delete only
		// while refilling and turns both off again afterwards.
		mdbSelection.setDeleteEnabled(false);
		mdbSelection.open();
		
		// Sorts by the visible assignee columns in their view order.
		if (isSortByColumnName())
		{
			mdbSelection.setSort(new SortDefinition(saVisibleAssigneeColumns));
		}
		
		// Listeners are bound by method name, so renaming doUpdateAssignment or
		// doSynchronizeSelection breaks these bindings.
		mdbSelection.eventValuesChanged().addListener(this, "doUpdateAssignment");
		mdbSelection.eventAfterRowSelected().addListener(this, "doSynchronizeSelection");
		// The table shows the visible assignee columns first, then the tick columns in referenced
		// row order.
		mdbSelection.getRowDefinition().setColumnView(ITableControl.class, columnView);

		navSelection.setDataBook(mdbSelection);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doRepaintImmediate() throws Throwable
	{
		if (mdbSelection != null && mdbSelection.isOpen())
		{
			IDataBook idbAssignees = getAssignees();
	
			if (idbAssignees != null && 
				saVisibleAssigneeColumns != null &&
				!Arrays.equals(saVisibleAssigneeColumns, idbAssignees.getRowDefinition().getColumnView(ITableControl.class).getColumnNames()))
			{
				// the visible assignee columns changed, so the matrix structure has to be rebuilt
				mdbSelection.close();
				mdbSelection.setRowDefinition(createRowDefinition(getSelectionReference().getReferencedDataBook(), getAssignees()));
				mdbSelection.getRowDefinition().setColumnView(ITableControl.class, columnView);
				mdbSelection.open();
				// After the rebuild the arrays are equal, so this call goes straight to the refill
				// and recurses only one level.
				doRepaintImmediate();
				return;
			}
			else
			{
				// With an unchanged structure only the headers of the copied columns are refreshed
				// from the assignees labels.
				setColumnLabels(idbAssignees);
			}
	
			mdbSelection.setDeleteEnabled(true);
			mdbSelection.setInsertEnabled(true);
			// Dispatch is off so the refill's inserts and setValue calls do not reach
			// doUpdateAssignment or doSynchronizeSelection and write back to the assignment book.
			mdbSelection.eventValuesChanged().setDispatchEventsEnabled(false);
			mdbSelection.eventAfterRowSelected().setDispatchEventsEnabled(false);
			
			try
			{
				mdbSelection.deleteAllRows();
				IDataBook idbAssignment = getDataBook();
	
				if (idbAssignment != null && idbAssignees != null)
				{
					ReferenceDefinition refDefSelection = getSelectionReference();
					String sSelectionDisplayColumn = getSelectionDisplayColumn();
					
					idbAssignees.fetchAll();
					for (int i=0;i<idbAssignees.getRowCount();i++)
					{
						mdbSelection.insert(false);
						// Tick columns start empty and show as unticked until a matching
						// assignment row sets them.
						mdbSelection.setValues(saVisibleAssigneeColumns, idbAssignees.getDataRow(i).getValues(saVisibleAssigneeColumns));
						
						// The assignment rows shown for this assignee row are read from the
						// assignment page that belongs to it.
						IDataPage dataPage = idbAssignment.getDataPage(idbAssignees.getDataRow(i));
						dataPage.fetchAll();
						for (int j=0;j<dataPage.getRowCount();j++)
						{					
							IChangeableDataRow dataRow= dataPage.getDataRow(j);
	
							String sColumnName = refDefSelection.getColumnName(sSelectionDisplayColumn);
							
							// Rows pending deletion are shown unticked, so an unassign that is not
							// yet saved stays visible; rows with no display value are skipped.
							if (!dataRow.isDeleting() && dataRow.getValue(sColumnName) != null)
							{
								// E.g. an assignment row whose display value is "Admin" ticks the
								// column whose label is "Admin".
								mdbSelection.setValue(hmLabelColumnMapping.get(dataRow.getValueAsString(sColumnName)), "Y");
							}
						}
						// Saving ends the row so the next insert starts a new one.
						mdbSelection.saveSelectedRow();
					}
				}
	
				// Reselects the matrix row equal to the assignee book's current row; with no match
				// (negative result) the selection is left as the refill left it.
				int iRow = mdbSelection.searchNext(Filter.createEqualsFilter(idbAssignees, saVisibleAssigneeColumns, false));
				if (iRow >= 0)
				{
					mdbSelection.setSelectedRow(iRow);
				}
			}
			finally
			{
				// The finally block restores dispatch and the insert and delete locks even when
				// the refill fails.
				mdbSelection.eventValuesChanged().setDispatchEventsEnabled(true);
				mdbSelection.setDeleteEnabled(false);
				mdbSelection.setInsertEnabled(false);
				mdbSelection.eventAfterRowSelected().setDispatchEventsEnabled(true);
				setFirstNotifyRepaintCall(true);
			}
		}
		
	}

	/**
	 * Removes the registration from installComponent and, in design mode, puts the sample book
	 * back so the designer still shows a grid.
	 */
	@Override
	protected void uninstallComponent()
	{
		getAssignees().removeControl(this);
		
		super.uninstallComponent();

		mdbSelection = null;
		
		if (designMode)
		{
			this.navSelection.setDataBook(getInternalDesignModeData());
		}
		else
		{
			this.navSelection.setDataBook(null);
		}
	}

	/**
	 * Writes one cell edit through to the assignment book, either deleting the matching assignment
	 * row or restoring or inserting one; on failure the cell is set back to its value from before
	 * the edit.
	 */
	public void doUpdateAssignment(DataRowEvent pEvent) throws Throwable
	{
		this.setIgnoreRepaint(true);
		try
		{
			doSetDatasourceWriteBackIsolationLevel();
			
			// Only the first changed column is handled; the copied columns are read-only, so in
			// practice this is a tick column.
			String sColumnName = pEvent.getChangedColumnNames()[0];
			
			IDataBook idbAssignment = getDataBook();
			ReferenceDefinition refDefSelection = getSelectionReference();
			
			if ("N".equals(mdbSelection.getValue(sColumnName)))
			{
				// A tick column's label is the referenced display value, so it is matched against
				// the assignment column that references the display column, e.g. label "Admin"
				// finds the assignment row holding "Admin".
				String sLabel = pEvent.getChangedDataRow().getRowDefinition().getColumnDefinition(sColumnName).getLabel();
				
				int iRow = idbAssignment.searchNext(new Equals(refDefSelection.getColumnName(getSelectionDisplayColumn()), sLabel));
				
				if (iRow >= 0)
				{
					idbAssignment.setSelectedRow(iRow);
					
					// A row already marked for deletion is left as it is.
					if (!idbAssignment.isDeleting())
					{
						try
						{
							idbAssignment.delete();
						}
						catch (ModelException me)
						{
							// Reverts the cell to the value it had before the edit, so the matrix
							// matches the assignment book again.
							mdbSelection.setValue(sColumnName, pEvent.getOriginalDataRow().getValue(sColumnName));
							
							if (isShowAssignmentExceptions())
							{
								ExceptionHandler.show(me);
							}
							else
							{
								debug(me);
							}
						}
					}
				}
			}
			else
			{
				IDataBook idbReferenced = refDefSelection.getReferencedDataBook();

				String sLabel = pEvent.getChangedDataRow().getRowDefinition().getColumnDefinition(sColumnName).getLabel();
				
				int iRow = idbAssignment.searchNext(new Equals(refDefSelection.getColumnName(getSelectionDisplayColumn()), sLabel));
				
				if (iRow >= 0)
				{
					idbAssignment.setSelectedRow(iRow);
					
					// Ticking a row that is pending deletion restores it instead of inserting a
					// duplicate.
					if (idbAssignment.isDeleting())
					{
						idbAssignment.restoreSelectedRow();
					}
				}
				else
				{
					// E.g. "ASSIGN_COLUMN3" gives referenced row 3, whose key values are copied
					// below.
					int iRowRef = hmColumnRowNumMapping.get(sColumnName).intValue();
					
					try
					{	
						idbAssignment.insert(false);
						// Copies the referenced key values into the assignment's referencing
						// columns, pairing them in the reference definition's order.
						idbAssignment.setValues(refDefSelection.getColumnNames(),
												idbReferenced.getDataRow(iRowRef).getValues(refDefSelection.getReferencedColumnNames()));
						
						// Saves at once only with row-level isolation; otherwise the insert stays
						// pending in the assignment book.
						if (idbAssignment.getWritebackIsolationLevel() == IDataBook.WriteBackIsolationLevel.DATA_ROW)
						{
							idbAssignment.saveSelectedRow();
						}
	
					}
					catch (ModelException me)
					{
						// Drops the half-built insert before reverting the cell.
						idbAssignment.restoreSelectedRow();
						mdbSelection.setValue(sColumnName, pEvent.getOriginalDataRow().getValue(sColumnName));
						
						if (isShowAssignmentExceptions())
						{
							ExceptionHandler.show(me);
						}
						else
						{
							debug(me);
						}
					}
				}
			}
		}
		finally
		{
			this.setIgnoreRepaint(false);
		}
	}

	/**
	 * Moves the assignee selection to the row whose visible column values equal those of the newly
	 * selected matrix row.
	 */
	public void doSynchronizeSelection(DataBookEvent pEvent) throws Throwable
	{
		this.setIgnoreRepaint(true);
		try
		{
			IDataBook idbAssignees = getAssignees();
			
			int iRow = idbAssignees.searchNext(Filter.createEqualsFilter(pEvent.getChangedDataBook(), saVisibleAssigneeColumns, false));
			if (iRow >= 0)
			{
				try
				{
					idbAssignees.setSelectedRow(iRow);
				}
				catch (Throwable ex)
				{
					// If the assignees book refuses the move, the matrix is refilled so its
					// selection matches that book again before the error is passed on.
					doRepaintImmediate();
					throw ex;
				}
			}
		}
		finally
		{
			this.setIgnoreRepaint(false);
		}
	}
	
	private RowDefinition createRowDefinition(IDataBook pReferenced, IDataBook pAssignees) throws ModelException
	{
		RowDefinition rd = new RowDefinition();
		// A new view and cleared maps on each call, so no entry can point at a referenced row from
		// an earlier build.
		columnView = new ColumnView();
		
		hmColumnRowNumMapping.clear();
		hmLabelColumnMapping.clear();

		IRowDefinition rdAssignees = pAssignees.getRowDefinition();
		
		saVisibleAssigneeColumns = pAssignees.getRowDefinition().getColumnView(ITableControl.class).getColumnNames();
		
		for (String sVisibleColumn : saVisibleAssigneeColumns)
		{
			// Names in the view that have no column definition are skipped.
			if (rdAssignees.getColumnDefinitionIndex(sVisibleColumn) >= 0)
			{
				ColumnDefinition cd = rdAssignees.getColumnDefinition(sVisibleColumn);
				
				ColumnDefinition cdCloned = cd.clone();
				// Copies are read-only, so only the tick columns can be edited.
				cdCloned.setReadOnly(true);
				
				rd.addColumnDefinition(cdCloned);
	
				columnView.addColumnNames(sVisibleColumn);
			}
		}
		
		// Every referenced row is fetched because the number of tick columns equals the number of
		// rows that have a display value.
		pReferenced.fetchAll();

		// one yes/no column per referenced row
		for (int i=0;i<pReferenced.getRowCount();i++)
		{

			String sSelectionDisplayColumn = getSelectionDisplayColumn();
			Object oSelectionValue = pReferenced.getDataRow(i).getValue(sSelectionDisplayColumn);

			// A null display value adds no column, but the index still advances: with rows 0 and 2
			// set, the columns are ASSIGN_COLUMN0 and ASSIGN_COLUMN2.
			if (oSelectionValue != null)
			{
				String sColumnLabel = pReferenced.getDataRow(i).getValueAsString(sSelectionDisplayColumn);
				
				// Names come from the row index rather than the label, so any label text works and
				// the index leads back to its row.
				String sColumnName = "ASSIGN_COLUMN" + i;
				ColumnDefinition cd = new ColumnDefinition(sColumnName, new StringDataType(YESNO_EDITOR));
				cd.setLabel(sColumnLabel);
				
				rd.addColumnDefinition(cd);
				columnView.addColumnNames(sColumnName);
				
				hmColumnRowNumMapping.put(sColumnName, Integer.valueOf(i));
				hmLabelColumnMapping.put(sColumnLabel, sColumnName);
			}
		}
		
		return rd;
	}
	
	/**
	 * Copies labels only onto matrix columns with the same name as an assignee column, which
	 * normally means the copied visible columns.
	 */
	private void setColumnLabels(IDataBook pAssignees) throws ModelException
	{
		IRowDefinition rdAssignees = pAssignees.getRowDefinition();
		IRowDefinition rdSelection = mdbSelection.getRowDefinition();
	
		for (ColumnDefinition cd : rdAssignees.getColumnDefinitions())
		{
			String sColumnName = cd.getName();
			if (rdSelection.getColumnDefinitionIndex(sColumnName) >= 0)
			{
				rdSelection.getColumnDefinition(sColumnName).setLabel(cd.getLabel());
			}
		}
	}
	
	/**
	 * Simple method to support the form-designer in design-mode.
	 * @return internal databook
	 */
	protected static IDataBook getInternalDesignModeData()
	{
		// Built once on the first call; later calls return the same book.
		if (internalDesignModeData == null)
		{
			try
			{
				// Loaded by class name through reflection.
				internalDesignModeData = (IDataBook)Class.forName("com.obnodor.rad.model.mem.MemDataBook").newInstance();
				internalDesignModeData.setName("internalDesignModeData");
				internalDesignModeData.getRowDefinition().addColumnDefinition(new ColumnDefinition("A"));
				internalDesignModeData.getRowDefinition().addColumnDefinition(new ColumnDefinition("B", new StringDataType(ApplicationUtil.YESNO_EDITOR)));
				internalDesignModeData.getRowDefinition().addColumnDefinition(new ColumnDefinition("C", new StringDataType(ApplicationUtil.YESNO_EDITOR)));
				internalDesignModeData.getRowDefinition().addColumnDefinition(new ColumnDefinition("D", new StringDataType(ApplicationUtil.YESNO_EDITOR))); 

				internalDesignModeData.open();

				internalDesignModeData.insert(false);
				internalDesignModeData.setValues(null, new Object[] {"Test 1", "Y", "N", "N"});

				internalDesignModeData.insert(false);
				internalDesignModeData.setValues(null, new Object[] {"Test 2", "N", "Y", "Y"});

				internalDesignModeData.insert(false);
				internalDesignModeData.setValues(null, new Object[] {"Test 3", "Y", "Y", "N"});

				internalDesignModeData.insert(false);
				internalDesignModeData.setValues(null, new Object[] {"Test 4", "N", "N", "N"});

				// Saves the last inserted row and selects the first sample row.
				internalDesignModeData.saveSelectedRow();
				internalDesignModeData.setSelectedRow(0);
				
			}
			catch (Exception ex)
			{
				//ignore
			}
		}
		
		// Stays null when creating the instance fails.
		return internalDesignModeData;
	}
	
}   // AssignmentMatrix
