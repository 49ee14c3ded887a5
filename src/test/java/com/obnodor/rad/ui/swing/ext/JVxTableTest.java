package com.obnodor.rad.ui.swing.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.event.IExceptionListener;

/**
 * Tests the Swing table of a data book: a value edited in a row that is not the book's selected row is stored in
 * that row, which becomes the selected one. Tests the Swing tree of master and detail books: a repaint keeps its
 * expanded nodes and its selection.
 */
public class JVxTableTest
{
	/**
	 * The cell of the second row is edited while the book's first row is selected; stopping the edit stores the
	 * value in the second row (the book's save of its editing controls, when the row changes, doesn't stop the
	 * table's edit again).
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testEditOtherRow() throws Throwable
	{
		List<Throwable> errors = new ArrayList<Throwable>();
		IExceptionListener listener = errors::add;
		
		ExceptionHandler.addExceptionListener(listener);
		
		try
		{
			MemDataBook book = new MemDataBook();
			book.setName("items");
			book.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
			book.open();
			
			for (String name : new String[] {"Tea", "Rice"})
			{
				book.insert(false);
				book.setValue("NAME", name);
			}
			
			book.saveAllRows();
			book.setSelectedRow(0);
			
			JVxTable table = new JVxTable();
			table.setDataBook(book);
			
			SwingUtilities.invokeAndWait(() ->
			{
				JTable jtable = table.getJTable();
				
				jtable.editCellAt(1, 0);
				((JTextComponent)jtable.getEditorComponent()).setText("Salt");
				jtable.getCellEditor().stopCellEditing();
			});
			
			assertEquals(new ArrayList<Throwable>(), errors);
			assertEquals(1, book.getSelectedRow());
			assertEquals("Salt", book.getDataRow(1).getValue("NAME"));
			assertEquals("Tea", book.getDataRow(0).getValue("NAME"));
		}
		finally
		{
			ExceptionHandler.removeExceptionListener(listener);
		}
	}
	
	/**
	 * The repaint after a change of the data books shows new nodes; the expanded node stays expanded and the
	 * selection moves to the new node of the selected row.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTreeRepaintKeepsExpandedNodes() throws Throwable
	{
		MemDataBook groups = new MemDataBook();
		groups.setName("groups");
		groups.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		groups.open();
		groups.insert(false);
		groups.setValue("NAME", "Fruit");
		groups.saveAllRows();
		
		MemDataBook items = new MemDataBook();
		items.setName("items");
		items.getRowDefinition().addColumnDefinition(new ColumnDefinition("GROUP_NAME"));
		items.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		items.setMasterReference(new ReferenceDefinition(new String[] {"GROUP_NAME"}, groups, new String[] {"NAME"}));
		items.open();
		items.insert(false);
		items.setValue("NAME", "Apple");
		items.saveAllRows();
		
		JVxTree tree = new JVxTree();
		tree.setDataBooks(groups, items);
		
		Object[] result = new Object[3];
		
		SwingUtilities.invokeAndWait(() ->
		{
			JTree jtree = tree.getJTree();
			
			jtree.expandRow(0);
			jtree.setSelectionRow(1);
			
			tree.run();
			
			result[0] = Boolean.valueOf(jtree.isExpanded(0));
			result[1] = jtree.getPathForRow(1);
			result[2] = jtree.getSelectionPath();
		});
		
		assertTrue(((Boolean)result[0]).booleanValue());
		assertSame(((TreePath)result[1]).getLastPathComponent(), ((TreePath)result[2]).getLastPathComponent());
	}
	
	/**
	 * A tree of groups and their self-joined folders shows below the group that is not selected its own folder
	 * and subfolder.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTreeOfSelfJoinedDetail() throws Throwable
	{
		MemDataBook groups = new MemDataBook();
		groups.setName("groups");
		groups.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		groups.open();
		
		MemDataBook folders = new MemDataBook();
		folders.setName("folders");
		folders.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
		folders.getRowDefinition().addColumnDefinition(new ColumnDefinition("PARENT_NAME"));
		folders.getRowDefinition().addColumnDefinition(new ColumnDefinition("GROUP_NAME"));
		folders.setMasterReference(new ReferenceDefinition(new String[] {"PARENT_NAME"}, folders, new String[] {"NAME"}));
		folders.setRootReference(new ReferenceDefinition(new String[] {"GROUP_NAME"}, groups, new String[] {"NAME"}));
		folders.open();
		
		for (String name : new String[] {"Fruit", "Nuts"})
		{
			groups.insert(false);
			groups.setValue("NAME", name);
			groups.saveSelectedRow();
			
			for (int level = 0; level < 2; level++)
			{
				folders.setTreePath(new jvx.rad.model.TreePath(new int[level]));
				folders.insert(false);
				folders.setValue("NAME", name + (level == 0 ? " folder" : " subfolder"));
				folders.saveSelectedRow();
			}
		}
		
		JVxTree tree = new JVxTree();
		tree.setDataBooks(groups, folders);
		SwingUtilities.invokeAndWait(tree::run);
		
		// Nuts is selected; Fruit shows its own folder and subfolder
		javax.swing.tree.TreeModel model = tree.getJTree().getModel();
		Object folder = model.getChild(model.getChild(model.getRoot(), 0), 0);
		
		assertEquals("Fruit folder", folder.toString());
		assertEquals("Fruit subfolder", model.getChild(folder, 0).toString());
	}
	
}	// JVxTableTest
