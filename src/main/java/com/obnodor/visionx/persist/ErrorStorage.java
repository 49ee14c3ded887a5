/*
 * Lists the problems an AppManager reports for an application as read-only rows, one per
 * categorized problem, with file paths made relative to the application directory when they lie
 * below it. Insert, update and delete always throw, so the rows can only change by reloading.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.util.CategorizedProblem;
import com.obnodor.visionx.util.Problem;

import java.math.BigDecimal;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.LongDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The {@link ErrorStorage} represents the problems of an application.
 */
public class ErrorStorage extends AbstractManagedStorage
{
	/**
	 * Constructor of {@link ErrorStorage}.
	 */
	public ErrorStorage()
	{
		super();
		
		setAutomaticBuildEnabled(false);
		
		// Rows are ordered by the SORT column, which holds the problem priority, then by path and
		// line.
		setDefaultSort(new SortDefinition(false, new String[] {"SORT", "PATH", "LINE"}));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rowDefinition = new RowDefinition();
		
		rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("CATEGORY", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("TYPE", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("MESSAGE", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("LINE", new BigDecimalDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PATH", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("SORT", new LongDataType()));
		
		// SORT is left out of the view but remains in the row definition for the default sort.
		rowDefinition.setColumnView(null, new ColumnView(new String[] { "APPL_ID", "CATEGORY", "TYPE", "MESSAGE", "LINE", "PATH" }));
		
		return rowDefinition;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void loadData(AppManager pAppManager, MemDataBook pMemDataBook) throws ModelException
	{
		List<CategorizedProblem> problems = pAppManager.getProblems();
		
		if (problems != null)
		{
			String basePath = pAppManager.getApplicationZone().getDirectory().getAbsolutePath();
			// The extra character skips the separator after the base path; e.g. base "/apps/demo"
			// (10 characters) and file "/apps/demo/src/A.java" give substring(11), "src/A.java".
			int basePathLength = basePath.length() + 1;
			
			for (CategorizedProblem problem : problems)
			{
				Problem info = problem.getProblem();
				
				String filename = info.getFileName();
				
				// A null file name or one outside the application directory is kept as it is.
				if (filename != null && filename.startsWith(basePath))
				{
					filename = filename.substring(basePathLength);
				}
				
				pMemDataBook.insert(false);
				// The line is wrapped as a BigDecimal and the priority widened to long to match
				// the column data types.
				pMemDataBook.setValues(new String[] {"APPL_ID", "CATEGORY", "TYPE", "MESSAGE", "LINE", "PATH", "SORT"}, 
								   	   new Object[] {pAppManager.getApplicationName(), problem.getCategory(),
								   			 	     info.getType().toString(), info.getMessage(), BigDecimal.valueOf(info.getLine()),
								   			 	     filename, (long) info.getPriority()});
			}
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void insert(AppManager pAppManager, DataBookEvent pInsertEvent) throws ModelException
	{
		// Rows come only from the AppManager's problem list, so changes through the databook are
		// rejected.
		throw new ModelException("Insert is not supported!");
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void update(AppManager pAppManager, DataBookEvent pUpdateEvent) throws ModelException
	{
		throw new ModelException("Update is not supported!");
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void delete(AppManager pAppManager, DataBookEvent pDeleteEvent) throws ModelException
	{
		throw new ModelException("Delete is not supported!");
	}
}
