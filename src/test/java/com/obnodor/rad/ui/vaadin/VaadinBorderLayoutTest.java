/*
 * Exercises VaadinBorderLayout through a VaadinPanel without a running server. The layout's own
 * component becomes the panel's content, and its vertical root holds the north child, then a
 * center row in which the center child expands. A second CENTER child replaces the first in the
 * Vaadin component tree. The panel's own child count, however, still includes the replaced button.
 */
package com.obnodor.rad.ui.vaadin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.ui.vaadin.impl.component.VaadinButton;
import com.obnodor.rad.ui.vaadin.impl.container.VaadinPanel;
import com.obnodor.rad.ui.vaadin.impl.layout.VaadinBorderLayout;
import com.vaadin.ui.Component;

import jvx.rad.ui.layout.IBorderLayout;

/**
 * Tests the web border layout: children go into their areas, the center area takes the free space,
 * and a second child for an area replaces the first.
 */
public class VaadinBorderLayoutTest
{
	/**
	 * Places north and center children and replaces the center child.
	 */
	@Test
	public void testAreas()
	{
		VaadinPanel panel = new VaadinPanel();
		VaadinBorderLayout layout = new VaadinBorderLayout();
		panel.setLayout(layout);

		VaadinButton north = new VaadinButton();
		VaadinButton center = new VaadinButton();
		VaadinButton center2 = new VaadinButton();

		// Center is added before north; the assertions show that north still lands above the
		// center row.
		panel.add(center, IBorderLayout.CENTER);
		panel.add(north, IBorderLayout.NORTH);

		// the layout component is the content of the panel
		assertSame(layout.getResource(), ((com.vaadin.ui.CssLayout)panel.getResource()).getComponent(0));

		// north is above the center row, center is in the center row and takes the free space
		com.vaadin.ui.VerticalLayout root = (com.vaadin.ui.VerticalLayout)layout.getResource();
		assertSame(north.getResource(), root.getComponent(0));
		assertSame(layout.getCenterLayout(), root.getComponent(1));
		assertSame(center.getResource(), layout.getCenterLayout().getComponent(0));
		// An expand ratio of 1 gives the center child all the free space of the center row.
		assertEquals(1f, layout.getCenterLayout().getExpandRatio((Component)center.getResource()));

		// a second child for the center replaces the first one in the browser
		panel.add(center2, IBorderLayout.CENTER);
		// After the second CENTER add, only one component is left in the center row.
		assertEquals(1, layout.getCenterLayout().getComponentCount());
		assertSame(center2.getResource(), layout.getCenterLayout().getComponent(0));
		// The replaced button has been detached from the Vaadin component tree.
		assertNull(((Component)center.getResource()).getParent());

		assertEquals(IBorderLayout.NORTH, layout.getConstraints(north));
		// The panel still counts three children: center, north and center2.
		assertEquals(3, panel.getComponentCount());
	}

}	// VaadinBorderLayoutTest
