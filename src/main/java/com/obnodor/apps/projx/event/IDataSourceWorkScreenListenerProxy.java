/*
 * Forwards each data source work screen callback to the invocation handler given at construction.
 * Every method builds the same call: it names itself, lists DataSourceWorkScreen as its one
 * parameter type, wraps the screen in a one-element array and passes both to the inherited
 * dispatch.
 */
package com.obnodor.apps.projx.event;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The <code>IDataSourceWorkScreenListenerProxy</code> is a proxy of listener interface
 * IDataSourceWorkScreenListener. It dispatches the events to all listeners through
 * the invocation handler.
 */
public class IDataSourceWorkScreenListenerProxy extends AbstractListenerProxy implements IDataSourceWorkScreenListener
{
    /**
     * Creates a new <code>IDataSourceWorkScreenListenerProxy</code>.
     * 
     * @param pHandler the invocation handler
     */
    public IDataSourceWorkScreenListenerProxy(InvocationHandler pHandler)
    {
        // The superclass keeps the handler, where dispatch reaches it; this class holds no fields
        // of its own.
        super(pHandler);
    }

	/**
	 * {@inheritDoc}
	 */
	public void beforeSave(DataSourceWorkScreen pDSWS) throws Throwable
	{
		// The name and class array must match the interface method exactly, since the compiler
		// does not check the string.
		dispatch(method("beforeSave", new Class[]{DataSourceWorkScreen.class}), new Object[]{pDSWS});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterSave(DataSourceWorkScreen pDSWS) throws Throwable
	{
		dispatch(method("afterSave", new Class[]{DataSourceWorkScreen.class}), new Object[]{pDSWS});
	}

	/**
	 * {@inheritDoc}
	 */
	public void beforeReload(DataSourceWorkScreen pDSWS) throws Throwable
	{
		dispatch(method("beforeReload", new Class[]{DataSourceWorkScreen.class}), new Object[]{pDSWS});
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterReload(DataSourceWorkScreen pDSWS) throws Throwable
	{
		dispatch(method("afterReload", new Class[]{DataSourceWorkScreen.class}), new Object[]{pDSWS});
	}

    /**
     * {@inheritDoc}
     */
    public void afterNotifyVisible(DataSourceWorkScreen pDSWS) throws Throwable
    {
        // Nothing here catches, so any Throwable from dispatch reaches the caller of this
        // callback.
        dispatch(method("afterNotifyVisible", new Class[]{DataSourceWorkScreen.class}), new Object[]{pDSWS});
    }
    
    /**
     * {@inheritDoc}
     */
    public void afterNotifyDestroy(DataSourceWorkScreen pDSWS) throws Throwable
    {
        dispatch(method("afterNotifyDestroy", new Class[]{DataSourceWorkScreen.class}), new Object[]{pDSWS});
    }

    /**
     * {@inheritDoc}
     */
    public void afterNotifyActivate(DataSourceWorkScreen pDSWS) throws Throwable
    {
        // A null screen still goes into the array as null; the proxy makes no checks of its own.
        dispatch(method("afterNotifyActivate", new Class[]{DataSourceWorkScreen.class}), new Object[]{pDSWS});
    }

}
