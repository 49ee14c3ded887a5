/*
 * Registers lambdas and named methods of the test instance as listeners and records every call as
 * a string in calls. The assertions can then check which listeners ran, with which value and in
 * which order. Named methods may take the event parameter or none. JUnit creates a new test
 * instance for each test method, so each test starts with an empty calls list and builds its own
 * handler.
 */
package jvx.rad.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the event dispatching of {@link EventHandler}, {@link RuntimeEventHandler} and
 * {@link CallableHandler}.
 */
public class EventHandlerTest
{
	/**
	 * A listener with one method.
	 */
	public interface ITextListener
	{
		/**
		 * Gets a text.
		 * 
		 * @param pText the text
		 * @throws Throwable if it fails
		 */
		public void textChanged(String pText) throws Throwable;
	}
	
	/** The recorded calls. */
	private List<String> calls = new ArrayList<String>();
	
	/**
	 * Named method with the event parameter.
	 * 
	 * @param pText the text
	 */
	public void doWithParameter(String pText)
	{
		calls.add("param:" + pText);
	}
	
	/**
	 * Named method without parameters.
	 */
	public void doWithout()
	{
		calls.add("none");
	}
	
	/**
	 * Named method that fails with a checked exception.
	 * 
	 * @throws IOException always
	 */
	public void doFail() throws IOException
	{
		throw new IOException("failed");
	}
	
	/**
	 * Listener objects and named methods get the event in the order they were added.
	 * 
	 * @throws Throwable if dispatching fails
	 */
	@Test
	public void testDispatchInOrder() throws Throwable
	{
		EventHandler<ITextListener> handler = new EventHandler<ITextListener>(ITextListener.class);
		
		handler.addListener(pText -> calls.add("object:" + pText));
		handler.addListener(this, "doWithParameter");
		handler.addListener(this, "doWithout");
		// Index 0 puts this listener first, so it runs before the three added earlier.
		handler.addListener(pText -> calls.add("first:" + pText), 0);
		
		handler.dispatchEvent("A");
		
		assertEquals(List.of("first:A", "object:A", "param:A", "none"), calls);
		assertEquals(4, handler.getListenerCount());
		
		// Removes both named-method listeners of this object; the two lambdas remain.
		handler.removeListener(this);
		
		assertEquals(2, handler.getListenerCount());
		
		// With dispatching disabled B reaches no listener, so calls keeps the four entries from A.
		handler.setDispatchEventsEnabled(false);
		handler.dispatchEvent("B");
		
		assertEquals(4, calls.size());
	}
	
	/**
	 * The default listener gets the event only when no other listener is registered.
	 * 
	 * @throws Throwable if dispatching fails
	 */
	@Test
	public void testDefaultListener() throws Throwable
	{
		EventHandler<ITextListener> handler = new EventHandler<ITextListener>(ITextListener.class);
		
		// The default listener runs only while no other listener is registered: A goes to
		// doWithout, B only to doWithParameter.
		handler.setDefaultListener(this, "doWithout");
		handler.dispatchEvent("A");
		
		handler.addListener(this, "doWithParameter");
		handler.dispatchEvent("B");
		
		assertEquals(List.of("none", "param:B"), calls);
	}
	
	/**
	 * The runtime handler wraps checked exceptions, and the wrapper is unwrapped again.
	 */
	@Test
	public void testRuntimeEventHandler()
	{
		RuntimeEventHandler<ITextListener> handler = new RuntimeEventHandler<ITextListener>(ITextListener.class);
		
		handler.addListener(this, "doFail");
		
		// The IOException from doFail leaves dispatchEvent wrapped in a RuntimeException, and
		// getWrappedExceptionAllowSilent gets it back out.
		RuntimeException re = assertThrows(RuntimeException.class, () -> handler.dispatchEvent("A"));
		
		assertTrue(EventHandler.getWrappedExceptionAllowSilent(re) instanceof IOException);
		
		SilentAbortException sae = new SilentAbortException();
		
		// A wrapped SilentAbortException is returned as that same instance.
		assertSame(sae, EventHandler.getWrappedExceptionAllowSilent(new RuntimeException(sae)));
	}
	
	/**
	 * The callable handler passes the event parameters to the named method.
	 */
	@Test
	public void testCallableHandler()
	{
		CallableHandler handler = new CallableHandler(String.class);
		
		handler.addListener(this, "doWithParameter");
		// The lambda gets the event parameters as an array, one element for the single String
		// parameter.
		handler.addListener(pParams -> calls.add("callable:" + pParams.length));
		
		// An array holding one null passes one null parameter, so doWithParameter records
		// param:null.
		handler.dispatchEvent(new Object[] {null});
		handler.dispatchEvent("X");
		
		assertEquals(List.of("param:null", "callable:1", "param:X", "callable:1"), calls);
	}
	
}	// EventHandlerTest
