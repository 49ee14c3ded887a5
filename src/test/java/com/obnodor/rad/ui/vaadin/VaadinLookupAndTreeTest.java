package com.obnodor.rad.ui.vaadin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.vaadin.impl.VaadinFactory;
import com.obnodor.rad.ui.vaadin.impl.control.VaadinTree;
import com.vaadin.data.provider.DataProvider;
import com.vaadin.data.provider.HierarchicalDataProvider;
import com.vaadin.data.provider.HierarchicalQuery;
import com.vaadin.data.provider.Query;
import com.vaadin.ui.AbstractSingleSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Tree;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITree;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.TreePath;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * Tests the lookup column and the tree of a web screen, built by the genui classes with the
 * {@link VaadinFactory}: the linked cell editor offers the rows of the referenced book and writes the
 * chosen row's values into the edited row, and the tree shows the customers with their orders and selects
 * the rows of a chosen node.
 */
public class VaadinLookupAndTreeTest
{
	/**
	 * Creates a book with two rows.
	 *
	 * @param pName the book name
	 * @param pColumn the text column
	 * @param pFirst the text of the first row
	 * @param pSecond the text of the second row
	 * @param pMaster the master book whose rows 1 and 2 the rows belong to, or <code>null</code>
	 * @return the open book
	 * @throws ModelException if the book can not be made
	 */
	private static MemDataBook createBook(String pName, String pColumn, String pFirst, String pSecond, MemDataBook pMaster) throws ModelException
	{
		MemDataBook book = new MemDataBook();
		book.setName(pName);
		book.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
		book.getRowDefinition().addColumnDefinition(new ColumnDefinition(pColumn, new StringDataType()));

		if (pMaster != null)
		{
			book.getRowDefinition().addColumnDefinition(new ColumnDefinition("CUSTOMER_ID", new BigDecimalDataType()));
			book.setMasterReference(new ReferenceDefinition(new String[] {"CUSTOMER_ID"}, pMaster, new String[] {"ID"}));
		}

		book.open();

		for (int i = 1; i <= 2; i++)
		{
			if (pMaster != null)
			{
				pMaster.setSelectedRow(i - 1);
			}

			book.insert(false);
			book.setValues(new String[] {"ID", pColumn}, new Object[] {BigDecimal.valueOf(i), i == 1 ? pFirst : pSecond});
			book.saveSelectedRow();
		}

		return book;
	}

	/**
	 * Chooses a lookup row as the user does, through the combo box's selection from the client, then clears
	 * the lookup; builds a tree of customers and their orders and selects an order.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testLookupAndTree() throws Exception
	{
		UIFactoryManager.registerThreadFactoryInstance(new VaadinFactory());

		try
		{
			MemDataBook customers = createBook("customers", "NAME", "Alpha", "Beta", null);

			MemDataBook orders = new MemDataBook();
			orders.setName("orders");
			orders.getRowDefinition().addColumnDefinition(new ColumnDefinition("CUSTOMER_ID", new BigDecimalDataType()));
			orders.getRowDefinition().addColumnDefinition(new ColumnDefinition("CUSTOMER_NAME", new StringDataType()));
			orders.getRowDefinition().getColumnDefinition("CUSTOMER_NAME").getDataType().setCellEditor(
				new UILinkedCellEditor(new ReferenceDefinition(new String[] {"CUSTOMER_ID", "CUSTOMER_NAME"}, customers, new String[] {"ID", "NAME"})));
			orders.open();
			orders.insert(false);

			UIEditor editor = new UIEditor(orders, "CUSTOMER_NAME");

			@SuppressWarnings("unchecked")
			ComboBox<Object> box = (ComboBox<Object>)((com.vaadin.ui.CssLayout)editor.getUIResource().getResource()).getComponent(0);

			// both customers are offered, the typed text "be" leaves Beta
			List<Object> offered = offered(box, null);
			assertEquals("[Alpha, Beta]", offered.toString());
			assertEquals("[Beta]", offered(box, "be").toString());

			// the user chooses Beta: its ID and NAME go into the order
			choose(box, offered.get(1));
			assertEquals(BigDecimal.valueOf(2), orders.getValue("CUSTOMER_ID"));
			assertEquals("Beta", orders.getValue("CUSTOMER_NAME"));
			assertEquals("Beta", box.getItemCaptionGenerator().apply(box.getValue()));

			// clearing the lookup clears both columns
			choose(box, null);
			assertNull(orders.getValue("CUSTOMER_ID"));
			assertNull(orders.getValue("CUSTOMER_NAME"));

			// the tree: customers, below each its orders
			MemDataBook details = createBook("customer_orders", "ORDER_TEXT", "first order", "second order", customers);
			customers.setSelectedRow(0);

			UITree uiTree = new UITree();
			uiTree.setDataBooks(customers, details);

			@SuppressWarnings("unchecked")
			Tree<VaadinTree.Node> tree = (Tree<VaadinTree.Node>)uiTree.getUIResource().getResource();

			List<VaadinTree.Node> top = children(tree, null);
			assertEquals("[Alpha, Beta]", captions(tree, top));

			List<VaadinTree.Node> ofBeta = children(tree, top.get(1));
			assertEquals("[second order]", captions(tree, ofBeta));

			// choosing Beta's order selects Beta and the order
			tree.select(ofBeta.get(0));
			assertEquals(1, customers.getSelectedRow());
			assertEquals("second order", details.getValue("ORDER_TEXT"));
			assertSame(details, uiTree.getActiveDataBook());

			// after a repaint, the client still chooses a node it fetched before: Alpha
			uiTree.notifyRepaint();
			tree.select(top.get(0));
			assertEquals(0, customers.getSelectedRow());
		}
		finally
		{
			UIFactoryManager.unregisterThreadFactoryInstance();
		}
	}

	/**
	 * A tree of one self-joined book keeps its top nodes after a child node is chosen and the tree is
	 * painted again.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testSelfJoinedTree() throws Exception
	{
		UIFactoryManager.registerThreadFactoryInstance(new VaadinFactory());

		try
		{
			MemDataBook folders = new MemDataBook();
			folders.setName("folders");
			folders.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
			folders.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
			folders.getRowDefinition().addColumnDefinition(new ColumnDefinition("PARENT_ID", new BigDecimalDataType()));
			folders.setMasterReference(new ReferenceDefinition(new String[] {"PARENT_ID"}, folders, new String[] {"ID"}));
			folders.open();

			String[] names = {"Alpha", "Beta", "Alpha's child"};

			for (int i = 0; i < names.length; i++)
			{
				folders.setTreePath(i < 2 ? TreePath.EMPTY : new TreePath(0));
				folders.insert(false);
				folders.setValues(new String[] {"ID", "NAME"}, new Object[] {BigDecimal.valueOf(i + 1), names[i]});
				folders.saveSelectedRow();
			}

			folders.setTreePath(TreePath.EMPTY);

			UITree uiTree = new UITree();
			uiTree.setDataBooks(folders);

			@SuppressWarnings("unchecked")
			Tree<VaadinTree.Node> tree = (Tree<VaadinTree.Node>)uiTree.getUIResource().getResource();

			List<VaadinTree.Node> top = children(tree, null);
			assertEquals("[Alpha, Beta]", captions(tree, top));

			// choosing the child sets the tree path; the repainted tree still shows Alpha and Beta on top
			tree.select(children(tree, top.get(0)).get(0));
			assertEquals(new TreePath(0), folders.getTreePath());
			uiTree.notifyRepaint();
			assertEquals("[Alpha, Beta]", captions(tree, children(tree, null)));
		}
		finally
		{
			UIFactoryManager.unregisterThreadFactoryInstance();
		}
	}

	/**
	 * A tree of customers and their self-joined folders shows below each customer its own folders and
	 * subfolders, also for a customer that is not the selected one.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testSelfJoinedDetailTree() throws Exception
	{
		UIFactoryManager.registerThreadFactoryInstance(new VaadinFactory());

		try
		{
			MemDataBook customers = createBook("customers", "NAME", "Alpha", "Beta", null);

			MemDataBook folders = new MemDataBook();
			folders.setName("folders");
			folders.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
			folders.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
			folders.getRowDefinition().addColumnDefinition(new ColumnDefinition("PARENT_ID", new BigDecimalDataType()));
			folders.getRowDefinition().addColumnDefinition(new ColumnDefinition("CUSTOMER_ID", new BigDecimalDataType()));
			folders.setMasterReference(new ReferenceDefinition(new String[] {"PARENT_ID"}, folders, new String[] {"ID"}));
			folders.setRootReference(new ReferenceDefinition(new String[] {"CUSTOMER_ID"}, customers, new String[] {"ID"}));
			folders.open();

			for (int i = 0; i < 2; i++)
			{
				customers.setSelectedRow(i);

				for (int level = 0; level < 2; level++)
				{
					folders.setTreePath(level == 0 ? TreePath.EMPTY : new TreePath(0));
					folders.insert(false);
					folders.setValues(new String[] {"ID", "NAME"}, new Object[] {BigDecimal.valueOf(i * 10 + level + 11), customers.getValue("NAME") + (level == 0 ? " folder" : " subfolder")});
					folders.saveSelectedRow();
				}
			}

			UITree uiTree = new UITree();
			uiTree.setDataBooks(customers, folders);

			@SuppressWarnings("unchecked")
			Tree<VaadinTree.Node> tree = (Tree<VaadinTree.Node>)uiTree.getUIResource().getResource();

			// Beta is selected; Alpha shows its own folder and subfolder
			List<VaadinTree.Node> ofAlpha = children(tree, children(tree, null).get(0));
			assertEquals("[Alpha folder]", captions(tree, ofAlpha));
			assertEquals("[Alpha subfolder]", captions(tree, children(tree, ofAlpha.get(0))));
		}
		finally
		{
			UIFactoryManager.unregisterThreadFactoryInstance();
		}
	}

	/**
	 * Selects an item of the combo box as a selection from the client does.
	 *
	 * @param pBox the combo box
	 * @param pItem the item or <code>null</code> to clear
	 * @throws Exception if the selection fails
	 */
	private static void choose(ComboBox<Object> pBox, Object pItem) throws Exception
	{
		Method select = AbstractSingleSelect.class.getDeclaredMethod("setSelectedItem", Object.class, boolean.class);
		select.setAccessible(true);
		select.invoke(pBox, pItem, Boolean.TRUE);
	}

	/**
	 * Gets the items the combo box offers for a typed text, as its popup fetches them.
	 *
	 * @param pBox the combo box
	 * @param pFilter the typed text or <code>null</code>
	 * @return the items
	 */
	@SuppressWarnings("unchecked")
	private static List<Object> offered(ComboBox<Object> pBox, String pFilter)
	{
		DataProvider<Object, String> provider = (DataProvider<Object, String>)pBox.getDataProvider();

		return provider.fetch(new Query<Object, String>(0, 50, null, null, pFilter)).collect(Collectors.toList());
	}

	/**
	 * Gets the child nodes of a tree node as the tree fetches them.
	 *
	 * @param pTree the tree
	 * @param pParent the parent node or <code>null</code> for the top nodes
	 * @return the child nodes
	 */
	@SuppressWarnings("unchecked")
	private static List<VaadinTree.Node> children(Tree<VaadinTree.Node> pTree, VaadinTree.Node pParent)
	{
		HierarchicalDataProvider<VaadinTree.Node, Void> provider = (HierarchicalDataProvider<VaadinTree.Node, Void>)pTree.getDataProvider();

		return provider.fetchChildren(new HierarchicalQuery<VaadinTree.Node, Void>(null, pParent)).collect(Collectors.toList());
	}

	/**
	 * Gets the captions of tree nodes.
	 *
	 * @param pTree the tree
	 * @param pNodes the nodes
	 * @return the captions as list text
	 */
	private static String captions(Tree<VaadinTree.Node> pTree, List<VaadinTree.Node> pNodes)
	{
		return pNodes.stream().map(pTree.getItemCaptionGenerator()).collect(Collectors.toList()).toString();
	}

}	// VaadinLookupAndTreeTest
