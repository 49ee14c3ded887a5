package com.obnodor.apps.projx.event;

import com.obnodor.apps.projx.Menu;

/**
 * The <code>IMenuListener</code> is informed when menu items of a {@link Menu} are added, removed, enabled, made visible or when the standard menu is created.
 */
public interface IMenuListener
{

	/**
	 * Called for the event <code>menuItemAdd</code>.
	 * 
	 * @param pMenu the Menu
	 * @param pId the String
	 * @throws Throwable if the listener fails
	 */
	public void menuItemAdd(Menu pMenu, String pId) throws Throwable;

	/**
	 * Called for the event <code>menuItemRemove</code>.
	 * 
	 * @param pMenu the Menu
	 * @param pId the String
	 * @throws Throwable if the listener fails
	 */
	public void menuItemRemove(Menu pMenu, String pId) throws Throwable;

	/**
	 * Called for the event <code>menuItemEnabled</code>.
	 * 
	 * @param pMenu the Menu
	 * @param pId the String
	 * @param pEnabled the boolean
	 * @throws Throwable if the listener fails
	 */
	public void menuItemEnabled(Menu pMenu, String pId, boolean pEnabled) throws Throwable;

	/**
	 * Called for the event <code>menuItemVisible</code>.
	 * 
	 * @param pMenu the Menu
	 * @param pId the String
	 * @param pEnabled the boolean
	 * @throws Throwable if the listener fails
	 */
	public void menuItemVisible(Menu pMenu, String pId, boolean pEnabled) throws Throwable;

	/**
	 * Called for the event <code>menuStandardCreate</code>.
	 * 
	 * @param pMenu the Menu
	 * @throws Throwable if the listener fails
	 */
	public void menuStandardCreate(Menu pMenu) throws Throwable;

}	// IMenuListener
