/*
 * Builds in-memory data books with a numeric ID and a text NAME column and drives them only
 * through their public API: insert, set values, save and restore rows, then read row counts,
 * values, selection and the order of change events. At the default write-back level, leaving a
 * changed row stores it; tests that set DATASOURCE keep changes pending until all rows are saved
 * or restored. Master/detail and self-joined books are linked by reference definitions from detail
 * columns to the master's ID, and TreePath and TreePathFinder move the selection within a
 * self-joined tree.
 */
package com.obnodor.rad.model.mem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.TreePath;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent.ChangedType;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * Tests the memory data book: changes with events, filter and sort, master/detail and self-joined trees.
 */
public class MemDataBookTest
{
	/**
	 * Creates an open book with the columns ID and NAME.
	 * 
	 * @param pName the book name
	 * @return the book
	 * @throws ModelException if the book can not be made
	 */
	private static MemDataBook createBook(String pName) throws ModelException
	{
		MemDataBook book = new MemDataBook();
		book.setName(pName);
		book.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
		book.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		
		// The book is returned unopened, so callers can add columns, a master reference or an
		// isolation level before they call open.
		return book;
	}

	/**
	 * Insert, update, delete and restore change the rows and fire their events in order.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testChangesAndEvents() throws Exception
	{
		MemDataBook book = createBook("persons");
		book.open();
		
		List<ChangedType> events = new ArrayList<ChangedType>();
		List<String> changedColumns = new ArrayList<String>();
		
		book.eventBeforeInserting().addListener(e -> events.add(e.getChangedType()));
		book.eventAfterInserting().addListener(e -> events.add(e.getChangedType()));
		book.eventAfterInserted().addListener(e -> events.add(e.getChangedType()));
		book.eventAfterUpdated().addListener(e -> events.add(e.getChangedType()));
		book.eventBeforeDeleting().addListener(e -> events.add(e.getChangedType()));
		book.eventAfterDeleted().addListener(e -> events.add(e.getChangedType()));
		book.eventAfterRestore().addListener(e -> events.add(e.getChangedType()));
		// Registered for NAME only; it records whether NAME is among the changed columns, so one
		// setValues of both columns adds a single entry.
		book.eventValuesChanged("NAME").addListener(e -> changedColumns.add(String.valueOf(e.isChangedColumnName("NAME"))));
		
		book.insert(false);
		assertTrue(book.isInserting());
		// The Integer is converted by the BigDecimalDataType of the column, so it reads back as
		// BigDecimal 1.
		book.setValues(new String[] {"ID", "NAME"}, new Object[] {Integer.valueOf(1), "Anna"});
		assertEquals(new BigDecimal(1), book.getValue("ID"));
		assertEquals("[true]", changedColumns.toString());
		
		book.insert(false);
		// With null as the column names, the values are taken for all columns in definition order,
		// ID and then NAME.
		book.setValues(null, new Object[] {BigDecimal.valueOf(2), "Bert"});
		
		// leaving the row saved the first one (write back per row)
		assertEquals(ChangedType.AFTER_INSERTED, events.get(2));
		// Stores the second row; at this point the event list holds the three events of each
		// insert.
		book.saveSelectedRow();
		assertFalse(book.isInserting());
		assertEquals(2, book.getRowCount());
		
		book.setSelectedRow(0);
		// Changing a stored row starts updating and keeps the stored values as the original row,
		// which restore goes back to.
		book.setValue("NAME", "Anne");
		assertTrue(book.isUpdating());
		assertEquals("Anna", book.getOriginalDataRow().getValue("NAME"));
		// Fires AFTER_RESTORE, the seventh expected event, and leaves the row unchanged.
		book.restoreSelectedRow();
		assertEquals("Anna", book.getValue("NAME"));
		assertFalse(book.isUpdating());
		
		book.setValue("NAME", "Anne");
		// Stores the pending update, which fires AFTER_UPDATED.
		book.saveAllRows();
		assertEquals("Anne", book.getValue("NAME"));
		
		// After row 0 is deleted the next row becomes selected, so the second row's name is read.
		book.delete();
		assertEquals(1, book.getRowCount());
		assertEquals("Bert", book.getValue("NAME"));
		
		// Only events with a listener appear, which is why the update shows just AFTER_UPDATED;
		// the list fixes their exact order.
		assertEquals(List.of(ChangedType.BEFORE_INSERTING, ChangedType.AFTER_INSERTING, ChangedType.AFTER_INSERTED,
				             ChangedType.BEFORE_INSERTING, ChangedType.AFTER_INSERTING, ChangedType.AFTER_INSERTED,
				             ChangedType.AFTER_RESTORE, ChangedType.AFTER_UPDATED, 
				             ChangedType.BEFORE_DELETING, ChangedType.AFTER_DELETED), events);
	}

	/**
	 * A book with isolation level DATASOURCE keeps changes until all rows are saved or restored.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testDataSourceLevelRestoreAll() throws Exception
	{
		MemDataBook book = createBook("items");
		// At DATASOURCE, inserting the second row does not store the first, so both stay pending.
		book.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		book.open();
		
		book.insert(false);
		book.setValue("NAME", "A");
		book.insert(false);
		book.setValue("NAME", "B");
		assertTrue(book.hasChanges());
		
		// Restoring removes new rows entirely, leaving no rows and selection -1.
		book.restoreAllRows();
		assertEquals(0, book.getRowCount());
		assertEquals(-1, book.getSelectedRow());
		assertFalse(book.hasChanges());
	}

	/**
	 * Filter and sort work on the rows in memory; a bad column name or row index throws a ModelException, a row
	 * past the last selects none.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testFilterSortAndBadColumn() throws Exception
	{
		MemDataBook book = createBook("names");
		book.open();
		
		String[] names = {"Carl", "anna", "Bob", "Alex"};
		
		// The IDs follow the array index, so the last name gets ID 3.
		for (int i = 0; i < names.length; i++)
		{
			book.insert(false);
			book.setValues(new String[] {"ID", "NAME"}, new Object[] {Integer.valueOf(i), names[i]});
		}
		book.saveAllRows();
		
		// The expected order puts the three capitalised names before the lowercase one, so the
		// sort compares case-sensitively.
		book.setSort(new SortDefinition("NAME"));
		assertEquals("Alex", book.getDataRow(0).getValue("NAME"));
		assertEquals("anna", book.getDataRow(3).getValue("NAME"));
		
		// false makes the sort descending, so ID 3 comes first.
		book.setSort(new SortDefinition(false, "ID"));
		assertEquals(new BigDecimal(3), book.getDataRow(0).getValue("ID"));
		
		// Two names start with a or A; the selection moves to the first remaining row.
		book.setFilter(new LikeIgnoreCase("NAME", "a*"));
		assertEquals(2, book.getRowCount());
		assertEquals(0, book.getSelectedRow());
		
		book.setFilter(null);
		assertEquals(4, book.getRowCount());
		// The descending ID sort still holds after the filter is removed, so ID 2 is found at
		// index 1.
		assertEquals(1, book.searchNext(new Equals("NAME", "Bob")));
		
		assertThrows(ModelException.class, () -> book.getValue("NO_SUCH_COLUMN"));
		assertThrows(ModelException.class, () -> book.setValue("NO_SUCH_COLUMN", "x"));
		// -1 means no selection and is accepted elsewhere, while -2 is rejected.
		assertThrows(ModelException.class, () -> book.setSelectedRow(-2));
		
		// past the last row, no row is selected
		book.setSelectedRow(10);
		assertEquals(-1, book.getSelectedRow());
	}

	/**
	 * A detail book shows the rows of the selected master row; new detail rows get the master key.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testMasterDetail() throws Exception
	{
		MemDataBook master = createBook("master");
		master.open();
		
		MemDataBook detail = createBook("detail");
		detail.getRowDefinition().addColumnDefinition(new ColumnDefinition("MASTER_ID", new BigDecimalDataType()));
		detail.setMasterReference(new ReferenceDefinition(new String[] {"MASTER_ID"}, master, new String[] {"ID"}));
		detail.open();
		
		// No master row is selected yet, so a detail row has no key to take and is refused.
		assertThrows(ModelException.class, () -> detail.insert(false));
		
		master.insert(false);
		master.setValues(new String[] {"ID", "NAME"}, new Object[] {Integer.valueOf(1), "M1"});
		master.insert(false);
		master.setValues(new String[] {"ID", "NAME"}, new Object[] {Integer.valueOf(2), "M2"});
		// Leaves the second master row (ID 2) selected, so the detail shows its page.
		master.saveSelectedRow();
		
		detail.insert(false);
		detail.setValue("NAME", "D2a");
		// The new detail row takes MASTER_ID 2 from the selected master row.
		assertEquals(new BigDecimal(2), detail.getValue("MASTER_ID"));
		detail.saveSelectedRow();
		
		// Changing the master row switches the detail page; ID 1 has no rows yet.
		master.setSelectedRow(0);
		assertEquals(0, detail.getRowCount());
		detail.insert(false);
		detail.setValue("NAME", "D1a");
		detail.insert(false);
		detail.setValue("NAME", "D1b");
		
		// Leaving this page stores its two new detail rows, as the later check that no changes
		// remain confirms.
		master.setSelectedRow(1);
		assertEquals(1, detail.getRowCount());
		assertEquals("D2a", detail.getValue("NAME"));
		
		master.setSelectedRow(0);
		assertEquals(2, detail.getRowCount());
		assertFalse(detail.hasChanges());
		// A detail page keeps the master row it belongs to.
		assertEquals(new BigDecimal(1), detail.getDataPage().getMasterDataRow().getValue("ID"));
	}

	/**
	 * Detail rows inserted under a new master row follow it when the master gets stored.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testDetailOfNewMaster() throws Exception
	{
		MemDataBook master = createBook("master");
		// Both books keep changes until saveAllRows, so the detail row is created while the master
		// row still has no ID.
		master.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		master.open();
		
		MemDataBook detail = createBook("detail");
		detail.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		detail.getRowDefinition().addColumnDefinition(new ColumnDefinition("MASTER_ID", new BigDecimalDataType()));
		detail.setMasterReference(new ReferenceDefinition(new String[] {"MASTER_ID"}, master, new String[] {"ID"}));
		detail.open();
		
		master.insert(false);
		detail.insert(false);
		detail.setValue("NAME", "child");
		
		// The ID is set after the detail row exists; saving the master first then carries 7 into
		// the detail's MASTER_ID.
		master.setValue("ID", Integer.valueOf(7));
		master.saveAllRows();
		detail.saveAllRows();
		
		assertEquals(new BigDecimal(7), detail.getValue("MASTER_ID"));
		assertEquals(1, detail.getDataPage(master).getRowCount());
	}

	/**
	 * A self-joined book shows a page per parent row; tree paths and tree path finders select rows in the tree.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testSelfJoinedTree() throws Exception
	{
		MemDataBook tree = createBook("tree");
		tree.getRowDefinition().addColumnDefinition(new ColumnDefinition("PARENT_ID", new BigDecimalDataType()));
		// The reference from PARENT_ID back to ID of the same book is what makes it self-joined.
		tree.getRowDefinition().setPrimaryKeyColumnNames("ID");
		tree.setMasterReference(new ReferenceDefinition(new String[] {"PARENT_ID"}, tree, new String[] {"ID"}));
		tree.open();
		
		assertTrue(tree.isSelfJoined());
		
		tree.insert(false);
		tree.setValues(new String[] {"ID", "NAME"}, new Object[] {Integer.valueOf(1), "root"});
		tree.saveSelectedRow();
		
		// TreePath(0) opens the children of row 0 on the root page, so the next insert becomes a
		// child of the root row.
		tree.setTreePath(new TreePath(0));
		tree.insert(false);
		tree.setValues(new String[] {"ID", "NAME"}, new Object[] {Integer.valueOf(2), "child"});
		tree.saveSelectedRow();
		
		assertEquals(new BigDecimal(1), tree.getValue("PARENT_ID"));
		// TreePath.EMPTY is the root level, which still holds only the root row.
		assertEquals(1, tree.getDataPage(TreePath.EMPTY).getRowCount());
		assertEquals("child", tree.getDataPage(new TreePath(0)).getDataRow(0).getValue("NAME"));
		
		// Made while the child row under TreePath(0) is selected; after path and row are reset
		// below, selectTreePath moves back to that position.
		TreePathFinder finder = new TreePathFinder(tree);
		
		tree.setTreePath(TreePath.EMPTY);
		tree.setSelectedRow(-1);
		
		assertTrue(finder.selectTreePath());
		assertEquals(new TreePath(0), tree.getTreePath());
		assertEquals("child", tree.getValue("NAME"));
		// Built with null as its first and last arguments, a finder returns no data row.
		assertNull(new TreePathFinder(null, tree, null).getDataRow());
	}

	/**
	 * An in-memory filter holds for new rows too: a new row stays where it was inserted until the rows are filtered
	 * again, and deleting all rows under a filter deletes only the new rows that fulfil it. The row selection of an
	 * insert is checked before the new row is in the page.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testFilterOfNewRows() throws Exception
	{
		MemDataBook book = createBook("texts");
		book.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		book.open();
		
		List<Integer> counts = new ArrayList<Integer>();
		// The counts of 0, 1 and 2 show that each new row is not yet in the page when the
		// before-selected event fires.
		book.eventBeforeRowSelected().addListener(e -> counts.add(Integer.valueOf(book.getRowCount())));
		
		String[] names = {"de", "de", "fr"};
		
		for (int i = 0; i < names.length; i++)
		{
			book.insert(false);
			book.setValues(new String[] {"ID", "NAME"}, new Object[] {Integer.valueOf(i), names[i]});
		}
		assertEquals(List.of(Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2)), counts);
		
		book.setFilter(new Equals("NAME", "fr"));
		assertEquals(1, book.getRowCount());
		
		book.insert(false);
		book.setValues(new String[] {"ID", "NAME"}, new Object[] {Integer.valueOf(3), "it"});
		// The new row is kept although it fails the filter, which makes two rows.
		assertEquals(2, book.getRowCount());
		
		book.setFilter(new Equals("NAME", "de"));
		assertEquals(2, book.getRowCount());
		// Deletes the two matching rows, which are all still new because nothing has been saved.
		book.deleteAllRows();
		
		book.setFilter(null);
		// The French and Italian rows remain, in the order they were inserted.
		assertEquals(2, book.getRowCount());
		assertEquals("fr", book.getDataRow(0).getValue("NAME"));
		assertEquals("it", book.getDataRow(1).getValue("NAME"));
	}

}	// MemDataBookTest
