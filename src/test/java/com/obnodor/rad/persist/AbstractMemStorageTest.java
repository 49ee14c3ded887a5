/*
 * Tests a list-backed subclass of AbstractMemStorage: the subclass fills a MemDataBook on each
 * fetch and receives each insert, update and delete as a DataBookEvent with the changed book and
 * the original row. ColourStorage keeps two name and colour rows, makes COLOUR not nullable and
 * records in lastOriginal the original value seen by the last update or delete. The tests check
 * meta data, sorted and filtered fetches with their closing null, writes reaching the list and a
 * refused insert.
 */
package com.obnodor.rad.persist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.MetaData;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Tests {@link AbstractMemStorage}: the subclass loads the rows for each fetch and carries out inserts,
 * updates and deletes with the changed row selected in the book.
 */
public class AbstractMemStorageTest
{
	/**
	 * A storage of names and colours in a list.
	 */
	public static class ColourStorage extends AbstractMemStorage
	{
		/** the stored rows. */
		private List<String[]> rows = new ArrayList<String[]>();

		/** the original name of the last update or delete. */
		private String lastOriginal;

		/**
		 * Creates the storage with two rows.
		 */
		public ColourStorage()
		{
			rows.add(new String[] {"sky", "blue"});
			rows.add(new String[] {"grass", "green"});
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public RowDefinition getRowDefinition() throws ModelException
		{
			// A new definition is built on every call; the not-null COLOUR is what the meta data
			// reports and what validateWithMetaData checks on insert.
			RowDefinition rdef = new RowDefinition();
			rdef.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
			rdef.addColumnDefinition(new ColumnDefinition("COLOUR", new StringDataType()));
			rdef.getColumnDefinition("COLOUR").setNullable(false);
			rdef.setPrimaryKeyColumnNames(new String[] {"NAME"});

			return rdef;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void loadData(MemDataBook pDataBook, ICondition pFilter) throws ModelException
		{
			// The book is reopened without a filter, so every list row is added, and the caller's
			// filter is set only after the save; testWrite expects a refetch to hold just the
			// list's rows, so earlier rows must not remain.
			pDataBook.close();
			pDataBook.setFilter(null);
			pDataBook.open();

			for (String[] row : rows)
			{
				pDataBook.insert(false);
				pDataBook.setValues(new String[] {"NAME", "COLOUR"}, row);
			}

			pDataBook.saveAllRows();
			pDataBook.setFilter(pFilter);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void insert(DataBookEvent pEvent) throws ModelException
		{
			// Validation comes before the list changes, so a row with a null COLOUR throws and is
			// never added, as testErrors expects.
			validateWithMetaData();

			// The values come from the changed data book, where the row being saved is selected.
			rows.add(new String[] {(String)pEvent.getChangedDataBook().getValue("NAME"), (String)pEvent.getChangedDataBook().getValue("COLOUR")});
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void update(DataBookEvent pEvent) throws ModelException
		{
			// An update records the original COLOUR, while a delete records the original NAME; the
			// test checks "blue" and "grass".
			lastOriginal = (String)pEvent.getOriginalDataRow().getValue("COLOUR");

			for (String[] row : rows)
			{
				// Rows are matched on the original NAME, the key, and only COLOUR is replaced.
				if (row[0].equals(pEvent.getOriginalDataRow().getValue("NAME")))
				{
					row[1] = (String)pEvent.getChangedDataBook().getValue("COLOUR");
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void delete(DataBookEvent pEvent) throws ModelException
		{
			lastOriginal = (String)pEvent.getOriginalDataRow().getValue("NAME");

			// The lambda reads the field just set, so every row with that name is removed.
			rows.removeIf(row -> row[0].equals(lastOriginal));
		}
	}

	/**
	 * Fetch loads the rows with the condition and sorts them; the list ends with the end marker.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testFetch() throws Exception
	{
		ColourStorage storage = new ColourStorage();
		storage.open();

		MetaData md = storage.getMetaData();

		assertArrayEquals(new String[] {"NAME", "COLOUR"}, md.getColumnNames());
		assertArrayEquals(new String[] {"NAME"}, md.getPrimaryKeyColumnNames());
		assertFalse(md.getColumnMetaData("COLOUR").isNullable());

		// Sorted by NAME from row 0: grass, sky, then the closing null, three entries.
		List<Object[]> rows = storage.fetch(null, new SortDefinition("NAME"), 0, -1);

		assertEquals(3, rows.size());
		assertEquals("grass", rows.get(0)[0]);
		assertEquals("sky", rows.get(1)[0]);
		assertNull(rows.get(2));

		// Only sky is blue, plus the closing null.
		rows = storage.fetch(new Equals("COLOUR", "blue"), null, 0, -1);

		assertEquals(2, rows.size());
		assertEquals("sky", rows.get(0)[0]);

		// Two stored rows without a filter.
		assertEquals(2, storage.getEstimatedRowCount(null));

		IBean bean = storage.fetchBean(new Equals("NAME", "grass"));

		assertEquals("green", bean.get("COLOUR"));
	}

	/**
	 * Inserts, updates and deletes reach the subclass with the changed row and the original row.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testWrite() throws Exception
	{
		ColourStorage storage = new ColourStorage();
		storage.open();

		storage.fetch(null, null, 0, -1);

		Bean bean = new Bean();
		bean.put("NAME", "rose");
		bean.put("COLOUR", "red");

		IBean inserted = storage.insert(bean);

		assertEquals("red", inserted.get("COLOUR"));
		assertEquals(3, storage.rows.size());

		// Both arrays follow the column order NAME, COLOUR.
		Object[] updated = storage.update(new Object[] {"sky", "blue"}, new Object[] {"sky", "grey"});

		assertEquals("grey", updated[1]);
		assertEquals("blue", storage.lastOriginal);
		assertEquals("grey", storage.rows.get(0)[1]);

		storage.delete(new Object[] {"grass", "green"});

		assertEquals("grass", storage.lastOriginal);
		assertEquals(2, storage.rows.size());
		// The list now holds sky and rose, and a fetch returns them plus the closing null.
		assertEquals(3, storage.fetch(null, null, 0, -1).size());
	}

	/**
	 * A row that fails the checks of the subclass is not stored and the error reaches the caller.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testErrors() throws Exception
	{
		ColourStorage storage = new ColourStorage();

		// A fetch before open throws DataSourceException.
		assertThrows(DataSourceException.class, () -> storage.fetch(null, null, 0, -1));

		storage.open();

		// A null COLOUR fails the not-null check; the list keeps its two rows and the storage
		// stays open.
		assertThrows(DataSourceException.class, () -> storage.insert(new Object[] {"night", null}));
		assertEquals(2, storage.rows.size());
		assertTrue(storage.isOpen());
	}
}
