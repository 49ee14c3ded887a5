package com.obnodor.report.xls;

import com.obnodor.report.AbstractWorker;
import com.obnodor.report.CheckBox;
import com.obnodor.report.Element;
import com.obnodor.report.Hyperlink;
import com.obnodor.report.INode;
import com.obnodor.report.ListOfValues;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.OrderedHashtable;
import com.obnodor.util.type.LocaleUtil;
import com.obnodor.util.type.StringUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.formula.FormulaParser;
import org.apache.poi.ss.formula.FormulaParsingWorkbook;
import org.apache.poi.ss.formula.FormulaRenderer;
import org.apache.poi.ss.formula.FormulaRenderingWorkbook;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFEvaluationWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Implementiert .xls und .xlsx das Workerinterface.
 *
 */
public class XlsWorker extends AbstractWorker
{

	/** This constant is used to display checked check boxes. */
	public static final String CHECKBOX_CHECKED = "\u00FE";

	/** This constant is used to display unchecked check boxes.  */
	public static final String CHECKBOX_UNCHECKED = "\u00A8";

	private Hashtable<String, Object[]> htStyleCache = new Hashtable<String, Object[]>(); 

	// -----------------------------------------------------------------------------------------------------------------
	// AAA> VARIABLEN

	/** the template workbook. */
	private Workbook wbTemplate;

	private Font ftWingdings;

	/** the used user colors. */
	private List<Short> liUserColors;

	/** the color palette. */
	private HSSFPalette palUserColors;

	/** the cellstyle for hyperlinks. */
	private CellStyle csHyperLink;

	private HashMap<Integer,int[]> hmpCellSelection = new HashMap<Integer,int[]>();

	/** should the first cell of every sheet be displayed on loading the file in excel? */
	private boolean bAutoCellFocus;

	// -----------------------------------------------------------------------------------------------------------------
	// AAA> METHODEN

	/**
	 * Lädt das Dokument.
	 *
	 * @param pInputStream Template
	 * @throws Exception wennn etwas schief geht.
	 */
	public void loadDocument(InputStream pInputStream) throws Exception
	{
		// Caches hold styles, fonts and colors of the previous workbook and must not be reused
		// with a new one.
		htStyleCache.clear();
		liUserColors = null;
		palUserColors = null;
		ftWingdings = null;
		wbTemplate = null;
		try
		{
			
			wbTemplate = WorkbookFactory.create(pInputStream);
			// The hyperlink style is created once per workbook, so all non-plain links share it.
			Font ftLink = wbTemplate.createFont();
			ftLink.setUnderline(Font.U_SINGLE);
			ftLink.setColor(IndexedColors.BLUE.getIndex());
			csHyperLink = wbTemplate.createCellStyle();
			csHyperLink.setFont(ftLink);
		}
		catch (Exception e)
		{
			// A load failure is only reported; the null check below then turns it into an
			// exception.
			error(e);
		}
		if (wbTemplate == null)
		{
			throw new Exception("File format is not supported!");
		}
	}   // loadDocument


	/**
	 * Fuellt die Daten in alle Seiten.
	 *
	 * @param pData enhaelt die Knoten.
	 */
	public void fillInData(INode pData)
	{
		int anz = wbTemplate.getNumberOfSheets();
		for(int i=0;i<anz;i++)
		{
			fillInData(pData, i);
		}
	}   // fillInData


	/**
	 * Speichert das Dokument in einem Stream.
	 *
	 * @param pOutputStream zum speichern.
	 * @throws Exception wenn was schief geht.
	 */
	public void saveDocument(OutputStream pOutputStream) throws Exception
	{
		// Excel is told to recalculate on open, because copied formulas and filled values are not
		// evaluated here.
		wbTemplate.setForceFormulaRecalculation(true);

		if (bAutoCellFocus)
		{
			Sheet sheet;
			Row row;
			Cell cell;
			int anz = wbTemplate.getNumberOfSheets();
			for (int i=0;i<anz;i++)
			{
				// Each sheet's view is scrolled to A1 before the active cell is restored.
				sheet = wbTemplate.getSheetAt((short)i);
				sheet.showInPane((short)0, (short)0);

				int[] iaCell = hmpCellSelection.get(i);

				if (iaCell != null)
				{
					row = sheet.getRow(iaCell[0]);
					if (row != null)
					{
						cell= row.getCell(iaCell[1]);
						if (cell != null)
						{
							cell.setAsActiveCell();
						}
					}
				}

			}
			wbTemplate.setActiveSheet(0);
			wbTemplate.setSelectedTab(0);
		}

		wbTemplate.write(pOutputStream);
	}   // saveDocument


	/**
	 * Fuellt die Daten in eine Seite.
	 *
	 * @param pData enhaelt die Knoten.
	 * @param pSheetName Name der Seite
	 */
	public void fillInData(INode pData, String pSheetName)
	{
		fillInData(pData, wbTemplate.getSheet(pSheetName));
	}   // fillInData


	/**
	 * Fuellt die Daten in eine Seite.
	 *
	 * @param pData enhaelt die Knoten.
	 * @param pSheet Index der Seite
	 */
	public void fillInData(INode pData, int pSheet)
	{
		fillInData(pData, wbTemplate.getSheetAt(pSheet));
	}   // fillInData


	/**
	 * Fuellt die Daten in eine Seite.
	 *
	 * @param pData enthaelt die Knoten.
	 * @param pSheet SHeet
	 */
	protected void fillInData(INode pData, Sheet pSheet)
	{
		int iFirstRow = XlsUtil.getFirstRow(pSheet);
		int iLastRow = XlsUtil.getLastRow(pSheet);

		int iMaxCells = XlsUtil.getMaxCells(pSheet, iFirstRow, iLastRow);

		Integer sheetIndex = pSheet.getWorkbook().getSheetIndex(pSheet);

		// The recorded active cell is reset so that refilling a sheet records a new first cell.
		hmpCellSelection.remove(sheetIndex);

		// The whole sheet is both the area and the sheet limit; fill starts at column 0.
		fillInData(pData, pSheet, sheetIndex, iFirstRow, iLastRow, 0, iMaxCells, iLastRow, iMaxCells, XlsUtil.hasDifferentRowHeight(pSheet, iFirstRow, iLastRow));
	}   // fillInData


	/**
	 * Ermittelt das erste Tag in einer Zelle.
	 *
	 * @param pCell Zelle
	 * @return Tag, oder null, wenn in der Zelle keines gefunden wurde.
	 */
	private String getFirstTagFromCell(Cell pCell)
	{
		// Tags sind bei uns immer String
		if (pCell != null && pCell.getCellType() == Cell.CELL_TYPE_STRING)
		{
			String sValue = pCell.getStringCellValue();

			// nach "[" in der KeyTag suchen
			int iPos = sValue.indexOf('[');
			if (iPos >= 0)
			{
				// nach "]" in der KeyTag suchen
				int iEnd = sValue.indexOf(']', iPos+1);
				if (iEnd >= 0)
				{
					// KeyTag extrahieren und fuellen
					return sValue.substring(iPos, iEnd+1);
				}
			}
		}

		return null;
	}   // getFirstTagFromCell


	/**
	 * Position des Tags für einen Rowloop-Ende. Dieser LoopTag kann auch in einer Zeile nach dem Ende des Rowloops liegen.
	 *
	 * @param pSheet aktuelles Sheet
	 * @param pStartRow aktuelle erste Zeile des Rowloop
	 * @param pEndRow letzte Zeile im Sheet
	 * @param pStartCell aktuelle erste Zelle <br>
	 *                   (an dieser Stelle wird <b>nach</b> dem Ende gesucht)
	 * @param pTag das zu suchende Tag als "[" + &lt;name&gt; + "]", auf Grossschreibung achten !!!
	 * @return int[3] bei Erfolg:<br>
	 *         [0] = Zeilennummer<br>
	 *         [1] = Spaltennummer<br>
	 *         [2] = Maximalespaltenanzahl<br>
	 *         sonst null (wenn das Ende nicht gefunden wurde)
	 */
	private int[] searchLoopEnd(Sheet pSheet, int pStartRow, int pEndRow, int pStartCell, String pTag)
	{
		Row rowLoop;
		int ilastCellNum;
		Cell cellLoop;
		String sCellValue;
		int iTagIndex;

		// Maximale Anzhal an Zellen in dieses Record merken
		int iMaxCellInLoopRecord = 0;

		for (int i = pStartRow; i <= pEndRow; i++)
		{
			rowLoop = pSheet.getRow(i);
			if (rowLoop == null)
			{
				continue;
			}

			// Anzahl Zelle
			ilastCellNum = rowLoop.getLastCellNum();

			// The widest row from the loop start down to the end tag is returned in element [2]
			// and becomes the column limit for filling each record.
			if (ilastCellNum > iMaxCellInLoopRecord)
			{
				iMaxCellInLoopRecord = ilastCellNum;
			}

			// Only the starting row is scanned from pStartCell; later rows are scanned from column
			// 0. The scan runs through getLastCellNum, one past the last cell, and getCell returns
			// null there.
			for (int j = (i==pStartRow ? pStartCell : 0); j <= ilastCellNum; j++)
			{
				cellLoop = rowLoop.getCell(j);

				if (cellLoop==null || cellLoop.getCellType() != Cell.CELL_TYPE_STRING)
				{
					continue;
				}

				sCellValue = cellLoop.getStringCellValue();
				iTagIndex = sCellValue.indexOf(pTag);
				// A match in the loop's own start cell counts only when the tag appears a second
				// time in it, so a single-cell loop can hold both the start and the end tag.
				if (iTagIndex >=0 && !(i==pStartRow && j==pStartCell && sCellValue.indexOf(pTag, iTagIndex+pTag.length())<0))
				{
					return new int[] { i, j, iMaxCellInLoopRecord };
				}
			}
		}
		return null;
	}   // searchLoopEnd

	/**
	 * Fuellt die Daten in einen Bereich des Sheets. Rowloops ("[LOOP@"-Tag) werden fuer jeden Datensatz
	 * kopiert und rekursiv gefuellt.
	 *
	 * @param pData die beinhalteten Daten
	 * @param pSheet das aktuelle Sheet
	 * @param pSheetIndex Index des Sheets
	 * @param pFirstRow erste Zeile des Bereichs
	 * @param pLastRow letzte Zeile des Bereichs
	 * @param pFirstCell erste Spalte des Bereichs
	 * @param pLastCell letzte Spalte des Bereichs
	 * @param pMaxRow letzte Zeile des Sheets
	 * @param pMaxCell letzte Spalte des Sheets
	 * @param pUpdateRowHeight ob die Hoehe der Zeilen uebernommen werden soll
	 * @return die neue letzte Zeile des Bereichs
	 */
	private int fillInData(INode pData, Sheet pSheet, Integer pSheetIndex, int pFirstRow, int pLastRow, int pFirstCell, int pLastCell, int pMaxRow, int pMaxCell, boolean pUpdateRowHeight)
	{
		// die Zeilen und Records durchsuchen
		Row row;

		Cell cell;
		String sTag;
		String sKey;
		String sNodeKey;
		Enumeration<INode> enEnum;
		int iRecord;

		for (int i = pFirstRow; i <= pLastRow; i++)
		{
			row = pSheet.getRow(i);
			if (row==null)
			{
				continue;
			}

			// die Spalten durchsuchen
			for (int j = pFirstCell; j <= pLastCell; j++)
			{
				cell = row.getCell(j);

				sTag = getFirstTagFromCell(cell);
				if (sTag == null)
				{
					continue;
				}

				// The brackets are stripped, so "[LOOP@x]" gives the key "LOOP@x" and the node key
				// "x".
				sKey = sTag.substring(1, sTag.length()-1);

				if (sKey.startsWith("LOOP@"))
				{
					Cell loopEndCell;
					int iEndLoopRow;
					// bestimme die Zelle in der das Ende des Loops steht
					int[] iaEndPosition = searchLoopEnd(pSheet, i, pLastRow, j, sTag);
					if (iaEndPosition != null)
					{
						iEndLoopRow = iaEndPosition[0];
					}
					else
					{
						// das Ende des Loops wurde nicht gefunden
						cell.setCellStyle(getStyle(cell.getCellStyle(), COL_MISSING));
						// Without an end tag the rest of the area is left unfilled; the start cell
						// is colored COL_MISSING and the range is returned unchanged.
						return pLastRow;
					}

					int iMinCellInLoopRecord = 0;
					int iMaxCellInLoopRecord = iaEndPosition[2];

					loopEndCell = pSheet.getRow(iaEndPosition[0]).getCell(iaEndPosition[1]);
					// den NodeKey aus dem Tag bestimmen
					sNodeKey = sKey.substring(5);

					// hole zu diesem NodeKey die dazugehoerigen INodes mit den Daten
					enEnum = pData.getNodes(sNodeKey);
					if (enEnum == null)
					{
						// Loop als undefiniert markieren
						cell.setCellStyle(getStyle(cell.getCellStyle(), COL_UNDEFINEDLOOP));
						loopEndCell.setCellStyle(getStyle(loopEndCell.getCellStyle(), COL_UNDEFINEDLOOP));
						// An unknown node key skips the whole loop body. Rows and columns continue
						// after the end-tag cell, and the loop's tags stay in the cells.
						i = iEndLoopRow;
						j = iaEndPosition[1];
						continue;
					}

					// nun Tags in der ersten Zelle des Loops ersezten
					copyValue(cell, cell, sTag);
					copyValue(loopEndCell, loopEndCell, sTag);

					// Anzahl an Zeilen eines LoopRecord bestimmen
					int iLoopRecordRowCount = (iEndLoopRow-i+1);

					// Anzahl ermitteln
					int iLoopCount = 0;

					// wie viele Datensaetze sind vorhanden
					while(enEnum.hasMoreElements())
					{
						enEnum.nextElement();
						iLoopCount++;
					}

					// The enumeration was used up by counting, so it is fetched again before the
					// records are filled.
					enEnum = pData.getNodes(sNodeKey);

					if (iLoopCount == 0)
					{
						// wenn der LoopRecord nicht benutzt wird, loescht man die Zeilen
						XlsUtil.removeRows(pSheet, i, iEndLoopRow, pMaxRow, pUpdateRowHeight);
						// With zero records the template rows are deleted, so both the area end
						// and the sheet end move up by the record height.
						pLastRow = pLastRow - iLoopRecordRowCount;
						pMaxRow = pMaxRow - iLoopRecordRowCount;
					}
					else
					{
						Row rowOrig;
						// wenn iLoopCount > 1 wird eine Kopie einer Zeile benoetigt
						// dort werden die merged Cells gespeichert
						List<CellRangeAddress> liRegions = new ArrayUtil<CellRangeAddress>();

						// man muss die hinzugekommen Zeilen zu den gerade durchsuchten Zeilen dazuzaehlen damit sie in diesem Durchlauf auch gefuellt werden
						int iExtraRows = ((iLoopCount)*iLoopRecordRowCount) - iLoopRecordRowCount;

						int iFirstRow = i;

						if (iLoopCount > 1)
						{
							// verschiebe die alle nachfolgenden Zeilen um iExtraRows nach unten
							XlsUtil.insertRows(pSheet, iEndLoopRow+1, pMaxRow, iExtraRows, pUpdateRowHeight);

							// The MaxRow kann man in jeder Methode mitfuehren und bei Insert Rows dazuzaehlen
							pLastRow = pLastRow + iExtraRows;
							pMaxRow   = pMaxRow + iExtraRows;

							// merged Regions kopieren
							findMergedRegions(liRegions, pSheet, i, iEndLoopRow);
						}
						else if (iEndLoopRow == i)
						{
							iMinCellInLoopRecord = j;
							iMaxCellInLoopRecord = iaEndPosition[1];
						}

						float[] faRowHeights = null;

						if (pUpdateRowHeight)
						{
							// Row heights are read from the template once, because the template
							// rows are later filled in place and moved.
							faRowHeights = XlsUtil.getRowHeights(pSheet, i, i+iLoopRecordRowCount-1);
						}

						iRecord = 0;

						// fuer jeden LoopRecord ...
						while (enEnum.hasMoreElements())
						{
							// fuer alle Records ausser den letzten: den LoopRecord kopieren
							if (iRecord < iLoopCount-1)
							{
								// Alle Zeilen des Records kopieren
								// Alle Merged Cells wiederherstellen
								// Formeln anpassen

								for (int k = 0; k < iLoopRecordRowCount; k++)
								{
									rowOrig = pSheet.getRow(i+k);
									if (rowOrig==null)
									{
										continue;
									}

									Row rowLoop = pSheet.createRow(i+k+iLoopRecordRowCount);

									if (faRowHeights != null)
									{
										XlsUtil.setRowHeight(rowLoop, faRowHeights[k]);
									}

									// Cells are copied up to pMaxCell, the sheet width, and not
									// only within the loop columns, so cells outside the loop in
									// these rows are repeated as well.
									for (int l = 0; l <= pMaxCell; l++)
									{
										Cell cellOrig = rowOrig.getCell(l);
										if (cellOrig==null)
										{
											continue;
										}

										Cell cellLoop = rowLoop.createCell(l);
										cellLoop.setCellType(cellOrig.getCellType());

										if (cellOrig.getCellStyle()!=null)
										{
											cellLoop.setCellStyle(cellOrig.getCellStyle());
										}

										// Wert setzen und fuellen
										copyValue(cellOrig, cellLoop, sTag);

										// Formeln anpassen
										updateFormulaReferences(cellOrig, cellLoop, i, i+iLoopRecordRowCount-1, i+iLoopRecordRowCount, i+iLoopRecordRowCount+iLoopRecordRowCount-1);
									}
								}

								// Merged Cell Regions anpassen und herstellen
								int anzk = liRegions.size();
								for (int k=0;k<anzk;k++)
								{
									CellRangeAddress cradr = liRegions.get(k);
									pSheet.addMergedRegion(new CellRangeAddress(cradr.getFirstRow()-iFirstRow+(i+iLoopRecordRowCount), cradr.getLastRow()-iFirstRow+(i+iLoopRecordRowCount), cradr.getFirstColumn(), cradr.getLastColumn()));
								}
							}

							// nun Loop in Xls fuellen
							int reservedLastRow = i+iLoopRecordRowCount-1;

							// Nested loops can grow or shrink this record, so the returned last
							// row shifts the area end, the sheet end and the next record's start.
							int lastRow = fillInData(enEnum.nextElement(), pSheet, pSheetIndex, i, i+iLoopRecordRowCount-1, iMinCellInLoopRecord , iMaxCellInLoopRecord, pMaxRow, pMaxCell, pUpdateRowHeight);

							int rowCountCorrection = lastRow - reservedLastRow;

							pLastRow = pLastRow + rowCountCorrection;
							pMaxRow = pMaxRow + rowCountCorrection;

							i = lastRow + 1;

							iRecord++;
						}
					}

					// Index entsprechend aktualisieren
					i--;
					// The outer column scan skips past the loop's columns on the current row.
					j = iMaxCellInLoopRecord;
				}
				else
				{
					// The first plain tag filled on each sheet becomes the active cell when auto
					// focus is on.
					if (!hmpCellSelection.containsKey(pSheetIndex))
					{
						//First Entry wins.
						hmpCellSelection.put(pSheetIndex, new int[] {cell.getRowIndex(), cell.getColumnIndex() });
					}

					// normalen Wert in Zelle setzen
					setValue(cell, cell.getStringCellValue(), pData);
				}
			}
		}
		return pLastRow;
	}

	/**
	 * Setzt den Wert in die Zelle, und evtl. ein RichTextStyle
	 *
	 * @param pCell Zelle
	 * @param pFullKey Der Key, wie er im Sheet steht (in der Regel [NodeName].[DataItemName] oder zusammengesetzte Keys mit Präfix
	 * @param pData die Daten.
	 */
	private void setValue(Cell pCell, String pFullKey, INode pData)
	{
		ArrayUtil<String> auKeys = StringUtil.separate(pFullKey, "[", "]", true);
		ArrayUtil<Object[]> auFontMappings = getRichTextFonts(pCell);

		if (auKeys.size() > 1)
		{
			// zusammengesetzter Key
			ArrayUtil<int[]> auChecks = new ArrayUtil<int[]>();

			String sTemplate = pFullKey;
			String sKey;
			String sKeyName;
			String sNewValue;

			Object oValue;

			boolean bNull = false;

			for (int i = 0, cnt = auKeys.size(); i < cnt && !bNull; i++)
			{
				sKey = auKeys.get(i);
				sKeyName = sKey.substring(1, sKey.length()-1);
				sNewValue = null;
				oValue = pData.get(sKeyName);

				if (oValue == null)
				{
					// Once a null value is highlighted, the loop stops and the cell keeps its
					// original template text.
					if (!bNull && isHighlightNull())
					{
						setBackground(pCell, COL_NOVALUE);
						bNull = true;
					}
				}
				else
				{
					if (oValue instanceof CheckBox)
					{
						if (((CheckBox)oValue).hasValue())
						{
							if (((CheckBox)oValue).isSelected())
							{
								sNewValue = XlsWorker.CHECKBOX_CHECKED;
							}
							else
							{
								sNewValue = XlsWorker.CHECKBOX_UNCHECKED;
							}

							// The recorded position is the key's offset in the template at that
							// moment. Keys replaced later before it can shift the glyph, so the
							// Wingdings range may miss it.
							auChecks.add(new int[] { sTemplate.indexOf(sKey), sNewValue.length()});
						}
						else
						{
							Object oSelection = ((CheckBox)oValue).getSelection();
							if (oSelection != null)
							{
								sNewValue = oSelection.toString();
							}

							if (!bNull && sNewValue == null && isHighlightNull())
							{
								setBackground(pCell, COL_NOVALUE);
								bNull = true;
							}
						}
					}
					else if (oValue instanceof String)
					{
						sNewValue = (String)oValue;
					}
					else if (oValue instanceof Number)
					{
						// Numbers are inserted as text here, because the cell holds a composite
						// string.
						sNewValue = "" + ((Number)oValue).toString();
					}
					else if (oValue instanceof Date)
					{
						sNewValue = ((SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, LocaleUtil.getDefault())).format((Date)oValue);
					}
					else
					{
						sNewValue = StringUtil.toString(oValue);
					}

					if (sNewValue != null)
					{
						sTemplate = updateTemplate(sTemplate, sKey, sNewValue, auFontMappings);
					}
				}
			}

			if (!bNull)
			{
				// neuen Wert setzen
				RichTextString rtsValue = wbTemplate.getCreationHelper().createRichTextString(sTemplate);

				applyFont(rtsValue, auFontMappings);

				for (int[] iaPos : auChecks)
				{
					if (ftWingdings == null)
					{
						ftWingdings = wbTemplate.createFont();
						ftWingdings.setFontName("Wingdings");
						ftWingdings.setFontHeightInPoints((short)11);
					}

					rtsValue.applyFont(iaPos[0], iaPos[0]+iaPos[1], ftWingdings);
				}

				pCell.setCellValue(rtsValue);
			}
		}
		else
		{
			String sKey = auKeys.get(0);

			Object oValue = pData.get(sKey.substring(1, sKey.length()-1));
			String sTemplate = pFullKey;

			if (oValue == null)
			{
				checkHighlightNoValueCell(pCell);
			}
			else
			{
				// A cell that contains only the tag (surrounding whitespace allowed) can change
				// its whole cell font. Otherwise only the substituted character range gets the
				// Wingdings font.
				boolean bPlainContent = sTemplate.trim().equals(sKey);

				if (oValue instanceof CheckBox)
				{
					CellStyle csOrig = pCell.getCellStyle();

					if (bPlainContent)
					{
						// forced font change
						Font ftOrig = wbTemplate.getFontAt(csOrig.getFontIndex());
						// An existing font matching the original in everything except the name is
						// reused, so fonts do not pile up in the workbook.
						Font ftNew = wbTemplate.findFont(ftOrig.getBoldweight(), ftOrig.getColor(), ftOrig.getFontHeight(),
								"Wingdings", ftOrig.getItalic(), ftOrig.getStrikeout(), ftOrig.getTypeOffset(),	ftOrig.getUnderline());

						if (ftNew == null)
						{
							ftNew = wbTemplate.createFont();
							ftNew.setBoldweight(ftOrig.getBoldweight());
							ftNew.setColor(ftOrig.getColor());
							ftNew.setFontHeight(ftOrig.getFontHeight());
							ftNew.setFontName("Wingdings");
							ftNew.setItalic(ftOrig.getItalic());
							ftNew.setStrikeout(ftOrig.getStrikeout());
							ftNew.setTypeOffset(ftOrig.getTypeOffset());
							ftNew.setUnderline(ftOrig.getUnderline());
						}

						if (((CheckBox)oValue).hasValue())
						{
							pCell.setCellStyle(getStyle(pCell.getCellStyle(), ftNew));

							if (((CheckBox)oValue).isSelected())
							{
								pCell.setCellValue(XlsWorker.CHECKBOX_CHECKED);
							}
							else
							{
								pCell.setCellValue(XlsWorker.CHECKBOX_UNCHECKED);
							}
						}
						else
						{
							Object oCbxValue = ((CheckBox)oValue).getSelection();
							if (oCbxValue != null)
							{
								pCell.setCellValue(oCbxValue.toString());
							}
							else
							{
								checkHighlightNoValueCell(pCell);
							}
						}
					}
					else
					{
						String sNewValue = null;
						boolean bNull = false;

						if (((CheckBox)oValue).hasValue())
						{
							if (((CheckBox)oValue).isSelected())
							{
								sNewValue = XlsWorker.CHECKBOX_CHECKED;
							}
							else
							{
								sNewValue = XlsWorker.CHECKBOX_UNCHECKED;
							}
						}
						else
						{
							Object oCbxValue = ((CheckBox)oValue).getSelection();
							if (oCbxValue != null)
							{
								sNewValue = oCbxValue.toString();
							}
							else
							{
								checkHighlightNoValueCell(pCell);
								bNull = true;
							}
						}

						if (!bNull)
						{
							int iPos = sTemplate.indexOf(sKey);
							sTemplate = updateTemplate(sTemplate, sKey, sNewValue, auFontMappings);

							RichTextString rtsValue = wbTemplate.getCreationHelper().createRichTextString(sTemplate);
							applyFont(rtsValue, auFontMappings);

							if (ftWingdings == null)
							{
								ftWingdings = wbTemplate.createFont();
								ftWingdings.setFontName("Wingdings");
								ftWingdings.setFontHeightInPoints((short)11);
							}

							rtsValue.applyFont(iPos, iPos + sNewValue.length(), ftWingdings);
							pCell.setCellValue(rtsValue);
						}
					}
				}
				else if (oValue instanceof ListOfValues)
				{
					Sheet sheet = pCell.getSheet();
					DataValidationHelper helper = sheet.getDataValidationHelper();

					String sCellValue = ((ListOfValues)oValue).getValue();
					String sAllowedValues = ((ListOfValues)oValue).getAllowedValues();

					DataValidationConstraint dvh = null;

					// A leading "=" marks a formula for the list range; a parse failure is only
					// logged, and in that case no validation and no value are set.
					if (sAllowedValues.startsWith("="))
					{
						try
						{
							dvh = helper.createFormulaListConstraint(sAllowedValues.substring(1));
						}
						catch (Exception e)
						{
							debug(e);
						}
					}
					else
					{
						OrderedHashtable<String, String> ohtValues = ListOfValues.getKeyValueMapping(sAllowedValues, false);

						if (sCellValue != null)
						{
							String sMapped = ohtValues.get(sCellValue);
							if (sMapped != null)
							{
								sCellValue = sMapped;
							}
						}

						List<String> liValues = new ArrayUtil<String>();

						for (Enumeration<String> enKeys = ohtValues.keys(); enKeys.hasMoreElements(); )
						{
							// reverse!
							liValues.add(ohtValues.get(enKeys.nextElement()));
						}

						dvh = helper.createExplicitListConstraint(liValues.toArray(new String[liValues.size()]));
					}

					if (dvh != null)
					{
						DataValidation dv = helper.createValidation(dvh,
								new CellRangeAddressList(pCell.getRowIndex(), pCell.getRowIndex(), pCell.getColumnIndex(), pCell.getColumnIndex()));
						sheet.addValidationData(dv);

						if (((Element)oValue).hasValue() || (sCellValue != null))
						{
							pCell.setCellValue(prepareValue(sCellValue));
						}

						if (sCellValue == null)
						{
							checkHighlightNoValueCell(pCell);
						}
					}
				}
				else if (oValue instanceof Number)
				{
					try
					{
						// The value is cleared first so that switching the type to numeric cannot
						// fail on leftover string content; any failure is ignored.
						pCell.setCellValue((String)null);
					}
					catch (Exception ee)
					{
						;
					}

					pCell.setCellType(Cell.CELL_TYPE_NUMERIC);
					pCell.setCellValue(((Number)oValue).doubleValue());
				}
				else if (oValue instanceof Hyperlink)
				{
					Hyperlink link = (Hyperlink)oValue;

					org.apache.poi.ss.usermodel.Hyperlink hlUrl = wbTemplate.getCreationHelper().createHyperlink(org.apache.poi.ss.usermodel.Hyperlink.LINK_URL);

					hlUrl.setAddress(link.getURL());
		            hlUrl.setLabel(link.getText());

		            pCell.setHyperlink(hlUrl);
					if (!link.isPlain())
					{
						pCell.setCellStyle(csHyperLink);
					}

					try
					{
						pCell.setCellValue(link.getText());
					}
					catch (Exception ee)
					{
						;
					}
				}
				else if (oValue instanceof Date)
				{
					try
					{
						pCell.setCellValue((String)null);
					}
					catch (Exception ee)
					{
						;
					}

					pCell.setCellType(Cell.CELL_TYPE_NUMERIC);
					pCell.setCellValue((Date)oValue);
				}
				else
				{
					try
					{
						pCell.setCellValue((String)null);
					}
					catch (Exception ee)
					{
						;
					}

					String sValue;

					if (oValue instanceof String)
					{
						sValue = (String)oValue;
					}
					else
					{
						sValue = StringUtil.toString(oValue);
					}

					// An empty string leaves the template text in the cell unchanged.
					if (!"".equals(oValue))
					{
						pCell.setCellType(Cell.CELL_TYPE_STRING);

						if (bPlainContent)
						{
							pCell.setCellValue(prepareValue(sTemplate.replace(sKey, sValue)));
						}
						else
						{
							sTemplate = updateTemplate(sTemplate, sKey, sValue, auFontMappings);
							RichTextString rtsValue = wbTemplate.getCreationHelper().createRichTextString(prepareValue(sTemplate));

							applyFont(rtsValue, auFontMappings);
							pCell.setCellValue(rtsValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Ermittelt die Schriftarten für ein RichText-Werte.
	 *
	 * @param pCell die Zelle, deren Richtextfonts bestimmt werden sollen.
	 * @return Fontmappings
	 */
	private ArrayUtil<Object[]> getRichTextFonts(Cell pCell)
	{
		ArrayUtil<Object[]> auFontMappings = new ArrayUtil<Object[]>();
		RichTextString rtsOldValue = pCell.getRichStringCellValue();

		// Only HSSF rich text yields font runs; for XSSF the list stays empty and the plain-string
		// path is used.
		if (rtsOldValue instanceof HSSFRichTextString)
		{
			HSSFRichTextString hrtsOldValue = (HSSFRichTextString)rtsOldValue;

			int formats = hrtsOldValue.numFormattingRuns();
			int pos;
			int end = rtsOldValue.length();

			// Runs are walked backwards so that each run's length is measured up to the start of
			// the following run; the last run extends to the end of the string.
			for (int j = formats - 1; j >= 0; j--)
			{
				pos = hrtsOldValue.getIndexOfFormattingRun(j);

				auFontMappings.add(0, new Object[] {wbTemplate.getFontAt(hrtsOldValue.getFontOfFormattingRun(j)), new int[] { pos, end - pos}});
				end = pos;
			}
		}

		return auFontMappings;
	}

	/**
	 * Wendet die Schriftarten an.
	 *
	 * @param pText Text
	 * @param pMappings Schriftarten-Mappings
	 */
	private void applyFont(RichTextString pText, ArrayUtil<Object[]> pMappings)
	{
		if (pMappings.isEmpty())
		{
			return;
		}

		for (Object[] mapping : pMappings)
		{
			int[] bounds = (int[])mapping[1];
			pText.applyFont(bounds[0], bounds[0]+bounds[1], (Font)mapping[0]);
		}
	}

	/**
	 * Setzt das Template, und korrigiert die SchriftMappings
	 * @param pTemplate aktuelles Template
	 * @param pKey zu ersetzender Key
	 * @param pNewValue neuer Wert
	 * @param pMappings Schriftmappings
	 * @return neues Template
	 */
	private String updateTemplate(String pTemplate, String pKey, String pNewValue, ArrayUtil<Object[]> pMappings)
	{
		// Only the first occurrence is used to correct positions, but replace substitutes every
		// occurrence, so a key that appears twice shifts the runs by a single difference.
		int iKeyStart = pTemplate.indexOf(pKey);
		int iKeyLength = pKey.length();

		int iOldLength = pTemplate.length();
		String sTemplate = pTemplate.replace(pKey, pNewValue);

		if (pMappings.isEmpty())
		{
			return sTemplate;
		}

		int iNewLength = sTemplate.length();
		int iDiff = iNewLength-iOldLength;

		for (Object[] mapping : pMappings)
		{
			int[] bounds = (int[])mapping[1];

			// A run that fully contains the key grows or shrinks by the length change; runs that
			// start after the key are moved by it.
			if (iKeyStart >= bounds[0] && iKeyStart+iKeyLength <= bounds[0]+bounds[1])
			{
				bounds[1] += iDiff;
			}

			if (iKeyStart < bounds[0])
			{
				bounds[0] += iDiff;
			}
		}

		return sTemplate;
	}

	/**
	 * Handelt den 'Kein Wert' Fall.
	 *
	 * @param pCell Zelle
	 */
	private void checkHighlightNoValueCell(Cell pCell)
	{
		// NO VALUE
		if (isHighlightNull())
		{
			CellStyle style = getStyle(pCell.getCellStyle(), COL_NOVALUE);

			pCell.setCellStyle(style);
		}
	}

	/**
	 * Setzt die Hintergrundfarbe eines CellStyles.
	 *
	 * @param pStyle CellStyle
	 * @param pColor Color
	 */
	private void setForeground(CellStyle pStyle, Color pColor)
	{
		if (pStyle instanceof XSSFCellStyle)
		{
			((XSSFCellStyle)pStyle).setFillForegroundColor(new XSSFColor(pColor));
		}
		else
		{
			pStyle.setFillForegroundColor(getColor(pColor));
		}

		pStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	}

	/**
	 * Setzt eine neue Hintergrundfarbe.
	 *
	 * @param pCell Zelle
	 * @param pColor neue Farbe
	 */
	private void setBackground(Cell pCell, Color pColor)
	{
		CellStyle style = getStyle(pCell.getCellStyle(), pColor);
		pCell.setCellStyle(style);
	}

	/**
	 * The used color object was a java.awt.Color to differ special colors (missing) from regulary colors like red.
	 */
	private short getColor(Color col)
	{
		// The special marker colors are compared by identity, so only these exact constants map to
		// fixed palette entries.
		if (col == COL_NOVALUE)
		{
			return IndexedColors.YELLOW.index;
		}
		else if (col == COL_UNDEFINEDLOOP)
		{
			return IndexedColors.TURQUOISE.index;
		}
		else if (col == COL_MISSING)
		{
			return IndexedColors.RED.index;
		}

		if (wbTemplate instanceof HSSFWorkbook)
		{
			if (col == null)
			{
				return -1;
			}

			if (palUserColors == null)
			{
				palUserColors = ((HSSFWorkbook)wbTemplate).getCustomPalette();
			}

			if (palUserColors != null)
			{
				HSSFColor colXls = palUserColors.findColor((byte)col.getRed(), (byte)col.getGreen(), (byte)col.getBlue());

				if (colXls != null)
				{
					short shColor = colXls.getIndex();
					if (shColor >= 0)
					{
						if (liUserColors == null)
						{
							liUserColors = new ArrayUtil<Short>();
						}

						// Slots already in use are recorded so that registerColor will not
						// overwrite them.
						liUserColors.add(new Short(shColor));

						return shColor;
					}
				}
			}

			// When no palette entry matches, the color is written into a free custom slot.
			return registerColor(col);
		}
		else
		{
			// XSSF styles take the color directly in setForeground, so this index is reached only
			// for non-HSSF styles that are not XSSFCellStyle.
			return IndexedColors.RED.index;
		}
	} //getColor

	/**
	 * Registriert eine neue Farbe in Excel.
	 *
	 * @param pColor zu registrierende Farbe
	 */
	private short registerColor(Color pColor)
	{
		// Custom palette indices 8..63 are tried, skipping white, black and slots already used; if
		// all are taken, black is returned.
		for (short i = 8; i < 64; i++)
		{
			if (i != IndexedColors.WHITE.index &&
					i != IndexedColors.BLACK.index &&
					liUserColors.indexOf(new Short(i)) < 0)
			{
				liUserColors.add(new Short(i));
				palUserColors.setColorAtIndex(i, (byte)pColor.getRed(), (byte)pColor.getGreen(), (byte)pColor.getBlue());

				return i;
			}
		}

		return IndexedColors.BLACK.index;
	}

	/**
	 * Überträgt den Wert aus Zelle 1 in Zelle 2.
	 *
	 * @param pOld Quellzelle
	 * @param pNew Zielzelle
	 * @param pTag Der zu entfernende Tag.
	 */
	private void copyValue(Cell pOld, Cell pNew, String pTag)
	{
		String sValue;

		switch (pOld.getCellType())
		{
			case Cell.CELL_TYPE_NUMERIC :
				if (DateUtil.isCellDateFormatted(pOld))
				{
					pNew.setCellValue(pOld.getDateCellValue());
				}
				else
				{
					pNew.setCellValue(pOld.getNumericCellValue());
				}
				break;

			case Cell.CELL_TYPE_STRING : // this is the one important case - to replace the tags by the real values
				ArrayUtil<Object[]> auFontMappings = getRichTextFonts(pOld);
				RichTextString rtsValue;

				sValue = pOld.getStringCellValue();
				sValue = updateTemplate(sValue, pTag, "", auFontMappings);

				if (auFontMappings.size() > 0)
				{
					rtsValue = wbTemplate.getCreationHelper().createRichTextString(sValue);
					applyFont(rtsValue, auFontMappings);
					pNew.setCellValue(rtsValue);
				}
				else
				{
					// A tag that appears more than once is removed completely here, while the
					// font-run path above adjusts positions only for the first occurrence.
					sValue = sValue.replace(pTag, "");
					pNew.setCellValue(sValue);
				}
				break;

			case Cell.CELL_TYPE_FORMULA :
			{
				pNew.setCellFormula(pOld.getCellFormula());
				break;
			}

			case Cell.CELL_TYPE_BOOLEAN :
				pNew.setCellValue(pOld.getBooleanCellValue());
				break;

			case Cell.CELL_TYPE_ERROR :
				pNew.setCellErrorValue(pOld.getErrorCellValue());
				break;
		}

		Comment comment = pOld.getCellComment();
		if (comment != null)
		{
			pNew.setCellComment(comment);
		}

		org.apache.poi.ss.usermodel.Hyperlink link = pOld.getHyperlink();
		if (link != null)
		{
			pNew.setHyperlink(link);
		}
	} // copyValue


	/**
	 * Ermittle die jeweiligen merged Fields
	 *
	 * @param pRegions Regions, die gemerged werden sollen.
	 * @param pSheet aktuelles Sheet
	 * @param pFirstRow Anfangszeile
	 * @param pLastRow Endzeile
	 */
	private void findMergedRegions(List<CellRangeAddress> pRegions, Sheet pSheet, int pFirstRow, int pLastRow)
	{
		CellRangeAddress cradr;

		int c = pSheet.getNumMergedRegions();

		for (int i=0;i<c;i++)
		{
			cradr = pSheet.getMergedRegion(i);
			if (cradr != null)
			{
				// Every region that touches the row range is taken, including regions that reach
				// outside it.
				if (cradr.getLastRow() >= pFirstRow && cradr.getFirstRow() <= pLastRow)
				{
					pRegions.add(cradr);
				}
			}
		}
	}   // findMergedRegions

	/**
	 * Adapt formulas
	 *
	 * @param pOrig originaler Zell
	 * @param pNew neue Zelle
	 * @param pOldFrom alte Grenze oben
	 * @param pOldTo alte Grenze unten
	 * @param pNewFrom neue Grenze oben
	 * @param pNewTo neue Grenze unten
	 */
	private void updateFormulaReferences(Cell pOrig, Cell pNew, int pOldFrom, int pOldTo, int pNewFrom, int pNewTo)
	{
		if (pOrig.getCellType() == Cell.CELL_TYPE_FORMULA)
		{
			FormulaRenderingWorkbook workbook = null;

			if (wbTemplate instanceof HSSFWorkbook)
			{
				workbook = HSSFEvaluationWorkbook.create((HSSFWorkbook)wbTemplate);
			}
			else if (wbTemplate instanceof XSSFWorkbook)
			{
				workbook = XSSFEvaluationWorkbook.create((XSSFWorkbook)wbTemplate);
			}

			if (workbook != null)
			{
				Ptg[] ptgs = null;
				try
				{
					// als Zellformel parsen
					ptgs = FormulaParser.parse(pOrig.getCellFormula(), (FormulaParsingWorkbook)workbook, FormulaType.CELL, wbTemplate.getSheetIndex(pOrig.getRow().getSheet()));
				}
				catch (Exception e)
				{
					debug(e);
					// als Array-Formel parsen
					ptgs = FormulaParser.parse(pOrig.getCellFormula(), (FormulaParsingWorkbook)workbook, FormulaType.ARRAY, wbTemplate.getSheetIndex(pOrig.getRow().getSheet()));
				}

				if (ptgs != null)
				{
					for (Ptg ptg : ptgs)
					{
						if (ptg instanceof RefPtgBase)
						{
							RefPtgBase refptg = (RefPtgBase)ptg;

							if (refptg.getRow() >= pOldFrom && refptg.getRow() <= pOldTo)
							{
								try
								{
									// The formula is rendered again after each changed token, so
									// the final formula holds every shifted reference.
									refptg.setRow(pNewFrom + refptg.getRow() - pOldFrom);

									if (workbook instanceof HSSFEvaluationWorkbook)
									{
										pNew.setCellFormula(FormulaRenderer.toFormulaString((HSSFEvaluationWorkbook)workbook, ptgs));
									}
									else if (workbook instanceof XSSFEvaluationWorkbook)
									{
										pNew.setCellFormula(FormulaRenderer.toFormulaString((XSSFEvaluationWorkbook)workbook, ptgs));
									}
								}
								catch (Exception e)
								{
									error(e);
								}
							}
						}
						else if (ptg instanceof AreaPtgBase)
						{
							AreaPtgBase arptg = (AreaPtgBase)ptg;

							// An area is moved only when it lies completely within the source
							// record.
							if (arptg.getFirstRow() >= pOldFrom && arptg.getLastRow() <= pOldTo)
							{
								try
								{
									arptg.setFirstRow(pNewFrom + arptg.getFirstRow() - pOldFrom);
									arptg.setLastRow(pNewTo + arptg.getLastRow() - pOldTo);

									if (workbook instanceof HSSFEvaluationWorkbook)
									{
										pNew.setCellFormula(FormulaRenderer.toFormulaString((HSSFEvaluationWorkbook)workbook, ptgs));
									}
									else if (workbook instanceof XSSFEvaluationWorkbook)
									{
										pNew.setCellFormula(FormulaRenderer.toFormulaString((XSSFEvaluationWorkbook)workbook, ptgs));
									}
								}
								catch (Exception e)
								{
									error(e);
								}
							}
						}
					}
				}
			}
		}
	}   // updateFormulaReferences

	/**
	 * Diese Methode schneidet Zeichen in der Zelle ab, sollte der Wert mehr als die maximale Anzahl von Zeichen enthalten.
	 * Kann die Ursache von fehlerhaften Daten sein.
	 *
	 * @param pValue
	 * @return String
	 */
	private String prepareValue(String pValue)
	{
		// 0x7fff (32767) is the maximum text length of a cell; trimming happens first and the text
		// is truncated only if it is still too long.
		if (pValue != null && pValue.length() > 0x7fff)
		{
			String sValue = pValue.trim();

			if (sValue.length() > 0x7fff)
			{
				sValue = sValue.substring(0, 0x7fff);
			}

			return sValue;
		}

		return pValue;
	}   // prepareValue

	/**
	 * Methode zum Cachen von Zellstyles. Es können keine gleichen Zellstyles über den Cache erzeugt werden.
	 *
	 * @param pCellStyle aktuelles CellStyle
	 * @param pObjectType zusätzliche Kennzeichnung für den ObjectType
	 * @return Hashcode, der alle relevanten Merkmale für einen CellStyle enthält
	 */
	private String getStyleHash(CellStyle pCellStyle, String pObjectType)
	{
		//Die eigentlichen Daten (primitive Typen) und deren Referenzobjekte holen und daraus einen Key basteln
		StringBuilder sbHash = new StringBuilder();
		// The prefix "C" or "F" keeps color-derived and font-derived styles apart in the shared
		// cache, even when the source styles hash the same.
		sbHash.append(pObjectType);

		Method[] methods = CellStyle.class.getDeclaredMethods();
		//Alle primitiven Methoden durchlaufen und die Daten in einen HashCode packen
		for (int i = 0; i < methods.length; i++)
		{
			// The key is built from every primitive, parameterless getter on CellStyle except
			// getIndex, so two styles with the same settings share a key even when they have
			// different workbook indices.
			if (methods[i].getReturnType().isPrimitive() && methods[i].getParameterTypes().length == 0 && !"getIndex".equals(methods[i].getName()))
			{
				try
				{
					Object obj = methods[i].invoke(pCellStyle);
					if (obj != null)
					{
						sbHash.append(obj.toString());
					}
					else
					{
						sbHash.append("0");
					}
				}
				catch (Exception e)
				{
					//Diese Methode kann man ignorieren
				}
			}
		}

		return sbHash.toString();
	}

	/**
	 * This method caches the styles.
	 *
	 * @param pCellStyle aktuelles CellStyle
	 * @param pColor aktuelle Farbe
	 * @return CellStyle
	 */
	private CellStyle getStyle(CellStyle pCellStyle, Color pColor)
	{
		String sHash = getStyleHash(pCellStyle, "C");

		/** check if style is cached. */
		Object[] objCache = htStyleCache.get(sHash);

		// The cache key ignores the color, so a hit is only reused when the stored color matches;
		// otherwise a new style is created and replaces the cached entry for that key.
		if (objCache != null && objCache[1].equals(pColor))
		{
			return (CellStyle)objCache[0];
		}

		//not found create new style
		CellStyle style = wbTemplate.createCellStyle();
		style.cloneStyleFrom(pCellStyle);
		setForeground(style, pColor);
		htStyleCache.put(sHash, new Object[] { style, pColor });

		return style;
	}

	/**
	 * This method caches the styles.
	 *
	 * @param pCellStyle aktuelles CellStyle
	 * @param pFont aktuelle Schriftart
	 * @return CellStyle
	 */
	private CellStyle getStyle(CellStyle pCellStyle, Font pFont)
	{
		String sHash = getStyleHash(pCellStyle, "F");

		Object[] objCache = htStyleCache.get(sHash);

		if (objCache != null && objCache[1].equals(pFont))
		{
			return (CellStyle)objCache[0];
		}

		//not found create new style
		CellStyle style = wbTemplate.createCellStyle();
		style.cloneStyleFrom(pCellStyle);
		style.setFont(pFont);
		htStyleCache.put(sHash, new Object[] { style, pFont });

		return style;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutomaticCellFocus(boolean pAutoFocus)
	{
		bAutoCellFocus = pAutoFocus;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAutomaticCellFocus()
	{
		return bAutoCellFocus;
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveDocument(File pFile) throws Exception
	{
		// The stream is closed even if writing fails.
		FileOutputStream fos = new FileOutputStream(pFile);

		try
		{
			saveDocument(fos);
		}
		finally
		{
			fos.close();
		}
	}

}    // XlsWorker
