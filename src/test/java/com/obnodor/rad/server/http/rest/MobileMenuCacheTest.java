/*
 * Registers three listeners on preview events keyed by menu item: one that records, one that
 * throws, and one on another item. It then sets, replaces and clears the screen of sync/Orders,
 * checking the returned previous screens and what was recorded.
 */
package com.obnodor.rad.server.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the preview menu sync of {@link MobileMenuCache}: the screen shown for a menu item of the
 * mobile preview is kept and its listeners are told about changes.
 */
public class MobileMenuCacheTest
{
	/**
	 * A listener of a menu item gets each new screen, and null when the screen is cleared; a failing
	 * listener doesn't stop the update; other menu items are not told.
	 */
	@Test
	public void testPreviewScreenSync()
	{
		List<String> liScreens = new ArrayList<String>();
		List<String> liOther = new ArrayList<String>();
		
		MobileMenuCache.eventPreviewScreenChanged("sync/Orders").addListener(pScreen -> liScreens.add(pScreen));
		MobileMenuCache.eventPreviewScreenChanged("sync/Orders").addListener(pScreen -> { throw new IllegalStateException("broken"); });
		MobileMenuCache.eventPreviewScreenChanged("sync/Other").addListener(pScreen -> liOther.add(pScreen));
		
		// setCurrentScreen returns the previous screen, which is null the first time.
		assertNull(MobileMenuCache.setCurrentScreen("sync/Orders", "com.example.OrdersWorkScreen"));
		assertEquals("com.example.OrdersWorkScreen", MobileMenuCache.setCurrentScreen("sync/Orders", "com.example.OrderDetailWorkScreen"));
		assertEquals("com.example.OrderDetailWorkScreen", MobileMenuCache.getCurrentScreen("sync/Orders"));
		
		// An empty screen clears the entry. The previous screen is returned, then the screen reads
		// as null, and listeners receive null.
		assertEquals("com.example.OrderDetailWorkScreen", MobileMenuCache.setCurrentScreen("sync/Orders", ""));
		assertNull(MobileMenuCache.getCurrentScreen("sync/Orders"));
		
		// The recording listener got all three changes even though a throwing listener sits on the
		// same item.
		assertEquals(3, liScreens.size());
		assertEquals("com.example.OrdersWorkScreen", liScreens.get(0));
		assertEquals("com.example.OrderDetailWorkScreen", liScreens.get(1));
		assertNull(liScreens.get(2));
		
		// Changes to sync/Orders never reach the listener on sync/Other.
		assertEquals(0, liOther.size());
	}

}	// MobileMenuCacheTest
