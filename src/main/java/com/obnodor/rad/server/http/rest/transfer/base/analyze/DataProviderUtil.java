package com.obnodor.rad.server.http.rest.transfer.base.analyze;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.rad.application.ApplicationUtil;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.FetchResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.MetaDataResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;
import com.obnodor.rad.ui.web.impl.WebLauncher;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;

import java.util.HashMap;
import java.util.List;

import jvx.rad.application.IContent;
import jvx.rad.genui.UIComponent;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.container.ITabsetPanel;

/**
 * The <code>DataProviderUtil</code> does provide a set of useful methods
 * to handle data access response.
 *  
 */
public final class DataProviderUtil
{

	/**
	 * Hidden constructor prevents instantiation.
	 */
	private DataProviderUtil()
	{
	}
	
	/**
	 * Adds the data request for all changed and used DataRows and the affected
	 * meta data requests.
	 * 
	 * @param pLauncher the current mobile launcher instance.
	 * @param pResponse the current list of responses.
	 * @param pContent the initial content array.
	 * @param pReadAheadLimit the optional read ahead limit.
	 * @throws ModelException If the {@link DataRow}'s metadata cannot be requested
	 */
	public static void addDataResponse(MobileLauncher pLauncher, List<ApplicationResponse> pResponse, IContent[] pContent, int pReadAheadLimit) throws ModelException
	{
		WebLauncher.ChangedComponents chc = pLauncher.getChangedComponents();
		
		HashMap<String, Boolean> hmpMetaDone = new HashMap<String, Boolean>();
		
		// first check all used datarows which were marked as having no controls,
		// these are added to the changed datarows
		String[] saNames = chc.getChangedDataRowNames();
		String[] saUsedNames = chc.getUsedDataRowNames();
		String sRowName;
		DataRow row;
		
		for (int i = 0; i < saUsedNames.length; i++)
		{
			sRowName = saUsedNames[i];
			
			row = (DataRow) pLauncher.getDataRowByName(sRowName);
			
			// Rows flagged during an earlier call as having no controls are retried now and
			// appended to the changed names, even if saNames already holds them.
			if (row != null && row.getObject("#preload#nocontrols") != null)
			{
				//reset the control flag
				row.putObject("#preload#nocontrols", null);
				
				if (row.getObject("#preload#metadata") != null)
				{
					// Metadata already sent for this row in an earlier call is marked done so it
					// is not requested again.
					hmpMetaDone.put(sRowName, Boolean.TRUE);
				}
				
				saNames = ArrayUtil.add(saNames, sRowName);
			}
		}
		
		int iMaxRecords = pReadAheadLimit;
		
		// A limit of zero or less means the caller gave none, so the launcher default is used.
		if (iMaxRecords <= 0)
		{
			iMaxRecords = pLauncher.getReadAheadLimit();
		}
		
		// set the calculated read ahead limit to the components to know
		// during the display
		for (int i = 0; i < pContent.length; i++)
		{
			if (pContent[i] instanceof UIComponent)
			{
				((UIComponent)pContent[i]).putObject("#readAheadLimit", Integer.valueOf(iMaxRecords));
			}
		}
		
		if (saNames != null)
		{
			HashMap<String, Boolean> hmpDataDone = new HashMap<String, Boolean>();
			int iResponseCheckStart = 0;
			int iCnt;
			int iCurrSize;
			String sProviderName;
			
			for (int i = 0, cnt = saNames.length; i < cnt; i++)
			{		
				// ignore application datarow which is
				// shown through this call...
				row = (DataRow) pLauncher.getDataRowByName(saNames[i]);
				
				// The application datarow is skipped; it is delivered by the call that shows it.
				if (Boolean.TRUE.equals(row.getObject("#mark#application")))
				{
					continue;
				}
				
				iCurrSize = pResponse.size();
				
				// add meta data request if not lazy loading was requested...
				if (!Boolean.TRUE.equals(row.getObject("mobile:METADATA_LAZYLOADING")))
				{
					// only add a metadata request for datarows which was not added
					// to the response when it was initialized...
					if (hmpMetaDone.get(saNames[i]) == null)
					{
						pResponse.addAll(DataAccessUtil.createMetaDataResponse(pLauncher, saNames[i], null));
					}
					
					// add data request if not lazy loading was requested...
					if (!Boolean.TRUE.equals(row.getObject("mobile:DATA_LAZYLOADING")))
					{
						// only add a data request for datarows which was not added
						// to the response when it was initialized...
						if (hmpDataDone.get(saNames[i]) == null)
						{
							IDataBook book;
							
							String sRemoteName;
							
							if (row instanceof IDataBook)
							{
								book = (IDataBook)row;
								
								sRemoteName = book.getName();
							}
							else
							{
								sRemoteName = null;
							}
							
							//datarows of sub storages are ignored
							if (sRemoteName == null || sRemoteName.indexOf(".subStorages.") < 0)
							{
								// A filter editor row gets a full fetch (limit -1) only while its
								// editor holds a value; it assumes the first control's event
								// source is a FilterEditor.
								if (Boolean.TRUE.equals(row.getObject(FilterEditor.class.getName())))
								{
									if (((FilterEditor)((IComponent)row.getControls()[0]).getEventSource()).getValue() != null)
									{
										pResponse.addAll(
											DataAccessUtil.createFetchResponse(pLauncher, saNames[i], null, null, null, 0, -1));
									}
								}
								
								if (row.getObject(ILinkedCellEditor.class.getName()) == null && 
									row.getObject(FilterEditor.class.getName()) == null &&
								    (DataProviderUtil.isShowing(row.getControls()) || row.getObject("#name") != null))
								{
									int iRowMaxRecords = iMaxRecords;
									
									if (Boolean.TRUE.equals(row.getObject("mobile:FETCH_ALL")))
									{
										// A row that asks for FETCH_ALL fetches every record;
										// other rows keep the read ahead limit.
										iRowMaxRecords = -1;
									}
									
									pResponse.addAll(
											DataAccessUtil.createFetchResponse(pLauncher, saNames[i], null, null, null, 0, iRowMaxRecords));
								}
								else
								{
									// rows without controls are marked to be checked
									// again with the used datarows
									if (row.getControls().length == 0)
									{
										// A row with no controls is flagged so the next call picks
										// it up from the used datarow names.
										row.putObject("#preload#nocontrols", Boolean.TRUE);
									}
									
									LoggerFactory.getInstance(DataProviderUtil.class).debug("Ignore special datarow: ", saNames[i]);
								}
							}
						}
					}
					else
					{
						// requested lazy loading, so set flag
						hmpDataDone.put(saNames[i], Boolean.TRUE);
					}
				}
				else
				{
					hmpMetaDone.put(saNames[i], Boolean.TRUE);
				}
				
				// find all responses to check which datarow name was affected
				// to set server internal flag
				if (iCurrSize != pResponse.size())
				{
					iCnt = pResponse.size();
					
					ApplicationResponse ares;
					
					for (int ii = iResponseCheckStart; ii < iCnt; ii++)
					{
						sProviderName = null;
						
						ares = pResponse.get(ii);
						
						if (ares instanceof MetaDataResponse)
						{
							sProviderName = ((MetaDataResponse)ares).getDataProvider();	
							
							hmpMetaDone.put(sProviderName, Boolean.TRUE);
							
							row = (DataRow) pLauncher.getDataRowByName(sProviderName);
							
							row.putObject("#preload#metadata", Boolean.TRUE);
						}
						else if (ares instanceof FetchResponse)
						{
							sProviderName = ((FetchResponse)ares).getDataProvider();
							
							hmpDataDone.put(sProviderName, Boolean.TRUE);
							
							row = (DataRow) pLauncher.getDataRowByName(sProviderName);
							
							row.putObject("#preload#data", Boolean.TRUE);
						}
					}
					
					// The next scan starts at the last response of this pass, so that response is
					// checked twice; marking it again has no further effect.
					iResponseCheckStart = pResponse.size()-1;
				}
			}
		}
	}
	
	/**
	 * Checks if meta data for given rows already requested and return data
	 * 
	 * @param pRow the row to check
	 * @return true if meta data already preloaded on first startup.
	 */
	public static boolean isMetaDataPreloaded(DataRow pRow)
	{
		return Boolean.TRUE.equals(pRow.getObject("#preload#metadata"));
	}
	
	/**
	 * Checks if any of the given components are visible (including container visibilities).
	 * 
	 * @param pControls the controls to check
	 * @return if any component is visible
	 */
	private static boolean isShowing(IControl[] pControls)
	{
		// A row counts as showing as soon as the first notified or launcher-attached control is
		// visible; later controls are not checked.
		if (pControls.length > 0)
		{
			for (int  i = 0; i < pControls.length; i++)
			{
				if (pControls[i] instanceof UIComponent)
				{
					if (((UIComponent)pControls[i]).isNotified())
					{
						return isVisible((IComponent)pControls[i]);
					}
				}
				else if (pControls[i] instanceof IComponent)
				{
					IComponent component = (IComponent)pControls[i];
					
					if (ApplicationUtil.getLauncher(component) != null)
					{
						return isVisible(component);
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Checks if the given component and all its parents are visible and,
	 * inside tabsets, on the selected tab.
	 * 
	 * @param pComponent the component to check
	 * @return <code>true</code> if the component is visible
	 */
	private static boolean isVisible(IComponent pComponent)
	{
		IComponent component = pComponent;
		IContainer parent;
		
		// Walks up the parent chain; reaching a null parent means every ancestor was visible and
		// selected.
		while (component != null && component.isVisible())
		{
			parent = component.getParent();
			
			if (parent instanceof ITabsetPanel)
			{
				ITabsetPanel tab = (ITabsetPanel)parent;
				
				// Inside a tabset only the selected tab counts as visible, even if the component
				// itself is visible.
				if (tab.getSelectedIndex() != tab.indexOf(component))
				{
					return false; //not the selected TAB
				}
			}
			
			component = parent;
		}
		
		return component == null;
	}
	
}	// DataProviderUtil
