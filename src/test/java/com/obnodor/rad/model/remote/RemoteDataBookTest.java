/*
 * Tests the remote data book and its data source without a server by giving them a connection that
 * calls storages in the same process. LocalConnection wraps a dynamic proxy of IConnection whose
 * "call" method goes to callObjects, which finds each target in the objects map, logs
 * "object.method" in calls and invokes the method by reflection. setUp saves three colour rows
 * into a MemDataBook, wraps it in a MemDataBookStorage registered as "colours", then opens the
 * connection and the data source. Tests read the calls log to check what was fetched again and the
 * storage to check what was written back.
 */
package com.obnodor.rad.model.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.MemDataBookStorage;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.IConnection;

/**
 * Tests {@link RemoteDataBook} and {@link RemoteDataSource} with a connection that calls storages in the
 * same process.
 */
public class RemoteDataBookTest
{
	/** the storages by object name. */
	private Map<String, Object> objects = new HashMap<String, Object>();

	/** the calls made ("object.method"). */
	private List<String> calls = new ArrayList<String>();

	/** the storage of colours. */
	private MemDataBookStorage storage;

	/** the data source. */
	private RemoteDataSource dataSource;

	/**
	 * A connection that calls the objects of the test.
	 */
	private final class LocalConnection extends AbstractConnection
	{
		/**
		 * Creates the connection.
		 */
		private LocalConnection()
		{
			// The proxy answers only "call", reading its second to fourth arguments as object
			// names, method names and parameter arrays; every other IConnection method returns
			// null.
			super((IConnection)Proxy.newProxyInstance(IConnection.class.getClassLoader(), new Class<?>[] {IConnection.class},
					                                  (pProxy, pMethod, pArgs) -> "call".equals(pMethod.getName()) ? callObjects((String[])pArgs[1], (String[])pArgs[2], (Object[][])pArgs[3]) : null));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void open()
		{
			// Opening only sets a connection id, since no server is involved; close clears it
			// again.
			connectionInfo.setConnectionId("local");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close()
		{
			connectionInfo.setConnectionId(null);
		}
	}

	/**
	 * Calls methods of the test objects by name and parameter count.
	 * 
	 * @param pObjectNames the object names
	 * @param pMethodNames the method names
	 * @param pParameters the parameters
	 * @return the results
	 * @throws Throwable the error of a call
	 */
	private Object[] callObjects(String[] pObjectNames, String[] pMethodNames, Object[][] pParameters) throws Throwable
	{
		// The three arrays are parallel, so result i belongs to object and method i.
		Object[] results = new Object[pObjectNames.length];

		for (int i = 0; i < results.length; i++)
		{
			Object object = objects.get(pObjectNames[i]);

			if (object == null)
			{
				// This is the path a book named after an unregistered storage takes.
				throw new IllegalArgumentException("Unknown object " + pObjectNames[i]);
			}

			// The call is logged before it runs, so a failing call is counted too.
			calls.add(pObjectNames[i] + "." + pMethodNames[i]);

			results[i] = invoke(object, pMethodNames[i], pParameters[i]);
		}

		return results;
	}

	/**
	 * Invokes the public method that takes the parameters.
	 * 
	 * @param pObject the object
	 * @param pMethodName the method name
	 * @param pParameters the parameters
	 * @return the result
	 * @throws Throwable the error of the method
	 */
	private static Object invoke(Object pObject, String pMethodName, Object[] pParameters) throws Throwable
	{
		// getMethods gives only public methods, including inherited ones, in no specified order;
		// the first one with a matching name, count and types is invoked.
		for (Method method : pObject.getClass().getMethods())
		{
			if (method.getName().equals(pMethodName) && method.getParameterCount() == pParameters.length && accepts(method.getParameterTypes(), pParameters))
			{
				try
				{
					return method.invoke(pObject, pParameters);
				}
				catch (InvocationTargetException ite)
				{
					// The method's own exception is thrown instead of the reflection wrapper, so
					// callers see the storage's error.
					throw ite.getCause();
				}
			}
		}

		throw new NoSuchMethodException(pMethodName);
	}

	/**
	 * Tells whether parameters fit parameter types.
	 * 
	 * @param pTypes the types
	 * @param pParameters the parameters
	 * @return <code>true</code> if they fit
	 */
	private static boolean accepts(Class<?>[] pTypes, Object[] pParameters)
	{
		for (int i = 0; i < pTypes.length; i++)
		{
			// A null fits any parameter type, and primitive types are not checked here, so any
			// conversion or mismatch is left to Method.invoke; for example an Integer for an int
			// parameter passes.
			if (pParameters[i] != null && !pTypes[i].isPrimitive() && !pTypes[i].isInstance(pParameters[i]))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Creates the storage with two rows and opens the data source.
	 * 
	 * @throws Exception if the setup fails
	 */
	@BeforeEach
	public void setUp() throws Exception
	{
		RowDefinition rdef = new RowDefinition();
		rdef.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("COLOUR", new StringDataType()));
		// NAME is the key the remote book takes over from the storage's meta data.
		rdef.setPrimaryKeyColumnNames(new String[] {"NAME"});

		MemDataBook rows = new MemDataBook(rdef);
		rows.open();
		rows.insert(false);
		rows.setValues(new String[] {"NAME", "COLOUR"}, new Object[] {"sky", "blue"});
		rows.insert(false);
		rows.setValues(new String[] {"NAME", "COLOUR"}, new Object[] {"sea", "blue"});
		rows.insert(false);
		rows.setValues(new String[] {"NAME", "COLOUR"}, new Object[] {"grass", "green"});
		// sky and sea are blue and grass is green, which gives the counts 3 and 2 the tests
		// expect.
		rows.saveAllRows();

		storage = new MemDataBookStorage(rows);
		storage.open();

		// This key is the name books pass to setName.
		objects.put("colours", storage);

		LocalConnection connection = new LocalConnection();
		connection.open();

		dataSource = new RemoteDataSource(connection);
		dataSource.open();
	}

	/**
	 * Creates an open book of the colours.
	 * 
	 * @return the book
	 * @throws ModelException if it can not be opened
	 */
	private RemoteDataBook openBook() throws ModelException
	{
		RemoteDataBook book = new RemoteDataBook();
		book.setDataSource(dataSource);
		// The data source and name must be set before open, since open fetches meta data and rows
		// through them.
		book.setName("colours");
		book.open();

		return book;
	}

	/**
	 * The book gets its columns from the storage meta data and its rows from the storage, with the filter of
	 * the book; the meta data is fetched once per data source.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testFetch() throws Exception
	{
		RemoteDataBook book = openBook();

		assertArrayEquals(new String[] {"NAME", "COLOUR"}, book.getRowDefinition().getColumnNames());
		assertArrayEquals(new String[] {"NAME"}, book.getRowDefinition().getPrimaryKeyColumnNames());
		assertEquals(3, book.getRowCount());

		book.setFilter(new Equals("COLOUR", "blue"));

		// The blue filter leaves sky and sea.
		assertEquals(2, book.getRowCount());

		RemoteDataBook second = openBook();

		// The second book opened on the same data source did not fetch the meta data again.
		assertEquals(1, calls.stream().filter(c -> c.equals("colours.getMetaData")).count());
		assertEquals(3, second.getRowCount());
		assertEquals(2, dataSource.getDataBooks().length);
	}

	/**
	 * Saved rows are inserted, updated and deleted in the storage; without write back they stay in the book.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testWriteBack() throws Exception
	{
		RemoteDataBook book = openBook();

		book.insert(false);
		book.setValues(new String[] {"NAME", "COLOUR"}, new Object[] {"rose", "red"});
		book.saveSelectedRow();

		// The new row reached the storage: three seed rows plus rose.
		assertEquals(4, storage.getRowCount());

		// searchNext returns the index of the matching row, used here as the selection.
		book.setSelectedRow(book.searchNext(new Equals("NAME", "sky")));
		book.setValue("COLOUR", "grey");
		book.saveSelectedRow();

		assertEquals("grey", storage.fetchBean(new Equals("NAME", "sky")).get("COLOUR"));

		book.setSelectedRow(book.searchNext(new Equals("NAME", "grass")));
		book.delete();
		book.saveAllRows();

		// Four rows less grass leaves three.
		assertEquals(3, storage.getRowCount());

		book.setWritebackEnabled(false);
		book.insert(false);
		book.setValues(new String[] {"NAME", "COLOUR"}, new Object[] {"snow", "white"});
		book.saveSelectedRow();

		// With write back off, snow stays in the book only: the storage keeps three rows while the
		// book holds sky, sea, rose and snow.
		assertEquals(3, storage.getRowCount());
		assertEquals(4, book.getRowCount());
	}

	/**
	 * A column that the book defines before it opens stays in the client: the storage's columns follow it,
	 * and rows are fetched and written back by column, keeping the client column's value.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testClientColumns() throws Exception
	{
		RemoteDataBook book = new RemoteDataBook();
		// MARK has no data type given and exists only on the client.
		book.getRowDefinition().addColumnDefinition(new ColumnDefinition("MARK"));
		book.setDataSource(dataSource);
		book.setName("colours");
		book.open();

		// The client column stays first and the storage's columns follow it.
		assertArrayEquals(new String[] {"MARK", "NAME", "COLOUR"}, book.getRowDefinition().getColumnNames());
		assertEquals("sky", book.getDataRow(0).getValue("NAME"));

		book.insert(false);
		book.setValues(new String[] {"MARK", "NAME", "COLOUR"}, new Object[] {"x", "rose", "red"});
		book.saveSelectedRow();

		// The storage columns reach the storage by name while MARK keeps its value in the book.
		assertEquals("red", storage.fetchBean(new Equals("NAME", "rose")).get("COLOUR"));
		assertEquals("x", book.getValue("MARK"));
	}

	/**
	 * With block fetch, pages with the same block values come from one fetch.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testBlockFetch() throws Exception
	{
		RemoteDataBook book = new RemoteDataBook();
		book.setDataSource(dataSource);
		book.setName("colours");
		// Block fetch columns and filter are set before open, so the first fetch loads the whole
		// blue block.
		book.setBlockFetchColumnNames(new String[] {"COLOUR"});
		book.setFilter(new Equals("COLOUR", "blue"));
		book.open();

		assertEquals(2, book.getRowCount());

		// The number of fetch calls after the first load.
		long fetches = calls.stream().filter(c -> c.equals("colours.fetch")).count();

		// The new filter keeps COLOUR blue, the same block value, and narrows it to names like
		// "s*a": sea matches and sky does not.
		book.setFilter(new And(new Equals("COLOUR", "blue"), new LikeIgnoreCase("NAME", "s*a")));

		assertEquals(1, book.getRowCount());
		assertEquals("sea", book.getDataRow(0).getValue("NAME"));
		// An unchanged count shows the narrowed page came from the block already fetched.
		assertEquals(fetches, calls.stream().filter(c -> c.equals("colours.fetch")).count());
	}

	/**
	 * A book of an unknown storage does not open; a closed data source refuses to open books.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testErrors() throws Exception
	{
		RemoteDataBook book = new RemoteDataBook();
		book.setDataSource(dataSource);
		book.setName("unknown");

		assertThrows(ModelException.class, () -> book.open());

		// a detail whose rows can't be fetched stays closed, so its master reference can be changed
		RemoteDataBook detail = new RemoteDataBook();
		detail.setDataSource(dataSource);
		detail.setName("colours");
		// SHADE is not a column of the storage, so the detail's rows can't be fetched.
		detail.setMasterReference(new ReferenceDefinition(new String[] {"SHADE"}, openBook(), new String[] {"NAME"}));

		assertThrows(ModelException.class, () -> detail.open());
		assertFalse(detail.isOpen());
		detail.setMasterReference(null);

		// This second data source shares the connection but is never opened.
		RemoteDataSource closed = new RemoteDataSource(dataSource.getConnection());

		RemoteDataBook other = new RemoteDataBook();
		other.setDataSource(closed);
		other.setName("colours");

		assertThrows(ModelException.class, () -> other.open());
	}
}
