/*
 * Checks the REST beans on their own, with no server. Two tests feed several
 * DataProviderChangedResponse objects one after the other into one response through putAll, the
 * way collected change events are merged, and check the reload row, deleted row, changed columns,
 * changed values, sendData flag and meta data state after each step. A third test writes an
 * InformationView to JSON and reads it back as a plain map, then reads a CRUDRequest from JSON and
 * builds a PrimaryKey from its cells.
 */
package com.obnodor.rad.server.http.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.PrimaryKey;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud.CRUDRequest;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.DataProviderChangedResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.message.InformationView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests the rules of the REST response and request beans: how changes of a data provider are
 * merged and how beans look as JSON.
 */
public class RestBeanTest
{
	/**
	 * Collected changes of a data provider are merged: two different rows to reload become a reload
	 * of all rows, changed columns are joined, and only meta data properties count as meta data
	 * changes.
	 */
	@Test
	public void testDataProviderChangedMerge()
	{
		// A new response already holds two entries, its name and the data provider, before any
		// change is put in.
		DataProviderChangedResponse resp = new DataProviderChangedResponse();
		resp.setDataProvider("screen/books");
		
		// name and data provider only: nothing to send
		assertEquals(2, resp.size());
		assertFalse(resp.hasProperties());
		
		// Each copy stands for one change event; putAll merges its entries into resp instead of
		// replacing them, as the following assertions show.
		DataProviderChangedResponse copy = new DataProviderChangedResponse();
		copy.updateReload(3);
		copy.setChangedColumnNames(new String[] {"TITLE"});
		resp.putAll(copy);
		
		assertTrue(resp.isReloadSet());
		assertEquals(3, resp.getReload());
		assertTrue(resp.hasProperties());
		// Reload and changed columns alone do not count as meta data changes.
		assertFalse(resp.hasMetaDataChanges());
		
		copy = new DataProviderChangedResponse();
		copy.updateReload(3);
		copy.setChangedColumnNames(new String[] {"AUTHOR", "TITLE"});
		copy.setSendData(true);
		resp.putAll(copy);
		
		// the same row again
		assertEquals(3, resp.getReload());
		// The merged names keep the order they were first seen in and drop duplicates: {TITLE}
		// joined with {AUTHOR, TITLE} gives {TITLE, AUTHOR}.
		assertArrayEquals(new String[] {"TITLE", "AUTHOR"}, resp.getChangedColumnNames());
		assertTrue(resp.isSendData());
		
		// Row 5 differs from the stored row 3, so the reload becomes -1, which means all rows.
		resp.updateReload(5);
		
		assertEquals(-1, resp.getReload());
		
		// The reload is cleared first, so the deleted row starts from a response with no pending
		// reload.
		resp.clearReload();
		resp.updateDeletedRow(Integer.valueOf(2));
		
		assertTrue(resp.isDeletedRowSet());
		
		// a second deleted row can't be sent as single deletion
		resp.updateDeletedRow(Integer.valueOf(4));
		
		assertFalse(resp.isDeletedRowSet());
		// Two deleted rows, 2 and 4, turn into a reload of all rows (-1).
		assertEquals(-1, resp.getReload());
		
		// readOnly is a meta data property, unlike reload, columns and sendData.
		resp.setReadOnly(true);
		
		assertTrue(resp.hasMetaDataChanges());
	}
	
	/**
	 * Changes of two columns of a data row, collected one after the other, are merged: each changed
	 * value stays with its column name.
	 */
	@Test
	public void testDataProviderChangedValuesMerge()
	{
		DataProviderChangedResponse resp = new DataProviderChangedResponse();
		resp.setDataProvider("screen/address");
		
		DataProviderChangedResponse copy = new DataProviderChangedResponse();
		copy.setChangedColumnNames(new String[] {"CITY"});
		copy.setChangedValues(new Object[] {"Vienna"});
		resp.putAll(copy);
		
		copy = new DataProviderChangedResponse();
		copy.setChangedColumnNames(new String[] {"ZIP"});
		copy.setChangedValues(new Object[] {"1010"});
		resp.putAll(copy);
		
		assertArrayEquals(new String[] {"CITY", "ZIP"}, resp.getChangedColumnNames());
		// The values stay paired with their columns: CITY with Vienna, ZIP with 1010. They are
		// read through the raw map get as an Object[].
		assertArrayEquals(new Object[] {"Vienna", "1010"}, (Object[])resp.get("changedValues"));
	}
	
	/**
	 * A response bean is written as JSON object of its properties with its name, and the cells of
	 * a legacy request are read as cell beans.
	 * 
	 * @throws Exception if the JSON conversion fails
	 */
	@Test
	public void testJsonForm() throws Exception
	{
		// The bean is written with the project's own mapper, so its settings for this bean are
		// what the test checks.
		String sJson = JSONUtil.createObjectMapper().writeValueAsString(new InformationView("Done"));
		
		@SuppressWarnings("unchecked")
		Map<String, Object> mpJson = JSONUtil.getObject(sJson.getBytes(StandardCharsets.UTF_8), Map.class);
		
		// A size of 2 shows that only the name and the set message are written.
		assertEquals(2, mpJson.size());
		assertEquals("message.information", mpJson.get("name"));
		assertEquals("Done", mpJson.get("message"));
		
		CRUDRequest request = JSONUtil.getObject("{\"componentId\": \"T1\", \"newCells\": [{\"columnName\": \"ID\", \"value\": 7}]}".getBytes(StandardCharsets.UTF_8), 
		                                         CRUDRequest.class);
		
		List<Cell> liCells = request.getNewCells();
		
		assertEquals(1, liCells.size());
		assertEquals("ID", liCells.get(0).getColumnName());
		// The JSON number 7 is read as an Integer inside the cell value.
		assertEquals(Integer.valueOf(7), liCells.get(0).getValue());
		
		PrimaryKey pk = PrimaryKey.create(liCells);
		
		assertEquals("ID", pk.getValues().get(0).getColumnName());
	}
	
}	// RestBeanTest
