package com.obnodor.visionx.server.object;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.SecureHash;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.LocaleUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.EncodedClassTable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import jvx.rad.io.IFileHandle;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * The {@code Spreadsheet}-class is the access entry for spreadsheet files
 * (xls and xlsx).
 */
public final class Spreadsheet
{
	/** the formatter to format the values. */
	private static final DataFormatter formatter = new DataFormatter(LocaleUtil.getDefault());
	
	/** the date format of the written dates, one that the analysis of the text (util.Spreadsheet) reads. */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/** the logger. */
	private static ILogger logger = LoggerFactory.getInstance(Repository.class);

	/**
	 * Dates must match the full date-time pattern exactly; lenient parsing would turn
	 * partial or out-of-range text into a date and reformat it.
	 */
	static
	{
		dateFormat.setLenient(false);
	}
	
	/** the default formula evaluator. */
	private FormulaEvaluator formulaEvaluator = null;

	/**
	 * Creates a new instance and verifies the integrity of the licensed classes.
	 */
	public Spreadsheet()
	{
		// Any failure in this check, including a missing resource or a hash mismatch, becomes the
		// same license error in the catch below.
		try 
		{
			String[] classes = EncodedClassTable.getEncodedClasses();

			String decodedClass;
			
			SecureHash sh = new SecureHash("MD5");

			for (int i=0; i<classes.length; i++)
			{
				decodedClass = classes[i];
				
				try 
				{
					// Each table entry is tried first as hex of gzip-compressed UTF-8 text naming
					// a resource; if that fails, the entry is used as the resource name itself.
					byte[] ba = CodecUtil.decodeHexAsBytes(decodedClass);
					
					InputStream bais = new ByteArrayInputStream(ba);
					
					bais = new GZIPInputStream(bais);
					
					decodedClass = new String(FileUtil.getContent(bais, true), "UTF-8");
					
					sh.add(ResourceUtil.getResourceAsStream(decodedClass));
					
					// The decoded name replaces the table entry so the caller lookup below matches
					// plain resource paths.
					classes[i] = decodedClass;
				} 
				catch (Exception e) 
				{
					try 
					{
						sh.add(ResourceUtil.getResourceAsStream(classes[i]));
					}
					catch (Exception e1)
					{
						// Ends the check once an entry can be read neither decoded nor as is.
						throw new Exception();
					}
				}
			}
			
			// The hash covers all listed resources in table order, so reordering or changing any
			// entry changes the result.
			if (!EncodedClassTable.getBuildId().equals(sh.getHash()))
			{
				throw new Exception();
			}
			
			// The stack trace is taken here, so element 0 is this constructor's own frame.
			Exception caller = new Exception();
			
			StackTraceElement[] stElements = caller.getStackTrace();
			
			if (stElements == null || stElements.length < 2)
			{
				throw caller;
			}
			
			String callerClass = stElements[0].getClassName();
			
			// When created through SecurityChecks, the next frame is the class that is checked.
			if ("com.obnodor.visionx.SecurityChecks".equals(callerClass))
			{
				callerClass = stElements[1].getClassName();
			}
			
			// The class name becomes a resource path, e.g. a.b.C becomes "/a/b/C.class", to
			// compare with the decoded table entries.
			if (ArrayUtil.indexOf(classes, "/" + callerClass.replace(".", "/") + ".class") < 0)
			{
				throw caller;
			}
		}
		catch (Throwable aExeption)
		{
			throw new AnonymousException("License violated!");
		}
	}
	
	/**
	 * Parse the given file and write its content into a CSV formatted String
	 * (first sheet cells separated by ; and lines by new line).
	 * 
	 * @param aFile the file which should be parsed
	 * @return a String containing all available lines and cells of the first sheet as semicolon separated CSV-String
	 * @throws Exception if the file is invalid or not readable
	 */
	public String parse(IFileHandle aFile) throws Exception
	{
		Workbook workbook = null;
		
		try 
		{
			// Read errors are only logged; a null workbook is reported as an unsupported format
			// below.
			workbook = WorkbookFactory.create(aFile.getInputStream());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.error(e);
		}
		
		if (workbook != null)
		{
			formulaEvaluator = null;
			
			Sheet sheet = workbook.getSheetAt(0);
			
			Row row;
			
			Cell cell;
			
			StringBuilder sb = new StringBuilder();
			
			// POI can report a row range that misses rows, so the bounds are probed against the
			// rows that actually exist.
			int firstRowNum = sheet.getFirstRowNum();
			
			int lastRowNum = sheet.getLastRowNum();

			//try to detect rows before and after the reported row range
			try 
			{
				do 
				{
					if ((row = sheet.getRow(firstRowNum - 1)) != null) 
					{
						firstRowNum--;
					}
				} 
				while (row != null);
			} 
			catch (Exception e) 
			{
				//ignore
			}
			
			try 
			{
				do 
				{
					// Extends the range while the row after the current last row exists.
					if ((row = sheet.getRow(lastRowNum + 1)) != null) 
					{
						lastRowNum++;
					}
				} 
				while (row != null);
			} 
			catch (Exception e) 
			{
				//ignore
			}

			for (int i = firstRowNum; i <= lastRowNum; i++) 
			{
				row = sheet.getRow(i);
				
				if (row != null)
				{
					short lastCellNum = row.getLastCellNum();
					
					// Rows are joined by a newline, so no trailing newline is written; rows that
					// do not exist produce no line.
					if (i > 0)
					{
						sb.append("\n");
					}
					
					// Missing cells still get their ";" separator, so the column positions stay
					// aligned.
					for (int j=0; j < lastCellNum; j++) 
					{
						cell = row.getCell(j);
						
						if (cell == null)
						{
							// skip empty cells
						}
						else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA)
						{
							if (formulaEvaluator == null)
							{
								// Created lazily and reused for all cells of this workbook.
								formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();
							}
							
							try
							{
								CellValue cellValue = formulaEvaluator.evaluate(cell);
								
								// Formats by the type of the computed result; if evaluation
								// throws, the stored formula cell type is used instead.
								writeCell(cellValue.getCellType(), cell, sb);
							}
							catch (Exception e)
							{
								writeCell(cell.getCellType(), cell, sb);
							}
						}
						else
						{
							writeCell(cell.getCellType(), cell, sb);
						}
						
						if (j < lastCellNum - 1)
						{
							sb.append(";");
						}
					}					
				}
			}
			
			return sb.toString();
		}
		else
		{
			throw new Exception("File format is not supported!");
		}
	}
	
	/**
	 * Writes the content of a Cell to the ouput with it's value formatted as Text or Date. 
	 * 
	 * @param aCellType the cell type
	 * @param aCell the cell
	 * @param aOut the ouput
	 */
	private void writeCell(int aCellType, Cell aCell, StringBuilder aOut)
	{
		String str = null;

		boolean hasSemicolon = false;

		// Only numeric cells can be dates; they are written with the shared dateFormat instead of
		// the cell's own format.
		if (aCellType == Cell.CELL_TYPE_NUMERIC && DateUtil.isCellDateFormatted(aCell))
		{
			Date date = aCell.getDateCellValue();
			
			if (date != null)
			{
				synchronized (dateFormat)
				{
					str = dateFormat.format(date);
				}
			}
			else
			{
				str = formatCell(aCellType, aCell);
			}
		}
		else
		{
			str = formatCell(aCellType, aCell);
			
			// Only string cells are considered for quoting; numbers and dates are written
			// unquoted.
			hasSemicolon = (aCellType == Cell.CELL_TYPE_STRING);
		}

		if (hasSemicolon)
		{
			if (str != null && str.length() > 0)
			{
				char ch;
				
				for (int i = 0, cnt = str.length(); i < cnt && !hasSemicolon; i++)
				{
					ch = str.charAt(i);
					
					hasSemicolon = ch == ';' || ch == ' ' || ch == ',' || ch == '\t' || ch == '\n' || ch == '\r'; 
				}
				
				if (hasSemicolon)
				{
					// CSV quoting: embedded quotes are doubled, e.g. a"b; becomes "a""b;".
					aOut.append("\"").append(str.replace("\"", "\"\"")).append("\"");
				}
				else
				{
					aOut.append(str);
				}
			}
		}
		else
		{
			aOut.append(str);
		}
	}
	
	/**
	 * Format a cell.
	 * 
	 * @param aCellType the cell type
	 * @param aCell the cell
	 * @return the cell as String
	 */
	private String formatCell(int aCellType, Cell aCell)
	{
		try
		{
			if (formulaEvaluator == null)
			{
				formulaEvaluator = aCell.getRow().getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
			}
			
			String sCellValue = formatter.formatCellValue(aCell, formulaEvaluator);
			
			if (aCellType == Cell.CELL_TYPE_STRING)
			{
				// reformat string values that represent a date
				
				try
				{
					// Text that parses as such a date-time is rewritten in that format; any
					// other text is kept as it is.
					synchronized (dateFormat)
					{
						ParsePosition pos = new ParsePosition(0);
						Date date = dateFormat.parse(sCellValue, pos);
						
						if (date != null && pos.getIndex() == sCellValue.length())
						{
							sCellValue = dateFormat.format(date);
						}
					}
				}
				catch (Exception e)
				{
					//ignore
				}
			}
			else if (aCellType == Cell.CELL_TYPE_NUMERIC)
			{
				sCellValue = trimDecimal(sCellValue);
			}
			
			return sCellValue;
		}
		catch (Throwable aExeption)
		{
			// Fallback when formatting fails: raw numeric or string content by cell type, and an
			// empty string for other types.
			CellStyle cs = aCell.getCellStyle();
			
			if (aCellType == Cell.CELL_TYPE_NUMERIC)
			{
				return trimDecimal(formatter.formatRawCellContents(aCell.getNumericCellValue(), 
						                                           cs.getDataFormat(), 
						                                           cs.getDataFormatString()));
			}
			else if (aCellType == Cell.CELL_TYPE_STRING)
			{
				return aCell.getStringCellValue();
			}
			else if (aCellType == Cell.CELL_TYPE_FORMULA)
			{
				try 
				{
					return aCell.getStringCellValue();
				} 
				catch (Throwable e) 
				{
					return trimDecimal(formatter.formatRawCellContents(aCell.getNumericCellValue(), 
							                                           cs.getDataFormat(), 
							                                           cs.getDataFormatString()));
				}
			}
			else
			{
				return "";
			}
		}
	}

	/**
	 * Removes trailing zeros of decimals.
	 * 
	 * @param aValue the value as string
	 * @return the value as string without trailing zeros.
	 */
	private String trimDecimal(String aValue) 
	{
		try 
		{
			// BigDecimal normalises numeric text, e.g. "3.0" becomes "3"; text that does not
			// parse, such as grouped or localised numbers, is returned unchanged.
			String trimmed = new BigDecimal(aValue).toString();
			
			if (trimmed.endsWith(".0") || trimmed.endsWith(",0")) 
			{
				return trimmed.substring(0, trimmed.length() - 2);
			}
			
			return trimmed;
		} 
		catch (Exception e) 
		{
			return aValue;
		}
	}
}
