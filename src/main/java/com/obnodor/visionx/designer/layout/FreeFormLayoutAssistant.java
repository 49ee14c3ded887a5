/*
 * Helps a visual designer drop, move and resize components and drag single anchors in a container
 * laid out by a form layout of column and row anchors. computeAnchors reads the layout into
 * ordered anchor lists, with columns and rows counted from the left and top as non-negative
 * indexes and from the right and bottom as negative ones, folds unused columns and rows into their
 * neighbours and records positions so restore can undo a preview. placeComponent maps a mouse
 * position to a cell or to a gap between cells, inserts a column or row for a gap, snaps edges to
 * other components' edges within SNAP_TOLERANCE pixels and collects guide rectangles, leaving its
 * result in getConstraints, getComponentIndex and getAnchors. Calls need the order initialize,
 * then the placement queries, then restore or uninitialize; dragAnchor works on its own with a
 * backup of the one anchor it moves.
 */
package com.obnodor.visionx.designer.layout;

import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.rad.ui.swing.impl.container.SwingScrollPanel;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.IAnchorLayoutAssistant;
import com.obnodor.visionx.designer.UIDesignPanel;
import com.obnodor.visionx.designer.UIDesigner;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIPoint;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.IPopupMenuButton;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.ui.layout.IFormLayout.IAnchor;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * Keeps the anchor analysis of the last container between calls; the lists and maps below are
 * rebuilt by computeAnchors and cleared by uninitialize, the snap arrays are rebuilt by
 * collectSnapLines, and the remaining fields are refreshed by the public calls.
 */
public class FreeFormLayoutAssistant implements IAnchorLayoutAssistant
{
	/**
	 * Distance in pixels within which an edge snaps to another edge; the checks against it are
	 * strict, so with 10 an edge 9 pixels away snaps and one 10 pixels away does not.
	 */
	public static final int SNAP_TOLERANCE = 10;
	
	/**
	 * Form layout with default settings; only its margin anchor positions are read, in
	 * getAnchorGap, as the default margins, and nothing here changes it.
	 */
	public static final UIFormLayout REFERENCE = new UIFormLayout();
	/**
	 * Shared point returned by getScrollPosition for containers that do not scroll; callers only
	 * read its coordinates.
	 */
	private static final IPoint ZERO_POSITION = new UIPoint();
	/**
	 * The container the anchor lists were last computed for; initialize starts a new analysis when
	 * a different container arrives.
	 */
	private IContainer lastContainer;
	
	/**
	 * Layout of the container being edited; set by the initialize overloads and by resetSize, and
	 * read by nearly every other method.
	 */
	private UIFormLayout formLayout;
	
	/**
	 * Size of the container, refreshed by initialize, getAnchorDragger and dragAnchor; guide lines
	 * from getAnchorRectangle span this height or width.
	 */
	private int containerWidth;
	private int containerHeight;
	
	/**
	 * Insets of the container, or null when it is not a UIContainer; getAbsolutePosition adds the
	 * left or top value to every anchor position.
	 */
	private IInsets insets = null;
	
	/**
	 * Column anchors seen from the left, in order: the layout's left border anchor, then the left
	 * and right anchor of columns 0, 1 and on up to the first column whose right anchor is not
	 * chained, then the left anchor of the column after it. With n as that last column the list
	 * holds 2n + 4 entries, so size() - 3 is its left anchor and size() - 2 its right one.
	 */
	private List<IFormLayout.IAnchor> leftAnchors = new ArrayList<IFormLayout.IAnchor>();
	/**
	 * Row anchors from the top, built like leftAnchors: the top border anchor, then top and bottom
	 * anchor of rows 0, 1 and on, then the top anchor of the following row.
	 */
	private List<IFormLayout.IAnchor> topAnchors = new ArrayList<IFormLayout.IAnchor>();
	/**
	 * Column anchors seen from the right: the right border anchor, then the right and left anchor
	 * of columns -1, -2 and on, then the right anchor of the following column; for m such columns
	 * it holds 2m + 2 entries.
	 */
	private List<IFormLayout.IAnchor> rightAnchors = new ArrayList<IFormLayout.IAnchor>();
	/**
	 * Row anchors from the bottom, built like rightAnchors with rows -1, -2 and on.
	 */
	private List<IFormLayout.IAnchor> bottomAnchors = new ArrayList<IFormLayout.IAnchor>();
	
	/**
	 * Column or row index of every anchor in the four lists, negative for those counted from the
	 * right or bottom; toConvertedConstraints turns anchors into cells through it, and an anchor
	 * missing here marks a centered or aligned constraint.
	 */
	private Map<IAnchor, Integer> anchorIndexes = new HashMap<IAnchor, Integer>();
	
	/**
	 * Each component's constraints as cell indexes, built at the end of computeAnchors; initialize
	 * compares its size with the component count to notice an added or removed component.
	 */
	private Map<IComponent, ConvertedConstraints> convertedConstraints = new HashMap<IComponent, ConvertedConstraints>();
	/**
	 * The constraints each component had before any preview, put back by restore; the relayout
	 * pass of computeAnchors leaves it as it is.
	 */
	private Map<IComponent, IFormLayout.IConstraints> originalConstraints = new HashMap<IComponent, IFormLayout.IConstraints>();
	
	/**
	 * Anchor positions before any preview, with null standing for auto size, written back by
	 * restore; for the trailing unused column of a move they hold the reset values computeAnchors
	 * gives it.
	 */
	private Map<IAnchor, Integer> savedPositions = new HashMap<IAnchor, Integer>();
	/**
	 * Anchor positions at the end of computeAnchors, null meaning auto size; placeComponent writes
	 * them back before every placement so each mouse event starts from the same layout, and the
	 * column and row insertion loops copy them two entries outward.
	 */
	private Map<IAnchor, Integer> anchorPositions = new HashMap<IAnchor, Integer>();
	
	/**
	 * Used as a set of every anchor reachable through getRelatedAnchor from an anchor some
	 * component uses; a column whose right anchor is in it still has used anchors depending on it,
	 * which is how computeAnchors finds where the lists end.
	 */
	private Map<IAnchor, IAnchor> chainedAnchors = new HashMap<IAnchor, IAnchor>();
	/**
	 * Used as a set of the anchors a component's constraints name directly, plus those marked for
	 * auto-sized axes and for the resized component; a column or row counts as used when its
	 * anchors are in it.
	 */
	private Map<IAnchor, IAnchor> referencedAnchors = new HashMap<IAnchor, IAnchor>();
	
	/**
	 * Sorted x positions, in the edited container's coordinates, of the left and right edges of
	 * other components and of their labels; findSnapPosition binary-searches them, and
	 * findSnapPositionAlong recognises these two arrays by identity to draw vertical guides.
	 */
	private int[] snapLeftEdges = new int[0];
	private int[] snapRightEdges = new int[0];
	
	/**
	 * Sorted y positions of top and bottom edges, gathered the same way; any other array passed to
	 * findSnapPositionAlong gives horizontal guides.
	 */
	private int[] snapTopEdges = new int[0];
	private int[] snapBottomEdges = new int[0];
	
	/**
	 * Negated offset of the edited container inside the topmost parent, so a guide starting here
	 * spans that whole parent in the container's coordinates.
	 */
	private int rootOffsetX;
	private int rootOffsetY;
	
	/**
	 * Size of the topmost parent, used as the length of vertical and horizontal guide lines.
	 */
	private int rootWidth;
	private int rootHeight;
	
	/**
	 * The component being dropped or resized, set on a drag-mode initialize.
	 */
	private IComponent component;
	/**
	 * Constraints of the resized component, or null when initialize received no form constraints;
	 * computeAnchors renews them after compacting so they name the same cells in the renumbered
	 * layout.
	 */
	private IFormLayout.IConstraints currentConstraints;
	
	/**
	 * Room taken by the component's label in an AdvancedFormLayout, its preferred width or height
	 * plus the label gap, and 0 when there is no label text or the label is on another side;
	 * placeComponentAligned keeps this room in front of the component.
	 */
	private int leftLabelSpace;
	private int topLabelSpace;
	
	/**
	 * The layout's horizontal or vertical gap when a label takes room on that side, else 0; it
	 * widens the range in which a dragged left or top edge is accepted.
	 */
	private int leftLabelGap;
	private int topLabelGap;
	
	/**
	 * Label that is never shown; it only measures the preferred size of a label text.
	 */
	private UILabel labelMeasure = new UILabel();
	
	/**
	 * True while the container's preferred size is enlarged or frozen for a preview; the previous
	 * sizes are stored as client objects on the container and written back when the flag is
	 * cleared.
	 */
	private boolean sizeExpanded;
	
	/**
	 * Guide rectangles for the painter, one or two per entry, refilled after each placement or
	 * anchor drag.
	 */
	private IRectangle[][] anchorRectangles;
	/**
	 * Child index at which the dropped component should go, or -1 when the target cell is already
	 * occupied.
	 */
	private int componentIndex;
	/**
	 * Form constraints for the drop, or null when the target cell is occupied.
	 */
	private IFormLayout.IConstraints newConstraints = null;
	/**
	 * Anchor created relative to the one dragAnchor moves, holding its old position and auto-size
	 * flag, so restore can undo the drag.
	 */
	private IFormLayout.IAnchor anchorBackup = null;
	
	/**
	 * Edge being dragged in UIDesignPanel terms: alignment % 3 gives the horizontal edge (0 left,
	 * 2 right) and alignment / 3 the vertical one (0 top, 2 bottom), while UIDesignPanel.MOVE
	 * means the component moves as a whole.
	 */
	private int alignment;
	/**
	 * Whether the previous call belonged to a drag; initialize reanalyses when it changes, and
	 * dragAnchor reads the change from false to true as the first event of a drag.
	 */
	private boolean dragging = false;
	
	/**
	 * True during the second computeAnchors pass after compacting, which must neither overwrite
	 * the saved state nor compact again.
	 */
	private boolean relayouting = false;
	
	/**
	 * Prepares or updates a preview; x and y are mouse coordinates that are made relative to the
	 * scrolled content. When the container, the number of components or the drag flag differs from
	 * the last call, a drag-mode call measures label room, analyses the anchors, gathers snap
	 * lines and may enlarge the container, while a call that ends drag mode marks the enlargement
	 * for undoing at the end. An unknown alignment only refreshes button constraints; any other
	 * places the component.
	 */
	@Override
	public void initialize(IContainer container, IComponent component, int x, int y, int offset, int alignment, Object constraints, int gridType, boolean dragging)
	{
		// An unknown alignment is handled as a plain move, but the placement further down is
		// skipped for it.
		boolean align = alignment == UIDesignPanel.UNKNOWN;
		
		if (align)
		{
			alignment = UIDesignPanel.MOVE;
		}
		
		this.alignment = alignment;
		
		IRectangle bounds = container.getBounds();
		IPoint scrollOffset = getScrollPosition(container);
		
		containerWidth = bounds.getWidth();
		containerHeight = bounds.getHeight();
		
		insets = FreeFormLayoutAssistant.getInsets(container);
		
		// Adding the scroll position turns a point of the visible area into a point of the
		// scrolled content; containers that do not scroll add zero.
		int containerX = x + scrollOffset.getX();
		int containerY = y + scrollOffset.getY();
		
		boolean collapse = false;
		
		// A new analysis is needed when the container differs, a component was added or removed
		// since convertedConstraints was built, or the drag state toggled.
		if (container != lastContainer || convertedConstraints.size() != container.getComponentCount() || this.dragging != dragging)
		{
			if (dragging)
			{
				// Label room starts at zero and is set only for an AdvancedFormLayout that has a
				// non-empty label text for this component.
				leftLabelSpace = 0;
				topLabelSpace = 0;
				
				leftLabelGap = 0;
				topLabelGap = 0;
				
				if (constraints instanceof IFormLayout.IConstraints)
				{
					currentConstraints = (IFormLayout.IConstraints)constraints;
					
					if (container.getLayout() instanceof AdvancedFormLayout)
					{
						AdvancedFormLayout layout = (AdvancedFormLayout)container.getLayout();
						// An explicit label text wins; without one the layout's default text for
						// the component is measured instead.
						String labelText = layout.getLabelText(component);
						
						if (labelText == null)
						{
							labelText = layout.getDefaultText(component);
						}
						
						if (!StringUtil.isEmpty(labelText))
						{
							labelMeasure.setText(labelText);
							
							switch (layout.getCurrentLabelPosition())
							{
								case Left :
									// Example: a label 60 pixels wide and a horizontal label gap
									// of 5 give leftLabelSpace 65, while leftLabelGap takes the
									// layout's ordinary horizontal gap.
									leftLabelSpace = labelMeasure.getPreferredSize().getWidth() + layout.getHorizontalLabelGap() ;
									leftLabelGap = layout.getHorizontalGap();
									
									break;
								case Top :
									topLabelSpace = labelMeasure.getPreferredSize().getHeight() + layout.getVerticalLabelGap() ;
									topLabelGap = layout.getVerticalGap();
									
									break;
								default :
									break;
							}
						}
					}
				}
				else
				{
					currentConstraints = null;
				}
				
				this.component = component;
				
				// Sets formLayout and rebuilds every anchor list and map from the container; the
				// size expansion below reads formLayout.
				initialize(container);
				
				collectSnapLines(container);
				
				// Only a free move into a container without an explicit preferred size enlarges
				// it, giving the dropped component room beyond the current content.
				sizeExpanded = !container.isPreferredSizeSet() && this.alignment == UIDesignPanel.MOVE;
				if (sizeExpanded)
				{
					IDimension preferredSize = container.getPreferredSize();
					IDimension minimumSize = container.getMinimumSize();
					
					IDimension dimension = UIDesigner.getPreferredSize(component);
					
					// With other children present one gap per axis is added as well. Example: a
					// 100 by 20 component with both gaps 5 adds 105 by 25 to the preferred size.
					if (container.getComponentCount() > 0)
					{
						dimension.setWidth(dimension.getWidth() + formLayout.getHorizontalGap());
						dimension.setHeight(dimension.getHeight() + formLayout.getVerticalGap());
					}
					
					// The enlarged size is the current preferred size plus the additional room.
					UIDimension checkSize = new UIDimension(preferredSize.getWidth() + dimension.getWidth(), preferredSize.getHeight() + dimension.getHeight());
					
					// A size that was not set explicitly is remembered as null, so the value
					// written back later is null rather than the computed size.
					if (!container.isPreferredSizeSet())
					{
						preferredSize = null;
					}
					
					if (!container.isMinimumSizeSet())
					{
						minimumSize = null;
					}
					
					((UIComponent)container).putObject("additionalLayoutSize", dimension);
					
					((UIComponent)container).putObject("preferredLayoutSize", preferredSize);
					((UIComponent)container).putObject("minimumLayoutSize", minimumSize);
					
					// The minimum size is zero while the enlargement lasts; the previous minimum
					// was stored above.
					container.setPreferredSize(checkSize);
					container.setMinimumSize(new UIDimension(0, 0));
					
					// For a UIScrollPanel the inner panel gets the same enlarged size; for any
					// other container the container itself is set again.
					getInnerScrollContainer(container).setPreferredSize(checkSize);
				}					
			}
			else if (sizeExpanded)
			{
				// Drag mode ended with an enlarged container: the sizes are written back after
				// placement, at the end of this method.
				collapse = true;
			}
		}
		
		this.dragging = dragging;
		
		if (align)
		{
			// Only single-row buttons are rewritten: back to default constraints, or vertically
			// centered when another non-button shares their start row.
			for (Entry<IComponent, ConvertedConstraints> entry : convertedConstraints.entrySet())
			{
				ConvertedConstraints converted = entry.getValue().clone();
				
				if (converted.isSingleRow() && isButton(entry.getKey()))
				{
					converted.constraintType = ConstraintType.DEFAULT_CONSTRAINT;
					
					for (Entry<IComponent, ConvertedConstraints> entry2 : convertedConstraints.entrySet())
					{
						ConvertedConstraints converted2 = entry2.getValue();
						
						if (converted2.isSingleRow() && converted.startRow == converted2.startRow && !isButton(entry2.getKey()))
						{
							converted.constraintType = ConstraintType.VCENTER_CONSTRAINT;
							
							break;
						}
					}
					
					formLayout.setConstraints(entry.getKey(), getConstraints(converted));
				}
			}
		}
		else
		{
			// placeComponent gets the component's bounds origin as start point and its width and
			// height as the size.
			IRectangle rect = component.getBounds();

			placeComponent(container, component, containerX, containerY, rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), dragging);
		}
		
		// Writes back the sizes remembered when the container was enlarged and removes the client
		// objects again.
		if (collapse)
		{
			sizeExpanded = false;
			
			container.setPreferredSize((IDimension)((UIComponent)container).getObject("preferredLayoutSize"));
			container.setMinimumSize((IDimension)((UIComponent)container).getObject("minimumLayoutSize"));

			getInnerScrollContainer(container).setPreferredSize((IDimension)((UIComponent)container).getObject("preferredLayoutSize"));
			
			((UIComponent)container).putObject("additionalLayoutSize", null);
			
			((UIComponent)container).putObject("preferredLayoutSize", null);
			((UIComponent)container).putObject("minimumLayoutSize", null);
		}
	}

	/**
	 * Drops the cached lists, maps and results, and clearing lastContainer makes the next
	 * initialize analyse from scratch; snap edges, label room, alignment and the drag flag are
	 * left as they are.
	 */
	@Override
	public void uninitialize()
	{
		lastContainer = null;
		
		sizeExpanded = false;
		
		formLayout = null;

		leftAnchors.clear();
		topAnchors.clear();
		rightAnchors.clear();
		bottomAnchors.clear();
		
		anchorIndexes.clear();
		
		convertedConstraints.clear();
		originalConstraints.clear();
		
		savedPositions.clear();
		anchorPositions.clear();
		
		chainedAnchors.clear();
		referencedAnchors.clear();
		
		component = null;
		
		currentConstraints = null;
		
		anchorRectangles = null;
		
		newConstraints = null;
		anchorBackup = null;
	}

	/**
	 * Undoes a preview in order: original constraints back, single-row buttons rebuilt as default
	 * or vertically centered, anchors back to their saved positions, the size enlargement and an
	 * anchor drag backup undone, and finally the container laid out again.
	 */
	@Override
	public void restore(IContainer container)
	{
		for (Entry<IComponent, IConstraints> entry : originalConstraints.entrySet())
		{
			formLayout.setConstraints(entry.getKey(), entry.getValue());
		}
		
		for (Entry<IComponent, ConvertedConstraints> entry : convertedConstraints.entrySet())
		{
			ConvertedConstraints converted = entry.getValue().clone();
			
			if (converted.isSingleRow() && isButton(entry.getKey()))
			{
				converted.constraintType = ConstraintType.DEFAULT_CONSTRAINT;
				
				for (Entry<IComponent, ConvertedConstraints> entry2 : convertedConstraints.entrySet())
				{
					ConvertedConstraints converted2 = entry2.getValue();
					
					if (converted2.isSingleRow() && converted.startRow == converted2.startRow && !isButton(entry2.getKey()))
					{
						converted.constraintType = ConstraintType.VCENTER_CONSTRAINT;
						
						break;
					}
				}
				
				formLayout.setConstraints(entry.getKey(), getConstraints(converted));
			}
		}
		
		// Anchor positions are written after the constraints; an auto-sized anchor also gets
		// position 0 so no value from the preview stays behind it.
		for (Entry<IAnchor, Integer> entry : savedPositions.entrySet())
		{
			setAnchorPosition(entry.getKey(), entry.getValue());
			
			if (entry.getKey().isAutoSize())
			{
				entry.getKey().setPosition(0);
			}
		}
		
		if (sizeExpanded)
		{
			sizeExpanded = false;
			
			container.setPreferredSize((IDimension)((UIComponent)container).getObject("preferredLayoutSize"));
			container.setMinimumSize((IDimension)((UIComponent)container).getObject("minimumLayoutSize"));

			getInnerScrollContainer(container).setPreferredSize((IDimension)((UIComponent)container).getObject("preferredLayoutSize"));
			
			((UIComponent)container).putObject("additionalLayoutSize", null);
			
			((UIComponent)container).putObject("preferredLayoutSize", null);
			((UIComponent)container).putObject("minimumLayoutSize", null);
		}
		
		// The backup was created relative to the dragged anchor, so getRelatedAnchor reaches that
		// anchor, which gets its old position and auto-size flag back.
		if (anchorBackup != null)
		{
			anchorBackup.getRelatedAnchor().setPosition(anchorBackup.getPosition());
			anchorBackup.getRelatedAnchor().setAutoSize(anchorBackup.isAutoSize());
			
			anchorBackup = null;
		}
		
		refreshContainer(container);
		
		dragging = false;
	}

	/**
	 * Result of the last placement; -1 when the target cell was occupied.
	 */
	@Override
	public int getComponentIndex()
	{
		return componentIndex;
	}

	/**
	 * Constraints produced by the last placement, or null when the drop was refused.
	 */
	@Override
	public Object getConstraints()
	{
		return newConstraints;
	}

	/**
	 * Always null; placement feedback is given through the guide rectangles of getAnchors.
	 */
	@Override
	public IRectangle getDropArea()
	{
		return null;
	}
	
	@Override
	public String getConstraintsText()
	{
	  return null;
	}
	
	/**
	 * Guide rectangles from the last placement or anchor drag, each entry holding one rectangle
	 * for a snap guide or two for an edge and the anchor it hangs from.
	 */
	@Override
	public IRectangle[][] getAnchors()
	{
		return anchorRectangles;
	}

	@Override
	public int[] getAllowedDragger(IContainer container, IComponent component, Object constraints, int gridType)
	{
		return null;
	}

	/**
	 * Puts component edges back to their defaults. gridType encodes the edges like alignment:
	 * gridType % 3 - 1 is -1 for the left and 1 for the right edge, gridType / 3 - 1 the same for
	 * top and bottom, so gridType 5 gives dx 1 and dy 0, the right edge only. An edge becomes
	 * auto-sized when both anchors on its axis are auto-sized or when it hangs from the opposite
	 * border; otherwise it takes the default gap, negated for right and bottom.
	 */
	@Override
	public void resetSize(IContainer container, IComponent component, int gridType)
	{
		// The layout is read from the container itself, so this works without an earlier
		// initialize.
		formLayout = (UIFormLayout) container.getLayout();
		IConstraints baseConstraints = formLayout.getConstraints(component);
		
		int dx = gridType % 3 - 1;
		int dy = gridType / 3 - 1;
		
		boolean isFullSizedH = baseConstraints.getLeftAnchor().isAutoSize() && baseConstraints.getRightAnchor().isAutoSize();
		boolean isFullSizedV = baseConstraints.getTopAnchor().isAutoSize() && baseConstraints.getBottomAnchor().isAutoSize();
		
		if (dx < 0)
		{
			if (isFullSizedH || baseConstraints.getLeftAnchor().getBorderAnchor().equals(formLayout.getRightAnchor()))
			{
				baseConstraints.getLeftAnchor().setAutoSize(true);
			}
			else
			{
				baseConstraints.getLeftAnchor().setPosition(getAnchorGap(formLayout, baseConstraints.getLeftAnchor()));
			}
		}
		else
		if (dx > 0)
		{
			if (isFullSizedH || baseConstraints.getRightAnchor().getBorderAnchor().equals(formLayout.getLeftAnchor()))
			{
				baseConstraints.getRightAnchor().setAutoSize(true);
			}
			else
			{
				baseConstraints.getRightAnchor().setPosition(-getAnchorGap(formLayout, baseConstraints.getRightAnchor()));
			}
		}
		
		if (dy < 0)
		{
			if (isFullSizedV || baseConstraints.getTopAnchor().getBorderAnchor().equals(formLayout.getBottomAnchor()))
			{
				baseConstraints.getTopAnchor().setAutoSize(true);
			}
			else
			{
				baseConstraints.getTopAnchor().setPosition(getAnchorGap(formLayout, baseConstraints.getTopAnchor()));
			}
		}
		else
		if (dy > 0)
		{
			if (isFullSizedV || baseConstraints.getBottomAnchor().getBorderAnchor().equals(formLayout.getTopAnchor()))
			{
				baseConstraints.getBottomAnchor().setAutoSize(true);
			}
			else
			{
				baseConstraints.getBottomAnchor().setPosition(-getAnchorGap(formLayout, baseConstraints.getBottomAnchor()));
			}
		}
	}
	
	/**
	 * Returns, for the left, right, top and bottom edge in that order, a pair of full-length
	 * lines: one at the edge and one at the anchor it hangs from, both shifted into the visible
	 * area by the scroll position. Right and bottom positions are reduced by 1 so the line falls
	 * on the last covered pixel; dragAnchor adds the 1 back. Null when the component has no
	 * constraints in this layout.
	 */
	@Override
	public IRectangle[][] getAnchorDragger(IContainer container, IComponent component, Object constraints, int anchorType)
	{
		IFormLayout.IConstraints baseConstraints = (IConstraints)container.getLayout().getConstraints(component);
		
		if (baseConstraints == null)
		{
			return null;
		}
		
		IRectangle containerBounds = container.getBounds();
		IPoint scrollPosition = getScrollPosition(container);
		
		containerWidth = containerBounds.getWidth();
		containerHeight = containerBounds.getHeight();		
		
		insets = getInsets(container);
		
		// Subtracting the scroll position maps content coordinates back to the visible area.
		int scrollX = -scrollPosition.getX();
		int scrollY = -scrollPosition.getY();
		
		int anchorPositions[] = new int[] {getAbsolutePosition(baseConstraints.getLeftAnchor()) + scrollX, getAbsolutePosition(baseConstraints.getRightAnchor()) - 1 + scrollX, 
									getAbsolutePosition(baseConstraints.getTopAnchor()) + scrollY, getAbsolutePosition(baseConstraints.getBottomAnchor()) - 1 + scrollY,
									getRelatedAnchorAbsolutePosition(baseConstraints.getLeftAnchor()) + scrollX, getRelatedAnchorAbsolutePosition(baseConstraints.getRightAnchor()) - 1 + scrollX,
									getRelatedAnchorAbsolutePosition(baseConstraints.getTopAnchor()) + scrollY, getRelatedAnchorAbsolutePosition(baseConstraints.getBottomAnchor()) - 1 + scrollY};
		
		return new IRectangle[][] {{new UIRectangle(anchorPositions[0], 0, 0, containerHeight),
									new UIRectangle(anchorPositions[4], 0, 0, containerHeight)},
									{new UIRectangle(anchorPositions[1], 0, 0, containerHeight), 
									new UIRectangle(anchorPositions[5], 0, 0, containerHeight)},
									{new UIRectangle(0, anchorPositions[2], containerWidth, 0), 
									new UIRectangle(0, anchorPositions[6], containerWidth, 0)},
									{new UIRectangle(0, anchorPositions[3], containerWidth, 0), 
									new UIRectangle(0, anchorPositions[7], containerWidth, 0)}};
	}
	
	/**
	 * Tells for the left, right, top and bottom edge whether it already holds what resetSize would
	 * give it: false on an axis whose two anchors are both auto-sized, the auto-size flag for an
	 * anchor that hangs from the opposite border, and otherwise whether its position equals the
	 * default gap, negated for right and bottom. Null when the component has no constraints.
	 */
	@Override
	public boolean[] isAnchorDraggerDefault(IContainer container, IComponent component)
	{
		IFormLayout layout = (IFormLayout)container.getLayout();
		IConstraints constraints = layout.getConstraints(component);
		
		if (constraints == null)
		{
			return null;
		}
		
		boolean isDefaultLeft;
		boolean isDefaultRight;
		boolean isDefaultTop;
		boolean isDefaultBottom;
		
		if (constraints.getRightAnchor().isAutoSize() && constraints.getLeftAnchor().isAutoSize())
		{
			isDefaultLeft = false;
		}
		else
		if (constraints.getLeftAnchor().getBorderAnchor().equals(layout.getRightAnchor()))
		{
			isDefaultLeft = constraints.getLeftAnchor().isAutoSize();
		}
		else
		{
			isDefaultLeft = constraints.getLeftAnchor().getPosition() == getAnchorGap(layout, constraints.getLeftAnchor());
		}
		
		if (constraints.getRightAnchor().isAutoSize() && constraints.getLeftAnchor().isAutoSize())
		{
			isDefaultRight = false;
		}
		else
		if (constraints.getRightAnchor().getBorderAnchor().equals(layout.getLeftAnchor()))
		{
			isDefaultRight = constraints.getRightAnchor().isAutoSize();
		}
		else
		{
			isDefaultRight = constraints.getRightAnchor().getPosition() == -getAnchorGap(layout, constraints.getRightAnchor());
		}
		
		if (constraints.getBottomAnchor().isAutoSize() && constraints.getTopAnchor().isAutoSize())
		{
			isDefaultTop = false;
		}
		else
		if (constraints.getTopAnchor().getBorderAnchor().equals(layout.getBottomAnchor()))
		{
			isDefaultTop = constraints.getTopAnchor().isAutoSize();
		}
		else
		{
			isDefaultTop = constraints.getTopAnchor().getPosition() == getAnchorGap(layout, constraints.getTopAnchor()); 
		}

		if (constraints.getBottomAnchor().isAutoSize() && constraints.getTopAnchor().isAutoSize())
		{
			isDefaultBottom = false;
		}
		else
		if (constraints.getBottomAnchor().getBorderAnchor().equals(layout.getTopAnchor()))
		{
			isDefaultBottom = constraints.getBottomAnchor().isAutoSize();
		}
		else
		{
			isDefaultBottom = constraints.getBottomAnchor().getPosition() == -getAnchorGap(layout, constraints.getBottomAnchor()); 
		}
			
		return new boolean[] {isDefaultLeft, isDefaultRight, isDefaultTop, isDefaultBottom};
	}
	
	/**
	 * Moves one edge while its anchor is dragged; anchorType 0 to 3 is left, right, top, bottom.
	 * The first event of a drag (dragMode true while dragging is false) freezes the container's
	 * preferred size at its current value, gathers snap lines and backs up the anchor; every event
	 * sets the anchor to the snapped mouse position; the event ending the drag drops the backup
	 * and writes the sizes back. An axis whose two anchors are both auto-sized is not moved.
	 */
	@Override
	public void dragAnchor(IContainer container, IComponent component, int anchorType, int offsetX, int offsetY, boolean dragMode)
	{
		UIFormLayout layout = (UIFormLayout)container.getLayout();
		IConstraints baseConstraints = layout.getConstraints(component);
		
		if (baseConstraints != null)
		{
			if (dragMode && !dragging)
			{
				// The preferred size is frozen at its current value, not enlarged, so the
				// container does not follow the dragged edge while the drag lasts.
				sizeExpanded = true;
				
				IDimension preferredSize = container.getPreferredSize();
				IDimension minimumSize = container.getMinimumSize();
				
				UIDimension checkSize = new UIDimension(preferredSize.getWidth(), preferredSize.getHeight());
				
				if (!container.isPreferredSizeSet())
				{
					preferredSize = null;
				}
				
				if (!container.isMinimumSizeSet())
				{
					minimumSize = null;
				}
				
				((UIComponent)container).putObject("preferredLayoutSize", preferredSize);
				((UIComponent)container).putObject("minimumLayoutSize", minimumSize);
				
				container.setPreferredSize(checkSize);
				container.setMinimumSize(new UIDimension(0, 0));
				
				getInnerScrollContainer(container).setPreferredSize(checkSize);
				
				collectSnapLines(container);
			}
			
			IRectangle containerBounds = container.getBounds();
			IPoint scrollPosition = getScrollPosition(container);
			
			containerWidth = containerBounds.getWidth();
			containerHeight = containerBounds.getHeight();
			
			insets = getInsets(container);
			
			// Mouse offsets become content coordinates, like the absolute anchor positions they
			// are compared with.
			offsetX += scrollPosition.getX();
			offsetY += scrollPosition.getY();
			
			boolean horizontalFullSized = baseConstraints.getLeftAnchor().isAutoSize() && baseConstraints.getRightAnchor().isAutoSize();
			boolean verticalFullSized = baseConstraints.getTopAnchor().isAutoSize() && baseConstraints.getBottomAnchor().isAutoSize();
			
			ArrayUtil paintUtil = new ArrayUtil();

			if (anchorType == 0 && !horizontalFullSized)
			{
				IAnchor anchor = baseConstraints.getLeftAnchor();
				
				if (dragMode && !dragging)
				{
					anchorBackup = layout.createAnchor(anchor, anchor.getPosition());
					anchorBackup.setAutoSize(anchor.isAutoSize());
				}
				
				// The new relative position is the old one plus the distance the edge travels.
				// Example: position 10 at absolute 110 and a mouse at 150 that snaps nowhere give
				// 10 + 150 - 110 = 50. With length 0 findSnapPositionAlong snaps the mouse point
				// to a nearby left or right edge and adds its guide.
				int position = anchor.getPosition() + findSnapPositionAlong(snapLeftEdges, snapRightEdges, offsetX, 0, paintUtil) - getAbsolutePosition(anchor);
				
				// An anchor hanging from the left border can not go below 0 and any other can not
				// go above 0, so the sign of its offset never flips.
				if (anchor.getBorderAnchor() == layout.getLeftAnchor())
				{
					position = Math.max(0, position);
				}
				else
				{
					position = Math.min(0, position);
				}

				anchor.setPosition(position);
				// Whatever it was before, the dragged anchor now has a fixed position.
				anchor.setAutoSize(false);
			}
			else
			if (anchorType == 1 && !horizontalFullSized)
			{
				IAnchor anchor = baseConstraints.getRightAnchor();
				
				if (dragMode && !dragging)
				{
					anchorBackup = layout.createAnchor(anchor, anchor.getPosition());
					anchorBackup.setAutoSize(anchor.isAutoSize());
				}
				
				// The added 1 undoes the minus 1 with which right edges are shown on their last
				// pixel.
				int position = anchor.getPosition() + findSnapPositionAlong(snapLeftEdges, snapRightEdges, offsetX, 0, paintUtil) - getAbsolutePosition(anchor) + 1;
				
				if (anchor.getBorderAnchor() == layout.getLeftAnchor())
				{
					position = Math.max(0, position);
				}
				else
				{
					position = Math.min(0, position);
				}

				anchor.setPosition(position);
				anchor.setAutoSize(false);
			}
			else 
			if (anchorType == 2 && !verticalFullSized)
			{
				IAnchor anchor = baseConstraints.getTopAnchor();
				
				if (dragMode && !dragging)
				{
					anchorBackup = layout.createAnchor(anchor, anchor.getPosition());
					anchorBackup.setAutoSize(anchor.isAutoSize());
				}
				
				int position = anchor.getPosition() + findSnapPositionAlong(snapTopEdges, snapBottomEdges, offsetY, 0, paintUtil) - getAbsolutePosition(anchor);

				if (anchor.getBorderAnchor() == layout.getTopAnchor())
				{
					position = Math.max(0, position);
				}
				else
				{
					position = Math.min(0, position);
				}
				
				anchor.setPosition(position);
				anchor.setAutoSize(false);
			}
			else 
			if (anchorType == 3 && !verticalFullSized) 
			{
				IAnchor anchor = baseConstraints.getBottomAnchor();
				
				if (dragMode && !dragging)
				{
					anchorBackup = layout.createAnchor(anchor, anchor.getPosition());
					anchorBackup.setAutoSize(anchor.isAutoSize());
				}
				
				// Bottom edges get the same plus 1 as right edges.
				int position = anchor.getPosition() + findSnapPositionAlong(snapTopEdges, snapBottomEdges, offsetY, 0, paintUtil) - getAbsolutePosition(anchor) + 1;
				
				if (anchor.getBorderAnchor() == layout.getTopAnchor())
				{
					position = Math.max(0, position);
				}
				else
				{
					position = Math.min(0, position);
				}

				anchor.setPosition(position);
				anchor.setAutoSize(false);
			}
			
			// The array is reused when the number of guide entries is unchanged, and filled from
			// paintUtil in order.
			if (anchorRectangles == null || anchorRectangles.length != paintUtil.size())
			{
				anchorRectangles = new IRectangle[paintUtil.size()][];
			}
			
			paintUtil.toArray(anchorRectangles);
		}
		
		// The drag ended: the backup is dropped so a later restore keeps the dragged position, and
		// the frozen sizes are written back.
		if (!dragMode && dragging)
		{
			anchorBackup = null;
			
			if (sizeExpanded)
			{
				sizeExpanded = false;
				
				container.setPreferredSize((IDimension)((UIComponent)container).getObject("preferredLayoutSize"));
				container.setMinimumSize((IDimension)((UIComponent)container).getObject("minimumLayoutSize"));
	
				getInnerScrollContainer(container).setPreferredSize((IDimension)((UIComponent)container).getObject("preferredLayoutSize"));
				
				((UIComponent)container).putObject("preferredLayoutSize", null);
				((UIComponent)container).putObject("minimumLayoutSize", null);
			}
		}
		dragging = dragMode;
	}

	/**
	 * Resets one edge through resetSize by mapping anchorType 0 to 3 (left, right, top, bottom) to
	 * grid values 3, 5, 1 and 7, the middle-left, middle-right, top-middle and bottom-middle cells
	 * of the 3 by 3 encoding.
	 */
	@Override
	public void resetAnchor(IContainer container, IComponent component, int anchorType)
	{
		switch (anchorType)
		{
	        case 0 :
	        	resetSize(container, component, 1 * 3 + 0);
	        	break;
	        case 1 :
	        	resetSize(container, component, 1 * 3 + 2);
	        	break;
	        case 2 :
	        	resetSize(container, component, 0 * 3 + 1);
	        	break;
	        case 3 :
	        	resetSize(container, component, 2 * 3 + 1);
	        	break;
	        default :
	        	break;
		}
	}
	
	@Override
	public void setCalculatedComponentBounds(IRectangle absoluteComponentBounds)
	{
	}

	/**
	 * Panel inside a UIScrollPanel, read from its Swing resource, or the container itself for any
	 * other container; size changes are applied to it so the scrolled content grows and shrinks
	 * with the preview.
	 */
	public IContainer getInnerScrollContainer(IContainer container)
	{
		if (container instanceof UIScrollPanel)
		{
			return ((SwingScrollPanel)((UIScrollPanel)container).getUIResource()).getInnerPanel();
		}
		return container;
	}
	
	/**
	 * Current scroll offset of a UIScrollPanel, read from its Swing resource, or the shared zero
	 * point for any other container.
	 */
	public IPoint getScrollPosition(IContainer container)
	{
		if (container instanceof UIScrollPanel)
		{
			return ((SwingScrollPanel)((UIScrollPanel)container).getUIResource()).getScrollPosition();
		}
		return ZERO_POSITION;
	}

	/**
	 * Buttons and popup menu buttons count as buttons; a single-row button gets vertically
	 * centered constraints when a non-button shares its row.
	 */
	public boolean isButton(IComponent c)
	{
		return c instanceof IButton || c instanceof IPopupMenuButton;
	}
	
	/**
	 * Insets of a UIContainer, or null for any other container, in which case getAbsolutePosition
	 * adds nothing.
	 */
	public static IInsets getInsets(IContainer container)
	{
		if (container instanceof UIContainer)
		{
			return ((UIContainer)container).getInsets();
		}
		return null;
	}
	
	/**
	 * Encodes an anchor's state as one value, null for auto size and otherwise its position;
	 * setAnchorPosition is the inverse, so maps of these values can store and restore both the
	 * flag and the position.
	 */
	public static Integer getAnchorPosition(IFormLayout.IAnchor anchor)
	{
		return anchor.isAutoSize() ? null : Integer.valueOf(anchor.getPosition());
	}
	
	/**
	 * Null makes the anchor auto-sized and leaves its stored position untouched; a number switches
	 * auto size off and sets the position.
	 */
	public static void setAnchorPosition(IFormLayout.IAnchor anchor, Integer anchorPosition)
	{
		anchor.setAutoSize(anchorPosition == null);
		
		if (anchorPosition != null)
		{
			anchor.setPosition(anchorPosition);
		}
	}
	
	/**
	 * Layout's absolute anchor position plus the left inset for horizontal anchors or the top
	 * inset for vertical ones. Example: 40 with a left inset of 3 gives 43.
	 */
	public int getAbsolutePosition(IFormLayout.IAnchor anchor)
	{
		int position = anchor.getAbsolutePosition();
		
		if (insets != null)
		{
			// orientation 0 is horizontal
			if (anchor.getOrientation() == IAnchor.HORIZONTAL)
			{
				position += insets.getLeft();
			}
			else
			{
				position += insets.getTop();
			}
		}
		
		return position;
	}
	
	/**
	 * Absolute position of the anchor this one hangs from, or of the anchor itself when it has no
	 * related anchor.
	 */
	public int getRelatedAnchorAbsolutePosition(IFormLayout.IAnchor anchor)
	{	
		IFormLayout.IAnchor relatedAnchor = anchor.getRelatedAnchor(); 
		
		if (relatedAnchor == null)
		{
			return getAbsolutePosition(anchor);
		}
		
		return getAbsolutePosition(relatedAnchor);
	}
	
	/**
	 * True when test lies strictly within SNAP_TOLERANCE of baseLine but not on it; for baseLine
	 * 100 that is 91 to 109 except 100.
	 */
	private boolean isWithinSnapRange(int test, int baseLine)
	{
		return !(test == baseLine) && (test > baseLine - SNAP_TOLERANCE) && (test < baseLine + SNAP_TOLERANCE);
	}
	
	/**
	 * Removes guides near an edge a position was just clamped to. Vertical guides are matched by
	 * their x and horizontal ones by their y; a guide is removed when its coordinate is near
	 * startEdge or its coordinate plus 1 is near endEdge, matching end guides drawn one pixel
	 * inside. The list is walked backwards so a removal does not shift entries still to be
	 * visited.
	 */
	private void removeSnapRectangles(List<IRectangle[]> targetRects, int startEdge, int endEdge, boolean vertical)
	{
		for (int i = targetRects.size() - 1; i >= 0; i--)
		{
			IRectangle r[] = targetRects.get(i);
			
			if (vertical)
			{
				if (isWithinSnapRange(r[0].getX(), startEdge) || isWithinSnapRange(r[0].getX() +1, endEdge))
				{
					targetRects.remove(i);
				}
			}
			else
			{
				if (isWithinSnapRange(r[0].getY(), startEdge) || isWithinSnapRange(r[0].getY() +1, endEdge))
				{
					targetRects.remove(i);
				}
			}
		}
	}
	
	/**
	 * Returns the snap edge for defaultPos from a sorted array, or -1. The edge just before the
	 * insertion point wins when defaultPos is less than SNAP_TOLERANCE past it, else the edge at
	 * the insertion point when defaultPos is less than SNAP_TOLERANCE before it. Example with
	 * edges {40, 100}: 46 gives 40, 95 gives 100, 70 gives -1. Collected edges are all greater
	 * than 0, so -1 can not be mistaken for an edge; a null array also gives -1.
	 */
	private int findSnapPosition(int[] snapEdges, int defaultPos)
	{
		if (snapEdges != null)
		{
			int i = Arrays.binarySearch(snapEdges, defaultPos);
			
			if (i < 0)
			{
				// binarySearch encodes a missing value as -(insertion point) - 1, and this turns
				// it back into the insertion point.
				i = -i - 1;
			}
			
			if (i > 0 && defaultPos < snapEdges[i - 1] + SNAP_TOLERANCE)
			{
				return snapEdges[i - 1]; 
			}
			else
			if (i < snapEdges.length && defaultPos > snapEdges[i] - SNAP_TOLERANCE)
			{
				return snapEdges[i]; 
			}
		}
		return -1;
	}
	
	/**
	 * Snaps a span of length defaultLen starting at defaultPos, its start to the first array and
	 * its end to the second, adding a guide for each snapped side to targetRects. When both sides
	 * snap the start halfway between the two snapped starts is returned, when one snaps that
	 * start, otherwise defaultPos. A null array disables its side. Example: start 45 and length 50
	 * with left edge 40 and right edge 100 give starts 40 and 50, so 45 is returned.
	 */
	private int findSnapPositionAlong(int[] snapLeftEdges, int[] snapRightEdges, int defaultPos, int defaultLen, List<IRectangle[]> targetRects)
	{
		int snapLeftPos = findSnapPosition(snapLeftEdges, defaultPos);
		// The snapped end is turned back into a start by subtracting the length; with no end snap
		// this is -1 - defaultLen, which stays negative.
		int snapRightPos = findSnapPosition(snapRightEdges, defaultPos + defaultLen) - defaultLen;
		
		if (snapLeftPos >= 0 && snapRightPos >= 0)
		{
			// The left or right edge arrays of this instance give vertical guides over the root
			// height starting at rootOffsetY, any other arrays horizontal guides over the root
			// width; an end guide sits at snapped start + length - 1, the span's last pixel.
			if ((snapLeftEdges == this.snapLeftEdges) || (snapRightEdges == this.snapRightEdges))
			{
				targetRects.add(new IRectangle[] {new UIRectangle(snapLeftPos, rootOffsetY, 0, rootHeight)});
				targetRects.add(new IRectangle[] {new UIRectangle(snapRightPos + defaultLen - 1, rootOffsetY, 0, rootHeight)});
			}
			else
			{
				targetRects.add(new IRectangle[] {new UIRectangle(rootOffsetX, snapLeftPos, rootWidth, 0)});
				targetRects.add(new IRectangle[] {new UIRectangle(rootOffsetX, snapRightPos + defaultLen - 1, rootWidth, 0)});
			}
			
			return (snapLeftPos + snapRightPos) / 2;
		}
		
		if (snapLeftPos >= 0)
		{
			if (snapLeftEdges == this.snapLeftEdges)
			{
				targetRects.add(new IRectangle[] {new UIRectangle(snapLeftPos, rootOffsetY, 0, rootHeight)});
			}
			else
			{
				targetRects.add(new IRectangle[] {new UIRectangle(rootOffsetX, snapLeftPos, rootWidth, 0)});
			}
			
			return snapLeftPos;
		}
		
		if (snapRightPos >= 0)
		{
			if (snapRightEdges == this.snapRightEdges)
			{
				targetRects.add(new IRectangle[] {new UIRectangle(snapRightPos + defaultLen - 1, rootOffsetY, 0, rootHeight)});
			}
			else
			{
				targetRects.add(new IRectangle[] {new UIRectangle(rootOffsetX, snapRightPos + defaultLen - 1, rootWidth, 0)});
			}
			
			return snapRightPos;
		}
		
		if ((snapRightPos >= 0) && ((snapLeftPos < 0) || (Math.abs(snapLeftPos - defaultPos) > Math.abs(snapRightPos - defaultPos))))
		{
			if (snapRightEdges == this.snapRightEdges)
			{
				targetRects.add(new IRectangle[] {new UIRectangle(snapRightPos + defaultLen - 1, rootOffsetY, 0, rootHeight)});
			}
			else
			{
				targetRects.add(new IRectangle[] {new UIRectangle(rootOffsetX, snapRightPos + defaultLen - 1, rootWidth, 0)});
			}
			
			return snapRightPos;
		}
		
		if ((snapLeftPos >= 0) && ((snapRightPos < 0) || (Math.abs(snapRightPos - defaultPos) >= Math.abs(snapLeftPos - defaultPos))))
		{
			if (snapLeftEdges == this.snapLeftEdges)
			{
				targetRects.add(new IRectangle[] {new UIRectangle(snapLeftPos, rootOffsetY, 0, rootHeight)});
				
				if (snapLeftPos == snapRightPos)
				{
					targetRects.add(new IRectangle[] {new UIRectangle(snapRightPos + defaultLen - 1, rootOffsetY, 0, rootHeight)});
				}
			}
			else
			{
				targetRects.add(new IRectangle[] {new UIRectangle(rootOffsetX, snapLeftPos, rootWidth, 0)});
				
				if (snapLeftPos == snapRightPos)
				{
					targetRects.add(new IRectangle[] {new UIRectangle(rootOffsetX, snapRightPos + defaultLen - 1, rootWidth, 0)});
				}
			}
			
			return snapLeftPos;
		}
	
		return defaultPos;
	}
	
	/**
	 * Empties the snap edges, so nothing snaps until collectSnapLines runs again.
	 */
	@Override
	public void clearSnapAnchors()
	{
		snapLeftEdges = new int[0];
		snapRightEdges = new int[0];
		
		snapTopEdges = new int[0];
		snapBottomEdges = new int[0];
	}
	
	/**
	 * Gathers snap edges from everything shown with the container. It climbs from the container to
	 * the topmost parent, stopping at a work screen, summing locations into the container's offset
	 * there; that offset negated and the parent's size give the extent of guide lines. Edges are
	 * then collected from the parent's whole tree and sorted for binary search.
	 */
	private void collectSnapLines(IContainer container)
	{
		clearSnapAnchors();
		
		int offsetX = 0;
		int offsetY = 0;
		
		IContainer topParent = container;

		while (topParent.getParent() != null && !(topParent instanceof IWorkScreen))
		{
			IPoint position = topParent.getLocation();
			
			offsetX += position.getX();
			offsetY += position.getY();
			
			topParent = topParent.getParent();
		}
		
		IDimension topSize = topParent.getSize();
		
		rootOffsetX = -offsetX;
		rootOffsetY = -offsetY;
		
		rootWidth = topSize.getWidth();
		rootHeight = topSize.getHeight();
		
		// The container's own width and height limit the edges: only those strictly inside its
		// extent are kept.
		collectComponentSnapLines(topParent, container, offsetX, offsetY, containerWidth, containerHeight);
		
		Arrays.sort(snapLeftEdges);
		Arrays.sort(snapRightEdges);
		
		Arrays.sort(snapTopEdges);
		Arrays.sort(snapBottomEdges);
	}
	
	/**
	 * Walks topParent's children recursively. offsetX and offsetY are the edited container's
	 * position in topParent's coordinates, so subtracting them turns a bound into a coordinate of
	 * the edited container; descending into a child subtracts the child's location to keep that
	 * meaning.
	 */
	private void collectComponentSnapLines(IContainer topParent, IContainer currentContainer, int offsetX, int offsetY, int minWidth, int minHeight)
	{
		int count = topParent.getComponentCount();

		for (int i = 0; i < count; i++)
		{
			IComponent c = topParent.getComponent(i);
			
			if (c instanceof IContainer)
			{
				// The edited container is skipped, so its own children give no edges to snap to,
				// and hidden containers are skipped with all their content.
				if (c != currentContainer && c.isVisible())
				{
					IPoint newLoc = c.getLocation();
					
					collectComponentSnapLines((IContainer)c, currentContainer, offsetX + -newLoc.getX(), offsetY + -newLoc.getY(), minWidth, minHeight);
				}
			}
			else 
			{
				IRectangle bounds = c.getBounds();
				
				// Example: with offsetX 200 and a width of 400, a component at x 250 adds left
				// edge 50, while one at x 200 or 600 adds nothing because both bounds are strict.
				if (bounds.getX() > offsetX && bounds.getX() < offsetX + minWidth)
				{
					snapLeftEdges = ArrayUtil.add(snapLeftEdges, bounds.getX() - offsetX);
				}
				
				if (bounds.getX() + bounds.getWidth() > offsetX && bounds.getX() + bounds.getWidth() < offsetX + minWidth)
				{
					snapRightEdges = ArrayUtil.add(snapRightEdges, bounds.getX() + bounds.getWidth() - offsetX);
				}

				if (bounds.getY() > offsetY && bounds.getY() < offsetY + minHeight)
				{
					snapTopEdges = ArrayUtil.add(snapTopEdges, bounds.getY() - offsetY);
				}

				if (bounds.getY() + bounds.getHeight() > offsetY && bounds.getY() + bounds.getHeight() < offsetY + minHeight)
				{
					snapBottomEdges = ArrayUtil.add(snapBottomEdges, bounds.getY() + bounds.getHeight() - offsetY);
				}
				
				// In an AdvancedFormLayout a visible label of the component adds its left and top
				// edge as well.
				if (topParent.getLayout() instanceof AdvancedFormLayout)
				{
					UILabel label = ((AdvancedFormLayout)topParent.getLayout()).getLabel(c);
					
					if (label != null && label.isVisible())
					{
						IRectangle labelBounds = label.getBounds();
						
						if (labelBounds.getX() > offsetX && labelBounds.getX() < offsetX + minWidth)
						{
							snapLeftEdges = ArrayUtil.add(snapLeftEdges, labelBounds.getX() - offsetX);
						}
	
						if (labelBounds.getY() > offsetY && labelBounds.getY() < offsetY + minHeight)
						{
							snapTopEdges = ArrayUtil.add(snapTopEdges, labelBounds.getY() - offsetY);
						}
					}
				}
			}
		}
	}

	/**
	 * Default distance of an anchor from the one it hangs from, as a positive number. For a margin
	 * anchor it is the smaller of the REFERENCE margin and this layout's margin, right and bottom
	 * positions negated first; any other anchor gets the horizontal or vertical gap. Example: a
	 * default left margin of 10 and this layout's 4 give 4. Callers negate the result for right
	 * and bottom anchors.
	 */
	private int getAnchorGap(IFormLayout layout, IFormLayout.IAnchor anchor)
	{
		if (anchor == layout.getLeftMarginAnchor())
		{
			return Math.min(REFERENCE.getLeftMarginAnchor().getPosition(), layout.getLeftMarginAnchor().getPosition());
		}
		
		if (anchor == layout.getRightMarginAnchor())
		{
			return Math.min(-REFERENCE.getRightMarginAnchor().getPosition(), -layout.getRightMarginAnchor().getPosition());
		}
		
		if (anchor == layout.getTopMarginAnchor())
		{
			return Math.min(REFERENCE.getTopMarginAnchor().getPosition(), layout.getTopMarginAnchor().getPosition());
		}
		
		if (anchor == layout.getBottomMarginAnchor())
		{
			return Math.min(-REFERENCE.getBottomMarginAnchor().getPosition(), -layout.getBottomMarginAnchor().getPosition());
		}
		
		// orientation 0 is horizontal
		if (anchor.getOrientation() == IAnchor.HORIZONTAL)
		{
			return layout.getHorizontalGap();
		}

		return layout.getVerticalGap();
	}
	
	/**
	 * Resets every analysed anchor to the position recorded by computeAnchors, then moves or
	 * resizes the component and copies the collected guides into anchorRectangles. The reset makes
	 * each mouse event start from the same layout instead of piling up the changes of earlier
	 * events.
	 */
	private void placeComponent(IContainer container, IComponent component, int containerX, int containerY, int startX, int startY, int offsetX, int offsetY,
								boolean dragging)
	{
		// ArrayUtil serves as the list of guide entries that the placement methods fill.
		ArrayUtil paintUtil = new ArrayUtil();

		for (Entry<IAnchor, Integer> entry : anchorPositions.entrySet())
		{
			setAnchorPosition(entry.getKey(), entry.getValue());
		}
		
		if (alignment == UIDesignPanel.MOVE)
		{
			placeComponentFreeForm(container, component, containerX, containerY, startX, startY, offsetX, offsetY, dragging, paintUtil);
		}
		else
		{
			placeComponentAligned(container, component, containerX, containerY, startX, startY, offsetX, offsetY, dragging, paintUtil);
		}

		if (anchorRectangles == null || anchorRectangles.length != paintUtil.size())
		{
			anchorRectangles = new IRectangle[paintUtil.size()][];
		}
		
		paintUtil.toArray(anchorRectangles);
	}
	
	/**
	 * Maps a point to a cell or to the gap between two cells. columnIndex counts the leftAnchors
	 * entries at or before x, capped at size - 2: an even count 2k + 2 means x is inside column k
	 * (start and end k), an odd count 2k + 1 means x lies in the gap before column k (start k, end
	 * k + 1), a two-cell span that callers treat as a place to insert; 0 gives the same as 1 since
	 * (0 - 1) / 2 truncates to 0. The right-hand count works alike with negative indexes, a gap
	 * giving end = start - 1.
	 */
	private ConvertedConstraints getConstraintsAt(int positionX, int positionY, int dropAlignmentX, int dropAlignmentY)
	{
		ConvertedConstraints constraints = new ConvertedConstraints();
		
		int columnIndex = 0;
		int columnRemIndex = 0;
		int rowIndex = 0;
		int rowRemIndex = 0;
		
		while (columnIndex < leftAnchors.size() - 2 && positionX >= getAbsolutePosition(leftAnchors.get(columnIndex)))
		{
			columnIndex++;
		}
		
		while (columnRemIndex < rightAnchors.size() - 2 && positionX < getAbsolutePosition(rightAnchors.get(columnRemIndex)))
		{
			columnRemIndex++;
		}
		
		while (rowIndex < topAnchors.size() - 2 && positionY >= getAbsolutePosition(topAnchors.get(rowIndex)))
		{
			rowIndex++;
		}
		
		while (rowRemIndex < bottomAnchors.size() - 2 && positionY < getAbsolutePosition(bottomAnchors.get(rowRemIndex)))
		{
			rowRemIndex++;
		}
		
		// The right-hand count is used when x lies among the right-side columns, or when x is past
		// dropAlignmentX tenths of the last left column. Example: last left column from 100 to 200
		// and dropAlignmentX 5 put the threshold at 150, so x 160 counts as a right-side column.
		if (columnRemIndex < rightAnchors.size() - 2 || positionX > getAbsolutePosition(leftAnchors.get(leftAnchors.size() - 3)) + (getAbsolutePosition(rightAnchors.get(rightAnchors.size() - 3)) - getAbsolutePosition(leftAnchors.get(leftAnchors.size() - 3)))*dropAlignmentX/10)
		{
			// Example: x inside column -1 passes the border and that column's right anchor, count
			// 2, so start and end are -(1) / 2 - 1 = -1; x between column -1 and the border gives
			// count 1, start -1 and end -2.
			constraints.startColumn = -(columnRemIndex - 1) / 2 - 1;
			
			if (columnRemIndex == 0 || columnRemIndex % 2 == 1)
			{
				constraints.endColumn = constraints.startColumn - 1;
			}
			else
			{
				constraints.endColumn = constraints.startColumn;
			}
		}
		else
		{
			// Example: x inside column 0 passes the border and column 0's left anchor, count 2, so
			// start and end are 0; x between column 0 and column 1 gives count 3, start 1 and end
			// 2.
			constraints.startColumn = (columnIndex - 1) / 2;
			
			if (columnIndex == 0 || columnIndex % 2 == 1)
			{
				constraints.endColumn = constraints.startColumn + 1;
			}
			else
			{
				constraints.endColumn = constraints.startColumn;
			}
		}
		
		// Rows follow the same rules with topAnchors, bottomAnchors and dropAlignmentY.
		if (rowRemIndex < bottomAnchors.size() - 2 || positionY > getAbsolutePosition(topAnchors.get(topAnchors.size() - 3)) + (getAbsolutePosition(bottomAnchors.get(bottomAnchors.size() - 3)) - getAbsolutePosition(topAnchors.get(topAnchors.size() - 3)))*dropAlignmentY/10)
		{
			constraints.startRow = -(rowRemIndex - 1) / 2 - 1;
			
			if (rowRemIndex == 0 || rowRemIndex % 2 == 1)
			{
				constraints.endRow = constraints.startRow - 1;
			}
			else
			{
				constraints.endRow = constraints.startRow;
			}
		}
		else
		{
			constraints.startRow = (rowIndex - 1) / 2;
			
			if (rowIndex == 0 || rowIndex % 2 == 1)
			{
				constraints.endRow = constraints.startRow + 1;
			}
			else
			{
				constraints.endRow = constraints.startRow;
			}
		}
		
		return constraints;
	}
	
	/**
	 * Places a component moved by its centre. The mouse point picks a cell or gap; for the
	 * outermost column or row of a side, that column or row is shaped around the snapped component
	 * when unused, or a new outer one is opened when the component lands beyond it. A gap inserts
	 * a column or row: all constraints are shifted, buttons realigned with fields in their row,
	 * and the drop is refused when the target cell is already occupied.
	 */
	private void placeComponentFreeForm(IContainer container, IComponent component, int containerX, int containerY, int startX, int startY, int offsetX, int offsetY,
			boolean dragging, List<IRectangle[]> paintUtil)
	{
		// Alignment 5 tenths makes the middle of the last left column the point where the
		// right-side count takes over.
		ConvertedConstraints constraints = getConstraintsAt(containerX, containerY, 5, 5);
		
		IDimension componentSize = UIDesigner.getPreferredSize(component);

		boolean columnSpan = constraints.startColumn != constraints.endColumn;
		
		if (constraints.startColumn < 0 )
		{
			// Only the outermost right-side column is handled here: with rightAnchors holding 2m +
			// 2 entries, -(size - 2) / 2 is -m. leftAnchor holds that column's right anchor (entry
			// size - 3) and rightAnchor its left anchor (entry size - 2).
			if (constraints.startColumn <= -(rightAnchors.size() - 2) / 2 && !columnSpan)
			{
				IAnchor leftAnchor = rightAnchors.get(rightAnchors.size() - 3);
				 
				IAnchor rightAnchor = rightAnchors.get(rightAnchors.size() - 2);
				
				// No chain uses this column yet: its left anchor auto-sizes and its right anchor
				// is placed so the component's right edge falls on the snapped position.
				if (!chainedAnchors.containsKey(leftAnchor))
				{
					rightAnchor.setAutoSize(true);
					
					int edgeGap = getAnchorGap(formLayout, leftAnchor);
					
					int aligned = containerX - componentSize.getWidth() / 2;
					
					// Snapped right edge, the snapped start plus the width, relative to the anchor
					// the column's right anchor hangs from, hence negative. Example: width 80 and
					// mouse x 500 with no snap give start 460 and right edge 540; with the related
					// anchor at 600 the position is -60.
					int newPos = findSnapPositionAlong(snapLeftEdges, snapRightEdges, aligned, componentSize.getWidth(), paintUtil) + componentSize.getWidth() - getRelatedAnchorAbsolutePosition(leftAnchor);
					
					// Near the border the column sticks to the default gap. With gap 10 the limit
					// is -20, so -60 stays while -15 becomes -10 and its guides are removed.
					if (newPos > -edgeGap - SNAP_TOLERANCE)
					{
						newPos = -edgeGap;
						
						removeSnapRectangles(paintUtil, getRelatedAnchorAbsolutePosition(leftAnchor) + newPos - componentSize.getWidth(), getRelatedAnchorAbsolutePosition(leftAnchor) + newPos, true);
					}
					
					leftAnchor.setPosition(newPos);
				}
				else
				{
					int aligned = containerX - componentSize.getWidth() / 2;
					
					// The column is in use, so the position is measured from its own right anchor.
					// Anywhere right of it, or less than SNAP_TOLERANCE left of it, the target
					// stays this column; further left the next anchors open a new outer column and
					// startColumn moves one step out.
					int newPos = findSnapPositionAlong(snapLeftEdges, snapRightEdges, aligned, componentSize.getWidth(), paintUtil) + componentSize.getWidth() - getAbsolutePosition(leftAnchor);
					
					if (newPos > -SNAP_TOLERANCE)
					{
						removeSnapRectangles(paintUtil, getAbsolutePosition(leftAnchor), getAbsolutePosition(leftAnchor) + componentSize.getWidth(), true);
					}
					else
					{
						leftAnchor = rightAnchors.get(rightAnchors.size() - 1);
						
						int edgeGap = getAnchorGap(formLayout, leftAnchor);
						
						// The used column's left anchor takes newPos plus the default gap and the
						// next right anchor minus that gap; with newPos -60 and gap 10 they become
						// -50 and -10.
						setAnchorPosition(rightAnchor, newPos + edgeGap);
						setAnchorPosition(leftAnchor, -edgeGap);
						
						constraints.startColumn--;
					}
				}
			}
		}
		else
		if (constraints.startColumn >= ((leftAnchors.size() - 2) / 2) - 1 && !columnSpan)
		{
			IAnchor leftAnchor = leftAnchors.get(leftAnchors.size() - 3);
			 
			IAnchor rightAnchor = leftAnchors.get(leftAnchors.size() - 2);
			
			if (!chainedAnchors.containsKey(leftAnchor))
			{
				rightAnchor.setAutoSize(true);
				
				int edgeGap = getAnchorGap(formLayout, leftAnchor);
				
				int aligned = containerX - componentSize.getWidth() / 2;
				
				// Snapped start of the centred component relative to the anchor the column's left
				// anchor hangs from. Example: width 80, mouse x 300 and the related anchor at 100
				// give start 260 and position 160; below gap plus SNAP_TOLERANCE it becomes the
				// gap.
				int newPos = findSnapPositionAlong(snapLeftEdges, snapRightEdges, aligned, componentSize.getWidth(), paintUtil) - getRelatedAnchorAbsolutePosition(leftAnchor);
				
				if (newPos < edgeGap + SNAP_TOLERANCE)
				{
					newPos = edgeGap;
					
					removeSnapRectangles(paintUtil, getRelatedAnchorAbsolutePosition(leftAnchor) + newPos, getRelatedAnchorAbsolutePosition(leftAnchor) + newPos + componentSize.getWidth(), true);					
				}
				
				leftAnchor.setPosition(newPos);				
			}
			else
			{
				int aligned = containerX - componentSize.getWidth() / 2;
				
				int newPos = findSnapPositionAlong(snapLeftEdges, snapRightEdges, aligned, componentSize.getWidth(), paintUtil) - getAbsolutePosition(leftAnchor);

				// In use: a start less than SNAP_TOLERANCE right of the column's left anchor, or
				// anywhere left of it, keeps this column; further right opens column n + 1 with
				// its left anchor at the default gap, the used column's right anchor set to newPos
				// minus the gap.
				if (newPos < SNAP_TOLERANCE)
				{
					removeSnapRectangles(paintUtil, getAbsolutePosition(leftAnchor), getAbsolutePosition(leftAnchor) + componentSize.getWidth(), true);
				}
				else
				{
					leftAnchor = leftAnchors.get(leftAnchors.size() - 1);
					
					int edgeGap = getAnchorGap(formLayout, leftAnchor);
					
					setAnchorPosition(rightAnchor, newPos - edgeGap);
					setAnchorPosition(leftAnchor, edgeGap);
					
					constraints.startColumn++;
				}
			}
		}
		
		// Rows repeat the column handling with heights, topAnchors and bottomAnchors.
		boolean rowSpan = constraints.startRow != constraints.endRow;
		
		if (constraints.startRow < 0)
		{
			if (constraints.startRow <= -(bottomAnchors.size() - 2) / 2 && !rowSpan)
			{
				IAnchor topAnchor = bottomAnchors.get(bottomAnchors.size() - 3);
				 
				IAnchor bottomAnchor = bottomAnchors.get(bottomAnchors.size() - 2);
				
				if (!chainedAnchors.containsKey(topAnchor))
				{
					bottomAnchor.setAutoSize(true);
					
					int edgeGap = getAnchorGap(formLayout, topAnchor);
					
					int aligned = containerY - componentSize.getHeight() / 2;
					
					int newPos = findSnapPositionAlong(snapTopEdges, snapBottomEdges, aligned, componentSize.getHeight(), paintUtil) + componentSize.getHeight() - getRelatedAnchorAbsolutePosition(topAnchor);
					
					if (newPos > -edgeGap - SNAP_TOLERANCE)
					{
						newPos = -edgeGap;
						
						removeSnapRectangles(paintUtil, getRelatedAnchorAbsolutePosition(topAnchor) + newPos - componentSize.getHeight(), getRelatedAnchorAbsolutePosition(topAnchor) + newPos, false);						
					}
					
					topAnchor.setPosition(newPos);
				}
				else
				{
					int aligned = containerY - componentSize.getHeight() / 2;
					
					int newPos = findSnapPositionAlong(snapTopEdges, snapBottomEdges, aligned, componentSize.getHeight(), paintUtil) + componentSize.getHeight() - getAbsolutePosition(topAnchor);
					
					if (newPos > -SNAP_TOLERANCE) 
					{
						removeSnapRectangles(paintUtil, getAbsolutePosition(topAnchor), getAbsolutePosition(topAnchor) + componentSize.getHeight(), false);
					}
					else
					{
						topAnchor = bottomAnchors.get(bottomAnchors.size() - 1);
						
						int edgeGap = getAnchorGap(formLayout, topAnchor);
						
						setAnchorPosition(bottomAnchor, newPos + edgeGap);
						setAnchorPosition(topAnchor, -edgeGap);
						
						constraints.startRow--;
					}
				}
			}
		}
		else
		if (constraints.startRow >= ((topAnchors.size() - 2) / 2) - 1 && !rowSpan)
		{
			IAnchor topAnchor = topAnchors.get(topAnchors.size() - 3);
			 
			IAnchor bottomAnchor = topAnchors.get(topAnchors.size() - 2);
			
			if (!chainedAnchors.containsKey(topAnchor))
			{
				bottomAnchor.setAutoSize(true);
				
				int edgeGap = getAnchorGap(formLayout, topAnchor);
				
				int aligned = containerY - componentSize.getHeight() / 2;
				
				int newPos = findSnapPositionAlong(snapTopEdges, snapBottomEdges, aligned, componentSize.getHeight(), paintUtil) - getRelatedAnchorAbsolutePosition(topAnchor);
				
				if (newPos < edgeGap + SNAP_TOLERANCE)
				{
					newPos = edgeGap;
					
					removeSnapRectangles(paintUtil, getRelatedAnchorAbsolutePosition(topAnchor) + newPos, getRelatedAnchorAbsolutePosition(topAnchor) + newPos + componentSize.getHeight(), false);
				}
				
				topAnchor.setPosition(newPos);
			}
			else
			{
				int aligned = containerY - componentSize.getHeight() / 2;
				
				int newPos = findSnapPositionAlong(snapTopEdges, snapBottomEdges, aligned, componentSize.getHeight(), paintUtil) - getAbsolutePosition(topAnchor);

				if (newPos < SNAP_TOLERANCE) 
				{
					removeSnapRectangles(paintUtil, getAbsolutePosition(topAnchor), getAbsolutePosition(topAnchor) + componentSize.getHeight(), false);
				}
				else
				{
					topAnchor = topAnchors.get(topAnchors.size() - 1);
					
					int edgeGap = getAnchorGap(formLayout, topAnchor);
					
					setAnchorPosition(bottomAnchor, newPos - edgeGap);
					setAnchorPosition(topAnchor, edgeGap);
					
					constraints.startRow++;
				}
			}
		}
		
		// The drop target is a single cell at the start column and row; a gap is expressed through
		// columnSpan and rowSpan instead.
		ConvertedConstraints newConstraints = new ConvertedConstraints(ConstraintType.DEFAULT_CONSTRAINT, constraints.startColumn, constraints.startRow);
		
		// A gap that lies strictly inside a component spanning across it is not treated as a gap:
		// when that component contains the target cell, insertion on that axis is cancelled.
		for (Entry<IComponent, ConvertedConstraints> entry : convertedConstraints.entrySet())
		{
			ConvertedConstraints converted = entry.getValue();
			
			if (converted.contains(constraints.startColumn, constraints.startRow))
			{
				if (columnSpan && converted.isColumnBetween(constraints.startColumn) && (!rowSpan || converted.isRowBetween(constraints.startRow)))
				{
					columnSpan = false;
				} 
				
				if (rowSpan && converted.isRowBetween(constraints.startRow) && (!columnSpan || converted.isColumnBetween(constraints.startColumn)))
				{
					rowSpan = false;
				} 
			}
		}
		
		// Becomes true once any component, after the shifts, covers the target cell, which refuses
		// the drop; from then on no further button is realigned in the loop below.
		boolean fixRow = false;
		
		for (Entry<IComponent, ConvertedConstraints> entry : convertedConstraints.entrySet())
		{
			ConvertedConstraints converted = entry.getValue().clone();

			// Opening a column shifts each component's columns; with fill true a component
			// starting at the inserted column moves along with it.
			if (columnSpan)
			{
				converted.insertColumn(constraints.startColumn, true);
			}

			// A single-row button outside the target row, or any single-row button when a row is
			// inserted, is reset to default or vertically centered depending on whether a
			// non-button shares its row; skipped when a button is being dropped.
			if (converted.isSingleRow() && !fixRow && (rowSpan || !converted.containsRow(constraints.startRow)) && isButton(entry.getKey()) && !isButton(component))
			{
				converted.constraintType = ConstraintType.DEFAULT_CONSTRAINT;
				
				for (Entry<IComponent, ConvertedConstraints> entry2 : convertedConstraints.entrySet())
				{
					ConvertedConstraints converted2 = entry2.getValue();
					
					if (converted2.isSingleRow() && converted.startRow == converted2.startRow && !isButton(entry2.getKey()))
					{
						converted.constraintType = ConstraintType.VCENTER_CONSTRAINT;
						
						break;
					}
				}
			}
			
			if (rowSpan)
			{
				converted.insertRow(constraints.startRow, true);
				
				if (converted.contains(constraints.startColumn, constraints.startRow))
				{
					fixRow = true;
				}
			}
			else
			{
				if (converted.contains(constraints.startColumn, constraints.startRow))
				{
					fixRow = true;
				}
				
				// In the target row a button meets a non-button: the button is vertically
				// centered, whether it is the dropped component or the existing one.
				if (converted.isSingleRow() && converted.containsRow(constraints.startRow))
				{
					if (isButton(component) && !isButton(entry.getKey()) && !fixRow)
					{
						newConstraints.constraintType = ConstraintType.VCENTER_CONSTRAINT;
					}
					else
					if (isButton(entry.getKey()) && !isButton(component) && !fixRow)
					{
						converted.constraintType = ConstraintType.VCENTER_CONSTRAINT;
					}
				}
			}
			
			formLayout.setConstraints(entry.getKey(), getConstraints(converted));
		}

		// A column was inserted into a free cell: the anchors are moved so the new column fits the
		// component while the column pushed outward keeps its place.
		if (!fixRow && columnSpan)
		{
			if (constraints.startColumn < 0)
			{
				// Right side: size = -startColumn * 2 is the rightAnchors index of the new
				// column's left anchor. Every entry from size + 1 outward takes the recorded
				// position of the entry two places inward, moving each existing column one step
				// out.
				int size = -constraints.startColumn * 2;

				for (int j = size + 1; j < rightAnchors.size(); j++)
				{
					Integer entry = anchorPositions.get(rightAnchors.get(j - 2));
					
					setAnchorPosition(rightAnchors.get(j), entry);
				}

				if (size < rightAnchors.size() - 1)
				{
					// The new column's right anchor (entry size - 1) goes to one gap; nextAnchor
					// (entry size + 1) is the right anchor of the column pushed outward.
					IAnchor rightAnchor = rightAnchors.get(size - 1);
					
					int edgeGap = getAnchorGap(formLayout, rightAnchor);
					int oldHShift = -rightAnchor.getPosition();
					
					rightAnchor.setPosition(-edgeGap);	
					
					if (size + 1 <= rightAnchors.size() - 1)
					{
						IAnchor nextAnchor = rightAnchors.get(size + 1);
						
						int hShift = -nextAnchor.getPosition();

						// For column -1, next to the border, the pushed anchor is first derived
						// from the old offset: old distance minus the gap plus one column gap, not
						// below 0, negated.
						if (size <= 2)
						{
							nextAnchor.setPosition(-Math.max(0, oldHShift - edgeGap + formLayout.getHorizontalGap()));
						}
						
						// hShift is the room before the pushed column, at least gap, width and one
						// column gap. Example: gap 10, width 80, horizontal gap 5 and a recorded
						// distance 60 give max(60, 95) = 95.
						hShift = Math.max(hShift, edgeGap + componentSize.getWidth() + formLayout.getHorizontalGap());
						
						int aligned = containerX - componentSize.getWidth() / 2;
						// Distance from the anchor the new right anchor hangs from back to the
						// snapped right edge of the centred component.
						int newPos = getRelatedAnchorAbsolutePosition(rightAnchor) - findSnapPositionAlong(snapLeftEdges, snapRightEdges, aligned, componentSize.getWidth(), paintUtil) - componentSize.getWidth();
						
						int minConstraint = -1;
						
						// The distance is kept at least the gap and at most hShift minus a column
						// gap and the width; each bound applies once the value comes within
						// SNAP_TOLERANCE of it, and a bound that applies alone replaces the value.
						if (newPos < edgeGap + SNAP_TOLERANCE)
						{
							minConstraint = edgeGap;
							
							removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getRelatedAnchorAbsolutePosition(rightAnchor) + minConstraint, true);
						}
						
						int maxConstraint = -1;
						
						if (newPos > hShift - formLayout.getHorizontalGap() - componentSize.getWidth() - SNAP_TOLERANCE)
						{
							maxConstraint = hShift - formLayout.getHorizontalGap() - componentSize.getWidth();
							
							removeSnapRectangles(paintUtil, getRelatedAnchorAbsolutePosition(rightAnchor) + maxConstraint, Integer.MAX_VALUE, true);
						}

						if (minConstraint >= 0 && maxConstraint >= 0)
						{
							newPos = Math.max(minConstraint, Math.min(maxConstraint, newPos));
						}
						else
						if (minConstraint >= 0)
						{
							newPos = minConstraint;
						}
						else
						if (maxConstraint >= 0)
						{
							newPos = maxConstraint;
						}
						
						// The new column's right anchor gets -newPos and the pushed anchor
						// -(hShift - newPos - width), so newPos, width and the remainder still add
						// up to hShift. Example: hShift 95, newPos 10 and width 80 leave 5.
						rightAnchor.setPosition(-newPos);
						
						nextAnchor.setPosition(-(hShift - newPos - componentSize.getWidth()));
					}
					
					// The new column's left anchor auto-sizes.
					rightAnchors.get(size).setAutoSize(true);
				}
			}
			else
			{
				// Left side: size = startColumn * 2 + 2 is the leftAnchors index of the new
				// column's right anchor, and the steps mirror the right side with positive
				// positions.
				int size = constraints.startColumn * 2 + 2;

				for (int j = size + 1; j < leftAnchors.size(); j++)
				{
					Integer entry = anchorPositions.get(leftAnchors.get(j - 2));
					
					setAnchorPosition(leftAnchors.get(j), entry);
				}

				if (size < leftAnchors.size() - 1)
				{
					IAnchor leftAnchor = leftAnchors.get(size - 1);
					
					int edgeGap = getAnchorGap(formLayout, leftAnchor);
					int oldHShift = leftAnchor.getPosition();
					
					leftAnchor.setPosition(edgeGap);	
					
					if (size + 1 <= leftAnchors.size() - 1)
					{
						IAnchor nextAnchor = leftAnchors.get(size + 1);
						
						int hShift = nextAnchor.getPosition();
						
						if (size <= 2)
						{
							nextAnchor.setPosition(Math.max(0, oldHShift - edgeGap + formLayout.getHorizontalGap()));
						}
						
						// Example: gap 5, width 80, horizontal gap 5 and a recorded distance 200
						// give hShift 200 and an upper bound of 115; a start of 60 leaves 60
						// before the pushed column, and 60 + 80 + 60 = 200.
						hShift = Math.max(hShift, edgeGap + componentSize.getWidth() + formLayout.getHorizontalGap());
						
						int aligned = containerX - componentSize.getWidth() / 2;
						int newPos = findSnapPositionAlong(snapLeftEdges, snapRightEdges, aligned, componentSize.getWidth(), paintUtil) - getRelatedAnchorAbsolutePosition(leftAnchor);
						
						int minConstraint = -1;
						
						if (newPos < edgeGap + SNAP_TOLERANCE)
						{
							minConstraint = edgeGap;
							
							removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getRelatedAnchorAbsolutePosition(leftAnchor) + minConstraint, true);
						}
						
						int maxConstraint = -1;
						
						if (newPos > hShift - formLayout.getHorizontalGap() - componentSize.getWidth() - SNAP_TOLERANCE)
						{
							maxConstraint = hShift - formLayout.getHorizontalGap() - componentSize.getWidth();
							
							removeSnapRectangles(paintUtil, getRelatedAnchorAbsolutePosition(leftAnchor) + maxConstraint, Integer.MAX_VALUE, true);
						}
						
						if (minConstraint >= 0 && maxConstraint >= 0)
						{
							newPos = Math.max(minConstraint, Math.min(maxConstraint, newPos));
						}
						else
						if (minConstraint >= 0)
						{
							newPos = minConstraint;
						}
						else
						if (maxConstraint >= 0)
						{
							newPos = maxConstraint;
						}
						
						leftAnchor.setPosition(newPos);
						
						nextAnchor.setPosition(hShift - newPos - componentSize.getWidth());
					}
					
					leftAnchors.get(size).setAutoSize(true);
				}
			}
		}
		
		// Rows repeat the insertion with heights, vertical gaps and the row anchor lists.
		if (!fixRow && rowSpan)
		{
			if (constraints.startRow < 0)
			{
				int size = -constraints.startRow * 2;

				for (int j = size + 1; j < bottomAnchors.size(); j++)
				{
					Integer entry = anchorPositions.get(bottomAnchors.get(j - 2));
					setAnchorPosition(bottomAnchors.get(j), entry);
				}

				if (size < bottomAnchors.size() - 1)
				{
					IAnchor bottomAnchor = bottomAnchors.get(size - 1);
					
					int edgeGap = getAnchorGap(formLayout, bottomAnchor);
					int oldVShift = -bottomAnchor.getPosition();
					
					bottomAnchor.setPosition(-edgeGap);	
					
					if (size + 1 <= bottomAnchors.size() - 1)
					{
						IAnchor nextAnchor = bottomAnchors.get(size + 1);
						
						int vShift = -nextAnchor.getPosition();
						
						if (size <= 2)
						{
							nextAnchor.setPosition(-Math.max(0, oldVShift - edgeGap + formLayout.getVerticalGap()));
						}
						
						vShift = Math.max(vShift, edgeGap + componentSize.getHeight() + formLayout.getVerticalGap());
						
						int aligned = containerY - componentSize.getHeight() / 2;
						int newPos = getRelatedAnchorAbsolutePosition(bottomAnchor) - findSnapPositionAlong(snapTopEdges, snapBottomEdges, aligned, componentSize.getHeight(), paintUtil) - componentSize.getHeight();
						
						int minConstraint = -1;
						
						if (newPos < edgeGap + SNAP_TOLERANCE)
						{
							minConstraint = edgeGap;
							
							removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getRelatedAnchorAbsolutePosition(bottomAnchor) + minConstraint, false);							
						}
						
						int maxConstraint = -1;
						
						if (newPos > vShift - formLayout.getVerticalGap() - componentSize.getHeight() - SNAP_TOLERANCE)
						{
							maxConstraint = vShift - formLayout.getVerticalGap() - componentSize.getHeight();
							
							removeSnapRectangles(paintUtil, getRelatedAnchorAbsolutePosition(bottomAnchor) + maxConstraint, Integer.MAX_VALUE, false);
						}
						
						if (minConstraint >= 0 && maxConstraint >= 0)
						{
							newPos = Math.max(minConstraint, Math.min(maxConstraint, newPos));
						}
						else
						if (minConstraint >= 0)
						{
							newPos = minConstraint;
						}
						else
						if (maxConstraint >= 0)
						{
							newPos = maxConstraint;
						}

						bottomAnchor.setPosition(-newPos);
						
						nextAnchor.setPosition(-(vShift - newPos - componentSize.getHeight()));
					}
					
					bottomAnchors.get(size).setAutoSize(true);
				}
			}
			else
			{
				int size = constraints.startRow * 2 + 2;

				for (int j = size + 1; j < topAnchors.size(); j++)
				{
					Integer entry = anchorPositions.get(topAnchors.get(j - 2));
					setAnchorPosition(topAnchors.get(j), entry);
				}

				if (size < topAnchors.size() - 1)
				{
					IAnchor topAnchor = topAnchors.get(size - 1);
					
					int edgeGap = getAnchorGap(formLayout, topAnchor);
					int oldVShift = topAnchor.getPosition();
					
					topAnchor.setPosition(edgeGap);	
					
					if (size + 1 <= topAnchors.size() - 1)
					{
						IAnchor nextAnchor = topAnchors.get(size + 1);
						
						int vShift = nextAnchor.getPosition();
						
						if (size <= 2)
						{
							nextAnchor.setPosition(Math.max(0, oldVShift - edgeGap + formLayout.getVerticalGap()));
						}
						
						vShift = Math.max(vShift, edgeGap + componentSize.getHeight() + formLayout.getVerticalGap());
						
						int aligned = containerY - componentSize.getHeight() / 2;
						int newPos = findSnapPositionAlong(snapTopEdges, snapBottomEdges, aligned, componentSize.getHeight(), paintUtil) - getRelatedAnchorAbsolutePosition(topAnchor);
						
						int minConstraint = -1;
						
						if (newPos < edgeGap + SNAP_TOLERANCE)
						{
							minConstraint = edgeGap;
							
							removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getRelatedAnchorAbsolutePosition(topAnchor) + minConstraint, false);							
						}
						
						int maxConstraint = -1;
						
						if (newPos > vShift - formLayout.getVerticalGap() - componentSize.getHeight() - SNAP_TOLERANCE)
						{
							maxConstraint = vShift - formLayout.getVerticalGap() - componentSize.getHeight();
							
							removeSnapRectangles(paintUtil, getRelatedAnchorAbsolutePosition(topAnchor) + maxConstraint, Integer.MAX_VALUE, false);
						}
						
						if (minConstraint >= 0 && maxConstraint >= 0)
						{
							newPos = Math.max(minConstraint, Math.min(maxConstraint, newPos));
						}
						else
						if (minConstraint >= 0)
						{
							newPos = minConstraint;
						}
						else
						if (maxConstraint >= 0)
						{
							newPos = maxConstraint;
						}
						
						topAnchor.setPosition(newPos);

						nextAnchor.setPosition(vShift - newPos - componentSize.getHeight());
					}
					
					topAnchors.get(size).setAutoSize(true);
				}
			}
		}

		// The layout is revalidated so the absolute positions read below reflect the moved
		// anchors.
		refreshContainer(container);
		
		// An occupied cell refuses the drop: no constraints and index -1.
		if (fixRow)
		{
			this.newConstraints = null;
			componentIndex = -1;
		}
		else
		{
			this.newConstraints = getConstraints(newConstraints);
			// The insert index is found from the absolute pixel edges of the target cell, not from
			// its indexes.
			componentIndex = findInsertIndex(container, getAbsolutePosition(formLayout.getColumnLeftAnchor(constraints.startColumn)), 
											getAbsolutePosition(formLayout.getRowTopAnchor(constraints.startRow)),
											getAbsolutePosition(formLayout.getColumnRightAnchor(constraints.startColumn)),
											getAbsolutePosition(formLayout.getRowBottomAnchor(constraints.startRow)));
			
			// One guide pair per edge of the new cell, the edge and the anchor it hangs from; the
			// -1 offsets put lines that end a span on its last pixel.
			paintUtil.add(new IRectangle[] {getAnchorRectangle(this.newConstraints.getLeftAnchor(), 0), 
				getAnchorRectangle(this.newConstraints.getLeftAnchor().getRelatedAnchor(), -1)});
			paintUtil.add(new IRectangle[] {getAnchorRectangle(this.newConstraints.getRightAnchor(), -1), 
				getAnchorRectangle(this.newConstraints.getRightAnchor().getRelatedAnchor(), 0)});
			paintUtil.add(new IRectangle[] {getAnchorRectangle(this.newConstraints.getTopAnchor(), 0), 
				getAnchorRectangle(this.newConstraints.getTopAnchor().getRelatedAnchor(), -1)});
			paintUtil.add(new IRectangle[] {getAnchorRectangle(this.newConstraints.getBottomAnchor(), -1), 
				getAnchorRectangle(this.newConstraints.getBottomAnchor().getRelatedAnchor(), 0)});
		}
	}
	
	/**
	 * Moves the edges of the currently dragged constraints to the drop position, depending on
	 * the alignment (left/right and top/bottom) that is being dragged.
	 */
	private void placeComponentAligned(IContainer container, IComponent component, int containerX, int containerY, int startX, int startY, int offsetX, int offsetY,
			boolean dragging, List<IRectangle[]> paintUtil)
	{
		int dropPositionX;
		int dropAlignmentX; 
		
		int dropPositionY;
		int dropAlignmentY;
		
		// The resized component's current cells in the analysed layout, which the branches below
		// change edge by edge.
		ConvertedConstraints newConstraints = toConvertedConstraints(currentConstraints);
		
		boolean leftAligned = alignment % 3 == 0;
		boolean rightAligned = alignment % 3 == 2;
		
		boolean topAligned = alignment / 3 == 0;
		boolean bottomAligned = alignment / 3 == 2;
		
		// All constraints are first rebuilt from their analysed cells; a single-row button in the
		// resized component's row gets default constraints when a top or bottom edge is dragged.
		for (Entry<IComponent, ConvertedConstraints> entry : convertedConstraints.entrySet())
		{
			ConvertedConstraints converted = entry.getValue().clone();
			
			if (isButton(entry.getKey()) && !isButton(component) && newConstraints.isSingleRow() && converted.isSingleRow() && newConstraints.startRow == converted.startRow)
			{
				if (topAligned || bottomAligned)
				{
					converted.constraintType = ConstraintType.DEFAULT_CONSTRAINT;
				}
			}

			formLayout.setConstraints(entry.getKey(), getConstraints(converted));
		}
		
		// The layout must be current before absolute positions are read below.
		refreshContainer(container);
		
		// The dragged edge decides which point is looked up and where in the last left column the
		// right-side count takes over: 2 tenths for a left edge, 5 with a label in front, 8 for a
		// right edge, 5 when neither is dragged. startX + offsetX is the component's right edge.
		if (leftAligned)
		{
			dropPositionX = startX;
			dropAlignmentX = leftLabelSpace > 0 ? 5 : 2;
		}
		else
		if (rightAligned)
		{
			dropPositionX = startX + offsetX;
			dropAlignmentX = 8;
		}
		else
		{
			dropPositionX = containerX;
			dropAlignmentX = 5;
		}
		
		if (topAligned)
		{
			dropPositionY = startY;
			dropAlignmentY = topLabelSpace > 0 ? 5 : 2;
		}
		else
		if (bottomAligned)
		{
			dropPositionY = startY + offsetY;
			dropAlignmentY = 8;
		}
		else
		{
			dropPositionY = containerY;
			dropAlignmentY = 5;
		}
		
		ConvertedConstraints constraints = getConstraintsAt(dropPositionX, dropPositionY, dropAlignmentX, dropAlignmentY);
		
		boolean columnSpan = constraints.startColumn != constraints.endColumn;
		boolean columnFix = false;
		
		boolean rowSpan = constraints.startRow != constraints.endRow;
		boolean rowFix = false;
		
		// A dragged left edge counts only while it stays left of the right edge plus any label
		// room and gap.
		if (leftAligned && dropPositionX < getAbsolutePosition(currentConstraints.getRightAnchor()) + leftLabelSpace + leftLabelGap)
		{
			// The left edge lies in a right-side column.
			if (constraints.startColumn < 0)
			{
				IAnchor leftAnchor = formLayout.getColumnLeftAnchor(constraints.startColumn);
				 
				IAnchor preLeftAnchor = leftAnchor.getRelatedAnchor();
			
				IAnchor prePreLeftAnchor = preLeftAnchor.getRelatedAnchor();
				
				int anchorHintPosition = -constraints.startColumn * 2;
				
				// Distance of the snapped left edge from the anchor two steps back along the
				// chain.
				int minimum = findSnapPositionAlong(snapLeftEdges, null, startX, offsetX, paintUtil) - getAbsolutePosition(prePreLeftAnchor);
				
				// For a plain form layout, a distance above minus one horizontal gap starts the
				// component one column further right, startColumn + 1, with the guide on that
				// anchor.
				if (minimum > -formLayout.getHorizontalGap() && !(formLayout instanceof AdvancedFormLayout))
				{
					paintUtil.add(new IRectangle[] {getAnchorRectangle(prePreLeftAnchor, 0), getAnchorRectangle(prePreLeftAnchor.getRelatedAnchor(), -1)});
					
					newConstraints.startColumn = constraints.startColumn + 1;
				}
				else
				{
					int xPos = 0;
					
					// The column is the outermost on the right side.
					if (anchorHintPosition + 2 >= rightAnchors.size())
					{
						// When a component uses the anchor before the edge, a left edge past it
						// opens a spanning column: that anchor moves to minus one gap, the edge's
						// anchor to the distance plus one gap, the next anchor takes the rest, and
						// columnFix and columnSpan shift the other components.
						if (referencedAnchors.containsKey(preLeftAnchor))
						{ 
							IAnchor newPreLeftAnchor = rightAnchors.get(anchorHintPosition + 1);
							
							int preLeftPosition = preLeftAnchor.getPosition();
							
							xPos = leftLabelSpace;
							
							if (minimum > preLeftPosition)
							{
								if (minimum < preLeftPosition + formLayout.getHorizontalGap() + SNAP_TOLERANCE)
								{
									minimum = preLeftPosition + formLayout.getHorizontalGap();
								}
								
								columnFix = true;
								
								columnSpan = true;
								
								preLeftAnchor.setPosition(-formLayout.getHorizontalGap());
								
								setAnchorPosition(leftAnchor, minimum + formLayout.getHorizontalGap());
								
								newPreLeftAnchor.setPosition(preLeftPosition - minimum + leftLabelSpace);
								
								removeSnapRectangles(paintUtil, getAbsolutePosition(newPreLeftAnchor) + formLayout.getHorizontalGap(), Integer.MAX_VALUE, true);
							}
							else
							{
								setAnchorPosition(leftAnchor, minimum - preLeftPosition);
							}
						}
						else
					    {
							// An unused anchor before the edge takes its default gap, negated,
							// when the component's end column differs, and the edge anchor is
							// placed relative to that gap.
							int edgeGap = -getAnchorGap(formLayout, preLeftAnchor);
							
							if (newConstraints.endColumn != constraints.startColumn)
							{
								preLeftAnchor.setPosition(edgeGap);

								if (minimum > edgeGap)
								{
									minimum = 0;
								}
							}
							
							setAnchorPosition(leftAnchor, minimum - edgeGap);
					    }
					}
					else
					if (minimum > preLeftAnchor.getPosition() + leftAnchor.getPosition() + (formLayout instanceof AdvancedFormLayout ? 0 : SNAP_TOLERANCE))
					{
						columnFix = true;

						for (int j = anchorHintPosition + 1; j < rightAnchors.size(); j++)
						{
							Integer entry = anchorPositions.get(rightAnchors.get(j - 2));
							setAnchorPosition(rightAnchors.get(j), entry);
						}
						
						IAnchor newRightAnchor = rightAnchors.get(anchorHintPosition + 1);
						IAnchor preRightAnchor = rightAnchors.get(anchorHintPosition + 2);
						
						int right = preLeftAnchor.getPosition();
						int rightLabel = leftAnchor.getPosition();
						
						int labelSpace = 0;
								
						// An AdvancedFormLayout anchor reports the room its label needs.
						if (leftAnchor instanceof AdvancedFormLayout.UIAnchor)
						{
							labelSpace = ((AdvancedFormLayout.UIAnchor)leftAnchor).getLabelSize();
						}
						
						// With a span the edge starts a new column, kept near the gap when close
						// to it; otherwise the column is split at the edge, separated by the label
						// gap in an AdvancedFormLayout and the column gap in a plain one.
						if (columnSpan)
						{
							if (minimum < right + formLayout.getHorizontalGap() + SNAP_TOLERANCE)
							{
								minimum = right + formLayout.getHorizontalGap();
							}
							else 
							if (minimum > -formLayout.getHorizontalGap())
							{
								minimum = 0;
							}
							
							xPos = -labelSpace;
							
							preLeftAnchor.setPosition(-formLayout.getHorizontalGap());
							
							setAnchorPosition(leftAnchor, minimum + formLayout.getHorizontalGap());
							
							newRightAnchor.setPosition(right - minimum);
							
							removeSnapRectangles(paintUtil, getAbsolutePosition(newRightAnchor) + formLayout.getHorizontalGap(), Integer.MAX_VALUE, true);
						}
						else
						{
							int newRight = minimum - preLeftAnchor.getPosition();
							xPos = leftLabelSpace - labelSpace;
							
							setAnchorPosition(leftAnchor, newRight);
							
							if (formLayout instanceof AdvancedFormLayout)
							{
								newRightAnchor.setPosition(-((AdvancedFormLayout)formLayout).getHorizontalLabelGap());
							}
							else
							{
								newRightAnchor.setPosition(-formLayout.getHorizontalGap());
							}
							
							if (!preRightAnchor.isAutoSize())
							{
								setAnchorPosition(preRightAnchor, rightLabel - newRight + (formLayout instanceof AdvancedFormLayout ? ((AdvancedFormLayout)formLayout).getHorizontalLabelGap() : formLayout.getHorizontalGap()));
							}
						}
					}
					
					// Guide on the edge, moved by the label room, paired with the anchor before
					// it.
					paintUtil.add(new IRectangle[] {getAnchorRectangle(leftAnchor, -xPos), getAnchorRectangle(preLeftAnchor, -1)});
					
					newConstraints.startColumn = constraints.startColumn;
				}
			}
			else
			{
				// An edge dropped in the label room past the right edge is looked up one pixel
				// inside that edge instead.
				if (dropPositionX > getAbsolutePosition(currentConstraints.getRightAnchor()))
				{
					constraints = getConstraintsAt(getAbsolutePosition(currentConstraints.getRightAnchor()) - 1, dropPositionY, dropAlignmentX, dropAlignmentY);
					
					columnSpan = constraints.startColumn != constraints.endColumn;
					columnFix = false;
				}
				
				// leftAnchor is the right anchor of the target column, preLeftAnchor the anchor it
				// hangs from and prePreLeftAnchor the one before that.
				IAnchor leftAnchor = formLayout.getColumnRightAnchor(constraints.startColumn);
				 
				IAnchor preLeftAnchor = leftAnchor.getRelatedAnchor();
				
				IAnchor prePreLeftAnchor = preLeftAnchor.getRelatedAnchor();
				
				int anchorHintPosition = constraints.startColumn * 2 + 2;

				int backupRight = getAnchorGap(formLayout, preLeftAnchor);
				
				int labelSpace = 0;
						
				if (preLeftAnchor instanceof AdvancedFormLayout.UIAnchor)
				{
					labelSpace = ((AdvancedFormLayout.UIAnchor)preLeftAnchor).getLabelSize();
				}
				
				// The target is the last column on the left side.
				if (anchorHintPosition + 2 >= leftAnchors.size())
				{
					int minimum = findSnapPositionAlong(snapLeftEdges, null, startX, offsetX, paintUtil) - getAbsolutePosition(prePreLeftAnchor);
						
					// The snapped edge stays at least the default gap from prePreLeftAnchor; a
					// clamp removes the guides beyond it.
					if (minimum < backupRight + SNAP_TOLERANCE)
					{
						minimum = backupRight;
						removeSnapRectangles(paintUtil, getAbsolutePosition(prePreLeftAnchor) + backupRight, Integer.MAX_VALUE, true);
					}
					
					if (referencedAnchors.containsKey(preLeftAnchor))
					{
						IAnchor newPreLeftAnchor = leftAnchors.get(anchorHintPosition + 1);
						
						// With the anchor in use, a position past it plus the label room and
						// SNAP_TOLERANCE starts the component in the next column; one more than
						// SNAP_TOLERANCE before it moves that anchor to the edge, shortens the
						// following anchor by the same amount and gives the next anchor its gap;
						// otherwise the edge stays on the anchor.
						if (minimum > preLeftAnchor.getPosition() + Math.max(labelSpace, leftLabelSpace) + SNAP_TOLERANCE)
						{
							int backupLeft = getAnchorGap(formLayout, newPreLeftAnchor);
							
							setAnchorPosition(leftAnchor, minimum - backupLeft - labelSpace - leftLabelSpace - preLeftAnchor.getPosition());
							
							setAnchorPosition(newPreLeftAnchor, backupLeft);
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(newPreLeftAnchor, 0), getAnchorRectangle(leftAnchor, -1)});
							
							newConstraints.startColumn = constraints.startColumn + 1;
						}
						else if (minimum < preLeftAnchor.getPosition() - SNAP_TOLERANCE)
						{
							columnFix = true;

							int right = preLeftAnchor.getPosition();
							
							int backupLeft = getAnchorGap(formLayout, newPreLeftAnchor);
							
							if (minimum < leftLabelSpace + formLayout.getHorizontalGap())
							{
								minimum = leftLabelSpace + formLayout.getHorizontalGap();
							}
							
							setAnchorPosition(preLeftAnchor, minimum - leftLabelSpace);
							setAnchorPosition(leftAnchor, right - minimum - backupLeft + leftLabelSpace);
							setAnchorPosition(newPreLeftAnchor, backupLeft);
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(preLeftAnchor, 0), getAnchorRectangle(prePreLeftAnchor, -1)});
							
							newConstraints.startColumn = constraints.startColumn;
						}
						else
						{
							paintUtil.add(new IRectangle[] {getAnchorRectangle(preLeftAnchor, 0), getAnchorRectangle(prePreLeftAnchor, -1)});
							
							newConstraints.startColumn = constraints.startColumn; 
						}
					}
					else
					{
						// Unused anchor: it moves to the edge, kept at least the gap plus the
						// label room away.
						if (minimum < backupRight + leftLabelSpace)
						{
							minimum = backupRight + leftLabelSpace;
						}
					
						setAnchorPosition(preLeftAnchor, minimum - leftLabelSpace);
						
						paintUtil.add(new IRectangle[] {getAnchorRectangle(preLeftAnchor, 0), getAnchorRectangle(prePreLeftAnchor, -1)});
						
						newConstraints.startColumn = constraints.startColumn;
					}
				}
				else
				if (dropPositionX >= getAbsolutePosition(preLeftAnchor) && dropPositionX <= getAbsolutePosition(preLeftAnchor) + Math.max(labelSpace, SNAP_TOLERANCE))
				{
					paintUtil.add(new IRectangle[] {getAnchorRectangle(preLeftAnchor, 0), getAnchorRectangle(prePreLeftAnchor, -1)});
					
					newConstraints.startColumn = constraints.startColumn; 
				}
				else
				{
					// Any other edge inserts a column: recorded positions move two entries
					// outward, then the edge either opens a spanning column or splits the column,
					// the part right of it becoming column startColumn + 1 with a column gap in
					// between.
					columnFix = true;

					for (int j = anchorHintPosition + 1; j < leftAnchors.size(); j++)
					{
						Integer entry = anchorPositions.get(leftAnchors.get(j - 2));
						setAnchorPosition(leftAnchors.get(j), entry);
					}
	
					IAnchor newLeftAnchor = leftAnchors.get(anchorHintPosition + 1);
					IAnchor preRightAnchor = leftAnchors.get(anchorHintPosition + 2);
					
					int left = preLeftAnchor.getPosition();
					int leftRight = leftAnchor.getPosition();
					
					if (columnSpan)
					{
						int newLeft = findSnapPositionAlong(snapLeftEdges, null, startX, offsetX, paintUtil) - getAbsolutePosition(prePreLeftAnchor);

						if (newLeft < leftLabelSpace + backupRight + SNAP_TOLERANCE)
						{
							newLeft = leftLabelSpace + backupRight;
						}
						
						preLeftAnchor.setPosition(newLeft - leftLabelSpace);
						
						setAnchorPosition(leftAnchor, left + leftLabelSpace - newLeft - formLayout.getHorizontalGap());
						newLeftAnchor.setPosition(formLayout.getHorizontalGap());
						
						newConstraints.startColumn = constraints.startColumn;
						
						removeSnapRectangles(paintUtil, getAbsolutePosition(prePreLeftAnchor) + backupRight, Integer.MIN_VALUE, true);
						
						paintUtil.add(new IRectangle[] {getAnchorRectangle(preLeftAnchor, 0), getAnchorRectangle(prePreLeftAnchor, -1)});
					}
					else
					{
						int newRight = findSnapPositionAlong(snapLeftEdges, null, startX, offsetX, paintUtil) - getAbsolutePosition(preLeftAnchor) - formLayout.getHorizontalGap();
						
						if (newRight < labelSpace + leftLabelSpace - formLayout.getHorizontalGap())
						{
							newRight = labelSpace + leftLabelSpace - formLayout.getHorizontalGap();
						}
						
						setAnchorPosition(leftAnchor, newRight - labelSpace - leftLabelSpace);
						newLeftAnchor.setPosition(formLayout.getHorizontalGap());

						if (!preRightAnchor.isAutoSize() || leftLabelSpace > 0 || labelSpace > 0)
						{
							setAnchorPosition(preRightAnchor, leftRight + labelSpace + leftLabelSpace - newRight - formLayout.getHorizontalGap());
						}
						
						newConstraints.startColumn = constraints.startColumn + 1;
						
						paintUtil.add(new IRectangle[] {getAnchorRectangle(newLeftAnchor, 0), getAnchorRectangle(leftAnchor, -1)});
					}
					
					// A left-side end column moves with the insertion; a negative one counts from
					// the right and stays.
					if (newConstraints.endColumn >= 0)
					{
						newConstraints.endColumn++;
					}
				}
			}
		}
		else
		if (rightAligned && dropPositionX > getAbsolutePosition(currentConstraints.getLeftAnchor()))
		{
			if (constraints.startColumn >= 0)
			{
				IAnchor rightAnchor = formLayout.getColumnRightAnchor(constraints.startColumn);
				
				IAnchor preRightAnchor = rightAnchor.getRelatedAnchor();
				
				IAnchor prePreRightAnchor = preRightAnchor.getRelatedAnchor();
				
				int anchorHintPosition = constraints.startColumn * 2 + 2;
				
				// Snapped right edge (start snapped through the right edges plus the width)
				// relative to the anchor two steps back.
				int maximum = findSnapPositionAlong(null, snapRightEdges, startX, offsetX, paintUtil) + offsetX - getAbsolutePosition(prePreRightAnchor);
				
				// Less than one gap past that anchor ends the component in the previous column.
				if (maximum < formLayout.getHorizontalGap())
				{
					paintUtil.add(new IRectangle[] {getAnchorRectangle(prePreRightAnchor, -1), getAnchorRectangle(prePreRightAnchor.getRelatedAnchor(), 0)});
					
					newConstraints.endColumn = constraints.startColumn - 1;
				}
				else
				{
					int xPos = 0;
					
					int preRightPosition = preRightAnchor.getPosition();
					
					int labelSpace = 0;
					
					if (preRightAnchor instanceof AdvancedFormLayout.UIAnchor)
					{
						labelSpace = ((AdvancedFormLayout.UIAnchor)preRightAnchor).getLabelSize();
					}
					
					// Last column on the left side: with the anchor before the edge in use, an
					// edge before it opens a spanning column, and otherwise the edge anchor takes
					// the remaining distance, growing the label room when an AdvancedFormLayout
					// label would need more.
					if (anchorHintPosition + 2 >= leftAnchors.size())
					{
						if (referencedAnchors.containsKey(preRightAnchor))
						{
							IAnchor newPreRightAnchor = leftAnchors.get(anchorHintPosition + 1);
							
							if (maximum < preRightPosition)
							{
								if (maximum > preRightPosition - formLayout.getHorizontalGap() - SNAP_TOLERANCE)
								{
									maximum = preRightPosition - formLayout.getHorizontalGap();
								}
								
								xPos = -labelSpace;
								
								columnFix = true;
								
								columnSpan = true;
								
								preRightAnchor.setPosition(formLayout.getHorizontalGap());
								
								setAnchorPosition(rightAnchor, maximum - formLayout.getHorizontalGap());
								
								newPreRightAnchor.setPosition(preRightPosition - maximum);
								
								removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getAbsolutePosition(newPreRightAnchor) - formLayout.getHorizontalGap(), true);
							}
							else
							{
								if (preRightAnchor instanceof AdvancedFormLayout.UIAnchor && maximum - offsetX - preRightPosition > labelSpace)
								{
									labelSpace = maximum - offsetX - preRightPosition;
									xPos = labelSpace;
								}
								
								setAnchorPosition(rightAnchor, maximum - preRightPosition - labelSpace);
							}
						}
						else
						{
							if (newConstraints.startColumn != constraints.startColumn)
							{
								preRightAnchor.setPosition(getAnchorGap(formLayout, preRightAnchor));
							}
							
							setAnchorPosition(rightAnchor, maximum - preRightAnchor.getPosition());
						}
					}
					else
					if (maximum < preRightPosition + labelSpace + rightAnchor.getPosition() - SNAP_TOLERANCE)
					{
						columnFix = true;
						
						for (int j = anchorHintPosition + 1; j < leftAnchors.size(); j++)
						{
							Integer entry = anchorPositions.get(leftAnchors.get(j - 2));
							setAnchorPosition(leftAnchors.get(j), entry);
						}
						
						IAnchor newPreRightAnchor = leftAnchors.get(anchorHintPosition + 1);
						IAnchor followingAnchor = leftAnchors.get(anchorHintPosition + 2);
						
						int rightPosition = rightAnchor.getPosition();
						
						if (columnSpan)
						{
							if (maximum > preRightPosition - formLayout.getHorizontalGap() - SNAP_TOLERANCE)
							{
								maximum = preRightPosition - formLayout.getHorizontalGap();
							}
							
							xPos = -labelSpace;
							
							preRightAnchor.setPosition(formLayout.getHorizontalGap());
							
							setAnchorPosition(rightAnchor, maximum - formLayout.getHorizontalGap());
							
							newPreRightAnchor.setPosition(preRightPosition - maximum);
							
							removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getAbsolutePosition(newPreRightAnchor) - formLayout.getHorizontalGap(), true);
						}
						else
						{
							int newRight = maximum - (preRightPosition + labelSpace);
							
							setAnchorPosition(rightAnchor, newRight);
							
							newPreRightAnchor.setPosition(formLayout.getHorizontalGap());
							
							if (!followingAnchor.isAutoSize())
							{
								setAnchorPosition(followingAnchor, rightPosition - newRight - formLayout.getHorizontalGap());
							}
						}
					}
					
					// Guide on the right edge, one pixel inside and moved by any label adjustment,
					// paired with the anchor before it.
					paintUtil.add(new IRectangle[] {getAnchorRectangle(rightAnchor, xPos - 1), getAnchorRectangle(preRightAnchor, 0)});
					
					newConstraints.endColumn = constraints.startColumn;
				}
			}
			else
			{
				IAnchor leftAnchor = formLayout.getColumnLeftAnchor(constraints.startColumn);
				
				IAnchor preLeftAnchor = leftAnchor.getRelatedAnchor();
				
				IAnchor prePreLeftAnchor = preLeftAnchor.getRelatedAnchor();
				
				int anchorHintPosition = -constraints.startColumn * 2;
				
				int edgeGap = getAnchorGap(formLayout, preLeftAnchor);
				
				if (anchorHintPosition + 2 >= rightAnchors.size())
				{
					int maximum = findSnapPositionAlong(null, snapRightEdges, startX, offsetX, paintUtil) + offsetX - getAbsolutePosition(prePreLeftAnchor);
					
					// The right edge stays at least the default gap inside the anchor two steps
					// back; a clamp removes the guides beyond it.
					if (maximum > -edgeGap - SNAP_TOLERANCE)
					{
						maximum = -edgeGap;
						
						removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getAbsolutePosition(prePreLeftAnchor) - edgeGap, true);
					}
					
					if (referencedAnchors.containsKey(preLeftAnchor))
					{
						IAnchor newPreLeftAnchor = rightAnchors.get(anchorHintPosition + 1);
						
						if (maximum < preLeftAnchor.getPosition() - SNAP_TOLERANCE)
						{
							int backupGap = getAnchorGap(formLayout, newPreLeftAnchor);
							
							setAnchorPosition(leftAnchor, maximum + backupGap - preLeftAnchor.getPosition());
							
							setAnchorPosition(newPreLeftAnchor, -backupGap);
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(newPreLeftAnchor, -1), getAnchorRectangle(leftAnchor, 0)});
							
							newConstraints.endColumn = constraints.startColumn - 1;
						}
						else
						{
							if (maximum > preLeftAnchor.getPosition() + SNAP_TOLERANCE)
							{
								columnFix = true;
								
								int preLeftPosition = preLeftAnchor.getPosition();
								
								int backupGap = getAnchorGap(formLayout, newPreLeftAnchor);
								
								setAnchorPosition(preLeftAnchor, maximum);
								setAnchorPosition(leftAnchor, preLeftPosition - maximum + backupGap);
								setAnchorPosition(newPreLeftAnchor, -backupGap);
							}
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(preLeftAnchor, -1), getAnchorRectangle(prePreLeftAnchor, 0)});
							
							newConstraints.endColumn = constraints.startColumn;
						}
					}
					else
					{
						setAnchorPosition(preLeftAnchor, maximum);
						
						paintUtil.add(new IRectangle[] {getAnchorRectangle(preLeftAnchor, -1), getAnchorRectangle(prePreLeftAnchor, 0)});
						
						newConstraints.endColumn = constraints.startColumn;
					}
				}
				else
				if (dropPositionX >= getAbsolutePosition(preLeftAnchor) - SNAP_TOLERANCE && dropPositionX <= getAbsolutePosition(preLeftAnchor) + SNAP_TOLERANCE)
				{
					paintUtil.add(new IRectangle[] {getAnchorRectangle(preLeftAnchor, -1), getAnchorRectangle(prePreLeftAnchor, 0)});
					
					newConstraints.endColumn = constraints.startColumn;
				}
				else
				{
					columnFix = true;
					
					for (int j = anchorHintPosition + 1; j < rightAnchors.size(); j++)
					{
						Integer entry = anchorPositions.get(rightAnchors.get(j - 2));
						setAnchorPosition(rightAnchors.get(j), entry);
					}
					
					IAnchor newRightAnchor = rightAnchors.get(anchorHintPosition + 1);
					IAnchor followingAnchor = rightAnchors.get(anchorHintPosition + 2);
					
					int preLeftPosition = preLeftAnchor.getPosition();
					int leftPosition = leftAnchor.getPosition();
					
					if (columnSpan)
					{
						int maximum = findSnapPositionAlong(null, snapRightEdges, startX, offsetX, paintUtil) + offsetX - getAbsolutePosition(prePreLeftAnchor);
						
						if (maximum > -edgeGap - SNAP_TOLERANCE)
						{
							maximum = -edgeGap;
						}
						
						preLeftAnchor.setPosition(maximum);
						
						setAnchorPosition(leftAnchor, preLeftPosition - maximum + formLayout.getHorizontalGap());
						newRightAnchor.setPosition(-formLayout.getHorizontalGap());
						
						newConstraints.endColumn = constraints.startColumn;
						
						removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getAbsolutePosition(prePreLeftAnchor) - edgeGap, true);
						
						paintUtil.add(new IRectangle[] {getAnchorRectangle(preLeftAnchor, -1), getAnchorRectangle(prePreLeftAnchor, 0)});
					}
					else
					{
						int labelSpace = 0;
						int labelGap = 0;
						
						if (leftAnchor instanceof AdvancedFormLayout.UIAnchor)
						{
							labelSpace = ((AdvancedFormLayout.UIAnchor)leftAnchor).getLabelSize();
							labelGap = ((AdvancedFormLayout.UIAnchor)leftAnchor).getLabelGap();
						}
						
						int newLeft = findSnapPositionAlong(null, snapRightEdges, startX, offsetX, paintUtil) + offsetX - getAbsolutePosition(preLeftAnchor) + formLayout.getHorizontalGap();
						
						// An edge left of the column's left edge plus a gap moves the target one
						// column outward and places the edges from that column's left anchor,
						// limited by its label room.
						if (newLeft < leftPosition + formLayout.getHorizontalGap())
						{
							constraints.startColumn--;
							
							columnSpan = constraints.startColumn != constraints.endColumn;
							
							for (int j = anchorHintPosition + 1; j < anchorHintPosition + 3; j++)
							{
								Integer entry = anchorPositions.get(rightAnchors.get(j));
								setAnchorPosition(rightAnchors.get(j), entry);
							}
							
							int newRightPosition = newRightAnchor.getPosition();
							followingAnchor.getPosition();
							
							int newPosition = findSnapPositionAlong(null, snapRightEdges, startX, offsetX, paintUtil) + offsetX - getAbsolutePosition(leftAnchor);
							
							if (newPosition > labelSpace - labelGap)
							{
								newPosition = labelSpace - labelGap;
							}
							
							newRightAnchor.setPosition(newPosition);
							
							setAnchorPosition(followingAnchor, newRightPosition - newPosition + formLayout.getHorizontalGap());
							
							rightAnchors.get(anchorHintPosition + 3).setPosition(-formLayout.getHorizontalGap());
							
							newConstraints.endColumn = constraints.startColumn;
							
							removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getAbsolutePosition(leftAnchor) - edgeGap, true);
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(newRightAnchor, -1), getAnchorRectangle(leftAnchor, 0)});
						}
						else
						{
							setAnchorPosition(leftAnchor, newLeft);
							
							newRightAnchor.setPosition(-formLayout.getHorizontalGap());
							
							if (!followingAnchor.isAutoSize() || newLeft < leftPosition + formLayout.getHorizontalGap())
							{
								setAnchorPosition(followingAnchor, leftPosition - newLeft + formLayout.getHorizontalGap());
							}
							
							newConstraints.endColumn = constraints.startColumn - 1;
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(newRightAnchor, labelSpace - 1), getAnchorRectangle(leftAnchor, labelSpace)});
						}
					}
					
					// A right-side start column moves outward with the insertion.
					if (newConstraints.startColumn < 0)
					{
						newConstraints.startColumn--;
					}
				}
			}
		}
		
		// The vertical edges repeat the horizontal logic with rows, heights, topLabelSpace,
		// topLabelGap and the vertical gaps.
		if (topAligned && dropPositionY < getAbsolutePosition(currentConstraints.getBottomAnchor()) + topLabelSpace + topLabelGap)
		{
			if (constraints.startRow < 0)
			{
				IAnchor topAnchor = formLayout.getRowTopAnchor(constraints.startRow);
				
				IAnchor preTopAnchor = topAnchor.getRelatedAnchor();
				
				IAnchor prePreTopAnchor = preTopAnchor.getRelatedAnchor();
				
				int anchorHintPosition = -constraints.startRow * 2;
				
				int minimum = findSnapPositionAlong(snapTopEdges, null, startY, offsetY, paintUtil) - getAbsolutePosition(prePreTopAnchor);
				
				if (minimum > -formLayout.getVerticalGap() && !(formLayout instanceof AdvancedFormLayout))
				{
					paintUtil.add(new IRectangle[] {getAnchorRectangle(prePreTopAnchor, 0), getAnchorRectangle(prePreTopAnchor.getRelatedAnchor(), -1)});
					
					newConstraints.startRow = constraints.startRow + 1;
				}
				else
				{
					int yPos = 0;
					
					if (anchorHintPosition + 2 >= bottomAnchors.size())
					{
						if (referencedAnchors.containsKey(preTopAnchor))
						{
							IAnchor newPreTopAnchor = bottomAnchors.get(anchorHintPosition + 1);
							
							int preTopPosition = preTopAnchor.getPosition();
							
							yPos = topLabelSpace;
							
							if (minimum > preTopPosition)
							{
								if (minimum < preTopPosition + formLayout.getVerticalGap() + SNAP_TOLERANCE)
								{
									minimum = preTopPosition + formLayout.getVerticalGap();
								}
								
								rowFix = true;
								
								rowSpan = true;
								
								preTopAnchor.setPosition(-formLayout.getVerticalGap());
								
								setAnchorPosition(topAnchor, minimum + formLayout.getVerticalGap());
								
								newPreTopAnchor.setPosition(preTopPosition - minimum + topLabelSpace);
								
								removeSnapRectangles(paintUtil, getAbsolutePosition(newPreTopAnchor) + formLayout.getVerticalGap(), Integer.MAX_VALUE, true);
							}
							else
							{
								setAnchorPosition(topAnchor, minimum - preTopPosition);
							}
						}
						else
						{
							int edgeGap = -getAnchorGap(formLayout, preTopAnchor);
							
							if (newConstraints.endRow != constraints.startRow)
							{
								preTopAnchor.setPosition(edgeGap);
								
								if (minimum > edgeGap)
								{
									minimum = 0;
								}
							}
							
							setAnchorPosition(topAnchor, minimum - edgeGap);
						}
					}
					else
					if (minimum > preTopAnchor.getPosition() + topAnchor.getPosition() + (formLayout instanceof AdvancedFormLayout ? 0 : SNAP_TOLERANCE))
					{
						rowFix = true;
						
						for (int j = anchorHintPosition + 1; j < bottomAnchors.size(); j++)
						{
							Integer entry = anchorPositions.get(bottomAnchors.get(j - 2));
							setAnchorPosition(bottomAnchors.get(j), entry);
						}
						
						IAnchor newBottomAnchor = bottomAnchors.get(anchorHintPosition + 1);
						IAnchor preBottomAnchor = bottomAnchors.get(anchorHintPosition + 2);
						
						int bottom = preTopAnchor.getPosition();
						int bottomLabel = topAnchor.getPosition();
						
						int labelSpace = 0;
						
						if (topAnchor instanceof AdvancedFormLayout.UIAnchor)
						{
							labelSpace = ((AdvancedFormLayout.UIAnchor)topAnchor).getLabelSize();
						}
						
						if (rowSpan)
						{
							if (minimum < bottom + formLayout.getVerticalGap() + SNAP_TOLERANCE)
							{
								minimum = bottom + formLayout.getVerticalGap();
							}
							else
							if (minimum > -formLayout.getVerticalGap())
							{
								minimum = 0;
							}
							
							yPos = -labelSpace;
							
							preTopAnchor.setPosition(-formLayout.getVerticalGap());
							
							setAnchorPosition(topAnchor, minimum + formLayout.getVerticalGap());
							
							newBottomAnchor.setPosition(bottom - minimum);
							
							removeSnapRectangles(paintUtil, getAbsolutePosition(newBottomAnchor) + formLayout.getVerticalGap(), Integer.MAX_VALUE, true);
						}
						else
						{
							int newBottom = minimum - preTopAnchor.getPosition();
							yPos = topLabelSpace - labelSpace;
							
							setAnchorPosition(topAnchor, newBottom);
							
							if (formLayout instanceof AdvancedFormLayout)
							{
								newBottomAnchor.setPosition(-((AdvancedFormLayout)formLayout).getVerticalLabelGap());
							}
							else
							{
								newBottomAnchor.setPosition(-formLayout.getVerticalGap());
							}
							
							if (!preBottomAnchor.isAutoSize())
							{
								setAnchorPosition(preBottomAnchor, bottomLabel - newBottom + (formLayout instanceof AdvancedFormLayout ? ((AdvancedFormLayout)formLayout).getVerticalLabelGap() : formLayout.getVerticalGap()));
							}
						}
					}
					
					paintUtil.add(new IRectangle[] {getAnchorRectangle(topAnchor, -yPos), getAnchorRectangle(preTopAnchor, -1)});
					
					newConstraints.startRow = constraints.startRow;
				}
			}
			else
			{
				if (dropPositionY > getAbsolutePosition(currentConstraints.getBottomAnchor()))
				{
					constraints = getConstraintsAt(dropPositionX, getAbsolutePosition(currentConstraints.getBottomAnchor()) - 1, dropAlignmentX, dropAlignmentY);
					
					rowSpan = constraints.startRow != constraints.endRow;
					rowFix = false;
				}
				
				IAnchor topAnchor = formLayout.getRowBottomAnchor(constraints.startRow);
				
				IAnchor preTopAnchor = topAnchor.getRelatedAnchor();
				
				IAnchor prePreTopAnchor = preTopAnchor.getRelatedAnchor();
				
				int anchorHintPosition = constraints.startRow * 2 + 2;
				
				int backupBottom = getAnchorGap(formLayout, preTopAnchor);
				
				int labelSpace = 0;
				
				if (preTopAnchor instanceof AdvancedFormLayout.UIAnchor)
				{
					labelSpace = ((AdvancedFormLayout.UIAnchor)preTopAnchor).getLabelSize();
				}
				
				if (anchorHintPosition + 2 >= topAnchors.size())
				{
					int minimum = findSnapPositionAlong(snapTopEdges, null, startY, offsetY, paintUtil) - getAbsolutePosition(prePreTopAnchor);
					
					if (minimum < backupBottom + SNAP_TOLERANCE)
					{
						minimum = backupBottom;
						removeSnapRectangles(paintUtil, getAbsolutePosition(prePreTopAnchor) + backupBottom, Integer.MAX_VALUE, true);
					}
					
					if (referencedAnchors.containsKey(preTopAnchor))
					{
						IAnchor newPreTopAnchor = topAnchors.get(anchorHintPosition + 1);
						
						if (minimum > preTopAnchor.getPosition() + Math.max(labelSpace, topLabelSpace) + SNAP_TOLERANCE)
						{
							int backupTop = getAnchorGap(formLayout, newPreTopAnchor);
							
							setAnchorPosition(topAnchor, minimum - backupTop - labelSpace - topLabelSpace - preTopAnchor.getPosition());
							
							setAnchorPosition(newPreTopAnchor, backupTop);
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(newPreTopAnchor, 0), getAnchorRectangle(topAnchor, -1)});
							
							newConstraints.startRow = constraints.startRow + 1;
						}
						else
						{
							if (minimum < preTopAnchor.getPosition() - SNAP_TOLERANCE)
							{
								rowFix = true;
								
								int bottom = preTopAnchor.getPosition();
								
								int backupTop = getAnchorGap(formLayout, newPreTopAnchor);
								
								if (minimum < topLabelSpace + formLayout.getVerticalGap())
								{
									minimum = topLabelSpace + formLayout.getVerticalGap();
								}
								
								setAnchorPosition(preTopAnchor, minimum - topLabelSpace);
								setAnchorPosition(topAnchor, bottom - minimum - backupTop + topLabelSpace);
								setAnchorPosition(newPreTopAnchor, backupTop);
							}
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(preTopAnchor, 0), getAnchorRectangle(prePreTopAnchor, -1)});
							
							newConstraints.startRow = constraints.startRow;
						}
					}
					else
					{
						if (minimum < backupBottom + topLabelSpace)
						{
							minimum = backupBottom + topLabelSpace;
						}
						
						setAnchorPosition(preTopAnchor, minimum - topLabelSpace);
						
						paintUtil.add(new IRectangle[] {getAnchorRectangle(preTopAnchor, 0), getAnchorRectangle(prePreTopAnchor, -1)});
						
						newConstraints.startRow = constraints.startRow;
					}
				}
				else
				if (dropPositionY >= getAbsolutePosition(preTopAnchor) && dropPositionY <= getAbsolutePosition(preTopAnchor) + Math.max(labelSpace, SNAP_TOLERANCE))
				{
					paintUtil.add(new IRectangle[] {getAnchorRectangle(preTopAnchor, 0), getAnchorRectangle(prePreTopAnchor, -1)});
					
					newConstraints.startRow = constraints.startRow;
				}
				else
				{
					rowFix = true;
					
					for (int j = anchorHintPosition + 1; j < topAnchors.size(); j++)
					{
						Integer entry = anchorPositions.get(topAnchors.get(j - 2));
						setAnchorPosition(topAnchors.get(j), entry);
					}
					
					IAnchor newTopAnchor = topAnchors.get(anchorHintPosition + 1);
					IAnchor preBottomAnchor = topAnchors.get(anchorHintPosition + 2);
					
					int top = preTopAnchor.getPosition();
					int topBottom = topAnchor.getPosition();
					
					if (rowSpan)
					{
						int newTop = findSnapPositionAlong(snapTopEdges, null, startY, offsetY, paintUtil) - getAbsolutePosition(prePreTopAnchor);
						
						if (newTop < topLabelSpace + backupBottom + SNAP_TOLERANCE)
						{
							newTop = topLabelSpace + backupBottom;
						}
						
						preTopAnchor.setPosition(newTop - topLabelSpace);
						
						setAnchorPosition(topAnchor, top + topLabelSpace - newTop - formLayout.getVerticalGap());
						newTopAnchor.setPosition(formLayout.getVerticalGap());
						
						newConstraints.startRow = constraints.startRow;
						
						removeSnapRectangles(paintUtil, getAbsolutePosition(prePreTopAnchor) + backupBottom, Integer.MIN_VALUE, true);
						
						paintUtil.add(new IRectangle[] {getAnchorRectangle(preTopAnchor, 0), getAnchorRectangle(prePreTopAnchor, -1)});
					}
					else
					{
						int newBottom = findSnapPositionAlong(snapTopEdges, null, startY, offsetY, paintUtil) - getAbsolutePosition(preTopAnchor) - formLayout.getVerticalGap();
						
						if (newBottom < labelSpace + topLabelSpace - formLayout.getVerticalGap())
						{
							newBottom = labelSpace + topLabelSpace - formLayout.getVerticalGap();
						}
						
						setAnchorPosition(topAnchor, newBottom - labelSpace - topLabelSpace);
						newTopAnchor.setPosition(formLayout.getVerticalGap());
						
						if (!preBottomAnchor.isAutoSize() || topLabelSpace > 0 || labelSpace > 0)
						{
							setAnchorPosition(preBottomAnchor, topBottom + labelSpace + topLabelSpace - newBottom - formLayout.getVerticalGap());
						}
						
						newConstraints.startRow = constraints.startRow + 1;
						
						paintUtil.add(new IRectangle[] {getAnchorRectangle(newTopAnchor, 0), getAnchorRectangle(topAnchor, -1)});
					}
					
					if (newConstraints.endRow >= 0)
					{
						newConstraints.endRow++;
					}
				}
			}
		}
		else
		if (bottomAligned && dropPositionY > getAbsolutePosition(currentConstraints.getTopAnchor()))
		{
			if (constraints.startRow >= 0)
			{
				IAnchor bottomAnchor = formLayout.getRowBottomAnchor(constraints.startRow);
				
				IAnchor preBottomAnchor = bottomAnchor.getRelatedAnchor();
				
				IAnchor prePreBottomAnchor = preBottomAnchor.getRelatedAnchor();
				
				int anchorHintPosition = constraints.startRow * 2 + 2;
				
				int maximum = findSnapPositionAlong(null, snapBottomEdges, startY, offsetY, paintUtil) + offsetY - getAbsolutePosition(prePreBottomAnchor);
				
				if (maximum < formLayout.getVerticalGap())
				{
					paintUtil.add(new IRectangle[] {getAnchorRectangle(prePreBottomAnchor, -1), getAnchorRectangle(prePreBottomAnchor.getRelatedAnchor(), 0)});
					
					newConstraints.endRow = constraints.startRow - 1;
				}
				else
				{
					int yPos = 0;
					
					int preBottomPosition = preBottomAnchor.getPosition();
					
					int labelSpace = 0;
					
					if (preBottomAnchor instanceof AdvancedFormLayout.UIAnchor)
					{
						labelSpace = ((AdvancedFormLayout.UIAnchor)preBottomAnchor).getLabelSize();
					}
					
					if (anchorHintPosition + 2 >= topAnchors.size())
					{
						if (referencedAnchors.containsKey(preBottomAnchor))
						{
							IAnchor newPreBottomAnchor = topAnchors.get(anchorHintPosition + 1);
							
							if (maximum < preBottomPosition)
							{
								if (maximum > preBottomPosition - formLayout.getVerticalGap() - SNAP_TOLERANCE)
								{
									maximum = preBottomPosition - formLayout.getVerticalGap();
								}
								
								yPos = -labelSpace;
								
								rowFix = true;
								
								rowSpan = true;
								
								preBottomAnchor.setPosition(formLayout.getVerticalGap());
								
								setAnchorPosition(bottomAnchor, maximum - formLayout.getVerticalGap());
								
								newPreBottomAnchor.setPosition(preBottomPosition - maximum);
								
								removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getAbsolutePosition(newPreBottomAnchor) - formLayout.getVerticalGap(), true);
							}
							else
							{
								if (preBottomAnchor instanceof AdvancedFormLayout.UIAnchor && maximum - offsetY - preBottomPosition > labelSpace)
								{
									labelSpace = maximum - offsetY - preBottomPosition;
									yPos = labelSpace;
								}
								
								setAnchorPosition(bottomAnchor, maximum - preBottomPosition - labelSpace);
							}
						}
						else
						{
							if (newConstraints.startRow != constraints.startRow)
							{
								preBottomAnchor.setPosition(getAnchorGap(formLayout, preBottomAnchor));
							}
							
							setAnchorPosition(bottomAnchor, maximum - preBottomAnchor.getPosition());
						}
					}
					else
					if (maximum < preBottomPosition + labelSpace + bottomAnchor.getPosition() - SNAP_TOLERANCE)
					{
						rowFix = true;
						
						for (int j = anchorHintPosition + 1; j < topAnchors.size(); j++)
						{
							Integer entry = anchorPositions.get(topAnchors.get(j - 2));
							setAnchorPosition(topAnchors.get(j), entry);
						}
						
						IAnchor newPreBottomAnchor = topAnchors.get(anchorHintPosition + 1);
						IAnchor followingAnchor = topAnchors.get(anchorHintPosition + 2);
						
						int bottomPosition = bottomAnchor.getPosition();
						
						if (rowSpan)
						{
							if (maximum > preBottomPosition - formLayout.getVerticalGap() - SNAP_TOLERANCE)
							{
								maximum = preBottomPosition - formLayout.getVerticalGap();
							}
							
							yPos = -labelSpace;
							
							preBottomAnchor.setPosition(formLayout.getVerticalGap());
							
							setAnchorPosition(bottomAnchor, maximum - formLayout.getVerticalGap());
							
							newPreBottomAnchor.setPosition(preBottomPosition - maximum);
							
							removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getAbsolutePosition(newPreBottomAnchor) - formLayout.getVerticalGap(), true);
						}
						else
						{
							int newBottom = maximum - (preBottomPosition + labelSpace);
							
							setAnchorPosition(bottomAnchor, newBottom);
							
							newPreBottomAnchor.setPosition(formLayout.getVerticalGap());
							
							if (!followingAnchor.isAutoSize())
							{
								setAnchorPosition(followingAnchor, bottomPosition - newBottom - formLayout.getVerticalGap());
							}
						}
					}
					
					paintUtil.add(new IRectangle[] {getAnchorRectangle(bottomAnchor, yPos - 1), getAnchorRectangle(preBottomAnchor, 0)});
					
					newConstraints.endRow = constraints.startRow;
				}
			}
			else
			{
				IAnchor topAnchor = formLayout.getRowTopAnchor(constraints.startRow);
				
				IAnchor preTopAnchor = topAnchor.getRelatedAnchor();
				
				IAnchor prePreTopAnchor = preTopAnchor.getRelatedAnchor();
				
				int anchorHintPosition = -constraints.startRow * 2;
				
				int edgeGap = getAnchorGap(formLayout, preTopAnchor);
				
				if (anchorHintPosition + 2 >= bottomAnchors.size())
				{
					int maximum = findSnapPositionAlong(null, snapBottomEdges, startY, offsetY, paintUtil) + offsetY - getAbsolutePosition(prePreTopAnchor);
					
					if (maximum > -edgeGap - SNAP_TOLERANCE)
					{
						maximum = -edgeGap;
						
						removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getAbsolutePosition(prePreTopAnchor) - edgeGap, true);
					}
					
					if (referencedAnchors.containsKey(preTopAnchor))
					{
						IAnchor newPreTopAnchor = bottomAnchors.get(anchorHintPosition + 1);
						
						if (maximum < preTopAnchor.getPosition() - SNAP_TOLERANCE)
						{
							int backupGap = getAnchorGap(formLayout, newPreTopAnchor);
							
							setAnchorPosition(topAnchor, maximum + backupGap - preTopAnchor.getPosition());
							
							setAnchorPosition(newPreTopAnchor, -backupGap);
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(newPreTopAnchor, -1), getAnchorRectangle(topAnchor, 0)});
							
							newConstraints.endRow = constraints.startRow - 1;
						}
						else
						{
							if (maximum > preTopAnchor.getPosition() + SNAP_TOLERANCE)
							{
								rowFix = true;
								
								int preTopPosition = preTopAnchor.getPosition();
								
								int backupGap = getAnchorGap(formLayout, newPreTopAnchor);
								
								setAnchorPosition(preTopAnchor, maximum);
								setAnchorPosition(topAnchor, preTopPosition - maximum + backupGap);
								setAnchorPosition(newPreTopAnchor, -backupGap);
							}
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(preTopAnchor, -1), getAnchorRectangle(prePreTopAnchor, 0)});
							
							newConstraints.endRow = constraints.startRow;
						}
					}
					else
					{
						setAnchorPosition(preTopAnchor, maximum);
						
						paintUtil.add(new IRectangle[] {getAnchorRectangle(preTopAnchor, -1), getAnchorRectangle(prePreTopAnchor, 0)});
						
						newConstraints.endRow = constraints.startRow;
					}
				}
				else
				if (dropPositionY >= getAbsolutePosition(preTopAnchor) - SNAP_TOLERANCE && dropPositionY <= getAbsolutePosition(preTopAnchor) + SNAP_TOLERANCE)
				{
					paintUtil.add(new IRectangle[] {getAnchorRectangle(preTopAnchor, -1), getAnchorRectangle(prePreTopAnchor, 0)});
					
					newConstraints.endRow = constraints.startRow;
				}
				else
				{
					rowFix = true;
					
					for (int j = anchorHintPosition + 1; j < bottomAnchors.size(); j++)
					{
						Integer entry = anchorPositions.get(bottomAnchors.get(j - 2));
						setAnchorPosition(bottomAnchors.get(j), entry);
					}
					
					IAnchor newBottomAnchor = bottomAnchors.get(anchorHintPosition + 1);
					IAnchor followingAnchor = bottomAnchors.get(anchorHintPosition + 2);
					
					int preTopPosition = preTopAnchor.getPosition();
					int topPosition = topAnchor.getPosition();
					
					if (rowSpan)
					{
						int maximum = findSnapPositionAlong(null, snapBottomEdges, startY, offsetY, paintUtil) + offsetY - getAbsolutePosition(prePreTopAnchor);
						
						if (maximum > -edgeGap - SNAP_TOLERANCE)
						{
							maximum = -edgeGap;
						}
						
						preTopAnchor.setPosition(maximum);
						
						setAnchorPosition(topAnchor, preTopPosition - maximum + formLayout.getVerticalGap());
						newBottomAnchor.setPosition(-formLayout.getVerticalGap());
						
						newConstraints.endRow = constraints.startRow;
						
						removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getAbsolutePosition(prePreTopAnchor) - edgeGap, true);
						
						paintUtil.add(new IRectangle[] {getAnchorRectangle(preTopAnchor, -1), getAnchorRectangle(prePreTopAnchor, 0)});
					}
					else
					{
						int labelSpace = 0;
						int labelGap = 0;
						
						if (topAnchor instanceof AdvancedFormLayout.UIAnchor)
						{
							labelSpace = ((AdvancedFormLayout.UIAnchor)topAnchor).getLabelSize();
							labelGap = ((AdvancedFormLayout.UIAnchor)topAnchor).getLabelGap();
						}
						
						int newTop = findSnapPositionAlong(null, snapBottomEdges, startY, offsetY, paintUtil) + offsetY - getAbsolutePosition(preTopAnchor) + formLayout.getVerticalGap();
						
						if (newTop < topPosition + formLayout.getVerticalGap())
						{
							constraints.startRow--;
							
							rowSpan = constraints.startRow != constraints.endRow;
							
							for (int j = anchorHintPosition + 1; j < anchorHintPosition + 3; j++)
							{
								Integer entry = anchorPositions.get(bottomAnchors.get(j));
								setAnchorPosition(bottomAnchors.get(j), entry);
							}
							
							int newBottomPosition = newBottomAnchor.getPosition();
							followingAnchor.getPosition();
							
							int newPosition = findSnapPositionAlong(null, snapBottomEdges, startY, offsetY, paintUtil) + offsetY - getAbsolutePosition(topAnchor);
							
							if (newPosition > labelSpace - labelGap)
							{
								newPosition = labelSpace - labelGap;
							}
							
							newBottomAnchor.setPosition(newPosition);
							
							setAnchorPosition(followingAnchor, newBottomPosition - newPosition + formLayout.getVerticalGap());
							
							bottomAnchors.get(anchorHintPosition + 3).setPosition(-formLayout.getVerticalGap());
							
							newConstraints.endRow = constraints.startRow;
							
							removeSnapRectangles(paintUtil, Integer.MIN_VALUE, getAbsolutePosition(topAnchor) - edgeGap, true);
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(newBottomAnchor, -1), getAnchorRectangle(topAnchor, 0)});
						}
						else
						{
							setAnchorPosition(topAnchor, newTop);
							
							newBottomAnchor.setPosition(-formLayout.getVerticalGap());
							
							if (!followingAnchor.isAutoSize() || newTop < topPosition + formLayout.getVerticalGap())
							{
								setAnchorPosition(followingAnchor, topPosition - newTop + formLayout.getVerticalGap());
							}
							
							newConstraints.endRow = constraints.startRow - 1;
							
							paintUtil.add(new IRectangle[] {getAnchorRectangle(newBottomAnchor, labelSpace - 1), getAnchorRectangle(topAnchor, labelSpace)});
						}
					}
					
					if (newConstraints.startRow < 0)
					{
						newConstraints.startRow--;
					}
				}
			}
		}
		
		// All constraints are rebuilt with the insertions; a component whose shifted cells
		// intersect the new ones refuses the resize.
		boolean intersecting = false;
		
		for (Entry<IComponent, ConvertedConstraints> entry : convertedConstraints.entrySet())
		{
			ConvertedConstraints converted = entry.getValue().clone();
			
			if (columnFix)
			{
				// columnSpan decides whether a component starting at the inserted column moves
				// along with it.
				converted.insertColumn(constraints.startColumn, columnSpan);
			}
			
			if (converted.isSingleRow() && !intersecting && (rowFix || !converted.containsRow(constraints.startRow)) && isButton(entry.getKey()) && !isButton(component))
			{
				converted.constraintType = ConstraintType.DEFAULT_CONSTRAINT;
				
				for (Entry<IComponent, ConvertedConstraints> entry2 : convertedConstraints.entrySet())
				{
					ConvertedConstraints converted2 = entry2.getValue();
					
					if (converted2.isSingleRow() && converted.startRow == converted2.startRow && !isButton(entry2.getKey()))
					{
						converted.constraintType = ConstraintType.VCENTER_CONSTRAINT;
						
						break;
					}
				}
			}
			
			if (rowFix)
			{
				converted.insertRow(constraints.startRow, rowSpan);
				
				if (converted.intersects(newConstraints))
				{
					intersecting = true;
				}
			}
			else
			{
				if (converted.intersects(newConstraints))
				{
					intersecting = true;
				}
				
				if (converted.isSingleRow() && newConstraints.isSingleRow() && converted.containsRow(newConstraints.startRow))
				{
					if (isButton(component) && !isButton(entry.getKey()) && !intersecting)
					{
						newConstraints.constraintType = ConstraintType.VCENTER_CONSTRAINT;
					}
					else
					if (isButton(entry.getKey()) && !isButton(component) && !intersecting)
					{
						converted.constraintType = ConstraintType.VCENTER_CONSTRAINT;
					}
				}
			}
			
			formLayout.setConstraints(entry.getKey(), getConstraints(converted));
		}
		
		refreshContainer(container);
		
		// An intersecting component refuses the resize: no constraints and index -1.
		if (intersecting)
		{
			this.newConstraints = null;
			componentIndex = -1;
		}
		else
		{
			this.newConstraints = getConstraints(newConstraints);
			componentIndex = findInsertIndex(container, getAbsolutePosition(this.newConstraints.getLeftAnchor()), getAbsolutePosition(this.newConstraints.getTopAnchor()),
											getAbsolutePosition(this.newConstraints.getRightAnchor()), getAbsolutePosition(this.newConstraints.getBottomAnchor()));
		}
	}
	
	/**
	 * Lays the container out at once when it is backed by an AWT component: both the UI resource's
	 * component and the container's resource are invalidated and validated, so anchor positions
	 * read afterwards are current.
	 */
	private void refreshContainer(IContainer container)
	{
		Object resource = container.getResource();
		
		if (resource instanceof Component)
		{
			Component uiResource = (Component)((UIComponent)container).getUIResource().getResource();
			
			uiResource.invalidate();
			uiResource.validate();
			
			Component c = (Component)resource;
			
			c.invalidate();
			c.validate();
		}
	}
	
	/**
	 * Cell form of a component as of the last analysis, or null for a component not analysed.
	 */
	public ConvertedConstraints getConvertedConstraints(IComponent c)
	{
		return convertedConstraints.get(c);
	}
	
	public String getConstraintSource(IComponent c)
	{
		return toSourceString(convertedConstraints.get(c));
	}
	
	/**
	 * Builds the factory call text for the constraint type with start column and row, adding end
	 * column and row only when either axis spans more than one cell. Example: DEFAULT_CONSTRAINT
	 * at 1,0 gives .getConstraints(1,0); with end 2,0 it gives .getConstraints(1,0,2,0). An
	 * unknown type throws IllegalArgumentException.
	 */
	private String toSourceString(ConvertedConstraints constraints)
	{
		StringBuilder builder = new StringBuilder();
		
		switch (constraints.constraintType)
		{
			case DEFAULT_CONSTRAINT :
				builder.append(".getConstraints(");
				break;
			case HCENTER_CONSTRAINT :
				builder.append(".getHCenterConstraints(");
				break;
			case VCENTER_CONSTRAINT :
				builder.append(".getVCenterConstraints(");
				break;
			case CENTER_CONSTRAINT :
				builder.append(".getCenterConstraints(");
				break;
			case LEFT_CONSTRAINT :
				builder.append(".getLeftAlignedConstraints(");
				break;
			case TOP_CONSTRAINT :
				builder.append(".getTopAlignedConstraints(");
				break;
			case RIGHT_CONSTRAINT :
				builder.append(".getRightAlignedConstraints(");
				break;
			case BOTTOM_CONSTRAINT :
				builder.append(".getBottomAlignedConstraints(");
				break;
			default :
				throw new IllegalArgumentException("Unsupported constraint!");
		}
		
		builder.append(constraints.startColumn);
		builder.append(",");
		builder.append(constraints.startRow);
		
		if (!constraints.isSingleColumn() || !constraints.isSingleRow())
		{
			builder.append(",");
			builder.append(constraints.endColumn);
			builder.append(",");
			builder.append(constraints.endRow);
		}
		
		builder.append(")");
		
		return builder.toString();
	}
	
	/**
	 * Turns cell indexes into layout constraints through the formLayout factory matching the type;
	 * negative indexes are passed unchanged, since the layout counts them from the right or
	 * bottom.
	 */
	public IConstraints getConstraints(ConvertedConstraints constraints)
	{
		switch (constraints.constraintType)
		{
			case DEFAULT_CONSTRAINT :
				return formLayout.getConstraints(constraints.startColumn, constraints.startRow, constraints.endColumn, constraints.endRow);
			case HCENTER_CONSTRAINT :
				return formLayout.getHCenterConstraints(constraints.startColumn, constraints.startRow, constraints.endColumn, constraints.endRow);
			case VCENTER_CONSTRAINT :
				return formLayout.getVCenterConstraints(constraints.startColumn, constraints.startRow, constraints.endColumn, constraints.endRow);
			case CENTER_CONSTRAINT :
				return formLayout.getCenterConstraints(constraints.startColumn, constraints.startRow, constraints.endColumn, constraints.endRow);
			case LEFT_CONSTRAINT :
				return formLayout.getLeftAlignedConstraints(constraints.startColumn, constraints.startRow, constraints.endColumn, constraints.endRow);
			case TOP_CONSTRAINT :
				return formLayout.getTopAlignedConstraints(constraints.startColumn, constraints.startRow, constraints.endColumn, constraints.endRow);
			case RIGHT_CONSTRAINT :
				return formLayout.getRightAlignedConstraints(constraints.startColumn, constraints.startRow, constraints.endColumn, constraints.endRow);
			case BOTTOM_CONSTRAINT :
				return formLayout.getBottomAlignedConstraints(constraints.startColumn, constraints.startRow, constraints.endColumn, constraints.endRow);
			default :
				throw new IllegalArgumentException("Unsupported constraint!");
		}
	}
	
	/**
	 * Marks anchor as used by a component and it and every anchor it hangs from as chained. The
	 * walk stops at null or at an anchor already chained, whose chain has been walked before.
	 */
	private void markRelatedAnchors(IAnchor anchor)
	{
		referencedAnchors.put(anchor, anchor);
		
		while (anchor != null && !chainedAnchors.containsKey(anchor)) 
		{
			chainedAnchors.put(anchor, anchor);
			
			anchor = anchor.getRelatedAnchor();
		}
	}
	
	/**
	 * Collects the column and row anchors of the layout and removes unused columns and rows.
	 * If anything was changed, the anchors are computed once again.
	 */
	private void computeAnchors(IContainer container)
	{
		// Each pass starts from empty lists and maps.
		clearConvertedConstraints();
		clearAnchorLists();
		
		// The first pass records the state restore returns to; the relayout pass keeps it.
		if (!relayouting)
		{
			originalConstraints.clear();
			savedPositions.clear();
		}
		
		for (int i = 0; i < container.getComponentCount(); i++)
		{
			IComponent c = container.getComponent(i);
			
			IConstraints constraints = formLayout.getConstraints(c);
			
			if (!relayouting)
			{
				originalConstraints.put(c, constraints);
			}
			
			markRelatedAnchors(constraints.getLeftAnchor());
			markRelatedAnchors(constraints.getTopAnchor());
			markRelatedAnchors(constraints.getRightAnchor());
			markRelatedAnchors(constraints.getBottomAnchor());
			
			// When both anchors of an axis are auto-sized, the anchors they hang from are marked
			// as well, so the cells the component sits in count as used.
			if (constraints.getTopAnchor().isAutoSize() && constraints.getBottomAnchor().isAutoSize())
			{
				if (constraints.getTopAnchor().getRelatedAnchor() != null)
				{
					markRelatedAnchors(constraints.getTopAnchor().getRelatedAnchor());
				}
				
				if (constraints.getBottomAnchor().getRelatedAnchor() != null)
				{
					markRelatedAnchors(constraints.getBottomAnchor().getRelatedAnchor());
				}
			}
			
			if (constraints.getLeftAnchor().isAutoSize() && constraints.getRightAnchor().isAutoSize())
			{
				if (constraints.getLeftAnchor().getRelatedAnchor() != null)
				{
					markRelatedAnchors(constraints.getLeftAnchor().getRelatedAnchor());
				}
				
				if (constraints.getRightAnchor().getRelatedAnchor() != null)
				{
					markRelatedAnchors(constraints.getRightAnchor().getRelatedAnchor());
				}
			}
		}
		
		boolean fixLeft = false;
		boolean fixRight = false;
		boolean fixTop = false;
		boolean fixBottom = false;
		
		// For a resize, dx and dy tell which edges move and the opposite edges are marked so their
		// columns and rows stay; fixRight, fixLeft, fixBottom or fixTop is set when the moving
		// edge's anchor is used by no component.
		int dx = alignment % 3 - 1;
		int dy = alignment / 3 - 1;
		
		if (alignment != UIDesignPanel.MOVE && currentConstraints != null)
		{
			if (dx > 0)
			{
				if (!referencedAnchors.containsKey(currentConstraints.getRightAnchor()))
				{
					fixRight = true;
				}
				
				markRelatedAnchors(currentConstraints.getLeftAnchor());
			}
			else if (dx < 0)
			{
				if (!referencedAnchors.containsKey(currentConstraints.getLeftAnchor()))
				{
					fixLeft = true;
				}
				
				markRelatedAnchors(currentConstraints.getRightAnchor());
			}
			else
			{
				markRelatedAnchors(currentConstraints.getLeftAnchor());
				markRelatedAnchors(currentConstraints.getRightAnchor());
			}
			
			if (dy > 0)
			{
				if (!referencedAnchors.containsKey(currentConstraints.getBottomAnchor()))
				{
					fixBottom = true;
				}
				
				markRelatedAnchors(currentConstraints.getTopAnchor());
			}
			else if (dy < 0)
			{
				if (!referencedAnchors.containsKey(currentConstraints.getTopAnchor()))
				{
					fixTop = true;
				}
				
				markRelatedAnchors(currentConstraints.getBottomAnchor());
			}
			else
			{
				markRelatedAnchors(currentConstraints.getTopAnchor());
				markRelatedAnchors(currentConstraints.getBottomAnchor());
			}
		}
		
		boolean changed = false;
		
		int column = 0;
		int columnNext = 0;
		
		// Columns are walked from the left: each step records a column's anchors, decides from
		// chainedAnchors whether more columns follow, and on the first pass compacts the layout.
		boolean fixChain = true;

		IAnchor leftAnchor = formLayout.getColumnLeftAnchor(column);
		Integer leftPosition = getAnchorPosition(leftAnchor);
		
		IAnchor rightAnchor = formLayout.getColumnRightAnchor(column);
		Integer rightPosition = getAnchorPosition(rightAnchor);
		
		leftAnchors.add(formLayout.getLeftAnchor());

		while (fixChain)
		{
			IAnchor backupLeftAnchor = leftAnchor;
			Integer backupLeftPosition = leftPosition;
			
			IAnchor backupRightAnchor = rightAnchor;
			Integer backupRightPosition = rightPosition;
			
			Integer backupColumn = columnNext;
			
			// The walk goes on while some used anchor depends on this column's right anchor.
			fixChain = chainedAnchors.containsKey(backupRightAnchor);
			
			leftAnchors.add(backupLeftAnchor);
			leftAnchors.add(backupRightAnchor);
			
			anchorIndexes.put(backupLeftAnchor, backupColumn);
			anchorIndexes.put(backupRightAnchor, backupColumn);
			
			if (!relayouting)
			{
				// On the first pass of a move the trailing column is reset: its left anchor takes
				// the default gap unless a component uses it or it is the left margin, and its
				// right anchor auto-sizes; the saved positions then hold these reset values.
				if (!fixChain && alignment == UIDesignPanel.MOVE)
				{
					if (!referencedAnchors.containsKey(backupLeftAnchor) && backupLeftAnchor != formLayout.getLeftMarginAnchor())
					{
						backupLeftPosition = getAnchorGap(formLayout, backupLeftAnchor);
						FreeFormLayoutAssistant.setAnchorPosition(backupLeftAnchor, backupLeftPosition);
					}
					
					backupRightPosition = null;
					FreeFormLayoutAssistant.setAnchorPosition(backupRightAnchor, backupRightPosition);
				}
				
				savedPositions.put(backupLeftAnchor, backupLeftPosition);
				savedPositions.put(backupRightAnchor, backupRightPosition);
			}
			
			Integer absoluteLeftPosition = getAnchorPosition(backupLeftAnchor);
			Integer absoluteRightPosition = getAnchorPosition(backupRightAnchor);
			
			anchorPositions.put(backupLeftAnchor, absoluteLeftPosition);
			anchorPositions.put(backupRightAnchor, absoluteRightPosition);
			
			if (!relayouting)
			{
				// After skipped columns, this column's positions move onto column columnNext and
				// its own anchors fall back to one gap and auto size. Example: with column 1
				// unused, column 2's positions are copied onto column 1.
				if (column != columnNext)
				{
					setAnchorPosition(formLayout.getColumnLeftAnchor(columnNext), absoluteLeftPosition);
					setAnchorPosition(formLayout.getColumnRightAnchor(columnNext), absoluteRightPosition);
					
					setAnchorPosition(backupLeftAnchor, formLayout.getHorizontalGap());
					setAnchorPosition(backupRightAnchor, null);
				}
			}
			
			column++;
			
			leftAnchor = formLayout.getColumnLeftAnchor(column);
			leftPosition = getAnchorPosition(leftAnchor);
			
			rightAnchor = formLayout.getColumnRightAnchor(column);
			rightPosition = getAnchorPosition(rightAnchor);
			
			// the column is used if its anchors are referenced by a component
			if (referencedAnchors.containsKey(backupRightAnchor) || (referencedAnchors.containsKey(backupLeftAnchor) 
					&& referencedAnchors.containsKey(leftAnchor)))
			{
				// columnNext counts only used columns, so it lags column by the number skipped.
				columnNext++;
				
				// A free right edge: the next column's left distance is folded into the right
				// anchor and reset to one gap, so the sum stays. Example: right anchor 50, next
				// left 25 and gap 5 give 70 and 5.
				if (fixRight && backupRightAnchor == currentConstraints.getRightAnchor())
				{
					int backupEdgeGap = getAnchorGap(formLayout, leftAnchor);
					
					backupRightPosition = backupRightAnchor.getPosition() + leftAnchor.getPosition() - backupEdgeGap;
					
					setAnchorPosition(backupRightAnchor, backupRightPosition);
					anchorPositions.put(backupRightAnchor, backupRightPosition);
					
					leftAnchor.setPosition(backupEdgeGap);
				}
				else if (fixLeft && backupLeftAnchor == currentConstraints.getLeftAnchor())
				{
					// A free left edge: the left anchor drops to one gap and the right anchor
					// takes the difference, so the sum stays. Example: left 40, right 100 and gap
					// 5 give 5 and 135.
					int backupEdgeGap = getAnchorGap(formLayout, backupLeftAnchor);
					
					int newValue = backupLeftAnchor.getPosition() + backupRightAnchor.getPosition() - backupEdgeGap;
					
					setAnchorPosition(backupLeftAnchor, backupEdgeGap);
					anchorPositions.put(backupLeftAnchor, backupEdgeGap);
					
					setAnchorPosition(backupRightAnchor, newValue);
					anchorPositions.put(backupRightAnchor, newValue);
				}
			}
			else if (!relayouting && fixChain)
			{
				// An unused column with more columns after it: its distances are folded into the
				// following anchors, and changed asks for the relayout pass.
				changed = true;
			
				if (!referencedAnchors.containsKey(formLayout.getColumnLeftAnchor(columnNext)))
				{
					int rightPos = backupRightAnchor.getPosition();
					
					leftAnchor.setPosition(absoluteLeftPosition + leftPosition + rightPos);
				}
				else
				{
					if (!rightAnchor.isAutoSize())
					{
						rightAnchor.setPosition(backupRightAnchor.getPosition() + leftAnchor.getPosition() + rightAnchor.getPosition());
					}
					
					leftAnchor.setPosition(absoluteLeftPosition);
				}
			}
		}
		
		// The left anchor of the column after the last one closes the list and gets index
		// columnNext.
		leftAnchors.add(leftAnchor);

		anchorIndexes.put(leftAnchor, columnNext);
		anchorIndexes.put(rightAnchor, columnNext);
		
		int row = 0;
		int rowNext = 0;
		
		// Rows are walked from the top the same way.
		fixChain = true;

		IAnchor topAnchor = formLayout.getRowTopAnchor(row);
		Integer topPosition = getAnchorPosition(topAnchor);
		
		IAnchor bottomAnchor = formLayout.getRowBottomAnchor(row);
		Integer bottomPosition = getAnchorPosition(bottomAnchor);
		
		topAnchors.add(formLayout.getTopAnchor());

		while (fixChain)
		{
			IAnchor backupTopAnchor = topAnchor;
			Integer backupTopPosition = topPosition;
			
			IAnchor backupBottomAnchor = bottomAnchor;
			Integer backupBottomPosition = bottomPosition;
			
			Integer backupRow = rowNext;
			
			fixChain = chainedAnchors.containsKey(backupBottomAnchor);
			
			topAnchors.add(backupTopAnchor);
			topAnchors.add(backupBottomAnchor);
			
			anchorIndexes.put(backupTopAnchor, backupRow);
			anchorIndexes.put(backupBottomAnchor, backupRow);
			
			if (!relayouting)
			{
				if (!fixChain && alignment == UIDesignPanel.MOVE)
				{
					if (!referencedAnchors.containsKey(backupTopAnchor) && backupTopAnchor != formLayout.getTopMarginAnchor())
					{
						backupTopPosition = getAnchorGap(formLayout, backupTopAnchor);
						FreeFormLayoutAssistant.setAnchorPosition(backupTopAnchor, backupTopPosition);
					}
					
					backupBottomPosition = null;
					FreeFormLayoutAssistant.setAnchorPosition(backupBottomAnchor, backupBottomPosition);
				}
				
				savedPositions.put(backupTopAnchor, backupTopPosition);
				savedPositions.put(backupBottomAnchor, backupBottomPosition);
			}
			
			Integer absoluteTopPosition = getAnchorPosition(backupTopAnchor);
			Integer absoluteBottomPosition = getAnchorPosition(backupBottomAnchor);
			
			anchorPositions.put(backupTopAnchor, absoluteTopPosition);
			anchorPositions.put(backupBottomAnchor, absoluteBottomPosition);
			
			if (!relayouting)
			{
				if (row != rowNext)
				{
					setAnchorPosition(formLayout.getRowTopAnchor(rowNext), absoluteTopPosition);
					setAnchorPosition(formLayout.getRowBottomAnchor(rowNext), absoluteBottomPosition);
					
					setAnchorPosition(backupTopAnchor, formLayout.getVerticalGap());
					setAnchorPosition(backupBottomAnchor, null);
				}
			}
			
			row++;
			
			topAnchor = formLayout.getRowTopAnchor(row);
			topPosition = getAnchorPosition(topAnchor);
			
			bottomAnchor = formLayout.getRowBottomAnchor(row);
			bottomPosition = getAnchorPosition(bottomAnchor);
			
			if (referencedAnchors.containsKey(backupBottomAnchor) || (referencedAnchors.containsKey(backupTopAnchor)
					&& referencedAnchors.containsKey(topAnchor)))
			{
				rowNext++;
				
				if (fixBottom && backupBottomAnchor == currentConstraints.getBottomAnchor())
				{
					int backupEdgeGap = getAnchorGap(formLayout, topAnchor);
					
					backupBottomPosition = backupBottomAnchor.getPosition() + topAnchor.getPosition() - backupEdgeGap;
					
					setAnchorPosition(backupBottomAnchor, backupBottomPosition);
					anchorPositions.put(backupBottomAnchor, backupBottomPosition);
					
					topAnchor.setPosition(backupEdgeGap);
				}
				else
				if (fixTop && backupTopAnchor == currentConstraints.getTopAnchor())
				{
					int backupEdgeGap = getAnchorGap(formLayout, backupTopAnchor);
					
					int newValue = backupTopAnchor.getPosition() + backupBottomAnchor.getPosition() - backupEdgeGap;
					
					setAnchorPosition(backupTopAnchor, backupEdgeGap);
					anchorPositions.put(backupTopAnchor, backupEdgeGap);
					
					setAnchorPosition(backupBottomAnchor, newValue);
					anchorPositions.put(backupBottomAnchor, newValue);
				}
			}
			else if (!relayouting && fixChain)
			{
				changed = true;
				
				if (!referencedAnchors.containsKey(formLayout.getRowTopAnchor(rowNext)))
				{
					int bottomPos = backupBottomAnchor.getPosition();
					
					topAnchor.setPosition(absoluteTopPosition + topPosition + bottomPos);
				}
				else
				{
					if (!bottomAnchor.isAutoSize())
					{
						bottomAnchor.setPosition(backupBottomAnchor.getPosition() + topAnchor.getPosition() + bottomAnchor.getPosition());
					}
					
					topAnchor.setPosition(absoluteTopPosition);
				}
			}
		}
		
		topAnchors.add(topAnchor);

		anchorIndexes.put(topAnchor, rowNext);
		anchorIndexes.put(bottomAnchor, rowNext);
		
		// Columns from the right use negative indexes from -1 downward; here column is the
		// compacted index and columnNext the raw one, the reverse of the left walk.
		column = -1;
		columnNext = -1;
		
		fixChain = true;

		rightAnchor = formLayout.getColumnRightAnchor(columnNext);
		rightPosition = getAnchorPosition(rightAnchor);
		
		leftAnchor = formLayout.getColumnLeftAnchor(columnNext);
		leftPosition = getAnchorPosition(leftAnchor);

		rightAnchors.add(formLayout.getRightAnchor());
		
		while (fixChain)
		{
			IAnchor backupRightAnchor = rightAnchor;
			Integer backupRightPosition = rightPosition;
			
			IAnchor backupLeftAnchor = leftAnchor;
			Integer backupLeftPosition = leftPosition;
			
			Integer backupColumn = column;
			
			fixChain = chainedAnchors.containsKey(backupLeftAnchor);
			
			rightAnchors.add(backupRightAnchor);
			rightAnchors.add(backupLeftAnchor);
			
			anchorIndexes.put(backupRightAnchor, backupColumn);
			anchorIndexes.put(backupLeftAnchor, backupColumn);

			if (!relayouting)
			{
				if (!fixChain && alignment == UIDesignPanel.MOVE)
				{
					if (!referencedAnchors.containsKey(backupRightAnchor) && backupRightAnchor != formLayout.getRightMarginAnchor())
					{
						backupRightPosition = -getAnchorGap(formLayout, backupRightAnchor);
						FreeFormLayoutAssistant.setAnchorPosition(backupRightAnchor, backupRightPosition);
					}
					
					backupLeftPosition = null;
					FreeFormLayoutAssistant.setAnchorPosition(backupLeftAnchor, backupLeftPosition);
				}
				
				savedPositions.put(backupRightAnchor, backupRightPosition);
				savedPositions.put(backupLeftAnchor, backupLeftPosition);
			}
			
			Integer absoluteRightPosition = getAnchorPosition(backupRightAnchor);
			Integer absoluteLeftPosition = getAnchorPosition(backupLeftAnchor);
			
			anchorPositions.put(backupRightAnchor, absoluteRightPosition);
			anchorPositions.put(backupLeftAnchor, absoluteLeftPosition);
			
			if (!relayouting)
			{
				if (columnNext != column)
				{
					setAnchorPosition(formLayout.getColumnRightAnchor(column), absoluteRightPosition);
					setAnchorPosition(formLayout.getColumnLeftAnchor(column), absoluteLeftPosition);

					setAnchorPosition(backupRightAnchor, -formLayout.getHorizontalGap());
					setAnchorPosition(backupLeftAnchor, null);
				}
			}
			
			columnNext--;
			
			rightAnchor = formLayout.getColumnRightAnchor(columnNext);
			rightPosition = getAnchorPosition(rightAnchor);
			
			leftAnchor = formLayout.getColumnLeftAnchor(columnNext);
			leftPosition = getAnchorPosition(leftAnchor);
			
			if (referencedAnchors.containsKey(backupLeftAnchor) || (referencedAnchors.containsKey(backupRightAnchor)
					&& referencedAnchors.containsKey(rightAnchor)))
			{
				column--;
				
				if (fixLeft && backupLeftAnchor == currentConstraints.getLeftAnchor())
				{
					int backupEdgeGap = getAnchorGap(formLayout, rightAnchor);
					
					Integer newValue = backupLeftAnchor.getPosition() + rightAnchor.getPosition() + backupEdgeGap;
					
					setAnchorPosition(backupLeftAnchor, newValue);
					anchorPositions.put(backupLeftAnchor, newValue);
					
					rightAnchor.setPosition(-backupEdgeGap);					
				}
				else
				if (fixRight && backupRightAnchor == currentConstraints.getRightAnchor())
				{
					int backupEdgeGap = getAnchorGap(formLayout, backupRightAnchor);
					
					int newValue = backupRightAnchor.getPosition() + backupLeftAnchor.getPosition() + backupEdgeGap;
					
					setAnchorPosition(backupRightAnchor, -backupEdgeGap);
					anchorPositions.put(backupRightAnchor, -backupEdgeGap);
					
					setAnchorPosition(backupLeftAnchor, newValue);
					anchorPositions.put(backupLeftAnchor, newValue);
				}
			}
			else if (!relayouting && fixChain)
			{
				changed = true;
				
				if (!referencedAnchors.containsKey(formLayout.getColumnRightAnchor(column)))
				{
					int leftPos = backupLeftAnchor.getPosition();
					
					rightAnchor.setPosition(absoluteRightPosition + rightPosition + leftPos);
				}
				else
				{
					if (!leftAnchor.isAutoSize())
					{
						leftAnchor.setPosition(backupLeftAnchor.getPosition() + rightAnchor.getPosition() + leftAnchor.getPosition());
					}
					
					rightAnchor.setPosition(absoluteRightPosition);
				}
			}
		}
		
		rightAnchors.add(rightAnchor);
		
		anchorIndexes.put(rightAnchor, column);
		anchorIndexes.put(leftAnchor, column);

		// Rows from the bottom, the same way.
		row = -1;
		rowNext = -1;
		
		fixChain = true;

		bottomAnchor = formLayout.getRowBottomAnchor(rowNext);
		bottomPosition = getAnchorPosition(bottomAnchor);
		
		topAnchor = formLayout.getRowTopAnchor(rowNext);
		topPosition = getAnchorPosition(topAnchor);

		bottomAnchors.add(formLayout.getBottomAnchor());
		
		while (fixChain)
		{
			IAnchor backupBottomAnchor = bottomAnchor;
			Integer backupBottomPosition = bottomPosition;
			
			IAnchor backupTopAnchor = topAnchor;
			Integer backupTopPosition = topPosition;
			
			Integer backupRow = row;
			
			fixChain = chainedAnchors.containsKey(backupTopAnchor);
			
			bottomAnchors.add(backupBottomAnchor);
			bottomAnchors.add(backupTopAnchor);
			
			anchorIndexes.put(backupBottomAnchor, backupRow);
			anchorIndexes.put(backupTopAnchor, backupRow);

			if (!relayouting)
			{
				if (!fixChain && alignment == UIDesignPanel.MOVE)
				{
					if (!referencedAnchors.containsKey(backupBottomAnchor) && backupBottomAnchor != formLayout.getBottomMarginAnchor())
					{
						backupBottomPosition = -getAnchorGap(formLayout, backupBottomAnchor);
						FreeFormLayoutAssistant.setAnchorPosition(backupBottomAnchor, backupBottomPosition);
					}
					
					backupTopPosition = null;
					FreeFormLayoutAssistant.setAnchorPosition(backupTopAnchor, backupTopPosition);
				}
				
				savedPositions.put(backupBottomAnchor, backupBottomPosition);
				savedPositions.put(backupTopAnchor, backupTopPosition);
			}
			
			Integer absoluteBottomPosition = getAnchorPosition(backupBottomAnchor);
			Integer absoluteTopPosition = getAnchorPosition(backupTopAnchor);
			
			anchorPositions.put(backupBottomAnchor, absoluteBottomPosition);
			anchorPositions.put(backupTopAnchor, absoluteTopPosition);
			
			if (!relayouting)
			{
				if (rowNext != row)
				{
					setAnchorPosition(formLayout.getRowBottomAnchor(row), absoluteBottomPosition);
					setAnchorPosition(formLayout.getRowTopAnchor(row), absoluteTopPosition);

					setAnchorPosition(backupBottomAnchor, -formLayout.getVerticalGap());
					setAnchorPosition(backupTopAnchor, null);
				}
			}
			
			rowNext--;
			
			bottomAnchor = formLayout.getRowBottomAnchor(rowNext);
			bottomPosition = getAnchorPosition(bottomAnchor);
			
			topAnchor = formLayout.getRowTopAnchor(rowNext);
			topPosition = getAnchorPosition(topAnchor);

			if (referencedAnchors.containsKey(backupTopAnchor) || (referencedAnchors.containsKey(backupBottomAnchor)
					&& referencedAnchors.containsKey(bottomAnchor)))
			{
				row--;
				
				if (fixTop && backupTopAnchor == currentConstraints.getTopAnchor())
				{
					int backupEdgeGap = getAnchorGap(formLayout, bottomAnchor);
					
					Integer newValue = backupTopAnchor.getPosition() + bottomAnchor.getPosition() + backupEdgeGap;
					
					setAnchorPosition(backupTopAnchor, newValue);
					anchorPositions.put(backupTopAnchor, newValue);
					
					bottomAnchor.setPosition(-backupEdgeGap);
				}
				else
				if (fixBottom && backupBottomAnchor == currentConstraints.getBottomAnchor())
				{
					int backupEdgeGap = getAnchorGap(formLayout, backupBottomAnchor);
					
					int newValue = backupBottomAnchor.getPosition() + backupTopAnchor.getPosition() + backupEdgeGap;
					
					setAnchorPosition(backupBottomAnchor, -backupEdgeGap);
					anchorPositions.put(backupBottomAnchor, -backupEdgeGap);
					
					setAnchorPosition(backupTopAnchor, newValue);
					anchorPositions.put(backupTopAnchor, newValue);
				}
			}
			else if (!relayouting && fixChain)
			{
				changed = true;
				
				if (!referencedAnchors.containsKey(formLayout.getRowBottomAnchor(row)))
				{
					int topPos = backupTopAnchor.getPosition();
					
					bottomAnchor.setPosition(absoluteBottomPosition + bottomPosition + topPos);
				}
				else
				{
					if (!topAnchor.isAutoSize())
					{
						topAnchor.setPosition(backupTopAnchor.getPosition() + bottomAnchor.getPosition() + topAnchor.getPosition());
					}
					
					bottomAnchor.setPosition(absoluteBottomPosition);
				}
			}
		}
		
		bottomAnchors.add(bottomAnchor);
		
		anchorIndexes.put(bottomAnchor, row);
		anchorIndexes.put(topAnchor, row);
		
		// Every component is converted with the final indexes; after compacting its constraints
		// are rebuilt so they name the renumbered columns and rows.
		for (int i = 0; i < container.getComponentCount(); i++)
		{
			IComponent c = container.getComponent(i);
			
			IConstraints constraints = formLayout.getConstraints(c);

			ConvertedConstraints converted = toConvertedConstraints(constraints);
			
			convertedConstraints.put(c, converted);
			
			if (changed)
			{
				formLayout.setConstraints(c, getConstraints(converted));
			}
		}
		
		// One more pass with relayouting set rebuilds the lists for the compacted layout without
		// compacting again or touching the saved state.
		if (changed)
		{
			if (currentConstraints != null)
			{
				currentConstraints = getConstraints(toConvertedConstraints(currentConstraints));
			}
			
			relayouting = true;
			
			computeAnchors(container);
			
			relayouting = false;
		}
	}
	
	/**
	 * Reads a component's cells from the indexes of its four anchors. An anchor missing from
	 * anchorIndexes belongs to a centered or aligned constraint, and its cell comes from the
	 * anchor it hangs from; which anchors are missing selects the type, missing top and bottom
	 * giving VCENTER_CONSTRAINT, for example. Any other mix throws IllegalArgumentException, and
	 * indexes still missing become 0.
	 */
	private ConvertedConstraints toConvertedConstraints(IConstraints constraints)
	{
		Integer startColumn = anchorIndexes.get(constraints.getLeftAnchor());
		Integer endColumn = anchorIndexes.get(constraints.getRightAnchor());
		
		Integer startRow = anchorIndexes.get(constraints.getTopAnchor());
		Integer endRow = anchorIndexes.get(constraints.getBottomAnchor());
		
		ConstraintType type;
		
		if (startColumn != null && endColumn != null && startRow != null && endRow != null)
		{
			type = ConstraintType.DEFAULT_CONSTRAINT;
		}
		else
		if (startColumn != null && endColumn != null && startRow == null && endRow == null)
		{
			type = ConstraintType.VCENTER_CONSTRAINT;
			
			startRow = anchorIndexes.get(constraints.getTopAnchor().getRelatedAnchor());
			endRow = anchorIndexes.get(constraints.getBottomAnchor().getRelatedAnchor());
		}
		else
		if (startColumn == null && endColumn == null && startRow != null && endRow != null)
		{
			type = ConstraintType.HCENTER_CONSTRAINT;
			
			startColumn = anchorIndexes.get(constraints.getLeftAnchor().getRelatedAnchor());
			endColumn = anchorIndexes.get(constraints.getRightAnchor().getRelatedAnchor());
		}
		else
		if (startColumn == null && endColumn == null && startRow == null && endRow == null)
		{
			type = ConstraintType.CENTER_CONSTRAINT;
			
			startColumn = anchorIndexes.get(constraints.getLeftAnchor().getRelatedAnchor());
			startRow = anchorIndexes.get(constraints.getTopAnchor().getRelatedAnchor());
			
			endColumn = anchorIndexes.get(constraints.getRightAnchor().getRelatedAnchor());
			endRow = anchorIndexes.get(constraints.getBottomAnchor().getRelatedAnchor());
		}
		else
		if (startColumn == null && endColumn != null && startRow != null && endRow != null)
		{
			type = ConstraintType.RIGHT_CONSTRAINT;
			
			startColumn = anchorIndexes.get(constraints.getLeftAnchor().getRelatedAnchor());
		}
		else
		if (startColumn != null && endColumn == null && startRow != null && endRow != null)
		{
			type = ConstraintType.LEFT_CONSTRAINT;
			
			endColumn = anchorIndexes.get(constraints.getRightAnchor().getRelatedAnchor());
		}
		else
		if (startColumn != null && endColumn != null && startRow == null && endRow != null)
		{
			type = ConstraintType.BOTTOM_CONSTRAINT;
			
			startRow = anchorIndexes.get(constraints.getTopAnchor().getRelatedAnchor());
		}
		else
		if (startColumn != null && endColumn != null && startRow != null && endRow == null)
		{
			type = ConstraintType.TOP_CONSTRAINT;

			endRow = anchorIndexes.get(constraints.getBottomAnchor().getRelatedAnchor());
		}
		else
		{
			throw new IllegalArgumentException("Unknown Constraint !!!");
		}
		
		if (startColumn == null)
		{
			startColumn = 0;
		}
		
		if (endColumn == null)
		{
			endColumn = 0;
		}
		
		if (startRow == null)
		{
			startRow = 0;
		}
		
		if (endRow == null)
		{
			endRow = 0;
		}
		
		return new ConvertedConstraints(type, startColumn.intValue(), startRow.intValue(), endColumn.intValue(), endRow.intValue());
	}	
	
	/**
	 * True when relatedAnchor is sourceAnchor itself or lies on its chain of related anchors.
	 */
	protected boolean isRelatedAnchor(IAnchor sourceAnchor, IAnchor relatedAnchor)
	{
		IAnchor anchor = sourceAnchor;
		
		while (anchor != null)
		{
			if (anchor == relatedAnchor)
			{
				return true;
			}
			
			anchor = anchor.getRelatedAnchor();
		}
		return false;
	}
	
	/**
	 * Binary search in a list sorted by absolute position for the first index whose anchor lies
	 * after position, so an equal position inserts after the existing one. Example: positions {10,
	 * 20, 30} and 20 give 2.
	 */
	private int findAnchorIndex(List<IAnchor> anchorList, int position)
	{
		int left = 0;
		int right = anchorList.size();
		
		int index = right / 2;
		
		while (left < right) 
		{
	        if (position < getAbsolutePosition(anchorList.get(index))) 
	        {
	            right = index;
	        }
	        else
	        {
	            left = index + 1;
	        }
	        index = left + (right - left) / 2;
	    }
		
		return index;
	}
	
	/**
	 * Anchor closest to position among those from start to end inclusive, the first found on ties,
	 * or null when none lies in range.
	 */
	protected IAnchor findNearestAnchor(List<IAnchor> anchorList, int position, int start, int end)
	{
		IAnchor bestAnchor = null;
		int bestDistance = Integer.MAX_VALUE;
		
		for (int i = 0; i < anchorList.size(); i++)
		{
			IAnchor anchor = anchorList.get(i);
			
			int anchorPosition = getAbsolutePosition(anchor);
			 
			int distance = Math.abs(anchorPosition - position);
			
			if (distance < bestDistance && anchorPosition >= start && anchorPosition <= end)
			{
				bestAnchor = anchor;
				bestDistance = distance;
			}
		}
		return bestAnchor;
	}
	
	/**
	 * Anchor with the greatest absolute position still below position, or null.
	 */
	protected IAnchor getAnchorBefore(List<IAnchor> anchorList, int position)
	{
		IAnchor bestAnchor = null;
		int bestDistance = Integer.MIN_VALUE;
		
		for (int i = 0; i < anchorList.size(); i++)
		{
			IAnchor anchor = anchorList.get(i);
			
			int anchorPosition = getAbsolutePosition(anchor);
			
			if (anchorPosition < position && anchorPosition > bestDistance)
			{
				bestAnchor = anchor;
				bestDistance = anchorPosition;
			}
		}
		return bestAnchor;
	}
	
	/**
	 * Anchor with the smallest absolute position above position, or null.
	 */
	protected IAnchor getAnchorAfter(List<IAnchor> anchorList, int position)
	{
		IAnchor bestAnchor = null;
		int bestDistance = Integer.MAX_VALUE;
		
		for (int i = 0; i < anchorList.size(); i++)
		{
			IAnchor anchor = anchorList.get(i);
			
			int anchorPosition = getAbsolutePosition(anchor);
			
			if (anchorPosition > position && anchorPosition < bestDistance)
			{
				bestAnchor = anchor;
				bestDistance = anchorPosition;
			}
		}
		return bestAnchor;
	}
	
	/**
	 * Full-length guide at an anchor shifted by gap: a vertical line over the container height for
	 * horizontal anchors, a horizontal line over its width otherwise; a gap of -1 puts it on the
	 * last pixel before the anchor.
	 */
	protected IRectangle getAnchorRectangle(IAnchor anchor, int gap)
	{
		// orientation 0 is horizontal
		if (anchor.getOrientation() == IAnchor.HORIZONTAL)
		{
			return new UIRectangle(getAbsolutePosition(anchor) + gap, 0, 0, containerHeight);
		}
		return new UIRectangle(0, getAbsolutePosition(anchor) + gap, containerWidth, 0);
	}
	
	/**
	 * Inserts anchor at its sorted place unless the list already holds it; the list must already
	 * be sorted by absolute position.
	 */
	protected void addUniqueAnchor(List<IAnchor> anchorList, IAnchor anchor)
	{
		if (!anchorList.contains(anchor))
		{
			anchorList.add(findAnchorIndex(anchorList, getAbsolutePosition(anchor)), anchor);
		}
	}
	
	/**
	 * Index of the first child that lies below the target or shares its row band at or right of
	 * its left edge, or the child count when none does. The arguments are absolute pixel edges,
	 * not cell indexes, and only each child's left, top and bottom are compared.
	 */
	private int findInsertIndex(IContainer container, int startColumn, int startRow, int endColumn, int endRow)
	{
		int count = container.getComponentCount();
		
		for (int i = 0; i < count; i++)
		{
			IComponent current = container.getComponent(i);

			IConstraints constraints = formLayout.getConstraints(current);
			
			int left = getAbsolutePosition(constraints.getLeftAnchor());
			int top = getAbsolutePosition(constraints.getTopAnchor());
			int bottom = getAbsolutePosition(constraints.getBottomAnchor());
						
			// Example: target 100 to 200 across and 50 to 80 down; a child with top 90 is below
			// since 80 <= 90, and one at left 150 with top 40 and bottom 70 shares the band
			// further right.
			if (endRow <= top || (startRow < bottom && top < endRow && startColumn <= left))
			{
				return i;
			}
		}
		return count;
	}
	
    /**
     * Sets only the layout, without analysing anchors, so getConstraints can be used on its own.
     */
    public void initialize(ILayout layout)
    {
        formLayout = (UIFormLayout)layout;
    }
    
	/**
	 * Analyses a container: remembers it, forces stretch alignment on both axes, computes the
	 * anchors and lays the container out.
	 */
	public void initialize(IContainer container)
	{
		lastContainer = container;
		formLayout = (UIFormLayout)container.getLayout();
		
		// 3 is the stretch alignment
		if (formLayout.getHorizontalAlignment() != IAlignmentConstants.ALIGN_STRETCH || formLayout.getVerticalAlignment() != IAlignmentConstants.ALIGN_STRETCH)
		{
			formLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
			formLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		}
		
		computeAnchors(container);
		refreshContainer(container);
	}

	/**
	 * Clears what computeAnchors rebuilds on every pass; the saved state is left to
	 * computeAnchors, which keeps it during the relayout pass.
	 */
	private void clearAnchorLists()
	{
		leftAnchors.clear();
		topAnchors.clear();
		rightAnchors.clear();
		bottomAnchors.clear();
		
		anchorIndexes.clear();
		
		chainedAnchors.clear();
		referencedAnchors.clear();
		
		anchorPositions.clear();
	}
	
	private void clearConvertedConstraints()
	{
		convertedConstraints.clear();
	}

	/**
	 * The <code>ConstraintType</code> represents a constraint type.
	 */
	public enum ConstraintType
	{
		/** the constraint is a default constraint */
		DEFAULT_CONSTRAINT, 
		/** the constraint is a horizontal center constraint */
		HCENTER_CONSTRAINT, 
		/** the constraint is a vertical center constraint */
		VCENTER_CONSTRAINT, 
		/** the constraint is a center constraint */
		CENTER_CONSTRAINT, 
		/** the constraint is a left constraint */
		LEFT_CONSTRAINT, 
		/** the constraint is a top constraint */
		TOP_CONSTRAINT, 
		/** the constraint is a right constraint */
		RIGHT_CONSTRAINT, 
		/** the constraint is a bottom constraint */
		BOTTOM_CONSTRAINT
	}

	/**
	 * The <code>ConvertedConstraints</code> represents constraints from a UIFreeFormLayout converted to the {x,y,width,height} format.
	 */
	public static class ConvertedConstraints implements Cloneable
	{
		/** the start column */
		int startColumn;
		/** the start row */
		int startRow;
		/** the end column */
		int endColumn;
		/** the end row */
		int endRow;
		/** the constraint type */
		ConstraintType constraintType;
	
		/**
		 * Creates a new instance of <code>ConvertedConstraints</code>.
		 */
		public ConvertedConstraints()
		{
			// Indexes stay 0, a single cell at column 0, row 0.
			constraintType = ConstraintType.DEFAULT_CONSTRAINT;
		}
	
		/**
		 * Creates a new instance of <code>ConvertedConstraints</code>.
		 * @param constraintType the constraint type
		 * @param cellLeft the cell left index
		 * @param cellTop the cell top index
		 */
		public ConvertedConstraints(ConstraintType constraintType, int cellLeft, int cellTop)
		{
			this.constraintType = constraintType;
			startColumn = cellLeft;
			startRow = cellTop;
			endColumn = cellLeft;
			endRow = cellTop;
		}
	
		/**
		 * Creates a new instance of <code>ConvertedConstraints</code>.
		 * @param constraintType the constraint type
		 * @param cellLeft the cell left index
		 * @param cellTop the cell top index
		 * @param cellRight the cell right index
		 * @param cellBottom the cell bottm index
		 */
		public ConvertedConstraints(ConstraintType constraintType, int cellLeft, int cellTop, int cellRight, int cellBottom)
		{
			this.constraintType = constraintType;
			startColumn = cellLeft;
			startRow = cellTop;
			endColumn = cellRight;
			endRow = cellBottom;
		}

		/**
		 * Get the constraint type.
		 * @return the constraint type
		 */
		public final ConstraintType getConstraintType()
		{
			return constraintType;
		}

		/**
		 * Set the constraint type.
		 * @param constraintType the constraint type
		 */
		public final void setConstraintType(ConstraintType constraintType)
		{
			this.constraintType = constraintType;
		}

		/**
		 * Get the start column index.
		 * @return the start column index
		 */
		public final int getStartColumn()
		{
			return startColumn;
		}

		/**
		 * Set the start column index.
		 * @param startColumn the start column index
		 */
		public final void setStartColumn(int startColumn) 
		{
			this.startColumn = startColumn;
		}

		/**
		 * Get the end column index.
		 * @return the end column index
		 */
		public final int getEndColumn()
		{
			return endColumn;
		}

		/**
		 * Set the end column index.
		 * @param endColumn the end column index
		 */
		public final void setEndColumn(int endColumn) 
		{
			this.endColumn = endColumn;
		}

		/**
		 * Get the start row index.
		 * @return the start row index
		 */
		public final int getStartRow()
		{
			return startRow;
		}

		/**
		 * Set the start row index.
		 * @param row the start row index
		 */
		public final void setStartRow(int row) 
		{
			this.startRow = row;
		}

		/**
		 * Get the end row index.
		 * @return the end row index
		 */
		public final int getEndRow()
		{
			return endRow;
		}

		/**
		 * Set the end row index.
		 * @param endRow the end row index
		 */
		public final void setEndRow(int endRow) 
		{
			this.endRow = endRow;
		}
	
		/**
		 * Gets if the cell contains the given value. 
		 * @param column the column which should contained by the cell
		 * @return if the cell contains the column or not
		 */
		public final boolean containsColumn(int column)
		{
			// Negative indexes are compared after convertToPositiv, so right-side columns order
			// after all left-side ones.
			column = convertToPositiv(column);
			return column >= convertToPositiv(startColumn) && column <= convertToPositiv(endColumn);
		}
	
		/**
		 * Gets if the cell contains the given value. 
		 * @param row the row which should contained by the cell
		 * @return if the row contains the column or not
		 */
		public final boolean containsRow(int row)
		{
			// Rows use the same ordering as columns.
			row = convertToPositiv(row);
			return row >= convertToPositiv(startRow) && row <= convertToPositiv(endRow);
		}
	
		/**
		 * Gets if the cell contains the given value. 
		 * @param column the column which should contained by the cell
		 * @param row the row which should contained by the cell
		 * @return if the cell contains the column and row or not
		 */
		public final boolean contains(int column, int row)
		{
			return containsColumn(column) && containsRow(row);
		}
	
		/**
		 * Gets if the two cell have intersecting range. 
		 * @param other the other cell to check
		 * @return if the two cell have intersecting range or not
		 */
		public final boolean intersects(ConvertedConstraints other)
		{
			// Overlap on both axes with the same ordering; ranges that share an end cell
			// intersect, since the bounds are inclusive.
			return convertToPositiv(startColumn) <= convertToPositiv(other.endColumn) && convertToPositiv(endColumn) >= convertToPositiv(other.startColumn)
					&& convertToPositiv(startRow) <= convertToPositiv(other.endRow) && convertToPositiv(endRow) >= convertToPositiv(other.startRow);
		}
	
		/**
		 * Gets if the cell has intersecting range on the given column. 
		 * @param column the column to check
		 * @return if the cell has intersecting range on the column or not
		 */
		public final boolean isColumnBetween(int column)
		{
			// Strictly inside: for the range 1 to 3 only 2 lies between.
			int intClm = convertToPositiv(column);
			return intClm > convertToPositiv(startColumn) && intClm < convertToPositiv(endColumn);
		}
	
		/**
		 * Gets if the cell has intersecting range on the given row. 
		 * @param row the row to check
		 * @return if the cell has intersecting range on the row or not
		 */
		public final boolean isRowBetween(int row)
		{
			int intRow = convertToPositiv(row);
			return intRow > convertToPositiv(startRow) && intRow < convertToPositiv(endRow);
		}
	
		/**
		 * Inserts a new column in the constraints.
		 * @param column the new column to insert(a negative number compact an existing column)
		 * @param fillInsertingCell if the new column should fill the constraints or not
		 */
		public final void insertColumn(int column, boolean fillInsertingCell)
		{
			// A negative column counts from the right, so ranges at or beyond it move further out.
			// Example: insertColumn(-2, false) turns -3..-3 into -4..-4 and leaves -1..-1 alone.
			if (column < 0)
			{
				if (startColumn <= column)
				{
					startColumn--;
				}
				if ((fillInsertingCell && endColumn == column) || endColumn < column)
				{
					endColumn--;
				}
			}
			else
			{
				// Example: insertColumn(2, false) turns 1..2 into 1..3, widening over the new
				// column, and 2..2 into 2..3; with fill true 2..2 becomes 3..3.
				if ((fillInsertingCell && startColumn == column) || startColumn > column)
				{
					startColumn++;
				}
				if (endColumn >= column)
				{
					endColumn++;
				}
			}
		}
	
		/**
		 * Inserts a new row in the constraints.
		 * @param row the new row to insert(a negative number compact an existing row)
		 * @param fillInsertingCell if the new row should fill the constraints or not
		 */
		public final void insertRow(int row, boolean fillInsertingCell)
		{
			// Rows follow the same rules as insertColumn.
			if (row < 0)
			{
				if (startRow <= row)
				{
					startRow--;
				}
				if ((fillInsertingCell && endRow == row) || endRow < row)
				{
					endRow--;
				}
			}
			else
			{
				if ((fillInsertingCell && startRow == row) || startRow > row)
				{
					startRow++;
				}
				if (endRow >= row)
				{
					endRow++;
				}
			}
		}
	
		/**
		 * Checks if the constraints is a single column.
		 * @return if the constraints is a single column or not
		 */
		public final boolean isSingleColumn()
		{
			return startColumn == endColumn;
		}
	
		/**
		 * Checks if the constraints is a single row.
		 * @return if the constraints is a single row or not
		 */
		public final boolean isSingleRow()
		{
			return startRow == endRow;
		}

		/**
		 * Converts the given value to a positive value (0 or bigger). 
		 * @param value the value to convert
		 * @return the positive value
		 */
		public static final int convertToPositiv(int value)
		{
			// Clears the sign bit: values from 0 up stay, -1 becomes 2147483647 and -2 becomes
			// 2147483646, so converted values order left-side columns first and right-side ones
			// after, with -1 last.
			return value & 0x7FFFFFFF;
		}
	
		/**
		 * {@inheritDoc}
		 */
		@Override
		public ConvertedConstraints clone()
		{
			// Object.clone copies the four indexes and the type, a full copy for primitives and an
			// enum; the catch can not trigger because the class implements Cloneable.
			try
			{
				return (ConvertedConstraints)super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				return null;
			}
		}
	
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			StringBuilder sbReturn = new StringBuilder();
			sbReturn.append("ConvertedConstraints [");
			sbReturn.append(startColumn);
			sbReturn.append(", ");
			sbReturn.append(startRow);
			sbReturn.append(", ");
			sbReturn.append(endColumn);
			sbReturn.append(", ");
			sbReturn.append(endRow);
			sbReturn.append(", ");
			sbReturn.append(constraintType);
			sbReturn.append("]");
		
			return sbReturn.toString();
		}
	}

}
