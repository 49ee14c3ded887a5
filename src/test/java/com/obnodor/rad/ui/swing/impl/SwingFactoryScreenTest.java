/*
 * Builds a screen through SwingFactory on the event dispatch thread and checks the Swing bounds
 * and the button's action event. The screen is a frame with a border layout holding a form-layout
 * panel with a label, a text field, a table and a button. All Swing work, including the click and
 * the frame's disposal, runs in one invokeAndWait block, which hands its measurements out through
 * the result array. The assertions then run on the test thread.
 */
package com.obnodor.rad.ui.swing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.component.ITextField;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.ui.layout.IFormLayout;

/**
 * Tests that a screen built from the resources of the {@link SwingFactory} (form layout with a label, a text
 * field, a table and a button with an action listener) is realised as Swing components that lay out and
 * react.
 */
public class SwingFactoryScreenTest
{
	/**
	 * Builds the screen in a frame, checks the layout and clicks the button.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testScreenLaysOutAndReacts() throws Exception
	{
		// Creating a JFrame throws HeadlessException without a display, so the test is skipped
		// rather than failed there.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

		// The click fires on the event dispatch thread, but invokeAndWait returns only after it,
		// so the test thread reads a list that is already filled.
		List<UIActionEvent> actions = new ArrayList<UIActionEvent>();
		// The lambda can only capture effectively final locals, so values leave it through this
		// array. Slots 0 to 3 hold the bounds of the label, field, table and button, slot 4 the
		// panel size and slot 5 the button wrapper.
		Object[] result = new Object[6];

		SwingUtilities.invokeAndWait(() ->
		{
			SwingFactory factory = new SwingFactory();

			IFrame frame = factory.createFrame();
			frame.setLayout(factory.createBorderLayout());

			IPanel panel = factory.createPanel();
			IFormLayout layout = factory.createFormLayout();
			panel.setLayout(layout);

			ILabel label = factory.createLabel();
			label.setText("Name");

			ITextField field = factory.createTextField();
			ITable table = factory.createTable();

			IButton button = factory.createButton();
			button.setText("OK");
			// Every UIActionEvent the button fires is recorded; the final assertions expect
			// exactly one.
			button.eventAction().addListener(actions::add);

			panel.add(label, layout.getConstraints(0, 0));
			// The span (1, 0, -1, 0) runs from column 1 to the last column of row 0, which the
			// assertions check as the field ending at the right margin.
			panel.add(field, layout.getConstraints(1, 0, -1, 0));
			// The span (0, 1, -1, -2) runs from row 1 to the second-last row, so the table fills
			// the rows between the field and the button.
			panel.add(table, layout.getConstraints(0, 1, -1, -2));
			// (-1, -1) is the last column and the last row, which the assertions check as the
			// bottom-right corner.
			panel.add(button, layout.getConstraints(-1, -1));

			frame.add(panel, IBorderLayout.CENTER);
			frame.setSize(500, 400);
			frame.setVisible(true);

			((JFrame)frame.getResource()).validate();

			// Bounds are read after validate has laid out the components and before dispose;
			// getBounds returns a new Rectangle, so the values survive the disposal.
			result[0] = ((Component)label.getResource()).getBounds();
			result[1] = ((Component)field.getResource()).getBounds();
			result[2] = ((Component)table.getResource()).getBounds();
			result[3] = ((Component)button.getResource()).getBounds();
			result[4] = ((Component)panel.getResource()).getSize();

			((AbstractButton)button.getResource()).doClick(0);

			// The IButton wrapper is kept, not its Swing resource, because the event source is
			// compared with it.
			result[5] = button;

			frame.dispose();
		});

		Rectangle labelBounds = (Rectangle)result[0];
		Rectangle fieldBounds = (Rectangle)result[1];
		Rectangle tableBounds = (Rectangle)result[2];
		Rectangle buttonBounds = (Rectangle)result[3];
		java.awt.Dimension panelSize = (java.awt.Dimension)result[4];

		// the label starts at the margins, the field right of it up to the right margin
		assertEquals(10, labelBounds.x);
		// 10 pixels are the margins these assertions expect, and 5 is the gap between neighbouring
		// cells.
		assertEquals(10, labelBounds.y);
		assertEquals(labelBounds.x + labelBounds.width + 5, fieldBounds.x);
		assertEquals(panelSize.width - 10, fieldBounds.x + fieldBounds.width);

		// the table fills the rows between the first and the last row
		assertTrue(tableBounds.y > fieldBounds.y + fieldBounds.height - 1);
		// The table ends exactly one 5-pixel gap above the button.
		assertEquals(buttonBounds.y - 5, tableBounds.y + tableBounds.height);

		// the button sits in the bottom right corner
		assertEquals(panelSize.width - 10, buttonBounds.x + buttonBounds.width);
		assertEquals(panelSize.height - 10, buttonBounds.y + buttonBounds.height);

		// the click reached the action listener with the button as source
		assertEquals(1, actions.size());
		// The source is the factory's IButton wrapper, not the JButton that doClick pressed.
		assertSame(result[5], actions.get(0).getSource());
	}
}
