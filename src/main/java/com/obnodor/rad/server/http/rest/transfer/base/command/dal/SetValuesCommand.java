package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.SetValuesRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;
import com.obnodor.util.type.StringUtil;

import java.sql.Types;
import java.util.List;

import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>SetValuesCommand</code> sets the values to the current selected {@link IDataRow}.
 * 
 * @see SetValuesRequest
 */
public class SetValuesCommand extends AbstractDataCommand
{
	
	/**
	 * Creates a new instance of <code>SetValuesCommand</code>.
	 * 
	 * @param pRouter the command router
	 * @param pRequest the incoming request
	 */
	public SetValuesCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() throws Throwable
	{
		SetValuesRequest request = getRequest().cast(SetValuesRequest.class);
		
		MobileLauncher launcher = getLauncher();
		
		String sProvider = request.getDataProvider();
		
		//select the record
		try
		{
			// The row is selected first, so the values below go to the record the client addresses
			// by filter or row number, not to whatever row was current.
			DataAccessUtil.selectRecord(launcher,
						    sProvider,
						    request.getFilter(), 
						    request.getRowNumber(),
						    false);
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
		
		IDataRow row = launcher.getDataRowByName(sProvider);
		
		try
		{
			String sName = request.getEditorColumnName();
									
			// The read-only check only runs when an editor column is named; the columns in
			// getColumnNames are not checked here.
			if (!StringUtil.isEmpty(sName))
			{
				if (row.getRowDefinition().getColumnDefinition(sName).isReadOnly())
				{
					throw new ModelException("Column \"" + sName + "\" is read only and may not be changed!");
				}
			}
			
			String[] sCols = request.getColumnNames();
			Object[] oVals = request.getValues();
			
			// Conversion must happen before setEditorValues, because binary columns arrive as
			// lists of numbers and the row expects byte arrays.
			convertValues(row.getRowDefinition(), sCols, oVals);
			
			row.setEditorValues(sCols, oVals);
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
	{
		super.addResponse(pResponse);
		
		SetValuesRequest request = getRequest().cast(SetValuesRequest.class);
		
		// The row is sent back after the change so the client sees values the model may have
		// adjusted.
		sendData(DataAccessUtil.getDataRowByName(getLauncher(), request.getDataProvider()), false);
	}
	
	/**
	 * Converts all binary column values, sent as lists of numbers, to byte arrays.
	 * 
	 * @param rdef {@link IRowDefinition}
	 * @param pColumns the columns
	 * @param pValues the values
	 * @throws ModelException if a column definition can't be found
	 */
	private void convertValues(IRowDefinition rdef, String[] pColumns, Object[] pValues) throws ModelException
	{
		// A null column or value array means there is nothing to convert, and both arrays are left
		// untouched.
		if (pColumns == null)
		{
			return;
		}
		
		if (pValues == null)
		{
			return;
		}
		
		for (int i = 0; i < pColumns.length; i++)
		{
			//-2 is the binary type identifier
			if (rdef.getColumnDefinition(pColumns[i]).getDataType().getTypeIdentifier() == Types.BINARY && 
				i < pValues.length)
			{
				Object oValue = pValues[i];
				
				if (oValue instanceof List)
				{
					List list = (List)oValue;
					
					// Only the first entry is type checked; e.g. [1, 2, 255] becomes bytes 1, 2,
					// -1 through byteValue truncation.
					if (!list.isEmpty())
					{
						Object entry = list.get(0);
						
						if (entry instanceof Number)
						{
							byte[] byData = new byte[list.size()];
							
							for (int j = 0; j < byData.length; j++)
							{
								byData[j] = ((Number)list.get(j)).byteValue();
							}
							
							oValue = byData;
						}
					}					
					else
					{
						// An empty list stands for no data and is stored as null rather than a
						// zero-length array.
						oValue = null;
					}
					
					pValues[i] = oValue;
				}
			}
		}
	}

}	// SetValuesCommand
