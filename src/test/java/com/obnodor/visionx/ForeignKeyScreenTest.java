package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.ui.swing.ext.JVxTable;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPageNew;

import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.persist.DataSourceException;
import jvx.rad.ui.celleditor.ILinkedCellEditor;

/**
 * Tests a screen on an existing table with a foreign key behind the licence gate: the new-screen wizard
 * makes a screen on <code>orders</code>, whose column links to <code>client</code>, and one on <code>client</code>
 * with <code>orders</code> ticked as its detail; both open with their rows, show each order's client by name and
 * save new orders with their client, picked in the table's cell. Needs PostgreSQL and a display like
 * {@link NewWorkScreenWizardTest}.
 */
public class ForeignKeyScreenTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/** the program. */
	private VisionX visionX;
	
	/**
	 * Makes a screen on an existing table with the new-screen wizard and waits until the wizard opened it.
	 * 
	 * @param pTitle the screen's title
	 * @param pTable the table
	 * @param pDetail the table ticked as detail or <code>null</code>
	 * @return the screen's data books
	 * @throws Throwable if the wizard fails
	 */
	private IDataBook[] newScreen(String pTitle, String pTable, String pDetail) throws Throwable
	{
		ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
		String className = "apps.shop.screens." + pTitle + "WorkScreen";
		
		NewWorkScreenWizardTest.run(() ->
		{
			visionX.getCurrentApplication().doNewScreen();
			
			WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
			frame.getWizardManager().getDataBook("workScreens").setValue("TEXT", pTitle);
			
			while (!(frame.getCurrentWizardPage() instanceof WorkScreenDataPageNew))
			{
				if (frame.getCurrentWizardPage().getClass() == DecisionWizardPage.class)
				{
					// the existing tables of the data sources
					((DecisionWizardPage)frame.getCurrentWizardPage()).setSelectedIndex(1);
				}
				
				frame.nextWizardPage();
			}
			
			WorkScreenDataPageNew page = (WorkScreenDataPageNew)frame.getCurrentWizardPage();
			IDataBook columns = page.getDataBook();
			columns.setSelectedRow(0);
			columns.setValues(new String[] {"LABEL", "TABLENAME", "TABLESCHEMA"}, new String[] {pTitle, pTable, "public"});
			
			if (pDetail != null)
			{
				// the user ticks the table that refers to the picked one
				IDataBook details = (IDataBook)GatePassed.get(page, WorkScreenDataPageNew.class, "existingTableDataBook");
				details.setSelectedRow(details.searchNext(new Equals("TABLENAME", pDetail)));
				details.setValue("JOIN", "Y");
			}
			
			frame.finishWizard();
		});
		
		NewWorkScreenWizardTest.waitForWizard(visionX, errors);
		
		for (int i = 0; i < 100 && app.getOpenWorkScreens(className).length == 0; i++)
		{
			Thread.sleep(100);
		}
		
		IDataBook[][] books = new IDataBook[1][];
		
		NewWorkScreenWizardTest.run(() -> books[0] = ((DataSourceWorkScreen)app.getOpenWorkScreens(className)[0]).getDataSource().getDataBooks());
		
		return books[0];
	}
	
	/**
	 * Reads the values of a column of all rows of a book.
	 * 
	 * @param pBook the book
	 * @param pColumn the column
	 * @return the values
	 * @throws Throwable if reading fails
	 */
	private static String values(IDataBook pBook, String pColumn) throws Throwable
	{
		List<Object> values = new ArrayList<Object>();
		
		NewWorkScreenWizardTest.run(() ->
		{
			if (pBook.isOpen())
			{
				pBook.reload();
			}
			else
			{
				// a combo box's book opens when it's first shown
				pBook.open();
			}
			
			pBook.fetchAll();
			
			for (int i = 0; i < pBook.getRowCount(); i++)
			{
				values.add(pBook.getDataRow(i).getValue(pColumn));
			}
		});
		
		return values.toString();
	}
	
	/**
	 * Types a name into the combo box of a linked cell of a book's selected row, as the user does in the
	 * screen's table: edits the cell, opens the combo box's list, types the name's keys and, if asked, presses
	 * Enter.
	 * 
	 * @param pBook the book
	 * @param pColumn the linked column
	 * @param pName the name
	 * @param pEnter whether Enter is pressed
	 * @return whether a row was chosen
	 * @throws Throwable if typing fails
	 */
	static boolean typeInTable(IDataBook pBook, String pColumn, String pName, boolean pEnter) throws Throwable
	{
		boolean[] chosen = new boolean[1];
		
		NewWorkScreenWizardTest.run(() ->
		{
			JVxTable table = (JVxTable)Arrays.stream(pBook.getControls()).filter(JVxTable.class::isInstance).findFirst().get();
			
			table.getJTable().editCellAt(pBook.getSelectedRow(), table.getJTable().convertColumnIndexToView(Arrays.asList(table.getColumnNames()).indexOf(pColumn)));
			JComboBox<?> combo = (JComboBox<?>)table.getJTable().getEditorComponent();
			
			assertTrue(combo.isEnabled());
			combo.showPopup();
			// a row without a value shows none
			assertEquals(pBook.getValue(pColumn) == null, combo.getSelectedItem() == null);
			
			for (char key : pName.toCharArray())
			{
				chosen[0] = combo.selectWithKeyChar(key);
				// the cell is edited until Enter
				assertSame(combo, table.getJTable().getEditorComponent());
			}
			
			if (pEnter)
			{
				combo.getActionMap().get("enterPressed").actionPerformed(new ActionEvent(combo, ActionEvent.ACTION_PERFORMED, "enterPressed"));
			}
		});
		
		return chosen[0];
	}
	
	/**
	 * A screen on <code>orders</code> and one on <code>client</code> with <code>orders</code> as detail.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testForeignKeyScreens() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		ShopAfterSetup shop = new ShopAfterSetup("fks", errors);
		
		try
		{
			visionX = shop.visionX;
			
			String url = shop.adminUrl.replace("/postgres", "/fks_shop");
			
			GatePassed.execute(url, 
					"create table client (id serial primary key, name varchar(50))", 
					"create table orders (id serial primary key, client_id integer not null references client (id), title varchar(50), amount numeric(10, 2), due date)", 
					"alter table client owner to fks_shop", "alter table orders owner to fks_shop",
					"insert into client (name) values ('Anna'), ('Ben')", 
					"insert into orders (client_id, title) values (1, 'Tea'), (2, 'Rice'), (1, 'Salt')");
			
			IDataBook[] orders = newScreen("Orders", "orders", null);
			assertEquals("[Tea, Rice, Salt]", values(orders[0], "TITLE"));
			// the table shows each order's client by name
			assertEquals("[Anna, Ben, Anna]", values(orders[0], "CLIENT_NAME"));
			assertTrue(orders[0].getRowDefinition().getColumnView(ITableControl.class).getColumnNameIndex("CLIENT_NAME") >= 0);
			
			// the foreign key's combo box chooses from the rows of the link storage
			ILinkedCellEditor editor = (ILinkedCellEditor)orders[0].getRowDefinition().getColumnDefinition("CLIENT_NAME").getDataType().getCellEditor();
			assertEquals("[Anna, Ben]", values(editor.getLinkReference().getReferencedDataBook(), "NAME"));
			
			// new orders get their clients from the combo box in their table cells; an unknown name chooses none, also
			// with Enter, and is refused
			for (String[] order : new String[][] {{"Milk", "Ben"}, {"Oil", "Anna"}})
			{
				NewWorkScreenWizardTest.run(() -> 
				{
					orders[0].insert(false);
					orders[0].setValue("TITLE", order[0]);
				});
				assertFalse(typeInTable(orders[0], "CLIENT_NAME", "Zed", true));
				assertEquals(null, orders[0].getValue("CLIENT_ID"));
				assertThrows(DataSourceException.class, () -> NewWorkScreenWizardTest.run(() -> orders[0].saveSelectedRow()));
				assertTrue(typeInTable(orders[0], "CLIENT_NAME", order[1], order[0].equals("Oil")));
				NewWorkScreenWizardTest.run(() -> orders[0].saveSelectedRow());
				assertEquals(order[1], orders[0].getValue("CLIENT_NAME"));
			}
			assertEquals("[2 Milk, 1 Oil]", EditTableWizardTest.query(url, "select client_id, title from orders where title in ('Milk', 'Oil') order by id").toString());
			
			IDataBook[] client = newScreen("Client", "client", "orders");
			// the detail book follows the master book; the third book is the one of the foreign key's combo box
			assertEquals("orders", client[1].getName());
			assertSame(client[0], client[1].getMasterReference().getReferencedDataBook());
			assertEquals("[Anna, Ben]", values(client[0], "NAME"));
			
			NewWorkScreenWizardTest.run(() -> client[0].setSelectedRow(0));
			assertEquals("[Tea, Salt, Oil]", values(client[1], "TITLE"));
			assertEquals("[Anna, Anna, Anna]", values(client[1], "CLIENT_NAME"));
			
			// a new order of the detail gets the master's client
			NewWorkScreenWizardTest.run(() -> 
			{
				client[1].insert(false);
				client[1].setValue("TITLE", "Jam");
				client[1].saveSelectedRow();
			});
			assertEquals("[1 Jam]", EditTableWizardTest.query(url, "select client_id, title from orders where title = 'Jam'").toString());
			assertEquals("[Tea, Salt, Oil, Jam]", values(client[1], "TITLE"));
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// ForeignKeyScreenTest
