package com.obnodor.store;

import java.math.BigDecimal;
import java.util.List;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.MemDataBookStorage;

import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.MetaData;

/**
 * Stand-in for a table of the vendor's marketplace store server (see {@link Store}): the rows of one
 * store table in memory, shared by all sessions of the store. New rows get the next <code>ID</code>;
 * a read-only table refuses every change.
 */
public class StoreTable extends MemDataBookStorage
{
	/** whether the table refuses changes. */
	private final boolean readOnly;
	
	/**
	 * Creates a table of the rows of a book.
	 * 
	 * @param pDataBook the book with the rows
	 * @param pReadOnly <code>true</code> if the table refuses changes
	 */
	StoreTable(MemDataBook pDataBook, boolean pReadOnly)
	{
		super(pDataBook);
		
		readOnly = pReadOnly;
	}
	
	/**
	 * Opens the table: its <code>ID</code> is counted up by the store, a read-only table writes nothing back.
	 * 
	 * @throws DataSourceException if the table can not be opened
	 */
	@Override
	public void open() throws DataSourceException
	{
		super.open();
		
		MetaData metaData = getMetaData();
		
		if (readOnly)
		{
			metaData.removeFeature(MetaData.Feature.WriteBack);
		}
		else
		{
			metaData.getColumnMetaData("ID").setAutoIncrement(true);
		}
	}
	
	/**
	 * Links columns of this table to a storage of the same session, so that a client chooses their values
	 * from it.
	 * 
	 * @param pColumns the columns of this table
	 * @param pStorage the name of the linked storage
	 * @param pReferencedColumns the columns of the linked storage
	 * @throws DataSourceException if the table is not open
	 */
	void link(String[] pColumns, String pStorage, String[] pReferencedColumns) throws DataSourceException
	{
		StorageReferenceDefinition reference = new StorageReferenceDefinition(pColumns, pStorage, pReferencedColumns);
		
		for (String column : pColumns)
		{
			getMetaData().getColumnMetaData(column).setLinkReference(reference);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Object[]> fetch(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws DataSourceException
	{
		synchronized (getDataBook())
		{
			return super.fetch(pFilter, pSort, pFromRow, pMinimumRowCount);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object[] refetchRow(Object[] pDataRow) throws DataSourceException
	{
		synchronized (getDataBook())
		{
			return super.refetchRow(pDataRow);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object[] insert(Object[] pDataRow) throws DataSourceException
	{
		checkWritable();
		
		synchronized (getDataBook())
		{
			return super.insert(pDataRow);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object[] update(Object[] pOldDataRow, Object[] pNewDataRow) throws DataSourceException
	{
		checkWritable();
		
		synchronized (getDataBook())
		{
			return super.update(pOldDataRow, pNewDataRow);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(Object[] pDeleteDataRow) throws DataSourceException
	{
		checkWritable();
		
		synchronized (getDataBook())
		{
			super.delete(pDeleteDataRow);
		}
	}
	
	/**
	 * Gives a new row the next <code>ID</code> of the table.
	 * 
	 * @param pEvent the event
	 * @throws ModelException if the row is not valid
	 */
	@Override
	public void insert(DataBookEvent pEvent) throws ModelException
	{
		MemDataBook book = getDataBook();
		
		if (book.getValue("ID") == null)
		{
			book.setValue("ID", nextId(book));
		}
		
		super.insert(pEvent);
	}
	
	/**
	 * Gets the next <code>ID</code> of a book: one more than its highest.
	 * 
	 * @param pDataBook the book
	 * @return the next id
	 * @throws ModelException if the ids can't be read
	 */
	static BigDecimal nextId(MemDataBook pDataBook) throws ModelException
	{
		BigDecimal max = BigDecimal.ZERO;
		
		for (int i = 0, count = pDataBook.getRowCount(); i < count; i++)
		{
			Object id = pDataBook.getDataRow(i).getValue("ID");
			
			if (id instanceof BigDecimal && ((BigDecimal)id).compareTo(max) > 0)
			{
				max = (BigDecimal)id;
			}
		}
		
		return max.add(BigDecimal.ONE);
	}
	
	/**
	 * Refuses changes of a read-only table.
	 * 
	 * @throws DataSourceException if the table is read-only
	 */
	private void checkWritable() throws DataSourceException
	{
		if (readOnly)
		{
			throw new DataSourceException("The store's '" + getName() + "' can't be changed!");
		}
	}
	
}	// StoreTable
