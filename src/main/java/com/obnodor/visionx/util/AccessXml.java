/*
 * Converts an XML export with a dataroot element into in-memory data books. The name of the first
 * element under dataroot marks the row elements. Their children become main-table columns, except
 * children that contain a FileData node, which become one detail book each for attached files. A
 * first pass collects the columns, a second pass inserts the rows. The main book then goes through
 * Spreadsheet.analyze, and the result is stored in the returned map under the null key, beside the
 * detail books keyed by element name.
 */
package com.obnodor.visionx.util;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.util.TranslationMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.tools.ant.util.ReaderInputStream;

public class AccessXml
{
	
	private TranslationMap translation = null;
	
	public HashMap<String, MemDataBook> analyze(String pContent) throws Exception
	{
		XmlWorker xmlWorker = new XmlWorker();
		xmlWorker.setValidationEnabled(false);
		
		// XmlWorker reads a stream, so the string is encoded to UTF-8 bytes first.
		ReaderInputStream ris = new ReaderInputStream(new StringReader(pContent), "UTF-8");
		XmlNode data = xmlWorker.read(ris);
		ris.close();
		
		// The content must have a dataroot element, otherwise dataRootNode is null and the next
		// call throws.
		XmlNode dataRootNode = data.getNode("/dataroot");
		
		List<XmlNode> childNodes = dataRootNode.getNodes();
		
		int size = childNodes.size();
		
		XmlNode mainTableNode = null;
		
		// the first element node is the main table
		for(int i = 0; i < size && mainTableNode == null; i++)
		{
			if(childNodes.get(i).getType() == XmlNode.TYPE_NODE)
			{
				mainTableNode = childNodes.get(i);
			}
		}
		
		RowDefinition rowDefinition = new RowDefinition();
		MemDataBook mainDataBook = new MemDataBook(rowDefinition);
		// If dataroot has no element child at all, mainTableNode stays null and this line throws.
		mainDataBook.setName(mainTableNode.getName());
		
		HashMap<String, MemDataBook> hmDataBooks = new HashMap<String, MemDataBook>();
		
		// Only siblings named like the first element count as rows, so other element kinds under
		// dataroot are ignored.
		List<XmlNode> mainTableNodes = dataRootNode.getNodes(mainTableNode.getName());
		for (XmlNode childNode : mainTableNodes) 
		{
			List<XmlNode> columns = childNode.getNodes();
			for (int i = 0, iSize = columns.size(); i < iSize; i++) 
			{
				String name = columns.get(i).getName();
				String uppercasedName = name.toUpperCase();

				// Columns are collected over every row, in order of first appearance, so a field
				// missing in some rows still gets a column.
				if (rowDefinition.getColumnDefinitionIndex(uppercasedName) < 0 && hmDataBooks.get(name) == null)
				{
					if (columns.get(i).getNode("/FileData") != null)
					{
						if(hmDataBooks.get(uppercasedName) == null)
						{
							MemDataBook dataBook = new MemDataBook();
							dataBook.setName(name);
							// ID and MASTER_ID come first on purpose, because the fill loop below
							// starts at index 2 and reads only the file fields from XML.
							dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
							dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("MASTER_ID", new BigDecimalDataType()));
							ColumnDefinition cd = new ColumnDefinition("FILEDATA", new BinaryDataType());
							cd.setLabel("FileData");
							dataBook.getRowDefinition().addColumnDefinition(cd);
							cd = new ColumnDefinition("FILENAME");
							cd.setLabel("FileName");
							dataBook.getRowDefinition().addColumnDefinition(cd);
							cd = new ColumnDefinition("FILETYPE");
							cd.setLabel("FileType");
							dataBook.getRowDefinition().addColumnDefinition(cd);
							hmDataBooks.put(name, dataBook);
						}
					}
					else
					{
						// The column name is uppercased, and the label keeps the original element
						// name.
						ColumnDefinition columnDefinition = new ColumnDefinition(
								uppercasedName);
						columnDefinition.setLabel(name);
						rowDefinition.addColumnDefinition(columnDefinition);
					}
				}
			}
		}
		
		int i = 0;
		
		String primaryKeyName = "ID";
		
		// Picks a key name that clashes with no data column. With ID and 0_ID present: ID exists,
		// so the name becomes 0_ID and i becomes 1; 0_ID exists, so it becomes 1_ID and i becomes
		// 2; 1_ID is free, so the loop stops.
		while(rowDefinition.getColumnDefinitionIndex(primaryKeyName) >= 0)
		{
			primaryKeyName = i + "_ID";
			i++;
		}
		
		rowDefinition.addColumnDefinition(new ColumnDefinition(primaryKeyName));
		
		rowDefinition.setPrimaryKeyColumnNames(new String[] {primaryKeyName});
		
		// The main book is opened only after all its columns and the key are defined.
		mainDataBook.open();
		
		for (MemDataBook lMemDatabook : hmDataBooks.values()) 
		{
			// Each detail row points at its main row, with MASTER_ID matching the generated main
			// key.
			lMemDatabook.setMasterReference(new ReferenceDefinition(new String[] {"MASTER_ID"}, mainDataBook, new String[] {primaryKeyName}));
			lMemDatabook.open();
		}
		
		// nr numbers detail rows across all detail books together, so IDs 0, 1, 2 are unique over
		// every attachment, not per book.
		int nr = 0;

		int indexSize = mainTableNodes.size();

		for (int index = 0; index < indexSize; index++)
		{
			List<XmlNode> columns = mainTableNodes.get(index).getNodes();
	
			// The main key is the row position: the first row element gets 0, the second gets 1.
			BigDecimal mainId = BigDecimal.valueOf(index);
			
			mainDataBook.insert(false);
			mainDataBook.setValue(primaryKeyName, mainId);
			
			for (XmlNode xmlNode : columns)
			{
				String name = xmlNode.getName();
				String uppercasedName = name.toUpperCase();
				
				MemDataBook lMemDatabook = hmDataBooks.get(name);
				
				if (lMemDatabook != null)
				{
					lMemDatabook.insert(false);
					lMemDatabook.setValues(new String[] {"ID", "MASTER_ID"}, new Object[] {BigDecimal.valueOf(nr++), mainId});
					
					String[] columnNames = lMemDatabook.getRowDefinition().getColumnNames();
					
					for (int iColumnNames = 2, iColumnNamesSize = columnNames.length; iColumnNames < iColumnNamesSize; iColumnNames++)
					{
						if (lMemDatabook.getRowDefinition().getColumnDefinition(iColumnNames).getDataType().getTypeIdentifier() == Types.BINARY)
						{
							// The child element is found by the column label, for example
							// FileData, so a row whose attachment lacks that child throws here.
							String base64 = xmlNode.getNode(lMemDatabook.getRowDefinition().getColumnDefinition(columnNames[iColumnNames]).getLabel()).getValue();
							
							byte[] aTemp = Base64.decodeBase64(base64.getBytes());
							// The first 20 decoded bytes are dropped, which requires the decoded
							// data to be at least 20 bytes long.
							byte[] aBytes = new byte[aTemp.length - 20];
							System.arraycopy(aTemp, 20, aBytes, 0, aBytes.length);
							lMemDatabook.setValue(columnNames[iColumnNames], aBytes);
						}
						else
						{
							lMemDatabook.setValue(columnNames[iColumnNames], xmlNode.getNode(lMemDatabook.getRowDefinition().getColumnDefinition(columnNames[iColumnNames]).getLabel()).getValue());
						}
					}
					
					lMemDatabook.saveSelectedRow();
				}
				else
				{
					// Each column was registered in the first pass under this uppercased name, so
					// the lookup always finds it.
					mainDataBook.setValue(uppercasedName, xmlNode.getValue());
				}
			}
		}
	
		mainDataBook.saveAllRows();
		
		Spreadsheet spreadsheet = new Spreadsheet();
		spreadsheet.setHeaderDetection(Spreadsheet.HeaderDetection.FirstRow);
		spreadsheet.setDelimiter(";");
		spreadsheet.setIgnoreEmptyRows(false);
		spreadsheet.setIgnoreEmptyColumns(false);
		
		// Callers find the analysed main table under get(null), and each detail book under its
		// element name.
		hmDataBooks.put(null, spreadsheet.analyze(mainDataBook));
		
		return hmDataBooks;
	}
	
	public void setTranslation(TranslationMap pTranslation)
	{
		translation = pTranslation;
	}
	
	public TranslationMap getTranslation()
	{
		return translation;
	}

}
