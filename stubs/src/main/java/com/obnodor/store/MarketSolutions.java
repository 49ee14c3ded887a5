package com.obnodor.store;

import java.util.List;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.MetaData;

/**
 * Stand-in for the solution list of the vendor's marketplace store server (see {@link Store}): the
 * solutions that have a version, each with its newest version, as the Marketplace lists them. Whether
 * a solution can be downloaded or installed comes from the solution, or from its category where the
 * solution leaves it open. The list can't be changed; <code>UIIMAGE</code> is left to the client.
 */
public class MarketSolutions extends AbstractMemStorage
{
	/** the store. */
	private final Store store;
	
	/**
	 * Creates the solution list of a store.
	 * 
	 * @param pStore the store
	 */
	MarketSolutions(Store pStore)
	{
		store = pStore;
		
		setName("solutions");
		setDefaultSort(new SortDefinition(new String[] {"SORTORDER", "NAME"}));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rowDef = new RowDefinition();
		rowDef.addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("CATEGORY_ID", new BigDecimalDataType()));
		
		for (String column : new String[] {"NAME", "VERSION", "DESCRIPTION", "TAGS", "FREE", "CAN_DOWNLOAD", "CAN_INTEGRATE"})
		{
			rowDef.addColumnDefinition(new ColumnDefinition(column));
		}
		
		rowDef.addColumnDefinition(new ColumnDefinition("SORTORDER", new BigDecimalDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("THUMBNAIL", new BinaryDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("UIIMAGE", new ObjectDataType()));
		rowDef.setPrimaryKeyColumnNames(new String[] {"ID"});
		
		return rowDef;
	}
	
	/**
	 * Opens the list; it writes nothing back.
	 * 
	 * @throws DataSourceException if the list can't be opened
	 */
	@Override
	public void open() throws DataSourceException
	{
		super.open();
		
		getMetaData().removeFeature(MetaData.Feature.WriteBack);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized List<Object[]> fetch(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws DataSourceException
	{
		return super.fetch(pFilter, pSort, pFromRow, pMinimumRowCount);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized Object[] refetchRow(Object[] pDataRow) throws DataSourceException
	{
		return super.refetchRow(pDataRow);
	}
	
	/**
	 * Lists the solutions of the store with their newest version, filtered by the condition.
	 * 
	 * @param pDataBook the book of this list
	 * @param pFilter the condition, e.g. the category
	 * @throws ModelException if the store's tables can't be read
	 */
	@Override
	public void loadData(MemDataBook pDataBook, ICondition pFilter) throws ModelException
	{
		pDataBook.close();
		pDataBook.open();
		
		synchronized (store.solutions.getDataBook())
		{
			MemDataBook solutions = store.solutions.getDataBook();
			solutions.setFilter(null);
			
			for (int i = 0, count = solutions.getRowCount(); i < count; i++)
			{
				IDataRow solution = solutions.getDataRow(i);
				IDataRow version = store.getNewestVersion(solution.getValue("ID"));
				
				if (version != null)
				{
					IDataRow category = store.getRow(store.categories, solution.getValue("CATE_ID"));
					
					pDataBook.insert(false);
					pDataBook.setValues(new String[] {"ID", "CATEGORY_ID", "NAME", "DESCRIPTION", "TAGS", "FREE", "SORTORDER"},
					                    solution.getValues(new String[] {"ID", "CATE_ID", "NAME", "DESCRIPTION", "TAGS", "FREE", "SORTORDER"}));
					pDataBook.setValues(new String[] {"VERSION", "THUMBNAIL"}, version.getValues(new String[] {"VERSION", "THUMBNAIL"}));
					
					for (String column : new String[] {"CAN_DOWNLOAD", "CAN_INTEGRATE"})
					{
						Object value = solution.getValue(column);
						
						if (value == null && category != null)
						{
							value = category.getValue(column);
						}
						
						pDataBook.setValue(column, value);
					}
				}
			}
		}
		
		pDataBook.saveAllRows();
		pDataBook.setFilter(pFilter);
	}
	
	/**
	 * Refuses inserts: the list can't be changed.
	 * 
	 * @param pEvent the event
	 * @throws ModelException always
	 */
	@Override
	public void insert(DataBookEvent pEvent) throws ModelException
	{
		throw new ModelException("The Marketplace's solutions can't be changed!");
	}
	
	/**
	 * Refuses updates: the list can't be changed.
	 * 
	 * @param pEvent the event
	 * @throws ModelException always
	 */
	@Override
	public void update(DataBookEvent pEvent) throws ModelException
	{
		throw new ModelException("The Marketplace's solutions can't be changed!");
	}
	
	/**
	 * Refuses deletes: the list can't be changed.
	 * 
	 * @param pEvent the event
	 * @throws ModelException always
	 */
	@Override
	public void delete(DataBookEvent pEvent) throws ModelException
	{
		throw new ModelException("The Marketplace's solutions can't be changed!");
	}
	
}	// MarketSolutions
