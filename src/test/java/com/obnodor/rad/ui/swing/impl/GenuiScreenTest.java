/*
 * Builds a screen from generic UI components with SwingFactory as the factory, shows it in a
 * JFrame, and checks the resulting Swing components by their bounds, data binding and events.
 * Components are built and changed only on the event thread. Objects pass out of those lambdas
 * through a shared result array, and empty invokeAndWait calls drain pending events before any
 * state is read. The last part paints a see-through label over see-through and white panels and
 * reads screen pixels with a Robot, polling through waitFor until the expected image appears. The
 * frame is disposed in finally.
 */
package com.obnodor.rad.ui.swing.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.ext.JVxButton;
import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.rad.ui.swing.ext.JVxTable;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;

/**
 * Tests that a screen of generic UI components (form layout with a label, an editor, a table and a button
 * with an action handler) is realised by the {@link SwingFactory} as Swing components that lay out and react.
 */
public class GenuiScreenTest
{
	/**
	 * Builds the screen, checks the Swing components and their layout, and clicks the button, which selects
	 * another row that the editor and the table then show. A label with a see-through background in a see-through panel
	 * shows only its last text on a band that keeps its colour.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testGenuiScreen() throws Exception
	{
		// Without a display the test is skipped, since it shows a frame and reads the screen.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");

		// Slots 0 to 5 carry the components, frame and book out of the event thread; slot 6 later
		// carries the status label.
		Object[] result = new Object[8];

		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				// With SwingFactory set, getResource returns the Swing components cast below.
				UIFactoryManager.getFactoryInstance(SwingFactory.class);

				MemDataBook book = new MemDataBook();
				book.setName("persons");
				book.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
				book.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
				book.open();

				book.insert(false);
				book.setValue("ID", BigDecimal.valueOf(1));
				book.setValue("NAME", "Anna");
				book.insert(false);
				book.setValue("ID", BigDecimal.valueOf(2));
				book.setValue("NAME", "Bert");
				book.saveAllRows();
				book.setSelectedRow(0);

				UIFormLayout layout = new UIFormLayout();
				UIPanel panel = new UIPanel(layout);

				UILabel label = new UILabel("Name");
				UIEditor editor = new UIEditor(book, "NAME");
				UITable table = new UITable(book);
				UIButton button = new UIButton("Next");
				button.eventAction().addListener(pEvent -> book.setSelectedRow(1));

				// The label sits at (0,0) and the editor spans row 0 from column 1 to the last.
				// The table spans all columns from row 1 to the second last row, and the button
				// sits in the last cell.
				panel.add(label, layout.getConstraints(0, 0));
				panel.add(editor, layout.getConstraints(1, 0, -1, 0));
				panel.add(table, layout.getConstraints(0, 1, -1, -2));
				panel.add(button, layout.getConstraints(-1, -1));

				JFrame frame = new JFrame();
				frame.getContentPane().add((Component)panel.getResource());
				frame.setSize(500, 400);
				frame.setVisible(true);
				frame.validate();

				result[0] = label.getResource();
				result[1] = editor.getResource();
				result[2] = table.getResource();
				result[3] = button.getResource();
				result[4] = frame;
				result[5] = book;
			}
			catch (Throwable th)
			{
				// Wrapping the error lets invokeAndWait report the failure to the test thread.
				throw new RuntimeException(th);
			}
		});

		JLabel label = (JLabel)result[0];
		JVxEditor editor = (JVxEditor)result[1];
		JVxTable table = (JVxTable)result[2];
		JVxButton button = (JVxButton)result[3];
		JFrame frame = (JFrame)result[4];
		MemDataBook book = (MemDataBook)result[5];

		try
		{
			// An empty task waits until the layout and painting events queued before it are done.
			SwingUtilities.invokeAndWait(() -> { });

			Rectangle labelBounds = label.getBounds();
			Rectangle editorBounds = editor.getBounds();
			Rectangle tableBounds = table.getBounds();
			Rectangle buttonBounds = button.getBounds();

			// the form layout places the components by their anchors
			assertEquals(labelBounds.x + labelBounds.width + 5, editorBounds.x);
			assertEquals(label.getParent().getWidth() - 10, editorBounds.x + editorBounds.width);
			assertTrue(tableBounds.y >= editorBounds.y + editorBounds.height);
			// a text editor is wider than its text where the layout does not stretch it
			assertTrue(editor.getPreferredSize().width > 100, editor.getPreferredSize().width + " px");
			assertEquals(buttonBounds.y - 5, tableBounds.y + tableBounds.height);
			assertEquals(label.getParent().getHeight() - 10, buttonBounds.y + buttonBounds.height);

			// the editor and the table show the selected row
			assertEquals("Anna", ((JTextComponent)editor.getCellEditorHandler().getCellEditorComponent()).getText());
			assertEquals(2, table.getJTable().getRowCount());
			assertEquals(0, table.getJTable().getSelectedRow());

			// the button's action handler selects the next row, which the controls then show
			SwingUtilities.invokeAndWait(() -> ((AbstractButton)button).doClick(0));
			SwingUtilities.invokeAndWait(() -> { });

			assertEquals(1, book.getSelectedRow());
			assertEquals("Bert", ((JTextComponent)editor.getCellEditorHandler().getCellEditorComponent()).getText());
			assertEquals(1, table.getJTable().getSelectedRow());

			// a value typed into the editor and confirmed with enter goes into the data book and the table
			SwingUtilities.invokeAndWait(() ->
			{
				javax.swing.JTextField field = (javax.swing.JTextField)editor.getCellEditorHandler().getCellEditorComponent();

				field.setText("Berta");
				// postActionEvent fires the field's action as Enter would, which stores the text
				// in the book.
				field.postActionEvent();
			});
			SwingUtilities.invokeAndWait(() -> { });

			assertEquals("Berta", book.getValue("NAME"));
			assertEquals("Berta", table.getJTable().getValueAt(1, 0));

			// a label with a see-through background, in a see-through panel over a light panel (as the login's status and
			// setup panel; the panel set opaque, as VisionX's server panels are), its text changed a few times, shows only its
			// last text on a band that keeps the colour it was first drawn with
			SwingUtilities.invokeAndWait(() ->
			{
				UIPanel light = new UIPanel(new UIBorderLayout());
				light.setBackground(UIColor.white);
				UIPanel setup = new UIPanel(new UIBorderLayout());
				// Alpha 70 makes the background see-through; setup is set opaque as well.
				setup.setBackground(new UIColor(40, 40, 40, 70));
				((JComponent)setup.getResource()).setOpaque(true);
				UILabel status = new UILabel("WWWWWWWWWW");
				status.setBackground(new UIColor(40, 40, 40, 70));
				status.setHorizontalAlignment(UILabel.ALIGN_CENTER);
				setup.add(status);
				light.add(setup, UIBorderLayout.NORTH);
				frame.setContentPane((Container)light.getResource());
				frame.validate();
				result[6] = status.getResource();
			});

			JLabel band = (JLabel)result[6];
			// The Robot reads real screen pixels, so what is checked is what was painted.
			Robot robot = new Robot();
			Rectangle area = new Rectangle(band.getLocationOnScreen(), band.getSize());
			// the panel shows white below the band once the new content is drawn
			int first = waitFor(() -> robot.getPixelColor(area.x + 2, area.y + area.height + 2).equals(Color.white) ? Integer.valueOf(robot.getPixelColor(area.x + 2, area.y + area.height / 2).getRGB()) : null).intValue();
			// both see-through backgrounds show over the white panel: 255 -> 196 -> 153
			assertEquals(153, first & 0xff, 3);

			// The text switches between wide and narrow several times and ends narrow; waitForIdle
			// lets each text be painted before the next.
			for (String text : new String[] {"i", "WWWWWWWWWW", "i", "WWWWWWWWWW", "i"})
			{
				SwingUtilities.invokeAndWait(() -> band.setText(text));
				robot.waitForIdle();
			}

			// Half the width of "i", rounded up, plus one pixel of slack; for a width of 3 this
			// gives (3 + 1) / 2 + 1 = 3.
			int half = (band.getFontMetrics(band.getFont()).stringWidth("i") + 1) / 2 + 1;
			assertTrue(waitFor(() ->
			{
				BufferedImage image = robot.createScreenCapture(area);
				boolean text = false;

				for (int x = 0; x < area.width; x++)
				{
					for (int y = 0; y < area.height; y++)
					{
						// Any pixel that differs from the first band colour is either text or a
						// change of the band.
						boolean differs = image.getRGB(x, y) != first;

						// A difference farther from the center than half is a leftover of the wide
						// text or a changed band, so the capture is taken again.
						if (differs && Math.abs(x - area.width / 2) > half)
						{
							return null;
						}

						text |= differs;
					}
				}

				// At least one differing pixel near the center is needed, so the narrow text must
				// be shown.
				return text ? Boolean.TRUE : null;
			}).booleanValue());
		}
		finally
		{
			// Disposed on the event thread even when an assertion fails.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Waits up to 10 seconds for a result.
	 *
	 * @param <T> the result's type
	 * @param pResult gives the result, or <code>null</code> while there is none
	 * @return the result
	 * @throws Exception if there is none after 10 seconds
	 */
	private static <T> T waitFor(Callable<T> pResult) throws Exception
	{
		// 100 tries with 100 ms sleeps give the 10 seconds; a null result means "not yet".
		for (int i = 0; i < 100; i++)
		{
			T result = pResult.call();

			if (result != null)
			{
				return result;
			}

			Thread.sleep(100);
		}

		throw new AssertionError("timed out");
	}
}
