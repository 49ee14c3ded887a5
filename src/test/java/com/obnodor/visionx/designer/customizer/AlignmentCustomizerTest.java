/*
 * Drives AlignmentCustomizer against a label on the Swing event thread. The values it needs are
 * recorded in an array, and the assertions read them after invokeAndWait returns. The listener
 * counts the change and cancel notifications. The buttons are pressed through doClick, so the
 * customizer reacts as it would to a real press.
 */
package com.obnodor.visionx.designer.customizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.designer.ICustomizerListener;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.component.UILabel;
import jvx.rad.ui.IAlignmentConstants;

/**
 * Tests a customizer popup of the designer: the alignment customizer shows the
 * alignment of the selected component, a pressed button changes it and reports the change, and a
 * cancel restores the original alignment.
 */
public class AlignmentCustomizerTest
{
	/**
	 * Aligns a label to the right and bottom and cancels.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testAlignAndCancel() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// Slot 0 counts changes, slot 1 counts cancels, and slots 2 to 7 hold alignments read
		// inside the lambda.
		int[] result = new int[9];
		
		SwingUtilities.invokeAndWait(() ->
		{
			UIFactoryManager.getFactoryInstance(SwingFactory.class);
			
			UILabel label = new UILabel("Name");
			label.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
			label.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
			
			AlignmentCustomizer customizer = new AlignmentCustomizer(new WizardManager(null));
			
			customizer.setCustomizerListener(new ICustomizerListener()
			{
				public void componentChanged()
				{
					result[0]++;
				}
				
				public void customizeFinished()
				{
				}
				
				public void customizeCanceled()
				{
					result[1]++;
				}
			});
			// The listener is set before the component, so every notification from here on is
			// counted.
			customizer.setComponent(label);
			
			// the buttons show the current alignment: left and middle
			result[2] = customizer.getSelectedAlignment().intValue();
			
			// right (index 2) and bottom (index 6) pressed
			((AbstractButton)customizer.getComponent(2).getResource()).doClick(0);
			((AbstractButton)customizer.getComponent(6).getResource()).doClick(0);
			
			result[3] = label.getHorizontalAlignment();
			result[4] = label.getVerticalAlignment();
			result[5] = customizer.getSelectedAlignment().intValue();
			
			// Cancelling reports one cancel and puts back left and center, which the last two
			// assertions read as 0 and 1.
			customizer.cancelCustomizing();
			
			result[6] = label.getHorizontalAlignment();
			result[7] = label.getVerticalAlignment();
		});
		
		// The selected alignment reads 0 before the presses and 2 after them, and each of the two
		// presses is reported as one change, giving a count of 2.
		assertEquals(0, result[2]);
		// The label itself already reads right and bottom as 2 before any finish, so each press
		// writes to the component at once.
		assertEquals(2, result[3]);
		assertEquals(2, result[4]);
		assertEquals(2, result[5]);
		assertEquals(2, result[0], "changes reported");
		
		assertEquals(1, result[1]);
		assertEquals(0, result[6]);
		assertEquals(1, result[7]);
	}
	
}	// AlignmentCustomizerTest
