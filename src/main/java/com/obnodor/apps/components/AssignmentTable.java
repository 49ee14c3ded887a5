package com.obnodor.apps.components;

import com.obnodor.rad.application.ApplicationUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;

import java.beans.Beans;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.Style;
import jvx.rad.util.ExceptionHandler;

/**
 * A AssignmentTable is able to assign elements to another IDataBook it references.
 */
public class AssignmentTable extends AbstractAssignmentControl
{
	/** The column name used in SelectionDatabook. */
	public static final String COLUMN_ASSIGNED = "ASSIGNED";	
	
	/** A YES/NO editor for the editing checkbox states. */
	public static final UIChoiceCellEditor YESNO_EDITOR = 
			new UIChoiceCellEditor(
				new Object[] {
					"Y",
					"N"
				}, new String[] {"CHECK_YES_SMALL", "CHECK_SMALL"},
				"CHECK_SMALL"
			);

	
	//****************************************************************
	// Members
	//****************************************************************

	/** The main form layout of the table.*/
	private transient UIFormLayout flMain;
	
	/** A local in memory databook representing assigned yes/no wrt the referenced superset databook.*/
	private transient MemDataBook mdbSelection;

	/** Used databook in design mode only. */
	private static IDataBook internalDesignModeData = null;
	
	/** The panel for the search control and search button. */
	private transient UIPanel panSearch;
	
	/** The internal selected view's UITable instance.*/
	private transient NavigationTable navSelection;

	/** The {@link ColumnView} used for the selection table. */
	private transient ColumnView columnView;

	/** A button to resets the search.*/
	private transient UIButton butResetSearch;

	/** The filter editor for searching the query. */ 
	private transient FilterEditor feSelection;
	
	/** The checkbox to select or deselect al rows. */
	private transient UICheckBox cbSelectAll;
	
	/**
	 * Designtime switch to prevent binding to data books.
	 */
	private transient boolean designMode;

	
	//****************************************************************
    // Initialization
    //****************************************************************
	
	/**
	 * Constructor. By default no binding is established.
	 */
	public AssignmentTable()
	{
	  super();
	  
	  // The child components are created before init() runs, because init() lays them out and
	  // wires their listeners.
	  flMain = new UIFormLayout();
	  navSelection = new NavigationTable();
	  butResetSearch = new UIButton();
	  feSelection = new FilterEditor();
	  cbSelectAll = new UICheckBox();
	  // Read before init(), which uses it to decide whether to show sample data.
	  designMode = Beans.isDesignTime();

	  init();
	}
	
	//****************************************************************
    // Subclass definition
    //****************************************************************
	
	/**
	 * Initializes the component.
	 */
	private void init()
	{
	  Style.addStyleNames(this,new String[] {"assign_table"});
	  Style.addStyleNames(navSelection,new String[] {"selection"});
	  
	  navSelection.setToolBarVisible(false);
	  navSelection.setTableHeaderVisible(false);
	  
	  butResetSearch.setBackground(null);
	  Style.addStyleNames(butResetSearch,new String[] {"resetsearch"});
	  butResetSearch.setBorderOnMouseEntered(true);
	  butResetSearch.setImage(jvx.rad.genui.UIImage.getImage("/com/obnodor/apps/components/images/reset.png"));
	  
	  butResetSearch.setFocusable(false);
	  butResetSearch.setMargins(2, 2, 2, 2);
	  butResetSearch.setToolTipText("Clear Search");
	  // Bound by method name, so renaming doResetSearch breaks the reset button.
	  butResetSearch.eventAction().addListener(this, "doResetSearch");

	  UIPanel panMain = new UIPanel(flMain);
	  flMain.setMargins(0, 0, 0, 0);
	  	  
	  UIFormLayout flSearch = new UIFormLayout();  
	  panSearch = new UIPanel(flSearch);
      flSearch.setMargins(0, 0, 0, 0);
      // The filter editor stretches up to the column left of the reset button (-2) and the
      // select-all checkbox (-1).
      panSearch.add(feSelection, flSearch.getConstraints(0, 0, -3, 0));
	  panSearch.add(butResetSearch, flSearch.getVCenterConstraints(-2, 0));
	  panSearch.add(cbSelectAll, flSearch.getVCenterConstraints(-1, 0));
	  
	  // The search panel is hidden until setSearchVisible(true) is called.
	  setSearchVisible(false);
	  
	  panMain.add(panSearch, flMain.getConstraints(0, 0, -1, 0));
	  panMain.add(navSelection, flMain.getConstraints(0, 1, -1, -1));
	  
	  ((UIPanel)uiResource).add(panMain);

	  Style.addStyleNames(cbSelectAll, new String[] {"selectall"});
	  cbSelectAll.eventAction().addListener(this, "doSelectAll");
	  // Stays disabled until installComponent binds the selection book.
	  butResetSearch.setEnabled(false);
	  
      // In an IDE the table shows shared sample rows instead of staying empty.
      if (designMode && navSelection.getDataBook() == null)
      {
        navSelection.setDataBook(getInternalDesignModeData());
      }

	}

	//****************************************************************
    // Class specific methods
    //****************************************************************

	/**
	 * Sets whether the components if editable or not.
	 * 
	 * @param pEditable <code>true</code> for editable, otherwise <code>false</code>
	 */
	public void setEditable(boolean pEditable)
	{
		navSelection.setEditable(pEditable);
	}
	
	/**
	 * Returns whether the components is editable or not.
	 * 
	 * @return <code>true</code> for editable, otherwise <code>false</code>
	 */
	public boolean isEditable()
	{
		return navSelection.isEditable(); 
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************

	/** {@inheritDoc} */
	protected void installComponent() throws ModelException
	{
		super.installComponent();
		
		// Requires a selection reference; a null reference fails here.
		ReferenceDefinition refDefSelection = getSelectionReference();
		IDataBook idbReferenced = refDefSelection.getReferencedDataBook();
		
		mdbSelection = new MemDataBook();
		mdbSelection.setDataSource(idbReferenced.getDataSource());
		mdbSelection.setName(idbReferenced.getName());
		// The selection book mirrors the referenced book's columns and adds COLUMN_ASSIGNED as the
		// only editable column.
		mdbSelection.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATA_ROW);
		
		RowDefinition rd = new RowDefinition();
		
		for (ColumnDefinition cd : idbReferenced.getRowDefinition().getColumnDefinitions())
		{
			ColumnDefinition cdCloned = cd.clone(); 
			// Only the clone is marked read-only, so users can edit just the checkbox column.
			cdCloned.setReadOnly(true);
			rd.addColumnDefinition(cdCloned);
		}
		rd.addColumnDefinition(new ColumnDefinition(COLUMN_ASSIGNED, new StringDataType(YESNO_EDITOR)));
		
		mdbSelection.setRowDefinition(rd);
		// Rows are added only by doRepaintImmediate, which lifts these flags while it rebuilds the
		// book.
		mdbSelection.setDeleteEnabled(false);
		mdbSelection.setInsertEnabled(false);
		mdbSelection.open();
		
		String sSelectionDisplayColumn = getSelectionDisplayColumn();
		
		if (isSortByColumnName())
		{
			mdbSelection.setSort(new SortDefinition(new String[] {sSelectionDisplayColumn}));
		}

		// Each checkbox edit is written through to the assignment book.
		mdbSelection.eventValuesChanged(COLUMN_ASSIGNED).addListener(this, "doUpdateAssignment");
		
		// A reload can change which rows exist, so the select-all state is recomputed.
		mdbSelection.eventAfterReload().addListener(this, "updateSelectAllCheckBox");
		
		//set the column view - add ColumnName if missing
		ColumnView cv = columnView == null ? new ColumnView(new String[] {sSelectionDisplayColumn, COLUMN_ASSIGNED}) : columnView;
		
		// The checkbox column is always shown. A user-supplied view is extended in place.
		if (!ArrayUtil.contains(cv.getColumnNames(), COLUMN_ASSIGNED))
		{		
			cv.addColumnNames(COLUMN_ASSIGNED);
		}
		
	    mdbSelection.getRowDefinition().setColumnView(null, cv);
	    
		navSelection.setDataBook(mdbSelection);
		navSelection.setShowSelection(false);
		navSelection.setShowFocusRect(false);
		
		feSelection.setDataRow(mdbSelection);
		feSelection.setPlaceholder("Search");
		
		feSelection.eventFilterValueChanged().addListener(this, "toggleControls");
		
		// Enabled only now, because the filter editor has a data row to search from this point on.
		butResetSearch.setEnabled(true);
		cbSelectAll.setToolTipText("Select/deselect all");
	}

	/** {@inheritDoc} */
	protected void uninstallComponent()
	{
		super.uninstallComponent();
		
		// Later repaints return early until installComponent runs again.
		mdbSelection = null;
		if (designMode)
		{
			navSelection.setDataBook(getInternalDesignModeData());
		}
		else
		{
			navSelection.setDataBook(null);
		}
	}

	public void setEnabled(boolean pEnable)
	{
		navSelection.setEnabled(pEnable);
	}
	
	public boolean isEnabled()
	{
		return navSelection.isEnabled();
	}
	
	/** {@inheritDoc} */
	public void doRepaintImmediate() throws Throwable
	{
		// There is nothing to rebuild before installComponent or after uninstallComponent.
		if (mdbSelection == null || !mdbSelection.isOpen())
		{
			return;
		}
		
		mdbSelection.setDeleteEnabled(true);
		mdbSelection.setInsertEnabled(true);
		
		// Events are muted while rows are filled. Otherwise every "Y"/"N" written here would reach
		// doUpdateAssignment and write back to the assignment book. They are re-enabled in
		// finally.
		mdbSelection.eventValuesChanged(COLUMN_ASSIGNED).setDispatchEventsEnabled(false);
		mdbSelection.eventAfterReload().setDispatchEventsEnabled(false);
		
		ICondition icondOriginal = mdbSelection.getFilter();
		
		try
		{
			// The search filter is cleared so deleteAllRows removes every row, not only the
			// visible ones. It is restored in finally.
			mdbSelection.setFilter(null);
			mdbSelection.deleteAllRows();
			
			IDataBook idbAssignment = getDataBook();
			ReferenceDefinition refDefSelection = getSelectionReference();
			boolean bAllAssigned = false;
			
			if (idbAssignment != null && refDefSelection != null)
			{
				//force re-read from referenced business object
				IDataBook idbReferenced = refDefSelection.getReferencedDataBook();
				
				// Every column except COLUMN_ASSIGNED is copied from the referenced book.
				String[] saColumnNames = ArrayUtil.remove(mdbSelection.getRowDefinition().getColumnNames(), COLUMN_ASSIGNED);
				
				// This replaces the referenced book's own filter with the additional condition.
				idbReferenced.setFilter(getAdditionalCondition());
				// All rows are fetched so getRowCount covers the whole result, not just the
				// fetched part.
				idbReferenced.fetchAll();
				
				for (int i = 0; i < idbReferenced.getRowCount(); i++)
				{
					// bAllAssigned becomes true only once a row exists, so an empty referenced
					// book leaves select-all unchecked. Any "N" clears it again.
					if (i == 0)
					{
						bAllAssigned = true;
					}
					mdbSelection.insert(false);
					mdbSelection.setValues(saColumnNames, idbReferenced.getDataRow(i).getValues(saColumnNames));
					
					int iRow = idbAssignment.searchNext(createAssignmentEqualsCondition(mdbSelection));
					
					// A matching assignment row that is pending deletion counts as unassigned.
					if (iRow >= 0 && !idbAssignment.getDataRow(iRow).isDeleting())
					{
						mdbSelection.setValue(COLUMN_ASSIGNED, "Y");
					}
					else
					{
						mdbSelection.setValue(COLUMN_ASSIGNED, "N");
						bAllAssigned = false;
					}

					mdbSelection.saveSelectedRow();
				}
				
			}		
			
			if (bAllAssigned)
			{
				cbSelectAll.setSelected(true);
			}
			else
			{
				cbSelectAll.setSelected(false);
			}
			// This runs while the filter is still cleared, so the select-all checkbox is enabled
			// based on all rows.
			toggleControls();
		}
		finally
		{
			mdbSelection.eventValuesChanged(COLUMN_ASSIGNED).setDispatchEventsEnabled(true);
			mdbSelection.eventAfterReload().setDispatchEventsEnabled(true);
			
			mdbSelection.setDeleteEnabled(false);
			mdbSelection.setInsertEnabled(false);
			
			mdbSelection.setFilter(icondOriginal);
			setFirstNotifyRepaintCall(true);
		}
	}
	
	/**
	 * Assigns or unassigns all elements, depending on the select all checkbox.
	 * 
	 * @throws Throwable if something failed. 
	 */
	public void doSelectAll() throws Throwable
	{
		String sAssigned;
		
		// When the action fires, the checkbox already shows its new state, which is the target
		// value.
		if (cbSelectAll.isSelected())
		{
			sAssigned = "Y"; 
		}
		else
		{
			sAssigned = "N";
		}
		
		// The user's row is restored even if an assignment fails partway.
		int iOriginalRow = mdbSelection.getSelectedRow();
		
		try
		{
			// Only rows in the selection book's current filtered view are visited, so an active
			// search limits the effect to the matching rows.
			for (int i = 0; i < mdbSelection.getRowCount(); i++)
			{
				mdbSelection.setSelectedRow(i);
				
				// Rows that already hold the target value are not written, so only real changes
				// reach the assignment book.
				if (!sAssigned.equals(mdbSelection.getValue(COLUMN_ASSIGNED)))
				{
					mdbSelection.setValue(COLUMN_ASSIGNED, sAssigned);
				}
				
				mdbSelection.saveSelectedRow();
			}
		}
		finally
		{
			mdbSelection.setSelectedRow(iOriginalRow);
		}
		// A failed assignment reverts its row, so the checkbox is recomputed from the actual
		// values.
		updateSelectAllCheckBox();
	}
	
	/**
	 * Handles updates from the selection view, the event refers to the selection view DataBook.
	 * Changes are propagated to the assignment view.
	 * 
	 * @param pEvent data row change event
	 * @throws Throwable if DataBook operations failed
	 */
	public void doUpdateAssignment(DataRowEvent pEvent) throws Throwable
	{
		// Repaints are suppressed while the assignment book changes, so the selection book is not
		// rebuilt in the middle of this handler.
		setIgnoreRepaint(true);
		
		try
		{
			doSetDatasourceWriteBackIsolationLevel();
			
			//update assignment table (and not selection view databook)
			IDataBook idbAssignment = getDataBook();
			// Only "N" unassigns. "Y", or any other value, assigns.
			if ("N".equals(mdbSelection.getValue(COLUMN_ASSIGNED)))
			{
				//must be exactly one row in idbAssignment				
				int iRow = idbAssignment.searchNext(createAssignmentEqualsCondition(mdbSelection));
				
				if (iRow >= 0)
				{
					idbAssignment.setSelectedRow(iRow);
					
					// A row already pending deletion is left as it is.
					if (!idbAssignment.isDeleting())
					{
						try
						{
							idbAssignment.delete();
						}
						catch (ModelException me)
						{
							// On failure the checkbox falls back to its value before the edit.
							mdbSelection.setValue(COLUMN_ASSIGNED, pEvent.getOriginalDataRow().getValue(COLUMN_ASSIGNED));
							
							if (isShowAssignmentExceptions())
							{
								ExceptionHandler.show(me);
							}
							else
							{
								debug(new Object[] {me});
							}
						}
					}
				}
				// One unassigned row is enough to uncheck select-all, so no search is needed.
				cbSelectAll.setSelected(false);
			}
			else
			{
				//must be no row in idbAssignment 				
				int iRow = idbAssignment.searchNext(createAssignmentEqualsCondition(mdbSelection));
				
				if (iRow >= 0)
				{
					idbAssignment.setSelectedRow(iRow);
					
					// A pending delete is undone instead of inserting a second matching row.
					if (idbAssignment.isDeleting())
					{
						idbAssignment.restoreSelectedRow();
					}
				}
				else
				{
					try
					{
						ReferenceDefinition refDefSelection = getSelectionReference();
						
						idbAssignment.insert(false);					
						// The assignment columns are filled pairwise by position from the
						// referenced columns of the selection row.
						idbAssignment.setValues(refDefSelection.getColumnNames(), mdbSelection.getValues(refDefSelection.getReferencedColumnNames()));
						
						// Saved at once only under DATA_ROW isolation. Otherwise the new row stays
						// pending until the assignment book is saved.
						if (idbAssignment.getWritebackIsolationLevel() == IDataBook.WriteBackIsolationLevel.DATA_ROW)
						{
							idbAssignment.saveSelectedRow();
						}						
					}
					catch (ModelException me)
					{
						// The half-inserted row is discarded before the checkbox is reverted.
						idbAssignment.restoreSelectedRow();
						
						mdbSelection.setValue(COLUMN_ASSIGNED, pEvent.getOriginalDataRow().getValue(COLUMN_ASSIGNED));

						if (isShowAssignmentExceptions())
						{
							ExceptionHandler.show(me);
						}
						else
						{
							debug(new Object[] {me});
						}
					}
				}

				updateSelectAllCheckBox();
			}
		}
		finally
		{
			setIgnoreRepaint(false);
		}
	}
	
	/**
	 * Action performed when search reset is clicked. Resets filter.
	 */
	public void doResetSearch() throws Throwable
	{
		feSelection.setValue(null);
	}

	/**
	 * Updates the SelectAll checbox if every assignment is a positive one.
	 * 
	 * @throws ModelException if the DataBook throws one if accesed
	 */
	public void updateSelectAllCheckBox() throws ModelException
	{
		// Checked only when there is at least one row and no row holds "N". An empty book leaves
		// it unchecked.
		cbSelectAll.setSelected(mdbSelection.getRowCount() > 0 && mdbSelection.searchNext(new Equals(COLUMN_ASSIGNED, "N")) < 0);
	}

	/**
	 * Toggles the controls' enabled state.
	 * 
	 * @throws ModelException if databook operation fails
	 */
	public void toggleControls() throws ModelException
	{
		butResetSearch.setEnabled(feSelection.getValue() != null);

		IDataBook dataBook = getDataBook();
		
		boolean bDeleteAllowed = (dataBook != null && dataBook.isDeleteAllowed());
		boolean bInsertAllowed = (dataBook != null && dataBook.isInsertAllowed());	
	
		// Select-all can both insert and delete assignments, so it needs both rights on the
		// assignment book.
		cbSelectAll.setEnabled(isEnabled() && isEditable() && bInsertAllowed && bDeleteAllowed && mdbSelection.getRowCount() > 0);
	}
	
	//****************************************************************
    // Designmode specific section
    //****************************************************************
	
	/**
	 * Returns a standard MemDataBook with sample data, used in designmode (within IDE).
	 * 
	 * @return IDataBook an internal MemDataBook
	 */
	protected static IDataBook getInternalDesignModeData()
	{
		// One instance is shared by all tables. If creation fails, it stays null and the next call
		// tries again.
		if (internalDesignModeData == null)
		{
			try
			{
				internalDesignModeData = (IDataBook)Class.forName("com.obnodor.rad.model.mem.MemDataBook").newInstance(); 
				internalDesignModeData.setName("internalDesignModeData");
				internalDesignModeData.getRowDefinition().addColumnDefinition(new ColumnDefinition("A"));
				internalDesignModeData.getRowDefinition().addColumnDefinition(new ColumnDefinition("B", new StringDataType(ApplicationUtil.YESNO_EDITOR)));
				internalDesignModeData.open();
				internalDesignModeData.insert(false);	
				internalDesignModeData.setValues(null, new Object[] { "Test 1", "Y"});
				internalDesignModeData.insert(false);	
				internalDesignModeData.setValues(null, new Object[] { "Test 2", "N"});
				internalDesignModeData.insert(false);	
				internalDesignModeData.setValues(null, new Object[] { "Test 3", "Y"});
				internalDesignModeData.insert(false);	
				internalDesignModeData.setValues(null, new Object[] { "Test 4", "N"});
				internalDesignModeData.saveSelectedRow();
				internalDesignModeData.setSelectedRow(0);
			}
			catch (Exception e)
			{
				// pass - just a nice to have 
			}
		}
		
		return internalDesignModeData;
	}
		
	//****************************************************************
    // Subclass access
    //****************************************************************

	/**
	 * Sets whether the search panel (with search field and search button) is visible or not.
	 * 
	 * @param pVisible <code>true</code> for visible, <code>false</code> for invisible
	 */
	public void setSearchVisible(boolean pVisible)
	{
		panSearch.setVisible(pVisible);
	}

	/**
	 * Returns whether the search panel (with search field and search button) is visible or not.
	 * 
	 * @return <code>true</code> for visible, <code>false</code> for invisible
	 */
	public boolean isSearchVisible()
	{
		return panSearch.isVisible();
	}

	/**
	 * Gets the {@link ColumnView} that is used for the table.
	 * 
	 * @return the currently used {@link ColumnView}
	 * @see #setColumnView(ColumnView)
	 */
	public ColumnView getColumnView()
	{
		return columnView;
	}

	/**
	 * Sets the {@link ColumnView} which defines the structure of the table.
	 * 
	 * @param pColumnView the ColumnView.
	 * @see #getColumnView()
	 */
	public void setColumnView(ColumnView pColumnView)
	{
		// The selection book is rebuilt so the new view takes effect. A null view falls back to
		// the display column plus COLUMN_ASSIGNED.
		uninstallComponent(); 
		this.columnView = pColumnView;
		if (getSelectionReference() != null && getDataBook() != null)
		{
			try
			{
				installComponent();
			}
			catch (ModelException e)
			{
				// Model errors are passed to the exception handler, and the method still goes on to
				// notifyRepaint.
				ExceptionHandler.raise(e);
			}
		}
		// The rebuilt selection book is empty until the repaint fills it.
		notifyRepaint();
	}

    //############################
    // UITable specific interface
    //############################

	/**
	 * Sets whether the table header is visible or not.
	 * 
	 * @param pVisible <code>true</code> for visible, <code>false</code> for invisible
	 */
	public void setHeaderVisible(boolean pVisible)
	{
		navSelection.setTableHeaderVisible(pVisible);
	}

	/**
	 * Returns whether the table header is visible or not.
	 * 
	 * @return <code>true</code> for visible, <code>false</code> for invisible
	 */
	public boolean isHeaderVisible()
	{
		return navSelection.isTableHeaderVisible();
	}

}
