/*
 * Checks JVxFormLayout on plain JPanels whose preferred and minimum sizes are fixed. One test
 * places components by grid cells and checks the computed preferred size and the bounds after
 * doLayout. The other builds explicit anchors: fixed anchors placed relative to the margins or to
 * another component's anchor, and auto size anchors that center a component.
 */
package com.obnodor.rad.ui.swing.ext.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * Tests that {@link JVxFormLayout} places components between their anchors.
 */
public class JVxFormLayoutTest
{
	/**
	 * Creates a component with a fixed preferred size.
	 *
	 * @param pWidth the preferred width
	 * @param pHeight the preferred height
	 * @return the component
	 */
	private static JPanel box(int pWidth, int pHeight)
	{
		// A null layout and equal preferred and minimum sizes give the layout a fixed size to work
		// with.
		JPanel panel = new JPanel(null);
		panel.setPreferredSize(new Dimension(pWidth, pHeight));
		panel.setMinimumSize(new Dimension(pWidth, pHeight));
		return panel;
	}

	/**
	 * Grid cells: columns are as wide as their widest component, a gap lies between them, negative columns
	 * count from the right margin and a cell spanning to -1 stretches.
	 */
	@Test
	public void testGridCells()
	{
		JPanel parent = new JPanel();
		JVxFormLayout layout = new JVxFormLayout();
		layout.setMargins(new Insets(10, 10, 10, 10));
		layout.setHorizontalGap(5);
		layout.setVerticalGap(5);
		parent.setLayout(layout);

		JPanel label = box(50, 20);
		JPanel longLabel = box(80, 20);
		JPanel editor = box(100, 20);
		JPanel button = box(40, 30);
		JPanel table = box(200, 100);

		// createConstraint takes a column and a row, or a start and an end cell; negative numbers
		// count from the right or bottom.
		parent.add(label, layout.createConstraint(0, 0));
		parent.add(longLabel, layout.createConstraint(0, 1));
		parent.add(editor, layout.createConstraint(1, 0));
		parent.add(button, layout.createConstraint(-1, 0));
		parent.add(table, layout.createConstraint(0, 2, -1, -1));

		// the widest need: columns 0 and 1 from the left and column -1 from the right side by side, a gap
		// between them; the highest the table below rows 0 and 1
		assertEquals(new Dimension(10 + 80 + 5 + 100 + 5 + 40 + 10, 10 + 30 + 5 + 20 + 5 + 100 + 10), parent.getPreferredSize());

		// At 400 by 300 the panel is larger than its preferred 250 by 180, so the stretching table
		// takes the extra room: it starts at y 10 + 30 + 5 + 20 + 5 = 70 and is 380 by 220. The
		// label fills its cell, 80 wide and 30 high; row 0 is 30 high because of the button.
		parent.setSize(400, 300);
		parent.doLayout();

		// column 0 takes the widest label
		assertEquals(new Rectangle(10, 10, 80, 30), label.getBounds());
		assertEquals(new Rectangle(10, 45, 80, 20), longLabel.getBounds());
		// column 1 starts a gap after column 0
		assertEquals(new Rectangle(95, 10, 100, 30), editor.getBounds());
		// column -1 ends at the right margin
		assertEquals(new Rectangle(400 - 10 - 40, 10, 40, 30), button.getBounds());
		// spanning to the last column and row stretches to the margins
		assertEquals(new Rectangle(10, 70, 380, 300 - 10 - 70), table.getBounds());
	}

	/**
	 * Explicit anchors: a fixed anchor lies at its distance from the related anchor, a missing anchor lets
	 * the component keep its preferred size, two auto size anchors center the component.
	 */
	@Test
	public void testExplicitAnchors()
	{
		JPanel parent = new JPanel();
		JVxFormLayout layout = new JVxFormLayout();
		layout.setMargins(new Insets(5, 5, 5, 5));
		parent.setLayout(layout);

		JPanel ok = box(60, 25);
		JPanel details = box(70, 25);
		JPanel centered = box(100, 50);

		// Null anchors are left open; the layout completes them from the preferred size.
		parent.add(ok, new JVxFormLayout.Constraint(null, null, layout.getBottomMarginAnchor(), layout.getRightMarginAnchor()));
		// The right edge of details lies 5 left of ok's left anchor: 300 - 5 - 60 = 235, less 5
		// gives 230, less 70 wide gives x 160.
		parent.add(details, new JVxFormLayout.Constraint(null, null, layout.getBottomMarginAnchor(),
				new JVxFormLayout.Anchor(layout.getConstraint(ok).getLeftAnchor(), -5)));

		JVxFormLayout.Constraint cons = layout.createConstraint(0, 0, -1, 0);
		// Anchors made from the grid anchors with no distance are auto sized; the component is
		// centered between them: (300 - 100) / 2 = 100.
		cons.setLeftAnchor(new JVxFormLayout.Anchor(cons.getLeftAnchor()));
		cons.setRightAnchor(new JVxFormLayout.Anchor(cons.getRightAnchor()));
		parent.add(centered, cons);

		parent.setSize(300, 200);
		parent.doLayout();

		assertEquals(new Rectangle(300 - 5 - 60, 200 - 5 - 25, 60, 25), ok.getBounds());
		assertEquals(new Rectangle(300 - 5 - 60 - 5 - 70, 200 - 5 - 25, 70, 25), details.getBounds());
		assertEquals(new Rectangle(100, 5, 100, 50), centered.getBounds());
		// a missing anchor was completed and knows its position after the layout
		assertEquals(300 - 5 - 60, layout.getConstraint(ok).getLeftAnchor().getAbsolutePosition());

		// preferred size: both buttons side by side
		assertEquals(5 + 70 + 5 + 60 + 5, parent.getPreferredSize().width);
	}
}
