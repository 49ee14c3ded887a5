/*
 * Tests a MemDataBook subclass whose storage hooks read and write a plain list, so the book's
 * saves, reloads and detail fetches can be checked against that list. ListBook keeps the stored
 * rows, the next generated key and a count of fetch calls as fields the test reads directly.
 * fetchRows filters a copy of the list and ends it with null, executeInsert assigns keys from
 * nextId, and update and delete match rows by the ID in slot 0. The test first drives a master
 * book through insert, update, delete, reload and sort, then links a detail book to it through
 * MASTER_ID and uses fetchCount to see when detail pages are fetched again.
 */
package com.obnodor.rad.model.mem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * Tests the hooks a data book with a storage overrides: fetching by condition, and writing rows back.
 */
public class StorageHooksTest
{
	/**
	 * A book that keeps its rows in a list, like a storage.
	 */
	private static final class ListBook extends MemDataBook
	{
		/** the stored rows. */
		private List<Object[]> storage = new ArrayList<Object[]>();
		
		/** the next generated id. */
		private int nextId = 100;
		
		/** the count of fetch calls. */
		private int fetchCount = 0;

		/**
		 * Creates a book with ID, NAME and MASTER_ID.
		 * 
		 * @throws ModelException if the columns can not be added
		 */
		private ListBook() throws ModelException
		{
			// ID must stay the first column: executeInsert writes the generated key to index 0,
			// and executeUpdate and executeDelete match rows on index 0.
			getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
			getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
			getRowDefinition().addColumnDefinition(new ColumnDefinition("MASTER_ID", new BigDecimalDataType()));
			getRowDefinition().setPrimaryKeyColumnNames("ID");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean hasStorage()
		{
			// Returning true routes fetching and saving through the hooks below, which is what the
			// test's assertions on the storage list depend on.
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected List<Object[]> fetchRows(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws ModelException
		{
			// Counted on every call so the test can tell whether selecting a master row again
			// caused a new detail fetch.
			fetchCount++;
			
			List<Object[]> result = new ArrayList<Object[]>();
			int index = 0;
			
			for (Object[] values : storage)
			{
				// Each stored array is wrapped in a DataRow so the condition can read its values
				// by column name.
				DataRow row = new DataRow(getRowDefinition());
				row.setValues(null, values);
				
				// The index only advances for rows that pass the filter, so pFromRow counts
				// filtered rows; with three matching rows and pFromRow 1, the second and third are
				// returned. The sort and the minimum row count are not used here, so every
				// remaining match is returned.
				if ((pFilter == null || pFilter.isFulfilled(row)) && index++ >= pFromRow)
				{
					// Copies are returned, so the book and the storage list never share an array.
					result.add(values.clone());
				}
			}
			
			// The trailing null marks that no more rows follow.
			result.add(null);
			
			return result;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Object[] executeInsert(Object[] pNewValues) throws ModelException
		{
			Object[] values = pNewValues.clone();
			// Keys start at 100, so the first insert gets 100 and the second 101, which is the ID
			// the test expects on the second row.
			values[0] = BigDecimal.valueOf(nextId++);
			storage.add(values);
			
			// The returned copy carries the generated key back to the book.
			return values.clone();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Object[] executeUpdate(Object[] pOldValues, Object[] pNewValues) throws ModelException
		{
			for (int i = 0; i < storage.size(); i++)
			{
				// The old ID identifies the row; the whole stored array is replaced by a copy of
				// the new values.
				if (storage.get(i)[0].equals(pOldValues[0]))
				{
					storage.set(i, pNewValues.clone());
				}
			}
			
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void executeDelete(Object[] pOldValues) throws ModelException
		{
			// Every stored row with the old key is removed.
			storage.removeIf(values -> values[0].equals(pOldValues[0]));
		}
	}

	/**
	 * Rows are written back through the hooks (with generated keys) and fetched again on reload; detail pages are
	 * fetched with the master condition; a storage sort is sent to the hook.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testStorageHooks() throws Exception
	{
		ListBook book = new ListBook();
		book.open();
		
		book.insert(false);
		book.setValue("NAME", "first");
		book.insert(false);
		book.setValue("NAME", "second");
		// Only the second row is saved explicitly, yet the assertion below expects both rows in
		// the list, with keys 100 and 101 in insert order.
		book.saveSelectedRow();
		
		assertEquals(2, book.storage.size());
		assertEquals(new BigDecimal(101), book.getValue("ID"));
		
		book.setSelectedRow(0);
		book.setValue("NAME", "FIRST");
		book.saveSelectedRow();
		assertEquals("FIRST", book.storage.get(0)[1]);
		
		// No save follows, so the list shrinking to one row shows that the delete already reached
		// executeDelete.
		book.delete();
		assertEquals(1, book.storage.size());
		
		// This row is added past the book, so only a fetch through fetchRows can bring it in; its
		// MASTER_ID is null.
		book.storage.add(new Object[] {BigDecimal.valueOf(5), "external", null});
		book.reload();
		// Two rows: "second" (ID 101) and "external" (ID 5).
		assertEquals(2, book.getRowCount());
		assertFalse(book.hasChanges());
		
		book.setSort(new SortDefinition("NAME"));
		// Sorted by NAME, "external" comes before "second".
		assertEquals("external", book.getDataRow(0).getValue("NAME"));
		
		ListBook detail = new ListBook();
		// Two detail rows point to master ID 5 and one points to 101.
		detail.storage.add(new Object[] {BigDecimal.valueOf(1), "d1", BigDecimal.valueOf(5)});
		detail.storage.add(new Object[] {BigDecimal.valueOf(2), "d2", BigDecimal.valueOf(101)});
		detail.storage.add(new Object[] {BigDecimal.valueOf(3), "d3", BigDecimal.valueOf(5)});
		detail.setMasterReference(new ReferenceDefinition(new String[] {"MASTER_ID"}, book, new String[] {"ID"}));
		detail.open();
		
		// Row 0 is now "external" (ID 5), which gives the detail rows d1 and d3; row 1 is "second"
		// (ID 101), which gives only d2.
		book.setSelectedRow(0);
		assertEquals(2, detail.getRowCount());
		book.setSelectedRow(1);
		assertEquals(1, detail.getRowCount());
		assertEquals("d2", detail.getValue("NAME"));
		
		int fetches = detail.fetchCount;
		book.setSelectedRow(0);
		// An unchanged count shows that the page for ID 5 was kept and not fetched again.
		assertEquals(fetches, detail.fetchCount);
	}

}	// StorageHooksTest
