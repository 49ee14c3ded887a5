package com.obnodor.apps.projx.event;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.apps.projx.event.type.app.WorkScreenExceptionEvent;
import jvx.rad.application.IContent;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.CommunicationException;
import jvx.rad.remote.MasterConnection;
import jvx.rad.ui.IContainer;

/**
 * The <code>IProjXApplicationListener</code> listens to all application events of a {@link ProjX} application.
 */
public interface IProjXApplicationListener
{

	/**
	 * Called for the event <code>beforeSave</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void beforeSave(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>afterSave</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void afterSave(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>beforeCommit</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void beforeCommit(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>afterCommit</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void afterCommit(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>beforeRollback</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void beforeRollback(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>afterRollback</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void afterRollback(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>beforeReload</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void beforeReload(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>afterReload</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void afterReload(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>beforeUndo</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void beforeUndo(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>afterUndo</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void afterUndo(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>beforeRedo</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void beforeRedo(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>afterRedo</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void afterRedo(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>vetoOpenWorkScreen</code>.
	 * 
	 * @param pEvent the WorkScreenEvent
	 * @throws Throwable if the listener fails
	 */
	public void vetoOpenWorkScreen(WorkScreenEvent pEvent) throws Throwable;

	/**
	 * Called for the event <code>beforeOpenWorkScreen</code>.
	 * 
	 * @param pEvent the WorkScreenEvent
	 * @throws Throwable if the listener fails
	 */
	public void beforeOpenWorkScreen(WorkScreenEvent pEvent) throws Throwable;

	/**
	 * Called for the event <code>afterOpenWorkScreen</code>.
	 * 
	 * @param pEvent the WorkScreenEvent
	 * @throws Throwable if the listener fails
	 */
	public void afterOpenWorkScreen(WorkScreenEvent pEvent) throws Throwable;

	/**
	 * Called for the event <code>beforeCloseWorkScreen</code>.
	 * 
	 * @param pEvent the WorkScreenEvent
	 * @throws Throwable if the listener fails
	 */
	public void beforeCloseWorkScreen(WorkScreenEvent pEvent) throws Throwable;

	/**
	 * Called for the event <code>afterCloseWorkScreen</code>.
	 * 
	 * @param pEvent the WorkScreenEvent
	 * @throws Throwable if the listener fails
	 */
	public void afterCloseWorkScreen(WorkScreenEvent pEvent) throws Throwable;

	/**
	 * Called for the event <code>beforeDestroyWorkScreen</code>.
	 * 
	 * @param pEvent the WorkScreenEvent
	 * @throws Throwable if the listener fails
	 */
	public void beforeDestroyWorkScreen(WorkScreenEvent pEvent) throws Throwable;

	/**
	 * Called for the event <code>afterDestroyWorkScreen</code>.
	 * 
	 * @param pEvent the WorkScreenEvent
	 * @throws Throwable if the listener fails
	 */
	public void afterDestroyWorkScreen(WorkScreenEvent pEvent) throws Throwable;

	/**
	 * Called for the event <code>beforeConfigureMenu</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param pMenu the Menu
	 * @throws Throwable if the listener fails
	 */
	public void beforeConfigureMenu(ProjX pProjX, Menu pMenu) throws Throwable;

	/**
	 * Called for the event <code>afterConfigureMenu</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param pMenu the Menu
	 * @throws Throwable if the listener fails
	 */
	public void afterConfigureMenu(ProjX pProjX, Menu pMenu) throws Throwable;

	/**
	 * Called for the event <code>beforeOpenConnection</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param pConnection the AbstractConnection
	 * @throws Throwable if the listener fails
	 */
	public void beforeOpenConnection(ProjX pProjX, AbstractConnection pConnection) throws Throwable;

	/**
	 * Called for the event <code>afterOpenConnection</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param pConnection the AbstractConnection
	 * @throws Throwable if the listener fails
	 */
	public void afterOpenConnection(ProjX pProjX, AbstractConnection pConnection) throws Throwable;

	/**
	 * Called for the event <code>autoLoginException</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param pConnection the MasterConnection
	 * @param th the Throwable
	 * @throws Throwable if the listener fails
	 */
	public void autoLoginException(ProjX pProjX, MasterConnection pConnection, Throwable th) throws Throwable;

	/**
	 * Called for the event <code>beforeTabMode</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param pTabModeNew the boolean
	 * @throws Throwable if the listener fails
	 */
	public void beforeTabMode(ProjX pProjX, boolean pTabModeNew) throws Throwable;

	/**
	 * Called for the event <code>afterTabMode</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param pTabModeNew the boolean
	 * @throws Throwable if the listener fails
	 */
	public void afterTabMode(ProjX pProjX, boolean pTabModeNew) throws Throwable;

	/**
	 * Called for the event <code>beforeOpenError</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param pError the Error
	 * @throws Throwable if the listener fails
	 */
	public void beforeOpenError(ProjX pProjX, com.obnodor.rad.application.Error pError) throws Throwable;

	/**
	 * Called for the event <code>afterCloseError</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void afterCloseError(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>updateLanguage</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void updateLanguage(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>beforeLogin</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void beforeLogin(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>beforeLogout</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void beforeLogout(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>beforeCommunicationException</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param ce the CommunicationException
	 * @throws Throwable if the listener fails
	 */
	public void beforeCommunicationException(ProjX pProjX, CommunicationException ce) throws Throwable;

	/**
	 * Called for the event <code>afterCommunicationException</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param ce the CommunicationException
	 * @throws Throwable if the listener fails
	 */
	public void afterCommunicationException(ProjX pProjX, CommunicationException ce) throws Throwable;

	/**
	 * Called for the event <code>openContainer</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param pContainer the IContainer
	 * @param pContent the IContent
	 * @throws Throwable if the listener fails
	 */
	public void openContainer(ProjX pProjX, IContainer pContainer, IContent pContent) throws Throwable;

	/**
	 * Called for the event <code>openWorkScreenException</code>.
	 * 
	 * @param pEvent the WorkScreenExceptionEvent
	 * @throws Throwable if the listener fails
	 */
	public void openWorkScreenException(WorkScreenExceptionEvent pEvent) throws Throwable;

	/**
	 * Called for the event <code>beforeNotifyVisible</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void beforeNotifyVisible(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>afterNotifyVisible</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void afterNotifyVisible(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>afterLoginVisible</code>.
	 * 
	 * @param pProjX the ProjX
	 * @param pLoginPanel the ILogin
	 * @param pVisible the Boolean
	 * @throws Throwable if the listener fails
	 */
	public void afterLoginVisible(ProjX pProjX, ILogin pLoginPanel, Boolean pVisible) throws Throwable;

	/**
	 * Called for the event <code>beforeDestroy</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void beforeDestroy(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>afterDestroy</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void afterDestroy(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>preOpenedScreen</code>.
	 * 
	 * @param pEvent the PreOpenedWorkScreen
	 * @throws Throwable if the listener fails
	 */
	public void preOpenedScreen(ProjX.PreOpenedWorkScreen pEvent) throws Throwable;

	/**
	 * Called for the event <code>beforeInitUser</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void beforeInitUser(ProjX pProjX) throws Throwable;

	/**
	 * Called for the event <code>afterInitUser</code>.
	 * 
	 * @param pProjX the ProjX
	 * @throws Throwable if the listener fails
	 */
	public void afterInitUser(ProjX pProjX) throws Throwable;

}	// IProjXApplicationListener
