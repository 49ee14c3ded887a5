package com.obnodor.visionx.util;

import com.opencsv.CSVParser;
import com.opencsv.CSVReader;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.NumberUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.datatype.TimestampDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.util.TranslationMap;

/**
 * {@link com.obnodor.visionx.util.Spreadsheet} can analyze CSV files by the use of different delimiters and
 * builds a {@link MemDataBook} with columns of the realized datatypes. It also analyzes chosen cell editors and
 * builds {@link UILinkedCellEditor}s for foreign key references.
 * 
 * @see IChoiceCellEditor
 * @see UILinkedCellEditor
 */
public class Spreadsheet
{
	/** The primary key column. */
	public static final String TYPE_PK = "PK";
	
	/** Foreign key link to a value. */
	public static final String TYPE_FK_ID = "FK_ID";

	/** Foreign key link to a text. */
	public static final String TYPE_FK_TEXT = "FK_TEXT";
	
	/** List of date and time parser. */
	private static SimpleDateFormat[] dateFormats = 
		{
		new SimpleDateFormat("dd.MM.yyyy hh:mm:ss a"),
		new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"),
		new SimpleDateFormat("dd.MM.yyyy hh:mm a"),
		new SimpleDateFormat("dd.MM.yyyy HH:mm"),
		new SimpleDateFormat("dd.MM.yyyy"),
		new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a"),
		new SimpleDateFormat("dd/MM/yyyy hh:mm a"),
		new SimpleDateFormat("dd/MM/yyyy"),
		new SimpleDateFormat("MM/dd/yyyy"),
		new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a"),
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
		new SimpleDateFormat("yyyy-MM-dd hh:mm a"),
		new SimpleDateFormat("yyyy-MM-dd HH:mm"),
		new SimpleDateFormat("yyyy-MM-dd"),
		new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a"),
		new SimpleDateFormat("yyyy/MM/dd hh:mm a"),
		new SimpleDateFormat("yyyy/MM/dd"), 
		new SimpleDateFormat("yyyyMMdd"),
		new SimpleDateFormat("EEEE, dd. MMMM yyyy", Locale.GERMAN),
		new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.ENGLISH)
		};

	/** List of time parser. */
	private static SimpleDateFormat[] timeFormats = 
		{
		new SimpleDateFormat("hh:mm:ss a"),
		new SimpleDateFormat("HH:mm:ss"),
		new SimpleDateFormat("hh:mm a"),
		new SimpleDateFormat("HH:mm")
		};
	
	/** Static NumberUtil for fast format checks. */
	private static NumberUtil numberUtil = new NumberUtil();
	
	/** One of \t;, or blank - if NULL, the spreadsheet class tries to detect it. */
	private String delimiter = null;
	
	/** Detected delimiter. */
	private String lastDelimiter = null;
	
	/** Required amount of values to change a choice editor to a link cell editor. */
	private int linkCellEditorThreshold = 3;
	
	/** Header decision. */
	private HeaderDetection headerDetection = HeaderDetection.Automatic;
	
	/** Translation map. */
	private TranslationMap translation = null;
	
	/** Is first row the column names? */
	private boolean firstRowColumnNames = false;

	/** Should empty rows removed? */
	private boolean ignoreEmptyRows = false;

	/** Should empty columns removed? */
	private boolean ignoreEmptyColumns = false;

	/** Should the spreadsheet even try to detect automatic choice editors? */
	private boolean automaticChoiceEditorDetection = true;
	
	/** Should the spreadsheet even try to detect automatic link editors? */
	private boolean automaticLinkEditorDetection = true;
	
	/** Group link cell editor used (if same data definition). */
	private boolean groupLinkCellEditor = false;
	
	static 
	{
		// Strict parsing rejects out-of-range fields like month 13 instead of rolling them over,
		// so text is not misread as dates.
		for (int i = 0; i < dateFormats.length; i++)
		{
			//lenient can be set to false, since fixed entry
			dateFormats[i].setLenient(false);
		}
		
		for (int i = 0; i < timeFormats.length; i++)
		{
			//lenient can be set to false, too, for fix entry
			timeFormats[i].setLenient(false);
		}

		// Strict checking keeps partially numeric text like "12abc" from being typed DECIMAL.
		numberUtil.setStrictFormatCheck(true);
	}	
	
	// ************************************************************
	// *** PUBLIC INTERFACE
	// ************************************************************
	
	/**
	 * Analyzes the spreadsheet content within the given text and builds a {@link MemDataBook} with columns.
	 * This method calls the {@link #analyze(String)} method of this class.
	 * 
	 * @param pBook the book with the content of a data book.
	 * @return the datastructure of the current file and the raw data.
	 * @throws Exception if anything is wrong with the file content.
	 */
	public MemDataBook analyze(MemDataBook pBook) throws Exception 
	{
		StringBuilder info = new StringBuilder();
		IRowDefinition rowDef = pBook.getRowDefinition();
		
		int col = rowDef.getColumnCount();
		for (int i = 0; i < col; i++)
		{
			// Labels are quoted and joined with ";" so the resulting text parses back into the
			// same cells; null cells stay empty.
			info.append(StringUtil.quote(rowDef.getColumnDefinition(i).getLabel(), '"'));
			if (i < col - 1)
			{
				info.append(";");
			}
		}
		
		int row = pBook.getRowCount();
		for (int i = 0; i < row; i++)
		{
			String[] data = pBook.getDataRow(i).getValuesAsString(null);
			
			info.append("\n");
			for (int j = 0; j < data.length; j++)
			{
				if (data[j] != null)
				{
					info.append(StringUtil.quote(data[j], '"'));
				}
				if (j < data.length - 1)
				{
					info.append(";");
				}
			}
		}
		
		return analyze(info.toString());
	}
	
	/**
	 * Analyzes the spreadsheet content within the given text and builds a {@link MemDataBook} with columns.
	 * 
	 * @param pText the text as spreadsheet value.
	 * @return the datastructure of the current file and the raw data.
	 * @throws Exception if anything is wrong with the file content.
	 */
	@SuppressWarnings("resource")
	public MemDataBook analyze(String pText) throws Exception
	{
		CSVReader csvreader = null;
		
		lastDelimiter = getDelimiter(pText);
		
		char delimiter = (lastDelimiter != null ? lastDelimiter.charAt(0) : '\t');
		
		String[] line = null;
		
		try
		{
			//count rows for later use (reopen stream for using CSVParser)
			StringReader stringreader = new StringReader(pText);
			
			// The first parser ignores quotes, so quoted line breaks split rows; this pass counts
			// physical rows and the widest split line.
			CSVParser parser = new CSVParser(delimiter, '\"', '\\', false, true, true);
			
			csvreader = new CSVReader(stringreader, 0, parser);
			
			int maxColumn = 0, cols = 0, rows = 0, lineCount = 0;
			
			while ((line = csvreader.readNext()) != null)
			{
				rows++;
				maxColumn = Math.max(maxColumn, line.length);
			}
			
			stringreader.close();
			csvreader.close();
			
			stringreader = new StringReader(pText);
			
			// The second parser honours quotes, so a multi-line value is one record; rows is
			// reduced by its embedded line breaks below.
			parser = new CSVParser(delimiter, '\"', '\\', false, true, false);
			
			csvreader = new CSVReader(stringreader, 0, parser);
			
			// count lines without multi-line values
			while ((line = csvreader.readNext()) != null)
			{
				lineCount++;
				cols = Math.max(cols, line.length);
				
				int mlines = 0;
				for (String l : line)
				{
					mlines = Math.max(mlines, StringUtil.countCharacter(l, '\n'));
				}
				
				rows -= mlines;
			}
			
			// If the quote-aware read is at most as wide and accounts for every physical row,
			// quoting is consistent and is kept; otherwise (an open quote swallowed lines) quotes
			// are ignored and the column count of the plain read is used.
			if (maxColumn >= cols && rows <= lineCount)
			{
				parser = new CSVParser(delimiter, '\"', '\\', false, true, false);
			}
			else
			{
				parser = new CSVParser(delimiter, '\"', '\\', false, true, true);
				cols = maxColumn;
			}
			
			stringreader.close();
			csvreader.close();
			
			stringreader = new StringReader(pText);
			
			csvreader = new CSVReader(stringreader, 0, parser);
			
			//read the header row, skipping empty rows if requested
			String[] column = null;
			
			if (headerDetection == HeaderDetection.FirstRow)
			{
				while ((column = csvreader.readNext()) != null && ignoreEmptyRows && isEmptyRow(column));
				
				if (column != null)
				{
					firstRowColumnNames = true;
				}
				else
				{
					firstRowColumnNames = false;
				}
			}
			else
			{
				firstRowColumnNames = false;
			}
			
			ArrayUtil<String[]> lines = new ArrayUtil<String[]>();
			
			while ((line = csvreader.readNext()) != null)
			{
				String[] values = null;
				
				if (isEmptyRow(line))
				{
					if (!ignoreEmptyRows)
					{
						// An empty row is kept as an all-null array of the full width so later
						// column indexing never goes out of bounds.
						values = new String[cols];
					}
				}
				else
				{
					values = new String[cols];
					
					for (int i = 0; i < cols; i++)
					{
						// Blank or whitespace-only cells are stored as null, so they count as
						// missing in type detection and value lists.
						if (i < line.length && line[i] != null && line[i].trim().length() > 0)
						{
							values[i] = line[i];
						}
					}
				}
				
				if (values != null)
				{
					lines.add(values);
				}
			}

			// detect datatypes
			
			int[] dataTypes = new int[cols];
			int[] headerTypes = null;
			int[] resultTypes = new int[cols];
			int rowCount = lines.size(), type;
			
			// Header types are only tracked when the first row might be data or a header; with
			// FirstRow the header was already consumed and never enters lines.
			if (rowCount > 0 && headerDetection != HeaderDetection.FirstRow)
			{
				headerTypes = new int[cols];
			}
			
			for (int i = 0; i < cols; i++)
			{
				type = -1;
				
				for (int j = 0; j < rowCount; j++)
				{
		    		String value = lines.get(j)[i];
					
					// A column stays untyped until its first non-null value; DECIMAL or TIMESTAMP
					// can only degrade to VARCHAR, never the reverse.
					if (type == -1)
					{
						if (value == null)
						{
							//the first non-null value decides the column type
						}
						else 
						{
							if (isNumber(value))
							{
								type = Types.DECIMAL;
							}
							else if (isDateOrTime(value))
							{
								type = Types.TIMESTAMP;
							}
							else 
							{
								type = Types.VARCHAR;
							}
						}
					}
					else if (type == Types.DECIMAL)
					{
						if (!isNumber(value))
						{
							type = Types.VARCHAR;
						}
					}
					else if (type == Types.TIMESTAMP)
					{
						if (!isDateOrTime(value))
						{
							type = Types.VARCHAR;
						}
					}

					// After row 0 the type is recorded as the header type and reset, so the rest
					// of the column is typed independently of the first row.
					if (j == 0 && headerTypes != null)
					{
						headerTypes[i] = (type == -1 ? Types.VARCHAR : type);
						type = -1;
					}
				}
				
				dataTypes[i] = (type == -1 ? Types.VARCHAR : type);
			}

			if (headerDetection == HeaderDetection.Automatic)
			{
				if (headerTypes != null)
				{
					boolean detected = false;
					
					//a header row is assumed if a number or date column has another type in the first row
					for (int i = 0; !detected && i < cols; i++) 
					{
						if ((dataTypes[i] == Types.DECIMAL || dataTypes[i] == Types.TIMESTAMP) &&
							headerTypes[i] != dataTypes[i])
						{
							detected = true;
						}
					}
					
					firstRowColumnNames = detected;
				}
				else
				{
					firstRowColumnNames = false;
				}
			}

			// index is the first data row in lines; it is 1 only when Automatic detection consumed
			// row 0 as header, since FirstRow already removed it while reading.
			int index = 0;
			
			if (firstRowColumnNames)
			{
				if (headerDetection == HeaderDetection.Automatic)
				{
					index++;
				}
			}
			
			// When the first row stays as data, a type disagreement between row 0 and the rest
			// forces VARCHAR so every row fits the column type.
			if (headerTypes != null && (!firstRowColumnNames || headerDetection != HeaderDetection.Automatic))
			{
				for (int i = 0; i < cols; i++)
				{					
					if (headerTypes[i] != dataTypes[i])
					{
						resultTypes[i] = Types.VARCHAR;
					}
					else
					{
						resultTypes[i] = dataTypes[i];
					}
				}
			}
			else
			{
				resultTypes = dataTypes;
			}

			// generate column names and labels

			String[][] names;

			if (headerDetection == HeaderDetection.Automatic && firstRowColumnNames)
			{
				names = buildColumnNames(lines.get(0), null, cols);
			}
			else
			{
				// column is null unless FirstRow found a header, which yields generated "Column n"
				// labels.
				names = buildColumnNames(column, null, cols);
			}
			
			String[] labels = names[0];
			String[] columnNames = names[1];
			
			boolean[] deletedColumns = new boolean[cols];
			
			// search for FKs and UIChoiceCellEditor

			// loop columns and build list of generated FKs and mapping of values
			ValueList[] valueData = new ValueList[cols];
			IChoiceCellEditor[] editors = UIChoiceCellEditor.getDefaultChoiceCellEditors();
			
			// Every result book starts with a numeric ID primary key; link ID columns and data
			// columns are appended after it in column order.
			ColumnDefinition colDef = new ColumnDefinition("ID", new BigDecimalDataType());
			colDef.setComment(Spreadsheet.TYPE_PK);
			RowDefinition rowDef = new RowDefinition();
			rowDef.addColumnDefinition(colDef);

			String value;	
			ValueList valueList;
			
			int rowLength = lines.size();
			
    		for (int i = 0; i < cols; i++)
    		{
    			boolean isEmptyColumn = true;
    			
    			valueList = null;
    			
    			for (int j = index; j < rowLength; j++)
    			{
		    		value = lines.get(j)[i];

		    		if (isEmptyColumn)
		    		{
		    			isEmptyColumn = (value == null);
		    		}

		    		// Timestamp columns are never considered for choice or link editors.
		    		if ((automaticChoiceEditorDetection || automaticLinkEditorDetection) &&
		    			resultTypes[i] != Types.TIMESTAMP)
		    		{
		    			// prepare to find foreign keys
		    			if (valueList == null)
		    			{
		    				valueList = new ValueList(this);
		    			}

		    			valueList.addValue(value);
		    		}
    			}
    			
    			if (valueList != null)
    			{
    				if (valueList.values == null || valueList.values.size() == 0)
    				{
    					valueList = null;
    				}
    			}
    			
    			if (isEmptyColumn && ignoreEmptyColumns)
    			{
    				deletedColumns[i] = true;
    				
    				// Names are rebuilt so generated labels are renumbered around deleted columns;
    				// this uses the same header row as the initial names.
    				names = buildColumnNames(headerDetection == HeaderDetection.Automatic && firstRowColumnNames ? lines.get(0) : column, deletedColumns, cols);
    				labels = names[0];
    				columnNames = names[1];
    			}
    			else
    			{
	    			IChoiceCellEditor choiceCellEditor = null;
	    			
	    			if (valueList != null)
	    			{
	    				if (automaticChoiceEditorDetection && editors != null)
	    				{
	        				// check if value list is matching any UIChoiceCellEditor
	    					Object[] values;
	    					
	    					for (int j = 0; choiceCellEditor == null && j < editors.length; j++)
	    					{
	    						values = editors[j].getAllowedValues();
	    						
	    						// An editor matches only if every distinct column value appears
	    						// among its allowed values; the first match in the default editor
	    						// order wins.
	    						if (valueList.values.size() <= values.length)
	    						{
	    							choiceCellEditor = editors[j];
	    							
		    						for (int k = 0, len = valueList.values.size(); choiceCellEditor != null && k < len; k++)
		    						{
		    							if (ArrayUtil.indexOf(values, valueList.values.get(k).text) < 0)
		    							{
		    								choiceCellEditor = null; // set null for FK
		    							}
		    						}
	    						}
	    					}
	    				}
	    				
	    				if (automaticLinkEditorDetection)
	    				{
			    			// maxCount is the highest count of a value (a new cell counts 1), so with the default
			    			// threshold 3 some value must occur three times to create a link column.
			    			if (choiceCellEditor == null && 
			    				valueList.maxCount >= linkCellEditorThreshold)
			    			{
			    				// insert key field for rows where the FK is used
				    			colDef = new ColumnDefinition(uniqueColumnName(columnNames[i] + "_ID", labels, deletedColumns, 0, -1), 
				    										  new BigDecimalDataType());
				    			colDef.setComment(Spreadsheet.TYPE_FK_ID);
				    			rowDef.addColumnDefinition(colDef);
				    			valueList.linkColumn = colDef.getName();
				    			valueData[i] = valueList;
			    			}
	    				}
	    			}
	    			
	    			// insert data columns and cell editors
	    			if (resultTypes[i] == Types.DECIMAL)
	    			{
	    				colDef = new ColumnDefinition(columnNames[i], new BigDecimalDataType());
	    				colDef.setLabel(labels[i]);
	    			
		    			rowDef.addColumnDefinition(colDef);
	    			}
	    			else if (resultTypes[i] == Types.TIMESTAMP)
	    			{
	    				colDef = new ColumnDefinition(columnNames[i], new TimestampDataType());
	    				colDef.setLabel(labels[i]);
	    			
		    			rowDef.addColumnDefinition(colDef);
	    			}
	    			else
	    			{
	    				colDef = new ColumnDefinition(columnNames[i], new StringDataType());
	    				colDef.setLabel(labels[i]);
	    			
	    				rowDef.addColumnDefinition(colDef);
	    			}

	    			if (choiceCellEditor != null)
	    			{
	    				colDef.getDataType().setCellEditor(choiceCellEditor);
	    			}
	    			else if (valueData[i] != null)
	    			{
	    				// The comment marks a text column whose values are replaced by a link into
	    				// a lookup book.
	    				colDef.setComment(Spreadsheet.TYPE_FK_TEXT);
	    			}
    			}
    		}
    		
    		// Grouping shares one "values" lookup book among link columns of the same data type
    		// class whose value sets are nested, filling it from the largest list.
    		if (groupLinkCellEditor)
    		{
    			// check matching references and merge them to one book
    			Class[] types = new Class[valueData.length];
    			IDataType dType;
    			
    			for (int i = 0; i < valueData.length; i++)
    			{
    				if (columnNames[i] != null)
    				{
    					// Only lists whose column still has a name get a type; deleted columns
    					// keep null and cannot match a non-null type.
    					types[i] = rowDef.getColumnDefinition(columnNames[i]).getDataType().getClass();
    				}
    			}

    			for (int i = 0; i < valueData.length; i++)
    			{
    				if (valueData[i] != null && valueData[i].book == null)
    				{
    					ArrayUtil<SpreadsheetCell> ultimateList = null;
    					dType = rowDef.getColumnDefinition(columnNames[i]).getDataType();
    					
    					RowDefinition rDef = new RowDefinition();
        				rDef.addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
        				rDef.addColumnDefinition(new ColumnDefinition("VALUE", dType));
        				
        				MemDataBook book = new MemDataBook(rDef);
        				book.setName("values");
        				book.open();
    					
    					int last = i, current = last;
    					
    	    			for (int j = i + 1; j < valueData.length; j++)
    	    			{
    	    				if (valueData[j] != null && types[j] == types[i])
    	    				{
    	    					// last is the bigger list, smaller has to be inside of it
    	    					int smaller;
    	    					
    	    		    		// last always tracks the larger list; if the smaller list is not
    	    		    		// fully contained, last reverts to current, the last list that did
    	    		    		// match.
    	    		    		if (valueData[j].values.size() >= valueData[last].values.size())
        						{
    	    		    			smaller = last;
        				            last = j;
        						}
    	    		    		else
    	    		    		{
    	    		    			smaller = j;
    	    		    		}
    	    		    		
    	    		    		boolean isInside = true;
    	    		    		
    	    		    		for (int k = 0, len = valueData[smaller].values.size(); isInside && k < len; k++)
    	    		    		{
    	    		    			isInside = (valueData[last].values.indexOf(valueData[smaller].values.get(k)) >= 0);
    	    		    		}

    	    		    		if (isInside)
    	    		    		{
			    		            valueData[i].book = book;
			    		            valueData[j].book = book;
			    		            
			    		            // The shared book is filled from the largest matching list, so
			    		            // every grouped column's values can be found in it.
			    		            if (ultimateList == null || valueData[last].values.size() > ultimateList.size())
			    		            {
			    		            	ultimateList = valueData[last].values;
			    		            }
			    		            
			    		            current = last;
    	    		    		}
    	    		    		else
    	    		    		{
    	    		    			last = current;
    	    		    		}
    	    				}
    	    			}
    				
	    				if (ultimateList != null)
	    				{
	    					for (int j = 0, len = ultimateList.size(); j < len; j++)
	    					{
	    						book.insert(false);
	    						// IDs are positions in the shared list; grouped columns use this
	    						// list for their per-row link IDs.
	    						book.setValues(new String[] {"ID", "VALUE"}, new Object[] {BigDecimal.valueOf(j), convertValue(ultimateList.get(j).text, dType)});
	    					}
	    					
	    					book.saveAllRows();
	    					book.setSort(new SortDefinition(new String[] {"VALUE"}));
	    					
	    					for (int k = 0; k < valueData.length; k++)
	    					{
	    						if (valueData[k] != null && valueData[k].book == book)
	    						{
	    							valueData[k].values = ultimateList;
	    						}
	    					}
	    				}
    				}
    			}
    		}
    		
    		// create book and insert data
    		rowDef.setPrimaryKeyColumnNames(new String[] {"ID"});
    		MemDataBook book = new MemDataBook(rowDef);
    		book.setName("preview");
    		book.open();

    		int i = index;
    		int len = lines.size();
    		int idx = 0;

    		while (i < len)
    		{
        		line = lines.get(i);
        		
    			book.insert(false);
    			
    			// Row IDs are sequential from 0 regardless of skipped header rows.
    			book.setValue("ID", BigDecimal.valueOf(idx));
    			
        		for (int z = 0; z < line.length; z++)      		
        		{
        			if (!deletedColumns[z])
        			{
            			IDataType columnType = book.getRowDefinition().getColumnDefinition(columnNames[z]).getDataType();
            			
            			if (valueData[z] != null)
            			{
            				// Lookup is by value text; the ID stored in the link column is the
            				// value's position in this column's list, which is also its ID in the
            				// lookup book.
            				int index2 = valueData[z].values.indexOf(line[z]);
                			
                			if (index2 >= 0)
                			{
                				book.setValues(new String[] {valueData[z].linkColumn, columnNames[z]}, new Object[] {BigDecimal.valueOf(index2), convertValue(valueData[z].values.get(index2).text, columnType)});
                			}
                			
            				MemDataBook dataBook = valueData[z].book;
            				String columnName;

                			// The per-column lookup book is built lazily on the first data row
                			// that reaches this column and is reused for later rows.
                			if (dataBook == null)
            				{
            					RowDefinition rDef = new RowDefinition();
            					rDef.addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
           						// Renamed to avoid a clash with the lookup book's own ID key
           						// column.
           						if (columnNames[z].equals("ID"))
           						{
           							columnName = "NAME";
           						}
           						else
           						{
           							columnName = columnNames[z];
           						}
            					rDef.addColumnDefinition(new ColumnDefinition(columnName, columnType));
            					
            					dataBook = new MemDataBook(rDef);
            					dataBook.setName(columnNames[z]);
            					dataBook.open();
            					valueData[z].book = dataBook;
            					
            					
        						for (int x = 0, lenx = valueData[z].values.size(); x < lenx; x++)
        						{
        							dataBook.insert(false);
        							dataBook.setValues(new String[] {"ID", columnName}, new Object[] {BigDecimal.valueOf(x), convertValue(valueData[z].values.get(x).text, columnType)});
        						}
        						
        						dataBook.saveAllRows();
        						dataBook.setSort(new SortDefinition(new String[] {columnName}));
            				}
            				else
                			{
                				// For an existing (possibly shared) book, column 1 is the value
                				// column, whatever its name.
                				columnName = dataBook.getRowDefinition().getColumnDefinition(1).getName();
                			}
            				
                			UILinkedCellEditor lce = new UILinkedCellEditor(new ReferenceDefinition(new String[] {valueData[z].linkColumn, columnNames[z]}, dataBook,
        											    new String[] {"ID", columnName}));
                			
                			rowDef.getColumnDefinition(valueData[z].linkColumn).getDataType().setCellEditor(lce);
                			rowDef.getColumnDefinition(columnNames[z]).getDataType().setCellEditor(lce);
            			}
            			else
            			{
                			book.setValue(columnNames[z], convertValue(line[z], columnType));
            			}
        			}	
        		}
        		
        		i++;
        		idx++;
    		}

    		book.saveAllRows();
    		// Leaves the preview without a selected row.
    		book.setSelectedRow(-1);
    		
    		return book;
		}
		catch (IOException ioex)
		{
			throw new Exception("Spreadsheet data are corrupt!", ioex);
		}
		finally
		{
			if (csvreader != null)
			{
				try
				{
					csvreader.close();
				}
				catch (Exception ex)
				{
					//ignore
				}
			}
		}
	}

	// ************************************************************
	// *** PRIVATE METHODS
	// ************************************************************

	/**
	 * Builds uniqe and acceptable column names for display by labels and for later use with VisionX.
	 * 
	 * @param firstRow the array with the values of the first row.
	 * @param deletedColumns Array with deleted columns, or <code>null</code> of none.
	 * @param pColumns the current number of columns.
	 * @return one array with labels and one array with unique column names.
	 */
	private String[][] buildColumnNames(String[] firstRow, boolean[] deletedColumns, int pColumns)
	{
		String[] labels = null;
		String[] columnNames;

		if (firstRow != null)
		{
			String[] names = new String[pColumns + 1];
			
			names[0] = "ID";
			
			for (int i = 0, idx = 1; i < pColumns; i++)
			{
				if (deletedColumns == null || !deletedColumns[i])
				{
					// build name
					if (i < firstRow.length)
					{
						if (firstRow[i] == null || firstRow[i].trim().length() == 0)
						{
							names[idx] = uniqueColumnName(null, names, deletedColumns, 1, i);
						}
						else
						{
							names[idx] = uniqueColumnName(firstRow[i], names, deletedColumns, 1, i);
						}
					}
					else
					{
						names[idx] = uniqueColumnName(null, names, deletedColumns, 1, i);
					}
				}
				
				idx++;
			}
								
			labels = new String[pColumns];
			
			System.arraycopy(names, 1, labels, 0, pColumns);
		}
		
		if (labels == null)
		{
			labels = new String[pColumns];
	    	
	    	for (int i = 0, j = 1; i < pColumns; i++)
	    	{
	    		if (deletedColumns == null || !deletedColumns[i])
	    		{
	    			labels[i] = translate("Column") + " " + j++;
	    		}
	    	}
		}
		
		String column;
		
		columnNames = new String[labels.length];
		
		for (int i = 0; i < columnNames.length; i++) 
		{
			if (deletedColumns == null || !deletedColumns[i])
			{
				column = VisionXUtil.formatSQLName(labels[i], true);
				
				if (column == null || column.length() == 0)
				{
					column = VisionXUtil.formatSQLName(uniqueColumnName(null, columnNames, deletedColumns, 0, i), true);
				}
				
				columnNames[i] = uniqueName(column, columnNames, 0, i);
			}
		}
		
		return new String[][] {labels, columnNames};
	}
	
	/**
	 * Tries to find the delimiter within the string and returns it otherwise <code>null</code>.
	 * 
	 * @param pText the text with delimiter.
	 * @return the delimiter within the string.
	 * @throws IOException if the text can't be read.
	 */
	protected String getDelimiter(String pText) throws IOException
	{
	    if (delimiter == null)
	    {	    	
	    	// Candidate order matters: on ties the sort keeps this order, so tab beats semicolon,
	    	// comma and space.
	    	char[] dels = new char[] {'\t', ';', ',', ' '};
	    	int[] delCount = new int[] {0, 0, 0, 0};
	
	    	int[] delRate = new int[] {0, 1, 2, 3};
	    	
	    	StringReader stringreader = null;
	    	CSVReader csvreader = null;
	    	
	    	for (int i = 0; i < dels.length; i++)
	    	{	
	    		try
	    		{
		    		stringreader = new StringReader(pText);
		    		
		    		csvreader = new CSVReader(stringreader, dels[i]);
		
		    		String[] line = csvreader.readNext();
	    			String[] line2 = line != null ? csvreader.readNext() : null;
		    		
		    		// A delimiter scores the larger field count of the first two records.
		    		delCount[i] = Math.max(line != null ? line.length : 0, line2 != null ? line2.length : 0);
	    		}
		    	finally
		    	{
					if (stringreader != null)
					{
						try
						{
							stringreader.close();
						}
						catch (Exception ex)
						{
						}
					}
	
					if (csvreader != null)
					{
						try
						{
							csvreader.close();
						}
						catch (Exception ex)
						{
						}
					}
		    	}
	    	}
	
	    	// sorting...also for equal values
	    	boolean changed;
	    	int tmp, j;
	    	
	    	// Stable bubble sort of delRate by descending score; only strictly greater scores
	    	// swap, so equal scores keep candidate order.
	    	for (j = 1, changed = true; changed && j < delCount.length; j++)
	    	{
		    	changed = false;
		    	for (int i = delRate.length - 1; i >= j; i--)
		    	{
		    		if (delCount[delRate[i]] > delCount[delRate[i - 1]])
		    		{
		    			tmp = delRate[i - 1];
		    			delRate[i - 1] = delRate[i];
		    			delRate[i] = tmp;
		    			
		    			changed = true;
		    		}
		    	}
	    	}
	
	    	// multiDel stays true only while all candidates score the same, meaning none of them
	    	// splits the text differently.
	    	boolean multiDel = true;
	    	boolean tabDel = false;
	    	
	    	for (int i = 1; i < delRate.length && multiDel; i++)
	    	{
	    		multiDel = (delCount[delRate[i - 1]] == delCount[delRate[i]]);
	    		
	    		if (multiDel && !tabDel)
	    		{
	    			tabDel = (dels[delRate[i - 1]] == '\t' || dels[delRate[i]] == '\t'); 
	    		}
	    	}
	    	
	    	// delCount[0] is the tab score; all scores being 1 means nothing splits the text, so
	    	// null is returned and analyze falls back to tab.
	    	if (multiDel && delCount[0] == 1)
	    	{
	    		return null;
	    	}
	    	
	    	if (multiDel || tabDel)
	    	{
	    		return "\t";
	    	}
	    	
	    	// Space wins only if all other candidates tie; otherwise the runner-up is preferred
	    	// when it splits at all, since spaces often appear inside values.
	    	if (dels[delRate[0]] == ' ')
	    	{
	    		boolean isSpace = true;
	    		
	    		for (int i = 2; i < delRate.length && isSpace; i++)
	        	{
	        		isSpace = (delCount[delRate[i - 1]] == delCount[delRate[i]]);
	        	}
	        	
	        	if (isSpace)
	        	{
	        		return " ";
	        	}
	        	
	        	if (delCount[delRate[1]] > 0)
	        	{
	        		return "" + dels[delRate[1]];
	        	}
	    	}
	    	
	    	return "" + dels[delRate[0]];
	    }
	    
		return delimiter;
	}
	
	/**
	 * Checks if the row is empty or not.
	 * 
	 * @param pRowValues the values.
	 * @return <code>true</code> if empty, <code>false</code> otherwise.
	 */
	private boolean isEmptyRow(String[] pRowValues)
	{
		if (pRowValues == null)
		{
			return true;
		}
		
		for (int i = 0; i < pRowValues.length; i++)
		{
			// Unlike analyze, whitespace-only cells count as content here; an empty array or
			// all-null array is empty.
			if (pRowValues[i] != null && pRowValues[i].length() > 0)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Generates a unique column name.
	 * 
	 * @param columnName the currently used column name.
	 * @param currentColumns the current array with column names.
	 * @param deletedColumns Array with deleted columns, or <code>null</code> of none.
	 * @param offset the offset into the array - column names.
	 * @param currentColumn the number of the current column or -1 for dynamic numbering.
	 * @return the unique column name.
	 */
	private String uniqueColumnName(String columnName, String[] currentColumns, boolean[] deletedColumns, int offset, int currentColumn)
	{
		StringBuilder column = new StringBuilder();
		
		if (columnName != null)
		{
			column.append(columnName);
		}
		else
		{
			column.append(translate("Column") + " ");

			// A negative currentColumn yields the fixed name "Column 0", made unique below by
			// suffixes.
			if (currentColumn < 0)
			{
				column.append("0");
			}
			else
			{
				if (deletedColumns != null)
				{
					// Counts the position among non-deleted columns. Example: column index 3 with
					// index 1 deleted and offset 0 gives 4 - 1 = 3.
					int offCur = currentColumn + offset + 1;
					if (offCur > deletedColumns.length)
					{
						offCur = deletedColumns.length;
					}
	
					int colPos = offCur;
					for (int i = offset; i < offCur; i++)
					{
						if (deletedColumns[i])
						{
							colPos--;
						}
					}
	
					column.append(colPos);
				}
				else
				{
					column.append(currentColumn + 1);
				}
			}
		}

		if (currentColumns == null)
		{
			return column.toString();
		}
		
		int colLength = column.length();
		int postPos = -1;
		int z = 1;
		
		boolean stop;
		
		do
		{
			stop = false;
			
			int offCur;
			// With -1 every entry is checked; otherwise only entries up to the current position,
			// so earlier names win and later ones get suffixes.
			if (currentColumn < 0)
			{
				offCur = currentColumns.length; 
			}
			else
			{
				offCur = currentColumn + offset + 1;
				if (offCur > currentColumns.length)
				{
					offCur = currentColumns.length;
				}
			}
			
			int currentPos = currentColumn + offset; 
			for (int i = 0; i < offCur && !stop; i++)
			{
				if (i != currentPos)
				{
					if (column.toString().equalsIgnoreCase(currentColumns[i]))
					{
						stop = true;
						// Strips the previous ".n" suffix before appending the next, e.g. "Name.1"
						// becomes "Name.2" instead of "Name.1.2".
						if (postPos > colLength)
						{
							column = column.replace(colLength, postPos, "");
						}
						column.append("." + z++);
						postPos = column.length();
					}
				}
			}
		} while (stop);
		
		return column.toString();
	}

	/**
	 * Generates a unique name.
	 * 
	 * @param name the currently used name.
	 * @param currentNames the current array with names.
	 * @param offset the offset into the array - names.
	 * @param currentPos the number of the current column.
	 * @return the unique name.
	 */
	private String uniqueName(String name, String[] currentNames, int offset, int currentPos)
	{
		String orgName, column;
		int z = 1;
		
		boolean stop;

		orgName = name;
		column = orgName;
		
		do
		{
			stop = false;
			
			// Only names before currentPos are compared case-insensitively; a clash appends a
			// number directly, e.g. "NAME", "NAME1", "NAME2".
			for (int i = offset; i < currentPos && !stop; i++)
			{
				if (column.toString().equalsIgnoreCase(currentNames[i]))
				{
					stop = true;
					column = orgName + (z++);
				}
			}
		} while (stop);
		
		return column;
	}
	
	/**
	 * Tries to parse a string as numeric value.
	 * 
	 * @param pText the String with number.
	 * @return true - is a number, false otherwise.
	 */
	private boolean isNumber(String pText)
	{
		// Null counts as a match so missing cells never demote a column type.
		if (pText == null)
		{
			return true;
		}
		
		try
		{
			numberUtil.parse(pText.trim());
			return true;
		}
		catch (Exception pExc)
		{
		}
		
		return false;
	}
	
	/**
	 * Tries to parse a string as date or time value.
	 * 
	 * @param pText the String with date or time.
	 * @return true - is a date or time, false otherwise.
	 */
	private boolean isDateOrTime(String pText)
	{
		// Null counts as a match so missing cells never demote a column type.
		if (pText == null)
		{
			return true;
		}
		
		String value = pText.trim();		
		// Formats are tried in array order; the first strict parse accepts the value, and
		// parseDate must use the same order to get the same result.
		for (int i = 0; i < dateFormats.length; i++)
		{
			try 
			{
				dateFormats[i].parse(value);
				return true;
			}
			catch (Exception ex)
			{
				//ignore
			}
		}
		
		for (int i = 0; i < timeFormats.length; i++)
		{
			try 
			{
				timeFormats[i].parse(value);
				return true;
			}
			catch (Exception ex)
			{
				//ignore
			}
		}
		
		return false;
	}
	
	/**
	 * Tries to parse a string as date or time value and returns a date object.
	 * 
	 * @param pText the String with date or time.
	 * @return the date.
	 */
	private Date parseDate(String pText)
	{
		if (pText == null)
		{
			return null;
		}
		
		String value = pText.trim();		
		for (int i = 0; i < dateFormats.length; i++)
		{
			try 
			{
				return dateFormats[i].parse(value);
			}
			catch (Exception ex)
			{
				//ignore
			}
		}
		
		for (int i = 0; i < timeFormats.length; i++)
		{
			try 
			{
				return timeFormats[i].parse(value);
			}
			catch (Exception ex)
			{
				//ignore
			}
		}
		
		return null;
	}

	/**
	 * Tries to convert the string into a database value.
	 * 
	 * @param pValue a value represented by a string (from spreadsheet).
	 * @param pDataType the data type of the value.
	 * @return a correct converted value.
	 */
	private Object convertValue(String pValue, IDataType pDataType)
	{
		// Only timestamps are converted; numeric columns receive the raw string, and unparseable
		// dates become null.
		if (pDataType.getTypeIdentifier() == Types.TIMESTAMP)
		{
			return parseDate(pValue);
		}
		else
		{
			return pValue;
		}
	}

	/**
	 * Sets the first row the columnames detection.
	 * 
	 * @param pHeaderDetection the choice.
	 */
	public void setHeaderDetection(HeaderDetection pHeaderDetection)
	{
		headerDetection = pHeaderDetection;
	}
	
	/**
	 * Gets the choice for the first row as columnames.
	 * 
	 * @return the choice.
	 */
	public HeaderDetection getHeaderDetection()
	{
		return headerDetection;
	}
	
	/**
	 * Indicates if the first row contains the columnames or not. If the automatic recognition is activated
	 * this method can return <code>true</code> or <code>false</code> if the values are probably matching a
	 * database value.
	 * 
	 * @return <code>true</code> if the first row of the values consists column names, <code>false</code> otherwise.
	 */
	public boolean hasFirstRowColumnNames()
	{
		return firstRowColumnNames;
	}
	
	/**
	 * Removes rows without any data.
	 * 
	 * @param pIgnore <code>true</code> deletes the empty rows, <code>false</code> inserts each row as it exists in the spreadsheet.
	 */
	public void setIgnoreEmptyRows(boolean pIgnore)
	{
		ignoreEmptyRows = pIgnore;
	}
	
	/**
	 * Is each empty row removed from the databook?
	 * 
	 * @return <code>true</code> init data is inserted without empty rows, <code>false</code> all rows are used. 
	 */
	public boolean isIgnoreEmptyRows()
	{
		return ignoreEmptyRows;
	}

	/**
	 * Removes columns without any data.
	 * 
	 * @param pIgnore <code>true</code> deletes the empty columns, <code>false</code> inserts each column as it exists in the spreadsheet.
	 */
	public void setIgnoreEmptyColumns(boolean pIgnore)
	{
		ignoreEmptyColumns = pIgnore;
	}
	
	/**
	 * Is each empty column removed from the databook?
	 * 
	 * @return <code>true</code> init data is inserted without empty columns, <code>false</code> all columns are used. 
	 */
	public boolean isIgnoreEmptyColumns()
	{
		return ignoreEmptyColumns;
	}
	
	/**
	 * Sets the delimiter for separating the column names and data.
	 * 
	 * @param pDelimiter any String as delimiter (eg "\t", ",", ";").
	 */
	public void setDelimiter(String pDelimiter)
	{
		delimiter = pDelimiter;
	}
	
	/**
	 * Returns the delimiter set with {@link #setDelimiter(String)}.
	 * 
	 * @return the delimiter.
	 */
	public String getDelimiter()
	{
		return delimiter;
	}
	
	/**
	 * Must be called after {@link #analyze(String)} or {@link #analyze(MemDataBook)}.
	 * 
	 * @return the detected/used delimiter for analyzing.
	 */
	public String getLastDelimiter()
	{
		return lastDelimiter;
	}
	
	/**
	 * Enables or disables the detection for {@linkplain IChoiceCellEditor}s (see {@link IChoiceCellEditor#getAllowedValues()}).
	 * 
	 * @param pAutomaticChoiceEditorDetection <code>true</code> means the spreadsheet tries to detect (default), <code>false</code> means no detection.
	 */
	public void setAutomaticChoiceEditorDetection(boolean pAutomaticChoiceEditorDetection)
	{
		automaticChoiceEditorDetection = pAutomaticChoiceEditorDetection;
	}
	
	/**
	 * Is detection of {@linkplain IChoiceCellEditor}s activated?
	 * 
	 * @return <code>true</code> the spreadsheet tries to match values, <code>false</code> no detection.
	 */
	public boolean isAutomaticChoiceEditorDetection()
	{
		return automaticChoiceEditorDetection;
	}
	
	/**
	 * Enables or disables the detection for foreign keys - {@linkplain UILinkedCellEditor}s.
	 * 
	 * @param pAutomaticLinkEditorDetection <code>true</code> means the spreadsheet tries to detect (default), <code>false</code> means no detection.
	 */
	public void setAutomaticLinkEditorDetection(boolean pAutomaticLinkEditorDetection)
	{
		automaticLinkEditorDetection = pAutomaticLinkEditorDetection;
	}
	
	/**
	 * Is detection of {@linkplain UILinkedCellEditor}s activated?
	 * 
	 * @return <code>true</code> the spreadsheet tries to build filter for link cell editors, <code>false</code> no detection.
	 */
	public boolean isAutomaticLinkEditorDetection()
	{
		return automaticLinkEditorDetection;
	}
	
	/**
	 * This defines the minimum amount of similar values to use a {@link UILinkedCellEditor}. 
	 * The default is 3.
	 * 
	 * @param pLinkCellEditorThreshold value for threshold of references.
	 */
	public void setLinkCellEditorThreshold(int pLinkCellEditorThreshold)
	{
		linkCellEditorThreshold = pLinkCellEditorThreshold;
	}
	
	/**
	 * Gets the minimum amount of similar values to use a {@link UILinkedCellEditor}. The default is 3. 
	 * 
	 * @return the value of the threshold.
	 */
	public int getLinkCellEditorThreshold()
	{
		return linkCellEditorThreshold;
	}
	
	/**
	 * Group the link cell editor, if references are same or there are references within each other. 
	 * Enabling this, creates one shared databook named "values" for matching references. 
	 * If disabled each reference displays its own databook.
	 * 
	 * @param pUseGroupedLinkCellEditor <code>true</code> the references being grouped, <code>false</code> no grouping.
	 * @see UILinkedCellEditor
	 */
	public void setGroupLinkCellEditor(boolean pUseGroupedLinkCellEditor)
	{
		groupLinkCellEditor = pUseGroupedLinkCellEditor;
	}
	
	/**
	 * Is grouping used for {@linkplain UILinkedCellEditor}s, which have information to matching link cell editors.
	 * 
	 * @return <code>true</code> matching references are grouped, <code>false</code> each linked cell editor has its own reference.
	 * @see UILinkedCellEditor
	 */
	public boolean isGroupLinkCellEditor()
	{
		return groupLinkCellEditor;
	}
	
	/**
	 * Sets the translation to be used to internationalize aspects of the Spreadsheet.
	 * 
	 * @param pTranslation the new translation.
	 */
	public void setTranslation(TranslationMap pTranslation)
	{
		this.translation = pTranslation;
	}
	
	/**
	 * Gets the translation to be used to internationalize aspects of the Spreadsheet.
	 * 
	 * @return the translation object.
	 */
	public TranslationMap getTranslation()
	{
		return this.translation;
	}
	
	/**
	 * Translates the given text using the Translation object.
	 * 
	 * @param pText the text to translate.
	 * @return the translated text or the origin text if no Translation object is set.
	 */
	private String translate(String pText)
	{
		if (translation != null)
		{
			return translation.translate(pText);
		}
		else
		{
		    return pText;
		}
	}
	
	// ************************************************************
	// *** INNER CLASSES
	// ************************************************************

	/**
	 * The choice for the set of {@link HeaderDetection}s. If <code>None</code> is set the detetction of the header row is deactivated. If
	 * <code>FirstRow</code> is set the first row is interpreted as header row, if <code>Automatic</code> set, the procedure tries to match
	 * the header row with the datatypes of each column.  
	 * 
	 * @see Spreadsheet
	 */
	public enum HeaderDetection 
	{
		/** Do not scan for header, use generated column names. */
		None,
		/** Interprets the first row as column names. */
		FirstRow, 
		/** Interprets the first row as column names, if there is another datatype within a column.*/
		Automatic;
	}
	
	/**
	 * This class is used while analyzing the spreadsheet to store all values of a column.
	 */
	public static final class ValueList
	{
		/**
		 * Currently used column name for a link control.
		 */
		String linkColumn;

		/**
		 * Possible data.
		 */
		ArrayUtil<SpreadsheetCell> values;
		
		/**
		 * The databook, which is used.
		 */
		MemDataBook book;
		
		/**
		 * The maximum count of identical strings.
		 */
		int maxCount;

		/** The spreadsheet, which creates this list. */
		final Spreadsheet owner;
		
		/**
		 * Creates a new instance of <code>ValueList</code> and sets the used parent instance.
		 * 
		 * @param pSpreadsheet an instance of spreadsheet.
		 */
		public ValueList(Spreadsheet pSpreadsheet)
		{
			owner = pSpreadsheet;
		}

		/**
		 * Adds a value to the value list. If already in list method increases the counter at {@link SpreadsheetCell}.
		 * 
		 * @param pValue the value from the column.
		 */
		final void addValue(String pValue)
		{
			// Null values are skipped, so empty cells never become lookup entries.
			if (pValue == null)
			{
				return;
			}
			
			if (values == null)
			{
				values = new ArrayUtil<SpreadsheetCell>();
			}
			
			String value = pValue;
			// indexOf is given a String, so the match relies on SpreadsheetCell equality with a
			// String.
			int index = values.indexOf(value);

			SpreadsheetCell cell;
			
			if (index >= 0)
			{
				cell = values.get(index);
				
				if (value != null)
				{
					cell.count++;
				}
			}
			else
			{
				cell = new SpreadsheetCell(owner, value);
				values.add(cell);
			}

			// maxCount is the highest repeat count of any value.
			maxCount = Math.max(maxCount, cell.count);
		}
	}
}
