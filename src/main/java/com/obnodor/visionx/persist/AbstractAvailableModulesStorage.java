/*
 * Builds the list of modules available to an application by scanning several module directories in
 * turn into a separate "verify" book, then copying over only the rows the target book lacks. The
 * directories scanned are the VisionX modules, the VisionX application modules, and then either
 * the application's template modules or, for VisionX itself, every template's modules. The fields
 * templateName, standard and priority are shared state: loadAvailable sets them before each
 * inherited scan, and handleFoundModule copies them into the row it is given.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.LongDataType;

/**
 * <code>AbstractAvailableModulesStorage</code> determines every module which is available.
 */
public abstract class AbstractAvailableModulesStorage extends ModuleStorage
{
	
	/** template name. */
	private String templateName;
	
	/** standard or user module. */
	private Boolean standard;
	
	/** priority of module. */
	private Long priority;

	/**
	 * Creates a <code>AbstractAvailableModulesStorage</code>.
	 */
	public AbstractAvailableModulesStorage()
	{
		// Rows are ordered by the priority values set during loading, with SORT and NAME breaking
		// ties.
		setDefaultSort(new SortDefinition("PRIORITY", "SORT", "NAME"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rd = super.getRowDefinition();
		
		// STANDARD may not be null and defaults to false, so a row without an explicit value
		// counts as a user module.
		ColumnDefinition cdStandard = new ColumnDefinition("STANDARD", new BooleanDataType());
		cdStandard.setDefaultValue(false);
		cdStandard.setNullable(false);
		cdStandard.setAllowedValues(new Object[] {true, false});
		
		rd.addColumnDefinition(new ColumnDefinition("TEMPLATE"));
		rd.addColumnDefinition(cdStandard);
		rd.addColumnDefinition(new ColumnDefinition("PRIORITY", new LongDataType()));

		ColumnView cv = rd.getColumnView(null);
		cv.addColumnNames("TEMPLATE", "STANDARD", "PRIORITY");
		
		return rd;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadData(AppManager pAppManager, MemDataBook pDataBook) throws ModelException
	{
		// A book named "verify" gets a plain scan of the current module directory. Any other book
		// is filled through loadAvailable, with a fresh verify book as scratch space that is saved
		// once loading ends.
		if ("verify".equals(pDataBook.getName()))
		{
			super.loadData(pAppManager, pDataBook);
		}
		else
		{
			MemDataBook dbVerify = new MemDataBook(getRowDefinition());
			dbVerify.setName("verify");
			dbVerify.open();

			loadAvailable(pAppManager, pDataBook, dbVerify);

			dbVerify.saveAllRows();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleFoundModule(IDataBook pDataBook) throws Exception
	{
		super.handleFoundModule(pDataBook);

		pDataBook.setValues(new String[] {"PRIORITY", "TEMPLATE", "STANDARD"}, new Object[] {priority, templateName, standard});
		
		if (pDataBook.getValueAsString("PATH").replace('\\', '/').endsWith("/usermanagement.zip"))
		{
		    pDataBook.setValue("PRIORITY", -2L);
		}
	}

	/**
	 * Loads data from different resources.
	 * 
	 * @param pAppManager the <code>AppManager<code>
	 * @param pDataBook the row to fill up
	 * @param pDataBookVerify the verify row
	 * @throws ModelException if loading data fails
	 */
	protected void loadAvailable(AppManager pAppManager, MemDataBook pDataBook, MemDataBook pDataBookVerify) throws ModelException
	{
		File fileModuleDir = getModuleDir();

		AppManager amVisionX = AppManager.getVisionX();

		try
		{
			// VisionX's own modules are scanned as standard modules with priority -1 and no
			// template.
			standard = Boolean.TRUE;
			templateName = null;
			priority = -1L;
			
			try
			{
				// Load VisionX modules.
				setModuleDir(new File(amVisionX.getResourcesDir(), "/modules/"));
				super.loadData(pAppManager, pDataBookVerify);
			}
			finally
			{
				// Load VisionX standard application modules.
				standard = Boolean.FALSE;
				priority = 100L;
			}
			
			setModuleDir(new File(amVisionX.getResourcesDir(), "/application/modules/"));
			super.loadData(pAppManager, pDataBookVerify);

			// Load template modules for this application.
			File appDir;
			
			priority = 200L;
			
			if (!pAppManager.isVisionX())
			{
				ApplicationStorage appStorage = new ApplicationStorage();
				appStorage.open();
				try
				{
					// This local templateName shadows the field. The field is set only around the
					// template scan and cleared in the finally block, so later rows carry no
					// template.
					String templateName = (String)appStorage.fetchBean(new Equals("ID", pAppManager.getApplicationName())).get("TEMPLATE");
					if (templateName != null)
					{
						appDir = new File(amVisionX.getTemplatesDir(), "/" + templateName +  "/application/modules/");
						setModuleDir(appDir);
						this.templateName = templateName;
						try
						{
							super.loadData(pAppManager, pDataBookVerify);
						}
						finally
						{
							this.templateName = null;
						}
					}
				}
				finally
				{
					CommonUtil.close(appStorage);
				}
			}
			else
			{
				// For VisionX itself, every directory found in the templates directory is scanned,
				// and its rows are tagged with that directory's name as the template.
				FileSearch search = new FileSearch();
				search.search(amVisionX.getTemplatesDir(), false);
				
				List<String> directories = search.getFoundDirectories();
				String dir; 
				String templateName;
				
				for (int i = 0, size = directories.size(); i < size; i++)
				{
					dir = directories.get(i);
					templateName = FileUtil.getName(dir);
					appDir = new File(dir, "/application/modules/");
					setModuleDir(appDir);
					this.templateName = templateName;
					try
					{
						super.loadData(pAppManager, pDataBookVerify);
					}
					finally
					{
						this.templateName = null;
					}
				}
			}

			pDataBookVerify.saveAllRows();
	
			// Each Equals compares a target column with the verify book's selected row, which is
			// why the loop selects every verify row before searching. A row is copied only when no
			// target row has the same NAME, VERSION, AUTHOR and CLASS.
			And condition =
				new Equals(pDataBookVerify, "NAME").
					  and(new Equals(pDataBookVerify, "VERSION")).
					  and(new Equals(pDataBookVerify, "AUTHOR")).
					  and(new Equals(pDataBookVerify, "CLASS"));
			
			int rows = pDataBookVerify.getRowCount();
			String[] columnNames = pDataBookVerify.getRowDefinition().getColumnNames();
			
			for (int row = 0; row < rows; row++)
			{
				pDataBookVerify.setSelectedRow(row);
				
				if (pDataBook.searchNext(condition) < 0)
				{
					pDataBook.insert(false);
					pDataBook.setValues(columnNames, pDataBookVerify.getValues(null));
				}
			}
		}
		finally
		{
			// The module directory saved at the start is restored even when a scan fails.
			setModuleDir(fileModuleDir);
		}

		// The verify book is then emptied and refilled from the restored directory. At this point
		// the fields still hold standard false, priority 200 and no template, and these rows stay
		// only in the verify book.
		pDataBookVerify.deleteAllRows();

		super.loadData(pAppManager, pDataBookVerify);
		
		pDataBookVerify.saveAllRows();
	}
	
}	// AbstractAvailableModulesStorage
