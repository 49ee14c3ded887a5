package com.obnodor.visionx.designer.layout.prototype;

import com.obnodor.visionx.designer.ICalculatedLayoutAssistant;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIInsets;
import jvx.rad.genui.UIPoint;
import jvx.rad.genui.UIRectangle;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.ui.layout.IFormLayout.IAnchor;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * The <code>FormLayoutAssistantVersion2Simple</code> is a calculated layout
 * assistant for {@link IFormLayout}.
 */
public class FormLayoutAssistantVersion2Simple implements ICalculatedLayoutAssistant
{

  /** the form layout. */
  private IFormLayout formLayout;

  /** the horizontal alignment of the form layout at the dnd start. */
  private int oldHorizontalAlignment;

  /** the vertical alignment of the form layout at the dnd start. */
  private int oldVerticalAlignment;

  /** the bounds of the container at the dnd start. */
  private IRectangle containerBounds;

  /** the component count of the container at the dnd start. */
  private int componentCount;

  /** used to detect layout changes. */
  private IFormLayout lastFormLayout = null;

  /** the forward based constraints. */
  private List<IFormLayout.IConstraints> forwardConstraints = new ArrayList<IFormLayout.IConstraints>();

  /** the backward based constraints. */
  private List<IFormLayout.IConstraints> backwardConstraints = new ArrayList<IFormLayout.IConstraints>();

  /** the component insets (for each component the indexes of the related constraints) */
  private List<IInsets> insetsList = new ArrayList<IInsets>();

  /** the probe points to search in the form layout. */
  private List<IPoint> probePoints = new ArrayList<IPoint>();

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
    // Assumes the parent uses an IFormLayout; any other layout makes this cast fail.
    IFormLayout layout = (IFormLayout)parent.getLayout();
    // initialize runs on each mouse move, so the alignment is kept only when the drag reaches a
    // layout, and the layout it leaves gets its alignment back.
    if (layout != this.formLayout)
    {
      uninitialize();
      this.formLayout = layout;
      this.oldHorizontalAlignment = formLayout.getHorizontalAlignment();
      this.oldVerticalAlignment = formLayout.getVerticalAlignment();
    }
    // The alignment is set before any constraints are queried, so every constraint read below is
    // computed with this alignment.
    formLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
    formLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);

    this.containerBounds = parent.getBounds();
    // This count is a snapshot taken at drag start. It bounds the anchor searches and
    // computeInsets, so it must be set before line 76.
    this.componentCount = parent.getComponentCount();

    // Relies on componentCount and formLayout being set already, and fills the forward and
    // backward caches as a side effect.
    computeInsets(parent);

    initProbePoints(parent);
    // Needs the probe points from the line above; with no probe points, dropConstraints would stay
    // unchanged.
    findClosestConstraints(parent, mousex, mousey);

    // Uses containerBounds for the line lengths, so it must run after line 73.
    buildAnchorRects(parent);

    // Calculate component index
    IRectangle rect = comp.getBounds();
    // The insert index comes from the dragged component's bounds, not from the mouse position.
    this.componentIndex = findInsertIndex(parent, rect.getX(), rect.getY(), rect.getWidth(),
        rect.getHeight());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void uninitialize()
  {
    if (this.formLayout != null)
    {
      this.formLayout.setHorizontalAlignment(this.oldHorizontalAlignment);
      this.formLayout.setVerticalAlignment(this.oldVerticalAlignment);
    }
    this.formLayout = null;
    this.containerBounds = null;
    this.lastFormLayout = null;
    this.forwardConstraints.clear();
    this.backwardConstraints.clear();
    this.insetsList.clear();
    this.probePoints.clear();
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
   * {@inheritDoc}
   */
  @Override
  public void setCalculatedComponentBounds(IRectangle rect)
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
    // does nothing in this version
  }

  /**
   * The <code>resetCacheIfLayoutChanged</code> resets the constraint cache if the layout changed.
   */
  private void resetCacheIfLayoutChanged()
  {
    // This is an identity comparison, so the caches are cleared only when a different layout
    // instance is in place, not when the same layout's anchors change.
    if (this.lastFormLayout != this.formLayout)
    {
      this.forwardConstraints.clear();
      this.backwardConstraints.clear();
    }
  }

  /**
   * The <code>forwardConstraintAt</code> calculates the forward based constraints if necessary.
   * 
   * @param index
   *          the index of the relative position
   * @return the constraints as the form layout would calculate the layout.
   */
  private IFormLayout.IConstraints forwardConstraintAt(int index)
  {
    resetCacheIfLayoutChanged();
    // Extends the cache lazily so that entries 0..index all exist. For example, with size 2 and
    // index 4, entries 2, 3 and 4 are computed.
    for (int i = this.forwardConstraints.size(); i <= index; i++)
    {
      this.forwardConstraints.add(this.formLayout.getConstraints(i, i));
    }
    return this.forwardConstraints.get(index);
  }

  /**
   * The <code>backwardConstraintAt</code> calculates the reverse based constraints if necessary.
   * 
   * @param index
   *          the index of the relative position
   * @return the constraints as the form layout would calculate the layout.
   */
  private IFormLayout.IConstraints backwardConstraintAt(int index)
  {
    resetCacheIfLayoutChanged();
    for (int i = this.backwardConstraints.size(); i <= index; i++)
    {
      // Backward index i maps to layout position -i-1, so 0 becomes -1 and 1 becomes -2, counting
      // from the end.
      this.backwardConstraints.add(this.formLayout.getConstraints(-i - 1, -i - 1));
    }
    return this.backwardConstraints.get(index);
  }

  /**
   * The <code>findTopAnchorIndex</code> returns the related (forward or backward) component as the
   * index position.
   * 
   * @param anchor
   *          the look for anchor
   * @return the index of the related component.
   */
  private int findTopAnchorIndex(IAnchor anchor)
  {
    // The forward search runs first, so a forward match wins over a backward one for the same
    // anchor.
    for (int i = 0; i < this.componentCount; i++)
    {
      if (anchor.equals(forwardConstraintAt(i).getTopAnchor()))
      {
        return i;
      }
    }
    for (int i = 0; i < this.componentCount; i++)
    {
      if (anchor.equals(backwardConstraintAt(i).getTopAnchor()))
      {
        // A negative result encodes a backward index: i = 0 returns -1, and i = 2 returns -3.
        return -i - 1;
      }
    }
    // When nothing is found, the result is 0, which cannot be told apart from a match at forward
    // index 0.
    return 0;
  }

  /**
   * The <code>findBottomAnchorIndex</code> returns the related (forward or backward) component as
   * the index position.
   * 
   * @param anchor
   *          the look for anchor
   * @return the index of the related component.
   */
  private int findBottomAnchorIndex(IAnchor anchor)
  {
    for (int i = 0; i < this.componentCount; i++)
    {
      if (anchor.equals(forwardConstraintAt(i).getBottomAnchor()))
      {
        return i;
      }
    }
    for (int i = 0; i < this.componentCount; i++)
    {
      if (anchor.equals(backwardConstraintAt(i).getBottomAnchor()))
      {
        return -i - 1;
      }
    }
    return 0;
  }

  /**
   * The <code>findLeftAnchorIndex</code> returns the related (forward or backward) component as the
   * index position.
   * 
   * @param anchor
   *          the look for anchor
   * @return the index of the related component.
   */
  private int findLeftAnchorIndex(IAnchor anchor)
  {
    for (int i = 0; i < this.componentCount; i++)
    {
      if (anchor.equals(forwardConstraintAt(i).getLeftAnchor()))
      {
        return i;
      }
    }
    for (int i = 0; i < this.componentCount; i++)
    {
      if (anchor.equals(backwardConstraintAt(i).getLeftAnchor()))
      {
        return -i - 1;
      }
    }
    return 0;
  }

  /**
   * The <code>findRightAnchorIndex</code> returns the related (forward or backward) component as
   * the index position.
   * 
   * @param anchor
   *          the look for anchor
   * @return the index of the related component.
   */
  private int findRightAnchorIndex(IAnchor anchor)
  {
    for (int i = 0; i < this.componentCount; i++)
    {
      if (anchor.equals(forwardConstraintAt(i).getRightAnchor()))
      {
        return i;
      }
    }
    for (int i = 0; i < this.componentCount; i++)
    {
      if (anchor.equals(backwardConstraintAt(i).getRightAnchor()))
      {
        return -i - 1;
      }
    }
    return 0;
  }

  /**
   * The <code>computeInsets</code> create the component insets. The component insets describe the
   * related anchors.
   * 
   * @param container
   *          the container of the form layout
   */
  private void computeInsets(IContainer container)
  {
    this.insetsList.clear();
    for (int i = 0; i < this.componentCount; i++)
    {
      IFormLayout.IConstraints constraints = this.formLayout
          .getConstraints(container.getComponent(i));

      // UIInsets takes top, left, bottom, right. The values stored here are the encoded
      // related-position indexes, not pixel insets.
      insetsList.add(new UIInsets(findTopAnchorIndex(constraints.getTopAnchor()), //
          findLeftAnchorIndex(constraints.getLeftAnchor()), //
          findBottomAnchorIndex(constraints.getBottomAnchor()),
          findRightAnchorIndex(constraints.getRightAnchor())));
    }
  }

  /**
   * The <code>initProbePoints</code> initializes the probe points.
   * 
   * @param parent
   *          the container with the layout
   */
  private void initProbePoints(IContainer parent)
  {
    this.probePoints.clear();
    // Probe points are grid positions passed to getConstraints(x, y); negative values count from
    // the end, as in backwardConstraintAt.
    this.probePoints.add(new UIPoint(0, 0));
    this.probePoints.add(new UIPoint(1, 0));
    this.probePoints.add(new UIPoint(-1, 0));
    this.probePoints.add(new UIPoint(0, -1));
    this.probePoints.add(new UIPoint(-1, -1));
  }

  /**
   * The <code>squaredDistance</code> calculates the squared distance between the boundary of the
   * four anchors and the point.
   * 
   * @param constraints
   *          the constraints to calculate the distance from. The four anchors represent a boundary
   *          in this calculation.
   * @param x
   *          the x position within or outside the given constraints (boundary).
   * @param y
   *          the y position within or outside the given constraints (boundary).
   * @return the squared distance between the boundary and the point, 0 if the point is inside.
   */
  private int squaredDistance(IConstraints constraints, int x, int y)
  {
    int topPos = constraints.getTopAnchor().getAbsolutePosition();
    int leftPos = constraints.getLeftAnchor().getAbsolutePosition();
    int bottomPos = constraints.getBottomAnchor().getAbsolutePosition();
    int rightPos = constraints.getRightAnchor().getAbsolutePosition();
    // The distance on each axis is zero when the point lies inside the range. For example, with
    // left 10, right 50 and x = 60, xDistance is 10; if y is inside, the result is 100.
    int xDistance = (x < leftPos) ? (leftPos - x) : (x > rightPos) ? x - rightPos : 0;
    int yDistance = (y < topPos) ? (topPos - y) : (y > bottomPos) ? y - bottomPos : 0;
    // Comparing squared distances keeps the ordering without a square root. Very large offsets can
    // overflow int.
    return xDistance * xDistance + yDistance * yDistance;
  }

  /**
   * The <code>findClosestConstraints</code> stores the probed constraints closest to the given
   * point as drop constraints.
   * 
   * @param parent
   *          the container with the form layout
   * @param mousex
   *          the point x position
   * @param mousey
   *          the point y position
   */
  private void findClosestConstraints(IContainer parent, int mousex, int mousey)
  {
    // The strict "less than" below keeps the earliest probe point on ties. A point inside several
    // boundaries picks the first of them.
    int minimumDistance = Integer.MAX_VALUE;
    IFormLayout.IConstraints constraints;
    IPoint point;
    int distance;
    for (int i = 0; i < this.probePoints.size(); i++)
    {
      point = this.probePoints.get(i);
      constraints = this.formLayout.getConstraints(point.getX(), point.getY());
      distance = squaredDistance(constraints, mousex, mousey);
      if (distance < minimumDistance)
      {
        minimumDistance = distance;
        dropConstraints = constraints;
      }
    }
  }

  /**
   * The <code>buildAnchorRects</code> create the rectangles of all anchors.
   * 
   * @param parent
   *          the container with the layout
   */
  private void buildAnchorRects(IContainer parent)
  {
    List<IRectangle> rects = new ArrayList<IRectangle>();
    IFormLayout.IConstraints constraints;
    for (int i = 0; i < parent.getComponentCount(); i++)
    {
      constraints = this.formLayout.getConstraints(parent.getComponent(i));
      addAnchorRect(rects, constraints.getTopAnchor());
      addAnchorRect(rects, constraints.getLeftAnchor());
      addAnchorRect(rects, constraints.getBottomAnchor());
      addAnchorRect(rects, constraints.getRightAnchor());
    }
    // The array is reused only when its length matches; otherwise a new one is allocated, and the
    // old one is never resized.
    if (this.anchorRects == null || this.anchorRects.length != rects.size())
    {
      this.anchorRects = new IRectangle[rects.size()][1];
    }

    for (int i = 0; i < this.anchorRects.length; i++)
    {
      this.anchorRects[i][0] = rects.get(i);
    }
  }

  /**
   * The <code>addAnchorRect</code> calculate the rectangle of the anchor and add it to the list.
   * 
   * @param result
   *          the list to get the result.
   * @param anchor
   *          the anchor to create the rectangle for it.
   */
  private void addAnchorRect(List<IRectangle> result, IAnchor anchor)
  {
    final UIRectangle rect;

    // Orientation 0 gives a vertical line spanning the container height; any other orientation
    // gives a horizontal line spanning the width.
    if (anchor.getOrientation() == IAnchor.HORIZONTAL)
    {
      rect = new UIRectangle(anchor.getAbsolutePosition(), 0, 0, this.containerBounds.getHeight());
    }
    else
    {
      rect = new UIRectangle(0, anchor.getAbsolutePosition(), this.containerBounds.getWidth(), 0);
    }
    // Duplicates are detected through the rectangle's equals, so different anchors at the same
    // position produce one rectangle.
    if (!result.contains(rect))
    {
      result.add(rect);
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
        return i;
      }
    }
    // No child matched, so the component is appended; an empty container yields 0.
    return componentCount;
  }
}
