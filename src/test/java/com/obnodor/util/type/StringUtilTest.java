/*
 * Runs static StringUtil helpers on fixed inputs and checks the outputs: blank checks, wildcard
 * matching, splitting at a delimiter with and without a quote character, and conversions between
 * column names, member names, method names and display texts.
 */
package com.obnodor.util.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the most used string rules: empty checks, wildcard matching, splitting and name conversion.
 */
public class StringUtilTest
{
	/**
	 * Empty means <code>null</code> or whitespace only.
	 */
	@Test
	public void testIsEmpty()
	{
		assertTrue(StringUtil.isEmpty(null));
		assertTrue(StringUtil.isEmpty(" \t\n"));
		// Surrounding whitespace does not make a string empty once it holds any other character.
		assertFalse(StringUtil.isEmpty(" x "));
	}
	
	/**
	 * Version checks use wildcard patterns.
	 */
	@Test
	public void testLike()
	{
		assertTrue(StringUtil.like("3.1.5", "3.1.*"));
		assertTrue(StringUtil.like("3.1", "3.?"));
		// "?" stands for exactly one character, so the two digits after the dot in 3.10 do not
		// match.
		assertFalse(StringUtil.like("3.10", "3.?"));
		// A null value matches no pattern, not even the catch-all "*".
		assertFalse(StringUtil.like(null, "*"));
		assertTrue(StringUtil.like("abc", "*"));
	}
	
	/**
	 * Splitting trims and keeps empty parts; quotes protect delimiters.
	 */
	@Test
	public void testSeparateList()
	{
		// Parts are trimmed, and the empty part between the two commas stays in the list as "".
		assertEquals(List.of("a", "b", "", "c"), StringUtil.separateList(" a, b ,, c", ",", true));
		// The single quote protects the semicolon inside it, and the quotes stay in the resulting
		// part.
		assertEquals(List.of("x", "'a;b'"), StringUtil.separateList("x;'a;b'", ";", "'", false));
		// null input gives an empty list rather than null.
		assertTrue(StringUtil.separateList(null, ",", true).isEmpty());
	}
	
	/**
	 * Names of columns become member names, method names and texts.
	 */
	@Test
	public void testNameConversion()
	{
		assertEquals("customerName", StringUtil.convertToMemberName("CUSTOMER_NAME"));
		assertEquals("doSaveData", StringUtil.convertToMethodName("do", "save data"));
		assertEquals("getCustomer", StringUtil.formatMethodName("get", "customer"));
		assertEquals("Customer Name", StringUtil.formatInitCap("CUSTOMER_NAME"));
		assertEquals("First Name", StringUtil.convertMemberNameToText("firstName"));
		// With 1, one letter is taken from each capitalised word, so Tabset and Panel give T and
		// P.
		assertEquals("TP", StringUtil.getShortenedWords("TabsetPanel", 1));
		// The umlaut becomes its two-letter spelling, and the space becomes the given separator
		// "_".
		assertEquals("Kaese_1", StringUtil.convertToName("Käse 1", "_", null));
	}
	
}	// StringUtilTest
