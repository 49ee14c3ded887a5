/*
 * Fills a translation map from properties, one exact key and one with a wildcard, and gives it a
 * parent map. It then translates texts that are found in the map, through the wildcard, in the
 * parent, or nowhere.
 */
package jvx.rad.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Tests the lookup of {@link TranslationMap}.
 */
public class TranslationMapTest
{
	/**
	 * Exact keys, wildcard keys, the parent map and untranslated texts.
	 */
	@Test
	public void testTranslate()
	{
		TranslationMap parent = new TranslationMap();
		parent.put("Yes", "Ja");
		
		Properties props = new Properties();
		props.setProperty("Save", "Speichern");
		props.setProperty("Delete * rows", "* Zeilen löschen");
		
		TranslationMap map = new TranslationMap();
		map.setAsProperties(props);
		map.setParent(parent);
		
		assertEquals("Speichern", map.translate("Save"));
		// The wildcard takes 5 from Delete 5 rows and puts it where * stands in the translation.
		assertEquals("5 Zeilen löschen", map.translate("Delete 5 rows"));
		// Yes is not in the map itself, so the parent translates it.
		assertEquals("Ja", map.translate("Yes"));
		// A text found nowhere comes back unchanged and is recorded as untranslated.
		assertEquals("Unknown", map.translate("Unknown"));
		assertEquals(List.of("Unknown"), map.getUntranslated());
		assertEquals("Speichern", map.getAsProperties().getProperty("Save"));
	}
	
}	// TranslationMapTest
