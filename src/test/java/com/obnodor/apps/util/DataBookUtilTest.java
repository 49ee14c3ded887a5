package com.obnodor.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;

import jvx.rad.io.FileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.StringDataType;

/**
 * Tests the data book helpers of {@link DataBookUtil}.
 */
public class DataBookUtilTest
{
	/**
	 * Storing a file with only the file name column given reports the failure when the row can't
	 * be changed, and leaves the row as it was.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testSetFileNameOnlyFails() throws Throwable
	{
		MemDataBook book = new MemDataBook();
		book.setName("documents");
		book.getRowDefinition().addColumnDefinition(new ColumnDefinition("FILENAME", new StringDataType()));
		book.open();
		
		book.insert(false);
		book.setValue("FILENAME", "old.txt");
		book.saveAllRows();
		book.setUpdateEnabled(false);
		
		assertThrows(ModelException.class, () -> DataBookUtil.set(new Var(book, "FILENAME"), null, new FileHandle("new.txt", new byte[] {1})));
		assertEquals("old.txt", book.getValue("FILENAME"));
	}

}	// DataBookUtilTest
