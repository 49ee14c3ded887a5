/*
 * Places a panel with a border layout in a visible frame and probes BorderLayoutAssistant at four
 * mouse points with a component being moved in. For each point the assistant is initialized again,
 * and its constraint, insertion index and drop area are stored. The assistant is uninitialized
 * once, at the end. The results leave the event thread as one array row per point.
 */
package com.obnodor.visionx.designer.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.ui.swing.impl.SwingFactory;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;

/**
 * Tests the drop rules of the border layout assistant of the visual designer: a moved
 * component goes to the free region under the mouse, at the index of that region's order, and an
 * occupied region refuses it.
 */
public class BorderLayoutAssistantTest
{
	/**
	 * Moves a button over a panel that holds a center and a south component.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testMoveDrop() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		Object[][] result = new Object[4][];
		
		SwingUtilities.invokeAndWait(() ->
		{
			UIFactoryManager.getFactoryInstance(SwingFactory.class);
			
			UIPanel panel = new UIPanel(new UIBorderLayout());
			panel.add(new UIButton("Center"), UIBorderLayout.CENTER);
			panel.add(new UIButton("South"), UIBorderLayout.SOUTH);
			
			UIButton moved = new UIButton("Moved");
			
			JFrame frame = new JFrame();
			try
			{
				frame.getContentPane().add((Component)panel.getResource());
				frame.setSize(400, 400);
				frame.setVisible(true);
				frame.validate();
				
				// Sizes are read after validate, so the probe points lie inside the laid-out
				// panel, and a point 5 pixels from an edge falls in that edge's region.
				int w = panel.getSize().getWidth();
				int h = panel.getSize().getHeight();
				
				BorderLayoutAssistant assistant = new BorderLayoutAssistant();
				
				// 4 is the move action; the mouse at the top, the right, the middle and the bottom
				int[][] points = {{w / 2, 5}, {w - 5, h / 2}, {w / 2, h / 2}, {w / 2, h - 5}};
				
				for (int i = 0; i < points.length; i++)
				{
					assistant.initialize(panel, moved, points[i][0], points[i][1], 0, 4, null, -1, true);
					
					// The three values are read right after each initialize, before the next point
					// is probed.
					result[i] = new Object[] {assistant.getConstraints(), Integer.valueOf(assistant.getComponentIndex()), assistant.getDropArea()};
				}
				
				assistant.uninitialize();
			}
			finally
			{
				frame.dispose();
			}
		});
		
		// North goes first
		assertEquals("North", result[0][0]);
		assertEquals(Integer.valueOf(0), result[0][1]);
		
		// East goes after the center
		assertEquals("East", result[1][0]);
		// Index 1 puts East between the center at index 0 and the south, which moves to index 2.
		assertEquals(Integer.valueOf(1), result[1][1]);
		
		// center and south are taken
		for (int i = 2; i < 4; i++)
		{
			// An occupied region gives no constraint, an index of -1 and no drop area, so the move
			// is refused there.
			assertNull(result[i][0]);
			assertEquals(Integer.valueOf(-1), result[i][1]);
			assertNull(result[i][2]);
		}
	}
	
}	// BorderLayoutAssistantTest
