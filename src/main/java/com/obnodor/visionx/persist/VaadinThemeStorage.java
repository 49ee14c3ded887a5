package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * Storage for all available Vaadin themes, found by browsing
 * all theme files in the "WebContent" folder.
 */
public class VaadinThemeStorage extends AbstractManagedStorage
{
	/**
	 * Create a new <code>VaadinThemeStorage</code>.
	 */
	public VaadinThemeStorage()
	{
		// Rows are sorted by the display name. Because "(Default)" starts with "(", it usually
		// sorts before names that start with a letter.
		setDefaultSort(new SortDefinition(new String[] {"THEME"}));
	}
	
	/**
	 * Returns the row definition for the theme storage.
	 */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rowDefinition = new RowDefinition();

		rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("THEME", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("FILE", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PATH", new StringDataType()));

		// FILE is null for the default row, so only one default row per application can exist
		// under this key.
		rowDefinition.setPrimaryKeyColumnNames(new String[]{"APPL_ID", "FILE"});
		rowDefinition.getColumnDefinition(0).setNullable(false);
		rowDefinition.getColumnDefinition(1).setNullable(false);

		// Set a ColumnView for every visible column.
		rowDefinition.setColumnView(null, new ColumnView(new String[]{"APPL_ID","THEME","FILE"}));

		return rowDefinition;
	}
	
	/**
	 * The themes are determined by the theme files found.
	 */
	@Override
	protected void loadData(AppManager vx, MemDataBook dataBook) throws ModelException
	{
		try
		{
			File applFolder = new File(vx.getApplicationZone().getDirectory(), "/WebContent");
			FileSearch fs = new FileSearch();
			String[] patterns = {"*/theme-*.css"};
			// Only files named theme-*.css one folder level below WebContent are matched.
			fs.search(applFolder, false, patterns);
			
			String applName = vx.getApplicationName();	
			
			// The default theme row is always added first, even when no theme files are found.
			dataBook.insert(false);
			
			dataBook.setValues(
					new String[] {"APPL_ID", "THEME", "FILE", "PATH"}, 
					new Object[] {applName, formatThemeName(null), null, null});
			
			List<String> foundFiles = fs.getFoundFiles();
			if (foundFiles != null)
			{
				String fullName;
				String filePath;
				
				for (int i = 0, size = foundFiles.size(); i < size; i++)
				{
					fullName = foundFiles.get(i);
					// The same name goes into FILE and into formatThemeName. FILE is the bare file
					// name; PATH holds the full path.
					filePath = FileUtil.getName(fullName);
					dataBook.insert(false);
					dataBook.setValues(
							new String[] {"APPL_ID", "THEME", "FILE", "PATH"}, 
							new Object[] {applName, formatThemeName(filePath), filePath, fullName});
				}
			}
		}
		catch (Exception e)
		{
			throw new ModelException(e);
		}
	}
	
	/**
	 * Inserting a theme is not supported.
	 */
	@Override
	protected void insert(AppManager vx, DataBookEvent event) throws ModelException
	{
		throw new ModelException("Inserting theme is not supported!");
	}

	/**
	 * Updating a theme file from the WebContent folder is not supported.
	 */
	@Override
	protected void update(AppManager vx, DataBookEvent event) throws ModelException
	{
		throw new ModelException("Updating theme is not supported!");
	}

	/**
	 * Deleting a theme file from the WebContent folder is not supported.
	 */
	@Override
	protected void delete(AppManager vx, DataBookEvent event) throws ModelException
	{
		throw new ModelException("Deleting theme is not supported!");
	}
	
	/**
	 * Format a theme file name for showing to the user. theme-btxxx.css -> Btxxx
	 * @param themeName The name of theme file. Null can be given for the (Default) theme.
	 * @return The theme name for showing to the user.
	 */
	public static String formatThemeName(String themeName)
	{
		// Null stands for the default theme, which has no file of its own.
		if (themeName == null)
		{
			return "(Default)";
		}
		else
		{
			String file = FileUtil.getName(themeName);
			// Every "theme-" and ".css" is removed, not just the prefix and suffix. For example
			// "theme-blue.css" becomes "blue", which is then turned into display text.
			file = file.replace("theme-", "");
			file = file.replace(".css", "");
			return StringUtil.convertMemberNameToText(file);
		}
	}
}
