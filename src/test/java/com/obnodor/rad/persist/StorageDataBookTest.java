/*
 * Builds an in-memory data book holding one saved row and wraps it in a MemDataBookStorage. A
 * StorageDataBook opened on that storage must load the row. After it deletes all rows, inserts one
 * and saves, the storage must hold only the new row. Data goes from MemDataBook into the storage,
 * into the StorageDataBook, and back into the storage through saveAllRows.
 */
package com.obnodor.rad.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.StringDataType;

/**
 * Tests {@link StorageDataBook}: its rows come from a storage and saved changes go back to it.
 */
public class StorageDataBookTest
{
	/**
	 * Deleting all rows and inserting a new one replaces the rows of the storage.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testReplaceRows() throws Exception
	{
		RowDefinition rdef = new RowDefinition();
		rdef.addColumnDefinition(new ColumnDefinition("ID", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("HOST", new StringDataType()));
		// The final check finds the new row through the ID column, so ID is made the primary key.
		rdef.setPrimaryKeyColumnNames(new String[] {"ID"});

		MemDataBook rows = new MemDataBook(rdef);
		rows.open();
		rows.insert(false);
		rows.setValues(new String[] {"ID", "HOST"}, new Object[] {"1", "old"});
		// The insert is saved before the storage is built, so the storage starts with exactly the
		// one row that the first assertion counts.
		rows.saveAllRows();

		MemDataBookStorage storage = new MemDataBookStorage(rows);
		// The storage is opened first because the book reads its rows from the storage when it
		// opens.
		storage.open();

		StorageDataBook book = new StorageDataBook(storage);
		book.open();

		assertEquals(1, book.getRowCount());

		book.deleteAllRows();
		book.insert(false);
		book.setValues(new String[] {"ID", "HOST"}, new Object[] {"2", "localhost"});
		// The delete and the insert reach the storage only through this save. The assertions below
		// ask the storage itself, so they see the written state: one row, with ID 2.
		book.saveAllRows();

		assertEquals(1, storage.getRowCount());
		assertEquals("localhost", storage.fetchBean(new Equals("ID", "2")).get("HOST"));
	}
}
