/*
 * Checks the contract between a web launcher and its clients: what the launcher reports as changed
 * components, and how a click reaches the UI button. getChangedComponents is stateful. The first
 * call after an add reports the whole component, a later call reports only the properties set
 * since the previous call, and reading the changes resets the component's changed flags. Both
 * tests create launchers in the test thread. tearDown then ends every UI access that is still
 * open, so the next test starts with no current launcher.
 */
package com.obnodor.rad.ui.web.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.ui.web.impl.component.WebButton;

import jvx.rad.genui.component.UIButton;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Tests the rules that the REST layer relies on: the launcher of a web session reports new components
 * with all their properties and known components only with their changed properties, and a click of the
 * client fires the action of an enabled button with the UI component as source.
 */
public class WebLauncherChangesTest
{
	/**
	 * Ends the UI access that the new launchers began in the test's thread, so the thread goes on without
	 * their factory.
	 */
	@AfterEach
	public void tearDown()
	{
		// Repeats until getCurrentLauncher returns null, one notifyAfterUI per pass, because the
		// test does not track how many accesses were begun.
		while (WebLauncher.getCurrentLauncher() != null)
		{
			WebLauncher.notifyAfterUI();
		}
	}
	
	/**
	 * Creates a launcher of a session without application.
	 * 
	 * @return the launcher
	 */
	private static WebLauncher createLauncher()
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		// This is the only parameter given. The three other constructor arguments are null, and
		// both tests rely on the launcher working with them null.
		params.put("Application.name", "test");
		
		return new WebLauncher(null, null, params, null);
	}
	
	/**
	 * Gets the changes of a component from all changes.
	 * 
	 * @param pChanges the changes
	 * @param pId the component id
	 * @return the changes of the component or <code>null</code>
	 */
	private static Map<String, Object> find(List<Map<String, Object>> pChanges, String pId)
	{
		for (Map<String, Object> change : pChanges)
		{
			// Calling equals on pId means entries without an id never match. The first matching
			// map is returned.
			if (pId.equals(change.get("id")))
			{
				return change;
			}
		}
		
		return null;
	}
	
	/**
	 * A new button is sent with all properties, an unchanged one not at all, a changed one with the id and
	 * the changed property only; a removed button is reported as removed.
	 */
	@Test
	public void testChangedPropertiesOfButton()
	{
		WebLauncher launcher = createLauncher();
		
		// Created through this launcher's factory, so the cast to WebButton holds and the button
		// reports its changes to this launcher.
		WebButton button = (WebButton)launcher.getFactory().createButton();
		button.setText("Save");
		
		launcher.add(button, "Center");
		
		// This is the first read since the add, so the button is new and its map carries
		// className, text, parent and constraints.
		WebLauncher.ChangedComponents changes = launcher.getChangedComponents();
		
		// The id under which a component appears in the changes is its propertyName.
		Map<String, Object> mpButton = find(changes.getChanges(), button.propertyName());
		
		assertNotNull(mpButton);
		assertEquals("Button", mpButton.get("className"));
		assertEquals("Save", mpButton.get("text"));
		// The parent is the launcher's own propertyName, and the constraints are the exact string
		// passed to add.
		assertEquals(launcher.propertyName(), mpButton.get("parent"));
		assertEquals("Center", mpButton.get("constraints"));
		
		// the change set of the launcher includes the button
		assertTrue(changes.getChangesByName(launcher.propertyName()).getIncluded().contains(mpButton));
		
		// nothing changed
		assertNull(find(launcher.getChangedComponents().getChanges(), button.propertyName()));
		
		// Setting the same text twice must still produce one change entry with one text value, as
		// the asserts below show.
		button.setText("Save all");
		button.setText("Save all");
		
		// The flag stays set until the changes are read, and it is false again after the read.
		assertTrue(button.isChanged("text"));
		
		changes = launcher.getChangedComponents();
		
		mpButton = find(changes.getChanges(), button.propertyName());
		
		// Two entries means the id plus the one changed property, text. No unchanged property is
		// resent.
		assertEquals(2, mpButton.size());
		assertEquals("Save all", mpButton.get("text"));
		// The change set named by the button includes only the button's own map.
		assertEquals(1, changes.getChangesByName(button.propertyName()).getIncluded().size());
		assertFalse(button.isChanged("text"));
		
		launcher.remove(button);
		
		mpButton = find(launcher.getChangedComponents().getChanges(), button.propertyName());
		
		// A removal is reported as a map for the same id with "~remove" set to Boolean.TRUE, not
		// by leaving the id out.
		assertEquals(Boolean.TRUE, mpButton.get("~remove"));
		
		assertSame(null, launcher.getComponentById(button.propertyName()));
	}
	
	/**
	 * A click of the client fires the action listeners of an enabled button, with the UI button as source;
	 * a disabled button ignores the click.
	 */
	@Test
	public void testClickFiresAction()
	{
		WebLauncher launcher = createLauncher();
		
		List<UIActionEvent> liEvents = new ArrayList<UIActionEvent>();
		
		// Makes this launcher current in the thread, so the UIButton created in the try gets its
		// resource from this launcher's factory. The finally ends the access even if creation
		// fails.
		launcher.notifyBeforeUI();
		
		UIButton button;
		
		try
		{
			button = new UIButton("OK");
			button.eventAction().addListener(pEvent -> liEvents.add(pEvent));
			
			// add takes the web-side resource, not the UIButton wrapper.
			launcher.add((IComponent)button.getResource());
		}
		finally
		{
			WebLauncher.notifyAfterUI();
		}
		
		// Finds the same instance by name, so a click on it is the path a client click takes.
		WebButton web = (WebButton)launcher.getComponentByName(((WebButton)button.getResource()).propertyName());
		
		assertSame(button.getResource(), web);
		
		web.click();
		
		assertEquals(1, liEvents.size());
		// The event source is the UIButton wrapper, not the WebButton that was clicked.
		assertSame(button, liEvents.get(0).getSource());
		// The action command is the button's text, "OK".
		assertEquals("OK", liEvents.get(0).getActionCommand());
		
		button.setEnabled(false);
		
		web.click();
		
		// The count is still 1, so the click on the disabled button fired nothing.
		assertEquals(1, liEvents.size());
	}
	
}	// WebLauncherChangesTest
