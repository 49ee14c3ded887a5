package com.obnodor.report.parser;

import com.obnodor.report.AbstractNode;
import com.obnodor.report.CheckBox;
import com.obnodor.report.ListOfValues;
import com.obnodor.report.xls.XlsUtil;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.OrderedHashtable;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.LocaleUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * The {@link XlsParser} compares two excel spread sheets.
 * The <code>XlsParser</code> compares the first source sheet against the first template sheet, the second against the second and so on.
 * The sheets are analyzed for loop tags and the column tags are extracted and tested
 * The table contents <b>must not</b> have empty rows!
 */
public class XlsParser extends AbstractParser
{
    
    /**
     * The data formatter.
     */
    private DataFormatter dataFormatter = new DataFormatter(LocaleUtil.getDefault());
    
    /** temporary cached DateFormat */
    private DateUtil tempCachedDateFormat = null;
    
    /**
     * The formula evaluator.
     */
    private FormulaEvaluator evaluator = null;

    /**
     * Constructor.
     */
    public XlsParser()
    {
    }
    
    /**
     * Compare template with datasource.
     * 
     * @param pTemplate template file as {@link InputStream}
     * @param pSource source file as {@link InputStream}
     * @return the comparison result
     * @throws Exception if something goes wrong
     * 
     * @see com.obnodor.report.parser.AbstractParser#compare(java.io.InputStream, java.io.InputStream)
     */
    @Override
    public XmlNode compare(InputStream pTemplate, InputStream pSource) throws Exception
    {
        Workbook wbTemplate = null;
        
        try
        {
            wbTemplate = WorkbookFactory.create(pTemplate);
        }
        catch (Exception e)
        {
            error(e);
        }
        
        if (wbTemplate == null)
        {
            // WorkbookFactory errors are logged and turned into this message, so callers only see
            // the unsupported format.
            throw new Exception("File format of template is not supported!");
        }

        Workbook wbSource = null;
        
        try
        {
            wbSource = WorkbookFactory.create(pSource);
        }
        catch (Exception e)
        {
            error(e);
        }

        if (wbSource == null)
        {
            throw new Exception("File format of data source is not supported!");
        }
        
        return compare(wbTemplate, wbSource);
    }
    
    /**
     * Compare template with datasource.
     * 
     * @param pTemplate template as {@link Workbook}
     * @param pSource data source as {@link Workbook}
     * @return the comparison result
     */
    private XmlNode compare(Workbook pTemplate, Workbook pSource)
    {
    	//do reset, because the last set evaluator belongs to another workbook
    	evaluator = null;
    	
        final XmlNode xmnXml = XmlNode.createXmlDeclaration();
        XmlNode xmnResult = new XmlNode("result");
        xmnXml.add(xmnResult);
        
        // check result
        int iTemplSheets = pTemplate.getNumberOfSheets();
        int iSourceSheets = pSource.getNumberOfSheets();
        
        // Different sheet counts are logged, but the comparison goes on over the template sheets.
        if (iTemplSheets != iSourceSheets)
        {
            addExceptionLog(xmnResult, "Number of sheets is different: Template = " + iTemplSheets + ", Data = " + iSourceSheets + "!");
        }
        
        String sTemplSheet, sSourceSheet;
        int anz = Math.max(iTemplSheets, iSourceSheets);
        
        for (int i = 0; i < anz; i++)
        {
            if (i < iTemplSheets)
            {
                sTemplSheet = pTemplate.getSheetName(i);
            }
            else
            {
                sTemplSheet = null;
                addExceptionLog(xmnResult, "Sheet '" + pSource.getSheetName(i) + "' is missing in template!");
            }
            
            if (i < iSourceSheets)
            {
                sSourceSheet = pSource.getSheetName(i);
            }
            else
            {
                sSourceSheet = null;
                addExceptionLog(xmnResult, "Sheet '" + pTemplate.getSheetName(i) + "' is missing in data source!");
            }
            
            if (sSourceSheet != null && sTemplSheet != null && !sSourceSheet.equals(sTemplSheet))
            {
                addExceptionLog(xmnResult, "The names of sheet " + (i+1) + " are different!");
            }
        }
        
        int iSheet;
        Loop form = null;
        List<Loop> allTags = new ArrayUtil();
        Loop tags;
        int iTemplFirstRow, iTemplLastRow, iSourceFirstRow;
        
        // search all loop tags in the template
        for (iSheet = 0; iSheet < iTemplSheets; iSheet++)
        {
            // Template and source sheets are paired by index; a template sheet without a source
            // sheet uses its own first row.
            Sheet shTempl = pTemplate.getSheetAt(iSheet);
            
            iTemplFirstRow = XlsUtil.getFirstRow(shTempl);
            iTemplLastRow  = XlsUtil.getLastRow(shTempl);
            
            iSourceFirstRow = iSheet < iSourceSheets ? XlsUtil.getFirstRow(pSource.getSheetAt(iSheet)) : iTemplFirstRow;
            
            // Scanning starts at the smaller first row of both sheets, so leading rows present in
            // only one sheet are still covered.
            tags = findTags(shTempl, null, Math.min(iTemplFirstRow, iSourceFirstRow), 0, iTemplLastRow);
            
            // The first sheet whose scan found a name gives the form name to all later sheets
            // without one.
            if (form == null)
            {
                if (tags.sName != null)
                {
                    // first loop is declared as form
                    form = tags;
                }
            }

            allTags.add(tags);
        }

        for (iSheet = 0; iSheet < Math.min(iTemplSheets, iSourceSheets); iSheet++)
        {
            tags = allTags.get(iSheet);
            
            Loop root = tags;
            
            if (form == null)
            {
                // we assume that all sheets must have one loop, we use the first (table).
                
                if (tags.liValues.size() == 1)
                {
                    root = tags;
                    tags = (Loop)tags.liValues.get(0);
                }
            }
            else if (tags.sName == null)
            {
                // use name of form
                tags.sName = form.sName;
            }
            
            compare(tags, null, root, 
                    pTemplate.getSheetAt(iSheet), pSource.getSheetAt(iSheet), 
                    tags.iRow, xmnXml, xmnResult);
        }
        
        return xmnXml;        
    }
    
    /**
     * Compare a loop or a form, loop or form may contain more loops.
     * 
     * @param pTags loops and tags of this loop
     * @param pParent parent loop
     * @param pRoot root node, is only set for the top level loop of a sheet
     * @param pTemplateSheet template sheet
     * @param pSourceSheet source sheet
     * @param pCurrentSourceRow current row to compare in source
     * @param pResult result node (where to add errors)
     * @param pCurrentResult data container for this loop
     * @return current row to compare in source (current row+rows in this loop may be greater than this loop)
     */
    private int compare(Loop pTags, Loop pParent, Loop pRoot, Sheet pTemplateSheet, Sheet pSourceSheet, int pCurrentSourceRow, XmlNode pResult, XmlNode pCurrentResult)
    {
        boolean doLoop = true;
        
        AbstractNode.Name loopName;
        XmlNode xmnDataBook;
        
        if (pTags.sName == null)
        {
            loopName = null;
            xmnDataBook = null;
        }
        else
        {
            loopName = new AbstractNode.Name(pTags.sName);
            xmnDataBook = getDataBook(pCurrentResult, loopName, pTags.form);
        }
        
        if (!pTags.form)
        {
            // Only loops without a record identifier repeat; a loop with an index refers to
            // exactly one record and runs once.
            if (loopName.getRecordIdentifier() == null)
            {
                if (isRowEmpty(pSourceSheet, pCurrentSourceRow))
                {
                    // An empty source row only ends the loop if the next source row matches the
                    // template row two below the loop end, i.e. the content that follows the loop;
                    // otherwise the empty row is treated as data and the loop continues.
                    doLoop = !compareRow(pTemplateSheet, pTags.iEndRow + 2, pSourceSheet, pCurrentSourceRow + 1, pTags.iCell, pTags.iEndCell, pParent);
                }
            }
        }
        
        if (pRoot != null)
        {
            // check the table header
            compareCells(pTemplateSheet, pRoot.iRow, pRoot.iCell, pTags.iRow, pTags.iCell - 1, pSourceSheet, pRoot.iRow, pResult);
        }

        int templateRow = pTags.iRow;
        // For an indexed loop, data rows are numbered from the given identifier, otherwise from 0.
        // A non numeric identifier throws NumberFormatException here.
        int rowNumber = loopName != null && loopName.getRecordIdentifier() != null ? Integer.parseInt(loopName.getRecordIdentifier()) : 0;
        //we have to fill the templ and source cell compare start positon, to start at beginning of loop
        int templCompStartRow, templCompStartCell, sourceCompStartRow;
        
        while (doLoop)
        {
            //reset the compare start positions
            templCompStartRow = templateRow;
            templCompStartCell = pTags.iCell;
            sourceCompStartRow = pCurrentSourceRow;
            
            XmlNode xmnDataRow;
            
            if (xmnDataBook == null)
            {
                // a sheet without form name (a loop and values outside of it, e.g. a footer): its
                // loops and values belong to the result
                xmnDataRow = pCurrentResult;
            }
            else
            {
                xmnDataRow = getDataRow(xmnDataBook, rowNumber);
            }
            
            List<Value> values = pTags.liValues;
            Value value;
            int size = values.size();
            
            for (int i = 0; i < size; i++)
            {
                value = values.get(i);

                int valTemplRow = value.iRow;
                // Map the template row to the source by the offset of the current record. Example:
                // template loop starts at row 4, current source row 10, value in template row 5,
                // so it is read from source row 11.
                int valSourceRow = valTemplRow + pCurrentSourceRow - templateRow;
                
                // compare index before current field
                compareCells(pTemplateSheet, templCompStartRow, templCompStartCell, valTemplRow, value.iCell - 1, 
                             pSourceSheet, sourceCompStartRow, pResult);

                if (value instanceof Loop)
                {
                    Loop loop = (Loop)value;
                    int endRow = compare(loop, pTags, null, pTemplateSheet, pSourceSheet, valSourceRow, pResult, xmnDataRow);
                    
                    // Shift the source position by how many more rows the sub loop used in the
                    // source than it spans in the template. Example: loop spans template rows 5 to
                    // 6 (1 row more), source ran from 5 to 9 (4 rows more), so the outer source
                    // position moves down by 3.
                    pCurrentSourceRow = pCurrentSourceRow + (endRow - valSourceRow) - (loop.iEndRow - valTemplRow);

                    templCompStartRow = loop.iEndRow;
                    templCompStartCell = loop.iEndCell + 1;
                    // Keep the source start aligned with the template start by the same offset as
                    // the current record, so the fixed cells after the sub loop are compared
                    // against the shifted source rows.
                    sourceCompStartRow = templCompStartRow + pCurrentSourceRow - templateRow;
                }
                else
                {
                    XmlNode directDataRow;
                    AbstractNode.Name directLoopName = value.tag.getName();
                    
                    if (directLoopName != null && directLoopName.getRecordIdentifier() != null)
                    {
                        directDataRow = getDataRow(getDataBook(xmnDataRow, directLoopName, false), Integer.parseInt(directLoopName.getRecordIdentifier()));
                    }
                    else
                    {
                        directDataRow = xmnDataRow;
                    }
                    
                    addColumn(directDataRow, value.tag, 
                              getCell(pSourceSheet, valSourceRow, value.iCell), 
                              valSourceRow, value.iCell, 
                              getCell(pTemplateSheet, valTemplRow, value.iCell), 
                              pResult);
                    
                    templCompStartRow = valTemplRow;
                    templCompStartCell = value.iCell + 1;
                    sourceCompStartRow = templCompStartRow + pCurrentSourceRow - templateRow;
                }
            }
            
            // Advance by the height of one loop record in the template, e.g. a loop from row 4 to
            // 5 advances the source by 2 rows per record.
            pCurrentSourceRow += pTags.iEndRow - pTags.iRow + 1;
            if (!pTags.form)
            {
                if (loopName.getRecordIdentifier() == null)
                {
                    // there is no record index so check if we have to loop more times
                    if (isRowEmpty(pSourceSheet, pCurrentSourceRow))
                    {
                        doLoop = !compareRow(pTemplateSheet, pTags.iEndRow + 2, pSourceSheet, pCurrentSourceRow + 1, pTags.iCell, pTags.iEndCell, pParent);
                    }
                    else
                    {
                        doLoop = true;
                    }
                }
                else
                {
                    doLoop = false;
                }
            }
            else
            {
                doLoop = false;
            }
            
            if (!doLoop)
            {
                // Compare the remaining fixed cells of the last record up to the loop end; earlier
                // records stop at their last tag so the text after it is not reported once per
                // record.
                compareCells(pTemplateSheet, templCompStartRow, templCompStartCell, pTags.iEndRow, pTags.iEndCell, pSourceSheet, sourceCompStartRow, pResult);
            }
            
            rowNumber++;
        }
        
        if (pRoot != null)
        {
            // compare the table end
            compareCells(pTemplateSheet, pTags.iEndRow, pTags.iEndCell + 1, 
                         pRoot.iEndRow + Math.max(0,  XlsUtil.getLastRow(pSourceSheet) - pCurrentSourceRow + 1), pRoot.iEndCell, 
                         pSourceSheet, pCurrentSourceRow-1, pResult);
        }
        
        // Returns the last source row used by this loop, which the caller uses to compute the row
        // shift.
        return pCurrentSourceRow - 1;
    }
    
    /**
     * Compare two rows.
     * 
     * @param pTemplateSheet template sheet
     * @param pTemplateRow template row
     * @param pSourceSheet source sheet
     * @param pSourceRow source row
     * @param pStartCell start cell within a row
     * @param pEndCell end cell within a row
     * @param pParent parent loop
     * @return true if the loop ends, false if the source row continues the loop
     */
    private boolean compareRow(Sheet pTemplateSheet, int pTemplateRow, Sheet pSourceSheet, int pSourceRow, int pStartCell, int pEndCell, Loop pParent)
    {
        // Rows past the end of the source sheet always end the loop.
        if (pSourceRow > XlsUtil.getLastRow(pSourceSheet))
        {
            // the end of the sheet ends the loop
            return true;
        }

        Row templateRow = pTemplateSheet.getRow(pTemplateRow);
        Row sourceRow = pSourceSheet.getRow(pSourceRow);
        
        if (templateRow != null || sourceRow != null)
        {
            int minCell = Integer.MAX_VALUE;
            int maxCell = Integer.MIN_VALUE;
            
            if (templateRow != null)
            {
                minCell = templateRow.getFirstCellNum();
                maxCell = templateRow.getLastCellNum();
            }
            
            if (sourceRow != null)
            {
                minCell = Math.min(minCell, sourceRow.getFirstCellNum());
                maxCell = Math.max(maxCell, sourceRow.getLastCellNum());
            }
            
            if (minCell < 0)
            {
                minCell = 0;
            }
            
            for (int iCell = minCell; iCell <= maxCell; iCell++)
            {
                // we ignore columns that will be replaced by loops tags.
                
                if (iCell < pStartCell || iCell > pEndCell)
                {
                    // a value outside of the loop columns ends the loop
                    
                    String sSourceValue = getCellValue(sourceRow, iCell);
                    
                    if (!StringUtil.isEmpty(sSourceValue))
                    {
                        // Any non empty text outside the loop columns means the row belongs to the
                        // content after the loop.
                        return true;
                    }
                }
            }
            
            // the source row has empty cells => maybe we reached the end of the table

            if (pParent != null)
            {
                // is there a sub loop in the parent loop which starts in the same row?
                int size = pParent.liValues.size();
                
                for (int i = 0; i < size; i++)
                {
                    Value value = pParent.liValues.get(i);
                    
                    if (value instanceof Loop)
                    {
                        // A sibling sub loop starting at that template row means the following
                        // content is another loop, whose data cannot be matched against template
                        // text, so the current loop is ended.
                        if (value.iRow == pTemplateRow)
                        {
                            // There is a sub loop which starts in the same row, so the loop ends here.
                            
                            return true;
                        }
                    }
                }
            }
            
            String templateValue;
            String sourceValue;
            
            for (int iCell = minCell; iCell <= maxCell; iCell++)
            {
                templateValue = CommonUtil.nvl(getCellValue(templateRow, iCell), "");
                templateValue = templateValue.trim();

                sourceValue = CommonUtil.nvl(getCellValue(sourceRow, iCell), "");
                sourceValue = sourceValue.trim();
                
                // Only template cells with text decide; an empty template cell matches any source
                // value. A single mismatch means the source row is another record of the loop.
                if (!"".equals(templateValue))
                {
                    if (!templateValue.equals(sourceValue))
                    {
                        return false;
                    }
                }
            }
        }
        
        // Also reached when both rows are missing, which ends the loop.
        return true;
    }
    
    /**
     * Compares two values and adds error messages if values are different.
     * Note that the range of cells have the same size but their absolute position may differ.
     * 
     * @param pTemplateSheet the template sheet
     * @param pStartTemplateRow start row in template
     * @param pStartTemplateCell start cell within start row in template
     * @param pEndTemplateRow end row in template
     * @param pEndTemplateCell end cell within end row in template
     * @param pSourceSheet the source sheet
     * @param pStartSourceRow start row in source
     * @param pResult the result node
     */
    private void compareCells(Sheet pTemplateSheet, int pStartTemplateRow, int pStartTemplateCell, 
                              int pEndTemplateRow, int pEndTemplateCell, 
                              Sheet pSourceSheet, int pStartSourceRow, XmlNode pResult)
    {
        // Nothing to compare when the range is a single row and the start cell lies right of the
        // end cell, e.g. a value tag immediately at the start position.
        if (pStartTemplateRow >= pEndTemplateRow && pStartTemplateCell > pEndTemplateCell)
        {
            return;
        }
        
        for (int iRow = pStartTemplateRow; iRow <= pEndTemplateRow; iRow++)
        {
            // The source range has the same shape as the template range, only moved by whole rows.
            int iSourceRow = pStartSourceRow + iRow - pStartTemplateRow;
            
            Row templateRow = pTemplateSheet.getRow(iRow);
            Row sourceRow = pSourceSheet.getRow(iSourceRow);
            
            if (templateRow != null || sourceRow != null)
            {
                int minCell = Integer.MAX_VALUE;
                int maxCell = Integer.MIN_VALUE;
                
                if (templateRow != null)
                {
                    minCell = templateRow.getFirstCellNum();
                    maxCell = templateRow.getLastCellNum();
                }
                
                if (sourceRow != null)
                {
                    minCell = Math.min(minCell, sourceRow.getFirstCellNum());
                    maxCell = Math.max(maxCell, sourceRow.getLastCellNum());
                }
                
                if (iRow == pStartTemplateRow)
                {
                    minCell = Math.max(minCell, pStartTemplateCell);
                }
                
                if (iRow == pEndTemplateRow)
                {
                    // Cells are inclusive on both ends; getLastCellNum is one past the last cell,
                    // so one extra column is always checked on middle rows, which compares as
                    // empty.
                    maxCell = Math.min(maxCell, pEndTemplateCell);
                }
                
                if (minCell < 0)
                {
                    minCell = 0;
                }
                
                for (int iCell = minCell; iCell <= maxCell; iCell++)
                {
                    String templateValue = getCellValue(templateRow, iCell);
                    String sourceValue = getCellValue(sourceRow, iCell);
                    
                    // Only string cells take part; numbers, formulas and blanks compare as the
                    // empty string, so data differences in non text cells are never reported here.
                    if (!templateValue.equals(sourceValue))
                    {
                        addExceptionLog(pResult, "Value of template sheet '" + pTemplateSheet.getSheetName() + "' cell " + 
                                                 "(" + CellReference.convertNumToColString(iCell) + (iRow+1) + ")" + 
                                                 " \"" + templateValue + "\"" + " does not match " +
                                                 "cell " + 
                                                 "(" + CellReference.convertNumToColString(iCell) + (iSourceRow+1) + ")" + 
                                                 " \"" + sourceValue + "\"!");
                    }
                }
            }
        }
    }

    /**
     * Gets the cell object at the given column/row.
     * 
     * @param pSheet the sheet
     * @param pRow the row (zero based, 0 = row 1)
     * @param pCell the cell within the row
     * @return cell or null if no row exists for the given row
     */
    private Cell getCell(Sheet pSheet, int pRow, int pCell)
    {
        Row row = pSheet.getRow(pRow);
        
        if (row == null)
        {
            return null;
        }
        
        return row.getCell(pCell);
    }

    /**
     * Gets a strings cell value.
     * 
     * @param pRow the row
     * @param pCell the cell
     * @return the string value of the cell, null cells or cells without strings are empty
     */
    private String getCellValue(Row pRow, int pCell)
    {
        String sValue = null;
        
        if (pRow != null)
        {
            Cell cell = pRow.getCell(pCell);
            
            // Only string cells are read, so a numeric or formula cell counts as empty.
            if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING)
            {
                sValue = cell.getStringCellValue();
            }
        }
        
        if (sValue == null)
        {
            return "";
        }
        else
        {
            return sValue;
        }
    }
    
    /**
     * Checks if a row is empty
     * 
     * @param pSheet the sheet
     * @param pRow the row
     * @return true if the row is empty or does not exist, false if the row contains cell objects
     */
    private boolean isRowEmpty(Sheet pSheet, int pRow)
    {
        boolean bRowIsEmpty = true; 
        
        Row row = pSheet.getRow(pRow);
        
        if (row == null)
        {
            return true;
        }
        
        // Cells with only whitespace text are treated as empty, so a row holding only blank
        // strings does not stop being empty.
        for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++)
        {
            Cell cell = row.getCell(i);
            
            if (cell != null)
            {
                // when the cell is only one space cell is not empty
                // so we have to check the string value, if the cell is not empty
                
               if (cell.getCellType() != Cell.CELL_TYPE_BLANK)
               {
                   // don't use getStringValue() for cells != CELL_TYPE_STRING
                   // it would fail for a formula cell
                   try
                   {
                       // A formula cell with a string result is counted as content here, since
                       // only plain string cells are checked for emptiness.
                       if (cell.getCellType() == Cell.CELL_TYPE_STRING && StringUtil.isEmpty(cell.getStringCellValue()))
                       {
                           // continue
                       }
                       else
                       {
                           bRowIsEmpty = false; 
                           break;
                       }
                   }
                   catch (Exception e)
                   {                       
                       // ignore
                   }
               }
            }
        }
        
        return bRowIsEmpty;
    }
    
    /**
     * Add a single column with a column name tag.
     * 
     * @param pDataRow the row to add the column value to
     * @param pTag the tag with the name of the column
     * @param pSourceCell source cell 
     * @param pRow the row for this column (significant for error messages)
     * @param pCell the cell for this column (significant for error messages, zero based, 0 = A)
     * @param pTemplateCell template cell to extract data format (may match the data format of the source cell)
     * @param pResult the result node
     */
    private void addColumn(XmlNode pDataRow, AbstractNode.Tag pTag, Cell pSourceCell, int pRow, int pCell, Cell pTemplateCell, XmlNode pResult)
    {
        String sValue = null;
        
        AbstractNode.Key key = pTag.getKey();
        
        if (pSourceCell != null)
        {
            switch (pSourceCell.getCellType())
            {
                case Cell.CELL_TYPE_NUMERIC:
                    if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(pSourceCell))
                    {
                        sValue = defaultDateFormat.format(pSourceCell.getDateCellValue());
                    }
                    else
                    {
                        // remove double formatting
                        sValue = BigDecimal.valueOf(pSourceCell.getNumericCellValue()).toPlainString();
                        
                        // Removes a trailing ".0" so whole numbers become integers, e.g. 42.0
                        // gives "42" while 42.5 stays as it is.
                        if (sValue.endsWith(".0"))
                        {
                            sValue = sValue.substring(0, sValue.length()-2);
                        }
                    }
                    break;
                    
                case Cell.CELL_TYPE_STRING:
                    sValue = pSourceCell.getStringCellValue();
                    
                    if ("DATE".equals(key.getType()))
                    {
                        // The parser is cached and only its pattern is replaced when a column uses
                        // another pattern, so repeated columns with the same format reuse one
                        // instance.
                        if (tempCachedDateFormat == null)
                        {
                            tempCachedDateFormat = new DateUtil(key.getParameter());
                        }
                        else if (!tempCachedDateFormat.getDatePattern().equals(key.getParameter()))
                        {
                            tempCachedDateFormat.setDatePattern(key.getParameter());
                        }
                        
                        try
                        {
                            sValue = defaultDateFormat.format(tempCachedDateFormat.parse(sValue));
                        }
                        catch (Exception exc)
                        {
                            addExceptionLog(pResult, "Value " + "\"" + sValue + "\"" + " in " + 
                                                                 "cell " + 
                                                                            "(" + CellReference.convertNumToColString(pCell) + (pRow+1) + ")" + 
                                                                            " does not match format \"" + key.getParameter() + "\"!");
                            
                            // A value that does not match the declared date format is reported and
                            // stored as null, not as the raw text.
                            sValue = null;
                        }
                    }
                    else if ("CHECKBOX".equals(key.getType()))
                    {
                        CheckBox cbx = new CheckBox(key.getParameter());
                        
                        // These are the checked and unchecked box characters as they appear in a
                        // symbol font; other texts are kept as they are.
                        if ("\u00fe".equals(sValue))
                        {
                            sValue = cbx.getSelectedValue();
                        }
                        else if ("\u00a8".equals(sValue))
                        {
                            sValue = cbx.getDeselectedValue();
                        }
                    }
                    else if ("Wingdings".equals(pSourceCell.getSheet().getWorkbook().
                                 getFontAt(pSourceCell.getCellStyle().getFontIndex()).getFontName()))
                    {
                        if ("\u00fe".equals(sValue))
                        {
                            sValue = "Y";
                        }
                        else if ("\u00a8".equals(sValue))
                        {
                            sValue = "N";
                        }
                    }
                    else if (!"General".equals(pTemplateCell.getCellStyle().getDataFormatString()) &&
                             !"@".equals(pTemplateCell.getCellStyle().getDataFormatString()))
                    {
                        if (!StringUtil.isEmpty(sValue))
                        {
                            addExceptionLog(pResult, "Value " +"\"" + sValue + "\"" + " in " + 
                                                "cell " + 
                                                           "(" + CellReference.convertNumToColString(pCell) + (pRow+1) + ")" + 
                                                           " does not match format \"" + pTemplateCell.getCellStyle().getDataFormatString() + "\"!");
                            sValue = null;
                        }
                    }
                    break;
                    
                case Cell.CELL_TYPE_FORMULA:
                    
                    if (evaluator == null)
                    {
                        // The evaluator is created once per comparison from the source workbook
                        // and reset in compare so it never evaluates cells of a previous workbook.
                        evaluator = pSourceCell.getRow().getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
                    }
                    
                    try
                    {
                        CellValue value = evaluator.evaluate(pSourceCell);
                        sValue = getFormulaValue(value.getCellType(), pSourceCell);
                    }
                    catch (Exception e)
                    {
                        // evaluation failed, so we read the value of the cell itself
                        
                        sValue = getFormulaValue(pSourceCell.getCellType(), pSourceCell);
                    }
                    break;
                    
                default:
                    break;
            }
            
            if (sValue != null)
            {
                // LIST columns map a display value back to its key; values missing from the
                // mapping are kept.
                if ("LIST".equals(key.getType()))
                {
                    OrderedHashtable<String, String> ohtValues = ListOfValues.getKeyValueMapping(key.getParameter(), true);
             
                    String sMapped = ohtValues.get(sValue);
                            
                    if (sMapped != null)
                    {
                        sValue = sMapped;
                    }
                }
            }
        }

        XmlNode xmnColumn = null;
        List<XmlNode> list = pDataRow.getNodes("/column");
        // A column with the same name overwrites the value stored earlier in this data row instead
        // of adding a second column node.
        int index = pDataRow.indexOf("/column/name", key.getName());
        
        if (index < 0)
        {
            xmnColumn = new XmlNode((short)1, "column", sValue);
            xmnColumn.add(new XmlNode((short)2, "name", key.getName()));
            pDataRow.add(xmnColumn);
        }
        else
        {
            xmnColumn = list.get(index);
            xmnColumn.setValue(sValue);
        }
    }
    
    ////////////////////////////////////// tag analysis
    
    /**
     * Delete optional (1) from looptag.
     * 
     * @param pLoopTag the loop tag
     * @return loop tag without optional (1)
     */
    private String getUnifiedLoopTag(String pLoopTag)
    {
        int index = pLoopTag.indexOf("(1)");
        int indexPrefix = pLoopTag.indexOf('!');
        
        // Only a "(1)" before any '!' is removed, so a "(1)" after the prefix separator is kept,
        // e.g. "A(1)!x" becomes "A!x" but "A!x(1)" is unchanged.
        if (index >= 0 && (indexPrefix < 0 || indexPrefix > index))
        {
            return pLoopTag.substring(0, index) + pLoopTag.substring(index + 3);
        }
        else
        {
            return pLoopTag;
        }
    }
    
    /**
     * Read all values and loops from a sheet (recursive).
     * 
     * @param pTemplateSheet the sheet
     * @param pLoopTag the loop tag
     * @param pCurrentRow the first row to start the checking
     * @param pCurrentCell the first cell to start the checking
     * @param pLastRowInSheet the last row in the sheet
     * @return the loop structure found
     */
    private Loop findTags(Sheet pTemplateSheet, String pLoopTag, int pCurrentRow, int pCurrentCell, int pLastRowInSheet)
    {
        Row row;
        Cell cell;
        Loop currentLoop = new Loop();
        
        currentLoop.sName = pLoopTag;
        currentLoop.form = (pLoopTag == null);
        currentLoop.iRow  = pCurrentRow;
        currentLoop.iCell = pCurrentCell;
        
        boolean endLoopDetected = false;
        int maxCell = 0;
        
        while (!endLoopDetected && pCurrentRow <= pLastRowInSheet)
        {
            row = pTemplateSheet.getRow(pCurrentRow);
            
            if (row != null)
            {
                int startCell;
                
                // The first row starts at the tag cell, so cells left of a loop start are not part
                // of this loop.
                if (currentLoop.iRow == pCurrentRow)
                {
                    startCell = pCurrentCell;
                }
                else
                {
                    startCell = row.getFirstCellNum();
                }
                
                int anzCells = row.getLastCellNum();
                
                for (int iCell = startCell; !endLoopDetected && iCell < anzCells; iCell++)
                {
                    cell = row.getCell(iCell);

                    if (cell != null)
                    {
                        if (iCell > maxCell)
                        {
                            maxCell = iCell;
                        }
                        
                        if (cell.getCellType() == Cell.CELL_TYPE_STRING)
                        {
                            String cellValue = cell.getStringCellValue();
                            
                            int iPos = cellValue.indexOf('[');
                            
                            if (iPos >= 0)
                            {
                                int iEnd = cellValue.indexOf(']', iPos+1);
                                
                                if (iEnd >= 0)
                                {
                                    String tagValue = cellValue.substring(iPos + 1, iEnd);
                                    
                                    // delete tag from cell content.
                                    cellValue = cellValue.substring(iEnd + 1);
                                    // The tag text is cut out of the template cell, so later
                                    // comparisons see only the text after the tag. This changes
                                    // the template workbook in memory.
                                    cell.setCellValue(cellValue);
                                    
                                    if (tagValue.startsWith("LOOP@"))
                                    {
                                        String loopTag = getUnifiedLoopTag(tagValue.substring(5));
                                        
                                        // A loop tag with the same name closes the current loop;
                                        // any other name opens a nested loop.
                                        if (loopTag.equals(pLoopTag))
                                        {
                                            // end of the current loop detected
                                            
                                            endLoopDetected = true;
                                            currentLoop.iEndRow = pCurrentRow;
                                            
                                            // When the end tag is in a later row and not right of
                                            // the start, the loop spans full rows, so the widest
                                            // cell seen so far is used as end cell.
                                            if (currentLoop.iCell >= iCell && currentLoop.iRow < pCurrentRow)
                                            {
                                                // if current loop is at the first loop in a sheet
                                                // we have to get back to the first cell in the current row
                                                // to be sure to fix all matching loops
                                                
                                                // if current loop is min at the row of the loop
                                                // we leave the row to the last cell of the
                                                // row to be sure to fix all matching loops
                                                currentLoop.iEndCell = maxCell;
                                            }
                                            else
                                            {
                                                // the start row is lower as the current loop start row
                                                // or the start cell is right of the current loop start cell,
                                                // so the current cell is the last cell
                                                currentLoop.iEndCell = iCell;
                                            }
                                        }
                                        else
                                        {
                                            // begin of a new sub loop detected
                                            
                                            Loop subLoop = findTags(pTemplateSheet, loopTag, pCurrentRow, iCell, pLastRowInSheet);
                                            // Scanning continues after the sub loop end; the row
                                            // is incremented at the end of the loop, so content
                                            // after the end tag in the same row is skipped.
                                            pCurrentRow = subLoop.iEndRow;
                                            iCell = subLoop.iEndCell;
                                            
                                            currentLoop.liValues.add(subLoop);
                                        }
                                    }
                                    else
                                    {
                                        // value tag detected.
                                        
                                        AbstractNode.Tag tag = new AbstractNode.Tag(getUnifiedLoopTag(tagValue));
                                        Value value = new Value();
                                        value.tag = tag;
                                        value.iRow = pCurrentRow;
                                        value.iCell = iCell;
                                        
                                        if (currentLoop.form)
                                        {
                                            String loopName = tag.getName().getName();
                                            
                                            // The first value tag without a record identifier
                                            // names the form; this is the name used as form for
                                            // the other sheets.
                                            if (currentLoop.sName == null && tag.getName().getRecordIdentifier() == null)
                                            {
                                                // set name from first loop name as the loop name
                                                currentLoop.sName = loopName;
                                            }
                                            else if (currentLoop.sName != null && loopName != null)
                                            {
                                                // compare loop name with form name
                                                
                                                if (!currentLoop.sName.equals(loopName) && tag.getName().getRecordIdentifier() == null)
                                                {
                                                    // Only value tags without a record identifier have
                                                    // to share the form name; tags with a record
                                                    // identifier such as a name with an index may point
                                                    // to any other data book.
                                                    throw new RuntimeException("Form may only habe one loop name!");
                                                }
                                            }
                                        }
                                        
                                        currentLoop.liValues.add(value);
                                        
                                        // After a value tag only a closing loop tag is allowed in
                                        // the same cell.
                                        iPos = cellValue.indexOf('[');
                                        
                                        // possible value tag at end of cell 
                                        if (iPos >= 0)
                                        {
                                            iEnd = cellValue.indexOf(']', iPos+1);
                                            
                                            if (iEnd >= 0)
                                            {
                                                tagValue = cellValue.substring(iPos + 1, iEnd);
                                                // delete tag from cell content.
                                                cellValue = cellValue.substring(iEnd + 1);
                                                cell.setCellValue(cellValue);
                                                
                                                if (tagValue.startsWith("LOOP@"))
                                                {
                                                    String loopTag = getUnifiedLoopTag(tagValue.substring(5));
                                                    
                                                    if (loopTag.equals(pLoopTag))
                                                    {
                                                        // end of the current loop detected
                                                        
                                                        endLoopDetected = true;
                                                        currentLoop.iEndRow = pCurrentRow;
                                                        if (currentLoop.iCell >= iCell && currentLoop.iRow < pCurrentRow)
                                                        {
                                                            // if current loop is at the first loop in a sheet
                                                            // we have to get back to the first cell in the current row
                                                            // to be sure to fix all matching loops
                                                            
                                                            // if current loop is min at the row of the loop
                                                            // we leave the row to the last cell of the
                                                            // row to be sure to fix all matching loops
                                                            currentLoop.iEndCell = maxCell;
                                                        }
                                                        else
                                                        {
                                                            // the start row is lower as the current loop start row
                                                            // or the start cell is right of the current loop start cell,
                                                            // so the current cell is the last cell
                                                            currentLoop.iEndCell = iCell;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // loop values in one cell not supported!
                                                        
                                                        // maybe it's a wrong template or it is the end loop
                                                        
                                                        throw new RuntimeException("Wrong end loop tag (" + loopTag + ") found, it should be (" + pLoopTag + ")!");
                                                    }
                                                }
                                                else
                                                {
                                                    // more than one value tag in a cell is not supported!
                                                    
                                                    throw new RuntimeException("More than one value tag in a cell is not supported!");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            pCurrentRow++;
        }
        
        // A form has no end tag, so it ends at the last scanned row and the widest cell.
        if (currentLoop.form)
        {
            currentLoop.iEndRow = pCurrentRow-1;
            currentLoop.iEndCell = maxCell;
        }
	    
        return currentLoop;
    }
    
    /**
     * Get value of a Formula Cell, selecting how to access the value. 
     * If the cell is considered a DateCell it will return the date in configured format.
     * 
     * @param pType the Cell Type
     * @param pCell the cell
     * @return the formatted value
     */
    private String getFormulaValue(int pType, Cell pCell)
    {
        // A numeric result in a date formatted cell is written in the default date format.
        if (pType == Cell.CELL_TYPE_NUMERIC && org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(pCell))
        {
            Date date = pCell.getDateCellValue();
            if (date != null)
            {
                return defaultDateFormat.format(date);
            }
            else
            {
                return getCellValue(pType, pCell);
            }
        }

        return getCellValue(pType, pCell);
    }
    
    /**
     * Get the value of a Cell, selecting how to access the value depending on the given Cell Type. 
     * If the cell is considered a DateCell it will return the date in configured format.
     * 
     * @param pType the Cell Type
     * @param pCell the cell
     * @return the formatted value
     */
    private String getCellValue(int pType, Cell pCell)
    {
        try
        {            
            if (evaluator == null)
            {
                evaluator = pCell.getRow().getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
            }

            String sValue = dataFormatter.formatCellValue(pCell, evaluator);

            if (pType == Cell.CELL_TYPE_STRING)
            {
                // normalize date strings to the default date format
                try
                {
                    // Texts that parse as dates in the default format are rewritten in that
                    // format; all other text is returned unchanged.
                    return defaultDateFormat.format(defaultDateFormat.parse(sValue));
                }
                catch (Exception e)
                {
                    return sValue;
                }
            }
            else if (pType == Cell.CELL_TYPE_NUMERIC)
            {
                return formatNumber(sValue);
            }
            else
            {
                return sValue;
            }
        }
        catch (Throwable e)
        {
            // formatting with the evaluator failed,
            // so we use raw access with the formatter.

            CellStyle style = pCell.getCellStyle();
            
            if (pType == Cell.CELL_TYPE_NUMERIC)
            {
                // Without the evaluator, numbers are formatted from the raw value and style, which
                // does not evaluate formulas.
                String sValue = dataFormatter.formatRawCellContents(pCell.getNumericCellValue(), 
                                                                          style.getDataFormat(), 
                                                                          style.getDataFormatString());
                
                return formatNumber(sValue);
            }
            else if (pType == Cell.CELL_TYPE_STRING)
            {
                return pCell.getStringCellValue();
            }
            else if (pType == Cell.CELL_TYPE_FORMULA)
            {
                try
                {
                    // A formula cell with a numeric result throws here, so the numeric value is
                    // formatted instead.
                    return pCell.getStringCellValue();
                }
                catch (Throwable thr)
                {
                    String sValue = dataFormatter.formatRawCellContents(pCell.getNumericCellValue(), 
                                                                                style.getDataFormat(), 
                                                                                style.getDataFormatString());
                    
                    return formatNumber(sValue);
                }
            }
            
            return "";
        }
    }
    
    /**
     * Normalizes a number value with {@link BigDecimal}, if possible.
     * 
     * @param pValue the value
     * @return a formated value, or the given value if it is no number
     */
    private String formatNumber(String pValue)
    {
        try
        {
            // Normalizes the formatted text, e.g. "1.50" stays "1.50" but "1E+3" becomes "1E+3";
            // texts with grouping or currency symbols are not numbers and come back unchanged.
            return new BigDecimal(pValue).toString();
        }
        catch (Exception e)
        {
            return pValue;
        }
    }
    
    ///////////////////////// loop structure
    
    /**
     * Base structure to store values of one cell.
     *
     */
    private static class Value
    {
        /** the tag in this cell */
        protected AbstractNode.Tag tag;
        
        /** row of the cell (zero based) */
        protected int iRow;
        
        /** cell (zero based, 0 = A) */  
        protected int iCell;
        
        /**
         * Returns a user readable representation of this object. 
         * 
         * @return the user readable representation.
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            StringBuilder sbResult = new StringBuilder();
            
            sbResult.append("[");
            sbResult.append(tag.getKey());
            sbResult.append("]");
            sbResult.append("(");
            sbResult.append(CellReference.convertNumToColString(iCell));
            sbResult.append(iRow+1);
            sbResult.append(")");
            
            return sbResult.toString();
        }
    }
    
    /**
     * Structure to store values of all cells of one loop in one sheet.
     *
     */
    private static class Loop extends Value
    {
        /** loop name */
        private String sName;
        
        /** end row in the spread sheet */
        private int iEndRow;
        
        /** end cell (zero based, 0 = A) */
        private int iEndCell;
        
        /** true if this loop is the form (no loop tag) */
        private boolean form;

        /** contains Value or sub Loop objects */
        private List<Value> liValues = new ArrayUtil();
        
        /**
         * constructor
         */
        private Loop()
        {
        }
        
        /**
         * Returns a user readable representation of this object. 
         * 
         * @return the user readable representation.
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            StringBuilder sbResult = new StringBuilder();
            
            sbResult.append("[Loop@");
            sbResult.append(sName);
            sbResult.append("](");
            
            if (form)
            {
                sbResult.append("form|");
            }
            
            sbResult.append(CellReference.convertNumToColString(iCell));
            sbResult.append(iRow+1);
            sbResult.append("-");
            sbResult.append(CellReference.convertNumToColString(iEndCell));
            sbResult.append(iEndRow+1);
            sbResult.append(") = ");
            sbResult.append(liValues);
            
            return sbResult.toString();
        }
        
    }
}
