/*
 * Shows two side-by-side lists, available items and assigned items, with four move buttons between
 * them, and turns button clicks and double clicks into inserts and deletes on the assignment data
 * book returned by getDataBook(). installComponent copies the key columns of the selection
 * reference's referenced book into two read-only in-memory books, fills the available list and
 * wires selection and mouse listeners. Every assign or remove action writes only to the assignment
 * book and records which rows to reselect. doRepaintImmediate then rebuilds the assigned list from
 * the assignment book, hides assigned rows from the available list through a filter, and restores
 * the selection. installComponent must run before the action, toggle and repaint methods, because
 * they use the in-memory books it creates.
 */
package com.obnodor.apps.components;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;

import java.beans.Beans;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Not;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.Style;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.util.ExceptionHandler;

public class AssignmentBoxes extends AbstractAssignmentControl
{
    /**
     * Main layout; the button panel is centered horizontally and both tables are anchored to its
     * edges.
     */
    private transient UIFormLayout flMain = new UIFormLayout();
    /**
     * Filter last set on the available items book: the additional condition, if any, AND-ed with
     * one NOT per assigned row; rebuilt by setAvailableItemsFilter.
     */
    private transient ICondition condAvailableItems;
    private transient NavigationTable navAvailableItems = new NavigationTable();
    private transient NavigationTable navAssignedItems = new NavigationTable();

    private transient UIButton butAddAll = new UIButton();
    private transient UIButton butAddItem = new UIButton();
    private transient UIButton butRemoveItem = new UIButton();
    private transient UIButton butRemoveAll = new UIButton();

    /**
     * In-memory copies of the referenced book's key columns; they exist only between
     * installComponent and uninstallComponent.
     */
    private transient MemDataBook mdbAvailableItems;
    private transient MemDataBook mdbAssignedItems;

    /**
     * Sample books shared by every instance in design mode, created lazily once and never
     * released.
     */
    private static IDataBook internalDesignModeAvailableItems = null;
    private static IDataBook internalDesignModeAssignedItems = null;

    /**
     * Row indexes saved before an action and reapplied on the next repaint, clamped to the row
     * count; -1 means no index-based reselection.
     */
    private transient int iPreferredRowAvailable = -1;
    private transient int iPreferredRowAssigned = -1;

    /**
     * Display column values of the last item assigned or removed, used to reselect that item by
     * value after a repaint and cleared afterwards.
     */
    private String sLastAssignedItem;
    private String sLastRemovedItem;

    /** true if the AssignmentBoxes are in design mode, false otherwise */
    private transient boolean designMode = Beans.isDesignTime();

    /**
     * False right after an assign or remove, so the next repaint skips refilling the available
     * book, then set back to true; it also starts false, so the first repaint after install skips
     * the refill that installComponent already did.
     */
    private transient boolean bRepaintAvailableItems;

    /**
     * Creates a new, empty <code>AssignmentBoxes</code> instance.
     */
    public AssignmentBoxes()
    {
        init();
    }

    /**
     * Inits and creates instance.
     */
    private void init()
    {
        // Style names let themes target the whole control, each table and the button panel
        // separately.
        Style.addStyleNames(this, new String[] {"assign_boxes"});
        navAvailableItems.setToolBarVisible(false);

        Style.addStyleNames(navAvailableItems, new String[] {"availableitems"});

        navAssignedItems.setToolBarVisible(false);
        Style.addStyleNames(navAssignedItems, new String[] {"assigneditems"});

        UIFormLayout flButtons = new UIFormLayout();
        // The four buttons are stacked in one column, 2 pixels apart, in the order add all, add,
        // remove, remove all.
        flButtons.setVerticalGap(2);
        flButtons.setMargins(20, 1, 0, 1);

        UIPanel panButtons = new UIPanel(flButtons);
        Style.addStyleNames(panButtons, new String[] {"movebuttons"});

        // butAddAll
        butAddAll.setBackground(null);
        Style.addStyleNames(butAddAll, new String[] {"addnall"});
        butAddAll.setBorderOnMouseEntered(true);
        butAddAll.setImage(UIImage.getImage("/com/obnodor/apps/components/images/shuffle_box_add_all_items.png"));
        butAddAll.setFocusable(false);
        butAddAll.setMargins(2, 2, 2, 2);
        butAddAll.setMinimumSize(22, 22);
        butAddAll.setToolTipText("Add all");
        // Listeners are bound by method name, so renaming doAssignAll or the other do* handlers
        // silently breaks the button.
        butAddAll.eventAction().addListener(this, "doAssignAll");

        // butAddItem
        butAddItem.setBackground(null);
        Style.addStyleNames(butAddItem, new String[] {"additem"});
        butAddItem.setBorderOnMouseEntered(true);
        butAddItem.setImage(UIImage.getImage("/com/obnodor/apps/components/images/shuffle_box_add_item.png"));
        butAddItem.setFocusable(false);
        butAddItem.setMargins(2, 2, 2, 2);
        butAddItem.setMinimumSize(22, 22);
        butAddItem.setToolTipText("Add");
        butAddItem.eventAction().addListener(this, "doAssignItem");

        // butRemoveItem
        butRemoveItem.setBackground(null);
        Style.addStyleNames(butRemoveItem, new String[] {"removeitem"});
        butRemoveItem.setBorderOnMouseEntered(true);
        butRemoveItem.setImage(UIImage.getImage("/com/obnodor/apps/components/images/shuffle_box_remove_item.png"));
        butRemoveItem.setFocusable(false);
        butRemoveItem.setMargins(2, 2, 2, 2);
        butRemoveItem.setMinimumSize(22, 22);
        butRemoveItem.setToolTipText("Remove");
        butRemoveItem.eventAction().addListener(this, "doRemoveItem");

        // butRemoveAll
        butRemoveAll.setBackground(null);
        Style.addStyleNames(butRemoveAll, new String[] {"removeall"});
        butRemoveAll.setBorderOnMouseEntered(true);
        butRemoveAll.setImage(UIImage.getImage("/com/obnodor/apps/components/images/shuffle_box_remove_all_items.png"));
        butRemoveAll.setFocusable(false);
        butRemoveAll.setMargins(2, 2, 2, 2);
        butRemoveAll.setMinimumSize(22, 22);
        butRemoveAll.setToolTipText("Remove all");
        butRemoveAll.eventAction().addListener(this, "doRemoveAll");

        panButtons.add(butAddAll, flButtons.getConstraints(0, 0));
        panButtons.add(butAddItem, flButtons.getConstraints(0, 1));
        panButtons.add(butRemoveItem, flButtons.getConstraints(0, 2));
        panButtons.add(butRemoveAll, flButtons.getConstraints(0, 3));

        // The button panel takes the horizontal center; the available table spans from the left
        // margin to the panel's left edge and the assigned table from its right edge to the right
        // margin, both sharing the panel's top and bottom anchors.
        IFormLayout.IConstraints center = flMain.getHCenterConstraints(0, 0, -1, -1);
        UIPanel panMain = new UIPanel(flMain);
        flMain.setMargins(0, 0, 0, 0);
        panMain.add(panButtons, center);

        panMain.add(navAvailableItems,
                    flMain.getConstraints(center.getTopAnchor(),
                                         flMain
                                             .createAnchor(flMain.getLeftMarginAnchor(),
                                                           0),
                                         center.getBottomAnchor(),
                                         flMain
                                             .createAnchor(center.getLeftAnchor(),
                                                           0)));

        panMain.add(navAssignedItems,
                    flMain.getConstraints(center.getTopAnchor(),
                                         flMain
                                             .createAnchor(center.getRightAnchor(),
                                                           0),
                                         center.getBottomAnchor(),
                                         flMain
                                             .createAnchor(flMain.getRightMarginAnchor(),
                                                           0)));
        ((UIPanel)uiResource).add(panMain);
        setPreferredSize(300, 150);

        if (designMode)
        {
            // In a design tool, sample data is shown only when neither table already has a data
            // book.
            if (navAvailableItems.getDataBook() == null && navAssignedItems.getDataBook() == null)
            {
                navAvailableItems.setDataBook(getInternalDesignModeAvailableItems());
                navAssignedItems.setDataBook(getInternalDesignModeAssignedItems());
            }
        }
    }

    /**
     * Enables or disables the input. The component looks different but still shows its content.
     * 
     * @param pEditable the new value.
     */
    public void setEditable(boolean pEditable)
    {
        // Both tables always share the same editable state; isEditable reports true only when both
        // are editable.
        navAvailableItems.setEditable(pEditable);
        navAssignedItems.setEditable(pEditable);
    }

    /**
     * Returns the current editable state of the input.
     * 
     * @return the current editable state of the input.
     */
    public boolean isEditable()
    {
        return navAvailableItems.isEditable() && navAssignedItems.isEditable();
    }

    @Override
    protected void installComponent() throws ModelException
    {
        super.installComponent();

        // The referenced book of the selection reference supplies every item that can be assigned;
        // its referenced columns identify an item.
        ReferenceDefinition refDefSelection = getSelectionReference();
        IDataBook idbReferenced = refDefSelection.getReferencedDataBook();

        ReferenceDefinition refDefEqualColumns = new ReferenceDefinition();
        refDefEqualColumns.setColumnNames(refDefSelection.getReferencedColumnNames());
        refDefEqualColumns.setReferencedColumnNames(refDefSelection.getReferencedColumnNames());
        refDefEqualColumns.setReferencedDataBook(refDefSelection.getReferencedDataBook());

        mdbAvailableItems = new MemDataBook();
        mdbAvailableItems.setDataSource(idbReferenced.getDataSource());
        mdbAvailableItems.setName("selectionItems");
        // Both in-memory books use row-level write-back, so each saveSelectedRow during a fill
        // stores the copied row at once.
        mdbAvailableItems.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATA_ROW);

        mdbAssignedItems = new MemDataBook();
        mdbAssignedItems.setDataSource(idbReferenced.getDataSource());
        mdbAssignedItems.setName(idbReferenced.getName());
        mdbAssignedItems.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATA_ROW);

        RowDefinition rdSelection = new RowDefinition();
        RowDefinition rdAssigned = new RowDefinition();
        ColumnDefinition cdSelection;
        ColumnDefinition cdAssigned;

        // Only columns named in the selection reference's referenced columns are cloned, made
        // read-only, into both row definitions; the two clones are separate so labels and views
        // can differ per list.
        for (ColumnDefinition cd : idbReferenced.getRowDefinition().getColumnDefinitions())
        {
            if (ArrayUtil.contains(refDefSelection.getReferencedColumnNames(), cd.getName()))
            {
                cdSelection = cd.clone();
                cdSelection.setReadOnly(true);
                rdSelection.addColumnDefinition(cdSelection);

                cdAssigned = cd.clone();
                cdAssigned.setReadOnly(true);
                rdAssigned.addColumnDefinition(cdAssigned);
            }
        }

        mdbAvailableItems.setRowDefinition(rdSelection);
        // Insert and delete stay disabled so a user cannot edit either list directly; the fill
        // code enables them only while it rebuilds a book.
        mdbAvailableItems.setDeleteEnabled(false);
        mdbAvailableItems.setInsertEnabled(false);
        mdbAvailableItems.open();

        mdbAssignedItems.setRowDefinition(rdAssigned);
        mdbAssignedItems.setDeleteEnabled(false);
        mdbAssignedItems.setInsertEnabled(false);
        mdbAssignedItems.open();

        String sSelectionDisplayColumn = getSelectionDisplayColumn();

        // Only the assigned list is sorted by the display column; the available list keeps the
        // referenced book's order.
        if (isSortByColumnName())
        {
            mdbAssignedItems.setSort(new SortDefinition(new String[] {sSelectionDisplayColumn}));
        }
        // The display column gets the headers Available and Assigned, and the column views show
        // only that column even though all key columns are held.
        mdbAvailableItems.getRowDefinition().getColumnDefinition(sSelectionDisplayColumn).setLabel("Available");
        mdbAssignedItems.getRowDefinition().getColumnDefinition(sSelectionDisplayColumn).setLabel("Assigned");
        mdbAssignedItems.getRowDefinition().setColumnView(null, new ColumnView(new String[] {sSelectionDisplayColumn}));
        mdbAvailableItems.getRowDefinition().setColumnView(null, new ColumnView(new String[] {sSelectionDisplayColumn}));
        navAssignedItems.setDataBook(mdbAssignedItems);
        navAvailableItems.setDataBook(mdbAvailableItems);

        // Any row change in either list re-evaluates which move buttons are enabled.
        mdbAvailableItems.eventAfterRowSelected().addListener(this, "doToggleButtons");
        mdbAssignedItems.eventAfterRowSelected().addListener(this, "doToggleButtons");

        navAssignedItems.eventMouseClicked().addListener(this, "doRemoveAssignedItemAfterMouseDoubleClick");
        navAvailableItems.eventMouseClicked().addListener(this, "doAssignItemAfterMouseDoubleClick");

        String[] saColumnNames = mdbAvailableItems.getRowDefinition().getColumnNames();

        // fetchAll loads every referenced row before copying, since the fill loop reads by index
        // up to getRowCount.
        idbReferenced.fetchAll();
        fillAvailableItems(saColumnNames, idbReferenced);
        doToggleButtons();
    }

    @Override
    protected void uninstallComponent()
    {
        // The books are dropped first, then the tables get the sample books in design mode or no
        // book at all otherwise.
        super.uninstallComponent();

        mdbAssignedItems = null;
        mdbAvailableItems = null;

        if (designMode)
        {
            navAssignedItems.setDataBook(getInternalDesignModeAssignedItems());
            navAvailableItems.setDataBook(getInternalDesignModeAvailableItems());
        }
        else
        {
            navAssignedItems.setDataBook(null);
            navAvailableItems.setDataBook(null);
        }
    }

    @Override
    public void setEnabled(boolean pEnable)
    {
        // Enabling or disabling applies to both tables; isEnabled is true only when both are
        // enabled.
        navAssignedItems.setEnabled(pEnable);
        navAvailableItems.setEnabled(pEnable);
    }

    @Override
    public boolean isEnabled()
    {
        return navAssignedItems.isEnabled() && navAvailableItems.isEnabled();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doRepaintImmediate() throws Throwable
    {
        // Nothing happens before installComponent has created and opened the assigned items book.
        if (mdbAssignedItems != null && mdbAssignedItems.isOpen())
        {
            String[] saColumnNames = mdbAvailableItems.getRowDefinition().getColumnNames();
            ReferenceDefinition refDefSelection = getSelectionReference();
            IDataBook idbReferenced = refDefSelection.getReferencedDataBook();

            idbReferenced.fetchAll();

            // After a user action the available book is not refilled on this repaint; the filter
            // below hides the newly assigned rows instead.
            if (bRepaintAvailableItems)
            {
                fillAvailableItems(saColumnNames, idbReferenced);
            }
            else
            {
                bRepaintAvailableItems = true;
            }

            // Insert and delete are enabled only for the rebuild and turned off again in the
            // finally block, which also restores the filter even if the rebuild throws.
            mdbAssignedItems.setDeleteEnabled(true);
            mdbAssignedItems.setInsertEnabled(true);

            ICondition icondOriginal = mdbAssignedItems.getFilter();

            try
            {
                // The filter is lifted so the rebuild works on the whole assigned book.
                mdbAssignedItems.setFilter(null);
                mdbAssignedItems.deleteAllRows();

                IDataBook idbAssignment = getDataBook();
                if (idbAssignment != null && refDefSelection != null)
                {
                    // The referenced book is reloaded with the additional condition, so only items
                    // matching it can appear as assigned.
                    idbReferenced.setFilter(getAdditionalCondition());
                    idbReferenced.reload();
                    idbReferenced.fetchAll();
                    int iRow;

                    // For each referenced row, the item is copied into the assigned list when the
                    // assignment book holds a matching row; for example, with referenced IDs 1, 2
                    // and 3 and assignments for 1 and 3, the assigned list gets rows 1 and 3.
                    for (int i = 0; i < idbReferenced.getRowCount(); i++)
                    {
                        iRow = idbAssignment.searchNext(createAssignmentEqualsCondition(idbReferenced.getDataRow(i)));
                        if (iRow >= 0)
                        {
                            mdbAssignedItems.insert(false);
                            mdbAssignedItems.setValues(saColumnNames, idbReferenced.getDataRow(i).getValues(saColumnNames));
                            mdbAssignedItems.saveSelectedRow();
                        }
                    }
                }
            }
            finally
            {
                mdbAssignedItems.setDeleteEnabled(false);
                mdbAssignedItems.setInsertEnabled(false);
                mdbAssignedItems.setFilter(icondOriginal);
                
                setFirstNotifyRepaintCall(true);
            }

            // The filter must be built after the assigned book is rebuilt, because it reads that
            // book's rows.
            setAvailableItemsFilter();

            doToggleButtons();

            // Index-based selection runs first and the value-based calls run after it, so a
            // remembered item, when found, overrides the clamped index; for example, assigning "B"
            // from the available rows A, B, C saves index 1, and after the repaint the available
            // list A, C selects C while the assigned list selects "B" by value.
            setSelectedRow(mdbAvailableItems, iPreferredRowAvailable);
            setSelectedRow(mdbAssignedItems, iPreferredRowAssigned);
            setSelectedRow(mdbAvailableItems, sLastRemovedItem);
            setSelectedRow(mdbAssignedItems, sLastAssignedItem);

            // The remembered values apply to one repaint only.
            sLastRemovedItem = null;
            sLastAssignedItem = null;
        }
    }

    /**
     * Set the filter for the available items <code>MemDataBook</code>.
     * 
     * @throws ModelException if setting the filter fails.
     */
    private void setAvailableItemsFilter() throws ModelException
    {
        condAvailableItems = null;
        // The additional condition is cloned because the loop below extends it with and(...),
        // which would otherwise change the condition the control returns.
        ICondition addCondition = getAdditionalCondition();
        if (addCondition != null)
        {
            condAvailableItems = addCondition.clone();
        }

        String[] saColumnNames = mdbAssignedItems.getRowDefinition().getColumnNames();
        // Example: with no additional condition and assigned rows ID=1 and ID=3, the result is
        // NOT(ID=1) AND NOT(ID=3), so both are hidden from the available list.
        for (int i = 0; i < mdbAssignedItems.getRowCount(); i++)
        {
            IChangeableDataRow dataRow = mdbAssignedItems.getDataRow(i);
            // For a multi-column key the key columns are combined before negating, so an available
            // row is hidden only when the whole key matches an assigned row.
            ICondition condRow = null;
            for (String sColumnName : saColumnNames)
            {
                if (condRow == null)
                {
                    condRow = new Equals(sColumnName, dataRow.getValue(sColumnName));
                }
                else
                {
                    condRow = condRow.and(new Equals(sColumnName, dataRow.getValue(sColumnName)));
                }
            }
            if (condRow != null)
            {
                if (condAvailableItems == null)
                {
                    condAvailableItems = new Not(condRow);
                }
                else
                {
                    condAvailableItems = condAvailableItems.and(new Not(condRow));
                }
            }
        }
        // With no additional condition and no assigned rows the filter is null, so every available
        // row shows.
        mdbAvailableItems.setFilter(condAvailableItems);
    }

    /**
     * Assign selected item to the assigned items
     * list (= an insert into the assignment <code>DataBook</code>).
     * 
     * @see #doAssignItemAfterMouseDoubleClick(UIMouseEvent)
     */
    public void doAssignItem() throws Throwable
    {
        // The indexes are saved before the insert, so the next repaint can select a row near the
        // one just used.
        saveSelectedRows();

        // The display value is remembered so the repaint can select the newly assigned item in the
        // assigned list.
        sLastAssignedItem = mdbAvailableItems.getValueAsString(getSelectionDisplayColumn());

        IDataBook idbAssignment = getDataBook();

        // Only the assignment book changes here; both lists are brought up to date by the next
        // doRepaintImmediate.
        insertAssignment(idbAssignment, mdbAvailableItems);

        bRepaintAvailableItems = false;
    }

    /**
     * Assign all items to the assigned items list
     * (= an insert into the assignment <code>DataBook</code>).
     */
    public void doAssignAll() throws Throwable
    {
        IDataBook idbAssignment = getDataBook();
        IChangeableDataRow dataRow;

        // Each row currently in the available book is passed on; insertAssignment skips rows with
        // a null display value and restores or leaves existing assignments instead of inserting
        // duplicates.
        for (int i = 0; i < mdbAvailableItems.getRowCount(); i++)
        {
            dataRow = mdbAvailableItems.getDataRow(i);
            insertAssignment(idbAssignment, dataRow);
        }

        // After assigning everything, the first assigned row is selected on the next repaint.
        iPreferredRowAssigned = 0;

        bRepaintAvailableItems = false;
    }

    /**
     * Remove selected item from the assigned items
     * list (= a delete in the assignment <code>DataBook</code>)
     * 
     * @see #doRemoveAssignedItemAfterMouseDoubleClick(UIMouseEvent)
     */
    public void doRemoveItem() throws Throwable
    {
        // The write-back isolation level is applied before the assignment book is changed.
        doSetDatasourceWriteBackIsolationLevel();

        saveSelectedRows();

        sLastRemovedItem = mdbAssignedItems.getValueAsString(getSelectionDisplayColumn());

        IDataBook idbAssignment = getDataBook();

        // The assignment row is found by the key values of the selected assigned item; if none
        // matches, nothing is deleted.
        int iRow = idbAssignment.searchNext(createAssignmentEqualsCondition(mdbAssignedItems));
        if (iRow >= 0)
        {
            idbAssignment.setSelectedRow(iRow);
            // A row already marked for deletion is left as it is instead of being deleted again.
            if (!idbAssignment.isDeleting())
            {
                try
                {
                    idbAssignment.delete();
                }
                catch (ModelException me)
                {
                    // Failures are shown to the user or only logged, depending on
                    // isShowAssignmentExceptions; either way the method goes on to mark the
                    // repaint.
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

        bRepaintAvailableItems = false;
    }

    /**
     * Remove all items from the assigned items list
     * (= a delete in the assignment <code>DataBook</code>).
     */
    public void doRemoveAll() throws Throwable
    {
        doSetDatasourceWriteBackIsolationLevel();

        IDataBook idbAssignment = getDataBook();

        try
        {
            // deleteAllRows removes every row the assignment book currently holds, not only rows
            // matching the listed items.
            idbAssignment.deleteAllRows();
        }
        catch (ModelException me)
        {
            if (isShowAssignmentExceptions())
            {
                ExceptionHandler.show(me);
            }
            else
            {
                debug(me);
            }
        }

        // After removing everything, the first available row is selected on the next repaint.
        iPreferredRowAvailable = 0;

        bRepaintAvailableItems = false;
    }

    /**
     * Turns the "add" and "remove" buttons on or off.
     * 
     * @throws ModelException if turning the buttons on or off fails.
     */
    public void doToggleButtons() throws ModelException
    {
        // Each button needs the control to be enabled and editable, the matching insert or delete
        // right on the assignment book, and a non-empty source list; the single-item buttons also
        // need a selected row.
        int iCountAvailableItems = mdbAvailableItems.getRowCount();
        int iCountAssignedItems = mdbAssignedItems.getRowCount();
        IDataBook idbAssignment = getDataBook();

        boolean bEnabled = isEnabled() && isEditable();
        // With no assignment book, both rights are false and all four buttons are disabled.
        boolean bDeleteAllowed = idbAssignment != null && idbAssignment.isDeleteAllowed();
        boolean bInsertAllowed = idbAssignment != null && idbAssignment.isInsertAllowed();

        // Example: with 3 available rows, none selected, and inserts allowed, add all is enabled
        // but add stays disabled.
        butAddAll.setEnabled(bEnabled && bInsertAllowed && iCountAvailableItems > 0);
        butAddItem.setEnabled(bEnabled && bInsertAllowed && iCountAvailableItems > 0 && mdbAvailableItems.getSelectedRow() >= 0);
        butRemoveAll.setEnabled(bEnabled && bDeleteAllowed && iCountAssignedItems > 0);
        butRemoveItem.setEnabled(bEnabled && bDeleteAllowed && iCountAssignedItems > 0 && mdbAssignedItems.getSelectedRow() >= 0);
    }

    /**
     * Eventhandler for mouse clicked events of the items in the assigned items list.
     * Removes the assignment of the selected item on double click.
     * 
     * @param pEvent the <code>UIMouseEvent</code>.
     * @see #doRemoveItem()
     */
    public void doRemoveAssignedItemAfterMouseDoubleClick(UIMouseEvent pEvent) throws Throwable
    {
        // Acts only on a double click or more with the first button, and only while the control is
        // enabled and editable.
        if (isEnabled() && isEditable() && pEvent.isButton1Down() && pEvent.getClickCount() >= 2)
        {
            doRemoveItem();
        }
    }

    /**
     * Eventhandler for mouse clicked events of the items in the available items list.
     * Assigns the selected item to the assigned items list on double click.
     * 
     * @param pEvent the <code>UIMouseEvent</code>.
     * @see #doAssignItem()
     */
    public void doAssignItemAfterMouseDoubleClick(UIMouseEvent pEvent) throws Throwable
    {
        // Like the remove handler, this one checks the enabled and editable state, because
        // doAssignItem does not check it itself.
        if (isEnabled() && isEditable() && pEvent.isButton1Down() && pEvent.getClickCount() >= 2)
        {
            doAssignItem();
        }
    }

    /**
     * Set selectedRow on the given <code>IDataBook</code>.
     * 
     * @param pDataBook the data book.
     * @param pPreferredRow the preferred row.
     * @throws ModelException if selecting the preferred row as data book's selected row fails.
     */
    private void setSelectedRow(IDataBook pDataBook, int pPreferredRow) throws ModelException
    {
        // A negative preferred row or an empty book leaves the selection unchanged; a row past the
        // end is clamped, so preferred row 4 in a book of 3 rows selects row 2.
        int iLast = pDataBook.getRowCount() - 1;

        if (pPreferredRow >= 0 && iLast >= 0)
        {
            if (pPreferredRow > iLast)
            {
                pDataBook.setSelectedRow(iLast);
            }
            else
            {
                pDataBook.setSelectedRow(pPreferredRow);
            }
        }
    }

    /**
     * Set selectedRow on the given <code>IDataBook</code>.
     * 
     * @param pDataBook the data book.
     * @param sItem The item to select.
     * @throws ModelException if selecting item as data book's selected row fails.
     */
    private void setSelectedRow(IDataBook pDataBook, String sItem) throws ModelException
    {
        // Null or empty values are skipped; the first row whose display column equals the value is
        // selected, and no match leaves the selection unchanged.
        if (!StringUtil.isEmpty(sItem))
        {
            int iRow = pDataBook.searchNext(new Equals(getSelectionDisplayColumn(), sItem));

            if (iRow >= 0)
            {
                pDataBook.setSelectedRow(iRow);
            }
        }
    }

    /**
     * Save the selected rows in the available items and the assigned items
     * <code>MemDataBook</code>s.
     * 
     * @throws ModelException if storing the selected row fails.
     */
    private void saveSelectedRows() throws ModelException
    {
        // A value of -1 is stored when no row is selected, which later disables index-based
        // reselection.
        iPreferredRowAvailable = mdbAvailableItems.getSelectedRow();
        iPreferredRowAssigned = mdbAssignedItems.getSelectedRow();
    }

    /**
     * Add an assignment for a single item, checks existing assignments. The values of the
     * referenced columns are set into the columns of the assignment.
     * 
     * @param pAssignment assignments <code>DataBook</code>
     * @param pDataRow source data row
     * @throws ModelException if something fails
     */
    private void insertAssignment(IDataBook pAssignment, IChangeableDataRow pDataRow) throws ModelException
    {
        doSetDatasourceWriteBackIsolationLevel();

        // Rows with a null display value are never assigned.
        if (pDataRow.getValue(getSelectionDisplayColumn()) != null)
        {
            // The row is looked up first so an item is never inserted twice.
            int iRow = pAssignment.searchNext(createAssignmentEqualsCondition(pDataRow));
            if (iRow >= 0)
            {
                pAssignment.setSelectedRow(iRow);
                // If the existing assignment is only marked for deletion, restoring it undoes the
                // pending delete instead of inserting a new row.
                if (pAssignment.isDeleting())
                {
                    pAssignment.restoreSelectedRow();
                }
            }
            else
            {
                try
                {
                    ReferenceDefinition refDefSelection = getSelectionReference();

                    pAssignment.insert(false);
                    // The reference's column names and referenced column names are paired by
                    // position: the first referenced value goes into the first assignment column,
                    // and so on.
                    pAssignment.setValues(refDefSelection.getColumnNames(),
                                         pDataRow.getValues(refDefSelection.getReferencedColumnNames()));

                    // The new row is saved at once only under row-level isolation; under other
                    // levels it stays pending in the assignment book.
                    if (pAssignment.getWritebackIsolationLevel() == IDataBook.WriteBackIsolationLevel.DATA_ROW)
                    {
                        pAssignment.saveSelectedRow();
                    }
                }
                catch (ModelException me)
                {
                    // On failure the half-inserted row is discarded before the error is shown or
                    // logged.
                    pAssignment.restoreSelectedRow();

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

    /**
     * initializes the internal in-memory design mode data
     */
    private static void initializeInternalDesignModeData()
    {
        // Each sample book is created only once; if creation throws, the exception is swallowed
        // and the field can remain null, so the getters may return null.
        if (internalDesignModeAvailableItems == null)
        {
            try
            {
                // The sample book is created by class name at runtime through reflection.
                internalDesignModeAvailableItems = (IDataBook)Class.forName("com.obnodor.rad.model.mem.MemDataBook").newInstance();

                internalDesignModeAvailableItems.setName("internalDesignModeData");
                // One column, A, holding two rows; the assigned sample has one column, B, with
                // three rows.
                internalDesignModeAvailableItems.getRowDefinition().addColumnDefinition(new ColumnDefinition("A"));

                // now this data book is still closed, therefore open it
                internalDesignModeAvailableItems.open();

                internalDesignModeAvailableItems.insert(false);
                internalDesignModeAvailableItems.setValues(null, new Object[] {"Test 1"});
                internalDesignModeAvailableItems.insert(false);
                internalDesignModeAvailableItems.setValues(null, new Object[] {"Test 2"});
                internalDesignModeAvailableItems.saveSelectedRow();
                // The first sample row is selected so the design view shows a selection.
                internalDesignModeAvailableItems.setSelectedRow(0);
            }
            catch (Exception ex)
            {
                // can be ignored for internal data
            }
        }

        if (internalDesignModeAssignedItems == null)
        {
            try
            {
                internalDesignModeAssignedItems = (IDataBook)Class.forName("com.obnodor.rad.model.mem.MemDataBook").newInstance();

                internalDesignModeAssignedItems.setName("internalDesignModeData");
                internalDesignModeAssignedItems.getRowDefinition().addColumnDefinition(new ColumnDefinition("B"));

                // now this data book is still closed, therefore open it
                internalDesignModeAssignedItems.open();

                internalDesignModeAssignedItems.insert(false);
                internalDesignModeAssignedItems.setValues(null, new Object[] {"Test 3"});
                internalDesignModeAssignedItems.insert(false);
                internalDesignModeAssignedItems.setValues(null, new Object[] {"Test 4"});
                internalDesignModeAssignedItems.insert(false);
                internalDesignModeAssignedItems.setValues(null, new Object[] {"Test 5"});
                internalDesignModeAssignedItems.saveSelectedRow();
                internalDesignModeAssignedItems.setSelectedRow(0);
            }
            catch (Exception ex)
            {
                // can be ignored for internal data
            }
        }
    }

    /**
     * Returns a <code>DataBook</code> with internal test data that can be used during design mode.
     * 
     * @return a <code>DataBook</code> with internal test data
     */
    private static IDataBook getInternalDesignModeAvailableItems()
    {
        // Creation is lazy; initializeInternalDesignModeData builds both sample books, not only
        // this one.
        if (internalDesignModeAvailableItems == null)
        {
            initializeInternalDesignModeData();
        }

        return internalDesignModeAvailableItems;
    }

    /**
     * Returns a <code>DataBook</code> with internal test data that can be used during design mode.
     * 
     * @return a <code>DataBook</code> with internal test data
     */
    private static IDataBook getInternalDesignModeAssignedItems()
    {
        if (internalDesignModeAssignedItems == null)
        {
            initializeInternalDesignModeData();
        }

        return internalDesignModeAssignedItems;
    }

    /**
     * Fill the available items <code>DataBook</code> from the reference <code>DataBook</code>.
     * 
     * @param pColumnNames name of the columns
     * @param pRefDataBook reference data book
     * @throws ModelException if something fails
     */
    private void fillAvailableItems(String[] pColumnNames, IDataBook pRefDataBook) throws ModelException
    {
        // Insert and delete are enabled only for the rebuild; the finally block disables them
        // again and restores the previous filter, even if a copy throws.
        mdbAvailableItems.setDeleteEnabled(true);
        mdbAvailableItems.setInsertEnabled(true);

        ICondition icondOriginal = mdbAvailableItems.getFilter();

        try
        {
            // The filter is lifted so the rebuild works on the whole available book.
            mdbAvailableItems.setFilter(null);
            mdbAvailableItems.deleteAllRows();

            // Each referenced row becomes one available row holding only the given columns, in the
            // referenced book's order.
            for (int i = 0; i < pRefDataBook.getRowCount(); i++)
            {
                mdbAvailableItems.insert(false);
                mdbAvailableItems.setValues(pColumnNames, pRefDataBook.getDataRow(i).getValues(pColumnNames));
                mdbAvailableItems.saveSelectedRow();
            }
        }
        finally
        {
            mdbAvailableItems.setDeleteEnabled(false);
            mdbAvailableItems.setInsertEnabled(false);
            mdbAvailableItems.setFilter(icondOriginal);
        }
    }
}
