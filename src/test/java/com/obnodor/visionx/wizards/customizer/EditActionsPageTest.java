/*
 * Checks that EditActionsPage builds a command from a catalogue action and reads its parameter
 * sources back. On the Swing event thread, a one-row actions book is filled with a compacted
 * definition whose star marks the one value parameter. buildCommand is then run with two parameter
 * sources. getParameter matches compacted screen source against the definition and must return the
 * same sources, or null for another command.
 */
package com.obnodor.visionx.wizards.customizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.impl.SwingFactory;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.IDataRow;

/**
 * Tests the code generation of the action editor: an action from the action catalogue
 * is written as a command from its definition and its parameter sources, and a command read back
 * from the screen source yields the same parameter sources.
 */
public class EditActionsPageTest
{
	/**
	 * The "Show information" action of the catalogue round-trips its message, also when the
	 * message holds a comma or is a call with several arguments.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testBuildAndParseCommand() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		Object[] result = new Object[6];
		
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				UIFactoryManager.getFactoryInstance(SwingFactory.class);
				
				MemDataBook actions = EditActionsPage.createActionsDataBook();
				
				// as the catalogue is loaded from action.xml
				String definition = EditActionsPage.compactSource("showInformation(this, *, null, null)");
				
				// One catalogue entry: a do action whose only parameter, index 0, is a String
				// value that fills the star of the definition.
				actions.insert(false);
				actions.setValue("TYPE", "do");
				actions.setValue("COMMANDDEFINITION", definition);
				actions.setValue("PARAMTYPE_0", "VALUE");
				actions.setValue("PARAMCLASS_0", "java.lang.String");
				
				IDataRow action = actions.createDataRow(null);
				
				// In showInformation(this,*,null,null) the star is replaced by this source, which
				// gives showInformation(this,"Saved, thanks",null,null); the comma inside the
				// literal adds no argument.
				action.setValue("PARAMSOURCE_0", "\"Saved, thanks\"");
				result[0] = definition;
				result[1] = EditActionsPage.buildCommand(action);
				
				action.setValue("PARAMSOURCE_0", "getText(\"A\", 1)");
				result[2] = EditActionsPage.buildCommand(action);
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		});
		
		String definition = (String)result[0];
		
		// compactSource drops the spaces after the commas of the catalogue text.
		assertEquals("showInformation(this,*,null,null)", definition);
		assertEquals("showInformation(this,\"Saved, thanks\",null,null)", result[1]);
		
		// the source of the screen is compacted and matched against the definition
		List<String> params = EditActionsPage.getParameter(EditActionsPage.compactSource("showInformation(this, \"Saved, thanks\", null, null)"), definition);
		assertEquals(Arrays.asList("\"Saved, thanks\""), params);
		
		// result[2] is compacted first, so the space in getText("A", 1) goes away, and the whole
		// call with its two arguments comes back as a single parameter.
		params = EditActionsPage.getParameter(EditActionsPage.compactSource((String)result[2]), definition);
		assertEquals(Arrays.asList("getText(\"A\",1)"), params);
		
		// another command is no match
		assertNull(EditActionsPage.getParameter("showError(this,\"x\")", definition));
	}
	
}	// EditActionsPageTest
