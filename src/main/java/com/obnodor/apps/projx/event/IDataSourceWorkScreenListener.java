package com.obnodor.apps.projx.event;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

/**
 * The <code>IDataSourceWorkScreenListener</code> listens to all save, reload and notify events of a data source work screen.
 */
public interface IDataSourceWorkScreenListener
{

	/**
	 * Called for the event <code>beforeSave</code>.
	 * 
	 * @param pDSWS the DataSourceWorkScreen
	 * @throws Throwable if the listener fails
	 */
	public void beforeSave(DataSourceWorkScreen pDSWS) throws Throwable;

	/**
	 * Called for the event <code>afterSave</code>.
	 * 
	 * @param pDSWS the DataSourceWorkScreen
	 * @throws Throwable if the listener fails
	 */
	public void afterSave(DataSourceWorkScreen pDSWS) throws Throwable;

	/**
	 * Called for the event <code>beforeReload</code>.
	 * 
	 * @param pDSWS the DataSourceWorkScreen
	 * @throws Throwable if the listener fails
	 */
	public void beforeReload(DataSourceWorkScreen pDSWS) throws Throwable;

	/**
	 * Called for the event <code>afterReload</code>.
	 * 
	 * @param pDSWS the DataSourceWorkScreen
	 * @throws Throwable if the listener fails
	 */
	public void afterReload(DataSourceWorkScreen pDSWS) throws Throwable;

	/**
	 * Called for the event <code>afterNotifyVisible</code>.
	 * 
	 * @param pDSWS the DataSourceWorkScreen
	 * @throws Throwable if the listener fails
	 */
	public void afterNotifyVisible(DataSourceWorkScreen pDSWS) throws Throwable;

	/**
	 * Called for the event <code>afterNotifyDestroy</code>.
	 * 
	 * @param pDSWS the DataSourceWorkScreen
	 * @throws Throwable if the listener fails
	 */
	public void afterNotifyDestroy(DataSourceWorkScreen pDSWS) throws Throwable;

	/**
	 * Called for the event <code>afterNotifyActivate</code>.
	 * 
	 * @param pDSWS the DataSourceWorkScreen
	 * @throws Throwable if the listener fails
	 */
	public void afterNotifyActivate(DataSourceWorkScreen pDSWS) throws Throwable;

}	// IDataSourceWorkScreenListener
