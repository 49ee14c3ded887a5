/*
 * Builds in-memory rows from a two-column definition, a string NAME and a BigDecimal AMOUNT, and
 * evaluates conditions against them. AMOUNT values given as strings are converted by the column's
 * data type when they are set, which is what lets the numeric comparisons work. The second test
 * calls the data types' conversions directly. It covers rounding, precision and sign limits, size
 * limits and parsing, and checks that a row refuses a value its type cannot convert.
 */
package jvx.rad.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.DataRow;

import jvx.rad.model.condition.And;
import jvx.rad.model.condition.ContainsIgnoreCase;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Greater;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.LessEquals;
import jvx.rad.model.condition.Like;
import jvx.rad.model.condition.LikeReverse;
import jvx.rad.model.condition.Not;
import jvx.rad.model.condition.Or;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.LongDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.datatype.TimestampDataType;

/**
 * Tests conditions on rows and the conversions of the data types.
 */
public class ConditionAndDataTypeTest
{
	/**
	 * Creates a row with NAME and AMOUNT.
	 * 
	 * @param pName the name
	 * @param pAmount the amount
	 * @return the row
	 * @throws ModelException if the row can not be made
	 */
	private static DataRow createRow(String pName, Object pAmount) throws ModelException
	{
		RowDefinition rowdef = new RowDefinition();
		rowdef.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		rowdef.addColumnDefinition(new ColumnDefinition("AMOUNT", new BigDecimalDataType()));
		
		DataRow row = new DataRow(rowdef);
		// Values pass through the column data types here, so a non-numeric amount throws
		// ModelException, as the last data type check shows.
		row.setValues(new String[] {"NAME", "AMOUNT"}, new Object[] {pName, pAmount});
		
		return row;
	}

	/**
	 * Conditions compare with the column's data type; null is compared unless ignored; And collects conditions.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testConditions() throws Exception
	{
		DataRow row = createRow("Hello World", "10.50");
		
		// The test expects 10.50 to equal 10.5 because the comparison goes through the BigDecimal
		// column type, not text; Integer 0 does not match, so the or needs its second part.
		assertTrue(new Equals("AMOUNT", Integer.valueOf(0)).or(new Equals("AMOUNT", "10.5")).isFulfilled(row));
		// 10.50 is greater than 10 and no greater than 10.5, so both parts of the and hold.
		assertTrue(new Greater("AMOUNT", Integer.valueOf(10)).and(new LessEquals("AMOUNT", new BigDecimal("10.5"))).isFulfilled(row));
		// * stands for any run of characters and ? for one character; the match is case sensitive,
		// so hello* does not match Hello World.
		assertTrue(new Like("NAME", "Hel*W?rld").isFulfilled(row));
		assertFalse(new Like("NAME", "hello*").isFulfilled(row));
		assertTrue(new ContainsIgnoreCase("NAME", "WORLD").isFulfilled(row));
		// The pattern *World comes from the row and the given text is matched against it, the
		// reverse of Like.
		assertTrue(new LikeReverse("NAME", "Hello World").isFulfilled(createRow("*World", null)));
		
		DataRow empty = createRow(null, null);
		// Comparing with null is done, not skipped: a null NAME equals null and the Not of that is
		// false.
		assertTrue(new Equals("NAME", null).isFulfilled(empty));
		assertFalse(new Not(new Equals("NAME", null)).isFulfilled(empty));
		// The third argument true ignores the null compare value, so the condition holds for a row
		// whose NAME is not null.
		assertTrue(new Equals("NAME", null, true).isFulfilled(row));
		// The compare value is taken from the NAME column of the empty row; the test expects the
		// condition to hold on row.
		assertTrue(new Equals(empty, "NAME").isFulfilled(row));
		
		// and() on an empty And adds to that same And, which the length check of one relies on
		// since its result is discarded.
		ICondition and = new And();
		and.and(new Equals("NAME", "x"));
		assertEquals(1, ((And)and).getConditions().length);
		// An Or without conditions counts as fulfilled.
		assertTrue(new Or().isFulfilled(row));
		
		// getEqualsValues collects the values of the Equals conditions in the And by column name;
		// only NAME is checked.
		assertEquals("Hello World", Filter.getEqualsValues(new Equals("NAME", "Hello World").and(new Equals("AMOUNT", null))).get("NAME"));
		// An unknown column is an IllegalArgumentException rather than an unfulfilled condition.
		assertThrows(IllegalArgumentException.class, () -> new Equals("NO_COLUMN", "x").isFulfilled(row));
	}

	/**
	 * Data types convert values to their class and refuse values that do not fit.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testDataTypes() throws Exception
	{
		BigDecimalDataType bd = new BigDecimalDataType(5, 2);
		// Scale 2 rounds 12.345 to 12.35; precision 5 with scale 2 leaves three integer digits, so
		// 12345.6 is refused.
		assertEquals(new BigDecimal("12.35"), bd.convertToTypeClass("12.345"));
		assertThrows(ModelException.class, () -> bd.convertToTypeClass("12345.6"));
		assertThrows(ModelException.class, () -> bd.convertToTypeClass("abc"));
		// Once unsigned, negative values such as -1 are refused.
		bd.setSigned(false);
		assertThrows(ModelException.class, () -> bd.convertToTypeClass(Integer.valueOf(-1)));
		// 1E+2 becomes 100, written without an exponent.
		assertEquals(new BigDecimal("100"), BigDecimalDataType.removeExponent(new BigDecimal("1E+2")));
		
		StringDataType st = new StringDataType();
		st.setSize(3);
		assertThrows(ModelException.class, () -> st.convertToTypeClass("abcd"));
		// A non-string value is converted to its text; 12 has two characters and fits the size of
		// 3.
		assertEquals("12", st.convertToTypeClass(Integer.valueOf(12)));
		
		assertEquals(Long.valueOf(42), new LongDataType().convertToTypeClass("42"));
		// The text Y converts to true.
		assertEquals(Boolean.TRUE, new BooleanDataType().convertToTypeClass("Y"));
		// A timestamp written in the JDBC escape format parses to the equal Timestamp.
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), new TimestampDataType().convertToTypeClass("2024-01-02 03:04:05"));
		
		assertThrows(ModelException.class, () -> createRow("x", "not a number"));
		// The label comes from the column name: the underscore becomes a space and each word is
		// capitalized.
		assertEquals("First Name", new ColumnDefinition("FIRST_NAME").getLabel());
	}

}	// ConditionAndDataTypeTest
