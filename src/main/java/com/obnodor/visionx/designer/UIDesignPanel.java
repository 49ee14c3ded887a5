package com.obnodor.visionx.designer;

import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
import com.obnodor.apps.components.web.StyledGroupPanel;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.designer.layout.BorderLayoutAssistant;
import com.obnodor.visionx.designer.layout.FlowLayoutAssistant;
import com.obnodor.visionx.designer.layout.FormLayoutAssistant;
import com.obnodor.visionx.designer.layout.FreeFormLayoutAssistant;
import com.obnodor.visionx.designer.layout.GridLayoutAssistant;
import com.obnodor.visionx.designer.layout.NullLayoutAssistant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIPoint;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UICustomContainer;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.layout.UIGridLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ICursor;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.container.IWindow;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.control.ITree;
import jvx.rad.ui.event.UIEvent;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.ui.layout.IFormLayout.IAnchor;

/**
 * The <code>UIDesignPanel</code> enhances the IDesignPanel with helper functionality 
 * like handling of mouse clicks or keyboard inputs. The UIDesignPanel is the design panel
 * itself, which shows the selection and can show overlay components.
 * 
 */
public class UIDesignPanel extends UICustomContainer
{

	/** Dragging mode for unknown/nowhere */
	public static final int	UNKNOWN			= -1;
	
	/** Dragging mode for resizing component top and left */
	public static final int	RESIZE_LEFT_TOP	= 0;
	
	/** Dragging mode for resizing component top */
	public static final int	RESIZE_TOP	= 1;
	
	/** Dragging mode for resizing component top and right */
	public static final int	RESIZE_RIGHT_TOP	= 2;
	
	/** Dragging mode for resizing component left */
	public static final int	RESIZE_LEFT	= 3;
	
	/** Dragging mode for moving component */
	public static final int	MOVE	= 4;

	/** Dragging mode for resizing component right */
	public static final int	RESIZE_RIGHT	= 5;
	
	/** Dragging mode for resizing component bottom and left */
	public static final int	RESIZE_LEFT_BOTTOM	= 6;
	
	/** Dragging mode for resizing component bottom */
	public static final int	RESIZE_BOTTOM	= 7;
	
	/** Dragging mode for resizing component bottom and right */
	public static final int	RESIZE_RIGHT_BOTTOM	= 8;
	
	/** Number of dragging modes (incl UNKNOWN) */
	public static final int	DRAGGING_MODES	= 9;
	
	/** Color of the editor which is placed on top of the design panel */
	private static final UIColor editorBackground = new UIColor(-792665857, true);	// 0xd0c0e0ff
	
	/** The available design panels for various factories */
	private static HashMap<Class, Class>                 designPanelClasses = new HashMap<Class, Class>();

	/** The original component (if dragging the selected component) */
	private IComponent originalComponent = null;
	
	/** The original parent of the component (if dragging the selected component) */
	private IContainer originalParent = null;
	
	/** The original absolute bounds of the component (if dragging the selected component) */
	private IRectangle originalBounds = null;
	
	/** The original index of the component (if dragging the selected component) */
	private int originalIndex = -1;
	
	/** The original constraints of the component (if dragging the selected component) */
	private Object originalConstraints = null;
	
	/** The constraints of the other components prior to resizing */
	private HashMap<IComponent, Object> componentConstraints = new HashMap<IComponent, Object>();

	/** The anchor positions prior to resizing */
	private HashMap<IFormLayout.IAnchor, Integer> anchorPositions = new HashMap<IFormLayout.IAnchor, Integer>();
	
	/** the x-coordinate of the press point */
	private int dragStartX;
	
	/** the y-coordinate of the press point */
	private int dragStartY;

	/** the dragging mode (one of UNKNOWN, RESIZE_LEFT_TOP, RESIZE_TOP, RESIZE_RIGHT_TOP, RESIZE_LEFT, MOVE, RESIZE_RIGHT, RESIZE_LEFT_BOTTOM, RESIZE_BOTTOM, RESIZE_RIGHT_BOTTOM or an encoded anchor dragger index) */
	private int draggingMode;
	
	/** the time stamp of the start of dragging */
	private long dragStartTime;
	
	/** the current drop parent where the component should go */
	private IContainer dropParent = null;
	
	/** the current component to be dragged, dropped, or resized */
	private IComponent selectedComponent = null;
	
	/** the absolute bounds of the parent container of the selected frame */
	private IRectangle frameParentBounds = null;

	/** the absolute clipping bounds of the selected frame */
	private IRectangle clippingBounds = null;
	
	/** the allowed types of dragging for the selected component */
	private int[] selectedDragModes = null;
	
	/** the anchor dragger */
	private IRectangle[][] anchorDragger = null;
	
	/** the default value of anchor dragger */
	private boolean[] anchorDraggerDefault = null;
	
	/** the anchor dragger index */
	private int anchorDraggerIndex = -1;
	
	/** the anchor dragger info text */
	private String anchorDraggerInfo = null;
	
	/** the anchor dragger position */
	private IPoint anchorDraggerPosition = null;
	
	/** the value of the anchor dragger info */
	private int anchorValue;

	/** the anchor dragger index of the anchor dragger info */
	private int anchorIndex;

	/** the anchor dragger position of the anchor dragger info */
	private IPoint anchorPosition;

	/** the absolute bounds of the parent container of the selected component */
	private IRectangle selectedParentBounds = null;
	
	/** the absolute bounds of the current selected component */
	private IRectangle selectedComponentBounds = null;
	
	/** the absolute bounds of the drag handles of the selected component*/
	private IRectangle[] dragHandleBounds = new IRectangle[9];
	
	/** the current highlighted component */
	private IComponent highlightedComponent = null;
	
	/** the last drop parent while dragging */
	private IContainer lastDropParent = null;
	
	/** the created tab panel for dropping content */
	private UIPanel newTabPanel = null;
	
	/** the temporarily created panel for dropping on a border layout */
	private UIPanel temporaryPanel = null;
	
	/** the tab indices of the components in the selected frame */
	private String[] inlineTexts = null;
	
	/** the positions of the tab indices */
	private IRectangle[] inlineTextPositions = null;
	
	/** current cursor */
	private ICursor currentCursor = null;
	
	/** The anchor position editor */
	private UIEditor	anchorPositionEditor = new UIEditor();

	/** The DataRow to edit the anchor position */
	private DataRow		anchorPositionRow	 = new DataRow();

	/** the anchor value when the editor was opened */
	private int editStartValue;
	
	/** the anchor dragger index when the editor was opened */
	private int editStartIndex;
	
	/** the position of anchor given by <code>doOpenEditAnchorPosition()</code> method */
	private IPoint editStartPosition;
	
	/** keep the anchor position editor open while waiting for a second mouse click */
	private boolean keepAnchorEditor = false;

	/** The layout assistants per layout class */ 
	private HashMap<Class<?>, ILayoutAssistant> layoutAssistants = new HashMap<Class<?>, ILayoutAssistant>();
	
	/** The currently active layout assistant */
	private ILayoutAssistant activeAssistant = null;
	
	/** Cached value of existing component */
	private Boolean existingComponentCache = null;
	
	/** Cached value of drop on existing parent */
	private Boolean dropOnExistingParentCache = null;
	
	/** Cached value of drop on parent */
	private Boolean dropOnParentCache = null;
	
	/** Flag whether dropping at the current position is forbidden */
	private boolean forbidden = false;
	
	/** The listener for all callbacks to the VisionX designer or other launchers */
	private IDesignPanelListener listener = null;
	
	/** Flag for not dragging */
	private boolean notDragging = true;
	
	/** Flag for ignoring next click */
	private boolean ignoreNextClick = false;
	
	/** Delayed x-coordinate of question events */
	private int pendingX;
	
	/** Delayed y-coordinate of question events */
	private int pendingY;
	
	/** Delayed modifiers of question events */
	private int pendingModifiers;
	
	/**
	 * Creates a new IDesignPanel.
	 */
	public UIDesignPanel()
	{
		// The resource is created for the factory active at construction time, via the static
		// registry.
		super(createDesignPanel());
		
		// Links the platform resource back to this wrapper so it can call back into the selection
		// logic.
		getResource().setUIDesignPanel(this);
		
		// The null key holds the assistant for containers without a layout. getLayoutAssistant and
		// frame dragging rely on it.
		layoutAssistants.put(null,              new NullLayoutAssistant());
		layoutAssistants.put(UIBorderLayout.class, new BorderLayoutAssistant());			
		layoutAssistants.put(UIFlowLayout.class, new FlowLayoutAssistant());		
		// The form layout uses the free form assistant; FormLayoutAssistant is only used for its
		// static anchor helpers.
		layoutAssistants.put(UIFormLayout.class, new FreeFormLayoutAssistant());		
		layoutAssistants.put(UIGridLayout.class, new GridLayoutAssistant());

		//----------------------------
		// Initialize anchor editor
		//----------------------------
		
		try
		{
			// A four-digit integer column holds the edited anchor distance; the editor is bound to
			// it by the same name.
			anchorPositionRow.getRowDefinition().addColumnDefinition(
				new ColumnDefinition("POSITION", new BigDecimalDataType(4, 0)));
			
			anchorPositionEditor.setBackground(editorBackground);
			anchorPositionEditor.setDataRow(anchorPositionRow);
			anchorPositionEditor.setColumnName("POSITION");
			anchorPositionEditor.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

			// Losing focus closes the editor without saving. Saving happens only through
			// doFinishEditAnchorPosition.
			anchorPositionEditor.eventFocusLost().addListener(this, "doCancelEditAnchorPosition");
		}
		catch (ModelException me)
		{
			// ignore, should not occur
		}
		
		// A click opens the configuration and a press handles the anchor info. A press precedes
		// its click, so the anchor info runs first.
		eventMouseClicked().addListener(this, "doShowPopupMenu");
		eventMousePressed().addListener(this, "doShowAnchorDraggerInfo");
	}
	
	/**
	 * Creates a design panel instance for the current UI factory.
	 * 
	 * @return the new design panel instance
	 */
	public static IDesignPanel createDesignPanel()
	{
		Class factoryClass = UIFactoryManager.getFactory().getClass();
		
		// An exact factory class match wins. Otherwise the first registered superclass or
		// interface is used, in unspecified HashMap order.
		Class panelClass = designPanelClasses.get(factoryClass);

		if (panelClass == null)
		{
			Iterator<Entry<Class, Class>> iterator = designPanelClasses.entrySet().iterator();
			
			Entry<Class, Class> entry;
			
			while (iterator.hasNext() && panelClass == null)
			{
				entry = iterator.next(); 
				
				if (entry.getKey().isAssignableFrom(factoryClass))
				{
					panelClass = entry.getValue();
				}
			}
		}
		
		if (panelClass != null)
		{
			try
			{
				// The registered panel class must have a public no-argument constructor.
				// Reflection failures are rethrown unchecked.
				return (IDesignPanel)panelClass.newInstance();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		else
		{
			// With no registration for the current factory, no UIDesignPanel can be built at all.
			throw new IllegalArgumentException("UIDesignPanel not supported for " + factoryClass.getSimpleName() + "!");
		}
	}
	
	/**
	 * Registers the panel class for given factory parameter.
	 * 
	 * @param pFactoryClass the factory class
	 * @param pPanelClass the panel class
	 */
	public static void register(Class pFactoryClass, Class pPanelClass)
	{
		// Registration must happen before the first UIDesignPanel is constructed. The map is
		// static and unsynchronized, and a second call for the same factory replaces the first.
		designPanelClasses.put(pFactoryClass, pPanelClass);
	}
	
	/**
	 * Gets the design panel resource.
	 * 
	 * @return the design panel resource
	 */
	@Override
	public IDesignPanel getResource()
	{
		return (IDesignPanel)super.getResource();
	}

	//****************************************************************
	// UI-abstraction
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeNotify()
	{
		// Every registered assistant is uninitialized, not only the active one, so cached state is
		// released when the panel is detached.
		for (ILayoutAssistant layoutAssistant : layoutAssistants.values())
		{
			layoutAssistant.uninitialize();
		}
		
		super.removeNotify();
	}
	
	/**
	 * Returns whether the design mode is enabled.
	 * 
	 * @return whether the design mode is enabled
	 */
	public boolean isDesignMode()
	{
		return getResource().isDesignMode();
	}
	
	/**
	 * Sets whether the design mode is enabled.
	 * 
	 * @param pDesignMode whether the design mode is enabled
	 */
	public void setDesignMode(boolean pDesignMode)
	{
		if (pDesignMode)
		{
			// Switching design mode on starts with the panel itself selected and no stale drag
			// state.
			resetSelection();
		}

		getResource().setDesignMode(pDesignMode);
	}
	
	/**
	 * Gets the product features.
	 * 
	 * @return the product features
	 */
	public List<ProductFeature> getFeatures()
	{
		return getResource().getFeatures();
	}
	
	/**
	 * Sets the product features.
	 * 
	 * @param pFeatures the product features
	 */
	public void setFeatures(List<ProductFeature> pFeatures)
	{
		getResource().setFeatures(pFeatures);
	}
	
	/**
	 * Adds a new overlay onto the drawing layer of the design panel. 
	 * These kind of components are painted over the design panel and 
	 * can be used to prevent the user from any actions except the handling 
	 * of these components.
	 * 
	 * @param pComponent the component to add as overlay 
	 */
	public void addOverlayComponent(IComponent pComponent)
	{
		getResource().addOverlayComponent(pComponent);
		
		// Overlays are added to the resource first and then notified, so their platform resource
		// exists inside the overlay layer.
		if (pComponent instanceof UIComponent)
		{
			((UIComponent)pComponent).addNotify();
		}
	}
	
	/**
	 * Removes the overlay from the drawing layer of the design panel. 
	 * 
	 * @param pComponent the component to remove as overlay 
	 */
	public void removeOverlayComponent(IComponent pComponent)
	{
		// The reverse order of addOverlayComponent: notify removal first, then detach and
		// revalidate.
		if (pComponent instanceof UIComponent)
		{
			((UIComponent)pComponent).removeNotify();
		}
		
		getResource().removeOverlayComponent(pComponent);
		getResource().validate();
	}

	/**
	 * Returns the text bounds of the given component. 
	 * 
	 * @param pComponent the component of which the text bounds should be returned
	 * @return the text bounds the component
	 */
	public IRectangle getTextBounds(IComponent pComponent)
	{
		if (pComponent instanceof MorphPanel)
		{
			MorphPanel panel = (MorphPanel)pComponent;
			
			int 		selectedIndex = panel.getSelectedIndex();
			IRectangle  textBounds;
			
			// Popup and inline modes, or hidden tab headers, show the selected page in the second
			// child of the morph panel's resource. Its text bounds are offset by that container
			// and by the page position.
			if (selectedIndex >= 0 && panel.getDisplayMode() != DisplayMode.MasterDetail && 
				panel.getDisplayMode() != DisplayMode.Split &&
				(panel.getDisplayMode() == DisplayMode.Popup || 
				 panel.getDisplayMode() == DisplayMode.Inline || 
				 !panel.isTabHeaderVisible()))
			{
				IContainer  container = (IContainer)panel.getUIResource().getComponent(1); 
				IComponent  panelSelectedComponent = container.getComponent(selectedIndex);
				IRectangle  popupBounds = container.getBounds();
				IRectangle  innerPanelBounds = panelSelectedComponent.getBounds();
				
				
				textBounds = getResource().getTextBounds(panelSelectedComponent);
				
				// Text bounds come back relative to the inner page, so both parent offsets are
				// added. For example, text at 4 in a page at 10 inside a popup at 100 ends up at
				// 114.
				textBounds.setX(textBounds.getX() + popupBounds.getX() + innerPanelBounds.getX());
				textBounds.setY(textBounds.getY() + popupBounds.getY() + innerPanelBounds.getY());
				
				return textBounds;
			}
			else if (selectedIndex >= 0 && panel.getDisplayMode() == DisplayMode.Tabset)
			{
				return getResource().getTextBounds(panel.getUIResource().getComponent(0));
			}
			else if (selectedIndex >= 0 && panel.getDisplayMode() == DisplayMode.Split)
			{
				// Split mode is forced to index 1 when the first page is selected. Index 0 has no
				// entry in the inner split list, which is read with selectedIndex - 1.
				if (selectedIndex == 0)
				{
					panel.setSelectedIndex(1);
					selectedIndex = 1;
				}
				
				IContainer splitPanel = (IContainer)((ISplitPanel)panel.getUIResource().getComponent(0));
				IContainer splitPanelSelectedComponent = (IContainer)splitPanel.getComponent(1);
				IRectangle splitPanelBounds = splitPanelSelectedComponent.getBounds();

				if (panel.isTabHeaderVisible())
				{
					textBounds = getResource().getTextBounds(splitPanelSelectedComponent.getComponent(0));
					
					textBounds.setX(textBounds.getX() + splitPanelBounds.getX());
					textBounds.setY(textBounds.getY() + splitPanelBounds.getY());
					
					return textBounds;
				}
				else
				{
					IContainer splitPanelInnerPanel = (IContainer)splitPanelSelectedComponent.getComponent(0);
					IComponent innerSplitPanelSelectedComponent = splitPanelInnerPanel.getComponent(selectedIndex - 1);
					IRectangle splitPanelInnerPanelBounds = splitPanelInnerPanel.getBounds();
					IRectangle innerSplitPanelSelectedComponentBounds = innerSplitPanelSelectedComponent.getBounds();
					
					
					textBounds = getResource().getTextBounds(innerSplitPanelSelectedComponent);
					
					textBounds.setX(textBounds.getX() + splitPanelBounds.getX() + splitPanelInnerPanelBounds.getX() + innerSplitPanelSelectedComponentBounds.getX());
					textBounds.setY(textBounds.getY() + splitPanelBounds.getY() + splitPanelInnerPanelBounds.getY() + innerSplitPanelSelectedComponentBounds.getY());
					
					return textBounds;
				}
			}
			else if (selectedIndex > 0 && panel.getDisplayMode() == DisplayMode.MasterDetail)
			{
				// The master-detail container is the last child of the morph panel's resource.
				IContainer masterDetailPanel = (IContainer)panel.getUIResource().getComponent(panel.getUIResource().getComponentCount() - 1);
				IRectangle masterDetailPanelBounds = masterDetailPanel.getBounds();
				IContainer masterDetailPanelMasterPanel = (IContainer)masterDetailPanel.getComponent(0);
				IComponent masterDetailPanelSelectedPanel = masterDetailPanelMasterPanel.getComponent(selectedIndex - 1);
				
				IRectangle masterDetailPanelMasterPanelBounds = masterDetailPanelMasterPanel.getBounds();
				IRectangle masterDetailPanelSelectedPanelBounds = masterDetailPanelSelectedPanel.getBounds();
				
				textBounds = getResource().getTextBounds(masterDetailPanelSelectedPanel);
				
				textBounds.setX(textBounds.getX() + masterDetailPanelBounds.getX() + 
						        masterDetailPanelMasterPanelBounds.getX() + 
						        masterDetailPanelSelectedPanelBounds.getX());
				textBounds.setY(textBounds.getY() + masterDetailPanelBounds.getY() + 
				                masterDetailPanelMasterPanelBounds.getY() + 
				                masterDetailPanelSelectedPanelBounds.getY());
				
				return textBounds;
			}
		}
		else if (pComponent instanceof StyledGroupPanel)
		{
			// 3 is the inset left, 2 is the inset top
			IContainer outerPanel = ((IContainer)((StyledGroupPanel)pComponent).getComponentUIResource());
			IContainer innerPanel = (IContainer)outerPanel.getComponent(0);
			IRectangle innerPanelBounds = innerPanel.getComponent(1).getBounds();
			
			// Styled group panels are measured from their inner title child plus fixed insets of 3
			// left and 2 top.
			innerPanelBounds.setX(innerPanelBounds.getX() + 3);
			innerPanelBounds.setY(innerPanelBounds.getY() + 2);
			
			return innerPanelBounds;
		}
		else if (pComponent instanceof UIComponent)
		{
			IComponent component = ((UIComponent)pComponent).getUIResource();
			IRectangle result = getResource().getTextBounds(component);
			if (result != null)
			{
				return result;
			}
		}
		// For components in an advanced form layout, the bounds of the attached label are
		// returned. They are relative to the component, so a label to the left gets a negative x.
		if (pComponent.getParent().getLayout() instanceof AdvancedFormLayout)
		{
			// Validates first so label and component bounds are current before they are
			// subtracted.
			getResource().validate();
			AdvancedFormLayout advancedFormLayoutParent = (AdvancedFormLayout) pComponent
				.getParent().getLayout();
			UILabel label = advancedFormLayoutParent.getLabel(pComponent);
			IRectangle labelTextBounds = getResource().getTextBounds(label);
			IRectangle labelBounds = label.getBounds();
			IRectangle componentBounds = pComponent.getBounds();
			labelTextBounds.setX(labelBounds.getX() - componentBounds.getX());
			labelTextBounds.setY(labelBounds.getY() - componentBounds.getY());
			return labelTextBounds;
		}
		// Null means no text bounds are known, e.g. a morph panel in a mode not handled above.
		return null;
	}

	/**
	 * Returns the listener for all callbacks to the VisionX designer or other launchers.
	 * 
	 * @return the listener
	 */
	public IDesignPanelListener getDesignPanelListener()
	{
		return listener;
	}
	
	/**
	 * Sets the listener for all callbacks to the VisionX designer or other launchers.
	 * 
	 * @param pListener the listener of the designer
	 */
	public void setDesignPanelListener(IDesignPanelListener pListener)
	{
		listener = pListener;
	}
	
	/**
	 * Returns whether a grid is displayed.
	 * 
	 * @return whether a grid is displayed
	 */
	public boolean isGridEnabled()
	{
		return getResource().isGridEnabled();
	}

	/**
	 * Sets whether a grid is displayed.
	 * 
	 * @param pGridEnabled whether a grid is displayed
	 */
	public void setGridEnabled(boolean pGridEnabled)
	{
		getResource().setGridEnabled(pGridEnabled);
	}

	/**
	 * Returns whether components snap to the grid while dragging.
	 * 
	 * @return whether components snap to the grid while dragging
	 */
	public boolean isSnapDuringDrag()
	{
		return getResource().isSnapDuringDrag();
	}
	
	/**
	 * Sets whether components snap to the grid while dragging.
	 * 
	 * @param pSnap whether components snap to the grid while dragging
	 */
	public void setSnapDuringDrag(boolean pSnap)
	{
		getResource().setSnapDuringDrag(pSnap);
	}
	
	/**
	 * Returns the grid gap in pixels.
	 * 
	 * @return the grid gap in pixels
	 */
	public int getGridGap()
	{
		return getResource().getGridGap();
	}

	/**
	 * Sets the grid gap in pixels.
	 *  
	 * @param pGridGap the grid gap in pixels
	 */
	public void setGridGap(int pGridGap)
	{
		getResource().setGridGap(pGridGap);
	}
	
	/**
	 * Returns the selectable component at the given position, or this panel if there is none.
	 * The coordinates are relative to the whole design panel.
	 * 
	 * @param pX the x position
	 * @param pY the y position
	 * @return the component at the given position
	 */
	public IComponent getComponentAt(int pX, int pY)
	{
		IComponent result = findComponentAt(this, null, pX, pY, false);
		
		if (result == null)
		{
			result = this;
		}
		
		return result;
	}
	
	/**
	 * Returns the innermost component at the given position, or null if there is none.
	 * The coordinates are relative to the whole design panel.
	 * 
	 * @param pX the x position
	 * @param pY the y position
	 * @return the component at the given position
	 */
	public IComponent getComponentAtExact(int pX, int pY)
	{
		return findComponentAt(this, null, pX, pY, true);
	}

	/**
	 * Searches the component hierarchy for a component at the given position.
	 * @param pContainer the container to be investigated
	 * @param pParentBounds the absolute bounds of the parent container, null for root container (this)
	 * @param pX the x position to search a component for
	 * @param pY the y position to search a component for 
	 * @param pExact true to return any component at the position, false to return only components that are allowed to be selected
	 * @return the component at the given position
	 */
	private IComponent findComponentAt(IContainer pContainer, IRectangle pParentBounds, int pX, int pY, boolean pExact)
	{
		for (int i = 0; i < pContainer.getComponentCount(); i++)
		{
			IComponent child = pContainer.getComponent(i);
			
			if (child instanceof StackPanel)
			{
				// a stack panel (the palette) shows its selected page
				child = ((StackPanel)child).getComponent(((StackPanel)child).getSelectedIndex());
			}
			
			if (child.isVisible())
			{
				// Bounds are restricted to the visible area of any scroll panel, so hidden parts
				// of scrolled content cannot be hit.
				IRectangle absoluteBounds = getResource().getScrollPanelRestrictedAbsoluteBounds(child, pContainer, pParentBounds);
				
				int x = absoluteBounds.getX(),
				    y = absoluteBounds.getY(),
					w = absoluteBounds.getWidth(),
					h = absoluteBounds.getHeight();
				
				int left = 0;
				int top = 0;
				
				if (pContainer.getLayout() instanceof AdvancedFormLayout)
				{
					AdvancedFormLayout layout = (AdvancedFormLayout)pContainer.getLayout();
					UILabel label = layout.getLabel(child);
					if (label != null && label.isVisible())
					{
						// A left or top label counts as part of the component, so clicking the
						// label selects it. The hit area grows by the label's offset.
						if (layout.getLabelPosition() == LabelPosition.Left || layout.getLabelPosition() == LabelPosition.Top)
						{
							IRectangle childBounds = child.getBounds(); 
							IRectangle labelBounds = label.getBounds(); 
							
							left = childBounds.getX() - labelBounds.getX();
							top = childBounds.getY() - labelBounds.getY();
						}
					}
				}
				
				// The right and bottom edges are exclusive, so a 10 px wide child at x covers
				// x..x+9.
				if (pX >= x - left && pX < x + w && pY >= y - top && pY < y + h)
				{
					// Deeper matches take precedence; the container is returned only if none of
					// its children match.
					if (child instanceof IContainer)
					{
						IComponent result = findComponentAt((IContainer)child, absoluteBounds, pX, pY, pExact);
						
						if (result != null)
						{
							return result;
						}
					}
					// The first child in index order that matches wins, so among overlapping
					// siblings the lower index is chosen.
					if (pExact || listener.isSelectComponentAllowed(child))
					{
						return child;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Gets the parent container for the given component at the position and checks if its allowed to drop it there.
	 * 
	 * @param pComponent the component to get parent for
	 * @param pX the x position to search a component for
	 * @param pY the y position to search a component for
	 * @return the parent container which accepts the given component and is not part of its layout
	 */
	public IContainer getParentContainer(IComponent pComponent, int pX, int pY)
	{
		IComponent component = getComponentAtExact(pX, pY);
		// Dropping a component onto itself yields no parent.
		if (component == null || component == pComponent)
		{
			return null;
		}
		
		IContainer parent = null;
		
		if (component instanceof IContainer)
		{
			parent = (IContainer)component;
		}
		else
		{
			parent = component.getParent();
		}

		IContainer ancestor = parent;
		// Rejects dropping a container into itself or one of its descendants, which would make a
		// cycle.
		while (ancestor != null)
		{
			if (ancestor == pComponent)
			{
				return null;
			}
			ancestor = ancestor.getParent();
		}
		
		// Walks outward to the first ancestor that accepts drops, excluding this panel itself.
		while (parent != null && parent != this)
		{
			if (listener.isDropComponentAllowed(parent))
			{
				return parent;
			}
			else if (parent instanceof IFrame && parent.getComponentCount() > 0 && 
					 parent.getComponent(0) instanceof IContainer && 
					 listener.isDropComponentAllowed((IContainer)parent.getComponent(0)))
			{
				return (IContainer)parent.getComponent(0);
			}

			parent = parent.getParent();
		}

		return null;
	}

	/**
	 * Returns the component's absolute bounds.
	 * 
	 * @param pComponent the component to get the absolute bounds for
	 * @return the absolute bounds of the component 
	 */
	public IRectangle getAbsoluteBounds(IComponent pComponent)
	{
		return getResource().getAbsoluteBounds(pComponent);
	}
	
	/**
	 * Gets the selected component.
	 * 
	 * @return the selected component
	 */
	public IComponent getSelectedComponent()
	{
		return selectedComponent;
	}
	
	/**
	 * Sets the selected component and clears the cached flags.
	 * 
	 * @param pComponent the new component.
	 */
	public void setSelectedComponent(IComponent pComponent)
	{
		selectedComponent = pComponent;
		
		existingComponentCache = null;
		dropOnExistingParentCache = null;
		dropOnParentCache = null;
	}
	
	/**
	 * Gets the inline texts.
	 * 
	 * @return the inline texts
	 */
	public String[] getInlineTexts()
	{
		return inlineTexts;
	}
	
	/**
	 * Gets the positions of the inline texts.
	 * 
	 * @return the positions of the inline texts
	 */
	public IRectangle[] getInlineTextPositions()
	{
		return inlineTextPositions;
	}
	
	/**
	 * Gets the absolute bounds of the parent of the selected frame.
	 * 
	 * @return the frame parent bounds
	 */
	public IRectangle getFrameParentBounds()
	{
		return frameParentBounds;
	}
	
	/**
	 * Gets the clipping bounds.
	 * 
	 * @return the clipping bounds
	 */
	public IRectangle getClippingBounds()
	{
		return clippingBounds;
	}
	
	/**
	 * Gets the absolute bounds of the selected component.
	 * 
	 * @return the selected component bounds
	 */
	public IRectangle getSelectedComponentBounds()
	{
		return selectedComponentBounds;
	}

	/**
	 * Gets the bounds of the drag handle for the given dragging mode.
	 * 
	 * @param i the dragging mode
	 * @return the drag handle bounds
	 */
	public IRectangle getSelectedDragBounds(int i)
	{
		return dragHandleBounds[i];
	}

	/**
	 * Gets the allowed dragging modes of the selected component.
	 * 
	 * @return the allowed dragging modes
	 */
	public int[] getSelectedDragModes()
	{
		return selectedDragModes;
	}

	/**
	 * Gets the anchor dragger.
	 * 
	 * @return the anchor dragger
	 */
	public IRectangle[][] getAnchorDragger()
	{
		return anchorDragger;
	}
	
	/**
	 * Gets whether the anchor draggers are default.
	 * 
	 * @return the default flags of the anchor draggers
	 */
	public boolean[] isAnchorDraggerDefault()
	{
		return anchorDraggerDefault;
	}
	
	/**
	 * Gets the anchor dragger info text.
	 * 
	 * @return the anchor dragger info text
	 */
	public String getAnchorDraggerInfo()
	{
		return anchorDraggerInfo;
	}

	/**
	 * Gets the anchor dragger position.
	 * 
	 * @return the anchor dragger position
	 */
	public IPoint getAnchorDraggerPosition()
	{
		return anchorDraggerPosition;
	}

	/**
	 * Gets the parent container of the selection.
	 * 
	 * @return the selected parent
	 */
	public IContainer getSelectedParent()
	{
		if (dropParent == null)
		{
			// Without a drop target, the selection's parent is used; a component without a parent
			// or the panel itself falls back to the panel.
			if (selectedComponent != null && selectedComponent != this)
			{
				IContainer result = selectedComponent.getParent();
				if (result == null)
				{
					return this;
				}
				else
				{
					return result;
				}
			}
			else
			{
				return this;
			}
		}
		else
		{
			return dropParent;
		}
	}

	/**
	 * Gets the absolute bounds of the selected parent.
	 * 
	 * @return the selected parent bounds
	 */
	public IRectangle getSelectedParentBounds()
	{
		return selectedParentBounds;
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * Starts dragging at the given position.
	 * 
	 * @param pX the x-location
	 * @param pY the y-location
	 * @param pModifiers the modifiers
	 */
	public void startDragging(int pX, int pY, int pModifiers)
	{
		// Any open anchor editor is committed before a new press changes the selection.
		doFinishEditAnchorPosition();
		
		// Start dragging
		dragStartX = pX;
		dragStartY = pY;
		
		dragStartTime = System.currentTimeMillis();
		// Mode is checked against the old selection first, so grabbing a handle of the current
		// selection keeps it selected.
		draggingMode = getDraggingModeAt(pX, pY);

		boolean isValid = true;
		IComponent newSelection = selectedComponent;
		
		if (draggingMode == UNKNOWN)
		{
			IComponent component = getComponentAt(pX, pY);
			IComponent componentExact = getComponentAtExact(pX, pY);
			
			// Selection is accepted only if the exact innermost hit lies inside the selectable
			// component. This prevents selecting through a component that is not itself
			// selectable.
			while (componentExact != null && componentExact != component)
			{
				componentExact = componentExact.getParent();
			}
			
			if (component != this && component != null && component == componentExact)
			{
				if (component != selectedComponent)
				{
					newSelection = component;
					existingComponentCache = null;
				}
			}
			else
			{
				// do nothing, dragging isn't possible
				isValid = false;
			}
		}

		if (isValid)
		{
			applySelection(newSelection, isValid);
		}
		
		// Runs even for an invalid press, so inline texts and frame bounds always follow the
		// current selection.
		updateInlineTexts(selectedComponent);
	}
	
	/**
	 * Selects the given component.
	 * 
	 * @param pComponent the component to be selected
	 */
	public void doSelectComponent(IComponent pComponent)
	{
		existingComponentCache = null;
		
		updateInlineTexts(pComponent);
		
		applySelection(pComponent, true);
		// Set resize mode (for keyboard shortcuts)
		draggingMode = MOVE;
	}
	
	/**
	 * Applies the selection and remembers the original state of the selected component.
	 * 
	 * @param pComponentSelected the component to select
	 * @param pIsSelected whether to fall back to move mode if there is no drag handle at the start point
	 */
	private void applySelection(IComponent pComponentSelected, boolean pIsSelected)
	{
		// The listener may substitute a different component; null means the requested one is kept.
		IComponent component = listener.selectComponent(pComponentSelected);
		if (component == null)
		{
			selectedComponent = pComponentSelected;
		}
		else
		{
			// Adopt different selection by model listener
			selectedComponent = component;
			existingComponentCache = null;
			getResource().validateParent(selectedComponent);
		}
		
		// Original parent, index, constraints and bounds are the restore point for cancelDragging.
		// They must be captured before any drag removes the component.
		originalBounds = getAbsoluteBounds(selectedComponent);
		originalComponent = selectedComponent;
		originalParent = (selectedComponent != null ? selectedComponent.getParent() : null);
		originalIndex = (originalParent != null ? originalParent.indexOf(selectedComponent) : -1);
		
		componentConstraints.clear();
		anchorPositions.clear();
		
		if (originalParent != null)
		{
			if (originalParent.getLayout() == null)
			{
				// Tabset panels without a layout use the tab title as their constraint, so the
				// title is restored on cancel.
				if (originalParent instanceof ITabsetPanel)
				{
					originalConstraints = ((ITabsetPanel)originalParent).getTextAt(originalIndex);
				}
				else
				{
					originalConstraints = null;
				}
			}
			else
			{
				ILayout layout = originalParent.getLayout();
				originalConstraints = layout.getConstraints(selectedComponent);
				for (int idx = 0; idx < originalParent.getComponentCount(); idx++)
				{
					IComponent component2 = originalParent.getComponent(idx);
					Object constraints = layout.getConstraints(component2);
					if (constraints != null)
					{
						// Sibling constraints and all form anchor positions are stored so a cancel
						// can undo changes the assistant made to other components.
						if (component2 != selectedComponent)
						{
							componentConstraints.put(component2, constraints);
						}
						if (constraints instanceof IFormLayout.IConstraints)
						{
							IFormLayout.IConstraints formConstraints = (IFormLayout.IConstraints)constraints;
							anchorPositions.put(formConstraints.getLeftAnchor(), 	FormLayoutAssistant.getAnchorPosition(formConstraints.getLeftAnchor()));
							anchorPositions.put(formConstraints.getTopAnchor(), 	FormLayoutAssistant.getAnchorPosition(formConstraints.getTopAnchor()));
							anchorPositions.put(formConstraints.getRightAnchor(), 	FormLayoutAssistant.getAnchorPosition(formConstraints.getRightAnchor()));
							anchorPositions.put(formConstraints.getBottomAnchor(), 	FormLayoutAssistant.getAnchorPosition(formConstraints.getBottomAnchor()));
						}
					}
				}
			}
		}
		else
		{
			originalConstraints = null;
		}
		
		// At this step we have the positions of all the anchors.
		getResource().validate();
		
		selectedComponentBounds = originalBounds;
		
		dropParent = null;
		// dropParent is cleared first so getSelectedParent derives it from the new selection
		// instead of returning the old drop target.
		dropParent = getSelectedParent();
		selectedParentBounds = getAbsoluteBounds(dropParent);
		
		dropOnExistingParentCache = null;
		dropOnParentCache = null;
		
		updateDragHandles();

		if (activeAssistant != null)
		{
			activeAssistant.uninitialize();
		}
		activeAssistant = null;

		// lastDropParent starts at the original parent so the first move to another parent
		// restores it.
		lastDropParent = dropParent;
		
		// Recalculate the dragging mode for the new selection
		draggingMode = getDraggingModeAt(dragStartX, dragStartY);
		
		// Without a drag handle at the start point, the selection is moved
		if (draggingMode == UNKNOWN && pIsSelected)
		{
			draggingMode = MOVE;
		}
		
		notDragging = true;
		newTabPanel = null;
		temporaryPanel = null;
	}
	
	/**
	 * Rebuilds all bounds of the current selected component. 
	 */
	public void validate()
	{
		// Only components that are notified have a platform resource that can be measured.
		boolean notified = selectedComponent instanceof UIComponent && ((UIComponent)selectedComponent).isNotified();
		
		if (notified)
		{
			getResource().invalidate(selectedComponent);
			
			// Run the resource directly if it is runnable
			if (((UIComponent)selectedComponent).getUIResource().getResource() instanceof Runnable)
			{
				((Runnable)((UIComponent)selectedComponent).getUIResource().getResource()).run();
			}
		}
		
		getResource().validate();

		if (notified)
		{
			// Update the inline texts
			updateInlineTexts(selectedComponent);
			
			try
			{
				selectedComponentBounds = getAbsoluteBounds(selectedComponent);
				selectedParentBounds = getAbsoluteBounds(getSelectedParent());
				
				updateDragHandles();
				
				anchorDraggerInfo = null;
				
				// May be the components bounds has been changed
				getResource().repaint();
			}
			catch (Exception e)
			{
				// Exception here can occur if selected component has been removed
				selectedComponent = null;
				existingComponentCache = null;
				dropOnExistingParentCache = null;
				dropOnParentCache = null;
			}
		}
	}
	
	/**
	 * Checks if currently selected component is still part of this panel, and does the same as <code>validate()</code> method.
	 */
	public void checkToFront()
	{
		if (selectedComponent == null)
		{
			resetSelection();
		}
		else
		{
			IContainer parent = selectedComponent.getParent();
			// The selection is kept only if its parent chain still reaches this panel; otherwise
			// it is reset.
			while (parent != null && parent != this)
			{
				parent = parent.getParent();
			}
			
			if (parent != this)
			{
				resetSelection();
			}
			else
			{
				validate();
			}
		}
	}

	/**
	 * Resets the selection to this panel.
	 */
	public void resetSelection()
	{
		selectedComponent = this;
		dropParent = null;
		notDragging = true;
		existingComponentCache = null;
		dropOnExistingParentCache = null;
		dropOnParentCache = null;

		validate();
	}

	/**
	 * Clears the inline texts from design panels.
	 */
	public void clearInlineTexts()
	{
		inlineTexts = null;
		inlineTextPositions = null;
	}
	
	/**
	 * Updates the inline texts <code>inlineTexts</code> and the inline text bounds <code>inlineTextPositions</code>
	 * of all components from the parent frame of the given pComponent.
	 * 
	 * @param pComponent the selected component for which this string should be updated
	 */
	private void updateInlineTexts(IComponent pComponent)
	{
		clearInlineTexts();
		
		IComponent c = pComponent;
		
		// Walks outward through existing components to the nearest frame. Tabsets along the way
		// switch to the tab holding the component, so the selection becomes visible.
		while (c != null && c != this && listener.isExistingComponent(c))
		{
			if (c instanceof IFrame && c.getParent() != null)
			{
				getResource().configureInternalFrame(c);
				
				IFrame frontComponent = null;
				
				int componentCount = c.getParent().getComponentCount();
				int idx = 0;
				
				// Finds the lowest-index existing frame among the siblings, which is treated as
				// the front frame.
				while (frontComponent == null && idx < componentCount)
				{
					IComponent tempFrame = c.getParent().getComponent(idx++);
					
					if (tempFrame instanceof IFrame && listener.isExistingComponent(tempFrame))
					{
						frontComponent = (IFrame)tempFrame;
					}
				}
				
				if (!((IFrame)c).isActive() || c != frontComponent)
				{
					((IFrame)c).toFront();
				}
				
				// Focus is taken only when no overlay is open, so focus does not leave an overlay
				// editor.
				if (getResource().getOverlayComponentCount() == 0)
				{
					getResource().requestFocus();
				}
				
				getResource().validate();
				frameParentBounds = getAbsoluteBounds(c.getParent());
				// Clipping is the visible part of the frame within its parent.
				clippingBounds = UIRectangle.intersection(getAbsoluteBounds(c), frameParentBounds);
				
				// Only if not dragging
				if (notDragging)
				{
					if (frameParentBounds != null)
					{
						List<String> inlineTextList = new ArrayList<String>();
						List<IRectangle> inlineTextBoundList = new ArrayList<IRectangle>();
						collectInlineTexts(c, inlineTextList, inlineTextBoundList, frameParentBounds);
						inlineTexts = new String[inlineTextList.size()];
						inlineTextList.toArray(inlineTexts);
						inlineTextPositions = new IRectangle[inlineTextBoundList.size()];
						inlineTextBoundList.toArray(inlineTextPositions);
					}
				}
				
				return;
			}
			
			if (c.getParent() instanceof ITabsetPanel)
			{
				((ITabsetPanel)c.getParent()).setSelectedIndex(c.getParent().indexOf(c));
			}
			
			c = c.getParent();
		}
		
		// With no frame around the component, the whole panel is used for frame parent and
		// clipping bounds.
		frameParentBounds = getAbsoluteBounds(this);
		clippingBounds = frameParentBounds;
	}
	
	/**
	 * Collects the inline texts from all components.
	 * 
	 * @param pComponent the component to add to the list if has a tab index
	 * @param pInlineTexts the list where the tab indices as texts should be inserted
	 * @param pInlineTextBounds the list where the positions of the texts are inserted in the same order as <code>pInlineTexts</code>
	 * @param pFrameParentBounds the absolute bounds of the parent of the component
	 */
	private void collectInlineTexts(IComponent pComponent, List<String> pInlineTexts, List<IRectangle> pInlineTextBounds, IRectangle pFrameParentBounds)
	{
		// Invisible components and their whole subtree are skipped.
		if (pComponent.isVisible())
		{
			IRectangle componentBounds = pComponent.getBounds();
			int componentX = componentBounds.getX();
			int componentY = componentBounds.getY();
			
			// The component's own bounds are converted to absolute bounds and then passed as the
			// base for its children.
			componentBounds.setX(componentX + pFrameParentBounds.getX());
			componentBounds.setY(componentY + pFrameParentBounds.getY());
			
			Integer tabIndex = pComponent.getTabIndex();
			if (tabIndex != null)
			{
				pInlineTexts.add(tabIndex.toString());
				pInlineTextBounds.add(componentBounds);
			}
			if (pComponent instanceof IContainer)
			{
				IContainer container = (IContainer)pComponent;
				int componentCount = container.getComponentCount();
				for (int componentIndex = 0; componentIndex < componentCount; componentIndex++)
				{
					collectInlineTexts(container.getComponent(componentIndex), pInlineTexts, pInlineTextBounds, componentBounds);					
				}
			}
		}
	}

	/**
	 * Sets the property "recreate" to null for all the containers 
	 * up to this panel or the parent IWorkScreen.
	 *   
	 * @param pChildContainer The container to start from
	 */
	public void sendRecreateToAllParents(IContainer pChildContainer)
	{
		IContainer recreateContainer = pChildContainer;

		// A do-while, so the start container is marked too. The walk stops below this panel or at
		// the work screen, which are not marked.
		do
		{
			if (recreateContainer instanceof UIComponent)
			{
				((UIComponent)recreateContainer).putObject("recreate", null);
			}
			
			recreateContainer = recreateContainer.getParent();
		}
		while (recreateContainer != this && !(recreateContainer instanceof IWorkScreen));
	}
	
	/**
	 * Resets the size or the anchor of the selected component on a double click on a drag handle.
	 * 
	 * @param pX the x-location
	 * @param pY the y-location
	 * @param pModifiers the modifiers
	 * @param pClickCount the click count
	 */
	public void action(int pX, int pY, int pModifiers, int pClickCount)
	{
		// A double click on a resize handle or an anchor dragger resets it. Double clicks in move
		// or unknown mode are left to the popup handler.
		if (pClickCount == 2 && selectedComponent != null &&
			selectedComponent != this && draggingMode != MOVE &&
			draggingMode != UNKNOWN)
		{
			// The second click of the double click would otherwise open the configuration.
			ignoreNextClick = true;
			
			ILayoutAssistant layoutAssistant = getLayoutAssistant(getSelectedParent());
			if (layoutAssistant != null)
			{
				IComponent component = listener.startDraggingComponent(selectedComponent, false);
				if (component != null)
				{
					// Adopt different selection by model listener
					selectedComponent = component;
					existingComponentCache = null;
					dropOnExistingParentCache = null;
					dropOnParentCache = null;
				}
				
				// A negative mode below UNKNOWN means an anchor dragger was double clicked, so the
				// anchor is reset instead of the size. Its index is decoded the same way as in
				// getDraggingModeAt.
				if (draggingMode < UNKNOWN && layoutAssistant instanceof IAnchorLayoutAssistant)
				{
					((IAnchorLayoutAssistant)layoutAssistant).resetAnchor(getSelectedParent(), selectedComponent, (-draggingMode - 2));
				}
				else
				{
					layoutAssistant.resetSize(getSelectedParent(), selectedComponent, draggingMode);
				}
				
				sendRecreateToAllParents(getSelectedParent());
				
				validate();
				// Force properties update
				updateCursor(pX, pY, pModifiers);
				doShowAnchorDraggerInfo(null);
				
				try
				{
					listener.endDraggingComponent(selectedComponent);
				}
				catch (Exception e)
				{
					// ignore
				}

				// Restarts a selection at the top-left corner of the updated bounds, so the
				// originals and drag state match the reset result.
				startDragging(selectedComponentBounds.getX(), selectedComponentBounds.getY(), pModifiers);
			}
		}
	}
	
	/**
	 * Evaluates the dragging mode at the specified location.
	 * 
	 * @param pX the x-location
	 * @param pY the y-location
	 * @return dragging mode accepted at the specified location or UNKNOWN if none
	 */
	private int getDraggingModeAt(int pX, int pY)
	{
		if (selectedComponent != null && selectedDragModes != null)
		{
			// Handles are tested in the order the layout assistant returned them, so where handles
			// overlap on small components the earlier entry wins.
			for (int i = 0; i < selectedDragModes.length; i++)
			{
				IRectangle r = dragHandleBounds[selectedDragModes[i]];
				
				int rx = r.getX();
				int ry = r.getY();
				int rw = r.getWidth();
				int rh = r.getHeight();
				
				if (pX >= rx && pX < rx + rw && pY >= ry && pY < ry + rh)
				{
					return selectedDragModes[i];
				}
			}
		}
		
		// Anchor draggers are tested only after all drag handles and only when dropping on the
		// existing parent is allowed. A handle on top of an anchor end therefore takes precedence.
		if (anchorDragger != null && isDropOnExistingParentAllowed())
		{
			for (int i = 0; i < anchorDragger.length; i++)
			{
				IRectangle r0 = anchorDragger[i][0];
				
				int r0x = r0.getX() + selectedParentBounds.getX();
				int r0y = r0.getY() + selectedParentBounds.getY();
				int r0w = r0.getWidth();
				int r0h = r0.getHeight();
				
				int adr1x, adr1y, adr2x, adr2y;
				
				// A zero-width dragger rectangle is a vertical anchor line. It gets two 10x10 hit
				// boxes, one at its top and one at its bottom end, shifted 5 px left so they sit
				// centred on the line. Otherwise the boxes are at the left and right ends, shifted
				// 5 px up.
				if (r0w == 0)
				{
					adr1x = r0x - 5;
					adr1y = r0y;
					adr2x = r0x - 5;
					adr2y = r0y + r0h - 10;
				}
				else
				{
					adr1x = r0x;
					adr1y = r0y - 5;
					adr2x = r0x + r0w - 10; 
					adr2y = r0y - 5;
				}
				
				// Only the two end boxes hit, not the whole line, so a click in the middle of a
				// long anchor still falls through to selecting or moving the component.
				if ((pX >= adr1x && pX < adr1x + 10 && pY >= adr1y && pY < adr1y + 10) || 
					(pX >= adr2x && pX < adr2x + 10 && pY >= adr2y && pY < adr2y + 10))
				{
					// Anchor draggers are encoded as negative modes below UNKNOWN: index 0 becomes
					// -2 and index 1 becomes -3. Every reader decodes with -mode - 2, so this
					// encoding and all the "< UNKNOWN" checks must change together.
					return (-i - 2);
				}
			}
		}
		
		return UNKNOWN;
	}
	
	/**
	 * Drags the selected component to the given position.
	 * 
	 * @param pX the x-location
	 * @param pY the y-location
	 * @param pModifiers the modifiers
	 */
	public void dragging(int pX, int pY, int pModifiers)
	{
		// A press outside any handle or component leaves UNKNOWN, so the whole gesture is ignored.
		if (draggingMode != UNKNOWN)
		{
			if (notDragging)
			{
				// Set as soon as the mouse moves with a valid mode, so the click event that
				// follows the release does not also open the configuration.
				ignoreNextClick = true;
				
				int deltaX = pX - dragStartX;
				int deltaY = pY - dragStartY;
				
				// Dragging starts after 4 pixels and 250 ms, frames don't need the pause
				if ((deltaX*deltaX + deltaY*deltaY) < 16 || (!(selectedComponent instanceof IFrame) && System.currentTimeMillis() - dragStartTime < 250))
				{
					return;
				}
				
				notDragging = false;
				
				// Holding Ctrl is passed on so the listener can decide, e.g. to hand back a copy.
				// A returned component different from the selection becomes the dragged one.
				IComponent component = listener.startDraggingComponent(selectedComponent, UIEvent.isCtrlDown(pModifiers));
				
				if (!(component == null || component == selectedComponent))
				{
					selectedComponent = component;
					existingComponentCache = null;
					dropOnExistingParentCache = null;
					dropOnParentCache = null;
					
					// New component without parent
					if (selectedComponent.getParent() == null)
					{
						IRectangle bounds = selectedComponent.getBounds();
						
						bounds.setX(dragStartX - bounds.getWidth() / 2);
						bounds.setY(dragStartY - bounds.getHeight() / 2);

						selectedComponent.setBounds(bounds);
						
						originalIndex = -1;
						originalBounds = bounds;
						selectedComponentBounds = bounds;

						updateDragHandles();
					}
				}
				else
				{
					clearInlineTexts();
				}
				
				if (highlightedComponent != null)
				{
					highlightedComponent.setBackground(null);
					getResource().setToolTipText(null);
					highlightedComponent = null;
				}

				// The first real drag step is replayed at the press point, so the assistant and
				// ghost are initialised from the start position before the current position is
				// applied.
				resizeOrMoveComponent(dragStartX, dragStartY, pModifiers, true);
			}
			
			// Resize or move the current selected component
			resizeOrMoveComponent(pX, pY, pModifiers, true);
		}
	}

	/**
	 * Ends dragging at the given position.
	 * 
	 * @param pX the x-location
	 * @param pY the y-location
	 * @param pModifiers the modifiers
	 */
	public void endDragging(int pX, int pY, int pModifiers)
	{
		if (draggingMode != UNKNOWN)
		{
			if (activeAssistant != null)
			{
				if (notDragging == false)
				{
					// The question is skipped for forbidden drops, components not used in actions,
					// drops into existing parents and internal frames.
					if (forbidden || !listener.isComponentUsedInAction(selectedComponent) || 
						listener.isExistingComponent(dropParent) || 
						selectedComponent instanceof UIInternalFrame)
					{
						// Resize or move the current selected component
						resizeOrMoveComponent(pX, pY, pModifiers, false);
					}
					else
					{
						try
						{
							// Coordinates are kept because the answer arrives later via
							// finishResizeComponent or cancelResizeComponent.
							pendingX = pX;
							pendingY = pY;
							pendingModifiers = pModifiers;
							listener.showQuestion(this, "The element is used in an action!\nShould it be deleted including the references?", "finishResizeComponent", "cancelResizeComponent");

							// Returns without cleaning up; the assistant and drag state stay
							// active until the answer arrives.
							return;
						}
						catch (Throwable e)
						{
							// If the question cannot be shown, the drag is cancelled rather than
							// completed.
							cancelDragging(pX, pY, pModifiers);
						}
					}
				}
				
				// Checked again because a cancel or drop may already have cleared the assistant.
				if (activeAssistant != null)
				{
					activeAssistant.uninitialize();
					activeAssistant = null;
				}
			}
			
			notDragging = true;
			dropParent = null;
			
			dropOnExistingParentCache = null;
			dropOnParentCache = null;
		}
	}
	
	/**
	 * Cancels the resizing action, invoked by a listener implementation.
	 */
	public void cancelResizeComponent()
	{
		cancelDragging(pendingX, pendingY, pendingModifiers);
	}

	/**
	 * Finishes the resizing action, invoked by a listener implementation.
	 */
	public void finishResizeComponent()
	{
		resizeOrMoveComponent(pendingX,pendingY,pendingModifiers,false);
	}
	
	/**
	 * Cancels dragging and restores the original state.
	 * 
	 * @param pX the x-location
	 * @param pY the y-location
	 * @param pModifiers the modifiers
	 */
	public void cancelDragging(int pX, int pY, int pModifiers)
	{
		// Without an active assistant nothing was moved, so only the caches are cleared.
		if (activeAssistant != null)
		{
			activeAssistant.restore(dropParent);
			
			getResource().hideGhostComponent();
			IComponent modelComponent = selectedComponent;
			
			// Remove temporary panels
			if (temporaryPanel != null && temporaryPanel.getParent() != null)
			{
				temporaryPanel.getParent().remove(temporaryPanel);
			}
			if (newTabPanel != null && newTabPanel.getParent() != null)
			{
				newTabPanel.getParent().remove(newTabPanel);
			}
			
			// Restore the original selection
			selectedComponent = originalComponent;
			dropParent = originalParent;
			existingComponentCache = null;
			dropOnExistingParentCache = null;
			dropOnParentCache = null;
			
			// A component still detached from the drag is put back at its original index. The
			// recreate flag is suppressed during re-adding so it does not count as a structural
			// change.
			if (selectedComponent.getParent() == null)
			{
				selectedComponent.setBounds(new UIRectangle());
			
				((UIComponent)dropParent).putObject("ignorerecreate", Boolean.TRUE);
				try
				{
					dropParent.add(selectedComponent, originalConstraints, originalIndex);
				}
				finally
				{
					((UIComponent)dropParent).putObject("ignorerecreate", null);
				}
				
				if (dropParent instanceof ITabsetPanel)
				{
					((ITabsetPanel)originalParent).setSelectedIndex(originalIndex);
				}
			}
			
			// The parent container of the selected component changed
			selectedParentBounds = getAbsoluteBounds(dropParent);
			// Set original bounds to the selected component
			int x = originalBounds.getX();
			int y = originalBounds.getY();
			int w = originalBounds.getWidth();
			int h = originalBounds.getHeight();
			// The original absolute bounds are converted back to bounds relative to the original
			// parent.
			selectedComponent.setBounds(new UIRectangle(x - selectedParentBounds.getX(), 
				y - selectedParentBounds.getY(), w, h));

			// Reset constraints
			ILayout layout = dropParent.getLayout();
			if (layout != null)
			{
				for (Map.Entry<IComponent, Object> entry : componentConstraints.entrySet())
				{
					layout.setConstraints(entry.getKey(), entry.getValue());
				}
				// Anchor positions are restored after sibling constraints so the constraint
				// objects refer to anchors with their old positions.
				for (Map.Entry<IFormLayout.IAnchor, Integer> entry : anchorPositions.entrySet())
				{
					FormLayoutAssistant.setAnchorPosition(entry.getKey(), entry.getValue());
				}
			}
			
			listener.cancelDraggingComponent(modelComponent, originalComponent);
			
			validate();
			
			selectedParentBounds = getAbsoluteBounds(dropParent);
			selectedComponentBounds = getAbsoluteBounds(selectedComponent);
			
			updateDragHandles();

			notDragging = true;
			
			updateCursor(pX, pY, pModifiers);
			doShowAnchorDraggerInfo(null);
			forbidden = false;
			
			// Uninitialized last because the calls above still use the assistant.
			activeAssistant.uninitialize();
			activeAssistant = null;
		}
		
		dropOnExistingParentCache = null;
		dropOnParentCache = null;
	}
	
	/**
	 * Fetches a list of all selectable components located inside the same UIInternalFrame as the currently selected element.
	 * 
	 * @return a list of selectable elements or null if no frame was found
	 */
	private List<IComponent> getSelectableComponents()
	{
		if (selectedComponent != null && selectedComponent != this)
		{
			IComponent frame = selectedComponent;
			
			while (frame != null && !(frame instanceof UIInternalFrame))
			{
				frame = frame.getParent();
			}

			if (frame != null)
			{
				ArrayList<IComponent> result = new ArrayList<IComponent>();
				
				collectSelectableComponents(frame, result);
				
				return result;
			}
		}
		
		return null;
	}
	
	/**
	 * Collects all selectable components located inside the container.
	 * 
	 * @param pContainer the container to be investigated
	 * @param pList the list to fill
	 */
	private void collectSelectableComponents(IComponent pContainer, List<IComponent> pList)
	{
		if (listener.isSelectComponentAllowed(pContainer))
		{
			pList.add(pContainer);
		}
		
		if (pContainer instanceof IContainer)
		{
			IContainer container = (IContainer)pContainer;
			
			int componentCount = container.getComponentCount();
			
			for (int i = 0; i < componentCount; i++)
			{
				collectSelectableComponents(container.getComponent(i), pList);
			}
		}
	}

	/**
	 * Searches the next component left to the current selection and selects it.
	 */
	public void doSelectComponentLeft()
	{
		List<IComponent> selectableComponents = getSelectableComponents();
		
		if (selectableComponents != null)
		{
			// The list is in tree order; reversing it means that when candidates tie, the later
			// component in tree order is chosen when searching leftwards.
			Collections.reverse(selectableComponents);
			
			IRectangle bounds = getAbsoluteBounds(selectedComponent);
			
			IComponent found = null;
			IRectangle foundBounds = null;
			
			for (IComponent c : selectableComponents)
			{
				IRectangle cBounds = getAbsoluteBounds(c);
				
				// next component must have a minimum overlap in y-dimension (in case rows are not directly above each other)
				boolean maxOverlap = cBounds.getY() < bounds.getY() + bounds.getHeight() && cBounds.getY() + cBounds.getHeight() > bounds.getY();
				
				// Picks the candidate closest on the left, i.e. the largest x still left of the
				// selection.
				if (maxOverlap && cBounds.getX() < bounds.getX() && (found == null || cBounds.getX() > foundBounds.getX()))
				{
					// candidate found
					found = c;
					foundBounds = cBounds;
				}
			}
			
			if (found != null)
			{
				// select component
				doSelectComponent(found);
			}
		}
	}

	/**
	 * Searches the next component right to the current selection and selects it.
	 */
	public void doSelectComponentRight()
	{
		List<IComponent> selectableComponents = getSelectableComponents();
		
		if (selectableComponents != null)
		{
			IRectangle bounds = getAbsoluteBounds(selectedComponent);
			
			IComponent found = null;
			IRectangle foundBounds = null;
			
			for (IComponent c : selectableComponents)
			{
				IRectangle cBounds = getAbsoluteBounds(c);
				
				// next component must have a minimum overlap in y-dimension (in case rows are not directly above each other)
				boolean maxOverlap = cBounds.getY() < bounds.getY() + bounds.getHeight() && cBounds.getY() + cBounds.getHeight() > bounds.getY();
				
				// Picks the smallest x that is still right of the selection.
				if (maxOverlap && cBounds.getX() > bounds.getX() && (found == null || cBounds.getX() < foundBounds.getX()))
				{
					// candidate found
					found = c;
					foundBounds = cBounds;
				}
			}
			
			if (found != null)
			{
				// select component
				doSelectComponent(found);
			}
		}
	}

	/**
	 * Searches the next component above the current selection and selects it.
	 */
	public void doSelectComponentAbove()
	{
		List<IComponent> selectableComponents = getSelectableComponents();
		
		if (selectableComponents != null)
		{
			Collections.reverse(selectableComponents);
			
			IRectangle bounds = getAbsoluteBounds(selectedComponent);
			
			IComponent found = null;
			IRectangle foundBounds = null;
			
			for (IComponent c : selectableComponents)
			{
				IRectangle cBounds = getAbsoluteBounds(c);
				
				// next component must have a minimum overlap in x-dimension (in case columns are not directly above each other)
				boolean maxOverlap = cBounds.getX() < bounds.getX() + bounds.getWidth() && cBounds.getX() + cBounds.getWidth() > bounds.getX();
				
				// Picks the largest y that is still above, among components overlapping in x.
				if (maxOverlap && cBounds.getY() < bounds.getY() && (found == null || cBounds.getY() > foundBounds.getY()))
				{
					// candidate found
					found = c;
					foundBounds = cBounds;
				}
			}
			
			if (found != null)
			{
				// select component
				doSelectComponent(found);
			}
		}
	}

	/**
	 * Searches the next component below the current selection and selects it.
	 */
	public void doSelectComponentBelow()
	{
		List<IComponent> selectableComponents = getSelectableComponents();
		
		if (selectableComponents != null)
		{
			IRectangle bounds = getAbsoluteBounds(selectedComponent);
			
			IComponent found = null;
			IRectangle foundBounds = null;
			
			for (IComponent c : selectableComponents)
			{
				IRectangle cBounds = getAbsoluteBounds(c);
				
				// next component must have a minimum overlap in x-dimension (in case columns are not directly above each other)
				boolean maxOverlap = cBounds.getX() < bounds.getX() + bounds.getWidth() && cBounds.getX() + cBounds.getWidth() > bounds.getX();
				
				// Picks the smallest y that is still below, among components overlapping in x.
				if (maxOverlap && cBounds.getY() > bounds.getY() && (found == null || cBounds.getY() < foundBounds.getY()))
				{
					// candidate found
					found = c;
					foundBounds = cBounds;
				}
			}
			
			if (found != null)
			{
				// select component
				doSelectComponent(found);
			}
		}
	}
	
	/**
	 * Deletes the selected component from the parent container, or the selected frame. 
	 * If the component is used in an action, the user is asked first.
	 */
	public void deleteComponent()
	{
		// Make the configurator to quit editing
		listener.cancelConfiguration();
		
		IContainer parent = selectedComponent.getParent();

		// Components in droppable containers are deleted, after a question if they are used in
		// actions. Frames are handed to the listener instead.
		if (parent != null && listener.isDropComponentAllowed(parent))
		{
			if (listener.isComponentUsedInAction(selectedComponent))
			{
				try
				{
					// No cancel callback is given, so declining leaves the component unchanged.
					listener.showQuestion(this, "The element is used in an action!\nShould it be deleted including the references?", "deleteComponentIntern", null);
				}
				catch (Throwable e)
				{
					// ignore
				}
			}
			else
			{
				deleteComponentIntern();
			}
		}
		else if (selectedComponent instanceof IFrame)
		{
			try
			{
				listener.deleteFrame((IFrame)selectedComponent);
			}
			catch (Exception e)
			{
				// ignore
			}
		}
	}
	
	/**
	 * Deletes the selected component from the parent container without asking.
	 */
	public void deleteComponentIntern()
	{
		IContainer oldParent = selectedComponent.getParent();
		activeAssistant = getLayoutAssistant(oldParent);
		IRectangle bounds = selectedComponent.getBounds();
		int 	   oldIndex = oldParent.indexOf(selectedComponent);
		
		IComponent component = listener.startDraggingComponent(selectedComponent, false);
		if (component != null)
		{
			// Adopt different selection by model listener
			selectedComponent = component;
			existingComponentCache = null;
			dropOnExistingParentCache = null;
			dropOnParentCache = null;
		}
		oldParent.remove(selectedComponent);
		
		// Initialised once in preview mode and, after validation, again for real. This lets the
		// assistant adapt the remaining layout as if the component had been dragged out.
		activeAssistant.initialize(oldParent, selectedComponent, bounds.getX(), bounds.getY(), 0, UNKNOWN, originalConstraints, originalIndex, true);

		getResource().validate();
		
		activeAssistant.initialize(oldParent, selectedComponent, bounds.getX(), bounds.getY(), 0, UNKNOWN, originalConstraints, originalIndex, false);
		
		IContainer parent = oldParent.getParent();
		
		try
		{
			listener.endDraggingComponent(selectedComponent);
		}
		catch (Exception e)
		{
			// ignore
		}
		
		// After deletion the selection moves to the sibling now at the old index, clamped to the
		// last one. Failing that it moves to the parent or the emptied container.
		if (oldParent.getParent() == null)
		{
			selectedComponent = parent;
		}
		else if (oldParent != null && oldParent.getComponentCount() > 0)
		{
			if (oldIndex >= oldParent.getComponentCount())
			{
				oldIndex = oldParent.getComponentCount() - 1;
			}
			selectedComponent = oldParent.getComponent(oldIndex);
		}
		else if (parent instanceof ITabsetPanel || parent instanceof ISplitPanel || oldParent instanceof IWorkScreen)
		{
			selectedComponent = parent;
		}
		else
		{
			selectedComponent = oldParent;
		}
		
		selectedComponentBounds = getAbsoluteBounds(selectedComponent);
		
		existingComponentCache = null;
		dropOnExistingParentCache = null;
		dropOnParentCache = null;
		
		validate();
		
		// Reselecting rebuilds the originals and handles for the new selection.
		doSelectComponent(selectedComponent);
	}

	/**
	 * Updates the cursor for the given position.
	 * 
	 * @param pX the x-location
	 * @param pY the y-location
	 * @param pModifiers the modifiers
	 * @return <code>false</code> if the position is not on a drag handle or anchor dragger, <code>true</code> otherwise
	 */
	public boolean updateCursor(int pX, int pY, int pModifiers)
	{
		if (!notDragging)
		{
			// While dragging only update cursor if it is the anchor dragger
			if (anchorDraggerIndex >= 0)
			{
				calculateAnchorDraggerPosition(pX, pY);
			}
			
			return true;
		}
		
		int dragMode = getDraggingModeAt(pX, pY);
		
		// Anchor dragger
		if (dragMode < UNKNOWN)
		{
			// Reverses the -i - 2 encoding from getDraggingModeAt, e.g. -3 gives index 1.
			anchorDraggerIndex = -dragMode - 2;
			
			// Vertical anchors move horizontally, hence the west-resize cursor; horizontal anchors
			// get the north-resize cursor.
			if (calculateAnchorDraggerPosition(pX, pY))
			{
				currentCursor = UICursor.getPredefinedCursor(UICursor.W_RESIZE_CURSOR);
			}
			else
			{
				currentCursor = UICursor.getPredefinedCursor(UICursor.N_RESIZE_CURSOR);
			}
		}
		else
		{
			anchorDraggerIndex = -1;
			
			switch (dragMode)
			{
				case RESIZE_LEFT_TOP   : currentCursor = UICursor.getPredefinedCursor(UICursor.NW_RESIZE_CURSOR);     break;
				case RESIZE_TOP        : currentCursor = UICursor.getPredefinedCursor(UICursor.N_RESIZE_CURSOR);      break;
				case RESIZE_RIGHT_TOP  : currentCursor = UICursor.getPredefinedCursor(UICursor.NE_RESIZE_CURSOR);     break;
				case RESIZE_LEFT       : currentCursor = UICursor.getPredefinedCursor(UICursor.W_RESIZE_CURSOR);      break;
				case MOVE              : currentCursor = UICursor.getPredefinedCursor(UICursor.MOVE_CURSOR);          break;
				case RESIZE_RIGHT      : currentCursor = UICursor.getPredefinedCursor(UICursor.E_RESIZE_CURSOR);      break;
				case RESIZE_LEFT_BOTTOM: currentCursor = UICursor.getPredefinedCursor(UICursor.SW_RESIZE_CURSOR);     break;
				case RESIZE_BOTTOM     : currentCursor = UICursor.getPredefinedCursor(UICursor.S_RESIZE_CURSOR);      break;
				case RESIZE_RIGHT_BOTTOM: currentCursor = UICursor.getPredefinedCursor(UICursor.SE_RESIZE_CURSOR);    break;
				case UNKNOWN           : 
				default                :
				{
					IComponent c = getComponentAt(pX, pY);
						
					// Hovering a selectable component that is not yet existing highlights it with
					// the mandatory background and shows its tooltip. The previous highlight is
					// reset so at most one component is highlighted.
					if (listener.isSelectComponentAllowed(c) && !listener.isExistingComponent(c))
					{
						currentCursor = UICursor.getPredefinedCursor(UICursor.MOVE_CURSOR);
						
						if (c != highlightedComponent)
						{
							if (highlightedComponent != null)
							{
								highlightedComponent.setBackground(null);
								getResource().setToolTipText(null);
							}
							c.setBackground(UIColor.controlMandatoryBackground);
							String txt = c.getToolTipText();
							if (txt != null)
							{
								getResource().setToolTipText(translate(txt));
							}
							else
							{
								getResource().setToolTipText(null);
							}
							highlightedComponent = c;
						}
					}
					else
					{
						currentCursor = null;

						if (highlightedComponent != null)
						{
							highlightedComponent.setBackground(null);
							getResource().setToolTipText(null);
							highlightedComponent = null;
						}
					}
					
					setCursor(currentCursor);
					
					// False tells the caller the mouse is over no handle or anchor dragger.
					return false;
				}
			}
		}
		
		setCursor(currentCursor);

		return true;
	}
	
	/**
	 * Calculates the final position of anchor dragger.
	 * 
	 * @param pX the x-location
	 * @param pY the y-location
	 * 
	 * @return <code>true</code> if the anchor is vertical
	 */
	protected boolean calculateAnchorDraggerPosition(int pX, int pY)
	{
		IRectangle r0 = anchorDragger[anchorDraggerIndex][0];
		
		// A zero-width rectangle marks a vertical anchor line, which decides both the cursor and
		// which end is taken.
		boolean vertical = r0.getWidth() == 0;
		int x = r0.getX() + selectedParentBounds.getX();
		int y = r0.getY() + selectedParentBounds.getY();
		
		if (vertical)
		{
			// Snaps the info point to the nearer end of the anchor line. On a vertical anchor 40
			// px high, a mouse at y + 25 picks the lower end.
			if (pY > y + r0.getHeight() / 2)
			{
				y += r0.getHeight();
			}
		}
		else
		{
			if (pX > x + r0.getWidth() / 2)
			{
				x += r0.getWidth();
			}
		}
		
		anchorDraggerPosition = new UIPoint(x, y); 
		
		return vertical;
	}
	
	/**
	 * Resizes or moves the selected component depending on the dragging mode.
	 * 
	 * @param pX the x-location
	 * @param pY the y-location
	 * @param pModifiers the modifiers such as shift and ctrl 
	 * @param pPreviewOnly whether only a preview is shown while dragging
	 */
	private void resizeOrMoveComponent(int pX, int pY, int pModifiers, boolean pPreviewOnly)
	{
		boolean isInternalFrame = (selectedComponent instanceof UIInternalFrame);
		
		// Move/resize
		if (selectedComponent != this)
		{
			// The parent container of the selected component can changed during dragging
			selectedParentBounds = getAbsoluteBounds(dropParent);
			
			// Correct the coordinates in case internal frames
			if (isInternalFrame)
			{
				if (pX < selectedParentBounds.getX())
				{
					pX = selectedParentBounds.getX();
				}
				else if (pX >= selectedParentBounds.getX() + selectedParentBounds.getWidth())
				{
					pX = selectedParentBounds.getX() + selectedParentBounds.getWidth() - 1;
				}
				
				if (pY < selectedParentBounds.getY())
				{
					pY = selectedParentBounds.getY();
				}
				else if (pY >= selectedParentBounds.getY() + selectedParentBounds.getHeight())
				{
					pY = selectedParentBounds.getY() + selectedParentBounds.getHeight() - 1;
				}
			}

			if (draggingMode < UNKNOWN)
			{
				// Drag in Anchor mode
				int idx = -draggingMode - 2;
				
				if (activeAssistant == null)
				{
					activeAssistant = getLayoutAssistant(dropParent);
				}
				
				if (activeAssistant instanceof IAnchorLayoutAssistant)
				{
					((IAnchorLayoutAssistant)activeAssistant).dragAnchor(dropParent, selectedComponent, idx, 
							pX - selectedParentBounds.getX(), pY - selectedParentBounds.getY(), pPreviewOnly);
					
					validate();
					// Force properties update
					updateCursor(pX, pY, pModifiers);
					doShowAnchorDraggerInfo(null);
					
					if (!pPreviewOnly)
					{
						try
						{
							listener.endDraggingComponent(selectedComponent);
						}
						catch (Exception e)
						{
							// ignore
						}
						
						IComponent component = listener.selectComponent(selectedComponent);
						if (component != null)
						{
							// Adopt different selection by model listener
							selectedComponent = component;
							existingComponentCache = null;
							dropOnExistingParentCache = null;
							dropOnParentCache = null;
						}
						
						sendRecreateToAllParents(dropParent);
						
						getResource().validate();
						selectedParentBounds = getAbsoluteBounds(dropParent);
						selectedComponentBounds = getAbsoluteBounds(selectedComponent);
						
						updateDragHandles();

						notDragging = true;
						
						updateCursor(pX, pY, pModifiers);
					}
				}
				return;
			}
			
			// Maximized frames are neither moved nor resized
			if (selectedComponent instanceof IFrame && ((IFrame)selectedComponent).getState() == IFrame.MAXIMIZED_BOTH)
			{
				return;
			}

			// Decodes the 3x3 handle index into a direction per axis, each -1, 0 or 1.
			// RESIZE_LEFT_TOP (0) gives (-1,-1), MOVE (4) gives (0,0), RESIZE_RIGHT (5) gives
			// (1,0) and RESIZE_RIGHT_BOTTOM (8) gives (1,1). This only holds for modes 0..8, so
			// anchor modes must have returned above.
			int draggingModeX = ((draggingMode % 3) - 1);
			int draggingModeY = ((draggingMode / 3) - 1);
			
			int dx = pX - dragStartX;
			int dy = pY - dragStartY;
			
			int x = originalBounds.getX();
			int y = originalBounds.getY();
			int w = originalBounds.getWidth();
			int h = originalBounds.getHeight();

			// Resize (only from left, top, right or bottom) or move
			if (draggingModeX == -1 || (draggingModeX == 0 && draggingModeY == 0))
			{
				// Moving (0,0) and resizing from the left shift x; resizing from the right keeps x
				// and only grows w.
				x += dx;
			}
			if (draggingModeX != 0)
			{
				// Multiplying by the direction makes a left resize shrink the width when the mouse
				// moves right. For example, dx = 10 with direction -1 turns w = 100 into 90, while
				// x grows by 10.
				w += dx * draggingModeX;
				// Keeps at least 16 px. For a left resize that would give w = 10, x moves back by
				// 6 so the right edge stays where it was.
				if (w < 16)
				{
					if (draggingModeX == -1)
					{
						x -= (16 - w);
					}
					w = 16; 
				}
			}
			if (draggingModeY == -1 || (draggingModeY == 0 && draggingModeX == 0))
			{
				y += dy;
			}
			if (draggingModeY != 0)
			{
				h += dy * draggingModeY;
				if (h < 16)
				{
					if (draggingModeY == -1)
					{
						y -= (16 - h);
					}
					h = 16;
				}
			}
			
			// If a component has to be snapped, we correct the coordinates
			if (isGridEnabled() && (!pPreviewOnly || isSnapDuringDrag()))
			{
				int gridGap = getGridGap();
				
				// Rounds the position to the nearest grid line, with exact halves rounded down.
				// With gap 10: 14 gives 10, 15 gives 10, 16 gives 20.
				x = (x + gridGap / 2 - 1) / gridGap * gridGap;
				y = (y + gridGap / 2 - 1) / gridGap * gridGap;
				
				if (draggingModeX != 0)
				{
					// Sizes round to the nearest multiple with halves rounded up, e.g. gap 10
					// turns w = 15 into 20. They are only snapped on the axis actually being
					// resized.
					w = (w + gridGap / 2) / gridGap * gridGap;
				}
				if (draggingModeY != 0)
				{
					h = (h + gridGap / 2) / gridGap * gridGap;
				}
			}
			
			// Remove the selected component from its parent while dragging
			IContainer c = selectedComponent.getParent();

			if (c != null)
			{
				((UIComponent)c).putObject("ignorerecreate", Boolean.TRUE);
				c.remove(selectedComponent);
				((UIComponent)c).putObject("ignorerecreate", null);
				if (!isInternalFrame)
				{
					// Show ghost component where the selected component comes from
					getResource().showGhostComponent(c, selectedComponent, originalConstraints, originalIndex);
				}
				else
				{
					getResource().validate();
				}
			}
			
			Object     constraints;
			int        index;
			
			if (isInternalFrame) 
			{
				selectedComponent.setBounds(new UIRectangle(x - selectedParentBounds.getX(), 
					y - selectedParentBounds.getY(), w, h));
				
				clippingBounds = UIRectangle.intersection(new UIRectangle(x, y, w, h), selectedParentBounds);
				
				activeAssistant = layoutAssistants.get(null);
				
				activeAssistant.initialize(dropParent, selectedComponent, pX - 
					selectedParentBounds.getX(), pY - selectedParentBounds.getY(), pModifiers,
					draggingMode, originalConstraints, originalIndex, pPreviewOnly);
				
				index       = 0;
				constraints = null;
				
				getResource().hideGhostComponent();
				forbidden = false;
			}
			else
			{
				// Only a moved component can change its drop parent
				boolean moving = (draggingMode == MOVE);
				boolean forceInitialize = true;
				
				if (moving)
				{
					dropParent = getParentContainer(selectedComponent, pX, pY);
					dropOnExistingParentCache = null;
					dropOnParentCache = null;
				
					// Outside any valid target, an existing component falls into the listener's
					// garbage container; a new one stays in its original parent.
					if (dropParent == null)
					{
						if (listener.isExistingComponent(originalParent))
						{
							dropParent = listener.getGarbageContainer();
						}
						else
						{
							dropParent = originalParent;
						}
						
						getResource().hideGhostComponent();
						
						if (activeAssistant != null)
						{
							activeAssistant.restore(lastDropParent);
							getResource().validate();
						}
						// When the target changes, the previous parent is restored and the forced
						// initialisation is skipped.
						forceInitialize = false;
						lastDropParent = dropParent;
					}
					else if (dropParent != lastDropParent)
					{
						getResource().hideGhostComponent();
						
						if (activeAssistant != null)
						{
							activeAssistant.restore(lastDropParent);
							getResource().validate();
						}
						forceInitialize = false;
						lastDropParent = dropParent;
					}
					
					updateInlineTexts(dropParent);
				}
				
				// The parent container of the selected component changed
				selectedParentBounds = getAbsoluteBounds(dropParent);

				selectedComponent.setBounds(new UIRectangle(x - 
					selectedParentBounds.getX(), y - selectedParentBounds.getY(), w, h));

				// Plain split panels never accept drops here; tabsets are allowed even though they
				// match ISplitPanel.
				forbidden = !listener.isDropComponentAllowed(dropParent) || (dropParent instanceof ISplitPanel && !(dropParent instanceof ITabsetPanel));
				
				if (forbidden)
				{
					getResource().hideGhostComponent();
					activeAssistant = layoutAssistants.get(null);
					if (temporaryPanel != null)
					{
						temporaryPanel.getParent().remove(temporaryPanel);
						temporaryPanel = null;
					}
					if (newTabPanel != null)
					{
						newTabPanel.getParent().remove(newTabPanel);
						newTabPanel = null;
					}

					constraints = null;
					index       = -1;
				}
				else 
				{
					activeAssistant = getLayoutAssistant(dropParent);

					boolean calculatedLayoutAssistant = (activeAssistant instanceof ICalculatedLayoutAssistant); 
					// May be not already done
					if (!pPreviewOnly && !forceInitialize && !calculatedLayoutAssistant)
					{
						activeAssistant.initialize(dropParent, selectedComponent, pX - 
							selectedParentBounds.getX(), pY - selectedParentBounds.getY(), 
							pModifiers, draggingMode, originalConstraints, originalIndex, true);
					}

					activeAssistant.initialize(dropParent, selectedComponent, pX - 
						selectedParentBounds.getX(), pY - selectedParentBounds.getY(), 
						pModifiers, draggingMode, originalConstraints, originalIndex, pPreviewOnly || calculatedLayoutAssistant);
					
					getResource().validate();
					
					// Calculated layouts read their final position back from the ghost and are
					// then re-initialised with those bounds. A negative index means no valid slot.
					if (calculatedLayoutAssistant)
					{
						((ICalculatedLayoutAssistant)activeAssistant).setCalculatedComponentBounds(null);
						// Recalculate the constraints
						int calculatedIndex = activeAssistant.getComponentIndex();
						Object calculatedConstraints = activeAssistant.getConstraints();
						forbidden = (calculatedIndex < 0);
						if (forbidden)
						{
							getResource().hideGhostComponent();
						}
						else
						{
							getResource().showGhostComponent(dropParent, selectedComponent, calculatedConstraints, calculatedIndex);
							((ICalculatedLayoutAssistant)activeAssistant).setCalculatedComponentBounds(getResource().getGhostComponentBounds());
							// Adapt the location to be realistic
							activeAssistant.initialize(dropParent, selectedComponent, pX - 
								selectedParentBounds.getX(), pY - selectedParentBounds.getY(), 
								pModifiers, draggingMode, originalConstraints, originalIndex, pPreviewOnly);
							
							((ICalculatedLayoutAssistant)activeAssistant).setCalculatedComponentBounds(null);
						}
					}
					
					// Remove the temporary panel if it is no longer the drop target
					if (temporaryPanel != null && ((dropParent != temporaryPanel.getParent() && dropParent != temporaryPanel) || 
						forbidden || UIEvent.isCtrlDown(pModifiers)))
					{
						if (dropParent == temporaryPanel)
						{
							dropParent = temporaryPanel.getParent();
							
							activeAssistant = layoutAssistants.get(UIBorderLayout.class);
							activeAssistant.initialize(dropParent, selectedComponent, pX - 
								selectedParentBounds.getX(), pY - selectedParentBounds.getY(), 
								pModifiers, draggingMode, originalConstraints, originalIndex, pPreviewOnly);
						}
						temporaryPanel.getParent().remove(temporaryPanel);
						temporaryPanel = null;
					}
					// Dropping on a tabset goes into a placeholder "new tab" panel, created once
					// and reused until the drop ends.
					if (dropParent instanceof ITabsetPanel)
					{
						IComponent component;
						
						if (dropParent instanceof UIComponent)
						{
							component = findComponentAt((IContainer)((UIComponent)dropParent).getComponentUIResource(), null, pX, pY, true);
						}
						else
						{
							component = dropParent;
						}
						
						if (!(component instanceof ISplitPanel))
						{
							if (newTabPanel == null)
							{
								newTabPanel = new UIPanel(new UIBorderLayout());
								UIDimension dim = new UIDimension(20, 20);
								newTabPanel.setMinimumSize(dim);
								newTabPanel.putObject("ignoreMinimumSize", dim);
								
								dropParent.add(newTabPanel, translate("- New Tab -"));
							}
							dropParent = newTabPanel; 
							dropOnExistingParentCache = null;
							dropOnParentCache = null;
							
							activeAssistant = layoutAssistants.get(null); 
							index       = 0;
							constraints = "Center";
						}
						else
						{
							// Dropping on a split panel inside the tabset is forbidden
							index = activeAssistant.getComponentIndex();
							constraints = activeAssistant.getConstraints();
							forbidden = true;
						}
					}
					else if (!UIEvent.isCtrlDown(pModifiers) && draggingMode == MOVE && dropParent.getLayout() instanceof IBorderLayout && activeAssistant.getConstraints() != null && 
							!forbidden && !(selectedComponent instanceof IContainer) && !(selectedComponent instanceof ITable) && !(selectedComponent instanceof ITree))
					{
						if (temporaryPanel == null)
						{
							temporaryPanel = new UIPanel(new UIFormLayout());
							temporaryPanel.putObject("temporary", Boolean.TRUE);
						}

						dropParent.add(temporaryPanel, activeAssistant.getConstraints());
						getResource().validate();
						
						// Now check that you are really inside the temporary component 
						if (getParentContainer(selectedComponent, pX, pY) != temporaryPanel)
						{
							forbidden = true;
							index = activeAssistant.getComponentIndex();
							constraints = activeAssistant.getConstraints();
						}
						else
						{
							dropParent = temporaryPanel;
							lastDropParent = dropParent;
							dropOnExistingParentCache = null;
							dropOnParentCache = null;
							
							activeAssistant = layoutAssistants.get(UIFormLayout.class);
							
							if (!pPreviewOnly && !calculatedLayoutAssistant)
							{
								activeAssistant.initialize(dropParent, selectedComponent, pX -
									selectedParentBounds.getX(), pY -
									selectedParentBounds.getY(), pModifiers, draggingMode,
									originalConstraints, originalIndex, true);
							}
							
							activeAssistant.initialize(dropParent, selectedComponent, pX -
								selectedParentBounds.getX(), pY -
								selectedParentBounds.getY(), pModifiers, draggingMode,
								originalConstraints, originalIndex, pPreviewOnly
									|| calculatedLayoutAssistant);
							index       = 0;
							constraints = activeAssistant.getConstraints();
						}
					}
					else
					{
						// A new tab placeholder that is no longer the target is removed, together
						// with a temporary panel left in it.
						if (newTabPanel != null && dropParent != newTabPanel && (temporaryPanel == null || temporaryPanel.getParent() != newTabPanel))
						{
							if (temporaryPanel != null)
							{
								temporaryPanel.getParent().remove(temporaryPanel);
								temporaryPanel = null;
							}
							if (dropParent == newTabPanel)
							{
								dropParent = newTabPanel.getParent();
								activeAssistant = layoutAssistants.get(null);
							}
							newTabPanel.getParent().remove(newTabPanel);
							newTabPanel = null;
						}
						index = activeAssistant.getComponentIndex();
						constraints = activeAssistant.getConstraints();
						forbidden = (index < 0);
					}
				}
			}
				
			if (pPreviewOnly)
			{
				if (forbidden)
				{
					setCursor(UICursor.getSystemCustomCursor("block"));
				}
				else
				{
					setCursor(currentCursor);
					
					// Setting a ghost component for null layouts is useless, if there is not resized component
					if (activeAssistant.getClass() != NullLayoutAssistant.class || dropParent instanceof ITabsetPanel)
					{
						getResource().showGhostComponent(dropParent, selectedComponent, constraints, index);
						
						// Interactive TabsetPanel can keep its tab position if not on the ITabsetPanel strip
						if (dropParent instanceof ITabsetPanel)
						{
							int tab = ((ITabsetPanel)dropParent).getSelectedIndex();
							((ITabsetPanel)dropParent).setSelectedIndex(index);
							IRectangle textBounds = getTextBounds(dropParent);
							// The hovered tab is shown only on the tab strip; below it the
							// previously selected tab comes back.
							if (pX - selectedParentBounds.getX() < textBounds.getX() || pY - selectedParentBounds.getY() < textBounds.getY())
							{
								((ITabsetPanel)dropParent).setSelectedIndex(tab);
							}
						}
						
						if (activeAssistant instanceof ICalculatedLayoutAssistant)
						{
							((ICalculatedLayoutAssistant)activeAssistant).setCalculatedComponentBounds(getResource().getGhostComponentBounds());
						}
					}
				}
				
				selectedParentBounds = getAbsoluteBounds(dropParent);
				selectedComponentBounds = new UIRectangle(x, y, w, h);

				updateDragHandles();
			}
			else
			{
				// In this case, the constraints are final on the drag-end!
				if (!forbidden)
				{
					getResource().hideGhostComponent();
					try
					{
						((UIComponent)dropParent).putObject("ignorerecreate", Boolean.TRUE);
						try
						{
							// A failing add is logged and rethrown to the outer catch, which marks
							// the drop forbidden and cancels.
							dropParent.add(selectedComponent, constraints, index);
						}
						catch (Exception e)
						{
							error(new Object[]{e});
							dropParent.remove(selectedComponent);
							
							// Quit the try block
							throw e;
						}
						finally
						{
							((UIComponent)dropParent).putObject("ignorerecreate", null);
						}
						
						if (dropParent instanceof ITabsetPanel)
						{
							((ITabsetPanel)dropParent).setSelectedIndex(index);
						}
						else if (dropParent == newTabPanel)
						{
							IContainer tabPanel = newTabPanel.getParent();
							int idx = tabPanel.indexOf(dropParent);
							((ITabsetPanel)tabPanel).setSelectedIndex(idx);
						}

						// The old parent is marked for recreate only when the component actually
						// left an existing parent.
						if (originalParent != null && dropParent != originalParent && listener.isExistingComponent(originalParent))
						{
							sendRecreateToAllParents(originalParent);
						}
						
						IComponent component = listener.endDraggingComponent(selectedComponent);
						sendRecreateToAllParents(dropParent);
						getResource().validate();
						
						if (component != null)
						{
							selectedComponent = component;
							existingComponentCache = null;
							dropOnParentCache = null;
							dropOnExistingParentCache = null;
						}
						applySelection(selectedComponent, true);
					}
					catch (Exception e)
					{
						forbidden = true;
					}
				}
				
				// The drop itself may fail, so check again
				if (forbidden)
				{
					// Some model stuff has blocked us
					cancelDragging(pX, pY, pModifiers);
				}
				else
				{
					// The final bounds stay relative to the new parent.
					selectedComponent.setBounds(new UIRectangle(x - 
						selectedParentBounds.getX(), y - selectedParentBounds.getY(), w, h));
					getResource().validate();
					
					IComponent component = listener.selectComponent(selectedComponent);
					if (component != null)
					{
						// Adopt different selection by model listener
						selectedComponent = component;
						dropOnExistingParentCache = null;
						dropOnParentCache = null;
					}
					existingComponentCache = null;
					
					selectedParentBounds = getAbsoluteBounds(dropParent);
					selectedComponentBounds = getAbsoluteBounds(selectedComponent);
					
					updateDragHandles();

					notDragging = true;
					
					updateCursor(pX, pY, pModifiers);
					
					updateInlineTexts(selectedComponent);
					
					forbidden = false;
				}
			}
		}
	}

	/**
	 * (re)Calculates handle bounds of dragging.
	 */
	private void updateDragHandles()
	{
		// Without selected bounds the handles are computed around -1 with negative sizes. Their
		// contents then do not matter, because drag modes are cleared below in that case.
		int x = selectedComponentBounds != null ? selectedComponentBounds.getX() : -1;
		int y = selectedComponentBounds != null ? selectedComponentBounds.getY() : -1;
		int w = selectedComponentBounds != null ? selectedComponentBounds.getWidth() : -1;
		int h = selectedComponentBounds != null ? selectedComponentBounds.getHeight() : -1;
		// Calculate the 3x3 drag handles around the selected component
		int count = 0;
		for (int outer = 0; outer < 3; outer++)
		{
			for (int inner = 0; inner < 3; inner++)
			{
				// Builds a 3x3 grid of 8x8 handles in row order, so the array index equals the
				// mode constant (top row 0..2, middle 3..5, bottom 6..8). For w = 100 the columns
				// sit at x, x + 46 and x + 92, so the right handle ends on the right edge.
				dragHandleBounds[count++] = new UIRectangle(
					x + inner * (w - 8) / 2, y + outer * (h - 8) / 2, 8, 8);
			}
		}
		
		// With no selection or the panel itself, every handle and anchor array is reset, so
		// getDraggingModeAt finds nothing.
		if (selectedComponent == null || selectedComponent == this)
		{
			selectedDragModes = null;
			anchorDragger = null;
			anchorDraggerDefault = null;
			anchorDraggerIndex = -1;
		}
		else
		{
			IContainer parent = getSelectedParent();
			int index = parent.indexOf(selectedComponent);

			Object constraints;
			if (parent.getLayout() == null)
			{
				constraints = null;
			}
			else
			{
				constraints = parent.getLayout().getConstraints(selectedComponent);
			}
			
			ILayoutAssistant tempLayoutAssistant = getLayoutAssistant(parent);
			
			if (selectedComponent instanceof IWindow)
			{
				// Windows bypass the layout assistant; the state check uses the same value as the
				// maximized check in resizeOrMoveComponent, and such a frame gets no handles.
				if (selectedComponent instanceof IFrame && ((IFrame)selectedComponent).getState() == IFrame.MAXIMIZED_BOTH)
				{
					selectedDragModes = new int[0];
				}
				else
				{
					selectedDragModes = new int[] { MOVE, RESIZE_TOP,
						RESIZE_LEFT, RESIZE_RIGHT, RESIZE_LEFT_BOTTOM,
						RESIZE_LEFT_TOP, RESIZE_RIGHT_TOP, RESIZE_BOTTOM, RESIZE_RIGHT_BOTTOM };
				}
			}
			else
			{
				selectedDragModes = tempLayoutAssistant.getAllowedDragger(parent, selectedComponent, constraints, index);
				
				// A null answer from the assistant means all nine modes are allowed.
				if (selectedDragModes == null)
				{
					selectedDragModes = new int[] { MOVE, RESIZE_TOP,
						RESIZE_LEFT, RESIZE_RIGHT, RESIZE_LEFT_BOTTOM,
						RESIZE_LEFT_TOP, RESIZE_RIGHT_TOP, RESIZE_BOTTOM, RESIZE_RIGHT_BOTTOM };
				}
			}

			// Components that are not existing in the model can only be moved, never resized.
			if (!isExistingComponent())
			{
				selectedDragModes = new int[] {MOVE};
			}
			
			if (tempLayoutAssistant instanceof IAnchorLayoutAssistant)
			{
				anchorDragger = ((IAnchorLayoutAssistant)tempLayoutAssistant).getAnchorDragger(parent, selectedComponent, constraints, index);
				anchorDraggerDefault = ((IAnchorLayoutAssistant)tempLayoutAssistant).isAnchorDraggerDefault(parent, selectedComponent);
			}
			else
			{
				anchorDragger = null;
				anchorDraggerDefault = null;
				anchorDraggerIndex = -1;
			}
		}
	}
	
	/**
	 * Gets the layout assistant for the given container.
	 * 
	 * @param pContainer the container to get assistant for
	 * @return the layout assistant
	 */
	private ILayoutAssistant getLayoutAssistant(IContainer pContainer)
	{
		// A container without a layout maps to the assistant stored under the null key.
		if (pContainer.getLayout() == null)
		{
			return layoutAssistants.get(null);
		}
		
		ILayoutAssistant result = layoutAssistants.get(pContainer.getLayout().getClass());
		
		// Falls back to the first registered layout class the actual layout extends. HashMap order
		// is unspecified, so with several matching superclasses the choice is arbitrary. The null
		// key is skipped because isAssignableFrom cannot be called on it. The result can still be
		// null.
		if (result == null)
		{
			Iterator<Entry<Class<?>, ILayoutAssistant>> iterator = layoutAssistants.entrySet().iterator();
			Entry<Class<?>, ILayoutAssistant> entry;
			
			while (iterator.hasNext())
			{
				entry = iterator.next();
				
				if (entry.getKey() != null && entry.getKey().isAssignableFrom(pContainer.getLayout().getClass()))
				{
					result = entry.getValue();
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the current dragging mode.
	 * 
	 * @return the dragging mode
	 */
	public int getDraggingMode()
	{
		return draggingMode;
	}
	
	/**
	 * Gets the drop area of the active layout assistant.
	 * 
	 * @return the drop area or <code>null</code>
	 */
	public IRectangle getDropArea()
	{
		if (activeAssistant == null)
		{
			return null;
		}
		else
		{
			return activeAssistant.getDropArea();
		}
	}
	
	/**
	 * Gets the translated constraints text of the active layout assistant.
	 * 
	 * @return the constraints text or <code>null</code>
	 */
	public String getConstraintsText()
	{
		if (activeAssistant == null)
		{
			return null;
		}
		else
		{
			return translate(activeAssistant.getConstraintsText());
		}
	}

	/**
	 * Gets the anchors of the active layout assistant.
	 * 
	 * @return the anchors or <code>null</code>
	 */
	public IRectangle[][] getAnchors()
	{
		if (activeAssistant == null)
		{
			return null;
		}
		else
		{
			return activeAssistant.getAnchors();
		}
	}

	/**
	 * Gets whether dropping at the current position is forbidden.
	 * 
	 * @return whether dropping is forbidden
	 */
	public boolean isForbidden()
	{
		return forbidden;
	}

	/**
	 * Gets whether dropping on the selected parent is allowed and it is an existing component.
	 * 
	 * @return whether dropping on the existing parent is allowed
	 */
	public boolean isDropOnExistingParentAllowed()
	{
		if (dropOnExistingParentCache == null)
		{
			// Cached until the selection or drop parent changes. Placeholder panels count as
			// existing so their anchors can be dragged.
			dropOnExistingParentCache = (getSelectedParent() != null && listener.isDropComponentAllowed(getSelectedParent()) && 
										(listener.isExistingComponent(getSelectedParent()) || 
										 listener.isExistingComponent(getSelectedParent().getParent()) ||
									     getSelectedParent() == temporaryPanel || getSelectedParent() == newTabPanel));
		}
		return dropOnExistingParentCache;
	}
	
	/**
	 * Gets whether dropping on the selected parent is allowed.
	 * 
	 * @return whether dropping on the parent is allowed
	 */
	public boolean isDropOnParentAllowed()
	{
		if (dropOnParentCache == null)
		{
			dropOnParentCache = (getSelectedParent() != null && listener.isDropComponentAllowed(getSelectedParent()));
		}
		return dropOnParentCache;
	}

	/**
	 * Gets whether the selected component is an existing component.
	 * 
	 * @return whether the selected component exists
	 */
	public boolean isExistingComponent()
	{
		if (existingComponentCache == null)
		{
			existingComponentCache = (getSelectedComponent() != null && listener.isExistingComponent(getSelectedComponent()));
		}
		return existingComponentCache;
	}

	/**
	 * Gets the container from which dragging started.
	 * 
	 * @return the start dragging container
	 */
	public IContainer getStartDraggingContainer()
	{
		return originalParent;
	}
	
	/**
	 * Shows the configuration of the selected component on a right click or a double click with the left button.
	 * 
	 * @param pEvent parameters of the mouse click event
	 */
	public void doShowPopupMenu(UIMouseEvent pEvent)
	{
		// Ignored outside design mode, on the panel itself, right after a handled drag or double
		// click, and while the anchor editor is open.
		if (isDesignMode() && selectedComponent != this && !ignoreNextClick && !anchorPositionEditor.isNotified())
		{
			// Modifier 4 without 16 is the right button: it selects under the mouse and opens the
			// full configuration.
			if (pEvent.isModifier(UIMouseEvent.BUTTON3_MASK) && !pEvent.isModifier(UIMouseEvent.BUTTON1_MASK))
			{
				boolean overlayTriggered = getResource().getOverlayComponentCount() != 0;
				
				// With an overlay open, the running configuration is finished first. It is
				// reopened only when the click selected another component.
				if (overlayTriggered)
				{
					doFinishConfigure();
				}
				
				IComponent current = getSelectedComponent();
				startDragging(pEvent.getX(), pEvent.getY(), pEvent.getModifiers());
				
				// Show the configuration if no overlay was open or another component was selected
				if ((!overlayTriggered || current != getSelectedComponent()) && isExistingComponent() &&
					pEvent.getX() >= selectedComponentBounds.getX() && 
					pEvent.getX() < selectedComponentBounds.getX() + selectedComponentBounds.getWidth() && 
					pEvent.getY() >= selectedComponentBounds.getY() && 
					pEvent.getY() < selectedComponentBounds.getY() + selectedComponentBounds.getHeight())
				{
					doConfigureFullEvent();
				}
			}
			else if (pEvent.getClickCount() == 2 && pEvent.isModifier(UIMouseEvent.BUTTON1_MASK))
			{
				int left = 0;
				int top = 0;
				if (selectedComponent.getParent().getLayout() instanceof AdvancedFormLayout)
				{
					AdvancedFormLayout layout = (AdvancedFormLayout) selectedComponent.getParent().getLayout();
					UILabel label = layout.getLabel(selectedComponent);
					if (label != null && label.isVisible())
					{
						if (layout.getLabelPosition() == LabelPosition.Left || layout.getLabelPosition() == LabelPosition.Top)
						{
							IRectangle childBounds = selectedComponent.getBounds(); 
							IRectangle labelBounds = label.getBounds(); 
							
							left = childBounds.getX() - labelBounds.getX();
							top = childBounds.getY() - labelBounds.getY();
						}
					}
				}
				if (pEvent.getX() >= selectedComponentBounds.getX() - left && 
					pEvent.getX() < selectedComponentBounds.getX() + selectedComponentBounds.getWidth() && 
					pEvent.getY() >= selectedComponentBounds.getY() - top && 
					pEvent.getY() < selectedComponentBounds.getY() + selectedComponentBounds.getHeight())
				{
					doConfigureEvent();
				}
			}
		}
		// The suppression always covers exactly one click.
		ignoreNextClick = false;
	}
	
	/**
	 * Shows the anchor dragger information.
	 * 
	 * @param pEvent parameters of the mouse default click event
	 */
	public void doShowAnchorDraggerInfo(UIMouseEvent pEvent)
	{
		boolean activated = anchorPositionEditor.isNotified();
		
		doFinishEditAnchorPosition();
		
		if (anchorDraggerIndex >= 0 && 
			anchorDragger != null && 
			anchorDraggerIndex < anchorDragger.length && 
			anchorDragger[anchorDraggerIndex].length > 1)
		{
			IRectangle r0 = anchorDragger[anchorDraggerIndex][0];
			IRectangle r1 = anchorDragger[anchorDraggerIndex][1];
			
			int length;
			// For a vertical anchor (width 0) the distance is measured horizontally between the
			// two dragger rectangles, otherwise vertically.
			if (r0.getWidth() == 0)
			{
				length = Math.abs(r0.getX() - r1.getX());
			}
			else
			{
				length = Math.abs(r0.getY() - r1.getY());
			}
			
			String text = "" + length;
			
			// Modifier 4 marks a right-button press, which opens the numeric editor for the anchor
			// distance. This only happens while not dragging.
			if (notDragging && pEvent != null && pEvent.getModifiers() == UIMouseEvent.BUTTON3_MASK)
			{
				anchorDraggerInfo = text;
				anchorValue = length; 
				anchorIndex = anchorDraggerIndex; 
				anchorPosition = anchorDraggerPosition; 
				
				doOpenEditAnchorPosition();
				
				// If the editor was already open before this press, it was just saved above.
				// keepAnchorEditor stops the focus-lost cancel from immediately closing the
				// reopened editor.
				if (activated)
				{
					keepAnchorEditor = true;
				}
			}
			else if (pEvent == null || !text.equals(anchorDraggerInfo) || 
					 !CommonUtil.equals(anchorPosition, anchorDraggerPosition))
			{
				anchorDraggerInfo = text;
				anchorValue = length; 
				anchorIndex = anchorDraggerIndex; 
				anchorPosition = anchorDraggerPosition;
			}
			else
			{
				anchorDraggerInfo = null;
			}
		}
		else
		{
			// A press inside the info box itself keeps it visible.
			if (pEvent == null || !getResource().isInsideAnchorDraggerInfoRectangle(pEvent.getX(), pEvent.getY()))
			{
				anchorDraggerInfo = null;
			}
		}
	}

	/**
	 * Opens the editor for the anchor position.
	 */
	public void doOpenEditAnchorPosition()
	{
		try
		{
			anchorPositionRow.setValue("POSITION", BigDecimal.valueOf(anchorValue));
		}
		catch (ModelException e)
		{
			// Ignore, since the value should be set correctly
		}
		
		editStartValue = anchorValue;
		editStartIndex = anchorIndex;
		editStartPosition = anchorPosition;
		
		// The listener is added on every open and removed in doCancelEditAnchorPosition, so each
		// open must be paired with a close or changes are handled twice.
		anchorPositionRow.eventValuesChanged().addListener(this, "doAnchorPositionChanged");
		
		IDimension size = anchorPositionEditor.getPreferredSize();

		int screenW = frameParentBounds.getX() + frameParentBounds.getWidth();
		
		final int EW = 36; 
		final int EM = 5;
		final int EG = 3;
		
		// The editor is placed 9 px right of the anchor point and EG px above it, one editor
		// height up.
		int ex = editStartPosition.getX() + 9;
		int ey = editStartPosition.getY() - size.getHeight() - EG;
		
		// If the editor would reach the right edge of the frame parent, it is flipped to the left
		// of the anchor with margin EM. For example, an anchor at x = 500 with edge 530 gives ex =
		// 500 - 36 - 5 = 459.
		if (ex + EW >= screenW)
		{
			ex = editStartPosition.getX() - EW - EM;
		}
		
		anchorPositionEditor.setBounds(new UIRectangle(ex, ey, EW, size.getHeight()));

		addOverlayComponent(anchorPositionEditor);
		anchorPositionEditor.requestFocus();
	}

	/**
	 * Moves the edited anchor by the difference between the edited and the original position.
	 */
	public void doAnchorPositionChanged()
	{
		// Call before sending events
		doCancelEditAnchorPosition();
		
		try
		{
			BigDecimal n = (BigDecimal)anchorPositionRow.getValue("POSITION");

			// Only the difference from the value shown when the editor opened is applied, e.g. 40
			// edited to 52 moves the anchor by 12.
			int value = n.intValue() - editStartValue;
			
			if (value != 0)
			{
				int x = editStartPosition.getX();
				int y = editStartPosition.getY();
				
				// Modifier 16 is passed to every synthetic call so the simulated gesture is
				// consistent. It is the same value doShowPopupMenu checks for the left-button
				// double click.
				startDragging(x, y, 16);

				// Backdates the start time by the 250 ms drag delay, so the synthetic drag below
				// is not swallowed by the delay check in dragging().
				dragStartTime = dragStartTime - 250;
				
				// Moves 4 px on both axes (squared distance 32, which is at least 16) to pass the
				// drag threshold, so the editor change runs through the normal drag path.
				dragging(x + 4, y + 4, 16);
				
				IFormLayout formLayout = (IFormLayout)dropParent.getLayout();
				IFormLayout.IConstraints constraints = formLayout.getConstraints(selectedComponent);
				IAnchor[] allAnchors = new IAnchor[] {constraints.getLeftAnchor(), constraints.getRightAnchor(), 
					constraints.getTopAnchor(), constraints.getBottomAnchor()};
				
				IAnchor anchor = allAnchors[editStartIndex];
				anchor = anchor.getBorderAnchor();
				
				// Direction change to count correctly minus into formLayout
				if (anchor == formLayout.getRightAnchor() || anchor == formLayout.getBottomAnchor())
				{
					value = -value;
				}
				
				((IAnchorLayoutAssistant)activeAssistant).clearSnapAnchors();
				
				// Ending at x + value and y + value moves both coordinates by the delta; the
				// anchor assistant uses only the axis of the dragged anchor.
				endDragging(x + value, y + value, 16);
			}
		}
		catch (Exception e)
		{
			error(new Object[]{e});
		}
	}
	
	/**
	 * Triggers the configuration feature of the designer listener the selected component.
	 */
	public void doConfigureEvent()
	{
		// Opening a configuration swallows the click that follows.
		ignoreNextClick = true;
		listener.configureComponent(selectedComponent);
	}
	
	/**
	 * Triggers the full configuration feature of the designer listener for the selected component.
	 */
	public void doConfigureFullEvent()
	{
		ignoreNextClick = true;
		listener.configureComponentFull(selectedComponent);
	}
	
	/**
	 * Triggers the mobile configuration of the designer listener for the selected component.
	 */
	public void doConfigureMobile()
	{
		ignoreNextClick = true;
		listener.configureMobile(selectedComponent);
	}
		
	/**
	 * Asks the designer listener to open the selected component in Eclipse.
	 */
	public void doCallEclipseEvent()
	{
		ignoreNextClick = true;
		listener.callEclipse(selectedComponent);
	}
	
	/**
	 * Saves the edited anchor position and closes the editor.
	 */
	public void doFinishEditAnchorPosition()
	{
		if (anchorPositionEditor.isNotified())
		{
			try
			{
				// Commits the typed text into the data row, which fires doAnchorPositionChanged
				// through the values-changed listener before the editor is closed.
				anchorPositionEditor.saveEditing();
			}
			catch (ModelException e)
			{
				// Ignore
			}
			
			doCancelEditAnchorPosition();
		}
	}
	
	/**
	 * Closes the anchor position editor.
	 */
	public void doCancelEditAnchorPosition()
	{
		// Focus-lost also calls this, so it must be a no-op when the editor is not shown.
		if (anchorPositionEditor.isNotified() && !keepAnchorEditor)
		{
			anchorPositionRow.eventValuesChanged().removeListener(this);
			removeOverlayComponent(anchorPositionEditor);
		}
		
		// The keep flag protects only one cancel; it is always cleared here.
		keepAnchorEditor = false;
	}

	/**
	 * Indicates that the designer listener has finished the configuration.
	 */
	public void doFinishConfigure()
	{
		doFinishEditAnchorPosition();
		
		listener.finishConfiguration();
	}

	
	/**
	 * Indicates that the designer listener has canceled the configuration.
	 */
	public void doCancelConfigure()
	{
		doCancelEditAnchorPosition();
		
		listener.cancelConfiguration();
	}

	/**
	 * Gets whether the mobile configuration is available for the selected component.
	 * 
	 * @return whether the mobile configuration is available
	 */
	public boolean isMobileConfigurationAvailable()
	{
		return listener.isMobileConfigurationAvailable(selectedComponent);
	}
	
}
