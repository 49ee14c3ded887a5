package com.obnodor.apps.components.layout;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.components.LabelControl;
import com.obnodor.util.type.StringUtil;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.UIResource;
import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.Style;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.component.IPlaceholder;
import jvx.rad.ui.layout.IFormLayout;

/**
 * The <code>AdvancedFormLayout</code> class is a layout manager that lays out a container's
 * components in a rectangular grid.
 * With the use of constraints components are placed into grid cells using one or more
 * rows or columns. Components are positioned and moved by anchors.
 * Components placed on default column and row anchors get a label, positioned as
 * configured by the {@link LabelPosition}.
 */
public class AdvancedFormLayout extends UIFormLayout
{
    
  /**
   * The position of the labels of the components.
   */
  public enum LabelPosition {
      
      /**
       * Labels on the left side of the related component.
       */
      Left,
      /**
       * Labels on the top side of the related component.
       */
      Top,
      
      /**
       * If the component is a {@link IPlaceholder}, the label text will be set on the placeholder.
       */
      Placeholder,
      
      /**
       * Labels hidden.
       */
      None
      
  }

  /** Factory default label position for the different layout mode. */
  private static HashMap<ResponsiveUtil.LayoutMode, LabelPosition> hmpFactoryDefaultLabelPosition = new HashMap<>();
  /** Default label position for the different layout mode. */
  private static HashMap<ResponsiveUtil.LayoutMode, LabelPosition> hmpDefaultLabelPosition = new HashMap<>();
    
  /** Default vertical space between the component and the label. */
  private static int defaultVerticalLabelGap = -1;
  
  /** Default horizontal space between the component and the label. */
  private static int defaultHorizontalLabelGap = 5;
  
  /** Default vertical space between different components. */
  private static int defaultVerticalGap = 5;
  
  /** Default horizontal space between different components. */
  private static int defaultHorizontalGap = 10;
  
  /** Default horizontal alignement of left labels. */
  private static int defaultHorizontalLeftLabelAlignment = 0;
  
  /** Default horizontal alignement of top labels. */
  private static int defaultHorizontalTopLabelAlignment = 0;
  
  /** The counter for anchors. */
  private transient int anchorCounter = 0;
  
  /** The border anchor on the top side. */
  private transient UIAnchor topBorderAnchor;
  /** The border anchor on the left side. */
  private transient UIAnchor leftBorderAnchor;
  /** The border anchor on the bottom side. */
  private transient UIAnchor bottomBorderAnchor;
  /** The border anchor on the right side. */
  private transient UIAnchor rightBorderAnchor;
  
  /** A list of all components whose label text must be detected. */
  private transient List<IComponent> labelsToDetect = new ArrayList<IComponent>();
  
  /** Cache of default anchors for the left side of the components. */
  private transient List<UIAnchor> leftDefaultAnchors = new ArrayList<UIAnchor>();
  /** Cache of default anchors for the top side of the components. */
  private transient List<UIAnchor> topDefaultAnchors = new ArrayList<UIAnchor>();
  /** Cache of default anchors for the right side of the components. */
  private transient List<UIAnchor> rightDefaultAnchors = new ArrayList<UIAnchor>();
  /** Cache of default anchors for the bottom side of the components. */
  private transient List<UIAnchor> bottomDefaultAnchors = new ArrayList<UIAnchor>();
  
  /** The label texts of the components. */
  private transient Map<IComponent, String> labelTexts = new WeakHashMap<IComponent, String>();
  /** The label tool tip texts of the components. */
  private transient Map<IComponent, String> labelToolTipTexts = new WeakHashMap<IComponent, String>();
  
  /** The labels of the components. */
  private transient Map<IComponent, UILabel> labels = new HashMap<IComponent, UILabel>();
  
  /** The label positions for the related {@link ResponsiveUtil.LayoutMode}. */
  private transient HashMap<ResponsiveUtil.LayoutMode, LabelPosition> hmpLabelPosition = new HashMap<ResponsiveUtil.LayoutMode, LabelPosition>();
  /** The current label position. */
  private transient LabelPosition currentLabelPosition;
  
  /** The actual horizontal space between the component and the label. */
  private transient int horizontalLabelGap;
  /** The actual vertical space between the component and the label. */
  private transient int verticalLabelGap;
  /** The actual horizontal alignment of all left labels. */
  private transient int horizontalLeftLabelAlignment;
  /** The actual horizontal alignment of all top labels. */
  private transient int horizontalTopLabelAlignment;
  
  /** The last vertical gap between the components. */
  private transient int lastVerticalGap;
  /** The last horizontal gap between the components. */
  private transient int lastHorizontalGap;
  
  /** A list of all horizontal anchors. */
  private List<IAnchor> horizontalAnchors = new ArrayList<IAnchor>();
  
  /** A list of all vertical anchors. */
  private List<IAnchor> verticalAnchors = new ArrayList<IAnchor>();
  
  /** Is design mode. */
  private transient boolean designMode = Beans.isDesignTime();
  
  static 
  {
      hmpFactoryDefaultLabelPosition.put(ResponsiveUtil.LayoutMode.Full, LabelPosition.Left);
      hmpDefaultLabelPosition.putAll(hmpFactoryDefaultLabelPosition);
  }
  
  /**
   * Creates a default <code>AdvancedFormLayout</code>.
   */
  public AdvancedFormLayout()
  {
      super();

      // The instance copies the static defaults at construction; later changes to the static
      // defaults do not affect existing layouts.
      hmpLabelPosition.putAll(hmpDefaultLabelPosition);
      currentLabelPosition = getLabelPosition();
      
      // These setters call initAnchors, which reads currentLabelPosition, so the label position
      // must be set first.
      setHorizontalGap(getDefaultHorizontalGap());
      setVerticalGap(getDefaultVerticalGap());
      setHorizontalLabelGap(getDefaultHorizontalLabelGap());
      setVerticalLabelGap(getDefaultVerticalLabelGap());
      setHorizontalLeftLabelAlignment(getDefaultHorizontalLeftLabelAlignment());
      setHorizontalTopLabelAlignment(getDefaultHorizontalTopLabelAlignment());
      
      // Border anchors wrap the underlying layout's borders; the bottom and right ones use index
      // -1 to match negative row and column numbering.
      topBorderAnchor = new UIAnchor(this, null, 0, uiResource.getTopAnchor(), "t");
      leftBorderAnchor = new UIAnchor(this, null, 0, uiResource.getLeftAnchor(), "l");
      bottomBorderAnchor = new UIAnchor(this, null, -1, uiResource.getBottomAnchor(), "b");
      rightBorderAnchor = new UIAnchor(this, null, -1, uiResource.getRightAnchor(), "r");
    }

    /**
     * Creates a <code>AdvancedFormLayout</code> with the specified label position.
     * @param pLabelPosition the position of the labels
     */
    public AdvancedFormLayout(LabelPosition pLabelPosition)
    {
        this();
        
        setLabelPosition(pLabelPosition);
    }

    /**
     * Sets the <code>IConstraints</code> for the specified component. 
     */
    @Override
    public void setConstraints(IComponent pComp, IConstraints pConstraints) 
    {
      // Passing null for a component that already has constraints removes its generated label from
      // both the native parent and the internal component list.
      if (componentConstraints.containsKey(pComp) && pConstraints == null)
      {
        UILabel label = labels.remove(pComp);
        if (label != null)
        {
          if (label.getUIResource().getParent() != null)
          {
            label.getUIResource().getParent().remove(label.getUIResource());
          }
          removeInternalComponent((UIContainer)pComp.getParent(), label);
        }
      }
      else if (!componentConstraints.containsKey(pComp))
      {
        IContainer parent = pComp.getParent();
        UIConstraints constraints = null;
        
        if (pConstraints instanceof UIConstraints)
        {
          constraints = (UIConstraints)pConstraints;
        }
        else
        {
          // if the new component is at the end of the list it can be added incrementally
          
          int        zOrder = parent.indexOf(pComp);
          UIConstraints consBefore;
          
          if (zOrder == parent.getComponentCount() - 1)
          {
            if (zOrder == 0)
            {
              consBefore = null;
            }
            else
            {
              consBefore = (UIConstraints)getConstraints(parent.getComponent(zOrder - 1));
            }
            
            if (consBefore == null)
            {
              constraints = getConstraints(0, 0);
            }
            else
            {
              // calculates row and column manually
              
              int col = consBefore.getLeftAnchor().getIndex() + 1;
              int row = consBefore.getTopAnchor().getIndex();
              
              if (pConstraints == NEWLINE || (pConstraints == null && col % getNewlineCount() == 0))
              {
                constraints = getConstraints(0, row + 1);
              }
              else if (pConstraints == null)
              {
                constraints = getConstraints(col, row);
              }
            }
          }

          // Reached when the component is not last in z-order, or when the constraint is neither
          // null nor NEWLINE.
          if (constraints == null)
          {
            throw new IllegalArgumentException("Constraint " + pConstraints + " is not allowed!");
          }
          
          pConstraints = constraints;
        }
        
        // a label is only created if the component is placed on default column and row anchors
        if ((leftDefaultAnchors.contains(constraints.leftAnchor) || rightDefaultAnchors.contains(constraints.leftAnchor)) &&
            (topDefaultAnchors.contains(constraints.topAnchor) || bottomDefaultAnchors.contains(constraints.topAnchor)))
        {
          UILabel label = new UILabel();
          String text = getLabelTextIntern(pComp);
          
          // After notify the final component name may not be known yet, so the label gets a marker
          // name that configureConstraints replaces with the component name plus "_L".
          if (isNotified())
          {
            // Detect later the real name.
            label.setName("temporary");
          }
          else if (text == null)
          {
            // Detect the text on notify.
            labelsToDetect.add(pComp);
          }
          labels.put(pComp, label);
          setLabelTextIntern(pComp, text);
          setLabelToolTipTextIntern(pComp, getLabelToolTipTextIntern(pComp));
    
          if (parent != null)
          {
            addInternalComponent((UIContainer)pComp.getParent(), label);
          }
        }
        
        // Table controls are excluded even though they may be panels.
        if (designMode && pComp instanceof UIPanel && !(pComp instanceof ITableControl))
        {
          // Empty panels get no margins in design mode.
          
          IContainer cont = (IContainer)pComp;
          ILayout<?> layout = cont.getLayout();
          
          if (layout != null && cont.getComponentCount() == 0)
          {
            layout.setMargins(new UIInsets(0, 0, 0, 0));
            
            // Only a plain UIFormLayout is switched to non-responsive, and only if responsive mode
            // was not set explicitly.
            if ((layout.getClass() == UIFormLayout.class) && (!((UIFormLayout)layout).isResponsiveSet()))
            {
              ((UIFormLayout)layout).setResponsive(Boolean.FALSE);
            }
          }
        }
      }
      else if (isNotified())
      {
        UILabel label = labels.get(pComp);
        
        if (label != null)
        {
          // Position of label may have changed.
          
          IContainer parent = ((UIComponent)pComp).getComponentUIResource().getParent();
          IFormLayout layout = (IFormLayout)parent.getLayout();
          IConstraints labelConstraints = getLabelConstraints((UIConstraints)pConstraints);
          
          if (labelConstraints != null)
          {
            layout.setConstraints(label.getUIResource(), labelConstraints);
          }
        }
      }
      
      // Always delegated so the base layout stores the constraints in every branch.
      super.setConstraints(pComp, pConstraints);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNotify(UIContainer pContainer)
    {
        // Labels must be detected before they are named and before the base notify triggers
        // configureConstraints.
        detectLabels();
        
        for (Map.Entry<IComponent, UILabel> compLabel : labels.entrySet())
        {
            compLabel.getValue().setName(compLabel.getKey().getName() + "_L");
        }

        super.addNotify(pContainer);
    }
    
    /**
     * Gets the anchor on the left edge of the bounding box.
     *
     * @return the anchor
     */
    @Override
    public IAnchor getLeftAnchor()
    {
      return leftBorderAnchor;
    }

    /**
     * Gets the anchor on the right edge of the bounding box.
     *
     * @return the anchor
     */
    @Override
    public IAnchor getRightAnchor()
    {
      return rightBorderAnchor;
    }

    /**
     * Gets the anchor on the top edge of the bounding box.
     *
     * @return the anchor
     */
    @Override
    public IAnchor getTopAnchor()
    {
      return topBorderAnchor;
    }

    /**
     * Gets the anchor on the bottom edge of the bounding box.
     *
     * @return the anchor
     */
    @Override
    public IAnchor getBottomAnchor()
    {
      return bottomBorderAnchor;
    }
    
    /*
     * (non-Javadoc)
     * @see jvx.rad.ui.layout.IFormLayout#getLeftMarginAnchor()
     */
    @Override
    public IAnchor getLeftMarginAnchor()
    {
        return getColumnLeftAnchor(0);
    }
    
    /*
     * (non-Javadoc)
     * @see jvx.rad.ui.layout.IFormLayout#getRightMarginAnchor()
     */
    @Override
    public IAnchor getRightMarginAnchor()
    {
        // -1 addresses the last column from the right border.
        return getColumnRightAnchor(-1);
    }
    
    /**
     * Gets the top anchor of the first row.
     *
     * @return the anchor
     */
    public IAnchor getTopMarginAnchor()
    {
      return getRowTopAnchor(0);
    }

    /**
     * Gets the bottom anchor of the last row.
     *
     * @return the anchor
     */
    public IAnchor getBottomMarginAnchor()
    {
      return getRowBottomAnchor(-1);
    }  
    
    /*
     * (non-Javadoc)
     * @see jvx.rad.ui.layout.IFormLayout#getColumnLeftAnchor(int)
     */
    @Override
    public IAnchor getColumnLeftAnchor(int pColumnIndex)
    {
      return createHorizontalDefaultAnchors(pColumnIndex)[0];
    }

    /*
     * (non-Javadoc)
     * @see jvx.rad.ui.layout.IFormLayout#getColumnRightAnchor(int)
     */
    @Override
    public IAnchor getColumnRightAnchor(int pColumnIndex) 
    {
      return createHorizontalDefaultAnchors(pColumnIndex)[1];
    }
    
    /*
     * (non-Javadoc)
     * @see jvx.rad.ui.layout.IFormLayout#getRowTopAnchor(int)
     */
    @Override
    public IAnchor getRowTopAnchor(int pRowIndex)
    {
      return createVerticalDefaultAnchors(pRowIndex)[0];
    }

    /*
     * (non-Javadoc)
     * @see jvx.rad.ui.layout.IFormLayout#getRowBottomAnchor(int)
     */
    @Override
    public IAnchor getRowBottomAnchor(int pRowIndex)
    {
      return createVerticalDefaultAnchors(pRowIndex)[1];
    }
    
    /*
     * (non-Javadoc)
     * @see jvx.rad.ui.layout.IFormLayout#createAnchor(jvx.rad.ui.layout.IFormLayout.IAnchor)
     */
    @Override
    public UIAnchor createAnchor(IAnchor pRelatedAnchor) 
    {
        UIAnchor relatedAnchor = (UIAnchor) pRelatedAnchor;
        // The new anchor keeps the related anchor's index so grid lookups still see it as
        // belonging to that row or column.
        return new UIAnchor(this, relatedAnchor, relatedAnchor.getIndex(), uiResource.createAnchor(relatedAnchor.getUIResource()));
    }
    
    /*
     * (non-Javadoc)
     * @see jvx.rad.ui.layout.IFormLayout#createAnchor(jvx.rad.ui.layout.IFormLayout.IAnchor, int)
     */
    @Override
    public UIAnchor createAnchor(IAnchor pRelatedAnchor, int pPosition) 
    {
        UIAnchor relatedAnchor = (UIAnchor) pRelatedAnchor;
        return new UIAnchor(this, relatedAnchor, relatedAnchor.getIndex(), uiResource.createAnchor(relatedAnchor.getUIResource(), pPosition));
    }
    
    /**
     * Gets the constraints for the specified cell.
     *
     * @param pColumn the column
     * @param pRow the row
     * @return the constraints of the component
     */
    @Override
    public UIConstraints getConstraints(int pColumn, int pRow)
    {
      return getConstraints(pColumn, pRow, pColumn, pRow);
    }
    
    /**
     * Gets the constraints for the specified cells.
     *
     * @param pBeginColumn begin column
     * @param pBeginRow begin row
     * @param pEndColumn end column
     * @param pEndRow end row
     * @return the constraints
     */
    @Override
    public UIConstraints getConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
    {
      return getConstraints(
          getRowTopAnchor(pBeginRow),
          getColumnLeftAnchor(pBeginColumn),
          getRowBottomAnchor(pEndRow),
          getColumnRightAnchor(pEndColumn));
    }
    
    /**
     * Gets the constraints for the specified anchors.
     *
     * @param pTopAnchor the top anchor
     * @param pLeftAnchor the left anchor
     * @param pBottomAnchor the bottom anchor
     * @param pRightAnchor the right anchor
     * @return the constraints
     */
    @Override
    public UIConstraints getConstraints(IAnchor pTopAnchor, IAnchor pLeftAnchor, IAnchor pBottomAnchor, IAnchor pRightAnchor) 
    {
      return new UIConstraints(this, (UIAnchor)pTopAnchor, (UIAnchor)pLeftAnchor, (UIAnchor)pBottomAnchor, (UIAnchor)pRightAnchor);
    }
    
    /**
     * Gets constraints for the specified cells with new top and bottom anchors, to support vertical centering.
     *
     * @param pBeginColumn begin column
     * @param pBeginRow begin row
     * @param pEndColumn end column
     * @param pEndRow end row
     * @return the vertical center aligned constraints
     */
    @Override
    public IConstraints getVCenterConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
    {
      UIConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);
      // Fresh top and bottom anchors related to the cell's anchors let the component float between
      // them instead of stretching.
      result.setTopAnchor(createAnchor(result.getTopAnchor()));
      result.setBottomAnchor(createAnchor(result.getBottomAnchor()));
      return result;
    }
    
    /**
     * Gets constraints for the specified cells with new left and right anchors, to support horizontal centering.
     *
     * @param pBeginColumn begin column
     * @param pBeginRow begin row
     * @param pEndColumn end column
     * @param pEndRow end row
     * @return the horizontal center aligned constraints
     */  
    @Override
    public IConstraints getHCenterConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
    {
      IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);
      result.setLeftAnchor(createAnchor(result.getLeftAnchor()));
      result.setRightAnchor(createAnchor(result.getRightAnchor()));
      return result;
    }
    
    /**
     * Gets constraints for the specified cells with new anchors on all sides, to support vertical and horizontal centering.
     *
     * @param pBeginColumn begin column
     * @param pBeginRow begin row
     * @param pEndColumn end column
     * @param pEndRow end row
     * @return the horizontal and vertical center aligned constraints
     */  
    @Override
    public IConstraints getCenterConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
    {
      IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);
      result.setLeftAnchor(createAnchor(result.getLeftAnchor()));
      result.setRightAnchor(createAnchor(result.getRightAnchor()));
      result.setTopAnchor(createAnchor(result.getTopAnchor()));
      result.setBottomAnchor(createAnchor(result.getBottomAnchor()));
      return result;
    }
    
    /**
     * Gets top aligned constraints for the specified cells.
     *
     * @param pBeginColumn begin column
     * @param pBeginRow begin row
     * @param pEndColumn end column
     * @param pEndRow end row
     * @return the top aligned constraints
     */
    @Override
    public IConstraints getTopAlignedConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
    {
      IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);
      // Setting an anchor to null makes the constraints create one related to the opposite anchor,
      // so the component takes its preferred size from that side.
      result.setBottomAnchor(null);
      return result;
    }
    
    /**
     * Gets bottom aligned constraints for the specified cells.
     *
     * @param pBeginColumn begin column
     * @param pBeginRow begin row
     * @param pEndColumn end column
     * @param pEndRow end row
     * @return the bottom aligned constraints
     */
    @Override
    public IConstraints getBottomAlignedConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
    {
      IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);
      result.setTopAnchor(null);
      return result;
    }
    
    /**
     * Gets left aligned constraints for the specified cells.
     *
     * @param pBeginColumn begin column
     * @param pBeginRow begin row
     * @param pEndColumn end column
     * @param pEndRow end row
     * @return the left aligned constraints
     */
    @Override
    public IConstraints getLeftAlignedConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
    {
      IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);
      result.setRightAnchor(null);
      return result;
    }
    
    /**
     * Gets right aligned constraints for the specified cells.
     *
     * @param pBeginColumn begin column
     * @param pBeginRow begin row
     * @param pEndColumn end column
     * @param pEndRow end row
     * @return the right aligned constraints
     */
    @Override
    public IConstraints getRightAlignedConstraints(int pBeginColumn, int pBeginRow, int pEndColumn, int pEndRow)
    {
      IConstraints result = getConstraints(pBeginColumn, pBeginRow, pEndColumn, pEndRow);
      result.setLeftAnchor(null);
      return result;
    }
    
    /**
     * Fill in the anchors until pAnchor is already part of pAnchors (otherwise we found a cycle).
     *
     * @param pAnchors the list of anchors
     * @param pAnchor the anchor to follow
     */
    private void fillInAnchors(List<IAnchor> pAnchors, IAnchor pAnchor)
    {
      // Anchors are inserted at a fixed position, so each chain ends up ordered from root to leaf
      // after the anchors already present; the walk stops at an anchor already collected, which
      // also ends cycles.
      for(int pos = pAnchors.size(); pAnchor != null && !pAnchors.contains(pAnchor); pAnchor = pAnchor.getRelatedAnchor()) 
      {
        pAnchors.add(pos, pAnchor);
      }
    }
    
    /**
     * Gets the horizontal anchors.
     *
     * @return the horizontal anchors
     */
    public IAnchor[] getHorizontalAnchors()
    {
      horizontalAnchors.clear();
      
      for (IConstraints constraints : componentConstraints.values())
      {
        fillInAnchors(horizontalAnchors, constraints.getLeftAnchor());
        fillInAnchors(horizontalAnchors, constraints.getRightAnchor());
      }
      return horizontalAnchors.toArray(new IAnchor[horizontalAnchors.size()]);
    }
    
    /**
     * Gets the vertical anchors.
     *
     * @return the vertical anchors
     */
    public IAnchor[] getVerticalAnchors()
    {
      verticalAnchors.clear();
      
      for(IConstraints constraints : componentConstraints.values())
      {
        fillInAnchors(verticalAnchors, constraints.getTopAnchor());
        fillInAnchors(verticalAnchors, constraints.getBottomAnchor());
      }
      return verticalAnchors.toArray(new IAnchor[verticalAnchors.size()]);
    }    

    /**
     * Sets the horizontal gap between unrelated components.
     *
     * @param pHorizontalGap the horizontal gap
     */
    @Override
    public void setHorizontalGap(int pHorizontalGap) 
    {
      super.setHorizontalGap(pHorizontalGap);
      
      initAnchors();
    }
    
    /**
     * Sets the vertical gap between unrelated components.
     *
     * @param pVerticalGap the vertical gap
     */
    @Override
    public void setVerticalGap(int pVerticalGap) 
    {
      super.setVerticalGap(pVerticalGap);
      
      initAnchors();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isPossibleAttachedComponent(UIEditor pEditor, ICellEditor pCellEditor) throws Exception
    {
        if (pCellEditor instanceof IChoiceCellEditor)
        {
            // A choice editor may be attached only when it shows no visible side or top label.
            if (!StringUtil.isEmpty(getLabelText(pEditor)) && 
                (getLabelPosition() != LabelPosition.None && getLabelPosition() != LabelPosition.Placeholder))
            {
                return false;
            }
            return true;
        }
        else
        {
            return super.isPossibleAttachedComponent(pEditor, pCellEditor);
        }
    }
    
    /**
     * Gets the default horizontal gap between unrelated components.
     *
     * @return the horizontal gap
     */
    public static int getDefaultHorizontalGap() 
    {
      return defaultHorizontalGap;
    }
    
    /**
     * Sets the default horizontal gap between unrelated components.
     *
     * @param pDefaultHorizontalGap the new default horizontal gap
     */
    public static void setDefaultHorizontalGap(int pDefaultHorizontalGap) 
    {
      AdvancedFormLayout.defaultHorizontalGap = pDefaultHorizontalGap;
    }
    
    /**
     * Gets the default vertical gap between unrelated components.
     *
     * @return the vertical gap
     */
    public static int getDefaultVerticalGap() 
    {
      return defaultVerticalGap;
    }
    
    /**
     * Sets the default vertical gap between unrelated components.
     *
     * @param pDefaultVerticalGap the new default vertical gap
     */
    public static void setDefaultVerticalGap(int pDefaultVerticalGap) 
    {
      AdvancedFormLayout.defaultVerticalGap = pDefaultVerticalGap;
    }
    
    /**
     * Gets the default horizontal space between the component and the label.
     *
     * @return the default horizontal gap
     */
    public static int getDefaultHorizontalLabelGap()
    {
      return defaultHorizontalLabelGap;
    }
    
    /**
     * Sets the default horizontal space between the component and the label.
     *
     * @param pHorizontalGap the horizontal gap
     */
    public static void setDefaultHorizontalLabelGap(int pHorizontalGap)
    {
      AdvancedFormLayout.defaultHorizontalLabelGap = pHorizontalGap;
    }
    
    /**
     * Gets the default vertical space between the component and the label.
     *
     * @return the default vertical gap
     */
    public static int getDefaultVerticalLabelGap()
    {
      return defaultVerticalLabelGap;
    }
    
    /**
     * Sets the default vertical space between the component and the label.
     *
     * @param pVerticalGap the vertical gap
     */
    public static void setDefaultVerticalLabelGap(int pVerticalGap)
    {
      AdvancedFormLayout.defaultVerticalLabelGap = pVerticalGap;
    }
    
    /**
     * Gets the default horizontal alignement of left labels.
     *
     * @return the default horizontal alignement
     */
    public static int getDefaultHorizontalLeftLabelAlignment()
    {
      return defaultHorizontalLeftLabelAlignment;
    }
    
    /**
     * Sets the default horizontal alignement of left labels.
     *
     * @param pDefaultHorizontalLeftLabelAlignment the new default horizontal alignement
     */
    public static void setDefaultHorizontalLeftLabelAlignment(int pDefaultHorizontalLeftLabelAlignment)
    {
      AdvancedFormLayout.defaultHorizontalLeftLabelAlignment = pDefaultHorizontalLeftLabelAlignment;
    }
    
    /**
     * Gets the default horizontal alignement of top labels.
     *
     * @return the default horizontal alignement
     */
    public static int getDefaultHorizontalTopLabelAlignment()
    {
      return defaultHorizontalTopLabelAlignment;
    }
    
    /**
     * Sets the default horizontal alignement of top labels.
     *
     * @param pDefaultHorizontalTopLabelAlignment the new default horizontal alignement
     */
    public static void setDefaultHorizontalTopLabelAlignment(int pDefaultHorizontalTopLabelAlignment)
    {
      AdvancedFormLayout.defaultHorizontalTopLabelAlignment = pDefaultHorizontalTopLabelAlignment;
    }
    
    /**
     * Gets the horizontal space between the component and the label.
     *
     * @return the horizontal gap
     */
    public int getHorizontalLabelGap()
    {
      return horizontalLabelGap;
    }
    
    /**
     * Sets the horizontal space between the component and the label.
     *
     * @param pHorizontalLabelGap the horizontal gap
     */
    public void setHorizontalLabelGap(int pHorizontalLabelGap)
    {
      this.horizontalLabelGap = pHorizontalLabelGap;
      
      initAnchors();
    }
    
    /**
     * Gets the vertical space between the component and the label.
     *
     * @return the vertical gap
     */
    public int getVerticalLabelGap()
    {
      return verticalLabelGap;
    }
    
    /**
     * Sets the vertical space between the component and the label.
     *
     * @param pVerticalLabelGap the vertical gap
     */
    public void setVerticalLabelGap(int pVerticalLabelGap)
    {
      this.verticalLabelGap = pVerticalLabelGap;
      
      initAnchors();
    }
    
    /**
     * Gets the horizontal alignment of all left labels.
     *
     * @return the horizontal alignment
     */
    public int getHorizontalLeftLabelAlignment()
    {
      return horizontalLeftLabelAlignment;
    }
    
    /**
     * Sets the horizontal alignment of all left labels.
     *
     * @param pHorizontalLeftLabelAlignment the horizontal alignment
     */
    public void setHorizontalLeftLabelAlignment(int pHorizontalLeftLabelAlignment)
    {
      this.horizontalLeftLabelAlignment = pHorizontalLeftLabelAlignment;
      
      initLabelAlignment();
    }
    
    /**
     * Gets the horizontal alignment of all top labels.
     *
     * @return the horizontal alignment
     */
    public int getHorizontalTopLabelAlignment()
    {
      return horizontalTopLabelAlignment;
    }
    
    /**
     * Sets the horizontal alignment of all top labels.
     *
     * @param pHorizontalTopLabelAlignment the horizontal alignment
     */
    public void setHorizontalTopLabelAlignment(int pHorizontalTopLabelAlignment)
    {
      this.horizontalTopLabelAlignment = pHorizontalTopLabelAlignment;
      
      initLabelAlignment();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureResponsiveModeIntern(ResponsiveUtil.LayoutMode pMode)
    {
        // The label position for the mode comes from the responsive parameter "labelPosition",
        // with the Small and Mini settings as defaults.
        setCurrentLabelPosition(LabelPosition.valueOf(ResponsiveUtil.getResponsiveParameter(getContainer(),
                                                                                            this,
                                                                                            pMode,
                                                                                            "labelPosition",
                                                                                            getLabelPositionSmall(),
                                                                                            getLabelPositionMini())));
        
        super.configureResponsiveModeIntern(pMode);
    }

    /**
     * Detects the label text of all components.
     */
    protected void detectLabels()
    {
        // A copy is taken and the list cleared before processing, so anything queued during
        // detection waits for the next call.
        IComponent[] components = labelsToDetect.toArray(new IComponent[labelsToDetect.size()]);
        labelsToDetect.clear();
        
        for (IComponent comp : components)
        {
            setLabelTextIntern(comp, getLabelTextIntern(comp));
        }
        
        initAnchors();
    }
    
    /**
     * Updates the label text of all components using default text detection.
     */
    public void updateLabelsDefaultText()
    {
        for (IComponent component : labels.keySet())
        {
            if (labelTexts.get(component) == null)
            {
                String text = getDefaultText(component);
                setLabelTextIntern(component, text);
            }
        }
    }
    
    /**
     * Gets the label constraints of the labels related to the specified {@link UIConstraints}.
     * If labels are not placed on the top or left side, or the anchors have no label anchors,
     * <code>null</code> will be returned.
     * 
     * @param pConstraints the constraints of the component
     * @return the constraints for the label related to the specified {@link UIConstraints}.
     */
    public IConstraints getLabelConstraints(UIConstraints pConstraints)
    {
        if (currentLabelPosition == LabelPosition.Top)
        {
            // Both label anchors are needed; anchors not from the default grid have none and get
            // no label constraints.
            if (pConstraints.getTopAnchor().labelBeginAnchor != null && 
                pConstraints.getTopAnchor().labelEndAnchor != null)
            {
                return uiResource.getConstraints(pConstraints.getTopAnchor().labelBeginAnchor,
                                                 pConstraints.getLeftAnchor().getUIResource(),
                                                 pConstraints.getTopAnchor().labelEndAnchor,
                                                 pConstraints.getRightAnchor().getUIResource());
            }
        }
        else if (currentLabelPosition == LabelPosition.Left)
        {
            if (pConstraints.getLeftAnchor().labelBeginAnchor != null &&
                pConstraints.getLeftAnchor().labelEndAnchor != null)
            {
                return uiResource.getConstraints(pConstraints.getTopAnchor().getUIResource(),
                                                 pConstraints.getLeftAnchor().labelBeginAnchor,
                                                 pConstraints.getBottomAnchor().getUIResource(),
                                                 pConstraints.getLeftAnchor().labelEndAnchor);
            }
        }
        
        return null;
    }
    
    /**
     * Checks if a visible label exists for a component related to the specified anchor.
     * 
     * @param pAnchor an anchor
     * @return <code>true</code> if a visible label exists on the anchor
     */
    public boolean isLabelVisibleOnAnchor(UIAnchor pAnchor)
    {
        Set<Map.Entry<IComponent, IConstraints>> constraintsEntrySet;
        
        // In default mode the base constraints apply; in other responsive modes the mode-specific
        // constraints do.
        if (getCurrentLayoutMode() == LayoutMode.Default)
        {
            constraintsEntrySet = componentConstraints.entrySet();
        }
        else
        {
            constraintsEntrySet = currentComponentConstraints.entrySet();
        }
        
        for (Map.Entry<IComponent, IConstraints> entry : constraintsEntrySet)
        {
            IConstraints cons = entry.getValue();
            
            if (cons.getLeftAnchor() == pAnchor || cons.getTopAnchor() == pAnchor)
            {
                UILabel label = labels.get(entry.getKey());
                
                if (label != null)
                {
                    if (label.isVisible())
                    {
                        // ok we found an existing and visible label
                        
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Checks if a visible component is related to the specified anchor.
     * 
     * @param pAnchor an anchor
     * @return <code>true</code> if a visible component exists on the anchor
     */
    private boolean isComponentVisibleOnAnchor(UIAnchor pAnchor)
    {
        Set<Map.Entry<IComponent, IConstraints>> constraintsEntrySet;
        
        if (getCurrentLayoutMode() == LayoutMode.Default)
        {
            constraintsEntrySet = componentConstraints.entrySet();
        }
        else
        {
            constraintsEntrySet = currentComponentConstraints.entrySet();
        }
        
        for (Map.Entry<IComponent, IConstraints> entry : constraintsEntrySet)
        {
            IConstraints cons = entry.getValue();
            
            if (cons.getLeftAnchor() == pAnchor || cons.getTopAnchor() == pAnchor)
            {
                if (entry.getKey().isVisible())
                {
                    // ok we found a visible component
                    
                    return true;
                }
            }
        }
        
        return false;        
    }
    
    /**
     * Inits the anchors depending on label visibility and the gaps.
     * 
     */
    private void initAnchors()
    {
        // correct left and right anchors on left and right label positions
        
        for (int i = 0; i < leftDefaultAnchors.size(); i += 2)
        {
            UIAnchor leftAnchor = leftDefaultAnchors.get(i);
            
            // With a visible left label the component begins one label gap after the label and the
            // label end sizes to the label; otherwise the label area collapses to zero width.
            if (currentLabelPosition == LabelPosition.Left && isLabelVisibleOnAnchor(leftAnchor))
            {
                leftAnchor.compBeginAnchor.setPosition(getHorizontalLabelGap());
                leftAnchor.labelEndAnchor.setAutoSize(true);
            }
            else
            {
                leftAnchor.compBeginAnchor.setPosition(0);
                leftAnchor.labelEndAnchor.setPosition(0);
                // The label end is auto sized only when no visible component sits on the anchor,
                // so an empty column does not hold zero-sized space.
                leftAnchor.labelEndAnchor.setAutoSize(!isComponentVisibleOnAnchor(leftAnchor));
            }
        }
        
        // On the right-side list the label-carrying anchors are at odd indexes, hence the start at
        // 1.
        for (int i = 1; i < rightDefaultAnchors.size(); i += 2)
        {
            UIAnchor leftAnchor = rightDefaultAnchors.get(i);
            
            if (currentLabelPosition == LabelPosition.Left && isLabelVisibleOnAnchor(leftAnchor))
            {
                // Anchors rooted on the right border use negative positions, so the gap is
                // negated.
                leftAnchor.labelEndAnchor.setPosition(-getHorizontalLabelGap());
                leftAnchor.labelBeginAnchor.setAutoSize(true);
            }
            else
            {
                leftAnchor.labelEndAnchor.setPosition(0);
                leftAnchor.labelBeginAnchor.setPosition(0);
                leftAnchor.labelBeginAnchor.setAutoSize(!isComponentVisibleOnAnchor(leftAnchor));
            }
        }
        
        // correct top and bottom anchors on top and bottom label positions
        
        for (int i = 0; i < topDefaultAnchors.size(); i += 2)
        {
            UIAnchor topAnchor = topDefaultAnchors.get(i);
            
            if (currentLabelPosition == LabelPosition.Top && isLabelVisibleOnAnchor(topAnchor))
            {
                topAnchor.compBeginAnchor.setPosition(getVerticalLabelGap());
                topAnchor.labelEndAnchor.setAutoSize(true);
            }
            else
            {
                topAnchor.compBeginAnchor.setPosition(0);
                topAnchor.labelEndAnchor.setPosition(0);
                topAnchor.labelEndAnchor.setAutoSize(!isComponentVisibleOnAnchor(topAnchor));
            }
        }
        
        for (int i = 1; i < bottomDefaultAnchors.size(); i += 2)
        {
            UIAnchor topAnchor = bottomDefaultAnchors.get(i);
            
            if (currentLabelPosition == LabelPosition.Top && isLabelVisibleOnAnchor(topAnchor))
            {
                topAnchor.labelEndAnchor.setPosition(-getVerticalLabelGap());
                topAnchor.labelBeginAnchor.setAutoSize(true);
            }
            else
            {
                topAnchor.labelEndAnchor.setPosition(0);
                topAnchor.labelBeginAnchor.setPosition(0);
                topAnchor.labelBeginAnchor.setAutoSize(!isComponentVisibleOnAnchor(topAnchor));
            }
        }
        
        int horizontalGap = getHorizontalGap();
        int verticalGap = getVerticalGap();
        
        // correct the component default positions on the component end anchors
        // Only anchors that still have the previous default gap are changed.
        
        // The first anchors are skipped.
        for (int i = 2; i < leftDefaultAnchors.size(); i += 2)
        {
            UIAnchor leftAnchor = leftDefaultAnchors.get(i);
            
            // Only anchors still at the previous default gap are moved, so positions set
            // explicitly by the caller survive a gap change. Example: last gap 10, new gap 12; an
            // anchor at 10 moves to 12, one at 20 stays.
            if (leftAnchor.getPosition() == lastHorizontalGap)
            {
                leftAnchor.setPosition(horizontalGap);
            }
        }
        
        for (int i = 2; i < rightDefaultAnchors.size(); i += 2)
        {
            UIAnchor rightAnchor = rightDefaultAnchors.get(i);
            
            if (rightAnchor.getPosition() == -lastHorizontalGap)
            {
                rightAnchor.setPosition(-horizontalGap);
            }
        }
        
        for (int i = 2; i < topDefaultAnchors.size(); i += 2)
        {
            UIAnchor topAnchor = topDefaultAnchors.get(i);
            
            if (topAnchor.getPosition() == lastVerticalGap)
            {
                topAnchor.setPosition(verticalGap);
            }
        }
        
        for (int i = 2; i < bottomDefaultAnchors.size(); i += 2)
        {
            UIAnchor bottomAnchor = bottomDefaultAnchors.get(i);
            
            if (bottomAnchor.getPosition() == -lastVerticalGap)
            {
                bottomAnchor.setPosition(-verticalGap);
            }
        }
            
        // Recorded after the update so the next call can recognise anchors still on the default.
        lastHorizontalGap = getHorizontalGap();
        lastVerticalGap = getVerticalGap();
        
        // Alignment depends on the current label position, so it is refreshed after every anchor
        // rebuild.
        initLabelAlignment();
    }
    
    /**
     * Inits the horizontal alignment of all labels for the current label position.
     * 
     */
    private void initLabelAlignment()
    {
        int horizontalAlignment;
        
        if (currentLabelPosition == LabelPosition.Left)
        {
            horizontalAlignment = horizontalLeftLabelAlignment;
        }
        else if (currentLabelPosition == LabelPosition.Top)
        {
            horizontalAlignment = horizontalTopLabelAlignment;
        }
        else
        {
            return;
        }
        
        for (UILabel label : labels.values())
        {
            label.setHorizontalAlignment(horizontalAlignment);
        }        
    }
    
    /**
     * Gets the label of the specified component.
     *
     * @param pComponent the component
     * @return the label of the component
     */
    public UILabel getLabel(IComponent pComponent)
    {
      return labels.get(pComponent);
    }
    
    /**
     * Gets the default position of all labels for the related {@link ResponsiveUtil.LayoutMode}.
     * 
     * @param pMode {@link ResponsiveUtil.LayoutMode} for the default label position
     * @return the default position of all labels for the related {@link ResponsiveUtil.LayoutMode}
     */
    protected static LabelPosition getDefaultLabelPosition(ResponsiveUtil.LayoutMode pMode)
    {
        if (pMode == null)
        {
            pMode = ResponsiveUtil.LayoutMode.Full;
        }
        
        return hmpDefaultLabelPosition.get(pMode);
    }
    
    /**
     * Sets the position of all labels for the related {@link ResponsiveUtil.LayoutMode}.
     * 
     * @param pMode {@link ResponsiveUtil.LayoutMode} of configuration
     * @param pLabelPosition position of all labels for the related {@link ResponsiveUtil.LayoutMode}
     */
    protected static void setDefaultLabelPosition(ResponsiveUtil.LayoutMode pMode, LabelPosition pLabelPosition)
    {
        if (pMode == null)
        {
            pMode = ResponsiveUtil.LayoutMode.Full;
        }
        
        // A null position restores the factory default for that mode, which may itself be null for
        // modes other than Full.
        hmpDefaultLabelPosition.put(pMode, (pLabelPosition != null ? pLabelPosition : hmpFactoryDefaultLabelPosition.get(pMode)));
    }
    
    /**
     * Gets the default position of all labels in {@link ResponsiveUtil.LayoutMode#Full}.
     * 
     * @return the default position of all labels in {@link ResponsiveUtil.LayoutMode#Full}
     */
    public static LabelPosition getDefaultLabelPosition()
    {
        return getDefaultLabelPosition(ResponsiveUtil.LayoutMode.Full);
    }
    
    /**
     * Sets the label position for all labels in {@link ResponsiveUtil.LayoutMode#Full}.
     * 
     * @param pLabelPosition the label position for all labels in {@link ResponsiveUtil.LayoutMode#Full}
     */
    public static void setDefaultLabelPosition(LabelPosition pLabelPosition)
    {
        setDefaultLabelPosition(ResponsiveUtil.LayoutMode.Full, pLabelPosition);
    }
    
    /**
     * Gets the default position of all labels in {@link ResponsiveUtil.LayoutMode#Small}.
     * 
     * @return the default position of all labels in {@link ResponsiveUtil.LayoutMode#Small}
     */
    public static LabelPosition getDefaultLabelPositionSmall()
    {
        return getDefaultLabelPosition(ResponsiveUtil.LayoutMode.Small);
    }
    
    /**
     * Sets the label position for all labels in {@link ResponsiveUtil.LayoutMode#Small}.
     * 
     * @param pLabelPosition the label position for all labels in {@link ResponsiveUtil.LayoutMode#Small}
     */
    public static void setDefaultLabelPositionSmall(LabelPosition pLabelPosition)
    {
        setDefaultLabelPosition(ResponsiveUtil.LayoutMode.Small, pLabelPosition);
    }
    
    /**
     * Gets the default position of all labels in {@link ResponsiveUtil.LayoutMode#Mini}.
     * 
     * @return the default position of all labels in {@link ResponsiveUtil.LayoutMode#Mini}
     */
    public static LabelPosition getDefaultLabelPositionMini()
    {
        return getDefaultLabelPosition(ResponsiveUtil.LayoutMode.Mini);
    }
    
    /**
     * Sets the label position for all labels in {@link ResponsiveUtil.LayoutMode#Mini}.
     * 
     * @param pLabelPosition the label position for all labels in {@link ResponsiveUtil.LayoutMode#Mini}
     */
    public static void setDefaultLabelPositionMini(LabelPosition pLabelPosition)
    {
        setDefaultLabelPosition(ResponsiveUtil.LayoutMode.Mini, pLabelPosition);
    }
    
    /**
     * Gets the position of all labels for the related {@link ResponsiveUtil.LayoutMode}.
     * 
     * @param pMode {@link ResponsiveUtil.LayoutMode} for the label position
     * @return the position of all labels for the related {@link ResponsiveUtil.LayoutMode}
     */
    protected LabelPosition getLabelPosition(ResponsiveUtil.LayoutMode pMode)
    {
        if (pMode == null)
        {
            pMode = ResponsiveUtil.LayoutMode.Full;
        }
        
        LabelPosition labPos = hmpLabelPosition.get(pMode);
        
        // Modes without their own setting fall back to the Full mode setting.
        if (labPos == null)
        {
            labPos = hmpLabelPosition.get(ResponsiveUtil.LayoutMode.Full);
        }
        
        return labPos;
    }
    
    /**
     * Sets the position of all labels for the related {@link ResponsiveUtil.LayoutMode}.
     * 
     * @param pMode {@link ResponsiveUtil.LayoutMode} of configuration
     * @param pLabelPosition position of all labels for the related {@link ResponsiveUtil.LayoutMode}
     */
    protected void setLabelPosition(ResponsiveUtil.LayoutMode pMode, LabelPosition pLabelPosition)
    {
        if (pMode == null)
        {
            pMode = ResponsiveUtil.LayoutMode.Full;
        }

        // A null position falls back to the static default for the mode.
        hmpLabelPosition.put(pMode, (pLabelPosition != null ? pLabelPosition : hmpDefaultLabelPosition.get(pMode)));
        
        // The current position is refreshed only when the changed mode is active or no mode is
        // active yet, and it is always taken from Full mode.
        if (pMode == currentResponsiveMode || currentResponsiveMode == null)
        {
            setCurrentLabelPosition(getLabelPosition());
        }
    }
    
    /**
     * Gets the position of all labels in {@link ResponsiveUtil.LayoutMode#Full}.
     * 
     * @return the position of all labels in {@link ResponsiveUtil.LayoutMode#Full}
     */
    public LabelPosition getLabelPosition()
    {
        return getLabelPosition(ResponsiveUtil.LayoutMode.Full);
    }
    
    /**
     * Sets the label position for all labels in {@link ResponsiveUtil.LayoutMode#Full}.
     * 
     * @param pLabelPosition the label position for all labels in {@link ResponsiveUtil.LayoutMode#Full}
     */
    public void setLabelPosition(LabelPosition pLabelPosition)
    {
        setLabelPosition(ResponsiveUtil.LayoutMode.Full, pLabelPosition);
    }
    
    /**
     * Returns if the position of all labels in {@link ResponsiveUtil.LayoutMode#Small} is set.
     * 
     * @return if the position of all labels in {@link ResponsiveUtil.LayoutMode#Small} is set
     */
    public boolean isLabelPositionSmallSet()
    {
        return (hmpLabelPosition.get(ResponsiveUtil.LayoutMode.Small) != null);
    }
    
    /**
     * Gets the position of all labels in {@link ResponsiveUtil.LayoutMode#Small}.
     * 
     * @return the position of all labels in {@link ResponsiveUtil.LayoutMode#Small}
     */
    public LabelPosition getLabelPositionSmall()
    {
        return getLabelPosition(ResponsiveUtil.LayoutMode.Small);
    }
    
    /**
     * Sets the label position for all labels in {@link ResponsiveUtil.LayoutMode#Small}.
     * 
     * @param pLabelPosition the label position for all labels in {@link ResponsiveUtil.LayoutMode#Small}
     */
    public void setLabelPositionSmall(LabelPosition pLabelPosition)
    {
        setLabelPosition(ResponsiveUtil.LayoutMode.Small, pLabelPosition);
    }
    
    /**
     * Returns if the position of all labels in {@link ResponsiveUtil.LayoutMode#Mini} is set.
     * 
     * @return if the position of all labels in {@link ResponsiveUtil.LayoutMode#Mini} is set
     */
    public boolean isLabelPositionMiniSet()
    {
        return (hmpLabelPosition.get(ResponsiveUtil.LayoutMode.Mini) != null);
    }
    
    /**
     * Gets the position of all labels in {@link ResponsiveUtil.LayoutMode#Mini}.
     * 
     * @return the position of all labels in {@link ResponsiveUtil.LayoutMode#Mini}
     */
    public LabelPosition getLabelPositionMini()
    {
        return getLabelPosition(ResponsiveUtil.LayoutMode.Mini);
    }
    
    /**
     * Sets the label position for all labels in {@link ResponsiveUtil.LayoutMode#Mini}.
     * @param pLabelPosition the label position for all labels in {@link ResponsiveUtil.LayoutMode#Mini}
     */
    public void setLabelPositionMini(LabelPosition pLabelPosition)
    {
        setLabelPosition(ResponsiveUtil.LayoutMode.Mini, pLabelPosition);
    }
    
    /**
     * Gets the current position of all labels.
     * 
     * @return the current position of all labels
     */
    public LabelPosition getCurrentLabelPosition()
    {
        return currentLabelPosition;
    }
    
    /**
     * Sets the current position of all labels.
     * 
     * @param pLabelPosition stets the current position of all labels
     */
    protected void setCurrentLabelPosition(LabelPosition pLabelPosition)
    {
        // Null falls back to Left; constraints are rebuilt only when the value actually changes.
        if (pLabelPosition == null)
        {
            pLabelPosition = LabelPosition.Left;
        }
        
        if (currentLabelPosition != pLabelPosition)
        {
            currentLabelPosition = pLabelPosition;
            
            configureConstraints();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureConstraints()
    {
      super.configureConstraints();

      // Only after notify: all components share the parent of the first constrained component.
      if (isNotified() && componentConstraints.size() > 0)
      {
        IContainer parent = componentConstraints.keySet().iterator().next().getParent();
        
        for (int i = 0, count = parent.getComponentCount(); i < count; i++)
        {
          IComponent comp = parent.getComponent(i);
          UIConstraints defaultConstraints = (UIConstraints)componentConstraints.get(comp);
          UIConstraints constraints = (UIConstraints)currentComponentConstraints.get(comp);
          
          // Components without mode-specific constraints use their default ones.
          if (constraints == null)
          {
            constraints = defaultConstraints;
          }
          
          if (comp instanceof IPlaceholder)
          {
            if (currentLabelPosition == LabelPosition.Placeholder)
            {
                ((IPlaceholder)comp).setPlaceholder(getLabelTextIntern(comp));
            }
            else
            {
                ((IPlaceholder)comp).setPlaceholder(null);
            }
          }
          
          UILabel label = labels.get(comp);
          
          if (!designMode)
          {
              // All label style names are removed before the current one is added, so switching
              // positions leaves no stale style.
              Style.removeStyleNames(comp, "label_top", "label_left", "label_none", "label_placeholder");

              if (label != null && currentLabelPosition != LabelPosition.None)
              {
                  if (currentLabelPosition == LabelPosition.Placeholder)
                  {
                      Style.addStyleNames(comp, "label_placeholder");
                  }
                  else if (currentLabelPosition == LabelPosition.Top)
                  {
                      Style.addStyleNames(comp, "label_top");
                  }
                  else if (currentLabelPosition == LabelPosition.Left)
                  {
                      Style.addStyleNames(comp, "label_left");
                  }
              }
              else
              {
                  Style.addStyleNames(comp, "label_none");
              }
          }
          
          if (label != null)
          {
              if ("temporary".equals(label.getName()))
              {
                  label.setName(comp.getName() + "_L");
              }
              
              // A label is shown only when its component is visible and its text is not empty.
              boolean bVisible = comp.isVisible() && !StringUtil.isEmpty(label.getText());
              
              label.setVisible(bVisible);
              
              if (!designMode)
              {
                  Style.removeStyleNames(label, "label_top", "label_left", "label_hidden", "f_padding_bottom_2");
              }
              
              IConstraints labelConstraints = getLabelConstraints(constraints);
              
              // Without label constraints (for example with position None or Placeholder) the
              // label is taken out of the native container.
              if (labelConstraints == null)
              {
                  ((UIComponent)comp).getComponentUIResource().getParent().remove(label.getUIResource());
              }
              else
              {
                  if (!designMode)
                  {
                      if (currentLabelPosition == LabelPosition.Top)
                      {
                          Style.addStyleNames(label, "label_top", "f_padding_bottom_2");
                      }
                      else if (currentLabelPosition == LabelPosition.Left)
                      {
                          Style.addStyleNames(label, "label_left");
                      }
                  }
                  
                  ((UIComponent)comp).getComponentUIResource().getParent().add(label.getUIResource(), labelConstraints);
              }
              
              if (!designMode && !bVisible)
              {
                  Style.addStyleNames(label, "label_hidden");
              }
          }
        }
        
        initAnchors();
      }
    }
    
    /**
     * Configures the constraints again when a component was shown or hidden, so that its label follows it.
     * 
     * @param pComponent the component
     */
    @Override
    protected void visibleChangedIntern(IComponent pComponent)
    {
        if (isNotified() && labels.containsKey(pComponent))
        {
            configureConstraints();
        }
    }
    
    /**
     * Create default anchors in one column. So the existing can be reused to identify the correct
     * component.
     *
     * @param pColumn the column
     * @return the anchors for the column
     */
    private IAnchor[] createHorizontalDefaultAnchors(int pColumn)
    {
      if (pColumn >= 0)
      {
        int pColumnIndex = pColumn * 2;
        
        // Default anchors are stored in pairs per column: index 2n is the left (label/component
        // begin) anchor and 2n+1 the right anchor of column n. Missing pairs up to the requested
        // column are created on demand, so asking for column 3 on an empty cache creates columns 0
        // to 3 (8 anchors).
        for (int i = leftDefaultAnchors.size(), index; i <= pColumnIndex; i += 2)
        {
          index = i / 2;
          
          // The underlying layout's cell i+1 supplies a right anchor whose related chain is
          // component begin, then label end, then the column's left anchor; that chain is walked
          // backwards here.
          IAnchor origRightAnchor = uiResource.getConstraints(i + 1, 0).getRightAnchor();
          IAnchor compBeginAnchor = origRightAnchor.getRelatedAnchor();
          compBeginAnchor.setPosition(horizontalLabelGap);
          IAnchor labelEndAnchor = compBeginAnchor.getRelatedAnchor();
          // Column 0 hangs on the left border; every later column hangs on the previous column's
          // right anchor (list index i-1), which chains columns left to right.
          UIAnchor relatedAnchor = (i == 0 ? leftBorderAnchor : leftDefaultAnchors.get(i - 1));
          UIAnchor leftAnchor = new UIAnchor(this, relatedAnchor, index, labelEndAnchor.getRelatedAnchor(), labelEndAnchor, compBeginAnchor, (i == 0 ? "lm" : "l" + index));

          leftDefaultAnchors.add(leftAnchor);
          leftDefaultAnchors.add(new UIAnchor(this, leftAnchor, index, origRightAnchor, "r" + index));
        }
        
        return new IAnchor[] {leftDefaultAnchors.get(pColumnIndex), leftDefaultAnchors.get(pColumnIndex + 1)};
      }
      else
      {
        // Negative columns count from the right border: -1 maps to pair index 0, -2 to pair index
        // 2, and so on. For pColumn = -2 the index is (2-1)*2 = 2.
        int pColumnIndex = (-pColumn - 1) * 2;
        
        for (int i = rightDefaultAnchors.size(), index ; i <= pColumnIndex; i += 2)
        {
          // For negative columns the index is negative as well, for example i = 2 gives (-2-2)/2 =
          // -2, which matches the column number passed in.
          index = (-i - 2) / 2;
          
          IAnchor origLeftAnchor  = uiResource.getConstraints(-i - 2, 0).getLeftAnchor();
          IAnchor labelEndAnchor = origLeftAnchor.getRelatedAnchor();
          labelEndAnchor.setPosition(-horizontalLabelGap);
          IAnchor compBeginAnchor = labelEndAnchor.getRelatedAnchor();
          // Right-side columns chain right to left, so column -1 hangs on the right border and
          // each further one on the previous pair's outer anchor.
          UIAnchor relatedAnchor = (i == 0 ? rightBorderAnchor : rightDefaultAnchors.get(i - 1));
          UIAnchor rightAnchor = new UIAnchor(this, relatedAnchor, index, compBeginAnchor.getRelatedAnchor(), (i == 0 ? "rm" : "r" + index));
          
          rightDefaultAnchors.add(rightAnchor);
          rightDefaultAnchors.add(new UIAnchor(this, rightAnchor, index, origLeftAnchor, labelEndAnchor, compBeginAnchor, "l" + index));
        }

        // In the right-side list the outer (right) anchor is stored first, so the pair is swapped
        // to return {left, right} like the positive case.
        return new IAnchor[] {rightDefaultAnchors.get(pColumnIndex + 1), rightDefaultAnchors.get(pColumnIndex)};
      }
    }

    /**
     * Create default anchors in one row. So the existing can be reused to identify the correct
     * component.
     *
     * @param pRow the row
     * @return the anchors for the row
     */
    private IAnchor[] createVerticalDefaultAnchors(int pRow)
    {
      if (pRow >= 0)
      {
        // Rows follow the same paired scheme as columns, with index 2n the top anchor and 2n+1 the
        // bottom anchor of row n.
        int pRowIndex = pRow * 2;
        
        for (int i = topDefaultAnchors.size(), index; i <= pRowIndex; i += 2)
        {
          index = i / 2;
          
          IAnchor origBottomAnchor = uiResource.getConstraints(0, (i + 1)).getBottomAnchor();
          IAnchor compBeginAnchor = origBottomAnchor.getRelatedAnchor();
          compBeginAnchor.setPosition(verticalLabelGap);
          IAnchor labelEndAnchor = compBeginAnchor.getRelatedAnchor();
          UIAnchor relatedAnchor = (i == 0 ? topBorderAnchor : topDefaultAnchors.get(i - 1));
          UIAnchor topAnchor = new UIAnchor(this, relatedAnchor, index, labelEndAnchor.getRelatedAnchor(), labelEndAnchor, compBeginAnchor, (i == 0 ? "tm" : "t" + index));

          topDefaultAnchors.add(topAnchor);
          topDefaultAnchors.add(new UIAnchor(this, topAnchor, index, origBottomAnchor, "b" + index));
        }
        
        return new IAnchor[] {topDefaultAnchors.get(pRowIndex), topDefaultAnchors.get(pRowIndex + 1)};
      }
      else
      {
        // Negative rows count from the bottom border; -1 maps to pair index 0.
        int pRowIndex = (-pRow - 1) * 2;
        
        for (int i = bottomDefaultAnchors.size(), index; i <= pRowIndex; i += 2)
        {
          index = (-i - 2) / 2;
          
          IAnchor origTopAnchor  = uiResource.getConstraints(0, (-i - 2)).getTopAnchor();
          IAnchor labelEndAnchor = origTopAnchor.getRelatedAnchor();
          labelEndAnchor.setPosition(-verticalLabelGap);
          IAnchor compBeginAnchor = labelEndAnchor.getRelatedAnchor();
          UIAnchor relatedAnchor = (i == 0 ? bottomBorderAnchor : bottomDefaultAnchors.get(i - 1));
          UIAnchor bottomAnchor = new UIAnchor(this, relatedAnchor, index, compBeginAnchor.getRelatedAnchor(), (i == 0 ? "bm" : "b" + index));
          
          bottomDefaultAnchors.add(bottomAnchor);
          bottomDefaultAnchors.add(new UIAnchor(this, bottomAnchor, index, origTopAnchor, labelEndAnchor, compBeginAnchor, "t" + index));
        }

        // Swapped so the result is always {top, bottom}.
        return new IAnchor[] {bottomDefaultAnchors.get(pRowIndex + 1), bottomDefaultAnchors.get(pRowIndex)};
      }
    }
    
    /**
     * Gets the label text of the specified component, or the default text if none is set.
     * 
     * @param pComponent the component
     * @return the label text
     */
    protected String getLabelTextIntern(IComponent pComponent)
    {
        String text = labelTexts.get(pComponent);
        
        if (text == null)
        {
            return getDefaultText(pComponent);
        }
        else
        {
            return text;
        }
    }
    
    /**
     * Gets the label tool tip text of the specified component.
     * 
     * @param pComponent the component
     * @return the label tool tip text
     */
    protected String getLabelToolTipTextIntern(IComponent pComponent)
    {
        return labelToolTipTexts.get(pComponent);
    }
    
    /**
     * Gets the label text of the specified component.
     * 
     * @param pComponent the component
     * @return the label text
     */
    public String getLabelText(IComponent pComponent)
    {
      return labelTexts.get(pComponent);
    }

    /**
     * Sets the label text of the specified component.
     * 
     * @param pComponent the component
     * @param pText the text of the label or <code>null</code> for using default text
     */
    public void setLabelText(IComponent pComponent, String pText)
    {
        if (pText == null)
        {
            labelTexts.remove(pComponent);
        }
        else
        {
            labelTexts.put(pComponent, pText);
        }
        
        setLabelTextIntern(pComponent, getLabelTextIntern(pComponent));
    }
    
    /**
     * Gets the label tool tip text of the specified component.
     * 
     * @param pComponent the component
     * @return the label tool tip text
     */
    public String getLabelToolTipText(IComponent pComponent)
    {
      return labelToolTipTexts.get(pComponent);
    }

    /**
     * Sets the label tool tip text of the specified component.
     * 
     * @param pComponent the component
     * @param pText the text of the label tool tip text
     */
    public void setLabelToolTipText(IComponent pComponent, String pText)
    {
        if (pText == null)
        {
          labelToolTipTexts.remove(pComponent);
        }
        else
        {
          labelToolTipTexts.put(pComponent, pText);
        }
        
        setLabelToolTipTextIntern(pComponent, getLabelToolTipTextIntern(pComponent));
    }
    
    /**
     * Gets the label text components.
     *
     * @return the label text components
     */
    public Collection<IComponent> getLabelTextComponents()
    {
      return new ArrayList<IComponent>(labelTexts.keySet());
    }
    
    /**
     * Gets the label tool tip text components.
     *
     * @return the label tool tip text components
     */
    public Collection<IComponent> getLabelToolTipTextComponents()
    {
      return new ArrayList<IComponent>(labelToolTipTexts.keySet());
    }
    
    /**
     * Sets the label text.
     *
     * @param pComponent the component
     * @param pText the text
     */
    protected void setLabelTextIntern(IComponent pComponent, String pText)
    {
        UILabel label = labels.get(pComponent);
        
        if (label != null)
        {
            label.setText(pText);
            label.setVisible(pComponent.isVisible() && !StringUtil.isEmpty(pText)); 
        }
        
        if (pComponent instanceof IPlaceholder)
        {
            if (currentLabelPosition == LabelPosition.Placeholder)
            {
                ((IPlaceholder)pComponent).setPlaceholder(pText);
            }
            else
            {
                ((IPlaceholder)pComponent).setPlaceholder(null);
            }
        }
    }
    
    /**
     * Sets the label tool tip text.
     *
     * @param pComponent the component
     * @param pText the text
     */
    protected void setLabelToolTipTextIntern(IComponent pComponent, String pText)
    {
      UILabel label = labels.get(pComponent);

      if (label != null)
      {
        label.setToolTipText(pText);
      }
    }
    
    /**
     * Gets the default text for a component.
     * 
     * @param pComponent the component
     * @return the default text
     */
    public String getDefaultText(IComponent pComponent)
    {
        try
        {
            // A replaced editor is used in place of the wrapper, so the text comes from the
            // original editor's column.
            if (pComponent instanceof UIComponent && ((UIComponent)pComponent).getObject("replacedEditor") != null)
            {
                // Use the replaced editor for detection.
                
                pComponent = (IComponent)((UIComponent)pComponent).getObject("replacedEditor");
            }
            
            if (pComponent instanceof IEditorControl && 
                !(pComponent instanceof IValidator) &&
                !(pComponent instanceof LabelControl))
            {
                IEditorControl editor = (IEditorControl)pComponent;
                
                // A filter editor with a data row but no column gets the fixed text "Search".
                if (editor instanceof FilterEditor && editor.getColumnName() == null && editor.getDataRow() != null)
                {
                    // Filter editor without column.
                    
                    return "Search";
                }
                
                try
                {
                    ICellEditor cellEditor = UICellEditor.getCellEditor(editor.getDataRow(), editor.getColumnName());
                    if (cellEditor instanceof ICheckBoxCellEditor)
                    {
                        // CheckBox has own label.
                        
                        return null;
                    }
                }
                catch (Exception e)
                {
                    // no cell editor available, use the column label
                }
                
                // Any failure here, such as a missing data row or column, is caught below and
                // yields null.
                return editor.getDataRow().getRowDefinition().getColumnDefinition(editor.getColumnName()).getLabel();
            }
            else if (pComponent instanceof UIContainer)
            {
                UIContainer cont = (UIContainer)pComponent;
                
                if (cont.getLayout() instanceof AdvancedFormLayout)
                {
                    // Sub compositions can decide the label itself.
                    
                    return null;
                }
                else
                {
                    String text = null;
                    
                    // A container gets a text only if every child is an editor or label; the last
                    // non-null child text wins, and any other child yields null.
                    for (IComponent component : cont.getComponents())
                    {
                        if (component instanceof IEditorControl || 
                            component instanceof ILabel)
                        {
                            String t = getDefaultText(component);
                            
                            if (t != null)
                            {
                                text = t;
                            }
                        }
                        else
                        {
                            return null;
                        }
                    }
                    
                    return text;
                }
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            // no default text available
            
            return null;
        }
    }
    
  /**
   * An anchor of the <code>AdvancedFormLayout</code>. It wraps an anchor of the underlying
   * form layout and optionally knows the anchors of the label and of the component.
   */
  public static class UIAnchor extends UIResource<IAnchor> implements IAnchor 
  {
    /** The parent layout. */
    private AdvancedFormLayout layout;
    
    /** The name for debug purpose. */
    private String name;
    
    /** The related anchor. */
    private UIAnchor relatedAnchor;
    
    /** The begin anchor of the label. */
    private IAnchor labelBeginAnchor;
    
    /** The end anchor of the label. */
    private IAnchor labelEndAnchor;
    
    /** The begin anchor of the component. */
    private IAnchor compBeginAnchor;
    
    /** The index of the anchor. E.g. rowIndex, columnIndex */
    private int index;
    
    /**
     * Convenience constructor for a new anchor.
     * @param pLayout the layout
     * @param pRelatedAnchor the related anchor
     * @param pIndex the index
     * @param pOriginalAnchor the original anchor
     */
    protected UIAnchor(AdvancedFormLayout pLayout, UIAnchor pRelatedAnchor, int pIndex, IAnchor pOriginalAnchor)
    {
      this(pLayout, pRelatedAnchor, pIndex, pOriginalAnchor, null);
    }
    
    /**
     * Creates a new anchor.
     * @param pLayout the layout
     * @param pRelatedAnchor the related anchor
     * @param pIndex the index
     * @param pOriginalAnchor the original anchor
     * @param pName the name of the anchor
     */
    protected UIAnchor(AdvancedFormLayout pLayout, UIAnchor pRelatedAnchor, int pIndex, IAnchor pOriginalAnchor, String pName)
    {
      super(pOriginalAnchor);
      
      this.layout = pLayout;
      
      // Unnamed anchors get a generated name from orientation, a per-layout counter and the
      // related anchor's name; this needs a non-null related anchor.
      name = pName != null ? pName : orientationPrefix(pRelatedAnchor.getOrientation()) + "" + layout.anchorCounter++ + ":" + pRelatedAnchor.name;
      relatedAnchor = pRelatedAnchor;
      index = pIndex;
      labelBeginAnchor = null;
      labelEndAnchor = null;
      compBeginAnchor = null;
    }

    /**
     * Convenience constructor for a new anchor with label anchors.
     * @param pLayout the layout
     * @param pRelatedAnchor the related anchor
     * @param pIndex the index
     * @param pLabelBeginAnchor the begin anchor of the label
     * @param pLabelEndAnchor the end anchor of the label
     * @param pCompBeginAnchor the begin anchor of the component
     */
    protected UIAnchor(AdvancedFormLayout pLayout, UIAnchor pRelatedAnchor, int pIndex, IAnchor pLabelBeginAnchor, IAnchor pLabelEndAnchor, IAnchor pCompBeginAnchor)
    {
      this(pLayout, pRelatedAnchor, pIndex, pLabelBeginAnchor, pLabelEndAnchor, pCompBeginAnchor, null);
    }
    
    /**
     * Creates a new anchor with label anchors.
     * @param pLayout the layout
     * @param pRelatedAnchor the related anchor
     * @param pIndex the index
     * @param pLabelBeginAnchor the begin anchor of the label
     * @param pLabelEndAnchor the end anchor of the label
     * @param pCompBeginAnchor the begin anchor of the component
     * @param pName the name of the anchor
     */
    protected UIAnchor(AdvancedFormLayout pLayout, UIAnchor pRelatedAnchor, int pIndex, IAnchor pLabelBeginAnchor, IAnchor pLabelEndAnchor, IAnchor pCompBeginAnchor, String pName)
    {
      // An anchor with label anchors wraps the component begin anchor, so the position set on the
      // underlying layout is where the component starts.
      super(pCompBeginAnchor);
      
      this.layout = pLayout;
      
      name = pName != null ? pName : orientationPrefix(pRelatedAnchor.getOrientation()) + "" + layout.anchorCounter++ + ":" + pRelatedAnchor.name;
      relatedAnchor = pRelatedAnchor;
      index = pIndex;
      labelBeginAnchor = pLabelBeginAnchor;
      labelEndAnchor = pLabelEndAnchor;
      compBeginAnchor = pCompBeginAnchor;
    }
    
    /**
     * Gets the index of the anchor.
     *
     * @return the index
     */
    public int getIndex()
    {
        return index;
    }
    
    /**
     * Gets the layout.
     *
     * @return the layout
     */
    @Override
    public AdvancedFormLayout getLayout()
    {
      return layout;
    }

    /**
     * Gets the orientation of this anchor.
     *
     * @return the orientation
     */
    @Override
    public int getOrientation()
    {
      return uiResource.getOrientation();
    }
    
    /**
     * Gets the other anchor that this anchor is rooted on.
     *
     * @return the related anchor
     */
    @Override
    public IAnchor getRelatedAnchor()
    {
      // Without an explicit related anchor, the one from the underlying layout is reported.
      return relatedAnchor == null ? uiResource.getRelatedAnchor() : relatedAnchor;
    }
    
    /**
     * Sets the related anchor.
     *
     * @param pRelatedAnchor the related anchor
     */
    public void setRelatedAnchor(IAnchor pRelatedAnchor)
    {
      this.relatedAnchor = (UIAnchor)pRelatedAnchor;
    }
    
    @Override
    public UIAnchor getBorderAnchor()
    {
      UIAnchor borderAnchor = this;
      
      while(borderAnchor.relatedAnchor != null)
      {
        borderAnchor = borderAnchor.relatedAnchor;
      }
      
      return borderAnchor;
    }
    
    /**
     * Gets a value indicating whether size of the anchor is unused and hence the
     * same as the related anchor.
     *
     * @return {@code true} if this instance is auto size; {@code false} otherwise
     */
    @Override
    public boolean isAutoSize()
    {
      return uiResource.isAutoSize();
    }
    
    /**
     * Sets whether the size of the anchor is unused and hence equal to the related
     * anchor.
     *
     * @param pAutoSize a value of <code>true</code> if this anchor is auto size;
     *          otherwise <code>false</code>
     */
    @Override
    public void setAutoSize(boolean pAutoSize)
    {
      uiResource.setAutoSize(pAutoSize);
    }
    
    /**
     * Gets the position. For anchors with a label that are not related to the right or bottom
     * border, the position of the label begin anchor is used.
     *
     * @return the position
     */
    @Override
    public int getPosition()
    {
      IAnchor borderAnchor = getBorderAnchor();
      
      // Left and top anchors with a label report the label begin position, so the reported
      // position covers the whole label and component cell; border-relative right and bottom
      // anchors report their own.
      if (labelBeginAnchor == null || borderAnchor == layout.rightBorderAnchor ||
          borderAnchor == layout.bottomBorderAnchor)
      {
          return uiResource.getPosition();
      }
      else
      {
          return labelBeginAnchor.getPosition();
      }
    }
    
    /**
     * Sets the position.
     *
     * @param pPosition the new position
     */
    @Override
    public void setPosition(int pPosition)
    {
      IAnchor borderAnchor = getBorderAnchor();
      
      if (labelBeginAnchor == null || borderAnchor == layout.rightBorderAnchor ||
          borderAnchor == layout.bottomBorderAnchor)
      {
          uiResource.setPosition(pPosition);
      }
      else
      {
          labelBeginAnchor.setPosition(pPosition);
      }
    }
    
    /**
     * The position in absolute coordinates.
     *
     * @return the absolute position
     */
    @Override
    public int getAbsolutePosition() 
    {
      if (labelBeginAnchor == null)
      {
          return uiResource.getAbsolutePosition();
      }
      else
      {
          return labelBeginAnchor.getAbsolutePosition();
      }
    }
    
    /**
     * Orientation prefix.
     *
     * @param pOrientation the orientation
     * @return the name prefix for an orientation
     */
    private static String orientationPrefix(int pOrientation)
    {
      return (pOrientation == 0) ? "h" : "v";
    }
    
    /**
     * Gets the label begin anchor.
     *
     * @return the label begin anchor
     */
    public IAnchor getLabelBeginAnchor()
    {
        return labelBeginAnchor;
    }
    
    /**
     * Gets the label end anchor.
     *
     * @return the label end anchor
     */
    public IAnchor getLabelEndAnchor()
    {
        return labelEndAnchor;
    }
    
    /**
     * Gets the component begin anchor.
     *
     * @return the component anchor
     */
    public IAnchor getComponentAnchor()
    {
        return compBeginAnchor;
    }
    
    /**
     * Returns the size of the label area, or 0 if there are no label anchors.
     *
     * @return the label size
     */
    public int getLabelSize()
    {
        IAnchor borderAnchor = getBorderAnchor();
        
        if (labelBeginAnchor == null)
        {
            return 0;
        }
        else if (borderAnchor == layout.rightBorderAnchor ||
                 borderAnchor == layout.bottomBorderAnchor)
        {
            // Right and bottom positions are negative. Example: label begin -80 and label end -5
            // give 80+5 = 85.
            return -labelBeginAnchor.getPosition() - labelEndAnchor.getPosition();
        }
        else
        {
            // Example: component begin 60 and label end 5 give a label area of 65.
            return compBeginAnchor.getPosition() + labelEndAnchor.getPosition();
        }
    }
    
    /**
     * Gets the spece between the component and the label.
     * 
     * @return the space between the components
     */
    public int getLabelGap()
    {
        IAnchor borderAnchor = getBorderAnchor();
        
        if (labelBeginAnchor == null)
        {
            return 0;
        }
        else if (borderAnchor == layout.rightBorderAnchor ||
                 borderAnchor == layout.bottomBorderAnchor)
        {
            return -labelEndAnchor.getPosition();
        }
        else
        {
            return labelEndAnchor.getPosition();
        }
    }
    
    @Override
    public String toString()
    {
      return 
          "UIAnchor: " + 
          name + ","+
          (relatedAnchor == null ? "-" : relatedAnchor.name) + ",-," +
          (isAutoSize() ? "a" : String.valueOf(getPosition())) + "," +
          String.valueOf(getPosition());
    }
  }
  
  /**
   * The <code>UIContraints</code> specifies an individual component's size and position
   * using anchor points. An anchor is a symbolic point that can sit along the
   * left, top, right or bottom edges of the components' bounding box, or
   * indeed anywhere in the layout. This allows vertical or horizontal alignment
   * of components since the anchors can be moved into alignment.
   */
  public static class UIConstraints extends UIResource<IConstraints> implements IConstraints
  {
    /** The top anchor. */
    private UIAnchor topAnchor;

    /** The left anchor. */
    private UIAnchor leftAnchor;

    /** The bottom anchor. */
    private UIAnchor bottomAnchor;

    /** The right anchor. */
    private UIAnchor rightAnchor;

    /**
     * Creates new constraints. A missing anchor is created relative to its opposite anchor.
     *
     * @param pLayout the layout
     * @param pTopAnchor the top anchor
     * @param pLeftAnchor the left anchor
     * @param pBottomAnchor the bottom anchor
     * @param pRightAnchor the right anchor
     */
    public UIConstraints(AdvancedFormLayout pLayout, UIAnchor pTopAnchor, UIAnchor pLeftAnchor, UIAnchor pBottomAnchor, UIAnchor pRightAnchor)
    {
      super(pLayout.getUIResource().getConstraints(
              pTopAnchor == null ? null : pTopAnchor.getUIResource(),
              pLeftAnchor == null ? null : pLeftAnchor.getUIResource(),
              pBottomAnchor == null ? null : pBottomAnchor.getUIResource(),
              pRightAnchor == null ? null : pRightAnchor.getUIResource()));
      
      // A one-sided constraint gets an anchor related to the opposite one, so every constraints
      // object always holds all four anchors.
      if (pLeftAnchor == null && pRightAnchor != null)
      {
          pLeftAnchor = pRightAnchor.layout.createAnchor(pRightAnchor);
      }
      else if (pRightAnchor == null && pLeftAnchor != null)
      {
          pRightAnchor = pLeftAnchor.layout.createAnchor(pLeftAnchor);
      }
      
      if (pTopAnchor == null && pBottomAnchor != null)
      {
          pTopAnchor = pBottomAnchor.layout.createAnchor(pBottomAnchor);
      }
      else if (pBottomAnchor == null && pTopAnchor != null)
      {
          pBottomAnchor = pTopAnchor.layout.createAnchor(pTopAnchor);
      }
      
      setLeftAnchor(pLeftAnchor);
      setRightAnchor(pRightAnchor);
      setTopAnchor(pTopAnchor);
      setBottomAnchor(pBottomAnchor);
    }

    /**
     * Gets the left anchor.
     *
     * @return the left anchor
     */
    @Override
    public UIAnchor getLeftAnchor()
    {
      return leftAnchor;
    }

    /**
     * Sets the left anchor.
     *
     * @param pLeftAnchor the new left anchor
     */
    @Override
    public void setLeftAnchor(IAnchor pLeftAnchor)
    {
      // Null on one side is replaced by an anchor related to the opposite side; if that is null
      // too, the next line throws NullPointerException.
      if (pLeftAnchor == null && rightAnchor != null)
      {
          this.leftAnchor = rightAnchor.layout.createAnchor(rightAnchor);
      }
      else
      {
          this.leftAnchor = (UIAnchor)pLeftAnchor;
      }
      
      uiResource.setLeftAnchor(leftAnchor.getUIResource());
    }

    /**
     * Gets the right anchor.
     *
     * @return the right anchor
     */
    @Override
    public UIAnchor getRightAnchor()
    {
      return rightAnchor;
    }

    /**
     * Sets the right anchor.
     *
     * @param pRightAnchor the new right anchor
     */
    @Override
    public void setRightAnchor(IAnchor pRightAnchor)
    {
      if (pRightAnchor == null && leftAnchor != null)
      {
          this.rightAnchor = leftAnchor.layout.createAnchor(leftAnchor);
      }
      else
      {
          this.rightAnchor = (UIAnchor)pRightAnchor;
      }
      
      uiResource.setRightAnchor(rightAnchor.getUIResource());
    }

    /**
     * Gets the top anchor.
     *
     * @return the top anchor
     */
    @Override
    public UIAnchor getTopAnchor()
    {
      return topAnchor;
    }

    /**
     * Sets the top anchor.
     *
     * @param pTopAnchor the new top anchor
     */
    @Override
    public void setTopAnchor(IAnchor pTopAnchor)
    {
      if (pTopAnchor == null && bottomAnchor != null)
      {
          this.topAnchor = bottomAnchor.layout.createAnchor(bottomAnchor);
      }
      else
      {
          this.topAnchor = (UIAnchor)pTopAnchor;
      }
      
      uiResource.setTopAnchor(topAnchor.getUIResource());
    }

    /**
     * Gets the bottom anchor.
     *
     * @return the bottom anchor
     */
    @Override
    public UIAnchor getBottomAnchor()
    {
      return bottomAnchor;
    }

    /**
     * Sets the bottom anchor.
     *
     * @param pBottomAnchor the new bottom anchor
     */
    @Override
    public void setBottomAnchor(IAnchor pBottomAnchor)
    {
      if (pBottomAnchor == null && topAnchor != null)
      {
          this.bottomAnchor = topAnchor.layout.createAnchor(topAnchor);
      }
      else
      {
          this.bottomAnchor = (UIAnchor)pBottomAnchor;
      }
      
      uiResource.setBottomAnchor(bottomAnchor.getUIResource());
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() 
    {
      return "UIConstraint: " + topAnchor.name + ";" + leftAnchor.name + ";" + bottomAnchor.name + ";" + rightAnchor.name;
    }
  }
}
