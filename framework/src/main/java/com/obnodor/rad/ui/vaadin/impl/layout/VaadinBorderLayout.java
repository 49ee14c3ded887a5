/*
 * Puts up to five child components into the border areas using two nested Vaadin layouts: the
 * outer vertical layout holds north, the center row and south, and the center row holds west,
 * center and east. The areas array records which component occupies each area, so place can
 * replace a previous occupant and work out insert positions, and unplace can clear the slot. Gap
 * setters only switch the spacing of the matching layout on or off; the pixel values are kept for
 * the getters.
 */
package com.obnodor.rad.ui.vaadin.impl.layout;

import com.obnodor.rad.ui.vaadin.impl.VaadinLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.layout.IBorderLayout;

/**
 * The web implementation of {@link IBorderLayout}: a vertical layout holds the north area, the
 * center row and the south area; the center row (a horizontal layout) holds the west, center and
 * east areas. The center area gets all free space.
 */
public class VaadinBorderLayout extends VaadinLayout<VerticalLayout, String> implements IBorderLayout
{
	/** the center row. */
	private final HorizontalLayout centerLayout;

	/** the components of the areas: north, west, center, east, south. */
	private final Component[] areas = new Component[5];

	/** the horizontal gap. */
	private int horizontalGap;

	/** the vertical gap. */
	private int verticalGap;

	/**
	 * Creates a new border layout.
	 */
	public VaadinBorderLayout()
	{
		super(new VerticalLayout());

		// Margins and spacing are off, so an empty area takes no room until a gap switches spacing
		// on.
		resource.setMargin(false);
		resource.setSpacing(false);
		resource.addStyleName("jvxborderlayout");

		centerLayout = new HorizontalLayout();
		centerLayout.setMargin(false);
		centerLayout.setSpacing(false);
		centerLayout.setSizeFull();

		resource.addComponent(centerLayout);
		// With expand ratio 1, the center row takes all the height left by north and south.
		resource.setExpandRatio(centerLayout, 1f);
	}

	/**
	 * Gets the center row that holds the west, center and east areas.
	 *
	 * @return the center row
	 */
	public HorizontalLayout getCenterLayout()
	{
		return centerLayout;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalGap()
	{
		return horizontalGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalGap(int pHorizontalGap)
	{
		horizontalGap = pHorizontalGap;

		// Vaadin spacing is only on or off, so gaps of 3 and 20 look the same between west, center
		// and east.
		centerLayout.setSpacing(pHorizontalGap > 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalGap()
	{
		return verticalGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalGap(int pVerticalGap)
	{
		verticalGap = pVerticalGap;

		// This switches the spacing between north, the center row and south.
		resource.setSpacing(pVerticalGap > 0);
	}

	/**
	 * Uses {@link IBorderLayout#CENTER} for children without constraints.
	 *
	 * @param pComponent the child
	 * @param pConstraints the constraints
	 * @return the area name
	 */
	@Override
	protected String validateConstraints(IComponent pComponent, String pConstraints)
	{
		// Unknown names are rejected here, so place can rely on indexOfArea giving 0 to 4.
		if (pConstraints == null)
		{
			return CENTER;
		}

		if (indexOfArea(pConstraints) < 0)
		{
			throw new IllegalArgumentException("Invalid border layout constraints: " + pConstraints);
		}

		return pConstraints;
	}

	/**
	 * Shows a component in its area. A component that was in the area before is replaced.
	 *
	 * @param pComponent the Vaadin component
	 * @param pConstraints the area name
	 * @param pIndex unused, the area decides the position
	 */
	@Override
	protected void place(Component pComponent, String pConstraints, int pIndex)
	{
		int iArea = indexOfArea(pConstraints);

		// An occupied area is emptied first, so each area holds at most one component.
		if (areas[iArea] != null)
		{
			unplace(areas[iArea], pConstraints);
		}

		areas[iArea] = pComponent;

		switch (iArea)
		{
			case 0:
				// North goes before the center row and south after it.
				resource.addComponent(pComponent, 0);
				break;
			case 4:
				resource.addComponent(pComponent);
				break;
			case 1:
				// West is always first in the center row and east last.
				centerLayout.addComponent(pComponent, 0);
				break;
			case 3:
				centerLayout.addComponent(pComponent);
				break;
			default:
				// Center goes after west if west is set; with west placed, index 1 puts center
				// between west and any east. It fills and expands to take the free width.
				centerLayout.addComponent(pComponent, areas[1] == null ? 0 : 1);
				pComponent.setSizeFull();
				centerLayout.setExpandRatio(pComponent, 1f);
				break;
		}
	}

	/**
	 * Removes a component from its area.
	 *
	 * @param pComponent the Vaadin component
	 * @param pConstraints the area name
	 */
	@Override
	protected void unplace(Component pComponent, String pConstraints)
	{
		// Every area holding this component, compared by identity, is cleared.
		for (int i = 0; i < areas.length; i++)
		{
			if (areas[i] == pComponent)
			{
				areas[i] = null;
			}
		}

		// The component is removed only from whichever of the two layouts is its parent.
		if (pComponent.getParent() == resource)
		{
			resource.removeComponent(pComponent);
		}
		else if (pComponent.getParent() == centerLayout)
		{
			centerLayout.removeComponent(pComponent);
		}
	}

	/**
	 * Gets the index of an area.
	 *
	 * @param pArea the area name
	 * @return 0 north, 1 west, 2 center, 3 east, 4 south or -1 for an unknown name
	 */
	private static int indexOfArea(String pArea)
	{
		if (NORTH.equals(pArea))
		{
			return 0;
		}
		else if (WEST.equals(pArea))
		{
			return 1;
		}
		else if (CENTER.equals(pArea))
		{
			return 2;
		}
		else if (EAST.equals(pArea))
		{
			return 3;
		}
		else if (SOUTH.equals(pArea))
		{
			return 4;
		}

		return -1;
	}

}	// VaadinBorderLayout
