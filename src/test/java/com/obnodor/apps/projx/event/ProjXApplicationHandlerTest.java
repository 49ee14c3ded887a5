package com.obnodor.apps.projx.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.event.type.app.IAfterCloseErrorListener;
import com.obnodor.apps.projx.event.type.app.IAfterCloseErrorListenerProxy;
import com.obnodor.apps.projx.event.type.app.IAfterCloseWorkScreenListener;
import com.obnodor.apps.projx.event.type.app.IAfterCloseWorkScreenListenerProxy;
import com.obnodor.apps.projx.event.type.app.IBeforeSaveProjXListener;
import com.obnodor.apps.projx.event.type.app.IVetoOpenWorkScreenListener;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;

/**
 * Tests how ProjX hands its application events to an application listener: each event handler
 * calls the named method of the listener, and the {@link IProjXApplicationListenerProxy} forwards
 * it, as a method of {@link IProjXApplicationListener}, to its invocation handler.
 */
public class ProjXApplicationHandlerTest
{
	/**
	 * An application listener registered by method name, as ProjX registers the listener class of
	 * the launcher parameter, gets the before-save event; a veto thrown by the listener comes back
	 * from the dispatch and stops the opening of the screen.
	 */
	@Test
	public void testApplicationListenerThroughProxy()
	{
		List<Object[]> liCalls = new ArrayList<Object[]>();
		
		IProjXApplicationListener listener = new IProjXApplicationListenerProxy((pProxy, pMethod, pArgs) ->
		{
			liCalls.add(new Object[] {pMethod, pArgs[0]});
			
			if ("vetoOpenWorkScreen".equals(pMethod.getName()))
			{
				throw new Exception("No access to " + ((WorkScreenEvent)pArgs[0]).getClassName());
			}
			
			return null;
		});
		
		ProjXApplicationHandler<IBeforeSaveProjXListener> eventBeforeSave = new ProjXApplicationHandler<IBeforeSaveProjXListener>(IBeforeSaveProjXListener.class);
		eventBeforeSave.addListener(listener, "beforeSave");
		
		ProjXApplicationHandler<IVetoOpenWorkScreenListener> eventVeto = new ProjXApplicationHandler<IVetoOpenWorkScreenListener>(IVetoOpenWorkScreenListener.class);
		eventVeto.addListener(listener, "vetoOpenWorkScreen");
		
		eventBeforeSave.dispatchEvent((Object)null);
		
		assertEquals(1, liCalls.size());
		assertEquals("beforeSave", ((java.lang.reflect.Method)liCalls.get(0)[0]).getName());
		assertSame(IProjXApplicationListener.class, ((java.lang.reflect.Method)liCalls.get(0)[0]).getDeclaringClass());
		
		WorkScreenEvent event = new WorkScreenEvent(null, "com.example.OrdersWorkScreen", null, null, null, null);
		
		RuntimeException re = assertThrows(RuntimeException.class, () -> eventVeto.dispatchEvent(event));
		
		assertEquals("No access to com.example.OrdersWorkScreen", re.getCause().getMessage());
		assertSame(event, liCalls.get(1)[1]);
	}
	
	/**
	 * The close-error handler creates its listener from the proxy named after the close-error
	 * listener, and the call reaches the application listener as afterCloseError.
	 */
	@Test
	public void testAfterCloseErrorProxy()
	{
		List<String> liCalls = new ArrayList<String>();
		
		IProjXApplicationListener listener = new IProjXApplicationListenerProxy((pProxy, pMethod, pArgs) -> liCalls.add(pMethod.getName()));
		
		ProjXApplicationHandler<IAfterCloseErrorListener> eventAfterCloseError = new ProjXApplicationHandler<IAfterCloseErrorListener>(IAfterCloseErrorListener.class);
		
		assertTrue(eventAfterCloseError.addListener(listener, "afterCloseError") instanceof IAfterCloseErrorListenerProxy);
		
		eventAfterCloseError.dispatchEvent((Object)null);
		
		assertEquals(List.of("afterCloseError"), liCalls);
	}
	
	/**
	 * The work-screen close handler creates its listener from the proxy named after the work-screen
	 * close listener, and the closed screen's event reaches the application listener.
	 */
	@Test
	public void testAfterCloseWorkScreenProxy()
	{
		List<Object> liCalls = new ArrayList<Object>();
		
		IProjXApplicationListener listener = new IProjXApplicationListenerProxy((pProxy, pMethod, pArgs) -> liCalls.add(pMethod.getName() + ":" + ((WorkScreenEvent)pArgs[0]).getClassName()));
		
		ProjXApplicationHandler<IAfterCloseWorkScreenListener> eventAfterCloseWorkScreen = new ProjXApplicationHandler<IAfterCloseWorkScreenListener>(IAfterCloseWorkScreenListener.class);
		
		assertTrue(eventAfterCloseWorkScreen.addListener(listener, "afterCloseWorkScreen") instanceof IAfterCloseWorkScreenListenerProxy);
		
		eventAfterCloseWorkScreen.dispatchEvent(new WorkScreenEvent(null, "com.example.OrdersWorkScreen", null, null, null, null));
		
		assertEquals(List.of("afterCloseWorkScreen:com.example.OrdersWorkScreen"), liCalls);
	}

}	// ProjXApplicationHandlerTest
