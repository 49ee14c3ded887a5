/*
 * Makes Swing the factory for the generic components once per class. One test checks that a
 * generic form layout keeps, replaces and forgets constraints as components are added, moved and
 * removed. The other checks that a button's action event reaches a method registered by name on
 * the test instance, which counts the calls in actionCount.
 */
package jvx.rad.genui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.ui.swing.impl.SwingFactory;

import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * Tests the generic form layout and the action handling of generic buttons, with the Swing factory.
 */
public class UIFormLayoutTest
{
	/** The number of calls of {@link #doAction()}. */
	private int actionCount;

	/**
	 * Uses the Swing factory.
	 */
	@BeforeAll
	public static void setUpFactory()
	{
		// Generic components create their Swing counterparts through this factory, so it has to be
		// set before any of them is constructed.
		UIFactoryManager.getFactoryInstance(SwingFactory.class);
	}

	/**
	 * The layout keeps the constraints a component was added with, places components without
	 * constraints in the next column (a new row after the newline count), and forgets the constraints
	 * of removed components.
	 */
	@Test
	public void testConstraints()
	{
		UIFormLayout layout = new UIFormLayout();
		UIPanel panel = new UIPanel(layout);

		UILabel label = new UILabel("Name");
		UIButton button = new UIButton("OK");

		// Explicit constraints for column 1 of row 0, next to the slot the label takes
		// automatically.
		IConstraints cons = layout.getConstraints(1, 0, -1, 0);

		// Added without constraints, so the layout creates them; as the first component it takes
		// column 0 of row 0.
		panel.add(label);
		panel.add(button, cons);

		assertSame(cons, layout.getConstraints(button));
		assertSame(panel, button.getParent());
		assertEquals(2, panel.getComponentCount());

		// label was placed automatically in column 0, row 0: same row anchors as the button
		IConstraints labelCons = layout.getConstraints(label);

		assertSame(layout.getRowTopAnchor(0), labelCons.getTopAnchor());
		assertSame(layout.getColumnLeftAnchor(0), labelCons.getLeftAnchor());

		// moving the button to another row
		IConstraints moved = layout.getConstraints(0, 1);

		layout.setConstraints(button, moved);

		assertSame(moved, layout.getConstraints(button));

		panel.remove(button);

		// After removal getConstraints gives null, even for constraints set through setConstraints
		// just before.
		assertNull(layout.getConstraints(button));
		assertNull(button.getParent());
		assertEquals(1, panel.getComponentCount());
	}

	/**
	 * An action handler added by method name calls that method of the listener object.
	 */
	@Test
	public void testActionMethod()
	{
		UIButton button = new UIButton("Save");

		button.eventAction().addListener(this, "doAction");

		// Dispatches the event directly instead of clicking, so no display is needed; the count is
		// checked right after, so the named method must run synchronously.
		button.eventAction().dispatchEvent(new UIActionEvent(button, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, "Save"));

		assertEquals(1, actionCount);
	}

	/**
	 * The action method of the test.
	 */
	public void doAction()
	{
		actionCount++;
	}
}
