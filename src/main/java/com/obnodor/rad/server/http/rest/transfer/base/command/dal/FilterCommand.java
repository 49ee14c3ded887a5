/*
 * Applies a filter to a named data book from a client request and returns the filtered rows.
 * updateUI looks up an optional editor component and, if it has a linked cell editor, gets a
 * search condition from it for the request value. It ANDs that with an explicit filter condition
 * or filter from the request and sets the result on the book. Then the linked editor may select a
 * row in the filtered book. addResponse adds metadata on request and a fetch from the requested
 * start row, formatted by the editor when it implements ICellFormatable.
 */
package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.Filter;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.FilterCondition;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.FilterRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AbstractScreenCommand;
import com.obnodor.rad.ui.web.impl.celleditor.WebLinkedCellEditor;
import com.obnodor.rad.ui.web.impl.control.WebEditor;
import com.obnodor.rad.ui.web.impl.control.WebTable;

import java.util.List;

import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.control.ICellFormatable;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link FilterCommand} class filters a {@link IDataBook}.
 */
public class FilterCommand extends AbstractScreenCommand
{
	/**
	 * Creates an {@link FilterCommand} to filter a {@link IDataBook} by either a filter condition or a value and a column name.
	 *  
	 * @param pRouter the command router
	 * @param pRequest the request with either the filter condition or the value and the name of the attribute
	 */
	public FilterCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateUI() throws Throwable
	{
		FilterRequest request  = (FilterRequest)getRequest().cast(FilterRequest.class);
		
		MobileLauncher launcher = getLauncher();
		
		Object oValue = request.getValue();

		// An empty string counts as no value, so "" needs no editor and the linked editor's search
		// receives null.
		if (oValue != null && oValue.toString().length() == 0)
		{
			oValue = null;
		}

		String sEditorId = request.getEditorComponentId();
		IComponent compEditor = null;

		if (sEditorId != null)
		{
			compEditor = Util.getComponentById(launcher, sEditorId, false);
		}

		// A value can only be turned into a condition through an editor's cell editor, so it is
		// rejected when the id is missing or matches no component.
		if (oValue != null && compEditor == null)
		{
			throw new IllegalArgumentException("Can't filter by value without valid editComponentId (no editor found with given id).");
		}

		IDataRow row = DataAccessUtil.getDataRowByName(launcher, request.getDataProvider());

		ICellEditor ced = null;
		IDataRow editedDataRow = null;
		String sColumnName = null;

		if (compEditor instanceof WebEditor)
		{
			WebEditor editor = (WebEditor)compEditor;

			ced = (ICellEditor)editor.getProperty("cellEditor", null);
			editedDataRow = editor.getDataRow();
			sColumnName = editor.getColumnName();
		}
		else if (compEditor instanceof WebTable)
		{
			String[] sCols = request.getColumnNames();
			editedDataRow = ((WebTable)compEditor).getDataBook();
			// For a table the cell editor is resolved only when exactly one column name is sent.
			// With no columns or several, ced stays null and the value adds no condition.
			if (sCols != null && sCols.length == 1)
			{
				sColumnName = sCols[0];
				ced = (ICellEditor)Util.getResource(UICellEditor.getCellEditor(editedDataRow, sColumnName));
			}
		}
		
		if (row instanceof IDataBook)
		{
			IDataBook book = (IDataBook)row;

			try 
			{
				Object o = null;

				// Only a linked cell editor yields a search condition from the edited row, column
				// and value; every other cell editor leaves o null.
				if (ced != null && ced instanceof WebLinkedCellEditor)
				{
					WebLinkedCellEditor wced = (WebLinkedCellEditor)ced;

					o = wced.getSearchCondition(editedDataRow, sColumnName, oValue);
				}

				ICondition condFilter = null;
				FilterCondition fcon = request.getFilterCondition();

				// A filter condition in the request takes precedence; the plain filter is read
				// only when no condition is sent.
				if (fcon != null)
				{
					condFilter = DataAccessUtil.toCondition(fcon);
				}
				else
				{
					Filter filter = request.getFilter();

					if (filter != null)
					{
						condFilter = DataAccessUtil.toCondition(filter);
					}
				}

				// Both conditions present: they are ANDed. Only one present: it is used alone.
				// Neither present: o stays null and the book gets a null filter.
				if (o != null && condFilter != null)
				{
					o = ((ICondition)o).and(condFilter);
				}
				else if (condFilter != null)
				{
					o = condFilter;
				}

				book.setFilter((ICondition)o);

				if (ced != null && ced instanceof WebLinkedCellEditor)
				{
					WebLinkedCellEditor wced = (WebLinkedCellEditor)ced;
					// Runs after setFilter so the linked editor sees the already filtered book
					// when it tries to select a row.
					wced.selectedRowWhenPossible(editedDataRow, sColumnName, book);
				}
			}
			catch(ModelException me)
			{
				// Model failures from condition building, filtering or selection are passed to the
				// shared exception handler instead of leaving the method directly.
				ExceptionHandler.raise(me);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
	{
		super.addResponse(pResponse);
		
		MobileLauncher launcher = getLauncher();
		FilterRequest request  = (FilterRequest)getRequest().cast(FilterRequest.class);

		// add metadata if requested
		if (request.isIncludeMetaData())
		{
			pResponse.addAll(DataAccessUtil.createMetaDataResponse(launcher, request.getDataProvider(), null));
		}

		String sEditorId = request.getEditorComponentId();
		IComponent compEditor = null;

		if (sEditorId != null)
		{
			// The editor is looked up again because addResponse keeps nothing from updateUI; here
			// it serves only as an optional cell formatter.
			compEditor = Util.getComponentById(launcher, sEditorId, false);
		}
		
		// Unlike FetchCommand, the request filter is not passed to the fetch (null), because the
		// book already carries the filter set in updateUI.
		int iRowCount = DataAccessUtil.getRowCount(launcher, request);
		
		// add values of data
		pResponse.addAll(DataAccessUtil.createFetchResponse(launcher, request.getDataProvider(), 
		                                 compEditor instanceof ICellFormatable ? (ICellFormatable) compEditor : null,
		                                 null, null, request.getFromRow(), iRowCount));

	}
}
