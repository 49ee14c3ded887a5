package com.obnodor.apps.projx.event;

import com.obnodor.apps.projx.Menu;

import java.lang.reflect.InvocationHandler;

import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;

/**
 * The <code>IMenuListenerProxy</code> is a proxy of listener interface
 * IMenuListener. It dispatches the events to all listeners through
 * the invocation handler.
 */
public class IMenuListenerProxy extends AbstractListenerProxy implements IMenuListener
{
	/**
	 * Creates a new <code>IMenuListenerProxy</code>.
	 * 
	 * @param pHandler the invocation handler
	 */
	public IMenuListenerProxy(InvocationHandler pHandler)
	{
		// Every menu call below is forwarded through this handler.
		super(pHandler);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void menuItemAdd(Menu pMenu, String pId) throws Throwable
	{
		dispatch(method("menuItemAdd", new Class[]{Menu.class, String.class}), 
				 new Object[]{pMenu, pId});
	}

	/**
	 * {@inheritDoc}
	 */
	public void menuItemRemove(Menu pMenu, String pId) throws Throwable
	{
		dispatch(method("menuItemRemove", new Class[]{Menu.class, String.class}), 
				 new Object[]{pMenu, pId});
	}

	/**
	 * {@inheritDoc}
	 */
	public void menuItemEnabled(Menu pMenu, String pId, boolean pEnabled) throws Throwable
	{
		// boolean.class must match the primitive parameter, while pEnabled is autoboxed into the
		// Object array.
		dispatch(method("menuItemEnabled", new Class[]{Menu.class, String.class, boolean.class}), 
				 new Object[]{pMenu, pId, pEnabled});
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void menuItemVisible(Menu pMenu, String pId, boolean pEnabled) throws Throwable
	{
		// Here pEnabled carries the visible flag, and the name string selects menuItemVisible.
		dispatch(method("menuItemVisible", new Class[]{Menu.class, String.class, boolean.class}), 
				 new Object[]{pMenu, pId, pEnabled});
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void menuStandardCreate(Menu pMenu) throws Throwable
	{
		dispatch(method("menuStandardCreate", new Class[]{Menu.class}), 
				 new Object[]{pMenu});
	}
}
