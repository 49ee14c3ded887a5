/*
 * Uses a MemDataBook as its own backing store, so this storage only adds checks on top of changes
 * the book has already made. Fetching narrows the book's rows by setting the fetch condition as
 * the book's filter. Insert and update only validate against the meta data handled by the
 * superclass. Delete only checks that the changed book allows deleting. The row definition comes
 * straight from the book and must be the concrete RowDefinition class.
 */
package com.obnodor.rad.persist;

import com.obnodor.rad.model.mem.MemDataBook;

import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.event.DataBookEvent;

/**
 * The <code>MemDataBookStorage</code> is a storage of the rows of a given {@link MemDataBook}: the book is
 * the store itself. Fetches filter the book's rows with the fetch condition; inserts, updates and deletes
 * change the book and need nothing else.
 */
public class MemDataBookStorage extends AbstractMemStorage
{
	/**
	 * Creates a <code>MemDataBookStorage</code> for the rows of a book.
	 * 
	 * @param pDataBook the book
	 */
	public MemDataBookStorage(MemDataBook pDataBook)
	{
		super(pDataBook);
	}

	/**
	 * Gets the row definition of the book.
	 * 
	 * @return the row definition
	 * @throws ModelException if the book has no {@link RowDefinition}
	 */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		IRowDefinition rowDefinition = getDataBook().getRowDefinition();

		// Only a concrete RowDefinition is returned, because callers need that class rather than
		// the interface; any other implementation, or none, ends in a ModelException.
		if (rowDefinition instanceof RowDefinition)
		{
			return (RowDefinition)rowDefinition;
		}

		throw new ModelException("The data book has no RowDefinition!");
	}

	/**
	 * Filters the rows of the book (which are the rows of this storage) with the fetch condition.
	 * 
	 * @param pDataBook the book
	 * @param pFilter the condition, or <code>null</code> for all rows
	 * @throws ModelException if the filter can not be set
	 */
	@Override
	public void loadData(MemDataBook pDataBook, ICondition pFilter) throws ModelException
	{
		// A null filter clears any earlier filter, so every row of the book is visible again.
		pDataBook.setFilter(pFilter);
	}

	/**
	 * Keeps the inserted row: it is already in the book, which is the store of this storage.
	 * 
	 * @param pEvent the event
	 * @throws ModelException if the row is not valid for the meta data
	 */
	@Override
	public void insert(DataBookEvent pEvent) throws ModelException
	{
		validateWithMetaData();
	}

	/**
	 * Keeps the changed row: it is already in the book, which is the store of this storage.
	 * 
	 * @param pEvent the event
	 * @throws ModelException if the row is not valid for the meta data
	 */
	@Override
	public void update(DataBookEvent pEvent) throws ModelException
	{
		validateWithMetaData();
	}

	/**
	 * Lets the row be removed from the book, which is the store of this storage.
	 * 
	 * @param pEvent the event
	 * @throws ModelException if the row can not be removed
	 */
	@Override
	public void delete(DataBookEvent pEvent) throws ModelException
	{
		// The check uses the book named in the event, which may differ from the book this storage
		// was built for; that book's name goes into the message.
		if (!pEvent.getChangedDataBook().isDeleteEnabled())
		{
			throw new ModelException("Delete is not enabled in the data book '" + pEvent.getChangedDataBook().getName() + "'!");
		}
	}
}
