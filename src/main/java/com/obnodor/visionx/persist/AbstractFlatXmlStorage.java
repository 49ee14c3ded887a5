package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * <code>AbstractFlatXmlStorage</code> persists properties to a Xml file.<br>
 */
public abstract class AbstractFlatXmlStorage extends AbstractManagedStorage
{
	
	/** The <code>String</code> with the name of the file. */
	private String fileName;
	
	/** The <code>Map</code> with column to node mappings. */
	private Map<String, String> mappings;
	
	/** The <code>Map</code> with dataTypes. */
	private Map<String, IDataType> dataTypes;
		
	/** The <code>boolean</code>, if null values should be written to the XML-file. */
	private boolean writeEmpty;

	/**
	 * Creates a new instance of <code>AbstractFlatXmlStorage</code>.
	 * 
	 * @param pFileName the name of the file to save the data
	 */
	protected AbstractFlatXmlStorage(String pFileName)
	{
		mappings = new LinkedHashMap<String, String>();
		dataTypes = new LinkedHashMap<String, IDataType>();
		// By default empty values are written as nodes, not removed.
		writeEmpty = true;
		
		fileName = pFileName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void delete(AppManager pAppManager, DataBookEvent pDataBookEvent) 
		throws ModelException 
	{
		File fileProperties = new File(pAppManager.getApplicationZone().getDirectory(), fileName);
		
		if (fileProperties.exists())
		{
			XmlNode root = null;
			
			try
			{
				XmlWorker xworker = new XmlWorker();

				root = xworker.read(fileProperties);

				// Every mapped node is removed; the now empty file is still written back, not
				// deleted.
				for (String path : mappings.values())
				{
					root.removeNode(path);
				}

				//write the file
				xworker.write(fileProperties, root);
			}
			catch (Exception e)
			{
				throw new ModelException("Failed to delete from the XML file: " + fileProperties.toString(), e);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public RowDefinition getRowDefinition() 
		throws ModelException 
	{
		if(mappings.isEmpty())
		{
			throw new ModelException("No mappings have been defined.");	
		}
		
		RowDefinition result = new RowDefinition();
		
		// Always add the application id.
		result.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));

		// Add the columndefinitions for all mapped columns. 
		for (String column : mappings.keySet())
		{
			result.addColumnDefinition(new ColumnDefinition(column, getDataType(column)));
		}
		
		// The APPL_ID is the primary key for all derived storages.
		result.setPrimaryKeyColumnNames("APPL_ID");
		
		result.setColumnView(null, new ColumnView(result));
		
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void insert(AppManager pAppManager, DataBookEvent pDataBookEvent) 
		throws ModelException 
	{
		// The storage holds at most one row per application file, so a second row is rejected.
		if(pDataBookEvent.getChangedDataBook().getRowCount() >= 2)
		{
			throw new ModelException("There can only be one or no row with this storage.");
		}
		
		// Inserting and updating are the same operation: set each mapped node.
		update(pAppManager, pDataBookEvent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void update(AppManager pAppManager, DataBookEvent pDataBookEvent) 
		throws ModelException 
	{
		File fileXml = new File(pAppManager.getApplicationZone().getDirectory(), fileName);
		
		XmlNode root = null;
		
		try
		{
			if (!fileXml.exists())
			{
				try
				{
					fileXml.createNewFile();
				}
				catch (IOException e)
				{
					throw new ModelException("XML file does not exist and could not be created.", e);
				}
				// A new document starts with only the XML declaration.
				root = XmlNode.createXmlDeclaration();
			}
			else
			{
				XmlWorker xworker = new XmlWorker();
				
				root = xworker.read(fileXml);
			}
			
			String hsPath;
			String hsVal;
			XmlNode xmlTemp;
			
			for (Map.Entry<String, String> mapEntry : mappings.entrySet())
			{
				hsPath = mapEntry.getValue();
				hsVal = pDataBookEvent.getChangedDataBook().getValueAsString(mapEntry.getKey());
				
				xmlTemp = root.getNode(hsPath);
				
				if (!writeEmpty && StringUtil.isEmpty(hsVal))
				{
					if (xmlTemp != null)
					{
						XmlNode xmlNode = xmlTemp;
						XmlNode xmlParent = xmlNode.getParent();
						
						//remove node
						xmlNode.removeFromParent();
						
						// Parents left empty are removed upward until the root, so empty wrapper
						// elements do not remain.
						while (xmlParent != null && !xmlParent.equals(root))
						{
							xmlNode = xmlParent;
							xmlParent = xmlNode.getParent();
							
							if (xmlNode.size() == 0)
							{
								xmlNode.removeFromParent();
							}
						}
					}
				}
				else
				{
					if (xmlTemp != null)
					{
						xmlTemp.setValue(hsVal);
					}
					else
					{
						root.insertNode(hsPath, hsVal);
					}
				}
			}
			
			//if there is something to write write it to the file
			if (root.getNodes().size() > 2)
			{
				XmlWorker xworker = new XmlWorker();
				xworker.write(fileXml, root);
			}
			else
			{
				FileUtil.delete(fileXml);
			}
		}
		catch (Exception e)
		{
			throw new ModelException("Failed to write to XML file: " + fileXml.toString(), e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected void loadData(AppManager pAppManager, MemDataBook pMemDataBook) 
		throws ModelException 
	{
		File fileProperties = new File(pAppManager.getApplicationZone().getDirectory(), fileName);
		
		if (fileProperties.exists())
		{
			MemDataBook dbookProp = pMemDataBook;
			// Rows exist only while the file exists; with no file the book stays empty.
			dbookProp.insert(false);
			setValue(dbookProp, "APPL_ID", pAppManager.getApplicationName());
			
			XmlNode root;
			try
			{
				XmlWorker xworker = new XmlWorker();
				XmlNode xmlNode;
				
				root = xworker.read(fileProperties);
				
				for (Map.Entry<String, String> mapEntry : mappings.entrySet())
				{
					xmlNode = root.getNode(mapEntry.getValue());
					if (xmlNode != null)
					{
						// A missing node leaves its column at the default value.
						setValue(dbookProp, mapEntry.getKey(), xmlNode.getValue());
					}
				}
			}
			catch (Exception e)
			{
				throw new ModelException("Failed to read from XML file: " + fileProperties.toString(), e);
			}
			
			// The inserted row is saved so it loads as unchanged data, not as a pending insert.
			pMemDataBook.saveAllRows();
		}
	}

	/**
	 * Sets the value in the <code>DataBook</code>.
	 * 
	 * @param pDataBook The <code>DataBook</code> to set the value in.
	 * @param pColumn The <code>String</code> with the name of the column.
	 * @param pValue The <code>Object</code> with the value for the column.
	 * @throws ModelException If setting the value in the <code>DataBook</code> is not successful.
	 */
	protected void setValue(IDataBook pDataBook, String pColumn, Object pValue) throws ModelException
	{
		pDataBook.setValue(pColumn, pValue);
	}

	/**
	 * Adds a mapping entry.
	 * 
	 * @param pColumn The <code>String</code> with the name of the column.
	 * @param pNodePath The <code>String</code> with the path for the according node. 
	 */
	protected void addMapping(String pColumn, String pNodePath)
	{
		if(StringUtil.isEmpty(pColumn))
		{
			throw new IllegalArgumentException("The column name can't be null or empty.");
		}
		
		if(StringUtil.isEmpty(pNodePath))
		{
			throw new IllegalArgumentException("The node path can't be null or empty.");
		}

		// Mapping the same column again replaces its path but keeps its first position in the map.
		mappings.put(pColumn, pNodePath);
	}
	
	/**
	 * Defines whether null values should be written to the XML-file or not.
	 * 
	 * @param pWriteEmpty <code>true</code> if null values should be writte.
	 */
	protected void setWriteEmpty(boolean pWriteEmpty)
	{
		writeEmpty = pWriteEmpty;
	}
	
	/**
	 * Sets the data type for the given column. A <code>null</code> data type removes the previously set one.
	 * 
	 * @param pColumn The <code>String</code> with the name of the column.
	 * @param pDataType The <code>IDataType</code> of the given column.
	 */
	protected void setDataType(String pColumn, IDataType pDataType)
	{
		if (pDataType == null)
		{
			dataTypes.remove(pColumn);
		}
		else
		{
			dataTypes.put(pColumn, pDataType);
		}
	}
	
	/**
	 * Returns the data type for the given column.
	 * 
	 * @param pColumn The <code>String</code> with the name of the column.
	 * @return An <code>IDataType</code> that has been set for the column, {@link StringDataType} if none has been set.
	 */
	protected IDataType getDataType(String pColumn)
	{
		IDataType dataType = dataTypes.get(pColumn);

		if(dataType != null)
		{
			return dataType;
		}
		
		// Each call without a set type returns a new StringDataType.
		return new StringDataType();
	}
	
}	// AbstractFlatXmlStorage
