/*
 * Adds a bean view over a row storage: rows travel as Object[] in the meta data's column order,
 * and a bean type built on first use, whose property names are those columns, maps them to and
 * from beans. Every bean method converts, then delegates to the row-based fetch, insert, update,
 * refetchRow or delete, and converts the result back. createArray and createBean therefore rely on
 * the cached bean type matching the current meta data, which is why subclasses call resetBeanType
 * when the meta data changes. A logger created on first use serves subclasses for debug, info and
 * error output.
 */
package com.obnodor.rad.persist;

import java.util.ArrayList;
import java.util.List;

import com.obnodor.rad.persist.bean.IAllFetched;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.IStorage;
import jvx.rad.persist.MetaData;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.BeanType;
import jvx.rad.type.bean.IBean;

/**
 * The <code>AbstractStorage</code> is the base of the storages: on top of the row access of
 * {@link IStorage} (rows as <code>Object[]</code> in the column order of the meta data) it offers the rows
 * as beans whose properties are the column names, and logging for subclasses.
 */
public abstract class AbstractStorage implements IStorage
{
	/** the logger. */
	private transient ILogger logger;

	/** the bean type of the rows. */
	private transient BeanType beanType;

	/**
	 * Creates a new <code>AbstractStorage</code>.
	 */
	protected AbstractStorage()
	{
	}

	/**
	 * Opens the storage.
	 * 
	 * @throws DataSourceException if the storage can not be opened
	 */
	public abstract void open() throws DataSourceException;

	/**
	 * Tells whether the storage is open.
	 * 
	 * @return <code>true</code> if open
	 */
	public abstract boolean isOpen();

	/**
	 * Closes the storage.
	 */
	public abstract void close();

	//****************************************************************
	// Beans
	//****************************************************************

	/**
	 * Gets the bean type of the rows (the column names of the meta data), created on first use.
	 * 
	 * @return the bean type
	 * @throws DataSourceException if the meta data can not be read
	 */
	protected BeanType getAndInitBeanType() throws DataSourceException
	{
		// Built once from the meta data and cached; later meta data changes are not reflected
		// until resetBeanType clears it.
		if (beanType == null)
		{
			MetaData md = getMetaData();

			if (md == null)
			{
				throw new DataSourceException("The storage has no meta data!");
			}

			// The property order equals the column order, which lets createBean and createArray
			// map array positions to names directly.
			beanType = new BeanType(md.getColumnNames());
		}

		return beanType;
	}

	/**
	 * Forgets the bean type, for example when the meta data changed.
	 */
	protected void resetBeanType()
	{
		beanType = null;
	}

	/**
	 * Creates a bean for a row.
	 * 
	 * @param pValues the row values, in the column order of the meta data
	 * @return the bean
	 * @throws DataSourceException if the meta data can not be read
	 */
	public IBean createBean(Object[] pValues) throws DataSourceException
	{
		// The values are paired with the bean type's properties by position.
		return new Bean(getAndInitBeanType(), pValues);
	}

	/**
	 * Creates an empty bean of the row type.
	 * 
	 * @return the bean
	 * @throws DataSourceException if the meta data can not be read
	 */
	public IBean createEmptyBean() throws DataSourceException
	{
		return new Bean(getAndInitBeanType());
	}

	/**
	 * Creates an object of a class (a bean class with properties) from a row: each column whose name matches
	 * a property of the class is set.
	 * 
	 * @param <T> the type of the object
	 * @param pClass the class
	 * @param pValues the row values, in the column order of the meta data
	 * @return the object
	 * @throws DataSourceException if the object can not be created
	 */
	public <T> T createPOJO(Class<T> pClass, Object[] pValues) throws DataSourceException
	{
		// The names come from the row bean type, so position i of pValues belongs to names[i].
		String[] names = getAndInitBeanType().getPropertyNames();

		try
		{
			BeanType pojoType = BeanType.getBeanType(pClass);

			// Columns without a matching property of the class are skipped instead of failing.
			List<String> properties = java.util.Arrays.asList(pojoType.getPropertyNames());

			// The class needs an accessible constructor without arguments; otherwise the
			// reflection exception is wrapped below.
			T pojo = pClass.getDeclaredConstructor().newInstance();

			for (int i = 0; i < names.length && i < pValues.length; i++)
			{
				if (properties.contains(names[i]))
				{
					pojoType.put(pojo, names[i], pValues[i]);
				}
			}

			return pojo;
		}
		catch (Exception e)
		{
			// Reflection and property failures all become one DataSourceException that names the
			// class.
			throw new DataSourceException("Can't create " + pClass.getName() + "!", e);
		}
	}

	/**
	 * Converts a bean into a row.
	 * 
	 * @param pBean the bean
	 * @return the row values, in the column order of the meta data
	 * @throws DataSourceException if the meta data can not be read
	 */
	protected Object[] createArray(IBean pBean) throws DataSourceException
	{
		if (pBean == null)
		{
			// A null bean is passed on as a null row.
			return null;
		}

		String[] names = getAndInitBeanType().getPropertyNames();

		Object[] values = new Object[names.length];

		// Values are taken by column name, so the bean's own property order does not matter.
		for (int i = 0; i < names.length; i++)
		{
			values[i] = pBean.get(names[i]);
		}

		return values;
	}

	/**
	 * Fetches rows as beans.
	 * 
	 * @param pFilter the filter, or <code>null</code>
	 * @param pSort the sort order, or <code>null</code>
	 * @param pFromRow the first row
	 * @param pMinimumRowCount the number of rows, <code>-1</code> for all
	 * @return the beans; the list is an {@link IAllFetched} when it holds the last row
	 * @throws DataSourceException if the fetch fails
	 */
	public List<IBean> fetchBean(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws DataSourceException
	{
		List<Object[]> rows = fetch(pFilter, pSort, pFromRow, pMinimumRowCount);

		// An empty result or a trailing null end marker means the last row was delivered, and the
		// returned list then carries the IAllFetched marker.
		boolean allFetched = rows.isEmpty() || rows.get(rows.size() - 1) == null;

		List<IBean> beans = allFetched ? new AllFetchedList<IBean>() : new ArrayList<IBean>();

		for (Object[] row : rows)
		{
			// The end marker is dropped; callers learn of it only through the list type.
			if (row != null)
			{
				beans.add(createBean(row));
			}
		}

		return beans;
	}

	/**
	 * Fetches the one bean that fulfils a condition.
	 * 
	 * @param pFilter the filter
	 * @return the bean, or <code>null</code> if no row fulfils the condition
	 * @throws DataSourceException if the fetch fails or more than one row fulfils the condition
	 */
	public IBean fetchBean(ICondition pFilter) throws DataSourceException
	{
		// At least two rows are asked for, which is enough to notice a second match without
		// fetching the whole result.
		List<Object[]> rows = fetch(pFilter, null, 0, 2);

		Object[] first = null;
		int count = 0;

		for (Object[] row : rows)
		{
			if (row != null)
			{
				if (count == 0)
				{
					first = row;
				}
				// Counting goes on past the first row, so a second match is reported as an error
				// below instead of being ignored.
				count++;
			}
		}

		if (count > 1)
		{
			throw new DataSourceException("More than one row found for " + pFilter + "!");
		}

		// When no row matches, the result is null, not an exception.
		return first == null ? null : createBean(first);
	}

	/**
	 * Inserts a bean.
	 * 
	 * @param pBean the new row
	 * @return the inserted row, as the storage holds it now
	 * @throws DataSourceException if the insert fails
	 */
	public IBean insert(IBean pBean) throws DataSourceException
	{
		return createBean(insert(createArray(pBean)));
	}

	/**
	 * Updates a bean.
	 * 
	 * @param pOldBean the row as it was fetched
	 * @param pNewBean the new values
	 * @return the updated row, as the storage holds it now
	 * @throws DataSourceException if the update fails
	 */
	public IBean update(IBean pOldBean, IBean pNewBean) throws DataSourceException
	{
		return createBean(update(createArray(pOldBean), createArray(pNewBean)));
	}

	/**
	 * Updates a bean: the row with the bean's primary key values is read again and changed to the values of
	 * the bean.
	 * 
	 * @param pBean the new values, with the primary key of the row
	 * @return the updated row, as the storage holds it now
	 * @throws DataSourceException if the row does not exist or the update fails
	 */
	public IBean update(IBean pBean) throws DataSourceException
	{
		Object[] newRow = createArray(pBean);
		// The stored row for the bean's key values is read first and serves as the old row, so the
		// caller needs no copy of the fetched state.
		Object[] oldRow = refetchRow(newRow);

		if (oldRow == null)
		{
			throw new DataSourceException("Update failed, the row was not found!");
		}

		return createBean(update(oldRow, newRow));
	}

	/**
	 * Deletes a bean.
	 * 
	 * @param pBean the row
	 * @throws DataSourceException if the delete fails
	 */
	public void delete(IBean pBean) throws DataSourceException
	{
		delete(createArray(pBean));
	}

	//****************************************************************
	// Logging
	//****************************************************************

	/**
	 * Gets the logger of this storage class.
	 * 
	 * @return the logger
	 */
	protected ILogger getLogger()
	{
		// The logger is created on first use for the runtime subclass, not for this base class;
		// being transient, it is created again after deserialization.
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(getClass());
		}

		return logger;
	}

	/**
	 * Logs debug information.
	 * 
	 * @param pInfo the information (texts, values, exceptions)
	 */
	protected void debug(Object... pInfo)
	{
		getLogger().debug(pInfo);
	}

	/**
	 * Logs information.
	 * 
	 * @param pInfo the information (texts, values, exceptions)
	 */
	protected void info(Object... pInfo)
	{
		getLogger().info(pInfo);
	}

	/**
	 * Logs an error.
	 * 
	 * @param pInfo the information (texts, values, exceptions)
	 */
	protected void error(Object... pInfo)
	{
		getLogger().error(pInfo);
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * A list that holds the last row of a result.
	 * 
	 * @param <E> the element type
	 */
	private static final class AllFetchedList<E> extends ArrayList<E> implements IAllFetched
	{
		/** the serial version. */
		private static final long serialVersionUID = 1L;
	}
}
