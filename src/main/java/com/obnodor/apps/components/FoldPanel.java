/*
 * Lays out two components around a fold button and a resize handle in a form layout, and hides or
 * shows the component on the fold side. The constructor places placeholder panels at child indices
 * 0 and 3, with constraints chosen by direction. setFirstComponent and setSecondComponent swap
 * these panels out and keep their constraints. Every change of the folded, visible or resizable
 * state goes through updateFold, which sets the visibility of the fold area, button and handle and
 * the button's arrow text. A resize is a press on the handle followed by a release; the fold
 * area's preferred size changes by the distance between them.
 */
package com.obnodor.apps.components;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.event.UIMouseEvent;

/**
 * A <code>FoldPanel</code> shows two components side by side. The component on the fold side
 * (see {@link FoldDirection}) is the fold area: a button between the components folds (hides) and
 * unfolds it. A resizable fold area can be resized by dragging the handle below the button.
 * <p>
 * The children are: 0 the first component (top or left), 1 the fold button, 2 the handle, 3 the
 * second component (bottom or right); custom components follow.
 */
public class FoldPanel extends UIPanel
{
	//****************************************************************
	// Constants
	//****************************************************************

	/**
	 * The side to which the fold area folds.
	 */
	public enum FoldDirection
	{
		/** The first component is the fold area, on the left. */
		Left,
		/** The second component is the fold area, on the right. */
		Right,
		/** The first component is the fold area, on top. */
		Up,
		/** The second component is the fold area, at the bottom. */
		Down
	}

	/** The index of the first component. */
	private static final int INDEX_FIRST = 0;

	/** The index of the second component. */
	private static final int INDEX_SECOND = 3;

	//****************************************************************
	// Members
	//****************************************************************

	/** The fold direction. */
	private FoldDirection direction;

	/** The layout. */
	private transient UIFormLayout flMain = new UIFormLayout();

	/** The fold button. */
	private transient UIButton butFold = new UIButton();

	/** The resize handle. */
	private transient UIPanel panHandle = new UIPanel();

	/** Whether the fold area is folded. */
	private boolean folded = false;

	/** Whether the fold area and the fold button are shown at all. */
	private boolean foldAreaVisible = true;

	/** Whether the fold area can be resized. */
	private boolean resizable = false;

	/** The mouse position where dragging the handle started. */
	private transient int dragStart = -1;

	//****************************************************************
	// Initialization
	//****************************************************************

	/**
	 * Creates a new instance of <code>FoldPanel</code> that folds to the left.
	 */
	public FoldPanel()
	{
		this(FoldDirection.Left);
	}

	/**
	 * Creates a new instance of <code>FoldPanel</code>.
	 *
	 * @param pDirection the fold direction
	 */
	public FoldPanel(FoldDirection pDirection)
	{
		// A null direction falls back to Left, so the switch below and isHorizontal always have a
		// value.
		direction = pDirection == null ? FoldDirection.Left : pDirection;

		// With no margins and no gaps, the components, button and handle sit directly against each
		// other.
		flMain.setMargins(0, 0, 0, 0);
		flMain.setHorizontalGap(0);
		flMain.setVerticalGap(0);
		setLayout(flMain);

		// Not focusable, so a click on the button doesn't take the focus.
		butFold.setFocusable(false);
		butFold.setBorderOnMouseEntered(true);
		butFold.setMargins(0, 0, 0, 0);
		// Bound by method name; each click toggles the folded state.
		butFold.eventAction().addListener(this, "doToggleFold");

		// At least 6 by 6, so the handle stays large enough to grab.
		panHandle.setMinimumSize(6, 6);
		panHandle.setPreferredSize(6, 6);
		// Only press and release are handled, no drag events, so the size changes once on release
		// and not while the mouse moves.
		panHandle.eventMousePressed().addListener(this, "doStartResize");
		panHandle.eventMouseReleased().addListener(this, "doFinishResize");

		// the main component takes the free space, the fold area its preferred size
		switch (direction)
		{
			// The order of the adds fixes the child indices 0 to 3 that INDEX_FIRST, INDEX_SECOND
			// and replace rely on. For Left, the button and the handle share column 1, button on
			// top and handle below, between the first component and the second.
			case Left:
				add(new UIPanel(), flMain.getConstraints(0, 0, 0, -1));
				add(butFold, flMain.getConstraints(1, 0));
				add(panHandle, flMain.getConstraints(1, 1, 1, -1));
				add(new UIPanel(), flMain.getConstraints(2, 0, -1, -1));
				break;
			case Right:
				add(new UIPanel(), flMain.getConstraints(0, 0, -3, -1));
				add(butFold, flMain.getConstraints(-2, 0));
				add(panHandle, flMain.getConstraints(-2, 1, -2, -1));
				add(new UIPanel(), flMain.getConstraints(-1, 0, -1, -1));
				break;
			case Up:
				add(new UIPanel(), flMain.getConstraints(0, 0, -1, 0));
				add(butFold, flMain.getConstraints(-1, 1));
				add(panHandle, flMain.getConstraints(0, 1, -2, 1));
				add(new UIPanel(), flMain.getConstraints(0, 2, -1, -1));
				break;
			default:
				add(new UIPanel(), flMain.getConstraints(0, 0, -1, -3));
				add(butFold, flMain.getConstraints(-1, -2));
				add(panHandle, flMain.getConstraints(0, -2, -2, -2));
				add(new UIPanel(), flMain.getConstraints(0, -1, -1, -1));
		}

		// Applies the initial state: unfolded, fold area shown, and the handle hidden because
		// resizable starts false.
		updateFold();
	}

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Gets whether the components are side by side (left and right).
	 *
	 * @return <code>true</code> for left/right, <code>false</code> for top/bottom
	 */
	private boolean isHorizontal()
	{
		return direction == FoldDirection.Left || direction == FoldDirection.Right;
	}

	/**
	 * Gets the index of the fold area.
	 *
	 * @return the index of the first or the second component
	 */
	private int getFoldAreaIndex()
	{
		// Left and Up fold the first component, Right and Down the second.
		return direction == FoldDirection.Left || direction == FoldDirection.Up ? INDEX_FIRST : INDEX_SECOND;
	}

	/**
	 * Replaces the component at the index, keeping its constraints.
	 *
	 * @param pIndex the index
	 * @param pComponent the new component
	 */
	private void replace(int pIndex, IComponent pComponent)
	{
		IComponent old = getComponent(pIndex);
		// Read before the remove, while the old component is still in the layout.
		Object constraints = flMain.getConstraints(old);

		remove(pIndex);
		// A null component becomes an empty panel, so indices 0 to 3 stay occupied. updateFold
		// then gives the new component the current fold visibility.
		add(pComponent == null ? new UIPanel() : pComponent, constraints, pIndex);

		updateFold();
	}

	/**
	 * Gets the direction.
	 *
	 * @return the fold direction
	 */
	public FoldDirection getFoldDirection()
	{
		return direction;
	}

	/**
	 * Sets the first component (top or left).
	 *
	 * @param pComponent the component
	 */
	public void setFirstComponent(IComponent pComponent)
	{
		replace(INDEX_FIRST, pComponent);
	}

	/**
	 * Gets the first component (top or left).
	 *
	 * @return the component
	 */
	public IComponent getFirstComponent()
	{
		return getComponent(INDEX_FIRST);
	}

	/**
	 * Sets the second component (bottom or right).
	 *
	 * @param pComponent the component
	 */
	public void setSecondComponent(IComponent pComponent)
	{
		replace(INDEX_SECOND, pComponent);
	}

	/**
	 * Gets the second component (bottom or right).
	 *
	 * @return the component
	 */
	public IComponent getSecondComponent()
	{
		return getComponent(INDEX_SECOND);
	}

	/**
	 * Adds a custom component, e.g. a decoration that is placed relative to the anchors of the
	 * layout.
	 *
	 * @param pComponent the component
	 * @param pConstraints the constraints of the form layout
	 * @param pIndex the index, -1 for the end
	 */
	public void addCustomComponent(IComponent pComponent, Object pConstraints, int pIndex)
	{
		// Custom components always go after the second component, e.g. index 2 becomes 4, so
		// indices 0 to 3 keep their meaning; a negative index appends.
		add(pComponent, pConstraints, pIndex < 0 ? -1 : Math.max(pIndex, INDEX_SECOND + 1));
	}

	/**
	 * Folds or unfolds the fold area.
	 *
	 * @param pFolded <code>true</code> to fold (hide) the fold area
	 */
	public void setFolded(boolean pFolded)
	{
		folded = pFolded;

		updateFold();
	}

	/**
	 * Gets whether the fold area is folded.
	 *
	 * @return <code>true</code> if folded
	 */
	public boolean isFolded()
	{
		return folded;
	}

	/**
	 * Sets whether the fold area and the fold button are shown at all.
	 *
	 * @param pVisible <code>true</code> to show the fold area
	 */
	public void setFoldAreaVisible(boolean pVisible)
	{
		foldAreaVisible = pVisible;

		updateFold();
	}

	/**
	 * Gets whether the fold area and the fold button are shown.
	 *
	 * @return <code>true</code> if shown
	 */
	public boolean isFoldAreaVisible()
	{
		return foldAreaVisible;
	}

	/**
	 * Sets whether the fold area can be resized with the handle.
	 *
	 * @param pResizable <code>true</code> if resizable
	 */
	public void setResizable(boolean pResizable)
	{
		resizable = pResizable;

		updateFold();
	}

	/**
	 * Gets whether the fold area can be resized with the handle.
	 *
	 * @return <code>true</code> if resizable
	 */
	public boolean isResizable()
	{
		return resizable;
	}

	/**
	 * Folds or unfolds the fold area.
	 */
	public void doToggleFold()
	{
		setFolded(!folded);
	}

	/**
	 * Starts resizing the fold area.
	 *
	 * @param pEvent the mouse event
	 */
	public void doStartResize(UIMouseEvent pEvent)
	{
		// A drag starts only while the area is resizable and open; otherwise dragStart stays -1
		// and the release is ignored.
		if (resizable && !folded)
		{
			dragStart = isHorizontal() ? pEvent.getX() : pEvent.getY();
		}
	}

	/**
	 * Finishes resizing the fold area: its preferred size grows or shrinks by the dragged distance.
	 *
	 * @param pEvent the mouse event
	 */
	public void doFinishResize(UIMouseEvent pEvent)
	{
		if (dragStart >= 0)
		{
			// E.g. for Left, a press at x 2 and a release at x 42 give a delta of 40, so the area
			// grows by 40.
			int delta = (isHorizontal() ? pEvent.getX() : pEvent.getY()) - dragStart;

			// Reset before resizing, so each press gives at most one resize.
			dragStart = -1;

			// dragging towards the fold side makes the fold area smaller
			if (getFoldAreaIndex() == INDEX_SECOND)
			{
				// For Right, dragging left by 40 gives -40, which is flipped to +40, so the area
				// on the right grows.
				delta = -delta;
			}

			IComponent foldArea = getComponent(getFoldAreaIndex());
			// The current size is used, with the preferred size as fallback; if both are null
			// nothing changes.
			IDimension size = foldArea.getSize() != null ? foldArea.getSize() : foldArea.getPreferredSize();

			if (size != null)
			{
				if (isHorizontal())
				{
					// Clamped at 0. Only the dragged axis changes; the other axis keeps its
					// current value.
					foldArea.setPreferredSize(new UIDimension(Math.max(0, size.getWidth() + delta), size.getHeight()));
				}
				else
				{
					foldArea.setPreferredSize(new UIDimension(size.getWidth(), Math.max(0, size.getHeight() + delta)));
				}
			}
		}
	}

	/**
	 * Shows or hides the fold area, the button and the handle, and sets the button's arrow.
	 */
	private void updateFold()
	{
		// Only the fold area is hidden; the other component stays visible.
		getComponent(getFoldAreaIndex()).setVisible(foldAreaVisible && !folded);

		butFold.setVisible(foldAreaVisible);
		// The handle shows only when the area is visible, open and resizable, which matches the
		// checks in doStartResize.
		panHandle.setVisible(foldAreaVisible && resizable && !folded);

		// the arrow shows where the fold area moves with the next click
		boolean bTowardsFold = !folded;

		// Down is handled by the default case, as the only remaining direction.
		switch (direction)
		{
			case Left:
				butFold.setText(bTowardsFold ? "\u25C0" : "\u25B6");
				break;
			case Right:
				butFold.setText(bTowardsFold ? "\u25B6" : "\u25C0");
				break;
			case Up:
				butFold.setText(bTowardsFold ? "\u25B2" : "\u25BC");
				break;
			default:
				butFold.setText(bTowardsFold ? "\u25BC" : "\u25B2");
		}
	}
}
