/*
 * Wraps a platform form layout and keeps, for each generic component, the constraints it was
 * given, so placement can be read back and recomputed without asking the platform. Constraints
 * flow from setConstraints or addComponentIntern into componentConstraints, and from there, or
 * from currentComponentConstraints when a responsive mode is active, through applyConstraints to
 * the platform layout once the platform component has a parent. Automatic placement walks
 * nextColumn and nextRow across newlineCount columns. On addNotify the layout registers with
 * ResponsiveUtil, and every mode change rebuilds currentComponentConstraints and reapplies all
 * constraints. Internal components follow the container's notify lifecycle.
 */
package jvx.rad.genui.layout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jvx.rad.application.genui.responsive.IResponsiveComponent;
import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UILayout;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.layout.IFormLayout;

/**
 * The <code>UIFormLayout</code> places components by anchors. Every component gets constraints of four
 * anchors (top, left, bottom, right); anchors are the borders, the margins, the column and row anchors
 * of the grid, or anchors created relative to other anchors. The layout keeps the constraints of each
 * component, so that they can be read and moved, e.g. by the layout assistants of the designer.
 * <p>
 * Components added without constraints are placed in the next column; after
 * {@link #getNewlineCount()} columns, or with {@link #NEWLINE}, the next row starts. A responsive layout
 * stacks its components in one column in small layout modes.
 */
public class UIFormLayout extends UILayout<IFormLayout, IFormLayout.IConstraints> implements IFormLayout, IResponsiveComponent
{
	/**
	 * The <code>LayoutMode</code> tells which constraints are in use.
	 */
	public enum LayoutMode
	{
		/** The constraints that were set for the components. */
		Default,
		/** The constraints of a small responsive layout mode. */
		Responsive
	}

	/** The constraints that place a component at the begin of the next row. */
	public static final IConstraints NEWLINE = new NewlineConstraints();

	/** The component classes whose preferred width is ignored in responsive layout modes. */
	private static final Set<Class<?>> IGNORE_PREFERRED_WIDTH = new HashSet<Class<?>>();

	/** The constraints that were set, by component, in add order. */
	protected transient Map<IComponent, IConstraints> componentConstraints = new LinkedHashMap<IComponent, IConstraints>();

	/** The constraints of the current responsive layout mode, by component. */
	protected transient Map<IComponent, IConstraints> currentComponentConstraints = new LinkedHashMap<IComponent, IConstraints>();

	/** The internal components, e.g. labels, that belong to the layout and not to the container. */
	private transient List<IComponent> internalComponents = new ArrayList<IComponent>();

	/** The current layout mode. */
	private transient LayoutMode currentLayoutMode = LayoutMode.Default;

	/** The responsive mode that was configured last, or <code>null</code> if none is configured. */
	protected transient ResponsiveUtil.LayoutMode currentResponsiveMode;

	/** The column of the next automatically placed component. */
	private transient int nextColumn;

	/** The row of the next automatically placed component. */
	private transient int nextRow;

	/** The number of columns after which automatically placed components start a new row. */
	private int newlineCount = 2;

	/** Whether the layout is responsive, or <code>null</code> if not set. */
	private Boolean responsive;

	/** The anchor configuration. */
	private String anchorConfiguration;

	/**
	 * Creates a new <code>UIFormLayout</code>.
	 */
	public UIFormLayout()
	{
		// The platform layout comes from the current factory; all anchors and constraints handed
		// out later belong to it.
		super(UIFactoryManager.getFactory().createFormLayout());
	}

	/**
	 * Creates a new <code>UIFormLayout</code> with gaps.
	 *
	 * @param pHorizontalGap the horizontal gap between components
	 * @param pVerticalGap the vertical gap between components
	 */
	public UIFormLayout(int pHorizontalGap, int pVerticalGap)
	{
		this();

		// Gaps go straight to the platform layout, which has the same effect as the public gap
		// setters.
		uiResource.setHorizontalGap(pHorizontalGap);
		uiResource.setVerticalGap(pVerticalGap);
	}

	/**
	 * Creates a new <code>UIFormLayout</code> with an anchor configuration.
	 *
	 * @param pAnchorConfiguration the anchor configuration, see {@link #setAnchorConfiguration(String)}
	 */
	public UIFormLayout(String pAnchorConfiguration)
	{
		this();

		// The configuration is applied right away, so an invalid entry makes this constructor
		// throw IllegalArgumentException.
		setAnchorConfiguration(pAnchorConfiguration);
	}

	//****************************************************************
	// Static
	//****************************************************************

	/**
	 * Registers a component class whose preferred width is ignored in responsive layout modes: its
	 * components are stretched over the whole width.
	 *
	 * @param pClass the component class
	 */
	public static void registerComponentToIgnorePreferredWidth(Class<?> pClass)
	{
		// The registry is static and shared by every form layout, so both adding and reading lock
		// on the set itself.
		synchronized (IGNORE_PREFERRED_WIDTH)
		{
			IGNORE_PREFERRED_WIDTH.add(pClass);
		}
	}

	/**
	 * Gets whether the preferred width of a component is ignored in responsive layout modes.
	 *
	 * @param pComponent the component
	 * @return <code>true</code> if its class or a super class is registered
	 */
	private static boolean isPreferredWidthIgnored(IComponent pComponent)
	{
		synchronized (IGNORE_PREFERRED_WIDTH)
		{
			for (Class<?> clazz : IGNORE_PREFERRED_WIDTH)
			{
				// isInstance matches subclasses too, so registering a base class covers every
				// component derived from it.
				if (clazz.isInstance(pComponent))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Gets the platform resource of a generic anchor or constraints.
	 *
	 * @param <T> the type
	 * @param pObject a generic or platform object
	 * @return the platform object
	 */
	@SuppressWarnings("unchecked")
	private static <T> T platform(T pObject)
	{
		// Unwraps a generic anchor or constraints object to the platform object that the platform
		// layout expects; the cast keeps the caller's static type.
		return (T)getPlatformResource(pObject);
	}

	//****************************************************************
	// Anchors
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getLeftAnchor()
	{
		return uiResource.getLeftAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRightAnchor()
	{
		return uiResource.getRightAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getTopAnchor()
	{
		return uiResource.getTopAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getBottomAnchor()
	{
		return uiResource.getBottomAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getLeftMarginAnchor()
	{
		return uiResource.getLeftMarginAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRightMarginAnchor()
	{
		return uiResource.getRightMarginAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getTopMarginAnchor()
	{
		return uiResource.getTopMarginAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getBottomMarginAnchor()
	{
		return uiResource.getBottomMarginAnchor();
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getColumnLeftAnchor(int pColumnIndex)
	{
		return uiResource.getColumnLeftAnchor(pColumnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getColumnRightAnchor(int pColumnIndex)
	{
		return uiResource.getColumnRightAnchor(pColumnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRowTopAnchor(int pRowIndex)
	{
		return uiResource.getRowTopAnchor(pRowIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor getRowBottomAnchor(int pRowIndex)
	{
		return uiResource.getRowBottomAnchor(pRowIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor createAnchor(IAnchor pRelatedAnchor)
	{
		// The related anchor is unwrapped first, because the platform layout relates anchors only
		// to its own anchor objects.
		return uiResource.createAnchor(platform(pRelatedAnchor));
	}

	/**
	 * {@inheritDoc}
	 */
	public IAnchor createAnchor(IAnchor pRelatedAnchor, int pPosition)
	{
		return uiResource.createAnchor(platform(pRelatedAnchor), pPosition);
	}

	/**
	 * Sets the positions of column and row anchors. The configuration is a comma separated list of
	 * <code>&lt;side&gt;&lt;index&gt;=&lt;position&gt;</code> entries, where side is <code>l</code> or
	 * <code>r</code> for the left or right anchor of a column and <code>t</code> or <code>b</code> for the
	 * top or bottom anchor of a row, e.g. <code>r1=200,t3=15,r-2=-15</code>.
	 *
	 * @param pAnchorConfiguration the anchor configuration
	 */
	public void setAnchorConfiguration(String pAnchorConfiguration)
	{
		// The text is stored before parsing, so getAnchorConfiguration returns it even when a
		// later entry throws, and entries before a bad one stay applied.
		anchorConfiguration = pAnchorConfiguration;

		if (pAnchorConfiguration == null)
		{
			return;
		}

		// Entries are separated by commas and trimmed, e.g. " r1=200 " is read as "r1=200".
		for (String entry : pAnchorConfiguration.split(","))
		{
			String config = entry.trim();

			int pos = config.indexOf('=');

			// pos < 2 rejects a missing '=' (pos -1) and an '=' with no index in front of it, e.g.
			// "l=5" has pos 1; "l1=" still passes and then fails in parseInt.
			if (config.length() < 3 || pos < 2)
			{
				throw new IllegalArgumentException("Invalid anchor configuration: " + config);
			}

			char side = config.charAt(0);
			// For "r1=200", pos is 2, the index is 1 and the position is 200; for "r-2=-15" the
			// index is -2. A non-numeric part throws NumberFormatException, which is an
			// IllegalArgumentException.
			int index = Integer.parseInt(config.substring(1, pos).trim());
			int position = Integer.parseInt(config.substring(pos + 1).trim());

			IAnchor anchor;

			// The first character picks the column or row anchor to move; any other letter is
			// rejected, so uppercase letters are invalid.
			switch (side)
			{
				case 'l':
					anchor = getColumnLeftAnchor(index);
					break;
				case 'r':
					anchor = getColumnRightAnchor(index);
					break;
				case 't':
					anchor = getRowTopAnchor(index);
					break;
				case 'b':
					anchor = getRowBottomAnchor(index);
					break;
				default:
					throw new IllegalArgumentException("Invalid anchor configuration: " + config);
			}

			// The position is set on the anchor that the layout returned, so it changes that
			// column or row for every component bound to it.
			anchor.setPosition(position);
		}
	}

	/**
	 * Gets the anchor configuration that was set last.
	 *
	 * @return the anchor configuration or <code>null</code>
	 */
	public String getAnchorConfiguration()
	{
		return anchorConfiguration;
	}

	//****************************************************************
	// Constraints
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public IConstraints getConstraints(int pColumn, int pRow)
	{
		// A single cell is the area whose begin and end are the same column and row.
		return getConstraints(pColumn, pRow, pColumn, pRow);
	}

	/**
	 * {@inheritDoc}
	 */
	public IConstraints getConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
	{
		return uiResource.getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);
	}

	/**
	 * Gets constraints between four anchors. A missing anchor is created relative to the opposite
	 * anchor, so that the component gets its preferred size on that side.
	 *
	 * @param pTopAnchor the top anchor or <code>null</code>
	 * @param pLeftAnchor the left anchor or <code>null</code>
	 * @param pBottomAnchor the bottom anchor or <code>null</code>
	 * @param pRightAnchor the right anchor or <code>null</code>
	 * @return the constraints
	 */
	public IConstraints getConstraints(IAnchor pTopAnchor, IAnchor pLeftAnchor, IAnchor pBottomAnchor, IAnchor pRightAnchor)
	{
		IAnchor top = pTopAnchor;
		IAnchor left = pLeftAnchor;
		IAnchor bottom = pBottomAnchor;
		IAnchor right = pRightAnchor;

		// A missing side anchor is created relative to the given opposite one; if both are null
		// they stay null and go to the platform as such.
		if (top == null && bottom != null)
		{
			top = createAnchor(bottom);
		}
		else if (bottom == null && top != null)
		{
			// E.g. top given and bottom null: bottom becomes an anchor relative to top, so the
			// height is the component's preferred height instead of the row's height.
			bottom = createAnchor(top);
		}

		if (left == null && right != null)
		{
			left = createAnchor(right);
		}
		else if (right == null && left != null)
		{
			right = createAnchor(left);
		}

		// Each anchor is unwrapped because the platform layout builds constraints only from its
		// own anchors.
		return uiResource.getConstraints(platform(top), platform(left), platform(bottom), platform(right));
	}

	/**
	 * Gets constraints that center a component vertically in a cell.
	 *
	 * @param pColumn the column
	 * @param pRow the row
	 * @return the constraints
	 */
	public IConstraints getVCenterConstraints(int pColumn, int pRow)
	{
		return getVCenterConstraints(pColumn, pRow, pColumn, pRow);
	}

	/**
	 * Gets constraints that center a component vertically in an area of cells.
	 *
	 * @param pBeginColumn the first column
	 * @param pBeginRow the first row
	 * @param pEndColumn the last column
	 * @param pEndRow the last row
	 * @return the constraints
	 */
	public IConstraints getVCenterConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
	{
		IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);

		// Both vertical anchors are replaced by anchors created relative to the cell's top and
		// bottom, so the component's height no longer follows the row's; the horizontal anchors
		// stay those of the cell.
		result.setTopAnchor(createAnchor(result.getTopAnchor()));
		result.setBottomAnchor(createAnchor(result.getBottomAnchor()));

		return result;
	}

	/**
	 * Gets constraints that center a component horizontally in a cell.
	 *
	 * @param pColumn the column
	 * @param pRow the row
	 * @return the constraints
	 */
	public IConstraints getHCenterConstraints(int pColumn, int pRow)
	{
		return getHCenterConstraints(pColumn, pRow, pColumn, pRow);
	}

	/**
	 * Gets constraints that center a component horizontally in an area of cells.
	 *
	 * @param pBeginColumn the first column
	 * @param pBeginRow the first row
	 * @param pEndColumn the last column
	 * @param pEndRow the last row
	 * @return the constraints
	 */
	public IConstraints getHCenterConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
	{
		IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);

		// Same pattern as the vertical case, applied to the left and right anchors of the area.
		result.setLeftAnchor(createAnchor(result.getLeftAnchor()));
		result.setRightAnchor(createAnchor(result.getRightAnchor()));

		return result;
	}

	/**
	 * Gets constraints that center a component in an area of cells.
	 *
	 * @param pBeginColumn the first column
	 * @param pBeginRow the first row
	 * @param pEndColumn the last column
	 * @param pEndRow the last row
	 * @return the constraints
	 */
	public IConstraints getCenterConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
	{
		IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);

		// All four anchors are replaced, which combines the horizontal and vertical centering
		// above.
		result.setLeftAnchor(createAnchor(result.getLeftAnchor()));
		result.setRightAnchor(createAnchor(result.getRightAnchor()));
		result.setTopAnchor(createAnchor(result.getTopAnchor()));
		result.setBottomAnchor(createAnchor(result.getBottomAnchor()));

		return result;
	}

	/**
	 * Gets constraints that align a component at the top of a cell with its preferred height.
	 *
	 * @param pColumn the column
	 * @param pRow the row
	 * @return the constraints
	 */
	public IConstraints getTopAlignedConstraints(int pColumn, int pRow)
	{
		return getTopAlignedConstraints(pColumn, pRow, pColumn, pRow);
	}

	/**
	 * Gets constraints that align a component at the top of an area of cells with its preferred height.
	 *
	 * @param pBeginColumn the first column
	 * @param pBeginRow the first row
	 * @param pEndColumn the last column
	 * @param pEndRow the last row
	 * @return the constraints
	 */
	public IConstraints getTopAlignedConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
	{
		IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);

		// The bottom anchor is created relative to the top of the area, so the component hangs
		// from the top with its preferred height, e.g. in a tall row a short editor stays at the
		// row's top.
		result.setBottomAnchor(createAnchor(result.getTopAnchor()));

		return result;
	}

	/**
	 * Gets constraints that align a component at the bottom of a cell with its preferred height.
	 *
	 * @param pColumn the column
	 * @param pRow the row
	 * @return the constraints
	 */
	public IConstraints getBottomAlignedConstraints(int pColumn, int pRow)
	{
		return getBottomAlignedConstraints(pColumn, pRow, pColumn, pRow);
	}

	/**
	 * Gets constraints that align a component at the bottom of an area of cells with its preferred height.
	 *
	 * @param pBeginColumn the first column
	 * @param pBeginRow the first row
	 * @param pEndColumn the last column
	 * @param pEndRow the last row
	 * @return the constraints
	 */
	public IConstraints getBottomAlignedConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
	{
		IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);

		// The top anchor is created relative to the bottom of the area, so the component sits on
		// the bottom with its preferred height.
		result.setTopAnchor(createAnchor(result.getBottomAnchor()));

		return result;
	}

	/**
	 * Gets constraints that align a component at the left of a cell with its preferred width.
	 *
	 * @param pColumn the column
	 * @param pRow the row
	 * @return the constraints
	 */
	public IConstraints getLeftAlignedConstraints(int pColumn, int pRow)
	{
		return getLeftAlignedConstraints(pColumn, pRow, pColumn, pRow);
	}

	/**
	 * Gets constraints that align a component at the left of an area of cells with its preferred width.
	 *
	 * @param pBeginColumn the first column
	 * @param pBeginRow the first row
	 * @param pEndColumn the last column
	 * @param pEndRow the last row
	 * @return the constraints
	 */
	public IConstraints getLeftAlignedConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
	{
		IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);

		// The right anchor is created relative to the area's left anchor, so the width becomes the
		// component's preferred width starting at the left.
		result.setRightAnchor(createAnchor(result.getLeftAnchor()));

		return result;
	}

	/**
	 * Gets constraints that align a component at the right of a cell with its preferred width.
	 *
	 * @param pColumn the column
	 * @param pRow the row
	 * @return the constraints
	 */
	public IConstraints getRightAlignedConstraints(int pColumn, int pRow)
	{
		return getRightAlignedConstraints(pColumn, pRow, pColumn, pRow);
	}

	/**
	 * Gets constraints that align a component at the right of an area of cells with its preferred width.
	 *
	 * @param pBeginColumn the first column
	 * @param pBeginRow the first row
	 * @param pEndColumn the last column
	 * @param pEndRow the last row
	 * @return the constraints
	 */
	public IConstraints getRightAlignedConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
	{
		IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);

		// The left anchor is created relative to the area's right anchor, so the component keeps
		// its preferred width and ends at the right.
		result.setLeftAnchor(createAnchor(result.getRightAnchor()));

		return result;
	}

	/**
	 * Gets constraints for the space between the left margin and a component, in the rows of the
	 * component.
	 *
	 * @param pComponent the component
	 * @return the constraints
	 */
	public IConstraints getLeftSpaceConstraints(IComponent pComponent)
	{
		// The component must already be placed by this layout; its constraints are dereferenced
		// without a null check.
		IConstraints cons = getConstraints(pComponent);

		// The right edge of the space sits one horizontal gap left of the component, e.g. with a
		// gap of 5 it is created at -5 relative to the component's left anchor.
		return getConstraints(cons.getTopAnchor(), getLeftMarginAnchor(), cons.getBottomAnchor(), createAnchor(cons.getLeftAnchor(), -getHorizontalGap()));
	}

	/**
	 * Gets constraints for the space between a component and the right margin, in the rows of the
	 * component.
	 *
	 * @param pComponent the component
	 * @return the constraints
	 */
	public IConstraints getRightSpaceConstraints(IComponent pComponent)
	{
		IConstraints cons = getConstraints(pComponent);

		// Mirrors the left space: the space starts one horizontal gap right of the component's
		// right anchor and ends at the right margin.
		return getConstraints(cons.getTopAnchor(), createAnchor(cons.getRightAnchor(), getHorizontalGap()), cons.getBottomAnchor(), getRightMarginAnchor());
	}

	/**
	 * Gets constraints for the whole area inside the margins.
	 *
	 * @return the constraints
	 */
	public IConstraints getMaximizedConstraints()
	{
		// All four margin anchors are given, so no anchor is created and the component fills the
		// whole area inside the margins.
		return getConstraints(getTopMarginAnchor(), getLeftMarginAnchor(), getBottomMarginAnchor(), getRightMarginAnchor());
	}

	/**
	 * Gets the constraints of a component.
	 *
	 * @param pComponent the component
	 * @return the constraints or <code>null</code> if the component is not placed by this layout
	 */
	@Override
	public IConstraints getConstraints(IComponent pComponent)
	{
		// Generic components are answered from the local map only; just non-generic components
		// fall back to the platform layout, so an unplaced UIComponent yields null.
		IConstraints cons = componentConstraints.get(pComponent);

		if (cons == null && !(pComponent instanceof UIComponent))
		{
			return uiResource.getConstraints(pComponent);
		}

		return cons;
	}

	/**
	 * Sets the constraints of a component. <code>null</code> removes the constraints of a placed component,
	 * or places a new component in the next column; {@link #NEWLINE} places it at the begin of the next
	 * row.
	 *
	 * @param pComponent the component
	 * @param pConstraints the constraints, {@link #NEWLINE} or <code>null</code>
	 */
	@Override
	public void setConstraints(IComponent pComponent, IConstraints pConstraints)
	{
		// null for an already placed component removes its stored and responsive constraints and
		// returns at once; the platform layout is not called and the auto-placement position is
		// not rewound.
		if (pConstraints == null && componentConstraints.containsKey(pComponent))
		{
			componentConstraints.remove(pComponent);
			currentComponentConstraints.remove(pComponent);

			return;
		}

		IConstraints constraints = pConstraints;

		// For a new component, null or NEWLINE is replaced by the next automatic cell, so NEWLINE
		// itself is never stored.
		if (constraints == null || constraints == NEWLINE)
		{
			constraints = createNextConstraints(constraints == NEWLINE);
		}

		// LinkedHashMap keeps the first insertion order when a key is put again, so changing the
		// constraints of a component keeps its place in componentConstraints.
		componentConstraints.put(pComponent, constraints);

		applyConstraints(pComponent);
	}

	/**
	 * Creates the constraints of the next automatically placed component.
	 *
	 * @param pNewline <code>true</code> to start a new row
	 * @return the constraints
	 */
	private IConstraints createNextConstraints(boolean pNewline)
	{
		// NEWLINE starts a row only if the current row already has a component, so NEWLINE at
		// column 0 does not leave an empty row.
		if (pNewline && nextColumn > 0)
		{
			nextColumn = 0;
			nextRow++;
		}

		IConstraints cons = getConstraints(nextColumn, nextRow);

		// With newlineCount 2, the first automatic cell is (0,0), the second (1,0), and the third
		// wraps to (0,1).
		nextColumn++;

		if (nextColumn >= newlineCount)
		{
			nextColumn = 0;
			nextRow++;
		}

		return cons;
	}

	/**
	 * Applies the current constraints of a component to the platform layout, if the platform component
	 * is in a platform container.
	 *
	 * @param pComponent the component
	 */
	private void applyConstraints(IComponent pComponent)
	{
		// toPlatform gives the platform component that the platform layout actually holds.
		IComponent platformComponent = toPlatform(pComponent);

		// Constraints are pushed only after the platform component is in a platform container;
		// before that, addComponentIntern returns them for the add call instead.
		if (platformComponent.getParent() != null)
		{
			// Constraints of an active responsive mode take precedence over the ones that were
			// set.
			IConstraints cons = currentComponentConstraints.get(pComponent);

			if (cons == null)
			{
				cons = componentConstraints.get(pComponent);
			}

			if (cons != null)
			{
				uiResource.setConstraints(platformComponent, platform(cons));
			}
		}
	}

	/**
	 * Applies the constraints of the current layout mode of all components to the platform layout.
	 */
	protected void configureConstraints()
	{
		// A copy of the keys is iterated, in add order, and each component is reapplied through
		// the same path as a single change.
		for (IComponent comp : new ArrayList<IComponent>(componentConstraints.keySet()))
		{
			applyConstraints(comp);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object addComponentIntern(IComponent pComponent, Object pConstraints)
	{
		// Constraints of any other type are treated as null, so the component is placed in the
		// next automatic cell.
		setConstraints(pComponent, pConstraints instanceof IConstraints ? (IConstraints)pConstraints : null);

		// The result goes to the platform add call, so a component added during a responsive mode
		// starts with its responsive cell when one exists.
		IConstraints cons = currentComponentConstraints.get(pComponent);

		if (cons == null)
		{
			cons = componentConstraints.get(pComponent);
		}

		return platform(cons);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void removeComponentIntern(IComponent pComponent)
	{
		// Removal clears both maps through setConstraints(null); the cell that automatic placement
		// already used is not given back.
		if (componentConstraints.containsKey(pComponent))
		{
			setConstraints(pComponent, null);
		}
	}

	//****************************************************************
	// Internal components
	//****************************************************************

	/**
	 * Adds a component that belongs to the layout, e.g. a label of a component. It gets the container
	 * as parent and is notified with it, but it is not a component of the container.
	 *
	 * @param pContainer the container
	 * @param pComponent the component
	 */
	protected void addInternalComponent(UIContainer pContainer, IComponent pComponent)
	{
		// The list keeps each internal component once, while the parent is set on every call.
		if (!internalComponents.contains(pComponent))
		{
			internalComponents.add(pComponent);
		}

		pComponent.setParent(pContainer);

		// Internal components are notified right away only if the container is already notified;
		// otherwise addNotify of this layout notifies them later.
		if (pContainer != null && pContainer.isNotified() && pComponent instanceof UIComponent)
		{
			((UIComponent<?>)pComponent).beforeAddNotify(pContainer);
			((UIComponent<?>)pComponent).addNotify();
		}
	}

	/**
	 * Removes a component that belongs to the layout.
	 *
	 * @param pContainer the container
	 * @param pComponent the component
	 */
	protected void removeInternalComponent(UIContainer pContainer, IComponent pComponent)
	{
		// Only registered internal components are notified and detached; others are left
		// untouched.
		if (internalComponents.remove(pComponent))
		{
			if (pComponent instanceof UIComponent && ((UIComponent<?>)pComponent).isNotified())
			{
				((UIComponent<?>)pComponent).removeNotify();
			}

			pComponent.setParent(null);
		}
	}

	//****************************************************************
	// Notify and responsive
	//****************************************************************

	/**
	 * Notifies the layout and its internal components, configures the current responsive mode and
	 * applies all constraints.
	 *
	 * @param pContainer the container
	 */
	@Override
	public void addNotify(UIContainer pContainer)
	{
		// The superclass runs first, so getContainer and the notified state are set before
		// internal components and responsive mode use them.
		super.addNotify(pContainer);

		for (IComponent comp : new ArrayList<IComponent>(internalComponents))
		{
			// Components that were already notified, e.g. through addInternalComponent, are
			// skipped so they are not notified twice.
			if (comp instanceof UIComponent && !((UIComponent<?>)comp).isNotified())
			{
				((UIComponent<?>)comp).beforeAddNotify(pContainer);
				((UIComponent<?>)comp).addNotify();
			}
		}

		// Registration lets responsiveModeChanged be called on later mode changes; a
		// non-responsive layout passes null, which selects the default constraints.
		ResponsiveUtil.addComponent(this);

		configureResponsiveModeIntern(Boolean.TRUE.equals(isResponsive()) ? ResponsiveUtil.getCurrentMode(pContainer) : null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeNotify()
	{
		// Teardown runs opposite to addNotify: internal components first, then the ResponsiveUtil
		// registration, then the superclass.
		for (IComponent comp : new ArrayList<IComponent>(internalComponents))
		{
			if (comp instanceof UIComponent && ((UIComponent<?>)comp).isNotified())
			{
				((UIComponent<?>)comp).removeNotify();
			}
		}

		ResponsiveUtil.removeComponent(this);

		super.removeNotify();
	}

	/**
	 * Configures the constraints for the new layout mode, if the container is shown.
	 *
	 * @param pOldMode the old layout mode
	 * @param pNewMode the new layout mode
	 */
	public void responsiveModeChanged(ResponsiveUtil.LayoutMode pOldMode, ResponsiveUtil.LayoutMode pNewMode)
	{
		// While not notified the change is ignored, since addNotify reads the current mode anyway.
		if (isNotified())
		{
			configureResponsiveModeIntern(pNewMode);
		}
	}

	/**
	 * Configures the constraints for a responsive layout mode and applies them. In the full mode, or if
	 * the layout is not responsive, the set constraints are used; in smaller modes every component is
	 * placed in its own row over the whole width. Editors that may be attached and buttons keep their
	 * preferred width, unless their class is registered to ignore it.
	 *
	 * @param pMode the layout mode or <code>null</code> for the full mode
	 */
	protected void configureResponsiveModeIntern(ResponsiveUtil.LayoutMode pMode)
	{
		currentResponsiveMode = pMode;

		// Cleared first, so the default mode leaves no stale responsive cells and applyConstraints
		// falls back to the set constraints.
		currentComponentConstraints.clear();

		if (pMode == null || pMode == ResponsiveUtil.LayoutMode.Full || !Boolean.TRUE.equals(isResponsive()))
		{
			currentLayoutMode = LayoutMode.Default;
		}
		else
		{
			currentLayoutMode = LayoutMode.Responsive;

			UIContainer<?> container = getContainer();

			int row = 0;

			// Components are walked in container order, not in add order; without a container the
			// count is 0 and every component keeps its set constraints.
			for (int i = 0, count = container == null ? 0 : container.getComponentCount(); i < count; i++)
			{
				IComponent comp = container.getComponent(i);

				// Components with no constraints in this layout get no row and don't advance the
				// row counter.
				if (componentConstraints.containsKey(comp))
				{
					boolean keepWidth = false;

					// A registered class always loses its preferred width, even for a button or an
					// attachable editor.
					if (!isPreferredWidthIgnored(comp))
					{
						try
						{
							keepWidth = comp instanceof IButton
									|| (comp instanceof UIEditor && isPossibleAttachedComponent((UIEditor)comp, ((UIEditor)comp).getCellEditor()));
						}
						catch (Exception e)
						{
							// A failing check stretches the component rather than aborting the
							// mode change.
							keepWidth = false;
						}
					}

					// Each component gets its own row spanning columns 0 to -1; e.g. label, check
					// box editor, button become rows 0, 1, 2, with the editor and the button left
					// aligned and the label stretched.
					currentComponentConstraints.put(comp, keepWidth ? getLeftAlignedConstraints(0, row, -1, row) : getConstraints(0, row, -1, row));

					row++;
				}
			}
		}

		// The constraints are reapplied for every component, so the platform layout follows the
		// new mode at once.
		configureConstraints();
	}

	/**
	 * Gets whether an editor may keep its preferred width next to other components, because its cell
	 * editor shows a small fixed size control, e.g. a check box or a choice.
	 *
	 * @param pEditor the editor
	 * @param pCellEditor the cell editor of the editor
	 * @return <code>true</code> if the editor may be attached
	 * @throws Exception if the cell editor can't be checked
	 */
	protected boolean isPossibleAttachedComponent(UIEditor pEditor, ICellEditor pCellEditor) throws Exception
	{
		// pEditor isn't used here; the hook only checks the cell editor type, and it may be
		// overridden to admit other editors.
		return pCellEditor instanceof ICheckBoxCellEditor || pCellEditor instanceof IChoiceCellEditor;
	}

	/**
	 * Gets the current layout mode.
	 *
	 * @return the layout mode
	 */
	protected LayoutMode getCurrentLayoutMode()
	{
		return currentLayoutMode;
	}

	/**
	 * Sets whether the layout is responsive.
	 *
	 * @param pResponsive <code>true</code> if responsive, <code>null</code> for the default (responsive)
	 */
	public void setResponsive(Boolean pResponsive)
	{
		// Changing the flag doesn't reconfigure a layout that is already shown; it takes effect at
		// the next addNotify or mode change.
		responsive = pResponsive;
	}

	/**
	 * Gets whether the layout is responsive: the explicit setting, otherwise the setting of the
	 * container's responsive parents or of the launcher. Layouts are responsive unless set otherwise.
	 *
	 * @return whether the layout is responsive
	 */
	public Boolean isResponsive()
	{
		// An explicit setting wins over anything inherited.
		if (responsive != null)
		{
			return responsive;
		}

		UIContainer<?> container = getContainer();

		Boolean inherited = container == null ? null : ResponsiveUtil.isResponsive(container);

		// With neither an explicit nor an inherited setting, the layout is responsive.
		return inherited == null ? Boolean.TRUE : inherited;
	}

	/**
	 * Gets whether responsiveness was set explicitly.
	 *
	 * @return <code>true</code> if set
	 */
	public boolean isResponsiveSet()
	{
		return responsive != null;
	}

	/**
	 * Sets the number of columns after which automatically placed components start a new row.
	 *
	 * @param pNewlineCount the number of columns
	 */
	public void setNewlineCount(int pNewlineCount)
	{
		// Affects only components placed automatically after this call; cells that were already
		// handed out stay where they are.
		newlineCount = pNewlineCount;
	}

	/**
	 * Gets the number of columns after which automatically placed components start a new row.
	 *
	 * @return the number of columns
	 */
	public int getNewlineCount()
	{
		return newlineCount;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalGap()
	{
		return uiResource.getHorizontalGap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalGap(int pHorizontalGap)
	{
		uiResource.setHorizontalGap(pHorizontalGap);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalGap()
	{
		return uiResource.getVerticalGap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalGap(int pVerticalGap)
	{
		uiResource.setVerticalGap(pVerticalGap);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return uiResource.getHorizontalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		uiResource.setHorizontalAlignment(pHorizontalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return uiResource.getVerticalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		uiResource.setVerticalAlignment(pVerticalAlignment);
	}

	//****************************************************************
	// Inner classes
	//****************************************************************

	/**
	 * The <code>NewlineConstraints</code> mark the begin of a new row. They have no anchors.
	 */
	private static final class NewlineConstraints implements IConstraints
	{
		/**
		 * {@inheritDoc}
		 */
		public Object getResource()
		{
			// NEWLINE is its own resource, since it has no platform counterpart.
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getTopAnchor()
		{
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setTopAnchor(IAnchor pTopAnchor)
		{
			// NEWLINE is one shared instance, so its anchors can't be set; setConstraints swaps it
			// for real constraints before anything uses them.
			throw new IllegalStateException("NEWLINE has no anchors");
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getLeftAnchor()
		{
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setLeftAnchor(IAnchor pLeftAnchor)
		{
			throw new IllegalStateException("NEWLINE has no anchors");
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getBottomAnchor()
		{
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setBottomAnchor(IAnchor pBottomAnchor)
		{
			throw new IllegalStateException("NEWLINE has no anchors");
		}

		/**
		 * {@inheritDoc}
		 */
		public IAnchor getRightAnchor()
		{
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setRightAnchor(IAnchor pRightAnchor)
		{
			throw new IllegalStateException("NEWLINE has no anchors");
		}
	}
}
