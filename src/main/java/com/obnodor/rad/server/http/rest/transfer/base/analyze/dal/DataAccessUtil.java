package com.obnodor.rad.server.http.rest.transfer.base.analyze.dal;

import com.obnodor.mobile.api.IMobileTableControl;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.ColumnDescription;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.Filter;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.FilterCondition;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.LengthBasedColumnDescription;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.NumericColumnDescription;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.ReadOnlyFormat;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.RecordFormat;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.SortDefinition;
import com.obnodor.rad.server.http.rest.bean.request.api.StartupRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.FetchRequest;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.DataProviderChangedResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.FetchResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.MetaDataResponse;
import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebImage;
import com.obnodor.rad.ui.web.impl.control.WebCellFormat;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import jvx.rad.genui.UIResource;
import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.TreePath;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.ContainsIgnoreCase;
import jvx.rad.model.condition.EndsWithIgnoreCase;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Greater;
import jvx.rad.model.condition.GreaterEquals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Less;
import jvx.rad.model.condition.LessEquals;
import jvx.rad.model.condition.Like;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.condition.LikeReverse;
import jvx.rad.model.condition.LikeReverseIgnoreCase;
import jvx.rad.model.condition.Not;
import jvx.rad.model.condition.OperatorCondition;
import jvx.rad.model.condition.Or;
import jvx.rad.model.condition.StartsWithIgnoreCase;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.IReadOnlyChecker;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IResource;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.ICellFormatable;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.control.ITable;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.TranslationMap;

/**
 * Utility class for DAL requests. This class provides functions to handle various kinds of DAL
 * request in a central place.
 */
public final class DataAccessUtil
{

	/**
	 * This class represents formatting related information required to perform cell formatting on a
	 * databook.
	 */
	private static final class CellFormatInfo
	{

		/**
		 * The fixed component identifier of formatted component.
		 */
		String componentId;

		/**
		 * The columns onto this format is applied. If <code>null</code>, the format will be applied
		 * on all columns.
		 */
		String[] visibleColumns;

		/**
		 * An index instruction that describes how to map available columns onto the visible ones.
		 */
		int[] availableColumns;

		/**
		 * The formatter that is used to perform the format operations.
		 */
		ICellFormatter formatter;

		/**
		 * Creates a new instance of <code>CellFormatInfo</code> using the given parameters.
		 * 
		 * @param pComponentId the fixed component identifier
		 * @param pFormatter the formatter
		 * @param pVisibleColumns the visible columns
		 */
		private CellFormatInfo(String pComponentId, ICellFormatter pFormatter,
				String[] pVisibleColumns)
		{
			componentId = pComponentId;
			formatter = pFormatter;
			visibleColumns = pVisibleColumns;
		}

		/**
		 * Builds an index instruction describing how to map the given available columns onto the
		 * visible ones.
		 * 
		 * @param pAvailableColumns the available columns that are subject to mapping
		 */
		private void setup(String[] pAvailableColumns)
		{
			// With visible columns given, this builds one entry per available column holding its
			// position in visibleColumns. Example: visible {"B","A"} and available {"A","B"} gives
			// {1,0}. With null, no mapping is used and indexes pass through unchanged.
			if (visibleColumns != null)
			{
				availableColumns = new int[pAvailableColumns.length];
				for (int i = 0; i < pAvailableColumns.length; i++) {
					availableColumns[i] = ArrayUtil.indexOf(visibleColumns, pAvailableColumns[i]);
				} // for
			}// if
			else
			{
				availableColumns = null;
			} // else
		}

		/**
		 * Maps the given column number using the setup instructions of this format.
		 * 
		 * @param pIndex the column number to map
		 * @return the mapped column number
		 */
		private int getColumnNumber(int pIndex)
		{
			if (availableColumns == null)
			{
				return pIndex;
			} // if

			// An index past the mapped range has no visible column and yields -1.
			if (pIndex < availableColumns.length)
			{
				return availableColumns[pIndex];
			} // if
			return -1;
		}
	}

	/**
	 * Constructs a new instance of DataAccessUtil. This is a utility class and thus the constructor
	 * is private.
	 */
	private DataAccessUtil()
	{
	}

	/**
	 * Creates a fetch response for given data provider and name. This is a shortcut function for
	 * {@link #createFetchResponse(MobileLauncher, IDataRow, ICellFormatable, String[], Filter, int, int)}.
	 * 
	 * @param pLauncher the application
	 * @param pDataProvider the name of the data provider
	 * @param pFormat the formatter that is applied to the complete row, may be <code>null</code>
	 * @param pColumnNames the column names for which the data is returned
	 * @param pFilter the master filter, may be <code>null</code> in case of the root databook
	 * @param pFrom from row index, inclusive
	 * @param pCount count of rows to return
	 * @return the list of fetch responses with the first element for the given data provider,
	 *         additional elements describe the detail properties
	 * @throws ModelException if the data provider does not exist
	 */
	public static List<FetchResponse> createFetchResponse(MobileLauncher pLauncher, String pDataProvider, ICellFormatable pFormat, String[] pColumnNames, Filter pFilter, int pFrom, int pCount) throws ModelException
	{
		return createFetchResponse(pLauncher, getDataRowByName(pLauncher, pDataProvider), pFormat, pColumnNames, pFilter, pFrom, pCount);
	}	
	
	/**
	 * Creates a fetch response for given data provider.
	 * 
	 * @param pLauncher the application
	 * @param pRow the data provider
	 * @param pFormat the formatter that is applied to the complete row, may be <code>null</code>
	 * @param pColumnNames the column names for which the data is returned
	 * @param pFilter the master filter, may be <code>null</code> in case of the root databook
	 * @param pFrom from row index, inclusive
	 * @param pCount count of rows to return
	 * @return the list of fetch responses with the first element for the given data provider,
	 *         additional elements describe the detail properties
	 * @throws ModelException if a model error occurs
	 */
	public static List<FetchResponse> createFetchResponse(MobileLauncher pLauncher, IDataRow pRow, ICellFormatable pFormat, String[] pColumnNames, Filter pFilter, int pFrom, int pCount) throws ModelException
	{
		List<FetchResponse> liResponse = new ArrayUtil<FetchResponse>();
		
		createFetchResponse(liResponse, pLauncher, pRow, pFormat, pColumnNames, pFilter, pFrom, pCount);
				
		// A DataRow may hold related rows under the IDataRow[] class name. Each related row gets
		// its own response, appended after the main one and read from row 0.
		if (pRow instanceof DataRow)
		{
			String sDataProvider = pLauncher.getDataRowName(pRow);
			DataRow drow = (DataRow)pRow;
			int iMaxRecords;
			
			@SuppressWarnings("unchecked")
			List<IDataRow> rows = (List<IDataRow>)drow.getObject(IDataRow[].class.getName());
			
			if (rows != null)
			{
				// A non-zero count is reused for the related rows. With 0, Util.getRowCount
				// decides how many rows they get.
				if (pCount != 0)
				{
					iMaxRecords = pCount;
				}
				else
				{
					iMaxRecords = Util.getRowCount(pLauncher, pRow, pCount);
				}
				
				int cnt = rows.size();
				IDataRow rowRef;
				
				for (int i = 0; i < cnt; i++)
				{
					rowRef = rows.get(i);
					// The main provider is skipped so that it does not get a second response.
					if (!sDataProvider.equals(pLauncher.getDataRowName(rowRef)))
					{
						createFetchResponse(liResponse, pLauncher, rowRef, null, null, null, 0, iMaxRecords);
					}
				}
			}
		}
		
		return liResponse;
	}		
	
	/**
	 * Creates a fetch response for given data provider.
	 * 
	 * @param pResponse a list of fetch responses. For each data provider a {@link FetchResponse} is
	 *            added into this list
	 * @param pLauncher the application
	 * @param pRow the data provider
	 * @param pFormat the formatter that is applied to the complete row, may be <code>null</code>
	 * @param pColumnNames the column names for which the data is returned
	 * @param pFilter the master filter, may be <code>null</code> in case of the root databook
	 * @param pFrom from row index, inclusive
	 * @param pCount count of rows to return
	 * @throws ModelException
	 */
	private static void createFetchResponse(List<FetchResponse> pResponse, MobileLauncher pLauncher, IDataRow pRow, ICellFormatable pFormat, String[] pColumnNames, Filter pFilter, int pFrom, int pCount) throws ModelException
	{
		if (pRow == null)
		{
			throw new ModelException("DataRow was not found: null!");
		}		

		// A row without a name under the launcher produces no response at all, so the result list
		// can be shorter than expected.
		String dataProvider = pLauncher.getDataRowName(pRow);
		
		if (dataProvider == null)
		{
			return;
		}
		
		// A null column list means all columns of the row definition. dataTypes is kept
		// index-aligned with columns.
		String[] columns = pColumnNames;
		IRowDefinition rowdef = pRow.getRowDefinition();
		if (columns == null)
		{
			columns = rowdef.getColumnNames();
		} // if
		
		IDataType[] dataTypes = new IDataType[columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			dataTypes[i] = rowdef.getColumnDefinition(columns[i]).getDataType();
		} // for
		
		FetchResponse resData = new FetchResponse();
		resData.setDataProvider(dataProvider);
		resData.setColumnNames(columns);
		
		// Only the first fetch response per DataRow asks the client to clear its data. See
		// markClear.
		markClear(resData, pRow);

		List<Object[]> liRecords = new ArrayUtil<Object[]>();
		if (pRow instanceof IDataBook)
		{
			IDataBook book = (IDataBook)pRow;
			// Controls are detached while rows are read and re-attached in the finally block
			// below, even when a read throws, so the paging and row access in this method do not
			// reach the attached controls.
			IControl[] controls = book.getControls();
			for (IControl control : controls)
			{
				book.removeControl(control);
			} // for
			
			try
			{
			    IDataPage pageCurrent = getCurrentDataPage(book, pFilter);
			    
	            int iFrom = pFrom;
	            // without a positive count, the row count of the page defines the end
	            int iTo;
	            // A count of -1 fetches the whole page. Any other count of 0 or less touches row
	            // pFrom, or pFrom + 1 when the additional row is visible, so the page has fetched
	            // at least that far, and then takes the page's row count as the end. Example:
	            // pFrom 0, pCount 0 and 40 rows fetched gives iTo 40.
	            if (pCount <= 0)
	            {
	                if (pCount == -1)
	                {
	                    pageCurrent.fetchAll();
	                }
	                else
	                {
	                    if (book.isAdditionalDataRowVisible())
	                    {
	                        pageCurrent.getDataRow(pFrom + 1);
	                    }
	                    else
	                    {
	                        pageCurrent.getDataRow(pFrom);
	                    }
	                }

	                iTo = pageCurrent.getRowCount();
	            }
	            else
	            {
	                // A positive count gives an exclusive end. Example: pFrom 20, pCount 10 reads
	                // rows 20 to 29, or fewer if the page ends earlier.
	                iTo = pFrom + pCount;
	            }
	            
				// iLast is the inclusive index of the last row actually delivered. If no row is
				// read, it stays at iFrom.
				int iLast = iFrom;
				CellFormatInfo[] cfi = getCellFormatter(pLauncher, controls, pFormat);
				RecordFormat[] rfControl;
				
				if (cfi != null)
				{
					rfControl = new RecordFormat[cfi.length];
					for (int i = 0; i < rfControl.length; i++)
					{
						rfControl[i] = new RecordFormat(columns.length);
						cfi[i].setup(columns);
					}
				}
				else
				{
					rfControl = null;
				}
				
				IReadOnlyChecker roc = book.getReadOnlyChecker();
				ReadOnlyFormat ronlyf = null;
				if (roc != null)
				{
					ronlyf = new ReadOnlyFormat(columns.length);
				}
				
				StartupRequest.StartupOptions options = pLauncher.getStartupRequest().getOptions();
				
				for (int i = iFrom; i < iTo; i++)
				{
					IDataRow row = pageCurrent.getDataRow(i);
					if (row != null)
					{
						Object[] recValues = row.getValues(columns);
						// The extra last slot carries the row state from getState: "I", "U", "D"
						// or null.
						Object[] recRow = new Object[recValues.length + 1];
						for (int j = 0; j < recValues.length; j++)
						{	
							recRow[j] = convertValue(recValues[j], dataTypes[j], options);
							if (cfi != null)
							{
								// Each formatter gets exactly one entry per cell: a format, null,
								// or an invalid marker. Each RecordFormat therefore stays aligned
								// with the records, holding columns.length entries per delivered
								// row.
								for (int k = 0; k < cfi.length; k++)
								{
									try
									{
										// The fetched column index is mapped into the formatter's
										// own column order. A negative result means the formatter
										// does not show this column, and null is recorded for it.
										int colnum = cfi[k].getColumnNumber(j);
										ICellFormat format;
										
										if (colnum >= 0)
										{
											format = cfi[k].formatter.getCellFormat(book, pageCurrent, row, columns[j], i, colnum);
										} // if
										else
										{
											format = null;
										} // else
										rfControl[k].add((WebCellFormat) Util.getResource(format));
										 
									} // try
									catch (Throwable th)
									{
										// A failing formatter marks this cell invalid instead of
										// failing the whole fetch. The position is still filled,
										// so alignment is kept.
										rfControl[k].addInvalid();
									} // catch
								} // for
							} // if
							
							if (ronlyf != null)
							{
								try
								{
									ronlyf.add(roc.isReadOnly(book, pageCurrent, row, columns[j], i, j));
								} // try
								catch (Throwable th)
								{
									// A failing read-only check is recorded as invalid in the same
									// way, keeping one entry per cell.
									ronlyf.addInvalid();
								} // catch
							} // if
						} // for
						
						recRow[recValues.length] = getState(row);

						liRecords.add(recRow);
						iLast = i;
					} //if
					else
					{
					    // The first missing row ends the loop, so the records never have gaps and
					    // iLast marks the real end.
					    i = iTo;
					}
				} // for
				// The page counts as complete only when everything is fetched and the last
				// delivered row is the page's last row. Example: 50 rows all fetched, iLast 49
				// gives true, and iLast 29 gives false.
				resData.setAllFetched(isAllFetched(pageCurrent, iLast));
				if (book.getMasterReference() != null)
				{
					if (pageCurrent.getMasterDataRow() != null)
					{
						resData.setMasterRow(pageCurrent.getMasterDataRow().getValues(null));
					}
					else
					{
						resData.setMasterRow(new Object[0]);
					}	
				}	
				
				// Selection data is sent only when the fetched page is the book's current page.
				// For any other page, Integer.MIN_VALUE marks the selected row, a value that
				// neither a row index nor -1 can take.
				if (pageCurrent == book || pageCurrent == book.getDataPage())
				{
    				// When the page is the book itself, the book's row index is used. Otherwise
    				// the selected row within the current data page is used.
    				if (pageCurrent instanceof IDataBook) 
    				{
    				    resData.setSelectedRow(book.getSelectedRow());
    				}
    				else
    				{
    				    resData.setSelectedRow(book.getSelectedDataPageRow());
    				}
    				resData.setSelectedColumnName(book.getSelectedColumn());
    				if (book.isSelfJoined())
    				{
    				    resData.setTreePath(book.getTreePath().toArray());
    				}
				}
				else
				{
				    resData.setSelectedRow(Integer.MIN_VALUE);
				}
				resData.setSortDefinition(toSortDefinition(book.getSort()));
				resData.setFrom(iFrom);
				resData.setTo(iLast);
				
				if (cfi != null)
				{
					HashMap<String, RecordFormat> hmpFormat = new HashMap<String, RecordFormat>();
					for (int i = 0; i < cfi.length; i++)
					{
						hmpFormat.put(cfi[i].componentId, rfControl[i]);
					} // for
					resData.setRecordFormat(hmpFormat);
				} // if
				
				if (ronlyf != null)
				{
					resData.setReadOnlyFormat(ronlyf);
				} // if
				
				/*
				 * Store the last to position of the fetch response. This is needed for example
				 * to reapply the format.
				 */
				if (iTo - iFrom > 1 && pRow instanceof DataRow)
				{
					((DataRow)pRow).putObject("#fetch#last_to", iTo);
					((DataRow)pRow).putObject("#fetch#last_columns", columns);
				}
			}
			finally
			{
				for (IControl control : controls)
				{
					book.addControl(control);
				} // for
			}
		}
		else
		{
			// A plain data row is sent as a single record at index 0, always fully fetched.
			Object[] recValues = pRow.getValues(columns);
			Object[] recRow = new Object[recValues.length + 1];
			StartupRequest.StartupOptions options = pLauncher.getStartupRequest().getOptions();
			for (int i = 0; i < recValues.length; i++)
			{
				recRow[i] = convertValue(recValues[i], dataTypes[i], options);
			} // for
			recRow[recValues.length] = getState(pRow);

			liRecords.add(recRow);
		
			resData.setAllFetched(true);
			resData.setSelectedRow(0);
			resData.setFrom(0);
			resData.setTo(0);
		}
		resData.setRecords(liRecords);
		
		// Marks this data row as having delivered data at least once.
		if (pRow instanceof DataRow)
		{
			((DataRow)pRow).putObject("#fetch#data", Boolean.TRUE);
		}
		
		pResponse.add(resData);
	}
	
	/**
	 * Creates a fetch response for given data provider. In contrast to
	 * {@link #createFetchResponse(MobileLauncher, String, ICellFormatable, String[], Filter, int, int)}, this
	 * method returns all selected properties of the selected databook row.
	 * 
	 * @param pLauncher the application
	 * @param pDataProvider the name of the data provider
	 * @param pFormat the formatter that is applied to the complete row, may be <code>null</code>
	 * @param pColumnNames the column names for which the data is returned
	 * @return the fetch response
	 * @throws ModelException if a model error occurs
	 */
	public static FetchResponse createFetchResponse(MobileLauncher pLauncher, String pDataProvider, ICellFormatable pFormat, String[] pColumnNames) throws ModelException
	{
		IDataRow row = getDataRowByName(pLauncher, pDataProvider);
		
		String[] columns = pColumnNames;
		IRowDefinition rowdef = row.getRowDefinition();
		if (columns == null)
		{
			columns = rowdef.getColumnNames();
		}
		
		FetchResponse resData = new FetchResponse();
		resData.setDataProvider(pDataProvider);
		resData.setColumnNames(columns);
		
		markClear(resData, row);		
		
		// Stays null unless the row is a databook whose controls were detached. The finally block
		// re-attaches only in that case.
		IControl[] controls = null;
		try
		{
		    int iRow;
		    
			if (row instanceof IDataBook)
			{
				IDataBook book = (IDataBook)row;
				controls = book.getControls();
				for (IControl control : controls)
				{
					book.removeControl(control);
				}
				
				iRow = book.getSelectedRow();
				resData.setSelectedRow(iRow);
				resData.setSelectedColumnName(book.getSelectedColumn());
				if (book.isSelfJoined())
				{
					resData.setTreePath(book.getTreePath().toArray());
				}
				if (book.getMasterReference() != null)
				{
					if (book.getMasterDataRow() != null)
					{
						resData.setMasterRow(book.getMasterDataRow().getValues(null));
					}
					else
					{
						resData.setMasterRow(new Object[0]);
					}	
				}	
				// Uses the selected row as the position, so this is true only when everything is
				// fetched and the selection is on the last row or the book is empty.
				if (isAllFetched(book, iRow))
				{
					resData.setAllFetched(true);
				}
				resData.setSortDefinition(toSortDefinition(book.getSort()));
			}
			else
			{
			    iRow = 0;
			    resData.setSelectedRow(0);
			    resData.setAllFetched(true);
			}
			
			// With no selection (a negative index) no record is sent, but from and to still carry
			// that index.
			if (iRow >= 0)
			{
				List<Object[]> liRecords = new ArrayUtil<Object[]>();
				Object[] recValues = row.getValues(columns);
				Object[] recRow = new Object[recValues.length + 1];
	
				CellFormatInfo[] cfi = null;
				RecordFormat[] rfControl = null;
				IReadOnlyChecker roc = null;
				ReadOnlyFormat ronlyf = null;
				if (row instanceof IDataBook)
				{
					cfi = getCellFormatter(pLauncher, controls, pFormat);
					if (cfi != null)
					{
						rfControl = new RecordFormat[cfi.length];
						for (int i = 0; i < rfControl.length; i++)
						{
							rfControl[i] = new RecordFormat(columns.length);
							cfi[i].setup(columns);
						}
					}
					else
					{
						rfControl = null;
					}
					
					roc = ((IDataBook)row).getReadOnlyChecker();
					ronlyf = null;
					if (roc != null)
					{
						ronlyf = new ReadOnlyFormat(columns.length);
					}
				}
				
				IDataType[] dataTypes = new IDataType[columns.length];
				for (int i = 0; i < columns.length; i++)
				{
					dataTypes[i] = rowdef.getColumnDefinition(columns[i]).getDataType();
				}
				
				StartupRequest.StartupOptions options = pLauncher.getStartupRequest().getOptions();
				
				for (int i = 0; i < recValues.length; i++)
				{				
					recRow[i] = convertValue(recValues[i], dataTypes[i], options);
					if (cfi != null)
					{
						for (int j = 0; j < cfi.length; j++)
						{
							try
							{
								int  colnum = cfi[j].getColumnNumber(i);
								ICellFormat format;
								
								if (colnum >= 0)
								{
									format = cfi[j].formatter.getCellFormat((IDataBook)row, ((IDataBook)row).getDataPage(), row, columns[i], iRow, colnum);
								}
								else
								{
									format = null;
								}
								rfControl[j].add((WebCellFormat)Util.getResource(format));
							}
							catch (Throwable th)
							{
								rfControl[j].addInvalid();
							}
						}
					}
					if (ronlyf != null)
					{
						try
						{
							ronlyf.add(roc.isReadOnly((IDataBook)row, ((IDataBook)row).getDataPage(), row, columns[i], iRow, i));
						}
						catch (Throwable th)
						{
							ronlyf.addInvalid();
						}
					}
				}
				recRow[recValues.length] = getState(row);
				liRecords.add(recRow);
	
				resData.setRecords(liRecords);
				
				if (cfi != null)
				{
					HashMap<String, RecordFormat> hmpFormat = new HashMap<String, RecordFormat>();
					for (int i = 0; i < cfi.length; i++)
					{
						hmpFormat.put(cfi[i].componentId, rfControl[i]);
					}
					resData.setRecordFormat(hmpFormat);
				}
				if (ronlyf != null)
				{
					resData.setReadOnlyFormat(ronlyf);
				}
			}
			resData.setFrom(iRow);
			resData.setTo(iRow);
			
			if (row instanceof DataRow)
			{
				((DataRow)row).putObject("#fetch#data", Boolean.TRUE);
			}
		}
		finally
		{
			if (controls != null)
			{
				for (IControl control : controls)
				{
					((IDataBook)row).addControl(control);
				}
			}
		}
		
		return resData;
	}
	
	/**
	 * Checks if all reachable data was already fetched.
	 * 
	 * @param pPage the data page
	 * @param pPos the current position
	 * @return <code>true</code> if everything was fetched, <code>false</code> otherwise
	 * @throws ModelException if the {@link IDataPage} fails
	 */
	private static boolean isAllFetched(IDataPage pPage, int pPos) throws ModelException
	{
	    // An empty, fully fetched page always counts as complete, whatever pPos is.
	    return pPage.isAllFetched() && (pPage.getRowCount() == 0 || pPos == pPage.getRowCount() - 1);
	}
	
	/**
	 * Creates the metadata responses for the given data provider and all referenced databooks. This
	 * is a shortcut function for
	 * {@link #createMetaDataResponse(MobileLauncher, IDataRow, String[])}.
	 * 
	 * @param pLauncher the application
	 * @param pDataProvider the name of the data provider
	 * @param pColumnNames the column names for which the data is returned
	 * @return the list of meta data responses, first entry refers to the given data provider (if it
	 *         exists) and all following entries refer to referenced databooks
	 * @throws ModelException if a model error occurs
	 */
	public static List<MetaDataResponse> createMetaDataResponse(MobileLauncher pLauncher, String pDataProvider, String[] pColumnNames) throws ModelException
	{
		return createMetaDataResponse(pLauncher, getDataRowByName(pLauncher, pDataProvider), pColumnNames);
	}	
	
	/**
	 * Creates the metadata responses for the given data provider and all referenced databooks.
	 * 
	 * @param pLauncher the application
	 * @param pRow the data provider
	 * @param pColumnNames the column names for which the data is returned
	 * @return the list of meta data responses, first entry refers to the given data provider (if it
	 *         exists) and all following entries refer to referenced databooks
	 * @throws ModelException if a model error occurs
	 */
	public static List<MetaDataResponse> createMetaDataResponse(MobileLauncher pLauncher, IDataRow pRow, String[] pColumnNames) throws ModelException
	{
		List<MetaDataResponse> liResponse = new ArrayUtil<MetaDataResponse>();
		
		createMetaDataResponse(liResponse, pLauncher, pRow, pColumnNames);
			
		if (pRow instanceof DataRow)
		{
			String sDataProvider = pLauncher.getDataRowName(pRow);
			DataRow drow = (DataRow)pRow;
			@SuppressWarnings("unchecked")
			List<IDataRow> rows = (List<IDataRow>)drow.getObject(IDataRow[].class.getName());
			if (rows != null)
			{				
				int cnt = rows.size();
				IDataRow rowRef;
				
				for (int i = 0; i < cnt; i++)
				{
					rowRef = rows.get(i);
					if (!sDataProvider.equals(pLauncher.getDataRowName(rowRef)))
					{
						createMetaDataResponse(liResponse, pLauncher, rowRef, null);
					}
				}
			}
		}
		
		return liResponse;
	}	
	
	/**
	 * Creates a metadata response for the given data provider.
	 * 
	 * @param pResponse the response list add the meta data response into
	 * @param pLauncher the application
	 * @param pRow the data row for which to create the response from
	 * @param pColumnNames the column names, if <code>null</code> all available columns are returned
	 * @throws ModelException if a model error occurs
	 */
	public static void createMetaDataResponse(List<MetaDataResponse> pResponse, MobileLauncher pLauncher, IDataRow pRow, String[] pColumnNames) throws ModelException
	{
		if (pRow == null)
		{
			throw new ModelException("DataRow was not found: null!");
		}			
		
		if (pRow instanceof IDataBook)
		{
			((IDataBook)pRow).getSelectedRow();
		}
		
		String[] sColumns = pColumnNames;
		IRowDefinition rowdef = pRow.getRowDefinition();
		if (sColumns == null)
		{
			sColumns = rowdef.getColumnNames();
		}
		
		TranslationMap transMap = null;
		IControl[] ctrl = pRow.getControls();
		if (ctrl != null)
		{
			// The search stops at the first table control that yields a translation. UIResource
			// wrappers are asked through their wrapped resource.
			for (int i = 0; i < ctrl.length && transMap == null; i++)
			{
				if (ctrl[i] instanceof ITable)
				{
					((ITable)ctrl[i]).getTranslation();
					
					if (transMap == null && ctrl[i] instanceof UIResource)
					{
						transMap = ((ITable)((UIResource)ctrl[i]).getUIResource()).getTranslation();
					}
				}
			}
		}
		// Without a table translation, the launcher's translation map is used.
		if (transMap == null)
		{
			transMap = Util.getTranslationMap(pLauncher);
		}
		
		ColumnDescription[] cdColumns = new ColumnDescription[sColumns.length];
		for (int i = 0; i < sColumns.length; i++)
		{
			ColumnDefinition coldef = rowdef.getColumnDefinition(sColumns[i]);
			IDataType dataType = coldef.getDataType();
			ColumnDescription column;
			
			if (dataType instanceof StringDataType)
			{
				column = new LengthBasedColumnDescription(sColumns[i]);
				((LengthBasedColumnDescription)column).setLength(((StringDataType)dataType).getSize());
			} // if				
			else if (dataType instanceof BigDecimalDataType)
			{
				column = new NumericColumnDescription(sColumns[i]);
				((NumericColumnDescription)column).setLength(((BigDecimalDataType)dataType).getSize());
				((NumericColumnDescription)column).setPrecision(((BigDecimalDataType)dataType).getPrecision());
				((NumericColumnDescription)column).setScale(((BigDecimalDataType)dataType).getScale());
				((NumericColumnDescription)column).setSigned(((BigDecimalDataType)dataType).isSigned());
			} // else if
			else
			{
				column = new ColumnDescription(sColumns[i]);
			} // else

			column.setLabel(transMap != null ? transMap.translate(coldef.getLabel()) : coldef.getLabel());
			column.setWidth(coldef.getWidth());
			column.setReadOnly(coldef.isReadOnly());
			column.setNullable(coldef.isNullable());
			column.setMovable(coldef.isMovable());
			column.setResizable(coldef.isResizable());
			column.setSortable(coldef.isSortable());
			column.setForcedStateless(coldef.isForcedStateless());
			column.setDataTypeIdentifier(dataType.getTypeIdentifier());
			Util.setCellEditor(column, dataType);
			
			cdColumns[i] = column;
		}
		
		MetaDataResponse metaData = new MetaDataResponse();
		metaData.setDataProvider(pLauncher.getDataRowName(pRow));
		metaData.setColumns(cdColumns);
		metaData.setPrimaryKeyColumns(rowdef.getPrimaryKeyColumnNames());
		
		String sDeviceMode = pLauncher.getStartupRequest().getDeviceMode();
		// Desktop modes use the table column view. Every other mode uses the mobile table view.
		if ("desktop".equals(sDeviceMode) || "mobileDesktop".equals(sDeviceMode))
		{
			metaData.put("columnView_table_", rowdef.getColumnView(ITableControl.class).getColumnNames());
		}
		else
		{
			metaData.put("columnView_table_", rowdef.getColumnView(IMobileTableControl.class).getColumnNames());
		}
		metaData.put("columnView_tree_", rowdef.getColumnView(ITreeControl.class).getColumnNames());
		
		if (pRow instanceof IDataBook)
		{
			IDataBook book = (IDataBook)pRow;

			metaData.setReadOnly(book.isReadOnly());
			
			// Allowed flags depend on the current data. They are used only when a MemDataBook has
			// data pages, or another book is in sync. Otherwise the enabled flags are reported
			// instead.
			boolean bAllowFetch;
			if (book instanceof MemDataBook)
			{
				bAllowFetch = !((MemDataBook)book).getDataPages().isEmpty(); 
			} // if
			else
			{
				bAllowFetch = !book.isOutOfSync();
			} // else
			
			metaData.setModelInsertEnabled(book.isInsertEnabled());
			metaData.setModelUpdateEnabled(book.isUpdateEnabled());			
			metaData.setModelDeleteEnabled(book.isDeleteEnabled());		
			
			metaData.setInsertEnabled(bAllowFetch ? book.isInsertAllowed() : book.isInsertEnabled());
			metaData.setUpdateEnabled(bAllowFetch ? book.isUpdateAllowed() : book.isUpdateEnabled());
			metaData.setDeleteEnabled(bAllowFetch ? book.isDeleteAllowed() : book.isDeleteEnabled());	

			metaData.setAdditionalRowVisible(book.isAdditionalDataRowVisible());
			
			IDataBook[] idbDetails = book.getDetailDataBooks();
			if (idbDetails != null)
			{
				List<ReferenceDefinition> liDetails = new ArrayUtil<ReferenceDefinition>();
				
				ReferenceDefinition refDetail;
				for (IDataBook dbDetail : idbDetails)
				{
					refDetail = dbDetail.getMasterReference();
					if (refDetail != null)
					{
						// The reference is turned around to point from this master to the detail
						// book, pairing the master's columns with the detail's columns.
						liDetails.add(new ReferenceDefinition(refDetail.getReferencedColumnNames(), dbDetail, refDetail.getColumnNames()));
					}
				}
				
				if (liDetails.size() > 0)
				{
					metaData.setDetailReferences(liDetails.toArray(new ReferenceDefinition[liDetails.size()]));
				}
			}
			if (book.getMasterReference() != null)
			{
				metaData.setMasterReference(book.getMasterReference());
			}
			if (book.getRootReference() != null)
			{
				metaData.setRootReference(book.getRootReference());
			}
		}
		
		if (pRow instanceof DataRow)
		{
			((DataRow)pRow).putObject("#meta#data", Boolean.TRUE);
		}

		pResponse.add(metaData);
	}
	
	/**
	 * Converts a given value into a specific javascript object type.
	 * 
	 * @param pValue the value
	 * @param pType the type description
	 * @param pOptions the startup options
	 * @return the converted value
	 * @throws ModelException if a model error occurs
	 */
	public static Object convertValue(Object pValue, IDataType pType, StartupRequest.StartupOptions pOptions) throws ModelException
	{
		// File handles are sent as their content. Read errors are rethrown as ModelException.
		if (pValue instanceof RemoteFileHandle)
		{
			try
			{
				return FileUtil.getContent(((RemoteFileHandle)pValue).getInputStream());
			} // try
			catch (IOException ioe)
			{
				throw new ModelException(ioe);
			} // catch
		} // if
		else if (pValue instanceof IResource)
		{
			// Other resources are not sent, so the value becomes null.
			return null;
		} // else if
		else if (pType.getCellEditor() instanceof IImageViewer)
		{
			// In image columns only string values are mapped. Other values are returned unchanged,
			// and this includes BigDecimal, because the decimal branch below is then skipped.
			if (pValue instanceof String)
			{
				return WebImage.getImageMapping((String)pValue);
			} // if
		} // else if
		else if (pOptions.bigDecimalAsString && 
				 (pType.getTypeIdentifier() == java.sql.Types.DECIMAL ||
				 (pValue instanceof BigDecimal)) &&
				 pValue instanceof BigDecimal)
		{
			// The plain string keeps every digit and avoids exponent notation. Example: 1E+3
			// becomes "1000".
			return ((BigDecimal)pValue).toPlainString();
		}
		
		return pValue;
	}	
	
	/**
	 * Selects a row in a {@link IDataBook} or the given request's data provider. If the databook
	 * already contains the row, a simple setSelected is performed, otherwise a search depending on
	 * the given filter is done. If no row is found, a {@link ModelException} is thrown.
	 * 
	 * @param pLauncher the application
	 * @param pDataProvider the data provider name
	 * @param pFilter the applied filter, required if <code>pRow</code> is <code>-1</code>
	 * @param pRow the row, -1 if the given filter will be applied in any case
	 * @param pFilterRequired <code>true</code> if a filter is required
	 * @throws ModelException if no filter is given or no matching records were found
	 */
	public static void selectRecord(MobileLauncher pLauncher, String pDataProvider, Filter pFilter, int pRow, boolean pFilterRequired) throws ModelException
	{
		IDataRow row = getDataRowByName(pLauncher, pDataProvider);
		
		if (row instanceof IDataBook)
		{			
			// Without a filter, a required filter with a row index of 0 or more is an error. A
			// negative index deselects instead.
			if (pFilter == null)
			{				
				if (pFilterRequired)
				{
					if (pRow >= 0)
					{
						throw new ModelException("A filter is required!");
					}
					else
					{
						((IDataBook)row).setSelectedRow(pRow);
					}
				}
				
				// Without a filter, there is nothing to search
				return;
			}
			
			Object[] oFilterValues = pFilter.getValues();
			String[] sFilterCols = pFilter.getColumnNames();
			
			if (oFilterValues == null && sFilterCols == null)
			{
				if (pFilterRequired)
				{
					throw new ModelException("A filter is required!");
				}
					
				return;
			}
			
			if ((oFilterValues == null || oFilterValues.length == 0) && (sFilterCols == null || sFilterCols.length == 0))
			{
				if (pFilterRequired)
				{
					throw new ModelException("A filter is required!");
				}
					
				return;
			}
			
			// Handle filter - search record to select
			
			IDataBook book = (IDataBook)row;
			
			String[] sPKCols = book.getRowDefinition().getPrimaryKeyColumnNames();
			
			// With no filter columns, the values are matched position by position against the
			// primary key columns.
			if (sFilterCols == null || sFilterCols.length == 0)
			{
				sFilterCols = sPKCols;
			}
			
			// Every filter column needs exactly one value. Example: 2 primary key columns with 1
			// value fails.
			if (oFilterValues != null && oFilterValues.length != sFilterCols.length)
			{
				throw new ModelException("The filter doesn't contain enough values to search with primary key!");
			}
			
			int iFoundRow = -1;
			
			/*
			 * Create condition for search
			 */
			
			ICondition condition = null;
			
			if (oFilterValues != null)
			{
				// Primary key columns in the filter are preferred. Other columns are used only
				// when the filter names no primary key column at all.
				for (int i = 0; i < oFilterValues.length; i++)
				{
					if (ArrayUtil.contains(sPKCols, sFilterCols[i]))
					{
						ICondition condPKCell = new Equals(sFilterCols[i], oFilterValues[i]);
						
						if (condition == null)
						{
							condition = condPKCell;
						}
						else
						{
							condition = condition.and(condPKCell);
						}					
					}
				}
				
				if (condition == null)
				{
					for (int i = 0; i < oFilterValues.length; i++)
					{
						ICondition condPKCell = new Equals(sFilterCols[i], oFilterValues[i]);
						
						if (condition == null)
						{
							condition = condPKCell;
						}
						else
						{
							condition = condition.and(condPKCell);
						}					
					}	
				}
				
				if (condition != null)
				{			
					// With a visible additional data row, row 0 is taken as found
					if (book.isAdditionalDataRowVisible() && pRow == 0)
					{
						iFoundRow = 0;
					}
					else
					{						
						// The given row index is checked first, so a search runs only when that
						// row does not match.
						if (pRow >= 0)
						{
							IDataRow rowFound = book.getDataRow(pRow);
						
							if (rowFound != null && condition.isFulfilled(rowFound))
							{
								iFoundRow = pRow;
							}
						}
						
						if (iFoundRow < 0)
						{
							// Search record
							iFoundRow = book.searchNext(condition);
						}
					}
				}
			}
			
			// Filter columns without values leave the condition null, so this always fails in that
			// case.
			if (iFoundRow < 0)
			{
				throw new ModelException("Record not found in databook, with [" + condition + "]");
			}
			
			/*
			 * Search was successful. Now apply the found row!
			 */
			
			book.setSelectedRow(iFoundRow);				
		}
	}

	/**
	 * Selects a tree path for the given data providers (databooks) and the filter values.
	 * 
	 * @param pLauncher the application
	 * @param pDataProvider the data provider names
	 * @param pFilter a filter for each detail databook, may be <code>null</code> for root level
	 *            databook
	 * @throws ModelException if a model error occurs
	 */
	public static void selectTree(MobileLauncher pLauncher, String[] pDataProvider, Filter[] pFilter) throws ModelException
	{		
		if (pDataProvider == null || pDataProvider.length == 0)
		{
			throw new ModelException("No DataProvider set!");
		}
		
		TreePathFinder tpfinder = null;
		
		for (int i = 0; i < pDataProvider.length; i++)
		{
			IDataRow row = getDataRowByName(pLauncher, pDataProvider[i]);
			
			if (!(row instanceof IDataBook))
			{
				throw new ModelException("DataProvider '" + pDataProvider[i] + "' is not an IDataBook!");			
			}
			else
			{
				IDataBook book = (IDataBook)row;
				Filter filter;
				
				// Missing filter entries count as null.
				if (pFilter != null && i < pFilter.length)
				{
					filter = pFilter[i];
				}
				else
				{
					filter = null;
				}
				
				// A null filter ends the chain: that book is added without a filter and later
				// providers are ignored. Since the array is not empty, tpfinder is always set or
				// an exception has been thrown before selectTreePath.
				if (filter == null)
				{
					tpfinder = new TreePathFinder(tpfinder, book, null);
					
					break;
				}
				else
				{
					// Filter values are assigned in the order of the filter's columns.
					IDataRow rowFilter = book.createEmptyDataRow(filter.getColumnNames());
					rowFilter.setValues(null, filter.getValues());
					
					tpfinder = new TreePathFinder(tpfinder, book, rowFilter);
				}
			}
		}
		
		tpfinder.selectTreePath();
	}
	
	/**
	 * Selects the given column in the data provider.
	 * 
	 * @param pLauncher the application
	 * @param pDataProvider the data provider (must be an {@link IDataBook})
	 * @param pColumnName the column name, <code>null</code> if no column should be selected
	 * @throws ModelException if a model error occurs
	 */
	public static void selectColumn(MobileLauncher pLauncher, String pDataProvider, String pColumnName) throws ModelException
	{
		IDataRow row = getDataRowByName(pLauncher, pDataProvider);
		
		if (row instanceof IDataBook)
		{
			((IDataBook)row).setSelectedColumn(pColumnName);
		}
	}	
	
	/**
	 * Sorts a {@link IDataBook} with the given sort definition.
	 * 
	 * @param pLauncher the application
	 * @param pDataProvider the data provider (must be an {@link IDataBook})
	 * @param pSortDefinition the sort definition
	 * @throws ModelException if a model error occurs
	 */
	public static void sort(MobileLauncher pLauncher, String pDataProvider, SortDefinition[] pSortDefinition) throws ModelException
	{
		IDataRow row = getDataRowByName(pLauncher, pDataProvider);
		
		if (row instanceof IDataBook)
		{
			IDataBook book = (IDataBook)row;
			
			jvx.rad.model.SortDefinition sort;
			
			if (pSortDefinition != null)
			{
				List<String> liCols = new ArrayUtil<String>();
				List<Boolean> liModes = new ArrayUtil<Boolean>();
				SortDefinition sdef;
				SortDefinition.SortMode mode;
				
				for (int i = 0; i < pSortDefinition.length; i++)
				{
					sdef = pSortDefinition[i];
					mode = sdef.getMode();
					
					// Entries with no mode or None are dropped. If all are dropped, an empty sort
					// is set, which differs from a null definition.
					if (mode != null && mode != SortDefinition.SortMode.None)
					{
						liCols.add(sdef.getColumnName());
						liModes.add(mode == SortDefinition.SortMode.Ascending ? Boolean.TRUE : Boolean.FALSE);
					}
				}
				
				boolean[] baMode = new boolean[liModes.size()];
				for (int i = 0; i < baMode.length; i++)
				{
					baMode[i] = liModes.get(i).booleanValue();
				}
				
				sort = new jvx.rad.model.SortDefinition(liCols.toArray(new String[liCols.size()]), baMode);
			}
			else
			{
				sort = null;
			}
			
			book.setSort(sort);
		}
	}	
	
	/**
	 * Performs a databook reload.
	 * 
	 * @param pLauncher the application
	 * @param pDataProvider the data provider name (data book)
	 * @param pIgnoreEvents if <code>true</code> internal events are disabled during the reload
	 * @throws ModelException if a model occurs or the provider is not existing
	 */
	public static void reload(MobileLauncher pLauncher, String pDataProvider, boolean pIgnoreEvents) throws ModelException
	{
		IDataRow row = getDataRowByName(pLauncher, pDataProvider);
		
		if (row instanceof IDataBook)
		{
			IDataBook book = (IDataBook)row;
			
			if (pIgnoreEvents)
			{
				// Internal events are re-enabled in the finally block, so a failing reload cannot
				// leave them off.
				pLauncher.setInternalEventsEnabled(row, false);
			} 
			
			try
			{
				book.reload();
			}
			catch (ModelException me)
			{
				// A reload failure goes to ExceptionHandler instead of propagating to the caller.
				ExceptionHandler.raise(me);
			}
			finally
			{
				if (pIgnoreEvents)
				{
					pLauncher.setInternalEventsEnabled(row, true);
				} 
			}			
		}
	}	
	
	/**
	 * Sets the width of a column.
	 * 
	 * @param pLauncher the application
	 * @param pDataProvider the data provider (must be an {@link IDataBook})
	 * @param pColumnName the column name
	 * @param pWidth the width
	 * @throws ModelException if a model error occurs
	 */
	public static void setWidth(MobileLauncher pLauncher, String pDataProvider, String pColumnName, int pWidth) throws ModelException
	{
		IDataRow row = getDataRowByName(pLauncher, pDataProvider);
		
		if (row instanceof IDataBook)
		{
			IDataBook book = (IDataBook)row;
			book.getRowDefinition().getColumnDefinition(pColumnName).setWidth(pWidth);
		}
	}	

	/**
	 * Gets the current state of the row.
	 * 
	 * @param pRow the row
	 * @return the state
	 * @throws ModelException if a model error occurs
	 */
	private static String getState(IDataRow pRow) throws ModelException
	{
		if (pRow instanceof IChangeableDataRow)
		{
			IChangeableDataRow crow = (IChangeableDataRow)pRow;
			// Inserting takes precedence over updating, and updating over deleting. Unchanged rows
			// and rows that are not changeable give null.
			if (crow.isInserting())
			{
				return "I";
			}
			else if (crow.isUpdating())
			{
				return "U";
			}
			else if (crow.isDeleting())
			{
				return "D";
			}
		}
		
		return null;
	}	
	
	/**
	 * Gets the row count of the requested data.
	 * 
	 * @param pLauncher the application
	 * @param pRequest the request
	 * @return the count
	 * @throws ModelException if a model error occurs
	 */
	public static int getRowCount(MobileLauncher pLauncher, FetchRequest pRequest) throws ModelException
	{
		int iFrom = pRequest.getFromRow();
		int iCount = pRequest.getRowCount();
		
		// Only a request from row 0 with count 0 asks Util.getRowCount for the number. Any other
		// request returns its own count.
		if (iFrom == 0 && iCount == 0)
		{
			return Util.getRowCount(pLauncher, getDataRowByName(pLauncher, pRequest.getDataProvider()), iCount);
		}
		else
		{
			return iCount;
		}
	}

	/**
	 * Maps the JSON sub bean onto the model filter condition as it is required by the model layer.
	 * 
	 * @param pFilter the filter
	 * @return the condition
	 */
	public static ICondition toCondition(Filter pFilter)
	{
		if (pFilter == null)
		{
			return null;
		}
		ICondition condition = null;
		
		String[] sCols = pFilter.getColumnNames();
		Object[] oVals = pFilter.getValues();
		
		// Each column is compared for equality and all comparisons are AND-ed. Values are paired
		// with columns by index. An empty column or value list gives null.
		if (sCols != null && oVals != null && sCols.length != 0 && oVals.length != 0)
		{		
		    for (int i = 0; i < sCols.length; i++)
		    {
		        if (condition == null)
		        {
		            condition = new Equals(sCols[i], oVals[i]);
		        }
		        else
		        {
		            condition = condition.and(new Equals(sCols[i], oVals[i]));
		        }
		    }
		    
		    return condition;
		}
		
		return null;
	}
	
	/**
	 * Converts the model sort definition into a JSON sort definition object.
	 * 
	 * @param pSort the sort definition
	 * @return the JSON sort definition
	 */
	public static SortDefinition[] toSortDefinition(jvx.rad.model.SortDefinition pSort)
	{
	    if (pSort == null)
	    {
	        return null;
	    }
	    
        String[] sCols = pSort.getColumns();
        boolean[] bAscending = pSort.isAscending();

        // Columns and directions are paired by index.
        SortDefinition[] result = new SortDefinition[sCols.length];
        for (int i = 0; i < result.length; i++) 
        {
            result[i] = new SortDefinition(sCols[i], bAscending[i] ? SortDefinition.SortMode.Ascending : SortDefinition.SortMode.Descending); 
        }
        
        return result;
	}
	
	/**
	 * Maps the JSON sub bean onto the model filter condition as it is required by the model layer.
	 * 
	 * @param pFilter the filter
	 * @return the condition
	 */
	public static ICondition toCondition(FilterCondition pFilter)
	{
		ICondition condition = null;		
		Object o = null;		

		/*
		 * Handle the JSON compare type by mapping it onto the appropriate model condition
		 */
		
		FilterCondition.CompareType comp = pFilter.getCompareType();

		if (comp != null)
		{
			String sColumn = pFilter.getColumnName();
			Object oValue = pFilter.getValue();
			
			switch (comp)
			{
				case Equals:
					o = new Equals(sColumn, oValue);
					break;
					
				case Like:
					o = new Like(sColumn, oValue);
					break;
					
				case LikeIgnoreCase:
					o = new LikeIgnoreCase(sColumn, oValue);
					break;

				case LikeReverse:
					o = new LikeReverse(sColumn, oValue);
					break;
				
				case LikeReverseIgnoreCase:
					o = new LikeReverseIgnoreCase(sColumn, oValue);
					break;
					
				case Less:
					o = new Less(sColumn, oValue);
					break;
					
				case LessEquals:
					o = new LessEquals(sColumn, oValue);
					break;

				case Greater:
					o = new Greater(sColumn, oValue);
					break;
					
				case GreaterEquals:
					o = new GreaterEquals(sColumn, oValue);
					break;
					
				case ContainsIgnoreCase:
					o = new ContainsIgnoreCase(sColumn, oValue);
					break;
					
				case StartsWithIgnoreCase:
					o = new StartsWithIgnoreCase(sColumn, oValue);
					break;
					
				case EndsWithIgnoreCase:
					o = new EndsWithIgnoreCase(sColumn, oValue);
					break;
					
				default:
					throw new IllegalArgumentException("Compare type " + comp + " is not supported!");
			}
		}
		
		/*
		 * Handle the JSON operator by mapping it onto the appropriate model operator condition
		 */
		
		OperatorCondition opCond = null;
		FilterCondition.OperatorType operator = pFilter.getOperatorType();
		if (operator != null)
		{
			switch (operator)
			{
				case Or:
					opCond = new Or();
					break;
					
				case And:
					opCond = new And();
					break;
					
				default:
					throw new IllegalArgumentException("Operator type " + operator + " is not supported!");
			}
		}
		
		// Without a compare type and without an operator, child conditions are ignored and null is
		// returned.
		if (opCond == null && o == null)
		{
			return null;
		}
		
		// First step is to check if we only need a simple condition
		
		if (o != null)
		{
			// Not applies to the leaf comparison only, never to the operator group.
			if (pFilter.isNot())
			{
				o = new Not((ICondition)o);
			}
			
			condition = (ICondition)o;
		}
		
		// Now handle the child conditions of this filter
		
		List<ICondition> liConditions = new ArrayUtil<ICondition>();
		ICondition condNew;
		
		FilterCondition condSub = pFilter.getCondition();
		if (condSub != null)
		{
			condNew = toCondition(condSub);
			
			if (condNew != null)
			{
				liConditions.add(condNew);
			}
		}
		
		FilterCondition[] condSubs = pFilter.getConditions();
		if (condSubs != null)
		{
			for (int i = 0; i < condSubs.length; i++)
			{
				condNew = toCondition(condSubs[i]);
				
				if (condNew != null)
				{
					liConditions.add(condNew);
				}
			}
		}
		
		// Children are combined only under an operator. Without children, or without an operator,
		// the leaf alone is returned, which may be null.
		if (liConditions.size() > 0 && opCond != null)
		{
			// The leaf comes first in the group. Example: Equals A=1 with operator Or and child
			// B=2 gives Or(A=1, B=2).
			if (condition != null)
			{
				// The op condition has to be the superior one
				liConditions.add(0, condition);
			}
			
			opCond.setConditions(liConditions.toArray(new ICondition[liConditions.size()]));
			
			condition = opCond;
		}
		
		return condition;
	}
	
	/**
	 * Gets the cell formatters from the controls attached to the databook, as well as the root format itself.
	 * 
	 * @param pLauncher the application
	 * @param pControls the controls
	 * @param pFormat the formatter that is applied to the complete row, may be <code>null</code>
	 * @return the formatter
	 */
	public static CellFormatInfo[] getCellFormatter(MobileLauncher pLauncher, IControl[] pControls, ICellFormatable pFormat)
	{
		ArrayUtil<CellFormatInfo> auFormat = null; 
		
		if (pControls != null)
		{
			if (auFormat == null)
			{
				auFormat = new ArrayUtil<CellFormatInfo>();
			}
			
			// Lookup table for already handled component identifiers
			HashMap<String, Boolean> hmpFormatCompIds = new HashMap<String, Boolean>();

			IControl ctrl;
			CellFormatInfo cinf;
			
			for (int i = 0; i < pControls.length; i++)
			{
				ctrl = pControls[i];
				
				// Only visual components that can format cells take part. Editors are excluded.
				if (ctrl instanceof IComponent && ctrl instanceof ICellFormatable && !(ctrl instanceof IEditor))
				{
					cinf = getCellFormatInfo((ICellFormatable)ctrl);
					
					if (cinf != null)
					{
						hmpFormatCompIds.put(cinf.componentId, Boolean.TRUE);
						auFormat.add(cinf);
					} // if
				} // if
			} // for
			
			// The row-wide format is added only when its component id was not already taken from a
			// control, so each component appears once in the format map.
			if (pFormat instanceof IComponent && !hmpFormatCompIds.containsKey(Util.getComponentId((IComponent)pFormat)))
			{
				cinf = getCellFormatInfo(pFormat);
				
				if (cinf != null)
				{
					hmpFormatCompIds.put(cinf.componentId, Boolean.TRUE);
					
					auFormat.add(cinf);
				}
			} // if
			
			// null rather than an empty array, so callers can test for "no formatters" with a
			// single null check.
			if (auFormat.isEmpty())
			{
				return null;
			}
			else
			{
				return auFormat.toArray(new CellFormatInfo[auFormat.size()]);
			}
		}
		
		return null;
	}
	
	/**
	 * Creates a cell format info from <code>pFormatable</code> if possible.
	 * 
	 * @param pFormatable the source of the cell format info
	 * @return the cell format info if the <code>pFormatable</code> is ok. Otherwise <code>null</code>.
	 */
	private static CellFormatInfo getCellFormatInfo(ICellFormatable pFormatable)
	{
		ICellFormatter formatter = pFormatable.getCellFormatter();
		if (formatter != null)
		{
			String sCompId = Util.getComponentId((IComponent)pFormatable); 
			
			if (sCompId != null)
			{
				String[] sColNames;
				// A WebComponent may limit formatting to its "columnNames" property. Other
				// formatables format all columns.
				if (pFormatable instanceof WebComponent)
				{
					sColNames = (String[])((WebComponent)pFormatable).getProperty("columnNames", null);
				} // if
				else
				{
					sColNames = null;
				} // else
				return new CellFormatInfo(sCompId, formatter, sColNames);
			} // if
			else
			{
				// Formatables without a component id cannot be keyed in the format map and are
				// left out.
				LoggerFactory.getInstance(DataAccessUtil.class).error("Cell format component has no name!");
			} // else
		} // if
		
		return null;
	}	
	
	/**
	 * Checks whether <tt>pResponse</tt> has to be cleared. This check is saved in the given data row
	 * - so only the first call per data provider returns true!
	 * 
	 * @param pResponse the response
	 * @param pRow the data row
	 */
	private static void markClear(FetchResponse pResponse, IDataRow pRow)
	{
		if (pRow instanceof DataRow)
		{
			DataRow row = (DataRow)pRow;
			
			// Set once per DataRow, so only the first fetch response for a provider carries the
			// clear flag.
			if (row.getObject("#mark#firstFetch") == null)
			{
				pResponse.setClear(true);
				row.putObject("#mark#firstFetch", Boolean.TRUE);
			}
		}
	}
	
	/**
	 * Gets a data row by name.
	 * 
	 * @param pLauncher the application
	 * @param pName the name
	 * @return the data row
	 * @throws ModelException if the data row was not found
	 */
	public static IDataRow getDataRowByName(MobileLauncher pLauncher, String pName) throws ModelException
	{
		IDataRow row = pLauncher.getDataRowByName(pName);
		// Unknown names always raise a ModelException, so callers never get null from here.
		if (row != null)
		{
			return row;
		}
		
		throw new ModelException("DataProvider '" + pName + "' was not found!");
	}
	
	/**
	 * Gets the current data page from a data book with a given filter value.
	 * 
	 * @param pBook the data book
	 * @param pFilter the filter (may be <code>null</code>)
	 * @return the data page
	 * @throws ModelException if a model error occurs
	 */
	public static IDataPage getCurrentDataPage(IDataBook pBook, Filter pFilter) throws ModelException
	{
	    IDataPage pageCurrent = pBook;
        ReferenceDefinition refMaster = pBook.getMasterReference();
        // The book itself is the page unless the book is a detail and a filter is given.
        if (refMaster != null && pFilter != null)
        {
            String[] sFilterColumns = pFilter.getColumnNames();
            Object[] oFilterValues = pFilter.getValues();
            // The filter names detail columns. Each master reference column takes the filter value
            // of the detail column at the same position in the reference. Example: reference
            // detail MASTER_ID to master ID with filter {MASTER_ID: 5} selects the page for master
            // ID = 5.
            if (sFilterColumns != null && sFilterColumns.length > 0)
            {
                IDataBook idbMaster = refMaster.getReferencedDataBook();
                String[] sMasterColumns = refMaster.getReferencedColumnNames();
                String[] sColumnNames = refMaster.getColumnNames();
                IDataRow row = idbMaster.createEmptyDataRow(null);
                HashMap<String, Object> hmpFilter = new HashMap<String, Object>();
                for (int i = 0; i < sFilterColumns.length; i++)
                {
                    // Filter columns without a matching value get null.
                    hmpFilter.put(sFilterColumns[i], i < oFilterValues.length ? oFilterValues[i] : null);
                }
                for (int i = 0; i < sMasterColumns.length; i++)
                {
                    row.setValue(sMasterColumns[i], hmpFilter.get(sColumnNames[i]));
                }
                pageCurrent = pBook.getDataPage(row);
            }
            else
            {
                // A filter without columns selects the root page of a self-joined book, or else
                // the book's current page.
                if (pBook.isSelfJoined())
                {
                    pageCurrent = pBook.getDataPage(TreePath.EMPTY);
                } // if
                else
                {
                    pageCurrent = pBook.getDataPage();
                } // else
            }
        }
        
        return pageCurrent;
	}
	
	/**
	 * Applies the format for a given response.
	 * 
	 * @param pLauncher the application
	 * @param pResponse the response to apply format on
	 * @throws ModelException for a model error
	 */
	public static void applyFormat(MobileLauncher pLauncher, DataProviderChangedResponse pResponse) throws ModelException
	{
		IDataRow row = getDataRowByName(pLauncher, pResponse.getDataProvider());
		
		// Only databooks that are also DataRow objects carry the stored fetch keys this method
		// reads.
		if (row instanceof IDataBook && row instanceof DataRow)
		{
			IDataBook book = (IDataBook)row;
			IControl[] controls = book.getControls();
			CellFormatInfo[] cfi = DataAccessUtil.getCellFormatter(pLauncher, controls, null);
			
			IReadOnlyChecker roc = book.getReadOnlyChecker();
			// With neither formatter nor read-only checker there is nothing to recompute, and the
			// response is left unchanged.
			if (roc == null && cfi == null)
			{
				return;
			}
			
			String[] columns = (String[])((DataRow)row).getObject("#fetch#last_columns");
			Integer iLastTo = (Integer)((DataRow)row).getObject("#fetch#last_to");
			if (columns == null || iLastTo == null)
			{
				return;
			}
			int iTo = iLastTo.intValue();
			
			IDataType[] dataTypes = new IDataType[columns.length];
			
			IRowDefinition rowdef = book.getRowDefinition();
			for (int i = 0; i < columns.length; i++)
			{
				dataTypes[i] = rowdef.getColumnDefinition(columns[i]).getDataType();
			} // for
			
			for (IControl control : controls)
			{
				book.removeControl(control);
			} // for
			
			try
			{
				RecordFormat[] rfControl;
				
				if (cfi != null)
				{
					rfControl = new RecordFormat[cfi.length];
					for (int i = 0; i < rfControl.length; i++)
					{
						rfControl[i] = new RecordFormat(columns.length);
						cfi[i].setup(columns);
					}
				}
				else
				{
					rfControl = null;
				}
				
				ReadOnlyFormat ronlyf = null;
				if (roc != null)
				{
					ronlyf = new ReadOnlyFormat(columns.length);
				}
				
				StartupRequest.StartupOptions options = pLauncher.getStartupRequest().getOptions();
				
				// A null filter always yields the book itself as the page.
				IDataPage pageCurrent = getCurrentDataPage(book, null);
				
				// All rows up to the stored end are evaluated again from row 0. Missing rows are
				// skipped rather than ending the loop.
				for (int i = 0; i < iTo; i++)
				{
					row = pageCurrent.getDataRow(i);
					if (row != null)
					{
						Object[] recValues = row.getValues(columns);
						Object[] recRow = new Object[recValues.length + 1];
						for (int j = 0; j < recValues.length; j++)
						{								
							recRow[j] = DataAccessUtil.convertValue(recValues[j], dataTypes[j], options);
							if (cfi != null)
							{
								for (int k = 0; k < cfi.length; k++)
								{
									try
									{
										int colnum = cfi[k].getColumnNumber(j);
										ICellFormat format;
										
										if (colnum >= 0)
										{
											format = cfi[k].formatter.getCellFormat(book, pageCurrent, row, columns[j], i, colnum);
										}
										else
										{
											format = null;
										}
										rfControl[k].add((WebCellFormat)Util.getResource(format));
										 
									}
									catch (Throwable th)
									{
										rfControl[k].addInvalid();
									}
								}
							}
							
							if (ronlyf != null)
							{
								try
								{
									ronlyf.add(roc.isReadOnly(book, pageCurrent, row, columns[j], i, j));
								}
								catch (Throwable th)
								{
									ronlyf.addInvalid();
								}
							}
						}
					}
				}
				
				if (cfi != null)
				{
					HashMap<String, RecordFormat> hmpFormat = new HashMap<String, RecordFormat>();
					for (int i = 0; i < cfi.length; i++)
					{
						hmpFormat.put(cfi[i].componentId, rfControl[i]);
					}
					pResponse.setRecordFormat(hmpFormat);
				}
				if (ronlyf != null)
				{
					pResponse.setReadOnlyFormat(ronlyf);
				}
			}
			finally
			{
				for (IControl control : controls)
				{
					book.addControl(control);
				}
			}
		}
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * A <code>CachedFileHandle</code> holds a file handle of a data provider which is no memory
	 * data row in the object cache, so the client can request the content later via the
	 * identifier of the cache entry (URL <code>jvxfh:oc://dataProvider;identifier</code>).
	 */
	public static final class CachedFileHandle
	{
		/** the file handle. */
		private final IFileHandle fileHandle;
		
		/**
		 * Creates a new instance of <code>CachedFileHandle</code>.
		 * 
		 * @param pFileHandle the file handle
		 */
		public CachedFileHandle(IFileHandle pFileHandle)
		{
			fileHandle = pFileHandle;
		}
		
		/**
		 * Gets the file handle.
		 * 
		 * @return the file handle
		 */
		public IFileHandle getFileHandle()
		{
			return fileHandle;
		}
		
	}	// CachedFileHandle
	
}	// DataAccessUtil
