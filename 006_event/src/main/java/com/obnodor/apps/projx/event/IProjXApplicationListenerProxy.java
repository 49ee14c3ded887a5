package com.obnodor.apps.projx.event;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.apps.projx.event.type.app.WorkScreenExceptionEvent;

import java.lang.reflect.InvocationHandler;

import javax.rad.application.IContent;
import javax.rad.remote.AbstractConnection;
import javax.rad.remote.CommunicationException;
import javax.rad.remote.MasterConnection;
import javax.rad.ui.IContainer;
import javax.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The <code>IProjXApplicationListenerProxy</code> class helps to redirect all listener methods to a proxy method.
 */
public class IProjXApplicationListenerProxy extends AbstractListenerProxy implements IProjXApplicationListener
{

	/**
	 * Instantiates a new <code>IProjXApplicationListenerProxy</code>.
	 *
	 * @param pHandler the listener handler
	 */
	public IProjXApplicationListenerProxy(InvocationHandler pHandler)
	{
		// The handler receives every call made on this proxy; each method below only packs its
		// name, parameter types and arguments and passes them on.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeSave(ProjX pApplication) throws Throwable
	{
		// The name and the Class array must match the declared listener method exactly, since
		// method() looks it up by signature; a typo or wrong parameter type breaks dispatch for
		// that event only.
		dispatch(method("beforeSave", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterSave(ProjX pApplication) throws Throwable
	{
		dispatch(method("afterSave", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeCommit(ProjX pApplication) throws Throwable
	{
		dispatch(method("beforeCommit", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterCommit(ProjX pApplication) throws Throwable
	{
		dispatch(method("afterCommit", new Class<?>[] {ProjX.class}), new Object[] {pApplication});		
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeRollback(ProjX pApplication) throws Throwable
	{
		dispatch(method("beforeRollback", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterRollback(ProjX pApplication) throws Throwable
	{
		dispatch(method("afterRollback", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeReload(ProjX pApplication) throws Throwable
	{
		dispatch(method("beforeReload", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterReload(ProjX pApplication) throws Throwable
	{
		dispatch(method("afterReload", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeUndo(ProjX pApplication) throws Throwable
	{
		dispatch(method("beforeUndo", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterUndo(ProjX pApplication) throws Throwable
	{
		dispatch(method("afterUndo", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeRedo(ProjX pApplication) throws Throwable
	{
		dispatch(method("beforeRedo", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterRedo(ProjX pApplication) throws Throwable
	{
		dispatch(method("afterRedo", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void vetoOpenWorkScreen(WorkScreenEvent event) throws Throwable
	{
		// Veto events rely on dispatch passing a listener's Throwable back to the caller, which
		// lets a listener stop the work screen from opening.
		dispatch(method("vetoOpenWorkScreen", new Class<?>[] {WorkScreenEvent.class}), new Object[] {event});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeOpenWorkScreen(WorkScreenEvent event) throws Throwable
	{
		dispatch(method("beforeOpenWorkScreen", new Class<?>[] {WorkScreenEvent.class}), new Object[] {event});		
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterOpenWorkScreen(WorkScreenEvent event) throws Throwable
	{
		dispatch(method("afterOpenWorkScreen", new Class<?>[] {WorkScreenEvent.class}), new Object[] {event});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeCloseWorkScreen(WorkScreenEvent event) throws Throwable
	{
		dispatch(method("beforeCloseWorkScreen", new Class<?>[] {WorkScreenEvent.class}), new Object[] {event});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterCloseWorkScreen(WorkScreenEvent event) throws Throwable
	{
		dispatch(method("afterCloseWorkScreen", new Class<?>[] {WorkScreenEvent.class}), new Object[] {event});
	}
	
	/**
	 * {@inheritDoc}
	 */	
	public void beforeDestroyWorkScreen(WorkScreenEvent event) throws Throwable
	{
		dispatch(method("beforeDestroyWorkScreen", new Class<?>[] {WorkScreenEvent.class}), new Object[] {event});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterDestroyWorkScreen(WorkScreenEvent event) throws Throwable
	{
		dispatch(method("afterDestroyWorkScreen", new Class<?>[] {WorkScreenEvent.class}), new Object[] {event});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeConfigureMenu(ProjX pApplication, Menu pMenu) throws Throwable
	{
		// Parameter types are listed in declaration order and the argument array must follow that
		// same order, here the application before the menu.
		dispatch(method("beforeConfigureMenu", new Class<?>[] {ProjX.class, Menu.class}), new Object[] {pApplication, pMenu});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterConfigureMenu(ProjX pApplication, Menu pMenu) throws Throwable
	{
		dispatch(method("afterConfigureMenu", new Class<?>[] {ProjX.class, Menu.class}), new Object[] {pApplication, pMenu});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeOpenConnection(ProjX pApplication, AbstractConnection pConnection) throws Throwable
	{
		// The declared type is AbstractConnection, not the concrete connection class, because
		// lookup uses the signature rather than the runtime type of the argument.
		dispatch(method("beforeOpenConnection", new Class<?>[] {ProjX.class, AbstractConnection.class}), new Object[] {pApplication, pConnection});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterOpenConnection(ProjX pApplication, AbstractConnection pConnection) throws Throwable
	{
		dispatch(method("afterOpenConnection", new Class<?>[] {ProjX.class, AbstractConnection.class}), new Object[] {pApplication, pConnection});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void autoLoginException(ProjX pApplication, MasterConnection pConnection, Throwable pThrowable) throws Throwable
	{
		// The listed type is MasterConnection, matching this method's declaration; listing
		// AbstractConnection here would find no method.
		dispatch(method("autoLoginException", new Class<?>[] {ProjX.class, MasterConnection.class, Throwable.class}), new Object[] {pApplication, pConnection, pThrowable});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeTabMode(ProjX pApplication, boolean pTabMode) throws Throwable
	{
		// The primitive boolean.class is required because the method declares boolean; the
		// argument itself is autoboxed to Boolean in the Object array.
		dispatch(method("beforeTabMode", new Class<?>[] {ProjX.class, boolean.class}), new Object[] {pApplication, pTabMode});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterTabMode(ProjX pApplication, boolean pTabMode) throws Throwable
	{
		dispatch(method("afterTabMode", new Class<?>[] {ProjX.class, boolean.class}), new Object[] {pApplication, pTabMode});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeOpenError(ProjX pApplication, com.obnodor.rad.application.Error pError)
			throws Throwable
	{
		// The fully qualified Error type is needed so it is not confused with java.lang.Error,
		// which would produce a different signature.
		dispatch(method("beforeOpenError", new Class<?>[] {ProjX.class, com.obnodor.rad.application.Error.class}), new Object[] {pApplication, pError});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterCloseError(ProjX pApplication) throws Throwable
	{
		dispatch(method("afterCloseError", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void updateLanguage(ProjX pApplication) throws Throwable
	{
		dispatch(method("updateLanguage", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeLogin(ProjX pApplication) throws Throwable
	{
		dispatch(method("beforeLogin", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeLogout(ProjX pApplication) throws Throwable
	{
		dispatch(method("beforeLogout", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeCommunicationException(ProjX pApplication,
			CommunicationException pException) throws Throwable
	{
		// The before and after variants take the same arguments, so the method name alone tells
		// them apart.
		dispatch(method("beforeCommunicationException", new Class<?>[] {ProjX.class, CommunicationException.class}), new Object[] {pApplication, pException});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterCommunicationException(ProjX pApplication,
			CommunicationException pException) throws Throwable
	{
		dispatch(method("afterCommunicationException", new Class<?>[] {ProjX.class, CommunicationException.class}), new Object[] {pApplication, pException});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void openContainer(ProjX pApplication, IContainer pContainer,
			IContent pContent) throws Throwable
	{
		// Container and content are passed in declaration order; reordering either array breaks
		// the match between types and values.
		dispatch(method("openContainer", new Class<?>[] {ProjX.class, IContainer.class, IContent.class}), new Object[] {pApplication, pContainer, pContent});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void openWorkScreenException(WorkScreenExceptionEvent event)
			throws Throwable
	{
		dispatch(method("openWorkScreenException", new Class<?>[] {WorkScreenExceptionEvent.class}), new Object[] {event});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeNotifyVisible(ProjX pApplication) throws Throwable
	{
		dispatch(method("beforeNotifyVisible", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterNotifyVisible(ProjX pApplication) throws Throwable
	{
		dispatch(method("afterNotifyVisible", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterLoginVisible(ProjX pApplication, ILogin pLoginPanel,
			Boolean pVisible) throws Throwable
	{
		// Boolean.class is the wrapper type here because the method declares Boolean, so a null
		// visible state can be passed through.
		dispatch(method("afterLoginVisible", new Class<?>[] {ProjX.class, ILogin.class, Boolean.class}), new Object[] {pApplication, pLoginPanel, pVisible});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeDestroy(ProjX pApplication) throws Throwable
	{
		dispatch(method("beforeDestroy", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterDestroy(ProjX pApplication) throws Throwable
	{
		dispatch(method("afterDestroy", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void preOpenedScreen(ProjX.PreOpenedWorkScreen openWorkScreenEvent)
			throws Throwable
	{
		// The nested type ProjX.PreOpenedWorkScreen is part of the signature and must be named
		// through its outer class.
		dispatch(method("preOpenedScreen", new Class<?>[] {ProjX.PreOpenedWorkScreen.class}), new Object[] {openWorkScreenEvent});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void beforeInitUser(ProjX pApplication) throws Throwable
	{
		dispatch(method("beforeInitUser", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}

	/**
	 * {@inheritDoc}
	 */	
	public void afterInitUser(ProjX pApplication) throws Throwable
	{
		dispatch(method("afterInitUser", new Class<?>[] {ProjX.class}), new Object[] {pApplication});
	}
		
}
