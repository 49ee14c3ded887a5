/*
 * Memory storage whose row definition is set from outside through setRowDefinition and handed back
 * unchanged by getRowDefinition, while loading, inserting, updating and deleting do nothing. The
 * fetch method looks up at most one row in the inherited data book. It briefly swaps the book's
 * filter for one built from the caller's condition, then turns the single match into a bean or a
 * plain object, using the property names of the bean type. The earlier filter is put back on every
 * exit path, so repeated fetches never leave the book filtered.
 */
package com.obnodor.visionx.server.object.util;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;

import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.persist.DataSourceException;
import jvx.rad.type.bean.IBean;

/**
 * This class implements a memory storage with a configurable row definition.
 */
public class DataStorage extends AbstractMemStorage
{

	/** the row definition. */
	private RowDefinition rowDefinition;

	/**
	 * {@inheritDoc}
	 */
	public RowDefinition getRowDefinition() throws ModelException
	{
		// Null until setRowDefinition has been called.
		return rowDefinition;
	}

	/**
	 * {@inheritDoc}
	 */
	public void loadData(MemDataBook pDataBook, ICondition pCondition) throws ModelException
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void insert(DataBookEvent pDataEvent) throws ModelException
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void update(DataBookEvent pDataEvent) throws ModelException
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete(DataBookEvent pDataEvent) throws ModelException
	{
	}

	/**
	 * Fetches a bean of a given type if exactly one bean is available by a condition.
	 * @param pType Type of the bean
	 * @param pCondition Condition for fetching
	 * @param <T> the type of the returned object
	 * @return stored object
	 * @throws DataSourceException if the operation failed
	 */
	public <T> T fetch(Class<T> pType, ICondition pCondition) throws DataSourceException
	{
		MemDataBook dataBook = getDataBook();
		// Saved so the finally block can restore whatever filter was active before, including
		// none.
		ICondition filter = dataBook.getFilter();

		try
		{
			try
			{
				dataBook.setFilter(createFilter(pCondition));
	
				// Counted after the new filter is applied, so only rows matching pCondition are
				// counted.
				int rowCount = dataBook.getRowCount();
	
				if (rowCount == 0)
				{
					// No match is not an error; the caller gets null.
					return null;
				}
				else if (rowCount == 1)
				{
					// The values of row 0 are read in the order of the bean type's property names,
					// which is the order the bean and POJO factories receive them in.
					String[] propertyNames = getAndInitBeanType().getPropertyNames();
	
					// A type implementing IBean gets a generic bean through an unchecked cast; any
					// other class is filled as a POJO.
					if (IBean.class.isAssignableFrom(pType))
					{
						// create bean from BeanType
						return (T)createBean(dataBook.getDataRow(0).getValues(propertyNames));
					}
					else
					{
						// create POJO from BeanType
						return createPOJO(pType, dataBook.getDataRow(0).getValues(propertyNames));
					}
				}
				else
				{
					// Two or more matches are rejected instead of one being picked.
					throw new DataSourceException("More than one bean available!");
				}
			}
			finally
			{
				// Runs on the return, the null result and every exception alike.
				dataBook.setFilter(filter);
			}
		}
		catch (ModelException e)
		{
			// Model failures from filtering, counting or reading the row reach the caller as a
			// DataSourceException with the cause attached.
			throw new DataSourceException("Fetch failed!", e);
		}
	}

	/**
	 * Sets the row definition.
	 * @param pRowDefinition the row definition to save.
	 */
	public void setRowDefinition(RowDefinition pRowDefinition)
	{
		this.rowDefinition = pRowDefinition;
	}
}
