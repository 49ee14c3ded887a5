/*
 * Runs FlowLayoutAssistant over a horizontal and then a vertical flow of three buttons, each in
 * its own frame that is disposed afterwards. The bounds of the first and last buttons are read
 * after validate and turned into mouse points. The drop index for each point is written in turn to
 * one array, two entries per orientation.
 */
package com.obnodor.visionx.designer.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.layout.IFlowLayout;

/**
 * Tests the drop index of the flow layout assistant of the visual designer: a moved
 * component lands before the component under the mouse, and after the last one of the row or
 * column when the mouse is past it.
 */
public class FlowLayoutAssistantTest
{
	/**
	 * Moves a button over a horizontal and a vertical flow of three buttons: onto the first button,
	 * and past the last one.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testMoveDrop() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		int[] result = new int[4];
		
		SwingUtilities.invokeAndWait(() ->
		{
			UIFactoryManager.getFactoryInstance(SwingFactory.class);
			
			// The counter runs across both orientations, so horizontal results land in slots 0 and
			// 1 and vertical ones in slots 2 and 3.
			int i = 0;
			
			for (int orientation : new int[] {IFlowLayout.HORIZONTAL, IFlowLayout.VERTICAL})
			{
				UIPanel panel = new UIPanel(new UIFlowLayout(orientation));
				
				for (String text : new String[] {"One", "Two", "Three"})
				{
					panel.add(new UIButton(text));
				}
				
				UIButton moved = new UIButton("Moved");
				
				JFrame frame = new JFrame();
				try
				{
					frame.getContentPane().add((Component)panel.getResource());
					frame.setSize(600, 600);
					frame.setVisible(true);
					frame.validate();
					
					IRectangle first = panel.getComponent(0).getBounds();
					IRectangle last = panel.getComponent(2).getBounds();
					
					FlowLayoutAssistant assistant = new FlowLayoutAssistant();
					
					// 4 is the move action; the mouse on the first button, then past the last one
					assistant.initialize(panel, moved, first.getX() + 2, first.getY() + 2, 0, 4, null, -1, true);
					// A point 2 pixels inside the first button's corner lands on it, giving index
					// 0, before that button.
					result[i++] = assistant.getComponentIndex();
					
					if (orientation == IFlowLayout.HORIZONTAL)
					{
						// Past the last horizontal button means 20 pixels beyond its right edge,
						// at its vertical middle; for the vertical flow the point is 20 pixels
						// below its bottom edge, at its horizontal middle.
						assistant.initialize(panel, moved, last.getX() + last.getWidth() + 20, last.getY() + last.getHeight() / 2, 0, 4, null, -1, true);
					}
					else
					{
						assistant.initialize(panel, moved, last.getX() + last.getWidth() / 2, last.getY() + last.getHeight() + 20, 0, 4, null, -1, true);
					}
					result[i++] = assistant.getComponentIndex();
					
					assistant.uninitialize();
				}
				finally
				{
					frame.dispose();
				}
			}
		});
		
		// horizontal: before the first, after the last
		assertEquals(0, result[0]);
		// Index 3 equals the number of buttons, so the moved one goes to the end.
		assertEquals(3, result[1]);
		
		// vertical: before the first, after the last
		assertEquals(0, result[2]);
		assertEquals(3, result[3]);
	}
	
}	// FlowLayoutAssistantTest
