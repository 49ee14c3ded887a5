package com.obnodor.rad.server.http.rest.transfer.partial.command.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.server.http.rest.bean.request.api.MouseRequest;
import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.ui.event.UIMouseEvent;

/**
 * Tests the mouse event commands of the JSON UI API: the button that the client sends reaches the
 * mouse listeners of the component as the button mask of {@link UIMouseEvent}.
 */
public class MouseCommandTest
{
	/**
	 * A pressed right button is button 3 and the popup trigger; a pressed middle button is
	 * button 2.
	 */
	@Test
	public void testPressedButton()
	{
		List<UIMouseEvent> liEvents = new ArrayList<UIMouseEvent>();
		
		WebComponent comp = new WebComponent();
		comp.eventMousePressed().addListener(pEvent -> liEvents.add(pEvent));
		
		MousePressedCommand command = new MousePressedCommand(null, null);
		
		MouseRequest request = new MouseRequest();
		request.setButton(MouseRequest.MouseButton.Right);
		command.handleEvent(comp, request);
		
		request.setButton(MouseRequest.MouseButton.Middle);
		command.handleEvent(comp, request);
		
		assertEquals(2, liEvents.size());
		assertEquals(UIMouseEvent.BUTTON3_MASK, liEvents.get(0).getModifiers());
		assertTrue(liEvents.get(0).isPopupTrigger());
		assertEquals(UIMouseEvent.BUTTON2_MASK, liEvents.get(1).getModifiers());
		assertEquals(false, liEvents.get(1).isPopupTrigger());
	}
	
}	// MouseCommandTest
