package com.obnodor.visionx.designer.layout;

import com.obnodor.rad.ui.awt.impl.AwtInsets;
import com.obnodor.visionx.designer.ILayoutAssistant;
import com.obnodor.visionx.designer.UIDesignPanel;

import java.awt.Container;
import java.awt.Insets;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIRectangle;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.layout.IGridLayout;
import jvx.rad.ui.layout.IGridLayout.IGridConstraints;

/**
 * The <code>GridLayoutAssistant</code> calculates the grid anchors, the constraints at the given position 
 * and the index of the component behind.
 */
public class GridLayoutAssistant implements ILayoutAssistant
{
	/** The GridLayout of the container. */
	private IGridLayout layout;
	/** The bounds of the container. */
	private IRectangle bounds;
	/** The insets of the container. */
	private IInsets insets = null;
	/** The alignment of the dragged handle; 4 (center) means moving instead of resizing. */
	private int alignment = -1;

	/** The constraints of the current component. */
	private IGridLayout.IGridConstraints initialConstraints = null;
	/** The column offset between the initial constraints and the position. */
	private int offsetX = 0;
	/** The row offset between the initial constraints and the position. */
	private int offsetY = 0;

	/** The currently calculated constraints. */
	private IGridLayout.IGridConstraints constraints;
	/** The anchors. */
	private IRectangle[][] anchors;
	/** The index of the component behind the constraints, -1 if the cells are occupied. */
	private int componentIndex;
	
	
	/**
	 * {@inheritDoc}
	 */
	public void initialize(IContainer pcoParent, IComponent pcoComponent, int piX, int piY, int piClassAlignment, int piAlignment, Object poConstraints, int piDraggerID, boolean plIsDrop)
	{
		// 4 is the center of the 3x3 alignment grid
		alignment = piAlignment == UIDesignPanel.UNKNOWN ? UIDesignPanel.MOVE : piAlignment;

		// The layout is cast without a check, so this assistant must only be used for containers
		// whose layout is an IGridLayout.
		layout = (IGridLayout)pcoParent.getLayout();
		bounds = pcoParent.getBounds();

		insets = getInsets(pcoParent);
		
		if (poConstraints instanceof IGridConstraints)
		{
			initialConstraints = (IGridLayout.IGridConstraints)poConstraints;
		}
		else
		{
			initialConstraints = null;
		}

		// Anchors are computed before constraints; both read the layout, bounds and insets set
		// above.
		updateAnchors(pcoParent, piX, piY);
		updateConstraints(pcoParent, piX, piY);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void uninitialize()
	{
		layout = null;
		bounds = null;
		
		insets = null;
		
		anchors = null;
		constraints = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void restore(IContainer pcoParent)
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getComponentIndex()
	{
		return componentIndex;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getConstraints()
	{
		return constraints;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IRectangle getDropArea()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getConstraintsText()
	{
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IRectangle[][] getAnchors()
	{
		return anchors;
	}

	/**
	 * {@inheritDoc}
	 */
	public int[] getAllowedDragger(IContainer pcoParent, IComponent pcoComponent, Object poConstraints, int piAlignment)
	{
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void resetSize(IContainer pcoParent, IComponent pcoComponent, int piOrientation)
	{
		pcoComponent.setPreferredSize(null);
	}

	
	/**
	 * Helper method to get the insets of the container.
	 * 
	 * @param pcoContainer the container whose insets are searched
	 * 
	 * @return the insets
	 */
	public static IInsets getInsets(IContainer pcoContainer)
	{
		// The resource is cast to an AWT Container, so this only works for AWT-backed containers;
		// the container insets are merged with the UI insets.
		Insets loinsPanel = ((Container)pcoContainer.getResource()).getInsets(); 
		
		IInsets loinsUI = null;
		
		if (pcoContainer instanceof UIContainer)
		{
			loinsUI = ((UIContainer)pcoContainer).getInsets();
			
			if (loinsUI != null)
			{
				loinsPanel.left += loinsUI.getLeft();
				loinsPanel.top += loinsUI.getTop();
				loinsPanel.bottom += loinsUI.getBottom();
				loinsPanel.right += loinsUI.getRight();
			}
		}

		return new AwtInsets(loinsPanel);
	}
	
	
	/**
	 * Calculates the supported anchors.
	 * 
	 * @param pcoParent the parent container
	 * @param piX the x position
	 * @param piY the y position
	 */
	private void updateAnchors(IContainer pcoParent, int piX, int piY)
	{
		int liColumns   = layout.getColumns();
		int liRows      = layout.getRows();		
		// One vertical line between each pair of columns plus one horizontal line between each
		// pair of rows, e.g. 3 columns and 2 rows give 2 + 1 = 3 anchors.
		int liAnchorCount = Math.max(0, liColumns + liRows - 2);
		
		// The anchor array is reused while the count is unchanged so that repeated drags do not
		// allocate new rectangles.
		if (anchors == null || liAnchorCount != anchors.length)
		{
			anchors = new IRectangle[liAnchorCount][1];
			
			int liIndex;
			
			for (liIndex = 0; liIndex < liAnchorCount; liIndex++)
			{
				anchors[liIndex][0] = new UIRectangle();
			}
		}
		
		int liWidth  = bounds.getWidth() - insets.getLeft() - insets.getRight();
		int liHeight = bounds.getHeight() - insets.getTop() - insets.getBottom();
		int liIndex;
		IRectangle[] lroAnchor;

		for (liIndex = 1; liIndex < liColumns; liIndex++)
		{
			lroAnchor = anchors[liIndex - 1];
			
			// Divides the inner width evenly, e.g. width 300 with 3 columns and left inset 10 puts
			// the lines at 110 and 210.
			lroAnchor[0].setX(liWidth * liIndex / liColumns + insets.getLeft());
			lroAnchor[0].setY(0);
			lroAnchor[0].setWidth(0);
			lroAnchor[0].setHeight(bounds.getHeight() - 1);
		}
		
		for (liIndex = 1; liIndex < liRows; liIndex++)
		{
			// Row lines are stored after the liColumns - 1 column lines.
			lroAnchor = anchors[liColumns + liIndex - 2];
			
			lroAnchor[0].setX(0);
			lroAnchor[0].setY(liHeight * liIndex / liRows + insets.getTop());
			lroAnchor[0].setWidth(bounds.getWidth() - 1);
			lroAnchor[0].setHeight(0);
		}
	}
	
	/**
	 * Calculates the constraints at the given position and the index of the component behind.
	 * 
	 * @param pcoParent the parent container
	 * @param piX the x position
	 * @param piY the y position
	 */
	private void updateConstraints(IContainer pcoParent, int piX, int piY)
	{
		// Maps the pixel position to a cell over the full bounds without subtracting insets, e.g.
		// x 150 in width 300 with 3 columns gives column 1; a zero width or height throws
		// ArithmeticException.
		int liColumn = piX * layout.getColumns() / bounds.getWidth();
		int liRow = piY * layout.getRows() / bounds.getHeight();

		// Constraints are created only on the first call; later calls adjust the same object, and
		// offsets keep the grab point inside the dragged component.
		if (constraints == null)
		{
			if (initialConstraints == null)
			{
				constraints = layout.getConstraints(liColumn, liRow);
				
				offsetX = 0;
				offsetY = 0;
			}
			else
			{
				constraints = layout.getConstraints(initialConstraints.getGridX(), initialConstraints.getGridY(), initialConstraints.getGridWidth(), initialConstraints.getGridHeight(), initialConstraints.getInsets());

				offsetX = initialConstraints.getGridX() - liColumn;
				offsetY = initialConstraints.getGridY() - liRow;
			}
		}

		int liHorizontal;
		int liVertical;

		if (alignment == UIDesignPanel.MOVE)
		{
			// Moving keeps the size and clamps the position so the whole span stays inside the
			// grid.
			constraints.setGridX(Math.max(0, Math.min(liColumn + offsetX, layout.getColumns() - constraints.getGridWidth())));
			constraints.setGridY(Math.max(0, Math.min(liRow + offsetY, layout.getRows() - constraints.getGridHeight())));
		}
		else
		{
			// The alignment is an index into a 3x3 grid; -1, 0 and 1 mean left/top, center and
			// right/bottom.
			liHorizontal = (alignment % 3) - 1;
			liVertical   = (alignment / 3) - 1;

			if (liHorizontal < 0)
			{
				// Dragging the left edge keeps the right edge fixed; the width never drops below
				// one cell.
				constraints.setGridX(Math.max(0, liColumn));
				constraints.setGridWidth(Math.max(1, initialConstraints.getGridWidth() + initialConstraints.getGridX() - constraints.getGridX()));
			}
			else if (liHorizontal > 0)
			{
				constraints.setGridX(initialConstraints.getGridX());
				// Dragging the right edge keeps the left edge fixed and limits the width to the
				// remaining columns.
				constraints.setGridWidth(Math.max(1, Math.min(liColumn - initialConstraints.getGridX() + 1, layout.getColumns() - constraints.getGridX())));
			}

			if (liVertical < 0)
			{
				constraints.setGridY(Math.max(0, liRow));
				constraints.setGridHeight(Math.max(1, initialConstraints.getGridHeight() + initialConstraints.getGridY() - constraints.getGridY()));
			}
			else if (liVertical > 0)
			{
				constraints.setGridY(initialConstraints.getGridY());
				constraints.setGridHeight(Math.max(1, Math.min(liRow - initialConstraints.getGridY() + 1, layout.getRows() - constraints.getGridY())));
			}
		}

		int liLeft = constraints.getGridX();
		int liRight = liLeft + constraints.getGridWidth();
		int liTop = constraints.getGridY();
		int liBottom = liTop + constraints.getGridHeight();
		int liComponentCount = pcoParent.getComponentCount();
		int liLeftIndex;
		int liRightIndex;
		int liTopIndex;
		int liBottomIndex;
		
		// Defaults to appending after all components; -1 marks an overlap with an existing
		// component and stops the loop.
		componentIndex = liComponentCount;

		for (int i = 0; i < liComponentCount && componentIndex >= 0; i++)
		{
			IGridConstraints loConstraints = layout.getConstraints(pcoParent.getComponent(i));

			liLeftIndex = loConstraints.getGridX();
			liRightIndex = liLeftIndex + loConstraints.getGridWidth();

			liTopIndex = loConstraints.getGridY();
			liBottomIndex = liTopIndex + loConstraints.getGridHeight();

			// Standard half-open rectangle intersection on cell spans.
			if (liLeft < liRightIndex && liRight > liLeftIndex && liTop < liBottomIndex && liBottom > liTopIndex)
			{
				componentIndex = -1;
			}
			else if ((liBottom <= liTopIndex || (liTop < liBottomIndex && liTopIndex < liBottom && liLeft <= liLeftIndex)) && i < componentIndex)
			{
				componentIndex = i;
			}
		}		
	}
}
