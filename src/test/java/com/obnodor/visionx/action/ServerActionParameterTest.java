package com.obnodor.visionx.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.impl.SwingFactory;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.datatype.ObjectDataType;

/**
 * Tests the server action that the action editor generates for a database procedure that a work screen
 * action calls: its parameters, its result and its row in the server class's actions.
 */
public class ServerActionParameterTest
{
	/**
	 * Creates an open book with the given columns.
	 * 
	 * @param pName the name of the book
	 * @param pColumns the columns
	 * @return the book
	 * @throws Exception if the book can't be opened
	 */
	private static MemDataBook book(String pName, String... pColumns) throws Exception
	{
		MemDataBook book = new MemDataBook();
		book.setName(pName);
		
		for (String column : pColumns)
		{
			book.getRowDefinition().addColumnDefinition(new ColumnDefinition(column, new ObjectDataType()));
		}
		
		book.open();
		
		return book;
	}
	
	/**
	 * A procedure with a binary IN parameter and two OUT parameters, chosen for a work screen action that is
	 * saved twice: the server class gets one action, whose parameter is declared as <code>byte[]</code> and
	 * whose result bean holds the values of the OUT parameters.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testProcedureCall() throws Throwable
	{
		UIFactoryManager.getFactoryInstance(SwingFactory.class);
		
		MemDataBook procedure = book("procedures", "PROCEDURE", "PARAMETER_NAMES", "PARAMETER_IN_OUT", "PARAMETER_TYPES", "PARAMETER_TYPE_NAMES", "RETURN_TYPE", "RETURN_TYPE_NAME");
		procedure.insert(false);
		procedure.setValue("PROCEDURE", "save_document");
		procedure.setValue("PARAMETER_NAMES", new String[] {"CONTENT", "DOC_ID", "DOC_NAME"});
		procedure.setValue("PARAMETER_IN_OUT", new String[] {"IN", "OUT", "OUT"});
		procedure.setValue("PARAMETER_TYPES", new String[] {"BINARY", "DECIMAL", "VARCHAR"});
		procedure.setValue("PARAMETER_TYPE_NAMES", new String[] {"BYTEA", "NUMERIC", "VARCHAR"});
		
		MemDataBook actions = book("lifeCycleObjectActions", "NAME", "PARAMETERS", "RETURN", "EXCEPTION", "DESCRIPTION", "TAGS", "SOURCE");
		MemDataBook imports = book("lifeCycleObjectImports", "IMPORT");
		MemDataBook screenActions = book("workScreenActions", "NAME");
		
		ServerActionParameter.NotificationEditor editor = new ServerActionParameter().new NotificationEditor(actions, imports, screenActions, procedure, null);
		
		// the work screen action is inserted and updated
		editor.dataBookChanged(null);
		editor.dataBookChanged(null);
		
		assertEquals(1, actions.getRowCount());
		
		actions.setSelectedRow(0);
		
		assertEquals("byte[] content", actions.getValueAsString("PARAMETERS"));
		
		for (int i = 0; i < imports.getRowCount(); i++)
		{
			String name = imports.getDataRow(i).getValueAsString("IMPORT");
			
			assertTrue(name.matches("[\\w.]+"), name);
		}
		
		String source = actions.getValueAsString("SOURCE");
		
		assertTrue(source.contains("result.put(\"DOCID\", paramDocId.getValue());\n"), source);
		assertTrue(source.contains("result.put(\"DOCNAME\", paramDocName.getValue());\n"), source);
	}
	
	/**
	 * A procedure with an IN OUT parameter of a database object type and an OUT parameter of a database
	 * array type: the server action creates their parameters with the names of the database types.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testStructAndArrayParameters() throws Throwable
	{
		UIFactoryManager.getFactoryInstance(SwingFactory.class);
		
		MemDataBook procedure = book("procedures", "PROCEDURE", "PARAMETER_NAMES", "PARAMETER_IN_OUT", "PARAMETER_TYPES", "PARAMETER_TYPE_NAMES", "RETURN_TYPE", "RETURN_TYPE_NAME");
		procedure.insert(false);
		procedure.setValue("PROCEDURE", "move_customer");
		procedure.setValue("PARAMETER_NAMES", new String[] {"ADDRESS", "PHONES"});
		procedure.setValue("PARAMETER_IN_OUT", new String[] {"IN/OUT", "OUT"});
		procedure.setValue("PARAMETER_TYPES", new String[] {"STRUCT", "ARRAY"});
		procedure.setValue("PARAMETER_TYPE_NAMES", new String[] {"ADDRESS_T", "PHONE_LIST"});
		
		MemDataBook actions = book("lifeCycleObjectActions", "NAME", "PARAMETERS", "RETURN", "EXCEPTION", "DESCRIPTION", "TAGS", "SOURCE");
		
		new ServerActionParameter().new NotificationEditor(actions, book("lifeCycleObjectImports", "IMPORT"), book("workScreenActions", "NAME"), procedure, null).dataBookChanged(null);
		
		actions.setSelectedRow(0);
		
		String source = actions.getValueAsString("SOURCE");
		
		assertTrue(source.contains("InOutParam.newStructParam(\"ADDRESS_T\", address);\n"), source);
		assertTrue(source.contains("OutParam.newArrayParam(\"PHONE_LIST\");\n"), source);
	}
	
}	// ServerActionParameterTest
