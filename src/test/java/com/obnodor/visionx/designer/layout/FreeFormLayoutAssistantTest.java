/*
 * Lays out a label, a field spanning two columns and a right-aligned button in a form layout,
 * shows them, and asks FreeFormLayoutAssistant for each component's constraint source. The
 * assistant is initialized with the panel before getConstraintSource is called, and it is
 * uninitialized in finally. The three strings are compared after the event-thread block returns.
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
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;

/**
 * Tests the form layout assistant of the visual designer: the designer writes the
 * constraints of each component of a form layout as source, from the anchors the layout holds.
 */
public class FreeFormLayoutAssistantTest
{
	/**
	 * A label, a stretched field beside it and a right aligned button below get the source of
	 * their cells.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testConstraintSource() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		String[] source = new String[3];
		
		SwingUtilities.invokeAndWait(() ->
		{
			UIFactoryManager.getFactoryInstance(SwingFactory.class);
			
			UIFormLayout layout = new UIFormLayout();
			UIPanel panel = new UIPanel(layout);
			
			UILabel label = new UILabel("Name");
			UITextField field = new UITextField();
			UIButton button = new UIButton("OK");
			
			panel.add(label, layout.getConstraints(0, 0));
			// The four-argument form runs from column 1, row 0 to column 2, row 0, so the field is
			// stretched across two columns.
			panel.add(field, layout.getConstraints(1, 0, 2, 0));
			// Column 2, row 1 puts the button below the end of the field, aligned right within its
			// cell.
			panel.add(button, layout.getRightAlignedConstraints(2, 1));
			
			JFrame frame = new JFrame();
			try
			{
				frame.getContentPane().add((Component)panel.getResource());
				frame.setSize(400, 200);
				frame.setVisible(true);
				frame.validate();
				
				FreeFormLayoutAssistant assistant = new FreeFormLayoutAssistant();
				assistant.initialize(panel);
				
				try
				{
					source[0] = assistant.getConstraintSource(label);
					source[1] = assistant.getConstraintSource(field);
					source[2] = assistant.getConstraintSource(button);
				}
				finally
				{
					assistant.uninitialize();
				}
			}
			finally
			{
				frame.dispose();
			}
		});
		
		// Each source starts at the dot and has no spaces after the commas, and it repeats the
		// call and numbers used in the add calls, so the layout's anchors map back to the same
		// cells.
		assertEquals(".getConstraints(0,0)", source[0]);
		assertEquals(".getConstraints(1,0,2,0)", source[1]);
		assertEquals(".getRightAlignedConstraints(2,1)", source[2]);
	}
	
}	// FreeFormLayoutAssistantTest
