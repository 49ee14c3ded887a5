/*
 * Forwards every application callback to the invocation handler given at construction: save,
 * commit, rollback, reload, undo and redo, work screen opening, closing and destruction, menu
 * setup, connections, tab mode, errors, language, login, logout, visibility and user
 * initialisation. Each method hands the inherited dispatch a method looked up by its own name and
 * declared parameter types, plus an array of its arguments in the same order. The class keeps no
 * fields, so calls share no state here and the proxy imposes no call order; before and after pairs
 * are linked only by their names.
 */
package com.obnodor.apps.projx.event;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.apps.projx.event.type.app.WorkScreenExceptionEvent;

import java.lang.reflect.InvocationHandler;

import jvx.rad.application.IContent;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.CommunicationException;
import jvx.rad.remote.MasterConnection;
import jvx.rad.ui.IContainer;
import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The <code>IProjXApplicationListenerProxy</code> is a proxy of listener interface
 * IProjXApplicationListener. It dispatches the events to all listeners through
 * the invocation handler.
 */
public class IProjXApplicationListenerProxy extends AbstractListenerProxy implements IProjXApplicationListener
{
	/**
	 * Creates a new <code>IProjXApplicationListenerProxy</code>.
	 * 
	 * @param pHandler the invocation handler
	 */
	public IProjXApplicationListenerProxy(InvocationHandler pHandler)
	{
		// The superclass keeps the handler, and each dispatch below reaches it from there.
		super(pHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeSave(ProjX pProjX) throws Throwable
	{
		// The string and class array must name the interface method exactly, as the compiler does
		// not check them; renaming a listener method means editing both here.
		dispatch(method("beforeSave", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterSave(ProjX pProjX) throws Throwable
	{
		// Each after call is a separate dispatch; nothing here ties it to the matching before
		// call.
		dispatch(method("afterSave", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeCommit(ProjX pProjX) throws Throwable
	{
		// Commit callbacks, like save, pass only the application as their single argument.
		dispatch(method("beforeCommit", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterCommit(ProjX pProjX) throws Throwable
	{
		dispatch(method("afterCommit", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeRollback(ProjX pProjX) throws Throwable
	{
		// Rollback follows the same one-argument form; the argument array length must equal the
		// class array length.
		dispatch(method("beforeRollback", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterRollback(ProjX pProjX) throws Throwable
	{
		dispatch(method("afterRollback", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeReload(ProjX pProjX) throws Throwable
	{
		dispatch(method("beforeReload", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterReload(ProjX pProjX) throws Throwable
	{
		dispatch(method("afterReload", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeUndo(ProjX pProjX) throws Throwable
	{
		// Undo and redo below use the same one-argument form as save and commit.
		dispatch(method("beforeUndo", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterUndo(ProjX pProjX) throws Throwable
	{
		dispatch(method("afterUndo", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeRedo(ProjX pProjX) throws Throwable
	{
		dispatch(method("beforeRedo", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterRedo(ProjX pProjX) throws Throwable
	{
		dispatch(method("afterRedo", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void vetoOpenWorkScreen(WorkScreenEvent pEvent) throws Throwable
	{
		// Work screen callbacks take a single WorkScreenEvent instead of the application, so the
		// class array lists only that event type.
		dispatch(method("vetoOpenWorkScreen", new Class[]{WorkScreenEvent.class}), new Object[]{pEvent});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeOpenWorkScreen(WorkScreenEvent pEvent) throws Throwable
	{
		dispatch(method("beforeOpenWorkScreen", new Class[]{WorkScreenEvent.class}), new Object[]{pEvent});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterOpenWorkScreen(WorkScreenEvent pEvent) throws Throwable
	{
		dispatch(method("afterOpenWorkScreen", new Class[]{WorkScreenEvent.class}), new Object[]{pEvent});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeCloseWorkScreen(WorkScreenEvent pEvent) throws Throwable
	{
		// Close and destroy callbacks forward the same event type; the proxy tells them apart only
		// by the method name.
		dispatch(method("beforeCloseWorkScreen", new Class[]{WorkScreenEvent.class}), new Object[]{pEvent});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterCloseWorkScreen(WorkScreenEvent pEvent) throws Throwable
	{
		dispatch(method("afterCloseWorkScreen", new Class[]{WorkScreenEvent.class}), new Object[]{pEvent});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeDestroyWorkScreen(WorkScreenEvent pEvent) throws Throwable
	{
		dispatch(method("beforeDestroyWorkScreen", new Class[]{WorkScreenEvent.class}), new Object[]{pEvent});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterDestroyWorkScreen(WorkScreenEvent pEvent) throws Throwable
	{
		dispatch(method("afterDestroyWorkScreen", new Class[]{WorkScreenEvent.class}), new Object[]{pEvent});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeConfigureMenu(ProjX pProjX, Menu pMenu) throws Throwable
	{
		// With two parameters the argument array keeps the declared order, application first, so
		// it lines up with the class array.
		dispatch(method("beforeConfigureMenu", new Class[]{ProjX.class, Menu.class}), new Object[]{pProjX, pMenu});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterConfigureMenu(ProjX pProjX, Menu pMenu) throws Throwable
	{
		dispatch(method("afterConfigureMenu", new Class[]{ProjX.class, Menu.class}), new Object[]{pProjX, pMenu});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeOpenConnection(ProjX pProjX, AbstractConnection pConnection) throws Throwable
	{
		// The connection is declared as AbstractConnection, so the lookup uses that class even
		// when a subclass instance is passed.
		dispatch(method("beforeOpenConnection", new Class[]{ProjX.class, AbstractConnection.class}), new Object[]{pProjX, pConnection});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterOpenConnection(ProjX pProjX, AbstractConnection pConnection) throws Throwable
	{
		dispatch(method("afterOpenConnection", new Class[]{ProjX.class, AbstractConnection.class}), new Object[]{pProjX, pConnection});
	}

	/**
	 * {@inheritDoc}
	 */
	public void autoLoginException(ProjX pProjX, MasterConnection pConnection, Throwable th) throws Throwable
	{
		// Here the connection parameter is declared MasterConnection, so the class array must say
		// MasterConnection rather than AbstractConnection; the throwable travels as an ordinary
		// argument and is not thrown by this method.
		dispatch(method("autoLoginException", new Class[]{ProjX.class, MasterConnection.class, Throwable.class}), new Object[]{pProjX, pConnection, th});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeTabMode(ProjX pProjX, boolean pTabModeNew) throws Throwable
	{
		// The class array uses the primitive boolean.class to match the signature, while the value
		// itself is autoboxed to Boolean to fit into the Object array.
		dispatch(method("beforeTabMode", new Class[]{ProjX.class, boolean.class}), new Object[]{pProjX, pTabModeNew});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterTabMode(ProjX pProjX, boolean pTabModeNew) throws Throwable
	{
		dispatch(method("afterTabMode", new Class[]{ProjX.class, boolean.class}), new Object[]{pProjX, pTabModeNew});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeOpenError(ProjX pProjX, com.obnodor.rad.application.Error pError) throws Throwable
	{
	    // Error is written fully qualified because an unqualified Error would resolve to
	    // java.lang.Error, which every Java file imports implicitly.
	    dispatch(method("beforeOpenError", new Class[]{ProjX.class, com.obnodor.rad.application.Error.class}), new Object[]{pProjX, pError});	    
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterCloseError(ProjX pProjX) throws Throwable
	{
	    dispatch(method("afterCloseError", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateLanguage(ProjX pProjX) throws Throwable
	{
	    // Like the other single-argument callbacks, only the application is passed on.
	    dispatch(method("updateLanguage", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeLogin(ProjX pProjX) throws Throwable
	{
	    dispatch(method("beforeLogin", new Class[]{ProjX.class}), new Object[]{pProjX});
	}

    /**
     * {@inheritDoc}
     */
    public void beforeLogout(ProjX pProjX) throws Throwable
    {
        // Logout has only a before callback here; no after counterpart is forwarded.
        dispatch(method("beforeLogout", new Class[]{ProjX.class}), new Object[]{pProjX});
    }

    /**
     * {@inheritDoc}
     */
    public void beforeCommunicationException(ProjX pProjX, CommunicationException ce) throws Throwable
    {
        // The CommunicationException is passed as data in the array; listeners receive it without
        // this method throwing it.
        dispatch(method("beforeCommunicationException", new Class[]{ProjX.class, CommunicationException.class}), new Object[]{pProjX, ce});
    }

    /**
     * {@inheritDoc}
     */
    public void afterCommunicationException(ProjX pProjX, CommunicationException ce) throws Throwable
    {
        dispatch(method("afterCommunicationException", new Class[]{ProjX.class, CommunicationException.class}), new Object[]{pProjX, ce});
    }

    /**
     * {@inheritDoc}
     */
    public void openContainer(ProjX pProjX, IContainer pContainer, IContent pContent) throws Throwable
    {
        // Three arguments travel in declared order: application, container, then content.
        dispatch(method("openContainer", new Class[]{ProjX.class, IContainer.class, IContent.class}), new Object[]{pProjX, pContainer, pContent});
    }

    /**
     * {@inheritDoc}
     */
    public void openWorkScreenException(WorkScreenExceptionEvent pEvent) throws Throwable
    {
        // Failures while opening a work screen arrive wrapped in their own event type rather than
        // as a raw throwable.
        dispatch(method("openWorkScreenException", new Class[]{WorkScreenExceptionEvent.class}), new Object[]{pEvent});
    }
    
    /**
     * {@inheritDoc}
     */
    public void beforeNotifyVisible(ProjX pProjX) throws Throwable
    {
        dispatch(method("beforeNotifyVisible", new Class[]{ProjX.class}), new Object[]{pProjX});
    }

    /**
     * {@inheritDoc}
     */
    public void afterNotifyVisible(ProjX pProjX) throws Throwable
    {
        dispatch(method("afterNotifyVisible", new Class[]{ProjX.class}), new Object[]{pProjX});
    }

    /**
     * {@inheritDoc}
     */
    public void afterLoginVisible(ProjX pProjX, ILogin pLoginPanel, Boolean pVisible) throws Throwable
    {
        // The visibility flag is declared Boolean, not boolean, so the class array uses
        // Boolean.class and a null value is passed on as null.
        dispatch(method("afterLoginVisible", new Class[]{ProjX.class, ILogin.class, Boolean.class}), new Object[]{pProjX, pLoginPanel, pVisible});
    }

    /**
     * {@inheritDoc}
     */
    public void beforeDestroy(ProjX pProjX) throws Throwable
    {
        dispatch(method("beforeDestroy", new Class[]{ProjX.class}), new Object[]{pProjX});
    }

    /**
     * {@inheritDoc}
     */
    public void afterDestroy(ProjX pProjX) throws Throwable
    {
        // Destroy callbacks come in a before and after pair like save and commit.
        dispatch(method("afterDestroy", new Class[]{ProjX.class}), new Object[]{pProjX});
    }

    /**
     * {@inheritDoc}
     */
    public void preOpenedScreen(ProjX.PreOpenedWorkScreen pEvent) throws Throwable
    {
        // PreOpenedWorkScreen is a nested type of ProjX, so its class literal is written through
        // the outer class.
        dispatch(method("preOpenedScreen", new Class[]{ProjX.PreOpenedWorkScreen.class}), new Object[]{pEvent});
    }

    /**
     * {@inheritDoc}
     */
    public void beforeInitUser(ProjX pProjX) throws Throwable
    {
        dispatch(method("beforeInitUser", new Class[]{ProjX.class}), new Object[]{pProjX});
    }

    /**
     * {@inheritDoc}
     */
    public void afterInitUser(ProjX pProjX) throws Throwable
    {
        // A new callback is forwarded by adding a method built the same way as this one.
        dispatch(method("afterInitUser", new Class[]{ProjX.class}), new Object[]{pProjX});
    }

}
