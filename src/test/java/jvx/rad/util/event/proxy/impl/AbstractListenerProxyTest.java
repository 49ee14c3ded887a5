/*
 * Checks two paths of listener dispatch. An EventHandler built for IItemListener must return an
 * instance of the nested IItemListenerProxy, and its dispatchEvent must reach this test's doAdded.
 * A proxy built directly must hand its interface Method and arguments to its InvocationHandler.
 * Both tests record into the shared calls list. JUnit 5 creates a new test instance for each test
 * method by default, so each assertion sees only its own entries.
 */
package jvx.rad.util.event.proxy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import jvx.rad.util.EventHandler;

/**
 * Tests that an {@link EventHandler} uses the hand written listener proxy and that the proxy
 * dispatches through {@link AbstractListenerProxy}.
 */
public class AbstractListenerProxyTest
{
	/**
	 * A listener with two methods.
	 */
	public interface IItemListener
	{
		/**
		 * An item was added.
		 * 
		 * @param pName the item name
		 * @param pIndex the item index
		 * @throws Throwable if it fails
		 */
		public void itemAdded(String pName, int pIndex) throws Throwable;
		
		/**
		 * An item was removed.
		 * 
		 * @param pName the item name
		 * @throws Throwable if it fails
		 */
		public void itemRemoved(String pName) throws Throwable;
	}
	
	/**
	 * The proxy of {@link IItemListener}, written like the project's proxies.
	 */
	public static class IItemListenerProxy extends AbstractListenerProxy implements IItemListener
	{
		/**
		 * Creates a new <code>IItemListenerProxy</code>.
		 * 
		 * @param pHandler the invocation handler
		 */
		public IItemListenerProxy(InvocationHandler pHandler)
		{
			super(pHandler);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void itemAdded(String pName, int pIndex) throws Throwable
		{
			// Two parameters need the array form. int.class matches the primitive in the interface
			// signature, and pIndex is boxed into the argument array.
			dispatch(method("itemAdded", new Class<?>[] {String.class, int.class}), new Object[] {pName, pIndex});
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void itemRemoved(String pName) throws Throwable
		{
			dispatch(method("itemRemoved", String.class), pName);
		}
	}
	
	/** The recorded calls. */
	private List<String> calls = new ArrayList<String>();
	
	/**
	 * Named method for added items.
	 * 
	 * @param pName the item name
	 * @param pIndex the item index
	 */
	public void doAdded(String pName, int pIndex)
	{
		// Records name@index, so dispatching "A" and 3 adds A@3.
		calls.add(pName + "@" + pIndex);
	}
	
	/**
	 * The handler creates the proxy class and the call reaches the named method.
	 * 
	 * @throws Throwable if dispatching fails
	 */
	@Test
	public void testProxyDispatch() throws Throwable
	{
		// itemAdded is the only interface method this handler dispatches. addListener below binds
		// it by name to doAdded.
		EventHandler<IItemListener> handler = new EventHandler<IItemListener>(IItemListener.class, "itemAdded");
		
		IItemListener listener = handler.addListener(this, "doAdded");
		
		assertTrue(listener instanceof IItemListenerProxy);
		// The proxy must compare equal to the target it forwards to, here this test instance.
		assertTrue(listener.equals(this));
		// The handler's text starts with the target's class name, which shows that it wraps this
		// test object.
		assertTrue(((AbstractListenerProxy)listener).getHandler().toString().startsWith(getClass().getName()));
		
		// The two values fill itemAdded's String and int parameters and are passed on to doAdded.
		handler.dispatchEvent("A", Integer.valueOf(3));
		
		assertEquals(List.of("A@3"), calls);
	}
	
	/**
	 * A proxy hands the interface method and the arguments to its handler.
	 * 
	 * @throws Throwable if dispatching fails
	 */
	@Test
	public void testDispatchToHandler() throws Throwable
	{
		// A lambda serves as the InvocationHandler. It ignores pProxy and returns null, which fits
		// the void interface method.
		IItemListenerProxy proxy = new IItemListenerProxy((pProxy, pMethod, pArgs) -> 
		{
			// getDeclaringClass yields IItemListener, so the Method handed over is the interface's
			// own and not the proxy class's.
			calls.add(pMethod.getDeclaringClass().getSimpleName() + "." + pMethod.getName() + ":" + pArgs[0]);
			
			return null;
		});
		
		proxy.itemRemoved("B");
		
		assertEquals(List.of("IItemListener.itemRemoved:B"), calls);
	}
	
}	// AbstractListenerProxyTest
