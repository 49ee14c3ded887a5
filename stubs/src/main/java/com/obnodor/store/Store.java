package com.obnodor.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.FileUtil;

import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.datatype.StringDataType;

/**
 * Stand-in for the vendor's marketplace store server, the online Marketplace that VisionX browses and
 * whose store manager edits its solutions: the store's tables, in memory and shared by all sessions
 * of the store application (<code>apps/store</code>). The store starts with two categories and three
 * solutions, one of them paid; their archives are the folders under <code>apps/store/solutions/</code>,
 * handed out as zip. The store knows no customers, so it answers unpaid: a paid solution is handed
 * out only after {@link #markPaid(Object)}. Changes live as long as the server runs; the server is
 * {@link StoreServer}, with <code>stubs/store</code> as its <code>Configuration.basedir</code>.
 */
public final class Store
{
	/** the stores by directory. */
	private static final Map<File, Store> STORES = new HashMap<File, Store>();
	
	/** the directory of the store application. */
	private final File directory;
	
	/** the ids of the paid solutions. */
	private final Set<BigDecimal> paid = new HashSet<BigDecimal>();
	
	/** the category types (<code>APP</code>, <code>AO</code>, <code>MO</code>). */
	final StoreTable categoryTypes;
	
	/** the categories. */
	final StoreTable categories;
	
	/** the solutions. */
	final StoreTable solutions;
	
	/** the versions of the solutions, with their archives. */
	final StoreTable solutionVersions;
	
	/** the solution groups. */
	final StoreTable groups;
	
	/** the solutions of the groups. */
	final StoreTable groupSolutions;
	
	/** the customers' licenses. */
	final StoreTable licenses;
	
	/** the solutions of the licenses. */
	final StoreTable liceSolu;
	
	/** the groups of the licenses. */
	final StoreTable liceSogr;
	
	/** the languages of the store's texts. */
	final StoreTable languages;
	
	/** the texts to translate. */
	final StoreTable originalText;
	
	/** the translated texts. */
	final StoreTable translatedText;
	
	/** the categories as the Marketplace lists them. */
	final StoreTable marketCategories;
	
	/** the solutions as the Marketplace lists them. */
	final MarketSolutions marketSolutions;
	
	/**
	 * Creates the store of a directory, with its first categories and solutions.
	 * 
	 * @param pDirectory the directory of the store application
	 * @throws ModelException if the tables can't be created
	 * @throws IOException if an archive can't be read
	 */
	private Store(File pDirectory) throws ModelException, IOException
	{
		directory = pDirectory;
		
		categoryTypes = table("categoryTypes", "ID", "NAME", "SHORTNAME");
		categories = table("categories", "ID", "NAME", "CATY_ID", "CATY_NAME", "TYPE", "IMAGEPATH", "CAN_DOWNLOAD", "CAN_INTEGRATE", "SORTORDER");
		solutions = table("solutions", "ID", "CATE_ID", "CATE_NAME", "NAME", "DESCRIPTION", "TAGS", "FREE", "CAN_DOWNLOAD", "CAN_INTEGRATE", 
		                  "FEATURE", "TYPES", "SORTORDER");
		solutionVersions = table("solutionVersions", "ID", "SOLU_ID", "VERSION", "FILENAME", "DATA", "THUMBNAIL", "DOWNLOADS", 
		                         "APPVERSION_MIN", "APPVERSION_MAX");
		groups = table("groups", "ID", "NAME");
		groupSolutions = table("groupSolutions", "ID", "SOGR_ID", "SOLU_ID", "SOLU_NAME");
		licenses = table("licenses", "ID", "COMPANY", "UUID", "XML", "LICENSE");
		liceSolu = table("liceSolu", "ID", "LICE_ID", "SOLU_ID", "SOLU_NAME");
		liceSogr = table("liceSogr", "ID", "LICE_ID", "SOGR_ID", "SOGR_NAME");
		languages = table("languages", "ID", "LANGUAGE", "CODE");
		originalText = table("originalText", "ID", "TEXT");
		translatedText = table("translatedText", "ID", "ORTE_ID", "ORTE_TEXT", "LANG_ID", "LANG_LANGUAGE", "TEXT");
		
		categories.link(new String[] {"CATY_ID", "CATY_NAME", "TYPE"}, "categoryTypes", new String[] {"ID", "NAME", "SHORTNAME"});
		solutions.link(new String[] {"CATE_ID", "CATE_NAME"}, "categories", new String[] {"ID", "NAME"});
		groupSolutions.link(new String[] {"SOLU_ID", "SOLU_NAME"}, "solutions", new String[] {"ID", "NAME"});
		liceSolu.link(new String[] {"SOLU_ID", "SOLU_NAME"}, "solutions", new String[] {"ID", "NAME"});
		liceSogr.link(new String[] {"SOGR_ID", "SOGR_NAME"}, "groups", new String[] {"ID", "NAME"});
		translatedText.link(new String[] {"ORTE_ID", "ORTE_TEXT"}, "originalText", new String[] {"ID", "TEXT"});
		translatedText.link(new String[] {"LANG_ID", "LANG_LANGUAGE"}, "languages", new String[] {"ID", "LANGUAGE"});
		
		add(categoryTypes, "NAME", "Application", "SHORTNAME", "APP");
		add(categoryTypes, "NAME", "Add-on", "SHORTNAME", "AO");
		add(categoryTypes, "NAME", "Module", "SHORTNAME", "MO");
		
		add(categories, "NAME", "Business", "CATY_ID", id(1), "CATY_NAME", "Application", "TYPE", "APP", 
		    "IMAGEPATH", "/com/obnodor/visionx/images/store/application.png", "CAN_DOWNLOAD", "Y", "CAN_INTEGRATE", "Y", "SORTORDER", id(1));
		add(categories, "NAME", "Tools", "CATY_ID", id(1), "CATY_NAME", "Application", "TYPE", "APP", 
		    "IMAGEPATH", "/com/obnodor/visionx/images/store/windows.png", "CAN_DOWNLOAD", "Y", "CAN_INTEGRATE", "Y", "SORTORDER", id(2));
		
		addSolution(1, "Business", "Contacts", "1.0", "Y", "Contacts with their addresses and notes", "crm, contacts, addresses");
		addSolution(1, "Business", "Invoicing", "2.1", "N", "Invoices, customers and payments", "invoices, accounting");
		addSolution(2, "Tools", "Tasks", "1.2", "Y", "Tasks with due dates and owners", "tasks, todo");
		
		marketCategories = new StoreTable(categories.getDataBook(), true);
		marketCategories.setName("categories");
		marketCategories.setDefaultSort(new SortDefinition(new String[] {"SORTORDER", "NAME"}));
		marketCategories.open();
		
		marketSolutions = new MarketSolutions(this);
		marketSolutions.open();
	}
	
	/**
	 * Gets the store of a directory, created at the first call.
	 * 
	 * @param pDirectory the directory of the store application
	 * @return the store
	 * @throws ModelException if the tables can't be created
	 * @throws IOException if an archive can't be read
	 */
	public static synchronized Store getInstance(File pDirectory) throws ModelException, IOException
	{
		File dir = pDirectory.getCanonicalFile();
		
		Store store = STORES.get(dir);
		
		if (store == null)
		{
			store = new Store(dir);
			
			STORES.put(dir, store);
		}
		
		return store;
	}
	
	/**
	 * Marks a solution paid, so that the store hands it out.
	 * 
	 * @param pSolutionId the id of the solution
	 */
	public synchronized void markPaid(Object pSolutionId)
	{
		paid.add(new BigDecimal(pSolutionId.toString()));
	}
	
	/**
	 * Gets the archive of the newest version of a solution. A solution that is not free is handed out only
	 * when it is paid.
	 * 
	 * @param pSolutionId the id of the solution
	 * @return the archive
	 * @throws ModelException if the store's tables can't be read
	 */
	IFileHandle getSolution(Object pSolutionId) throws ModelException
	{
		BigDecimal id = pSolutionId == null ? null : new BigDecimal(pSolutionId.toString());
		
		IDataRow solution = getRow(solutions, id);
		
		if (solution == null)
		{
			throw new IllegalArgumentException("The solution '" + pSolutionId + "' is not in the store!");
		}
		
		synchronized (this)
		{
			if (!"Y".equals(solution.getValue("FREE")) && !paid.contains(id))
			{
				throw new SecurityException("The solution '" + solution.getValue("NAME") + "' is not paid!");
			}
		}
		
		MemDataBook versions = solutionVersions.getDataBook();
		
		synchronized (versions)
		{
			IDataRow version = getNewestVersion(id);
			
			if (version == null || version.getValue("DATA") == null)
			{
				throw new IllegalStateException("The solution '" + solution.getValue("NAME") + "' has no archive!");
			}
			
			versions.setSelectedRow(versions.searchNext(new Equals("ID", version.getValue("ID"))));
			
			BigDecimal downloads = (BigDecimal)versions.getValue("DOWNLOADS");
			versions.setValue("DOWNLOADS", downloads == null ? BigDecimal.ONE : downloads.add(BigDecimal.ONE));
			versions.saveSelectedRow();
			
			return new FileHandle(versions.getValueAsString("FILENAME"), BinaryDataType.getContent(versions.getValue("DATA")));
		}
	}
	
	/**
	 * Gets the newest version of a solution, the one added last.
	 * 
	 * @param pSolutionId the id of the solution
	 * @return the version, or <code>null</code> if the solution has none
	 * @throws ModelException if the versions can't be read
	 */
	IDataRow getNewestVersion(Object pSolutionId) throws ModelException
	{
		MemDataBook versions = solutionVersions.getDataBook();
		
		synchronized (versions)
		{
			versions.setFilter(null);
			
			IDataRow newest = null;
			
			for (int i = 0, count = versions.getRowCount(); i < count; i++)
			{
				IDataRow version = versions.getDataRow(i);
				
				Object solutionId = version.getValue("SOLU_ID");
				
				if (solutionId != null && pSolutionId != null && new BigDecimal(pSolutionId.toString()).compareTo((BigDecimal)solutionId) == 0
					&& (newest == null || ((BigDecimal)version.getValue("ID")).compareTo((BigDecimal)newest.getValue("ID")) > 0))
				{
					newest = version;
				}
			}
			
			return newest == null ? null : newest.createDataRow(null);
		}
	}
	
	/**
	 * Gets a row of a table by its id.
	 * 
	 * @param pTable the table
	 * @param pId the id
	 * @return a copy of the row, or <code>null</code> if there is none
	 * @throws ModelException if the table can't be read
	 */
	IDataRow getRow(StoreTable pTable, Object pId) throws ModelException
	{
		MemDataBook book = pTable.getDataBook();
		
		synchronized (book)
		{
			book.setFilter(null);
			
			int row = pId == null ? -1 : book.searchNext(new Equals("ID", new BigDecimal(pId.toString())));
			
			return row < 0 ? null : book.getDataRow(row).createDataRow(null);
		}
	}
	
	/**
	 * Creates an open table; columns named <code>ID</code>, <code>*_ID</code>, <code>SORTORDER</code> or
	 * <code>DOWNLOADS</code> hold numbers, <code>DATA</code>, <code>THUMBNAIL</code> and <code>LICENSE</code>
	 * bytes, the others text.
	 * 
	 * @param pName the name of the table
	 * @param pColumns the columns
	 * @return the table
	 * @throws ModelException if the table can't be created
	 */
	private static StoreTable table(String pName, String... pColumns) throws ModelException
	{
		RowDefinition rowDef = new RowDefinition();
		
		for (String column : pColumns)
		{
			IDataType type;
			
			if (column.equals("ID") || column.endsWith("_ID") || column.equals("SORTORDER") || column.equals("DOWNLOADS"))
			{
				type = new BigDecimalDataType();
			}
			else if (column.equals("DATA") || column.equals("THUMBNAIL") || column.equals("LICENSE"))
			{
				type = new BinaryDataType();
			}
			else
			{
				type = new StringDataType();
			}
			
			rowDef.addColumnDefinition(new ColumnDefinition(column, type));
		}
		
		rowDef.setPrimaryKeyColumnNames(new String[] {"ID"});
		
		MemDataBook book = new MemDataBook(rowDef);
		book.setName(pName);
		
		StoreTable table = new StoreTable(book, false);
		table.setName(pName);
		table.open();
		
		return table;
	}
	
	/**
	 * Adds a row to a table, with the next id.
	 * 
	 * @param pTable the table
	 * @param pColumnsAndValues the columns, each followed by its value
	 * @return the id of the row
	 * @throws ModelException if the row can't be added
	 */
	private static BigDecimal add(StoreTable pTable, Object... pColumnsAndValues) throws ModelException
	{
		MemDataBook book = pTable.getDataBook();
		
		BigDecimal id = StoreTable.nextId(book);
		
		book.insert(false);
		book.setValue("ID", id);
		
		for (int i = 0; i < pColumnsAndValues.length; i += 2)
		{
			book.setValue((String)pColumnsAndValues[i], pColumnsAndValues[i + 1]);
		}
		
		book.saveSelectedRow();
		
		return id;
	}
	
	/**
	 * Adds a solution with its version; the archive is the zipped folder <code>solutions/&lt;name&gt;</code>
	 * of the store's directory.
	 * 
	 * @param pCategoryId the id of the category
	 * @param pCategory the name of the category
	 * @param pName the name of the solution
	 * @param pVersion the version
	 * @param pFree <code>Y</code> if the solution is free
	 * @param pDescription the description
	 * @param pTags the tags
	 * @throws ModelException if the solution can't be added
	 * @throws IOException if the archive can't be read
	 */
	private void addSolution(int pCategoryId, String pCategory, String pName, String pVersion, String pFree, 
			                 String pDescription, String pTags) throws ModelException, IOException
	{
		String folder = pName.toLowerCase();
		
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		
		FileUtil.zip(archive, ZipOutputStream.DEFLATED, new String[] {new File(directory, "solutions/" + folder).getPath()}, new String[] {"**"});
		
		BigDecimal solutionId = add(solutions, "CATE_ID", id(pCategoryId), "CATE_NAME", pCategory, "NAME", pName, 
		                            "DESCRIPTION", pDescription, "TAGS", pTags, "FREE", pFree, "SORTORDER", StoreTable.nextId(solutions.getDataBook()));
		
		add(solutionVersions, "SOLU_ID", solutionId, "VERSION", pVersion, "FILENAME", folder + ".zip", "DATA", archive.toByteArray(), 
		    "DOWNLOADS", BigDecimal.ZERO);
	}
	
	/**
	 * Gets an id.
	 * 
	 * @param pId the number
	 * @return the id
	 */
	private static BigDecimal id(int pId)
	{
		return BigDecimal.valueOf(pId);
	}
	
}	// Store
