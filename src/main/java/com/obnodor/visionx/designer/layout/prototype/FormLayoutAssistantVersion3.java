package com.obnodor.visionx.designer.layout.prototype;

import com.obnodor.visionx.designer.ILayoutAssistant;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIRectangle;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.ui.layout.IFormLayout.IAnchor;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * The <code>FormLayoutAssistantVersion3</code> is a layout assistant for {@link IFormLayout}
 * that places the dropped component between the anchors around the mouse position.
 */
public class FormLayoutAssistantVersion3 implements ILayoutAssistant
{

  /** the current container. */
  private IContainer container;

  /** the form layout. */
  private IFormLayout formLayout;

  /** the width of the container. */
  private int width;

  /** the height of the container. */
  private int height;

  /** the column anchors, sorted by position. */
  private List<IAnchor> columnAnchors = new ArrayList<IAnchor>();

  /** the row anchors, sorted by position. */
  private List<IAnchor> rowAnchors = new ArrayList<IAnchor>();

  /** the top guide (related to the top anchor). */
  private IAnchor topGuideAnchor;

  /** the left guide (related to the left anchor). */
  private IAnchor leftGuideAnchor;

  /** the bottom guide (related to the top guide). */
  private IAnchor bottomGuideAnchor;

  /** the right guide (related to the left guide). */
  private IAnchor rightGuideAnchor;

  /** the anchor graphics to show in designer layout mode. */
  private IRectangle[][] anchorRects;

  /** the index of the component to be dropped. */
  private int componentIndex;

  /** the constraints for the component to be dropped. */
  private IFormLayout.IConstraints dropConstraints = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public void initialize(IContainer parent, IComponent comp, int mousex,
      int mousey, int mouseDeltax, int mouseDeltay, Object source, int sourceOp,
      boolean draggedComp)
  {
    // Anchors are collected again when the container changes or when the lists were cleared after
    // a non-dragged drop (see line 916).
    if (parent != this.container || this.columnAnchors.size() == 0)
    {
      this.container = parent;
      this.formLayout = (IFormLayout)parent.getLayout();
      // Changing the alignment moves anchor positions, so values computed in this same call may be
      // stale.
      if (formLayout.getHorizontalAlignment() != IAlignmentConstants.ALIGN_STRETCH
          || formLayout.getVerticalAlignment() != IAlignmentConstants.ALIGN_STRETCH)
      {
        formLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
        formLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        // Clearing the container forces a full recollection on the next call, after the layout has
        // applied the new alignment.
        this.container = null; // next call to initialize will recalculate layout
      }

      // Stores the width and height that toRectangle uses for the lengths of the anchor lines.
      IRectangle bounds = parent.getBounds();
      this.width = bounds.getWidth();
      this.height = bounds.getHeight();

      collectAnchors(parent);
    }

    // Apply constraints on the component
    IRectangle bounds = comp.getBounds();
    int x = bounds.getX();
    int y = bounds.getY();
    int width = bounds.getWidth();
    int height = bounds.getHeight();
    // Must run before findInsertIndex and needs non-empty anchor lists. collectAnchors always adds
    // the layout's own anchors, so the lists are never empty after it.
    applyConstraints(parent, mousex, mousey, x, y, width, height, draggedComp);

    // Calculate component index
    this.componentIndex = findInsertIndex(parent, x, y, width, height);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void uninitialize()
  {
    this.container = null;
    this.formLayout = null;
    this.columnAnchors.clear();
    this.rowAnchors.clear();
    this.topGuideAnchor = null;
    this.leftGuideAnchor = null;
    this.bottomGuideAnchor = null;
    this.rightGuideAnchor = null;
    this.anchorRects = null;
    this.dropConstraints = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void restore(IContainer parent)
  {

  }

  /**
   * The <code>getComponentIndex</code> returns the index of the component to be dropped. This
   * call is only valid after a call to <code>initialize</code> was executed.
   * 
   * @return the index of the component to be dropped.
   */
  @Override
  public int getComponentIndex()
  {
    return this.componentIndex;
  }

  /**
   * The <code>getConstraints</code> returns the constraints of the component to be dropped.
   * 
   * @return the constraints of the component to be dropped. Currently return value is always
   *         {@link IFormLayout.IConstraints}.
   */
  @Override
  public Object getConstraints()
  {
    return this.dropConstraints;
  }

  /**
   * The <code>getDropArea</code> returns the bounds of the dropped component.
   * 
   * @return always null.
   */
  @Override
  public IRectangle getDropArea()
  {
    return null;
  }

  /**
   * The <code>getConstraintsText</code> returns a text representation of the {@link #getConstraints
   * constraints}.
   * 
   * @return always null.
   */
  @Override
  public String getConstraintsText()
  {
    // no text by default
    return null;
  }

  /**
   * Returns the anchor rectangles. An anchor with orientation 0 is a line of zero width at the
   * anchor position with the height of the container; any other anchor is a line of zero height
   * at the anchor position with the width of the container.
   * 
   * @return a list of rectangles. Used by the anchor editor component to paint the anchors. 
   */
  @Override
  public IRectangle[][] getAnchors()
  {
    return this.anchorRects;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int[] getAllowedDragger(IContainer container, IComponent comp, Object draggedComp,
      int possibleDragger)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resetSize(IContainer container, IComponent comp, int horizontalAlignment)
  {
    /*
     * Resets the preferred size of the component and switches the anchor on the given side
     * to auto size, if it is related to the opposite anchor of the component.
     */
    formLayout = (IFormLayout)container.getLayout();

    IConstraints constraints = formLayout.getConstraints(comp);
    // horizontalAlignment is read as a 3x3 cell 0..8, with col = v%3-1 and row = v/3-1. For
    // example, 5 gives col 1, row 0, and 0 gives col -1, row -1.
    int col = (horizontalAlignment % 3) - 1;
    int row = (horizontalAlignment / 3) - 1;

    // reset
    comp.setPreferredSize(null);

    // horizontal anchor
    if (col < 0)
    {
      // Auto size is switched on only when this anchor is directly related to the opposite anchor
      // of the same component.
      if (constraints.getLeftAnchor().getRelatedAnchor().equals(constraints.getRightAnchor()))
      {
        constraints.getLeftAnchor().setAutoSize(true);
      }
    }
    else if (col > 0)
    {
      if (constraints.getRightAnchor().getRelatedAnchor().equals(constraints.getLeftAnchor()))
      {
        constraints.getRightAnchor().setAutoSize(true);
      }
    }
    // vertical anchor
    if (row < 0)
    {
      if (constraints.getTopAnchor().getRelatedAnchor().equals(constraints.getBottomAnchor()))
      {
        constraints.getTopAnchor().setAutoSize(true);
      }
    }
    else if (row > 0)
    {
      if (constraints.getBottomAnchor().getRelatedAnchor().equals(constraints.getTopAnchor()))
      {
        constraints.getBottomAnchor().setAutoSize(true);
      }
    }
  }

  /**
   * The <code>applyConstraints</code> searches the anchors around the mouse position, highlights
   * them for the user and calculates the drop constraints.
   * For a component that is not dragged, new column and/or row anchors are created when needed.
   * 
   * @param parent
   *          the container with layout
   * @param mousex
   *          the mouse x position inside the container
   * @param mousey
   *          the mouse y position inside the container (positive from top down).
   * @param x
   *          the absolute left pos of the drop component.
   * @param y
   *          the absolute top pos of the drop component.
   * @param width
   *          the width of the component.
   * @param height
   *          the height of the component.
   * @param draggedComp
   *          a flag to differentiate between dragging a new component from the palette or moving
   *          an existing one.
   */
  private void applyConstraints(IContainer parent, int mousex, int mousey, int x, int y,
      int width, int height, boolean draggedComp)
  {

    // Returns the index of the first anchor positioned after the mouse; anchors at exactly the
    // mouse position count as before it.
    int xCol = binarySearchAnchor(columnAnchors, mousex);
    int yRow = binarySearchAnchor(rowAnchors, mousey);

    // Math.max keeps the index valid when the mouse is before every anchor; in that case the left
    // and right anchors are the same anchor.
    IAnchor closestColumnLeft = this.columnAnchors.get(Math.max(0, xCol - 1));
    IAnchor closestColumnRight = this.columnAnchors.get(Math.min(xCol, this.columnAnchors.size() - 1));
    IAnchor closestRowTop = this.rowAnchors.get(Math.max(0, yRow - 1));
    IAnchor closestRowBottom = this.rowAnchors.get(Math.min(yRow, this.rowAnchors.size() - 1));

    // visualise
    this.anchorRects = new IRectangle[4][1];
    this.anchorRects[0][0] = toRectangle(closestColumnLeft);
    this.anchorRects[1][0] = toRectangle(closestColumnRight);
    this.anchorRects[2][0] = toRectangle(closestRowTop);
    this.anchorRects[3][0] = toRectangle(closestRowBottom);

    if (draggedComp)
    {
      // snap to the closest anchor if it is within 10 pixels of the component position,
      // otherwise keep the component position
      int xopt = closestColumnLeft.getAbsolutePosition();
      // Snapping uses a 10 pixel threshold. With the anchor at 100, x = 107 snaps to 100, while x
      // = 115 stays at 115.
      if (Math.abs(xopt - x) > 10)
      {
        xopt = x;
      }
      int yopt = closestRowTop.getAbsolutePosition();
      if (Math.abs(yopt - y) > 10)
      {
        yopt = y;
      }

      // set the guides to change the position without creating new anchors.
      {
        // The top and left guides are related to the layout's top and left anchors, so the layout
        // anchor's absolute position is subtracted to get a relative offset.
        this.topGuideAnchor.setPosition(yopt
            - this.formLayout.getTopAnchor().getAbsolutePosition());
        this.leftGuideAnchor.setPosition(xopt
            - this.formLayout.getLeftAnchor().getAbsolutePosition());

        // use size to get right align on bottom or right anchors.
        this.bottomGuideAnchor.setPosition(height);
        this.rightGuideAnchor.setPosition(width);
      }

      this.dropConstraints = formLayout.getConstraints(this.topGuideAnchor,
          this.leftGuideAnchor,
          this.bottomGuideAnchor, this.rightGuideAnchor);
    }
    else
    {
      // create a new related anchor only if current closest anchor is too far away.
      int xopt = closestColumnLeft.getAbsolutePosition();
      IAnchor optcol;
      if (Math.abs(xopt - x) > 10)
      {
        // The new anchor is offset from the closest anchor by the remaining gap. For example, an
        // anchor at 100 and x = 130 gives an offset of 30.
        optcol = formLayout.createAnchor(closestColumnLeft, (x - xopt));
      }
      else
      {
        optcol = closestColumnLeft;
      }

      int yopt = closestRowTop.getAbsolutePosition();
      IAnchor optrow;
      if (Math.abs(yopt - y) > 10)
      {
        optrow = formLayout.createAnchor(closestRowTop, (y - yopt));
      }
      else
      {
        optrow = closestRowTop;
      }

      // create anchors for all 4 sides
      IAnchor left = optcol;
      // The right and bottom anchors hang off the left and top ones, so the component keeps its
      // current size.
      IAnchor right = formLayout.createAnchor(left, width);
      IAnchor top = optrow;
      IAnchor bottom = formLayout.createAnchor(top, height);

      this.dropConstraints = formLayout.getConstraints(top, left, bottom, right);

      // invalidate our anchor list cache. will be recalculated at next initialize()
      this.columnAnchors.clear();
      this.rowAnchors.clear();
    }
  }

  /**
   * The <code>collectAnchors</code> collects all anchors of the container and its components
   * into the sorted row and column anchor lists and creates the guide anchors.
   * 
   * @param parent
   *          the container with the layout
   */
  private void collectAnchors(IContainer parent)
  {
    this.rowAnchors.clear();
    this.columnAnchors.clear();

    IAnchor formLayoutTop = formLayout.getTopAnchor();
    IAnchor formLayoutLeft = formLayout.getLeftAnchor();
    IAnchor formLayoutBottom = formLayout.getBottomAnchor();
    IAnchor formLayoutRight = formLayout.getRightAnchor();
    IAnchor formLayoutTopMargin = formLayout.getTopMarginAnchor();
    IAnchor formLayoutLeftMargin = formLayout.getLeftMarginAnchor();
    IAnchor formLayoutBottomMargin = formLayout.getBottomMarginAnchor();
    IAnchor formLayoutRightMargin = formLayout.getRightMarginAnchor();

    // Layout anchors are added first, which guarantees that both lists are non-empty before
    // applyConstraints indexes them.
    this.addSortedAnchor(this.rowAnchors, formLayoutTop);
    this.addSortedAnchor(this.columnAnchors, formLayoutLeft);
    this.addSortedAnchor(this.rowAnchors, formLayoutBottom);
    this.addSortedAnchor(this.columnAnchors, formLayoutRight);

    this.addSortedAnchor(this.rowAnchors, formLayoutTopMargin);
    this.addSortedAnchor(this.columnAnchors, formLayoutLeftMargin);
    this.addSortedAnchor(this.rowAnchors, formLayoutBottomMargin);
    this.addSortedAnchor(this.columnAnchors, formLayoutRightMargin);

    // collect also child components anchors
    IConstraints constraints;
    for (int i = 0; i < parent.getComponentCount(); i++)
    {
      constraints = this.formLayout.getConstraints(parent.getComponent(i));
      this.addSortedAnchor(this.rowAnchors, constraints.getTopAnchor());
      this.addSortedAnchor(this.columnAnchors, constraints.getLeftAnchor());
      this.addSortedAnchor(this.rowAnchors, constraints.getBottomAnchor());
      this.addSortedAnchor(this.columnAnchors, constraints.getRightAnchor());
    }

    // create top and left guides related to the layout anchors
    this.topGuideAnchor = formLayout.createAnchor(formLayoutTop, 0);
    this.leftGuideAnchor = formLayout.createAnchor(formLayoutLeft, 0);

    // The bottom and right guides are chained to the top and left guides, so their positions act
    // as sizes.
    this.bottomGuideAnchor = formLayout.createAnchor(topGuideAnchor, 0);
    this.rightGuideAnchor = formLayout.createAnchor(leftGuideAnchor, 0);
  }

  /**
   * The <code>isRelatedAnchor</code> check if related hierarchie of given anchor
   * contains the given one. This method searches down.
   * 
   * @param main
   *          the anchor to start from
   * @param sub
   *          the anchor to check if its related to main (direct or transitive).
   * @return true if <code>sub</code> is related to <code>main</code> anchor
   * @see IAnchor#getRelatedAnchor()
   */
  protected boolean isRelatedAnchor(IAnchor main, IAnchor sub)
  {
    // Walks the related chain using identity comparison. The loop ends when the chain reaches
    // null, and a null main returns false.
    while (main != null)
    {
      if (main == sub)
      {
        return true;
      }
      main = main.getRelatedAnchor();
    }
    return false;
  }

  /**
   * The <code>binarySearchAnchor</code> search for the list index position where the search value
   * should be inserted into the list (if it is not already in the list).
   * 
   * @param anchors
   *          the anchors to be searched.
   * @param searchedPosition
   *          the search position to search for in the list.
   * @return the index of the list where the position value fits in.
   */
  private int binarySearchAnchor(List<IAnchor> anchors, int searchedPosition)
  {
    int first = 0;
    int upto = anchors.size();
    // Returns the first index whose position is greater than the searched one. For positions [0,
    // 50, 100], searching 50 gives 2, searching 10 gives 1, and an empty list gives 0.
    int mid = upto / 2;
    while (first < upto)
    {
      if (searchedPosition < anchors.get(mid).getAbsolutePosition())
      {
        upto = mid; // anchor is in lower half
      }
      else
      {
        first = mid + 1; // anchor is in upper half
      }
      mid = first + (upto - first) / 2;
    }
    return mid;
  }

  /**
   * The <code>findNearestAnchor</code> returns the nearest anchor to the given position, if it is
   * closer than 10 pixels.
   * 
   * @param anchors
   *          the anchors to search.
   * @param searchedPosition
   *          the searched position.
   * @return the nearest anchor to the searchedPosition parameter or null if no anchor is closer
   *         than 10 pixels.
   */
  protected IAnchor findNearestAnchor(List<IAnchor> anchors, int searchedPosition)
  {
    IAnchor nearest = null;
    int separationMin = Integer.MAX_VALUE;
    int separation;
    IAnchor anchor;

    for (int i = 0; i < anchors.size(); i++)
    {
      anchor = anchors.get(i);
      separation = Math.abs(anchor.getAbsolutePosition() - searchedPosition);
      // The check is strict, so an anchor exactly 10 pixels away does not match. On equal
      // separation, the earlier anchor is kept.
      if (separation < 10 && // maxmagneticdistance
          separation < separationMin)
      {
        nearest = anchor;
        separationMin = separation;
      }
    }
    return nearest;
  }

  /**
   * The <code>toRectangle</code> calculate the rectangle of the anchor.
   * 
   * @param anchor
   *          the anchor to create the rectangle for it.
   * @return the rectangle for the given anchor.
   */
  private IRectangle toRectangle(IAnchor anchor)
  {
    IRectangle rect;
    if (anchor.getOrientation() == IAnchor.HORIZONTAL)
    {
      rect = new UIRectangle(anchor.getAbsolutePosition(), 0, 0, this.height);
    }
    else
    {
      rect = new UIRectangle(0, anchor.getAbsolutePosition(), this.width, 0);
    }
    return rect;
  }

  /**
   * The <code>addSortedAnchor</code> add a sorted and unique anchor to internal list.
   * If already in list, add not executed!
   * 
   * @param anchors
   *          the sorted internal list to store the anchors.
   * @param anchor
   *          the anchor to store into the internal list.
   */
  private void addSortedAnchor(List<IAnchor> anchors, IAnchor anchor)
  {
    if (!anchors.contains(anchor))
    {
      // Inserting after equal positions keeps insertion order among anchors at the same position.
      // Uniqueness relies on the anchor's equals.
      anchors.add(binarySearchAnchor(anchors, anchor.getAbsolutePosition()), anchor);
    }
  }

  /**
   * The <code>findInsertIndex</code> returns the index of the result for the given bounds. The
   * implementation iterates the children to search for the index. The behavior is the same
   * like a 2D to 1D flow layout.
   * <p>
   * This method is invoked by {@link #initialize} and the result is used by
   * {@link #getComponentIndex()}.
   * </p>
   * 
   * @param container
   *          the container where the index is searched
   * @param x
   *          the left pos of the given bounds to search the index for
   * @param y
   *          the top pos of the given bounds to search the index for
   * @param width
   *          the width of the given bounds to search the index for
   * @param height
   *          the height of the given bounds to search the index for
   * @return the index of the given parameters regarding the children of container.
   * @see #initialize(IContainer, IComponent, int, int, int, int, Object, int, boolean)
   */
  private int findInsertIndex(IContainer container, int x, int y, int width, int height)
  {
    int componentCount = container.getComponentCount();

    IRectangle compBounds;
    int compY;
    int compHeight;

    for (int i = 0; i < componentCount; i++)
    {
      compBounds = container.getComponent(i).getBounds();
      compY = compBounds.getY();
      compHeight = compBounds.getHeight();

      // The dropped bounds lie entirely above this child, so the new component goes before it.
      if (y + height <= compY)
      {
        return i;
      }
      else if (y >= compY + compHeight || compY >= y + height)
      {
        // areas don't overlap
        continue;
      }
      else if (x <= compBounds.getX())
      {
        // The bounds overlap this child's row and start at or left of it, so the component is
        // inserted before it.
        return i;
      }
    }
    // No child matched, so the component is appended; an empty container yields 0.
    return componentCount;
  }

}
