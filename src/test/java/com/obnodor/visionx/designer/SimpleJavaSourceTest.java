/*
 * Checks that SimpleJavaSource evaluates small Java expressions against its imports and named
 * fields, and that the source text it writes for a value evaluates back to an equal value. Each
 * test builds its own source object, so imports and fields set in one test never reach another.
 * The addImport and setFieldValue calls come before the execute calls that rely on them.
 */
package com.obnodor.visionx.designer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Tests the expression evaluation and the value sources of {@link SimpleJavaSource}: values that
 * the designer stores as source must execute to the same values again.
 */
public class SimpleJavaSourceTest
{
	/**
	 * Literals, constructors, static and instance calls, arrays and operators are evaluated.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testExecute() throws Throwable
	{
		SimpleJavaSource source = new SimpleJavaSource();
		// The unqualified BigDecimal constructor below relies on this import, while the java.lang
		// types used here, such as StringBuilder and Integer, need none.
		source.addImport("java.math.BigDecimal");
		
		assertNull(source.execute(null));
		assertEquals("a1", source.execute("\"a\" + 1"));
		// Precedence is kept: 2 * 3 is evaluated first, giving 1 + 6 = 7, and int operands give an
		// Integer, not a wider type.
		assertEquals(Integer.valueOf(7), source.execute("1 + 2 * 3"));
		// The L suffix must yield a Long even with the unary minus, because an Integer -5 would
		// not equal Long.valueOf(-5L).
		assertEquals(Long.valueOf(-5L), source.execute("-5L"));
		// A trailing semicolon is accepted, and the chained calls run left to right, so append(2)
		// turns "x" into "x2" before toString.
		assertEquals("x2", source.execute("new StringBuilder(\"x\").append(2).toString();"));
		assertEquals(new BigDecimal("1.5"), source.execute("new BigDecimal(\"1.5\")"));
		assertEquals(Integer.valueOf(Integer.MAX_VALUE), source.execute("Integer.MAX_VALUE"));
		assertArrayEquals(new String[] {"A", "B"}, (String[])source.execute("new String[] {\"A\", \"B\"}"));
		// The cast truncates toward zero, so 3.7 becomes the Integer 3, not 4.
		assertEquals(Integer.valueOf(3), source.execute("(int)3.7"));
		
		// A class that is neither imported nor in java.lang fails as an IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> source.execute("new Unknown()"));
	}
	
	/**
	 * Fields are found by name in expressions, and instances are written as their field name.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testFields() throws Throwable
	{
		SimpleJavaSource source = new SimpleJavaSource();
		
		List<String> list = new ArrayList<String>();
		list.add("a");
		
		source.setFieldValue("items", list);
		// A field whose value is null is still registered under its name, as getFieldNames shows
		// below.
		source.setFieldValue("empty", null);
		
		// The field name acts as a variable, so size() runs on the very list passed in, which
		// holds one element.
		assertEquals(Integer.valueOf(1), source.execute("items.size()"));
		// The reverse lookup maps the instance back to its field name, and getValueSource writes
		// the instance as that name.
		assertEquals("items", source.getFieldName(list));
		assertEquals("items", source.getValueSource(list));
		// Names come back in the order they were set, including the one whose value is null.
		assertArrayEquals(new String[] {"items", "empty"}, source.getFieldNames());
		
		source.removeField("items");
		
		// Once the field is removed, the list has no name any more and the reverse lookup gives
		// null.
		assertNull(source.getFieldName(list));
	}
	
	/**
	 * Value sources execute to equal values.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testValueSourceRoundTrip() throws Throwable
	{
		SimpleJavaSource source = new SimpleJavaSource();
		// The enum's class is imported so its constants can be written in the short form
		// TimeUnit.SECONDS.
		source.addImport(TimeUnit.class.getName());
		
		// The string holds quotes, a newline and a backslash, which the written source must escape
		// to parse back to the same characters; 12.30 also checks that the scale survives, since
		// BigDecimal.equals compares scale.
		Object[] values = {"a \"quoted\"\ntext\\", Integer.valueOf(42), Long.valueOf(7), Double.valueOf(2.5), Boolean.TRUE, 
						   Character.valueOf('c'), TimeUnit.SECONDS, new BigDecimal("12.30")};
		
		for (Object value : values)
		{
			// The written source is passed as the failure message, so a mismatch shows the text
			// that was produced.
			assertEquals(value, source.execute(source.getValueSource(value)), source.getValueSource(value));
		}
		
		assertEquals("TimeUnit.SECONDS", source.getValueSource(TimeUnit.SECONDS));
		
		// nested classes can be imported with their binary name
		source.addImport(Thread.State.class.getName());
		
		// With the nested class imported by its binary name, the constant is written and read with
		// the short name State rather than Thread.State.
		assertEquals("State.NEW", source.getValueSource(Thread.State.NEW));
		assertEquals(Thread.State.NEW, source.execute("State.NEW"));
		// Array sources keep null elements, so both the length 2 and the null at index 1 survive
		// the round trip.
		assertArrayEquals(new String[] {"x", null}, (String[])source.execute(source.getValueSource(new String[] {"x", null})));
		
		// Registering Integer's constants lets a value that matches one be written by its constant
		// name.
		source.addClassWithConstants(Integer.class);
		
		assertEquals("Integer.MAX_VALUE", source.findConstantDefinition(Integer.valueOf(Integer.MAX_VALUE), false));
		assertEquals("Integer.MAX_VALUE", source.getValueSource(Integer.valueOf(Integer.MAX_VALUE), true));
		// Passing true uses the constant name, while the one-argument form writes the plain number
		// even though a constant matches.
		assertEquals(String.valueOf(Integer.MAX_VALUE), source.getValueSource(Integer.valueOf(Integer.MAX_VALUE)));
	}
	
	/**
	 * A conditional expression evaluates only the branch that its condition selects, so a
	 * null-guarded call runs only when the value is there.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testConditional() throws Throwable
	{
		SimpleJavaSource source = new SimpleJavaSource();
		
		source.setFieldValue("empty", null);
		source.setFieldValue("name", "abc");
		
		// The condition is false, so empty.length() is never evaluated; evaluating both branches
		// would call length on null.
		assertEquals(Integer.valueOf(0), source.execute("empty != null ? empty.length() : 0"));
		assertEquals(Integer.valueOf(3), source.execute("name != null ? name.length() : 0"));
		// The conditional groups to the right: the outer condition is true, the inner one tests 3
		// > 2 and picks "long", and empty.trim() is skipped.
		assertEquals("long", source.execute("empty == null ? name.length() > 2 ? \"long\" : \"short\" : empty.trim()"));
	}
	
}	// SimpleJavaSourceTest
