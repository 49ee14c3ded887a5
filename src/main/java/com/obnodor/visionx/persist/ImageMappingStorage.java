package com.obnodor.visionx.persist;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The <code>ImageMappingStorage</code> handles the image mappings for the application.
 *
 * @see ImageMappingCollector
 */
public class ImageMappingStorage extends ImageStorage
{

	/** the predefined icons */
	private static List<String> predefinedNames = null;
	
	/** the mapping file name */
	private String fileName;

	/** the mapping properties */
	private Properties properties;

	/** the last modificaton time of the properties */
	private long lastModified = -1;

	/** does the storage included the binary image content */
	private boolean includeImageBinary = false;

	// --------------------------------------------------------------------------------
	// Overwritten methods
	// --------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowDefinition getRowDefinition()
		throws ModelException
	{
		// Extends the base image columns with mapping data, so the base key APPL_ID plus
		// RESOURCENAME still identifies each row.
		RowDefinition rowDefinition = super.getRowDefinition();
		rowDefinition.addColumnDefinition(new ColumnDefinition("FILENAME", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("MAPPING", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("TYPE", new StringDataType()));
		// The resource name is the key of the mapping file, so it must not change after a row
		// exists.
		rowDefinition.getColumnDefinition("RESOURCENAME").setReadOnly(true);
		rowDefinition.getColumnDefinition("TYPE").setAllowedValues(new Object[]{"PREDEFINED", "CUSTOM"});
		rowDefinition.getColumnDefinition("TYPE").setDefaultValue("CUSTOM");
		rowDefinition.getColumnDefinition("TYPE").setNullable(false);
		// Predefined rows carry no file, so IMAGE, SRC_PATH and CLASS_PATH are relaxed to nullable
		// here.
		rowDefinition.getColumnDefinition("IMAGE").setNullable(true);
		rowDefinition.getColumnDefinition("SRC_PATH").setNullable(true);
		rowDefinition.getColumnDefinition("CLASS_PATH").setNullable(true);
		ColumnView columnView = new ColumnView(new String[]{"APPL_ID", "RESOURCENAME", "FILENAME", "MAPPING", "TYPE"});
		// The binary column is only added to the view on request, so listing mappings does not
		// ship image bytes by default.
		if (includeImageBinary)
		{
			columnView.addColumnNames(new String[]{"IMAGE"});
		}
		rowDefinition.setColumnView(null, columnView);
		return rowDefinition;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(AppManager pManager, DataBookEvent pEvent)
		throws ModelException
	{
		// Deleting a row only removes its mapping entry; the image file itself is left untouched.
		Properties props = loadProperties(pManager);
		props.remove(pEvent.getOriginalDataRow().getValue("RESOURCENAME"));
		saveProperties(props, pManager);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insert(AppManager pManager, DataBookEvent pEvent)
		throws ModelException
	{
		Properties props = loadProperties(pManager);
		// The mapping flag is appended so every stored value carries mapping=true, e.g. "a=b"
		// becomes "a=b;mapping=true".
		if (pEvent.getChangedDataBook().getValue("MAPPING") != null)
		{
			props.put(pEvent.getChangedDataBook().getValue("RESOURCENAME"), appendMappingFlag(pEvent.getChangedDataBook().getValueAsString("MAPPING")));
		}
		else
		{
			props.remove(pEvent.getChangedDataBook().getValue("RESOURCENAME"));
		}
		saveProperties(props, pManager);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadData(AppManager pManager, MemDataBook pDataBook)
		throws ModelException
	{
		// Base rows come first so that predefined rows and mapping values are merged onto the full
		// image list.
		super.loadData(pManager, pDataBook);
		int rowCount = pDataBook.getRowCount();
		for (int i = 0; i < rowCount; i++)
		{
			// FILENAME is derived per row by selecting it, because setValue works on the selected
			// row.
			pDataBook.setSelectedRow(i);
			pDataBook.setValue("FILENAME", FileUtil.getName(pDataBook.getValueAsString("RESOURCENAME"))); 
		}
		// The predefined names are collected once and cached in a static list shared by all
		// instances.
		if (predefinedNames == null)
		{
			predefinedNames = ImageMappingCollector.collectImageNames();
			predefinedNames.addAll(ImageMappingCollector.getStringConstants(ProjX.class, "IMAGE_"));
		}

		String applID = pManager.getApplicationName();
		for (String name : predefinedNames)
		{
			// Predefined rows are appended after the file-based rows, so searchNext below finds a
			// file row first when names clash.
			pDataBook.insert(false);
			pDataBook.setValue("APPL_ID", applID);
			pDataBook.setValue("RESOURCENAME", name);
			pDataBook.setValue("FILENAME", FileUtil.getName(name)); 
			pDataBook.setValue("TYPE", "PREDEFINED");
		}
		Properties properties = loadProperties(pManager);
		Iterator<Map.Entry<Object, Object>> iterator = properties.entrySet().iterator();

		while (iterator.hasNext())
		{
			Map.Entry<Object, Object> entry = iterator.next();
			// Entries whose resource no longer exists are removed from the cached properties, so
			// the next save drops them from the file.
			int row = pDataBook.searchNext(new Equals("RESOURCENAME", entry.getKey()));
			if (row >= 0)
			{
				pDataBook.setSelectedRow(row);
				pDataBook.setValue("MAPPING", entry.getValue());
			}
			else
			{
				iterator.remove();
			}
		}
		// Saving marks all inserted and changed rows as stored, so loading does not look like
		// pending user changes.
		pDataBook.saveAllRows();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(AppManager pManager, DataBookEvent pEvent)
		throws ModelException
	{
		IDataBook changedBook = pEvent.getChangedDataBook();
		Properties props = loadProperties(pManager);
		// A null mapping means the entry is removed; otherwise the flagged mapping replaces the
		// old one.
		if (changedBook.getValue("MAPPING") != null)
		{
			props.put(changedBook.getValue("RESOURCENAME"), appendMappingFlag(changedBook.getValueAsString("MAPPING")));
		}
		else
		{
			props.remove(changedBook.getValue("RESOURCENAME"));
		}
		saveProperties(props, pManager);
	}

	// --------------------------------------------------------------------------------
	// Private methods
	// --------------------------------------------------------------------------------

	/**
	 * Returns the mapping {@link File}.
	 * 
	 * @param pManager the application manager 
	 * @return the mapping file
	 * @throws ModelException if mapping file can't locate
	 */
	private File getMappingFile(AppManager pManager)
		throws ModelException
	{
		FileSearch search = new FileSearch();
		// The mapping file sits next to the first translation XML found, skipping hidden
		// directories.
		search.search(pManager.getClientSourceDir(), true, new String[]{"!*/.*", "*/translation*.xml"});

		if (!search.getFoundFiles().isEmpty())
		{
			File file = new File(search.getFoundFiles().get(0));
			file = file.getParentFile();
			return new File(file, fileName);
		}
		else
		{
			// Without a translation file there is no directory to place the mapping file in.
			throw new ModelException("Can't save image mapping file because directory detection failed!");
		}
	}
	
	/**
	 * Sets the binary loading for images.
	 * 
	 * @param pIncludeImageBinary <code>true</code> load binary data of image resource, <code>false</code> do not load binary data
	 * @throws ModelException if change is not possible
	 */
	public void setIncludeImageBinary(boolean pIncludeImageBinary)
		throws ModelException
	{
		// The flag changes the column view, so it can only be set before the storage is opened.
		if (isOpen())
		{
			throw new ModelException("Can't set this property on already opened storages.");
		}
		includeImageBinary = pIncludeImageBinary;
	}
	
	/**
	 * Returns if the image binary data was included.
	 * 
	 * @return if image binary data was included
	 */
	public boolean isIncludeImageBinary()
	{
		return includeImageBinary;
	}
	
	/**
	 * Returns the mapping file name.
	 * 
	 * @return the file name
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Sets the mapping file name.
	 * 
	 * @param pFileName the file name
	 */
	public void setFileName(String pFileName)
	{
		fileName = pFileName;
	}

	/**
	 * Saves the given {@link Properties} to the mapping file.
	 * 
	 * @param pProperties the properties
	 * @param pManager the application manager 
	 * @throws ModelException if properties can not stored
	 */
	private void saveProperties(Properties pProperties, AppManager pManager)
		throws ModelException
	{
		File file = getMappingFile(pManager);
		// An empty mapping deletes the file instead of writing an empty XML document.
		if (pProperties.isEmpty())
		{
			FileUtil.delete(file);
			// Resetting the timestamp forces the next load to read the file again if it reappears.
			lastModified = -1;
		}
		else
		{
			FileOutputStream out = null;
			try
			{
				out = new FileOutputStream(file);
				pProperties.storeToXML(out, null);
				// Remembering the written timestamp lets loadProperties skip rereading the file
				// just saved.
				lastModified = file.lastModified();
			}
			catch (Exception e)
			{
				lastModified = -1;
				throw new ModelException("Can't save properties to file '" + fileName + "'!", e);
			}
			finally
			{
				CommonUtil.close(out);
			}
		}
		// The saved properties become the cache even when the file was deleted, keeping memory and
		// disk in step.
		properties = pProperties;
		// Resources are refreshed so the running application picks up the new mappings.
		pManager.updateResources();
	}

	/**
	 * Loads the {@link Properties} of the mapping file.
	 * 
	 * @param pManager the application manager 
	 * @return the loaded properties
	 * @throws ModelException if mapping file can't handle 
	 */
	private Properties loadProperties(AppManager pManager)
		throws ModelException 
	{
		File file = getMappingFile(pManager);
		// The file is only reread when its timestamp differs from the last known one; a missing
		// file keeps the current cache.
		if (file.exists() && file.lastModified() != lastModified)
		{
			Properties props = new Properties();
			FileInputStream in = null;
			try
			{
				in = new FileInputStream(file);
				props.loadFromXML(in);
				this.properties = props;
				lastModified = file.lastModified();
			}
			catch (Exception e)
			{
				// Resetting the timestamp makes the next call try to read the file again instead
				// of trusting a failed load.
				lastModified = -1;
				throw new ModelException("Can't load properties from file '" + fileName + "'!", e);
			}
			finally
			{
				CommonUtil.close(in);
			}
		}
		// A missing file on first use yields an empty set, so callers never receive null.
		if (properties == null)
		{
			properties = new Properties();
		}
		return properties;
	}
	
	/**
	 * Appends the mapping flag to the given mapping properties.
	 * 
	 * @param pMapping the current mapping description
	 * @return the new mapping description including mapping flag
	 */
	private String appendMappingFlag(String pMapping)
	{
		// A null mapping is returned unchanged, and an existing flag is not appended twice.
		if (pMapping != null && !pMapping.contains("mapping=true"))
		{
			pMapping = pMapping + ";mapping=true";
		}
		return pMapping;
	}
	
}
