package com.obnodor.rad.server.http.rest.command.legacy;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.ActionRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.ButtonResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.message.InformationView;
import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.util.ArrayUtil;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.control.ITable;

/**
 * The <code>PressButtonCommand</code> press a button on the UI and return all changed components.
 *  
 */	
public class PressButtonCommand extends AbstractActionCommand
{
	/** a list of all managed books */
	private List<IDataBook> liManagedBooks;
	/** a list of all changed databooks */
	private List<String> liChangedBooks;   

	/**
	 * Creates a new instance of <code>PressButtonCommand</code>.
	 *  
	 * @param pRouter the current Router
	 * @param pRequest the request, which represent the current command
	 */
	public PressButtonCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() throws Throwable
	{
		super.init();
		
		// Reset so changes from an earlier run of this instance are not reported again.
		liChangedBooks = null;

		ActionRequest request = getRequest().cast(ActionRequest.class);
		
		//component wich fires the action/button
		WebComponent comp = (WebComponent)ServerUtil.getComponentById(getLauncher(), request.getAction(), true);

		// The component is cast without a null check, so the action id must resolve to a
		// component.
		IContainer conParent = comp.getParent();
		
		// we search/traverse up the event source.. if we find a
		//  DataSourceWorkScreen we install the listener for DataBook and DataRow
		while (conParent != null)
		{
			IComponent compEvent = Util.getComponent(conParent).getEventSource();
			
			if (compEvent instanceof DataSourceWorkScreen)
			{
				RemoteDataSource rds = ((DataSourceWorkScreen)compEvent).getDataSource();
				
				IDataBook[] books = rds.getDataBooks();
	
				liManagedBooks = new ArrayUtil<IDataBook>();
				
				for (int i = 0; i < books.length; i++)
				{
					// Insert, update, delete, reload and restore all mark the book changed; value
					// changes go through doValueChanged, which only handles rows that are
					// databooks.
					books[i].eventAfterInserting().addInternalListener(this, "doBookChanged");
					books[i].eventAfterUpdating().addInternalListener(this, "doBookChanged");
					books[i].eventAfterDeleting().addInternalListener(this, "doBookChanged");
					
					books[i].eventAfterReload().addInternalListener(this, "doBookChanged");
					books[i].eventAfterRestore().addInternalListener(this, "doBookChanged");
					
					books[i].eventValuesChanged().addInternalListener(this, "doValueChanged");
					
					// Each book is remembered so destroy can remove exactly the listeners added
					// here.
					liManagedBooks.add(books[i]);
				}
				
				conParent = null;
			}
			else
			{
				conParent = conParent.getParent();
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
		
		ButtonResponse bresp = new ButtonResponse();
		
		// Changed ids are sent only when at least one table was affected.
		if (liChangedBooks != null && !liChangedBooks.isEmpty())
		{
			bresp.setChangedComponents(liChangedBooks);
		}

		pResponse.add(bresp);
		
		// With no changed tables and no download or upload pending, a "Completed." message is
		// shown so the client still gets feedback.
		if (liChangedBooks == null || liChangedBooks.isEmpty())
		{
			MobileLauncher launcher = getLauncher();
			
			if (!launcher.hasDownloadParameter() && !launcher.hasUploadParameter())
			{
				pResponse.add(new InformationView(translate("Completed.")));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() throws Throwable
	{
		super.destroy();
		
		// Listeners are removed from every managed book so this command is not called after its
		// lifetime ends.
		if (liManagedBooks != null)
		{
			for (IDataBook book : liManagedBooks)
			{
				book.eventAfterInserting().removeInternalListener(this);
				book.eventAfterUpdating().removeInternalListener(this);
				book.eventAfterDeleting().removeInternalListener(this);
				
				book.eventValuesChanged().removeInternalListener(this);
				
				book.eventAfterReload().removeInternalListener(this);
				book.eventAfterRestore().removeInternalListener(this);
			}
		}
		
		liChangedBooks = null;
		liManagedBooks = null;
	}
	
	/**
	 * Add the component Id which
	 * correspond to the databook of a table 
	 * change.
	 * 
	 * @param pBook the changed databook
	 */
	private void addChanged(IDataBook pBook)
	{
		if (liChangedBooks == null)
		{
			liChangedBooks = new ArrayUtil<String>();
		}

		// Only the first ITable bound to the book is recorded; setting i to anz ends the loop. A
		// book with no table adds nothing.
		IControl[] controls = pBook.getControls();
		
		if (controls != null)
		{
			int anz = controls.length;
			String sId;
			for (int i = 0; i < anz; i++)
			{
				if (controls[i] instanceof ITable)
				{
					sId = Util.getComponentId((ITable)controls[i]);
					
					// Duplicates are skipped, so a table changed many times appears once.
					if (!liChangedBooks.contains(sId))
					{
						liChangedBooks.add(sId);
					}
					i = anz;
				}
			}
		}
	}
	
	/**
	 * Will be called when table changed. Add table-id to changed components.
	 * 
	 * @param pEvent the changed databook
	 */
	public void doBookChanged(DataBookEvent pEvent)
	{
		addChanged(pEvent.getChangedDataBook());
	}

	/**
	 * Will be called when values changed. Try to find table and add table-id to changed components.
	 * 
	 * @param pEvent event with information about changed values
	 */
	public void doValueChanged(DataRowEvent pEvent)
	{
		IDataRow row = pEvent.getChangedDataRow(); 
		if (row instanceof IDataBook)
		{
			addChanged((IDataBook)row);
		}
	}
	
}
