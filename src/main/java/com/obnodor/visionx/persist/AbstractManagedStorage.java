package com.obnodor.visionx.persist;

import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.Configuration.ApplicationListOption;
import com.obnodor.visionx.server.AppManager;

import java.util.List;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.event.DataBookEvent;

/**
 * <code>AbstractManagedStorage</code> provides convenient methods for all storage used within application maps.
 */
public abstract class AbstractManagedStorage extends AbstractMemStorage
{

	/** <code>true</code> if build should be called automatically. */
	private boolean automaticBuildEnabled = true;
	/** <code>true</code> if the VisionX application could be used. */
	private boolean visionXEnabled = false;
	
	/**
	 * Creates an application maps storage.
	 */
	public AbstractManagedStorage()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void loadData(MemDataBook pMemDataBook, ICondition pFilterCondition) throws ModelException
	{
		// The book is closed and reopened so earlier rows are discarded before reloading.
		pMemDataBook.close();
		// Must be seet, otherwise fetch with a condition would still filter each row.
		pMemDataBook.setFilter(null);
		pMemDataBook.open();

		loadApplicationData(pMemDataBook, pFilterCondition);
		
		// The filter is applied only after loading, so it restricts what is shown, not what is
		// loaded.
		if (pFilterCondition != null)
		{
			pMemDataBook.setFilter(pFilterCondition);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void insert(DataBookEvent pEvent) throws ModelException
	{
		AppManager manager = getAppManager(pEvent);			
		insert(manager, pEvent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void update(DataBookEvent pEvent) throws ModelException
	{
		IDataRow originalRow = pEvent.getOriginalDataRow();			
		IDataRow updatedRow = pEvent.getChangedDataBook();
		
		String originalId = (String)originalRow.getValue("APPL_ID");
		
		// APPL_ID selects the application and its file, so changing it is rejected. A null
		// original APPL_ID throws NullPointerException here.
		if (!originalId.equals(updatedRow.getValue("APPL_ID")))
		{
			throw new ModelException("It is not allowed to change the application [" + originalId + " -> " + updatedRow.getValue("APPL_ID") + "]!");
		}
		
		AppManager manager = getAppManager(pEvent);			
		update(manager, pEvent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void delete(DataBookEvent pEvent) throws ModelException
	{
		AppManager manager = getAppManager(pEvent);			
		delete(manager, pEvent);
	}

	/**
	 * Loads the data into the <code>pMemDataBook</code> for a certain application.
	 * 
	 * @param pAppManager the related application for all of the data.
	 * @param pMemDataBook the databook to which the data should be loaded.
	 * @throws ModelException if loading data fails
	 */
	protected abstract void loadData(AppManager pAppManager, MemDataBook pMemDataBook) throws ModelException;
	
	/**
	 * Inserts a new row into the storage for an application.
	 * 
	 * @param pAppManager the related application for all of the data.
	 * @param pEvent the event containing the new row.
	 * @throws ModelException if insert fails
	 */
	protected abstract void insert(AppManager pAppManager, DataBookEvent pEvent) throws ModelException;

	/**
	 * Updates the storage for the application.
	 * 
	 * @param pAppManager the related application for all of the data.
	 * @param pEvent the event containing the updated row and the original.
	 * @throws ModelException if update fails
	 */
	protected abstract void update(AppManager pAppManager, DataBookEvent pEvent) throws ModelException;

	/**
	 * Deletes the data from storage for an application. 
	 * 
	 * @param pAppManager the related application for all of the data.
	 * @param pEvent the event containing the row to delete.
	 * @throws ModelException if deletion fails
	 */
	protected abstract void delete(AppManager pAppManager, DataBookEvent pEvent) throws ModelException;
	
	/**
	 * Determines whether the VisionX application could be used.
	 * 
	 * @return <code>true</code> if the VisionX application could be used
	 */
	protected boolean isVisionXEnabled()
	{
		return visionXEnabled;
	}
	
	/**
	 * Defines the usage of the VisionX application.
	 * 
	 * @param pVisionXEnabled <code>true</code> if the VisionX application could be used
	 */
	void setVisionXEnabled(boolean pVisionXEnabled)
	{
		visionXEnabled = pVisionXEnabled;
	}

	/**
	 * Gets the application by extracting the application name out of the event.
	 * 
	 * @param pEvent the event
	 * @return the resolved application for the event
	 * @throws ModelException if resolving fails
	 */
	protected AppManager getAppManager(DataBookEvent pEvent) throws ModelException
	{
		IDataRow databook = pEvent.getChangedDataBook();			
		String applicationName = (String)databook.getValue("APPL_ID");
		
		return getAppManager(applicationName);
	}
	
	/**
	 * Gets the application for the application name.
	 * 
	 * @param pApplicationName the application name
	 * @return the resolved application for the event
	 */
	protected AppManager getAppManager(String pApplicationName)
	{
		// "visionx" is resolved to the VisionX application only when enabled; otherwise it is
		// treated as an ordinary name.
		return isVisionXEnabled() && "visionx".equals(pApplicationName) ?
			   AppManager.getVisionX() : AppManager.getInstance(pApplicationName);
	}

	/**
	 * Loads the data for the extracted applications.
	 * 
	 * @param pMemDataBook the databook in which the data should be loaded.
	 * @param pFilterCondition the condition, it should be only one equality compare with the application.
	 * @throws ModelException if loading data fails
	 */
	protected void loadApplicationData(MemDataBook pMemDataBook, ICondition pFilterCondition) throws ModelException
	{
		if (pFilterCondition == null)
		{
			// all applications
			List<String> applicationNames = AppManager.listApplicationNames(ApplicationListOption.Visible);

			if (isVisionXEnabled())
			{
				// The returned list is modified in place and must be mutable.
				applicationNames.add("visionx");
			}
			
			AppManager manager;
			
			for (String applicationName : applicationNames)
			{
				// Names that are no longer valid applications are skipped quietly.
				if (Configuration.isApplication(applicationName))
				{
					manager = getAppManager(applicationName);
					
					if (automaticBuildEnabled)
					{
						// Each application is built before its data is read, so loading waits for
						// the build.
						manager.build();
					}
				
					loadData(manager, pMemDataBook);
				}
			}
		}
		else
		{
			// one application
			String applicationName = getApplicationName(pFilterCondition);
			
			// A condition without an APPL_ID equality loads nothing at all.
			if (applicationName != null && Configuration.isApplication(applicationName))
			{
				AppManager manager = getAppManager(applicationName);
				
				if (automaticBuildEnabled)
				{
					manager.build();
				}
				
				loadData(manager, pMemDataBook);
			}
		}
	}
	
	/**
	 * Defines the automatic build call behavior.
	 * 
	 * @param pAutomaticBuildEnabled <code>true</code> if the automatic call should be used
	 */
	protected void setAutomaticBuildEnabled(boolean pAutomaticBuildEnabled)
	{
		automaticBuildEnabled = pAutomaticBuildEnabled;
	}

	/**
	 * Determines whether the automatic build call.
	 * 
	 * @return <code>true</code> if the automatic has to be used
	 */
	protected boolean isAutomaticBuildEnabled()
	{
		return automaticBuildEnabled;
	}

	/**
	 * Finds the application name in the condition.
	 * 
	 * @param pFilterCondition the condition
	 * @return the application name, <code>null</code> if none was found
	 */
	protected String getApplicationName(ICondition pFilterCondition)
	{
		return (String)Filter.getEqualsValue(pFilterCondition, "APPL_ID");
	}
	
}
