package com.obnodor.visionx.designer;

import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
import com.obnodor.apps.components.layout.AdvancedFormLayout.UIAnchor;
import com.obnodor.apps.components.layout.AdvancedFormLayout.UIConstraints;
import com.obnodor.rad.ui.awt.impl.AwtRectangle;
import com.obnodor.rad.ui.swing.ext.JVxTable;
import com.obnodor.rad.ui.swing.ext.JVxTree;
import com.obnodor.rad.ui.swing.ext.JVxUtil;
import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout.Constraint;
import com.obnodor.rad.ui.swing.impl.SwingComponent;
import com.obnodor.rad.ui.swing.impl.component.SwingLabel;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.designer.customizer.CustomizerButton;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicRadioButtonUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.table.JTableHeader;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIRectangle;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.IResource;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.layout.IFormLayout.IAnchor;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * Represents a panel in design mode.
 */
public class DesignPanel extends JLayeredPane implements IDesignPanel, AWTEventListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	/** the overlay colors. */
	static final Color colorOverlay = new Color(0x90000000, true);
	
	/** the highlight colors. */
	static final Color colorHighlight = new Color(0x500000FF, true);
	
	/** the overlay colors. */
	static final Color colorRed = new Color(0xFF700000);

	/** the shadow colors. */
	static final Color colorShadow = new Color(0x20FFFF00, true);
	
	/** the transparent color used e.g. for the component border. */
	static final Color colorTransparent = new Color(0x80000000, true);

	/** the highlight colors for alternate backgrounds. */
	static final Color colorHighlightAlt = new Color(0x500000FF, true);

	/** the grid colors. */
	static final Color colorSelection = new Color(0x5050B0B0, true);

	/** the slightly transparent selection color. */
	static final Color colorBorderLight = new Color(0x30007FFF, true);
	
	/** the slightly transparent selection color. */
	private static final Color colorPanelBackground = new Color(0x10000000, true);
	
	/** the panel border color. */
	private static final Color colorBorder = new Color(0x60000000, true);
	
	/** the hover colors. */
	static final Color colorHover = new Color(0x20000000, true);
	
	/** the frame background. */
	static final Color colorFrame = new Color(0x50000000, true);

	/** the handle colors. */
	static final Color colorHandle = new Color(0x30FF0000, true);

	/** the drop target overlay colors. */
	static final Color colorDropTarget = new Color(0xB0FFFFF2, true);

	/** the dark colors. */
	static final Color colorDark = new Color(0x70000000, true);
	
	/** the grid colors. */
	static final Color colorGrid = new Color(0xD0C0E0FF, true);

	/** the component outline colors. */
	static final Color colorOutline = new Color(0x90000000, true);
	
	/** the component outline colors. */
	static final Color colorLine = new Color(0xa0000000, true);	
	
	/** the info font. */
	static final Font fontSmall = new Font("Dialog", Font.BOLD, 9);
	
	/** the features of the product. */
	private List<ProductFeature> features;
	
	/** when determined, the metrics of the default font used to draw component title. */
	FontMetrics titleFontMetrics = null;

	/** when determined, the metrics of the default font used to draw the anchor info. */
	FontMetrics labelFontMetrics = null;
	
	/** the delete button. */
	private CustomizerButton deleteButton = new CustomizerButton(JVxUtil.getImage("/com/obnodor/visionx/designer/images/garbage.png"), "Delete", true);

	/** the mobile button. */
	CustomizerButton mobileButton = new CustomizerButton(JVxUtil.getImage("/com/obnodor/visionx/images/16x16/mobile_ipad.png"), "Mobile");

	/** the source button. */
	private CustomizerButton sourceButton = new CustomizerButton(JVxUtil.getImage("/com/obnodor/visionx/designer/images/eclipse_small.png"), "Show source code", true);

	/** the customize button. */
	private CustomizerButton customizeButton = new CustomizerButton(JVxUtil.getImage("/com/obnodor/visionx/designer/images/pencil.png"), "Customize");
	
	/** the list of the customizer buttons.*/
	CustomizerButton[] customizerButtons = new CustomizerButton[] { deleteButton, mobileButton, sourceButton, customizeButton };
	
	/** the rectangle for the anchor info. */
	Rectangle infoRectangle = null;

	/** indicates whether child component addition and removal should go directly to glass pane. */
	private boolean layoutDelegated = false;
	
	/** the content panel displayed. */
	private JPanel contentPanel = new DesignOverlay(this, null);
	
	/** the glass pane; it leaves the mouse to a modal frame (a wizard) of a desktop in the content and to its blocker, and its components stand behind them. */
	JPanel glassPane = new JPanel(null)
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void paintChildren(Graphics pGraphics)
		{
			// Works on a copy of the graphics so the clip set below doesn't carry over to later
			// painting of this pane; the copy is disposed once the children are drawn.
			Graphics2D graphics = (Graphics2D)pGraphics.create();
			// Starts from the whole glass pane; subtracting areas leaves a clip that can have
			// holes, which a plain rectangle clip could not express.
			Area area = new Area(new Rectangle(getSize()));
			
			// the components (the customizer) are left out where a modal frame and its blocker take the mouse
			subtractModalDesktops(contentPanel, area);
			graphics.clip(area);
			
			super.paintChildren(graphics);
			graphics.dispose();
		}
		
		/**
		 * Subtracts the desktops of a container that show a modal frame (a wizard) and its blocker from an area.
		 * 
		 * @param pContainer the container
		 * @param pArea the area of the glass pane
		 */
		private void subtractModalDesktops(Container pContainer, Area pArea)
		{
			// Walks the content tree depth first; a desktop that qualifies is subtracted whole and
			// not searched further, while other containers are searched recursively.
			for (Component comp : pContainer.getComponents())
			{
				// An invisible component and everything inside it is skipped, so a hidden desktop
				// never cuts a hole into the painted area.
				if (!comp.isVisible())
				{
					continue;
				}
				
				// highestLayer is the topmost layer that holds a frame, so a desktop counts as
				// soon as any of its frames sits at MODAL_LAYER (200) or above.
				if (comp instanceof JDesktopPane && ((JDesktopPane)comp).highestLayer() >= JLayeredPane.MODAL_LAYER.intValue())
				{
					// The desktop bounds are relative to its parent, so they are converted into
					// glass pane coordinates before subtraction.
					pArea.subtract(new Area(SwingUtilities.convertRectangle(pContainer, comp.getBounds(), this)));
				}
				else if (comp instanceof Container)
				{
					subtractModalDesktops((Container)comp, pArea);
				}
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isPaintingOrigin()
		{
			// the components' own repaints are left out too
			return true;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean contains(int pX, int pY)
		{
			// Climbs from the deepest content component at the point up to, but not including, the
			// content panel; doLayout gives both panes the same bounds, so the glass pane point is
			// used in the content panel unchanged. Outside any content child findComponentAt
			// returns null and the loop is skipped.
			for (Component comp = contentPanel.findComponentAt(pX, pY); comp != null && comp != contentPanel; comp = comp.getParent())
			{
				// A component placed directly in a desktop on MODAL_LAYER or higher makes the
				// glass pane report the point as outside itself, so Swing delivers the event to
				// the content underneath. Example: a frame on layer 200 receives clicks, while a
				// frame on the default layer 0 of the same desktop does not.
				if (comp.getParent() instanceof JDesktopPane && ((JDesktopPane)comp.getParent()).getLayer(comp) >= JLayeredPane.MODAL_LAYER.intValue())
				{
					return false;
				}
			}
			
			return super.contains(pX, pY);
		}
	};
	
	/** the ghost panel. */
	private JPanel ghostPanel = new JPanel(null);

	/** whether the design mode is currently active. */
	boolean designMode = false;
	
	/** compositing. */
	Composite frameDragComposite = null;
	
	/** compositing. */
	Composite componentDragComposite = null;
	
	/** compositing. */
	Composite dimmedButtonComposite = null;
	
	/** the currently pressed component. */
	private Component pressedComponent = null;

	/** the component which was located at the last mouse position. */
	private Component mouseComponent = null;
	
	/** the currently hovered component. */
	private Component hoverComponent = null;
	
	/** the previous mouse event, before a component was pressed. */
	private MouseEvent pressEvent = null;

	/** the last known X. */
	private int mouseX = 0;
	
	/** the last known Y. */
	private int mouseY = 0;

	/** the last known modifiers. */
	private int mouseModifiers = 0;

	/** the ui design panel. */
	UIDesignPanel uiDesignPanel = null;
	
	/** the size of the grid. */
	int gridGap = 10;  
	
	/** indicates whether the grid is enabled. */
	boolean gridEnabled = false;
	
	/** whether the snap handling is active also during drag. */
	private boolean snapDuringDrag = false;

	/** the image used for the ghost image. */
	Image dragImage = null;

	/** the graphics used for the ghost image. */
	private Graphics dragImageGraphics = null;
	
	/** the dragged resource. */
	private Component draggedResource = null;
	
	/** the size of the dragged resource. */
	private Dimension draggedSize = null;
	
	/** indicates whether the drag image can be rendered. */
	boolean dragImageReady = false;
	
	/** whether the mouse is dragged. */
	private boolean dragging = false;
	
	/** the previously hovered tab. */
	private int tabIndex = -1;
	
	/** the bounds of the tab which was hovered the last time. */
	private Rectangle tabBounds = null;

	/** the last mouse event. */
	MouseEvent lastMouseEvent;

	/** whether to hide disabled customizer buttons. */
	private boolean hideDisabledCustomizerButtons = true;
	
	/** the current horizontal scroll direction. > 0 = right, < 0 = left, 0 = none. */
	int horizontalScrollDirection = 0;

	/** the current vertical scroll direction. > 0 = down, < 0 = up, 0 = none. */
	int verticalScrollDirection = 0;
	
	/** the current vertical scrollbar to scroll in. */
	JScrollBar verticalScrollBar = null;
	
	/** the current horizontal scrollbar to scroll in. */
	JScrollBar horizontalScrollBar = null;
	
	/** the timer use do scroll. */
	private Timer scrollTimer = new Timer();

	/**
	 * Creates a new instance of <code>DesignPanel</code>.
	 */
	public DesignPanel()
	{
		// The glass pane starts hidden; setDesignMode shows it, and only then does it catch mouse
		// input above the content.
		glassPane.setName("glassPane");
		glassPane.setVisible(false);
		glassPane.setOpaque(false);

		// This pane listens on its own glass pane, so every handler below sees glass pane
		// coordinates, which equal those of the content panel.
		glassPane.addMouseListener(this);
		glassPane.addMouseMotionListener(this);
		glassPane.addMouseWheelListener(this);
		// Empty traversal key sets stop Tab and Shift+Tab from moving focus away from the glass
		// pane, so those keys stay with the key handling while it holds focus.
		glassPane.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		glassPane.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
		
		contentPanel.setOpaque(true);

		// panelInner and ghostPanel form the placeholder that showGhostComponent inserts into a
		// target container: a bordered, transparent outer panel around a tinted inner panel.
		JPanel panelInner = new JPanel(null);
		panelInner.setOpaque(true);
		panelInner.setBackground(colorPanelBackground);
		
		ghostPanel.setLayout(new BorderLayout());
		ghostPanel.setOpaque(false);
		ghostPanel.setBorder(BorderFactory.createLineBorder(colorBorder));
		ghostPanel.add(panelInner, BorderLayout.CENTER);
		
		// layoutDelegated is still false here, so setOpaque and both add calls act on this layered
		// pane itself rather than being passed to the content panel.
		setOpaque(true);
		// DRAG_LAYER lies above FRAME_CONTENT_LAYER, so the glass pane covers the content and gets
		// the mouse first.
		add(glassPane, JLayeredPane.DRAG_LAYER);
		add(contentPanel, JLayeredPane.FRAME_CONTENT_LAYER);
		
		// From now on add, remove, removeAll, setLayout, getLayout, setOpaque and setBackground
		// are redirected to the content panel; code that must reach the layered pane itself clears
		// the flag for that call and sets it back.
		layoutDelegated = true;
	}
	
	/**
	 * Starts scrolling.
	 */
	private void startAutoScroll()
	{
		// Directions and bars are cleared so the task scrolls nothing until mouseDragged has found
		// a scroll bar near the mouse.
		horizontalScrollDirection = 0;
		verticalScrollDirection = 0;
		verticalScrollBar = null;
		horizontalScrollBar = null;
		
		// A fresh Timer is made each time because stopAutoScroll cancels the old one, and a
		// cancelled java.util.Timer accepts no more tasks. ScrollTask runs every 10 ms after a 10
		// ms delay, on the timer's own background thread.
		scrollTimer = new Timer();
		scrollTimer.schedule(new ScrollTask(this), 10, 10);
	}
	
	/**
	 * Stops scrolling.
	 */
	private void stopAutoScroll()
	{
		// The null check makes a second call after the timer was stopped do nothing.
		if (scrollTimer != null)
		{
			// cancel stops future runs and purge drops the cancelled tasks; the field is set to
			// null so the next left press builds a new timer.
			scrollTimer.cancel();
			scrollTimer.purge();
			scrollTimer = null;
		}
	}

	/**
	 * Finds the vertical scroll bar for a certain component.
	 * 
	 * @param pComponent the component
	 * @return the JScrollBar, null if none could be found
	 */
	private JScrollBar findVerticalScrollBar(Component pComponent)
	{
		// Walks outward through the ancestors and returns the vertical bar of the first
		// JScrollPane whose bar is visible; a pane with a hidden bar is passed over so an outer
		// scroll pane can still be found. A null start returns null at once.
		while (pComponent != null)
		{
			if (pComponent instanceof JScrollPane)
			{
				JScrollPane scrollPane = (JScrollPane)pComponent;
				
				if (scrollPane.getVerticalScrollBar().isVisible())
				{
					return scrollPane.getVerticalScrollBar();
				}
			}
			
			pComponent = pComponent.getParent();
		}
		
		return null;
	}
	
	/**
	 * Finds the horizontal scroll bar for a certain component.
	 * 
	 * @param pComponent the component
	 * @return the JScrollBar, null if none could be found
	 */
	private JScrollBar findHorizontalScrollBar(Component pComponent)
	{
		// Same outward walk as findVerticalScrollBar, looking at the horizontal bar of each
		// JScrollPane instead.
		while (pComponent != null)
		{
			if (pComponent instanceof JScrollPane)
			{
				JScrollPane scrollPane = (JScrollPane)pComponent;
				
				if (scrollPane.getHorizontalScrollBar().isVisible())
				{
					return scrollPane.getHorizontalScrollBar();
				}
			}
			
			pComponent = pComponent.getParent();
		}
		
		return null;
	}
	
	/**
	 * Tests the last stored mouse position, mouseX and mouseY, against the anchor info rectangle;
	 * the rectangle is null while no info is shown, which gives false. Every caller here passes
	 * those same stored values.
	 */
	@Override
	public boolean isInsideAnchorDraggerInfoRectangle(int pX, int pY)
	{
		return infoRectangle != null && infoRectangle.contains(mouseX, mouseY);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mousePressed(MouseEvent pMouseEvent)
	{
		// clear
		mouseComponent = null;
		
		// The glass pane must hold focus for keyPressed to act on Escape, Delete and the arrow
		// keys, since it only takes events whose source is the glass pane.
		if (!glassPane.hasFocus())
		{
			glassPane.requestFocus();
		}
		
		mouseX = pMouseEvent.getX();
		mouseY = pMouseEvent.getY();
		mouseModifiers = pMouseEvent.getModifiers();

		// Forgetting the last switched tab lets a new drag over a tab bar switch tabs again from
		// scratch.
		tabIndex = -1;
		
		// Clears any clicked state before this press is evaluated, so at most the button hit below
		// ends up marked.
		for (CustomizerButton button : customizerButtons)
		{
			button.setClicked(false);
		}
		
		// A press on the anchor info rectangle is not handled here; mouseClicked reacts to a
		// double click there.
		if (isInsideAnchorDraggerInfoRectangle(mouseX, mouseY))
		{
			return;
		}
		
		// Only the left button activates customizer buttons; the press just marks the button, and
		// its action runs in mouseReleased if the mouse is still over it. The array order delete,
		// mobile, source, customize decides which button wins when rectangles overlap.
		if (pMouseEvent.getButton() == MouseEvent.BUTTON1)
		{
			for (CustomizerButton button : customizerButtons)
			{
				if (button.getRectangle().contains(mouseX, mouseY))
				{
					button.setClicked(true);
					button.setHovered(true);
					
					contentPanel.repaint();
					
					return;
				}
			}
		}
		
		// check for resizing
		if (!uiDesignPanel.updateCursor(mouseX, mouseY, mouseModifiers))
		{
			// check for tab control
			mouseComponent = contentPanel.findComponentAt(mouseX, mouseY);
			
			// Reached only when updateCursor returned false; otherwise the designer keeps the
			// press and mouseComponent stays null. isForwardableTarget decides whether the real
			// control under the mouse may see the press, and a designer component marked
			// ignoreMouseEvents blocks it.
			if (isForwardableTarget(mouseComponent, uiDesignPanel.getComponentAt(mouseX, mouseY)))
			{
				// The tab area of a scrolling tab layout is a helper panel named
				// ScrollableTabPanel; its grandparent becomes the target instead. Tabbed panes and
				// ScrollableTabButton instances are forwarded as they are.
				if (        (mouseComponent instanceof JTabbedPane 
							|| "ScrollableTabPanel".equals(mouseComponent.getClass().getSimpleName()))
						|| "ScrollableTabButton".equals(mouseComponent.getClass().getSimpleName()))
				{
					if ("ScrollableTabPanel".equals(mouseComponent.getClass().getSimpleName()))
					{
						mouseComponent = mouseComponent.getParent().getParent();
					}
				}
				else if (mouseComponent instanceof JTableHeader)
				{
					// Before a table header receives a press, pending configuration in the
					// designer is finished through doFinishConfigure.
					uiDesignPanel.doFinishConfigure();
				}
				
				// Kept so mouseReleased can measure how far the mouse moved since this press.
				pressEvent = pMouseEvent;
				
				// dispatchMouseEvent returns null when the designer component ignores mouse
				// events, the unsent original when the spot is covered or the right button is
				// used, and otherwise the event converted into the target's coordinates.
				MouseEvent mousePressed = dispatchMouseEvent(mouseComponent, MouseEvent.MOUSE_PRESSED, pMouseEvent);
				
				// For an internal frame the press point is tested with a getWithinRolloverArea
				// method looked up by reflection on the inner part of its compound border. Outside
				// that area a release is sent right away, and mouseReleased later skips its own
				// release for the same case.
				if (mousePressed != null && mouseComponent instanceof JInternalFrame)
				{
					// HACK: do not send released event from panel if we are over internal frame icon
					try
					{
						JInternalFrame internalFrame = (JInternalFrame)mouseComponent;
						Border internalBorder = ((CompoundBorder)internalFrame.getBorder()).getInsideBorder();
					
						boolean isRollover = (Boolean)internalBorder.getClass().getMethod("getWithinRolloverArea", new Class[] { Insets.class, int.class, int.class }).invoke(internalBorder, new Object[] {internalFrame.getInsets(), mousePressed.getX(), mousePressed.getY()});
						
						if (!isRollover)
						{
							dispatchMouseEvent(mouseComponent, MouseEvent.MOUSE_RELEASED, pMouseEvent);
						}
					}
					catch (Exception e)
					{
						// no problem, this is not a InternalFrame with Aqua Look and Feel
					}
				}
				
				// Validates the content after the forwarded press, which may have changed the
				// layout, e.g. by switching a tab or moving a divider.
				contentPanel.validate();
			}
			else
			{
				mouseComponent = null;
			}
		}
		else
		{
			mouseComponent = null;
		}
		
		// drag
		if (pMouseEvent.getButton() == MouseEvent.BUTTON1)
		{
			// A left press starts auto scrolling and, unless a drag is already running, tells the
			// designer a drag may start at this point; the drag image itself is built later in
			// mouseDragged.
			startAutoScroll();
			
			if (!dragging)
			{
				dragging = true;

				draggedResource = null;
				uiDesignPanel.startDragging(mouseX, mouseY, mouseModifiers);

				contentPanel.repaint();
			}
		}
		else
		{
			// Any other button stops auto scrolling; pressed while a drag is running, it cancels
			// the drag, consumes the event and drops the drag image.
			stopAutoScroll();

			// switch dragging alternate mode
			if (dragging)
			{
				pMouseEvent.consume();
				
				uiDesignPanel.cancelDragging(mouseX, mouseY, mouseModifiers);
				dragImageReady = false;

				contentPanel.repaint();

				dragging = false;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseReleased(MouseEvent pMouseEvent)
	{
		mouseX = pMouseEvent.getX();
		mouseY = pMouseEvent.getY();
		mouseModifiers = pMouseEvent.getModifiers();

		// Auto scrolling ends with every release, before any of the early returns below.
		stopAutoScroll();
		
		if (isInsideAnchorDraggerInfoRectangle(mouseX, mouseY))
		{
			return;
		}
		
		if (pMouseEvent.getButton() == MouseEvent.BUTTON1)
		{
			// A customizer button marked clicked in mousePressed takes the whole release: the
			// event is consumed and the action runs only if the mouse is still over the button and
			// the button is enabled. The wait cursor shows during the action and is removed in
			// finally even if the action throws.
			for (CustomizerButton button : customizerButtons)
			{
				if (button.isClicked())
				{
					pMouseEvent.consume();

					button.setClicked(false);
					button.setHovered(true);
					
					contentPanel.repaint();
					
					if (button.getRectangle().contains(mouseX, mouseY)) 
					{
						if (button.isEnabled())
						{
							JVxUtil.setGlobalCursor(DesignPanel.this, Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							try
							{
								button.eventAction().dispatchEvent();
							}
							finally
							{
								JVxUtil.setGlobalCursor(DesignPanel.this, null);
							}
						}
					}
					
					return;
				}
			}
		}
		
		// de-press
		if (pressedComponent != null)
		{
			// A tab or stack control clicked during the drag gets MOUSE_EXITED now and is
			// forgotten.
			dispatchMouseEvent(pressedComponent, MouseEvent.MOUSE_EXITED, pMouseEvent);
			pressedComponent = null;
		}
		
		// check for release panel
		boolean releaseIgnored = false;
	
		// releaseEvent holds the release in the coordinates of the press target; it is used only
		// for the rollover test of an internal frame below.
		MouseEvent releaseEvent = SwingUtilities.convertMouseEvent(contentPanel, pMouseEvent, mouseComponent);
		
		// Mirrors mousePressed: when the point lies outside the rollover area a release was
		// already sent at press time, so releaseIgnored suppresses a second one. Exceptions, e.g.
		// a border that is not compound, leave releaseIgnored false.
		if (mouseComponent instanceof JInternalFrame)
		{
			try
			{
				JInternalFrame internalFrame = (JInternalFrame)mouseComponent;
				Border internalBorder = ((CompoundBorder)internalFrame.getBorder()).getInsideBorder();
				
				boolean isRollover = ((Boolean)internalBorder.getClass().getMethod("getWithinRolloverArea", new Class[] { Insets.class, int.class, int.class }).invoke(internalBorder, new Object[] {internalFrame.getInsets(), releaseEvent.getX(), releaseEvent.getY()})).booleanValue();
				
				releaseIgnored = !isRollover;
			}
			catch (Exception e) 
			{
				// no problem, this is not a InternalFrame with Aqua Look and Feel
			}
		}

		// The dispatch inside this condition runs only when mouseComponent is set and
		// releaseIgnored is false, so the release is forwarded as a side effect of the test. The
		// designer finishes its drag when nothing was forwarded, when the release was suppressed
		// or ignored, and also after a forwarded release on a table, tree or tabbed pane.
		if (mouseComponent == null ||
		    (releaseIgnored || dispatchMouseEvent(mouseComponent, MouseEvent.MOUSE_RELEASED, pMouseEvent) == null)
				|| mouseComponent instanceof JTable
				|| mouseComponent instanceof JTree
				|| mouseComponent instanceof JTabbedPane)
		{
			if (dragging)
			{
				uiDesignPanel.endDragging(mouseX, mouseY, mouseModifiers);
				dragImageReady = false;

				contentPanel.repaint();

				dragging = false;
				
				// After the drop the glass pane asks for focus again, so keys reach the designer.
				if (!glassPane.hasFocus())
				{
					glassPane.requestFocusInWindow();
				}
			}
			
			mouseComponent = null;
		}
		else
		{
			// A release forwarded to any other control, e.g. a split divider or a scroll bar,
			// clears dragging without calling endDragging.
			uiDesignPanel.checkToFront();

			dragging = false;
			
			// pressEvent is the last forwarded press; a divider move or a table header action is
			// reported to the designer listener only when such a press exists.
			if ((mouseComponent instanceof BasicSplitPaneDivider || mouseComponent instanceof JTableHeader) && pressEvent != null)
			{
				// For a header, column width data is written from now on and the JVxTable found as
				// the header's grandparent is run.
				if (mouseComponent instanceof JTableHeader) 
				{
					UIDesigner listener = (UIDesigner)uiDesignPanel.getDesignPanelListener();
					listener.setWriteWidthData(true);
					
					if (mouseComponent.getParent().getParent() instanceof JVxTable)
					{
						((JVxTable)mouseComponent.getParent().getParent()).run();
					}
				}
				
				// A header release always counts; a divider release counts only when the Manhattan
				// distance from the press exceeds 2 pixels. Example: press at (100, 50), release
				// at (102, 51) gives 2 + 1 = 3, which counts, while (101, 50) gives 1 and does
				// not.
				if ((mouseComponent instanceof JTableHeader) || Math.abs(pressEvent.getX() - mouseX) + Math.abs(pressEvent.getY() - mouseY) > 2)
				{
					IComponent iComp = uiDesignPanel.getSelectedComponent();
					
					// For a split panel the current divider position is stored through UIDesigner
					// before the listener is told the component was dragged.
					if (iComp instanceof ISplitPanel)
					{
						UIDesigner.updateDividerPosition((ISplitPanel)iComp, ((ISplitPanel)iComp).getDividerPosition());
					}

	    			uiDesignPanel.getDesignPanelListener().endDraggingComponent(iComp); 
	    		}
			}
			
			uiDesignPanel.checkToFront();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseDragged(MouseEvent pMouseEvent)
	{
		mouseX = pMouseEvent.getX();
		mouseY = pMouseEvent.getY();
		mouseModifiers = pMouseEvent.getModifiers();
		
		// While a customizer button is held, the drag only toggles its hover state as the mouse
		// leaves or returns, and nothing else moves.
		for (CustomizerButton button : customizerButtons)
		{
			if (button.isClicked())
			{
				boolean intersects = button.getRectangle().contains(mouseX, mouseY);
				
				if (intersects != button.isHovered())
				{
					button.setHovered(intersects);
					
					contentPanel.repaint();
				}
				
				return;
			}
		}
		
		// This local variable hides the field of the same name: the local is the control under the
		// mouse now, while this.mouseComponent is the target of the forwarded press.
		Component mouseComponent = contentPanel.findComponentAt(mouseX, mouseY);

		// The latest drag event stays in a field that other classes of this package can read.
		lastMouseEvent = pMouseEvent;
		
		// Auto-scroll zones lie inside the bar's length, measured in content panel coordinates
		// from the screen locations. The outer 25 pixels at either end give speed 2, the next 15
		// give speed 1. Example: bar top y1 = 100 and height 300, so y2 = 400; mouseY 110 gives
		// -2, 130 gives -1, 200 gives 0, 370 gives 1 and 390 gives 2.
		verticalScrollBar = findVerticalScrollBar(mouseComponent);
		
		if (verticalScrollBar != null)
		{
			int y1 = verticalScrollBar.getLocationOnScreen().y - contentPanel.getLocationOnScreen().y;
			int y2 = y1 + verticalScrollBar.getHeight();
			
			if (mouseY >= y1 && mouseY < y1 + 40)
			{
				verticalScrollDirection = mouseY < y1 + 25 ? -2 : -1;
			}
			else if (mouseY <= y2 && mouseY > y2 - 40)
			{
				verticalScrollDirection = mouseY > y2 - 25 ? 2 : 1;
			}
			else
			{
				verticalScrollDirection = 0;
			}
		}
		
		// Horizontal zones work the same along the bar's width, negative values scrolling left and
		// positive values right.
		horizontalScrollBar = findHorizontalScrollBar(mouseComponent);
		
		if (horizontalScrollBar != null)
		{
			int x1 = horizontalScrollBar.getLocationOnScreen().x - contentPanel.getLocationOnScreen().x;
			int x2 = x1 + horizontalScrollBar.getWidth();
			
			if (mouseX >= x1 && mouseX < x1 + 40)
			{
				horizontalScrollDirection = mouseX < x1 + 25 ? -2 : -1;
			}
			else if (mouseX <= x2 && mouseX > x2 - 40)
			{
				horizontalScrollDirection = mouseX > x2 - 25 ? 2 : 1;
			}
			else
			{
				horizontalScrollDirection = 0;
			}
		}

		// A tab or stack control clicked earlier in this drag gets MOUSE_EXITED once the mouse is
		// over another component, and is forgotten so it can be clicked again on a later visit.
		if (pressedComponent != null && pressedComponent != mouseComponent)
		{
			dispatchMouseEvent(pressedComponent, MouseEvent.MOUSE_EXITED, pMouseEvent);
			pressedComponent = null;
		}
		
		// When the press went to a control other than a tabbed pane, table, tree or internal
		// frame, e.g. a scroll bar or split divider, the drag belongs to that control: enter and
		// exit events follow the mouse, inline texts are cleared, the drag goes to the press
		// target, and the designer drag below is skipped.
		if (this.mouseComponent != null && !(this.mouseComponent instanceof JTabbedPane) && !(this.mouseComponent instanceof JTable) && !(this.mouseComponent instanceof JTree)
				&& !(this.mouseComponent instanceof JInternalFrame))
		{
			if (mouseComponent != hoverComponent)
			{
				if (isForwardableTarget(hoverComponent, null))
				{
					dispatchMouseEvent(hoverComponent, MouseEvent.MOUSE_EXITED, pMouseEvent);
				}
				
				if (isForwardableTarget(mouseComponent, null))
				{
					dispatchMouseEvent(mouseComponent, MouseEvent.MOUSE_ENTERED, pMouseEvent);
				}
				
				hoverComponent = mouseComponent;
			}
			
			uiDesignPanel.clearInlineTexts();
			
			dispatchMouseEvent(this.mouseComponent, MouseEvent.MOUSE_DRAGGED, pMouseEvent);
			
			contentPanel.repaint();
			
			return;
		}

		// check for resizing allowed and not starting scroll pane scrolling
		if (!(uiDesignPanel.getSelectedComponent() instanceof IFrame) && (uiDesignPanel.getDraggingMode() == UIDesignPanel.MOVE || uiDesignPanel.getDraggingMode() == UIDesignPanel.UNKNOWN))
		{
			// Only reached when the selection is not a frame and the dragging mode is MOVE or
			// UNKNOWN; then tabs and tab or stack controls under the mouse are switched while the
			// left button is held, unless the designer component there ignores mouse events.
			IComponent iComp = uiDesignPanel.getComponentAt(mouseX, mouseY);
			
			if (!(iComp instanceof UIComponent) ||
				!Boolean.TRUE.equals(((UIComponent)iComp).getObject("ignoreMouseEvents")))
			{
				// As in mousePressed, the helper panel of a scrolling tab layout is replaced by
				// its grandparent.
				if (mouseComponent != null && "ScrollableTabPanel".equals(mouseComponent.getClass().getSimpleName()))
				{
					mouseComponent = mouseComponent.getParent().getParent();
				}
				
				// A tabbed pane whose name ends with ".Ignore" is never switched by dragging.
				if (mouseComponent instanceof JTabbedPane && (mouseComponent.getName() == null || !mouseComponent.getName().endsWith(".Ignore")) && (pMouseEvent.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK)
				{
					JTabbedPane tabbedPane = (JTabbedPane)mouseComponent;

					MouseEvent mousePressed = SwingUtilities.convertMouseEvent(contentPanel, pMouseEvent, tabbedPane);
					// A tab is selected when it is not already selected and not the one remembered
					// in tabIndex; the remembered index is dropped first when that tab's bounds
					// differ from those stored in tabBounds.
					int index = tabbedPane.indexAtLocation(mousePressed.getX(), mousePressed.getY());
					
					if (index == tabIndex && tabBounds != null && index >= 0 && !tabBounds.equals(tabbedPane.getBoundsAt(index)))
					{
						// bounds changed, reset so tab will be changed
						tabIndex = -1;
						tabBounds = null;
					}					
					
					if (index >= 0 && index != tabbedPane.getSelectedIndex() && index != tabIndex)
					{
						tabbedPane.setSelectedIndex(index);
						
						JVxUtil.revalidateAll(tabbedPane);
						
						// The index is read again after revalidation because the switch can move
						// the tabs, and the fresh bounds are stored for the comparison above.
						tabIndex = tabbedPane.indexAtLocation(mousePressed.getX(), mousePressed.getY());
						tabBounds = tabIndex < 0 ? null : tabbedPane.getBoundsAt(tabIndex);
					}
					else if (index == tabbedPane.getSelectedIndex())
					{
						// when we are on the active tab, clear it, so it will be selected again
						tabIndex = -1;
						tabBounds = null;
					}
					
					contentPanel.repaint();
				}
				else if (mouseComponent instanceof AbstractButton && mouseComponent.getName() != null && mouseComponent.getName().endsWith(".Tab.Control") && (pMouseEvent.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK)
				{
					// A button whose name ends with ".Tab.Control" is clicked once when the drag
					// reaches it; pressedComponent prevents further clicks until the mouse leaves
					// it. Its enter event carries no button modifiers.
					if (pressedComponent != mouseComponent)
					{
						pressedComponent = mouseComponent;
						dispatchMouseEventEx(pressedComponent, MouseEvent.MOUSE_ENTERED, pMouseEvent, true);
						((AbstractButton)mouseComponent).doClick(0);
						
						contentPanel.repaint();
						
						return;
					}
				}
				else if (mouseComponent instanceof JButton && "StackPanel.Control".equals(mouseComponent.getName()) && pressedComponent != mouseComponent)
				{
					// Same one-time click for a button named exactly "StackPanel.Control".
					pressedComponent = mouseComponent;
					dispatchMouseEventEx(pressedComponent, MouseEvent.MOUSE_ENTERED, pMouseEvent, true);
					((JButton)mouseComponent).doClick(0);
					
					contentPanel.repaint();
					
					return;
				}
			}
		}
		
		// The designer gets every drag position; a drag image is prepared only for a selected
		// component that has no parent yet, and never for the design panel itself.
		if (dragging)
		{
			uiDesignPanel.dragging(mouseX, mouseY, mouseModifiers);
			
			IComponent iComp = uiDesignPanel.getSelectedComponent();
			
			// prepare drag image
			if (iComp != uiDesignPanel && iComp.getParent() == null)
			{
				JComponent comp = (JComponent)iComp.getResource();
				
				Dimension size = comp.getSize();
				
				// the drag image needs a non-empty size
				if (size.width == 0 || size.height == 0)
				{
					// BufferedImage rejects a zero width or height, so the component is given 1 x
					// 1 pixels first.
					size = new Dimension(1, 1);
					comp.setSize(size);
				}
				
				// The image is rendered again only when the component or its size changed since
				// the last drag event; the old image's graphics are disposed and the image flushed
				// first.
				if (comp != draggedResource || !size.equals(draggedSize))
				{
					draggedResource = comp;
					draggedSize = size;
					
					if (dragImage != null)
					{
						dragImageGraphics.dispose();
						dragImage.flush();
					}
				
					// A new TYPE_INT_ARGB image starts fully transparent, so whatever the
					// component doesn't paint stays see-through.
					dragImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
					dragImageGraphics = dragImage.getGraphics();
					
					// render invisible component
					layoutDelegated = false;
					
					// With layoutDelegated cleared, add and remove act on this layered pane, not
					// on the content panel; the component is attached only for validate and paint,
					// then detached, and the flag is set back.
					add(comp);
					comp.validate();
					
					boolean opaque = comp.isOpaque();
					
					// During painting only containers that are not frames are opaque, so they
					// paint their background into the image; the component's own setting is
					// restored right after.
					comp.setOpaque(!(iComp instanceof IFrame) && iComp instanceof IContainer);
					
					comp.paint(dragImageGraphics);
					
					comp.setOpaque(opaque);
					
					remove(comp);
					
					layoutDelegated = true;
				}
				
				// The flag is readable by the rest of the package; mousePressed, mouseReleased and
				// keyPressed clear it when a drag ends or is cancelled.
				dragImageReady = true;
			}
			
			contentPanel.repaint();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseClicked(MouseEvent pMouseEvent)
	{
		mouseX = pMouseEvent.getX();
		mouseY = pMouseEvent.getY();
		mouseModifiers = pMouseEvent.getModifiers();

		// A double left click on the anchor info opens the anchor position editor; any click there
		// stops further handling.
		if (isInsideAnchorDraggerInfoRectangle(mouseX, mouseY))
		{
			if (pMouseEvent.getButton() == MouseEvent.BUTTON1 && pMouseEvent.getClickCount() == 2)
			{
				uiDesignPanel.doOpenEditAnchorPosition();
			}
			
			return;
		}
		
		// mouseComponent still holds the target of the forwarded press, or null when the designer
		// kept the press, so a click reaches a control only if its press did.
		IComponent component = uiDesignPanel.getComponentAt(mouseX, mouseY);
		
		if (isForwardableTarget(mouseComponent, component) && dispatchMouseEvent(mouseComponent, MouseEvent.MOUSE_CLICKED, pMouseEvent) != null)
		{
			// After a forwarded click the designer validates, and a table header click stops
			// column width data from being written and reports the selection as dragged.
			uiDesignPanel.validate();
			
			if (mouseComponent instanceof JTableHeader) 
			{
				UIDesigner listener = (UIDesigner)uiDesignPanel.getDesignPanelListener();
				listener.setWriteWidthData(false);
				
				uiDesignPanel.getDesignPanelListener().endDraggingComponent(uiDesignPanel.getSelectedComponent());
			}
			
			contentPanel.repaint();
		}
		else 
		{
			// Otherwise a left click becomes a designer action with its click count; it is skipped
			// while a drag is running, which mouseReleased normally ends first.
			if (pMouseEvent.getButton() == MouseEvent.BUTTON1 && !dragging)
			{
				uiDesignPanel.action(mouseX, mouseY, mouseModifiers, pMouseEvent.getClickCount());
				
				validate();
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseEntered(MouseEvent pMouseEvent)
	{
		mouseX = pMouseEvent.getX();
		mouseY = pMouseEvent.getY();
		mouseModifiers = pMouseEvent.getModifiers();
		
		// Entering the pane forwards MOUSE_ENTERED to a control that accepts forwarded events;
		// hoverComponent is set even when it doesn't, so later moves compare against it.
		Component component = contentPanel.findComponentAt(mouseX, mouseY);
		IComponent iComponent = uiDesignPanel.getComponentAt(mouseX, mouseY);
		
		// don't do anything for scroll control which you cant actually select
		if (isForwardableTarget(component, iComponent))
		{
			if ("ScrollableTabPanel".equals(component.getClass().getSimpleName()))
			{
				component = component.getParent().getParent();
			}
			
			dispatchMouseEvent(component, MouseEvent.MOUSE_ENTERED, pMouseEvent);
		}
		
		hoverComponent = component;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseExited(MouseEvent pMouseEvent)
	{
		mouseX = pMouseEvent.getX();
		mouseY = pMouseEvent.getY();
		mouseModifiers = pMouseEvent.getModifiers();
		
		// Leaving the pane sends MOUSE_EXITED to the hovered control and forgets it, so a later
		// entry starts fresh.
		IComponent iComponent = uiDesignPanel.getComponentAt(mouseX, mouseY);

		if (isForwardableTarget(hoverComponent, iComponent))
		{
			dispatchMouseEvent(hoverComponent, MouseEvent.MOUSE_EXITED, pMouseEvent);
		}

		hoverComponent = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseMoved(MouseEvent pMouseEvent)
	{
		mouseX = pMouseEvent.getX();
		mouseY = pMouseEvent.getY();
		mouseModifiers = pMouseEvent.getModifiers();
		
		// Hover states and the glass pane tooltip follow the mouse across all four buttons; a
		// button that loses hover clears the tooltip, but setToolTipText ignores null while
		// another button is hovered, so a tooltip set earlier in the same loop survives.
		for (CustomizerButton button : customizerButtons)
		{
			boolean intersects = button.getRectangle().contains(mouseX, mouseY);
			
			if (intersects != button.isHovered())
			{
				button.setHovered(intersects);
				
				if (button.isHovered())
				{
					setToolTipText(uiDesignPanel.translate(button.getTooltip())); 
				}
				else
				{
					setToolTipText(null);
				}

				contentPanel.repaint();
			}
		}
	
		// Over a customizer button the cursor is the default one, the hovered control gets its
		// exit, and updateCursor is called with -1, -1 and no modifiers, a position outside the
		// panel.
		if (isAnyButtonHovered())
		{
			setCursor(Cursor.getDefaultCursor());

			if (hoverComponent != null)
			{
				if (isForwardableTarget(hoverComponent, null))
				{
					dispatchMouseEvent(hoverComponent, MouseEvent.MOUSE_EXITED, pMouseEvent);
				}
				
				hoverComponent = null;
			}
			
			uiDesignPanel.updateCursor(-1, -1, 0);
		}
		else 
		{
			// Otherwise hover changes are forwarded: the old control gets MOUSE_EXITED, the new
			// one MOUSE_ENTERED, and the glass pane takes over the new control's tooltip.
			Component component = contentPanel.findComponentAt(mouseX, mouseY);
			
			// don't do anything for scroll control which you cant actually select
			if (component != null && "ScrollableTabPanel".equals(component.getClass().getSimpleName()))
			{
				component = component.getParent().getParent();
			}
			
			if (component != hoverComponent)
			{
				if (isForwardableTarget(hoverComponent, null))
				{
					dispatchMouseEvent(hoverComponent, MouseEvent.MOUSE_EXITED, pMouseEvent);
					
					setToolTipText(null);
				}
				
				if (isForwardableTarget(component, null))
				{
					dispatchMouseEvent(component, MouseEvent.MOUSE_ENTERED, pMouseEvent);
				
					if (component instanceof JComponent)
					{
						setToolTipText(((JComponent)component).getToolTipText());
					}
				}
				
				hoverComponent = component;
			}
			else if (component instanceof JTabbedPane || component instanceof JTableHeader || component instanceof JInternalFrame)
			{
				// Staying over the same tabbed pane, table header or internal frame forwards plain
				// moves as well, so these controls see the position inside them.
				dispatchMouseEvent(hoverComponent, MouseEvent.MOUSE_MOVED, pMouseEvent);
			}
			
			// The designer then sets the cursor for the current position and modifiers.
			uiDesignPanel.updateCursor(mouseX, mouseY, mouseModifiers);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent pMouseEvent)
	{
		// The wheel goes to the hovered control, and the current selection is selected again
		// afterwards, since scrolling may have shifted it on screen.
		if (hoverComponent != null)
		{
			dispatchMouseEvent(hoverComponent, MouseEvent.MOUSE_WHEEL, pMouseEvent);
		}
		uiDesignPanel.doSelectComponent(uiDesignPanel.getSelectedComponent());
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    public void eventDispatched(AWTEvent pEvent)
    {
    	// Registered with the toolkit in setDesignMode, this sees key events of the whole
    	// application, not only of this pane; keyPressed filters them by source.
    	if (pEvent.getID() == KeyEvent.KEY_PRESSED)
    	{
    		keyPressed((KeyEvent)pEvent);
    	}
    	else if (pEvent.getID() == KeyEvent.KEY_RELEASED)
    	{
    		keyReleased((KeyEvent)pEvent);
    	}
    	else if (pEvent.getID() == KeyEvent.KEY_TYPED)
    	{
    		keyTyped((KeyEvent)pEvent);
    	}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public void keyPressed(KeyEvent pKeyEvent)
	{
    	// Keys act on the design only while no overlay component is on the glass pane and only for
    	// events from the glass pane itself, since the global listener also reports keys meant for
    	// other components. With an overlay present, Escape from any source cancels configuration.
    	if (getOverlayComponentCount() == 0)
    	{
    		if (pKeyEvent.getSource() == glassPane)
    		{
				// Escape during a drag cancels it the same way a second mouse button does; the
				// other keys act only when no drag is running.
				if (dragging && pKeyEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					uiDesignPanel.cancelDragging(mouseX, mouseY, mouseModifiers);
					dragImageReady = false;

					contentPanel.repaint();

					dragging = false;
				}
        		else if (!dragging && (pKeyEvent.getKeyCode() == KeyEvent.VK_DELETE || pKeyEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE))
				{
					// Delete and Backspace both lead to deleteComponent.
					uiDesignPanel.deleteComponent();
				}
        		else if (!dragging && pKeyEvent.getKeyCode() == KeyEvent.VK_F2)
				{
					uiDesignPanel.doConfigureEvent();
				}
        		else if (!dragging && pKeyEvent.getKeyCode() == KeyEvent.VK_LEFT)
				{
					// Each arrow key calls the matching doSelectComponent method for its
					// direction.
					uiDesignPanel.doSelectComponentLeft();
				}
        		else if (!dragging && pKeyEvent.getKeyCode() == KeyEvent.VK_RIGHT)
				{
					uiDesignPanel.doSelectComponentRight();
				}
        		else if (!dragging && pKeyEvent.getKeyCode() == KeyEvent.VK_UP)
				{
					uiDesignPanel.doSelectComponentAbove();
				}
        		else if (!dragging && pKeyEvent.getKeyCode() == KeyEvent.VK_DOWN)
				{
					uiDesignPanel.doSelectComponentBelow();
				}
    		}
    	}
    	else if (pKeyEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
    	{
    		// abort and prevent later functions from firing
    		uiDesignPanel.doCancelConfigure();
    	}
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
	public void keyReleased(KeyEvent pKeyEvent)
	{
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
	public void keyTyped(KeyEvent pKeyEvent)
	{
	}
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	protected void setUI(ComponentUI pUI)
	{
		// The local copy shadows the field so the previous value can be restored in finally;
		// whatever the superclass does with children or layout while installing the UI then acts
		// on this layered pane, not on the content panel.
		boolean layoutDelegated = this.layoutDelegated;
		
		try
		{
			this.layoutDelegated = false;
			
			super.setUI(pUI);
		}
		finally
		{
			this.layoutDelegated = layoutDelegated;
		}
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
	public void removeNotify()
	{
		// Clears the tooltip through the override below, which keeps it while a customizer button
		// is hovered.
		setToolTipText(null);

		super.removeNotify();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doLayout()
	{
		// Both the glass pane and the content panel fill the area inside the insets with identical
		// bounds; the mouse handlers rely on this when they pass glass pane coordinates to
		// contentPanel.findComponentAt.
		Insets insets = getInsets();
		int width = getWidth() - insets.left - insets.right;
		int height = getHeight() - insets.top - insets.bottom;
		
		glassPane.setBounds(insets.left, insets.top, width, height);
		contentPanel.setBounds(insets.left, insets.top, width, height);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasFocus()
	{
		// Focus is reported for the glass pane, the component that takes it in design mode.
		return glassPane.hasFocus();
	}
    
    /**
     * {@inheritDoc}   
     */
    @Override
    public void requestFocus()
    {
    	// When the glass pane already has focus the request is deferred with invokeLater through
    	// FocusRequestRunnable; otherwise the glass pane asks for focus within its window
    	// directly.
    	if (glassPane.hasFocus())
    	{
    		SwingUtilities.invokeLater(new FocusRequestRunnable(this));
    	}
    	else
    	{
    		glassPane.requestFocusInWindow();
    	}
    }
	
    /**
     * Tooltips live on the glass pane because it receives the mouse events, and Swing shows
     * tooltips for the component under the mouse.
     */
    @Override
    public String getToolTipText()
    {
    	return glassPane.getToolTipText();
    }
    
    /**
     * A null value is ignored while any customizer button is hovered, so clearing a control's
     * tooltip cannot remove a button's tooltip.
     */
    @Override
    public void setToolTipText(String pToolTipText)
    {
    	if (pToolTipText != null || !isAnyButtonHovered())
    	{
    		glassPane.setToolTipText(pToolTipText);
    	}
    }
    
	/**
	 * Bounds are applied only when they change, or always while JVxUtil reports delayed
	 * revalidation; in design mode the designer validates afterwards unless a drag is running.
	 */
	@Override
	public void setBounds(int pX, int pY, int pWidth, int pHeight) 
	{
		Rectangle bounds = getBounds();
		
		if (bounds.x != pX || bounds.y != pY || bounds.width != pWidth || bounds.height != pHeight || JVxUtil.isDelayedRevalidate())
		{
			super.setBounds(pX, pY, pWidth, pHeight);
		
			if (designMode && !dragging)
			{
				uiDesignPanel.validate();
			}
		}
	}
	
	/**
	 * With layoutDelegated set, the layout manager is that of the content panel; setLayout,
	 * setOpaque, setBackground, addImpl, both remove methods and removeAll follow the same switch.
	 */
	@Override
	public LayoutManager getLayout()
	{
		if (layoutDelegated)
		{
			return contentPanel.getLayout();
		}
		else
		{
			return super.getLayout();
		}
	}
	
	@Override
	public void setLayout(LayoutManager pLayout)
	{
		if (layoutDelegated)
		{
			contentPanel.setLayout(pLayout);
		}
		else
		{
			super.setLayout(pLayout);
		}
	}
	
	@Override
	public void setOpaque(boolean pIsOpaque)
	{
		if (layoutDelegated)
		{
			contentPanel.setOpaque(pIsOpaque);
		}
		else
		{
			super.setOpaque(pIsOpaque);
		}
	}
	
	@Override
	public void setBackground(Color pBackground)
	{
		if (layoutDelegated)
		{
			contentPanel.setBackground(pBackground);
		}
		else
		{
			super.setBackground(pBackground);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addImpl(Component pComponent, Object pConstraints, int pIndex)
	{
		// All Container.add variants end in addImpl, so components added to this pane land in the
		// content panel with their constraints and index.
		if (layoutDelegated)
		{
			contentPanel.add(pComponent, pConstraints, pIndex);
		}
		else
		{
			super.addImpl(pComponent, pConstraints, pIndex);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(int pIndex)
	{
		if (layoutDelegated)
		{
			contentPanel.remove(pIndex);
		}
		else
		{
			super.remove(pIndex);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(Component pComponent)
	{
		if (layoutDelegated)
		{
			contentPanel.remove(pComponent);
		}
		else
		{
			super.remove(pComponent);
		}
	}
	
	/**
	 * Invalidates the Swing component behind a designer component so its next validation lays it
	 * out again.
	 */
	@Override
	public void invalidate(IComponent pComponent)
	{
		Component component = (Component)pComponent.getResource();
		component.invalidate();
	}
	
	/**
	 * Validates only the parent of the Swing component, when there is one, so a change to one
	 * child is laid out without validating the whole panel.
	 */
	@Override
	public void validateParent(IComponent pComponent)
	{
		Component component = (Component)pComponent.getResource();
		Component parent = component.getParent();
		
		if (parent != null)
		{
			parent.validate();
		}
	}
	
    /**
     * Validation is followed by a repaint so the new layout shows at once.
     */
    @Override
	public void validate()
	{
		super.validate();
		
		repaint();
	}
	
	@Override
	public void removeAll()
	{
		if (layoutDelegated)
		{
			contentPanel.removeAll();
		}
		else
		{
			super.removeAll();
		}
	}

    /**
     * Whether to hide disabled customizer buttons.
     * @return true when disabled customizer buttons should be hidden, false otherwise
     */
	public boolean isHideDisabledCustomizerButtons()
	{
		return hideDisabledCustomizerButtons;
	}

	/**
	 * Sets whether to hide disabled customizer buttons.
	 * @param pHideDisabledCustomizerButtons true when disabled customizer buttons should be hidden, false otherwise
	 */
	public void setHideDisabledCustomizerButtons(boolean pHideDisabledCustomizerButtons)
	{
		hideDisabledCustomizerButtons = pHideDisabledCustomizerButtons;
	}

	/**
	 * Overlay components go on the glass pane above the content; while any is there, keyPressed
	 * reacts only to Escape.
	 */
	@Override
	public void addOverlayComponent(IComponent pComponent)
	{
		Component resource = (Component)pComponent.getResource();
		glassPane.add(resource);
		
		validate();

		resource.repaint();
	}
	
	/**
	 * After removing an overlay, focus returns to the glass pane so the design keys work again.
	 */
	@Override
	public void removeOverlayComponent(IComponent pComponent)
	{
		Component resource = (Component)pComponent.getResource();
		glassPane.remove(resource);

		validate();
		
		glassPane.requestFocusInWindow();
	}

	/**
	 * Counts all children of the glass pane, which is what keyPressed checks against zero.
	 */
	@Override
	public int getOverlayComponentCount()
	{
		return glassPane.getComponentCount();
	}
	
	/**
	 * Adds up the x and y of the component and each ancestor until this pane is reached, so the
	 * result is relative to this pane, including the content panel's inset offset; width and
	 * height come from the designer component's own bounds. Example: a button at (5, 10) in a
	 * panel at (20, 30) inside a content panel at (0, 0) gives (25, 40). A component outside this
	 * pane sums up to its root.
	 */
	@Override
	public IRectangle getAbsoluteBounds(IComponent pComponent) 
	{
		if (pComponent == null)
		{
			return null;
		}
		
		int x = 0;
		int y = 0;
		
		Component component = (Component)pComponent.getResource();
		
		while (component != null && component != this)
		{
			Rectangle absoluteBounds = component.getBounds();
			
			x += absoluteBounds.x;
			y += absoluteBounds.y;
			
			component = component.getParent();
		}
		
		IRectangle rectangle = pComponent.getBounds();
		rectangle.setX(x);
		rectangle.setY(y);
		
		return rectangle;
	}
	
	/**
	 * Starts from getAbsoluteBounds and, when container bounds are given, trims width and height
	 * so the component doesn't reach under visible scroll bars of any JScrollPane between it and
	 * the container.
	 */
	@Override
	public IRectangle getScrollPanelRestrictedAbsoluteBounds(IComponent pComponent, IContainer pContainer, IRectangle pAbsoluteContainerBounds) 
	{
		IRectangle absoluteBounds = getAbsoluteBounds(pComponent);

		if (pAbsoluteContainerBounds != null)
		{
			Component component = (Component)pComponent.getResource();
			Component container = (Component)pContainer.getResource();

			int scrollPaneVerticalSize = 0;
			int scrollPaneHorizontalSize = 0;
			
			// The loop starts at the component's parent and also examines the container itself
			// before stopping; it stops at null if the container is not an ancestor. Bar sizes of
			// nested scroll panes add up.
			do
			{
				// move one up
				component = component.getParent();
			
				if (component instanceof JScrollPane)
				{
					JScrollPane scrollPane = (JScrollPane)component; 
					
					if (scrollPane.getVerticalScrollBar().isVisible())
					{
						scrollPaneVerticalSize += scrollPane.getVerticalScrollBar().getWidth();
					}
					
					if (scrollPane.getHorizontalScrollBar().isVisible())
					{
						scrollPaneHorizontalSize += scrollPane.getHorizontalScrollBar().getHeight();
					}
				}
			}
			while (component != null && component != container);

			// The right edge is capped at the container's right edge minus the bar width. Example:
			// container x 0, width 300 and bar 15 give a limit of 285; a component at x 200 with
			// width 120 keeps 285 - 200 = 85.
			if (scrollPaneVerticalSize > 0)
			{
				absoluteBounds.setWidth(Math.min(absoluteBounds.getWidth(), (pAbsoluteContainerBounds.getX() + pAbsoluteContainerBounds.getWidth() - scrollPaneVerticalSize) - absoluteBounds.getX()));
			}
			
			// The bottom edge is capped the same way by the heights of visible horizontal bars.
			if (scrollPaneHorizontalSize > 0)
			{
				absoluteBounds.setHeight(Math.min(absoluteBounds.getHeight(), (pAbsoluteContainerBounds.getY() + pAbsoluteContainerBounds.getHeight() - scrollPaneHorizontalSize) - absoluteBounds.getY()));
			}
		}
		
		return absoluteBounds;
	}

	/**
	 * Gets the text bounds of the given component.
	 * @param pComponent the component
	 * @return the text bounds or null when the component has no text
	 */
	@Override
	public IRectangle getTextBounds(IComponent pComponent)
	{
		// The result is relative to the component, and its kind decides how the text area is
		// found; any other kind, or a button with neither text nor icon, gives null.
		Component component = (Component)pComponent.getResource();
		
		if (component instanceof JTabbedPane)
		{
			JTabbedPane pane = (JTabbedPane)component;
	
			// Tab insets come from the pane's client property first, then the look and feel, then
			// a fixed (0, 4, 1, 4), and shrink the bounds of the selected tab. Example: tab bounds
			// (10, 2, 60, 20) with that fixed value become (14, 2, 52, 19).
			Insets tabInsets = UIManager.getInsets("TabbedPane.tabInsets");
			
			if (pane.getClientProperty("JTabbedPane.tabInsets") instanceof Insets)
			{
				tabInsets = (Insets)pane.getClientProperty("JTabbedPane.tabInsets");
			}
			
			if (tabInsets == null)
			{
				tabInsets = new Insets(0, 4, 1, 4);
			}
			
			Rectangle rect = pane.getBoundsAt(pane.getSelectedIndex());
			
			rect.y += tabInsets.top;
			rect.height -= tabInsets.top + tabInsets.bottom;
			
			rect.x += tabInsets.left;
			rect.width -= tabInsets.left + tabInsets.right;
			
			return new AwtRectangle(rect);			
		}
		else if (component instanceof AbstractButton)
		{
			AbstractButton button = (AbstractButton)component;
			
			String text = button.getText(); 
			// A disabled button is measured with its disabled icon, the one it shows in that
			// state.
			Icon icon = button.isEnabled() ? button.getIcon() : button.getDisabledIcon();

			if (icon != null || text != null)
			{
				Rectangle paintViewR = new Rectangle();
				Rectangle paintIconR = new Rectangle();
				Rectangle paintTextR = new Rectangle();
				
				// The view rectangle is the button area inside its insets.
				Insets i = button.getInsets(new Insets(0, 0, 0, 0));
				
				paintViewR.x = i.left;
				paintViewR.y = i.top;
				paintViewR.width = button.getWidth() - (i.left + i.right);
				paintViewR.height = button.getHeight() - (i.top + i.bottom);
				
				// A radio button without its own icon still shows the look and feel's default
				// icon, so that icon is used to place the text beside it.
				if (icon == null && button.getUI() instanceof BasicRadioButtonUI)
				{
					icon = ((BasicRadioButtonUI)button.getUI()).getDefaultIcon(); 
				}
				
				// layoutCompoundLabel fills paintTextR with the text position for the given
				// alignments and icon gap; the metrics are those of this panel's font.
				SwingUtilities.layoutCompoundLabel(
	                button, 
	                button.getFontMetrics(getFont()), 
	                text, 
	                icon, 
	                button.getVerticalAlignment(), 
	                button.getHorizontalAlignment(),
	                button.getVerticalTextPosition(), 
	                button.getHorizontalTextPosition(),
	                paintViewR, 
	                paintIconR, 
	                paintTextR, 
	                button.getIconTextGap());
				
				return new AwtRectangle(paintTextR);
			}
		}
		else if (component instanceof JComponent && ((JComponent)component).getBorder() instanceof TitledBorder)
		{
			JComponent comp = (JComponent)component;
			TitledBorder border = (TitledBorder)comp.getBorder();

			Insets i = comp.getInsets();
			Rectangle rect = new Rectangle();

			// The title strip is taken as the top or bottom inset minus 4 pixels; a bottom strip
			// ends at the component's lower edge.
			if (border.getTitlePosition() == TitledBorder.BOTTOM)
			{
				rect.height = i.bottom - 4;
				rect.y = comp.getHeight() - rect.height;
			}
			else
			{
				rect.y = 0;
				rect.height = i.top - 4;
			}

			Font fn = border.getTitleFont();

			if (fn == null)
			{
				fn = comp.getFont();
			}

			// The title width comes from the metrics of the border's title font, or of the
			// component's font when the border has none.
			rect.width = (int)Math.round(comp.getFontMetrics(fn).getStringBounds(border.getTitle(), comp.getGraphics()).getWidth());

			// Left-aligned titles start 10 pixels in, right-aligned ones end 10 pixels before the
			// right edge, and any other justification centres them. Example: component width 200
			// and text width 60 give x 10, 130 or 70.
			switch (border.getTitleJustification())
			{
				case TitledBorder.DEFAULT_JUSTIFICATION :
				case TitledBorder.LEADING :
				case TitledBorder.LEFT :
					rect.x = 10;
					break;
				case TitledBorder.TRAILING :
				case TitledBorder.RIGHT :
					rect.x = comp.getWidth() - 10 - rect.width;
					break;
				default :
					rect.x = (comp.getWidth() - rect.width) / 2;
					break;
			}
			
			return new AwtRectangle(rect);
		}
		else if (component instanceof JLabel)
		{
			JLabel label = (JLabel)component;
			
			// A label's text box spans the whole label width plus one pixel each side, with the
			// preferred height placed by the vertical alignment. Example: label height 30,
			// preferred height 16, centred, gives y (30 - 16) / 2 = 7.
			Dimension size = label.getPreferredSize();
			
			Rectangle name = label.getBounds();
			
			switch (label.getVerticalAlignment())
			{
				case JLabel.TOP :
					return new AwtRectangle(-1, 0, name.width + 2, size.height);
					
				case JLabel.CENTER :
					return new AwtRectangle(-1, (name.height - size.height) / 2, name.width + 2, size.height);

				case JLabel.BOTTOM :
					return new AwtRectangle(-1, name.height - size.height, name.width + 2, size.height);
					
				default :
					return new AwtRectangle(-1, 0, name.width + 2, name.height);
			}
		}
		
		return null;
	}

	/**
	 * Checks if the design mode enabled.
	 * 
	 * @return indicates whether the glass pane that listens on events is visible
	 */
    @Override
    public boolean isDesignMode() 
	{
		return designMode;
	}

    /**
     * Listener registration changes only when the mode changes; glass pane visibility, the focus
     * cycle root and the focus request are applied on every call.
     */
    @Override
    public void setDesignMode(boolean pIsDesignMode) 
	{
		if (pIsDesignMode != designMode)
		{
    		designMode = pIsDesignMode;
    	
	    	if (pIsDesignMode)
	    	{
				// The global key listener catches keys wherever focus is; if the toolkit refuses
				// it, e.g. with a SecurityException, only keys that reach the glass pane are
				// heard.
				try
				{
					Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
				}
				catch (Throwable e)
				{
					glassPane.addKeyListener(this);
				}
	    	}
	    	else
	    	{
				// Removal uses the same fallback as registration.
				try
				{
					Toolkit.getDefaultToolkit().removeAWTEventListener(this);
				}
				catch (Throwable e)
				{
					glassPane.removeKeyListener(this);
				}
				
	    	}
		}

    	// ordering on top
		glassPane.setVisible(pIsDesignMode);

		// keep focus inside panel
		contentPanel.setFocusCycleRoot(pIsDesignMode);
	    
	    // In design mode the glass pane takes focus so the key handling works at once.
	    if (pIsDesignMode)
	    {
	    	glassPane.requestFocusInWindow();
	    }
	}
    
	@Override
	public List<ProductFeature> getFeatures() 
	{
		return features;
	}
	
	/**
	 * The mobile button shows only with the Mobile feature and the source button only with both
	 * Development and EPlug; a null list hides both.
	 */
	@Override
	public void setFeatures(List<ProductFeature> pFeatures) 
	{
		features = pFeatures;
		
		mobileButton.setVisible(hasFeature(ProductFeature.Mobile));
		sourceButton.setVisible(hasFeature(ProductFeature.Development) && hasFeature(ProductFeature.EPlug));
		
		contentPanel.repaint();
	}
	
	/**
	 * Checks if a certain feature requested by the ide is part of the current product.
	 * 
	 * @param pFeature the feature to check
	 * @return true when the requested {@link ProductFeature} is part of the current product.
	 */
	private boolean hasFeature(ProductFeature pFeature)
	{
		return features != null && features.contains(pFeature);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isGridEnabled()
	{
		return gridEnabled;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setGridEnabled(boolean pIsGridEnabled)
	{
		// Outside design mode the value is only stored, without a repaint.
		gridEnabled = pIsGridEnabled;
		
		if (designMode)
		{
			contentPanel.repaint();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSnapDuringDrag()
	{
		return snapDuringDrag;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSnapDuringDrag(boolean pSnapDuringDrag)
	{
		snapDuringDrag = pSnapDuringDrag;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getGridGap()
	{
		return gridGap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setGridGap(int pGridGap)
	{
		gridGap = pGridGap;

		if (designMode)
		{
			contentPanel.repaint();
		}
	}
	
	/**
	 * Inserts the ghost panel into the target container with the given constraints and index,
	 * sized after pParent's Swing component, and for an AdvancedFormLayout also a label for the
	 * form label text; hideGhostComponent takes both out again.
	 */
	@Override
	public void showGhostComponent(IContainer pContainer, IComponent pParent, Object pConstraints, int pIndex)
	{
		Container container = null;

		// A UIContainer is resolved through its UI resource; this pane stands for its content
		// panel and a scroll pane for its view, where the children actually are.
		if (pContainer instanceof UIContainer)
		{
			container = (Container)((IContainer)((UIContainer)pContainer).getUIResource()).getResource();
		}
		else
		{
			container = (Container)pContainer.getResource();
		}
		
		if (container == this)
		{
			container = contentPanel;
		}
		else if (container instanceof JScrollPane)
		{
			container = (Container)((JScrollPane)container).getViewport().getView();
		}

		Component parentResource = (Component)pParent.getResource();
		
		// The ghost starts with zero bounds; the container's layout places it during the validate
		// at the end.
		ghostPanel.setBounds(0, 0, 0, 0);
		
		// Preferred size is capped at 400 x 300. Example: 600 x 200 becomes 400 x 200.
		Dimension size = parentResource.getPreferredSize();
		
		if (size.width > 400)
		{
			size.width = 400;
		}
		
		if (size.height > 300)
		{
			size.height = 300;
		}
		
		ghostPanel.setPreferredSize(size);
		
		// Minimum and maximum sizes are copied only when explicitly set on the component;
		// otherwise they are cleared so values from an earlier ghost don't carry over.
		if (parentResource.isMinimumSizeSet())
		{
			ghostPanel.setMinimumSize(parentResource.getMinimumSize());
		}
		else
		{
			ghostPanel.setMinimumSize(null);
		}
		
		if (parentResource.isMaximumSizeSet())
		{
			ghostPanel.setMaximumSize(parentResource.getMaximumSize());
		}
		else
		{
			ghostPanel.setMaximumSize(null);
		}
		
		try
		{
			Object compConstraints = pConstraints; 
			
			// Designer constraints wrap the Swing constraints, and the Swing container needs the
			// unwrapped form.
			if (compConstraints instanceof IResource)
			{
				compConstraints = ((IResource)compConstraints).getResource();
			}
			
			// An index past the end is pulled back to the last position, which places the ghost
			// before the last child. Example: three children with index 5 gives 2; an empty
			// container gives -1, which add treats as append.
			if (pIndex >= container.getComponentCount())
			{
				pIndex = container.getComponentCount() - 1;
			}
			
			container.add(ghostPanel, compConstraints, pIndex);
			
			if (pContainer.getLayout() instanceof AdvancedFormLayout)
			{
				AdvancedFormLayout layout = (AdvancedFormLayout)pContainer.getLayout();
				
				// The label is created once and kept as a client property of the ghost, so later
				// calls and hideGhostComponent reach the same instance.
				JLabel additionalLabel = (JLabel)ghostPanel.getClientProperty("additionalComponent");
				
				if (additionalLabel == null)
				{
					additionalLabel = new SwingLabel().getResource();
					
					ghostPanel.putClientProperty("additionalComponent", additionalLabel);
				}
				
				// The label text is the layout's label text for the component, or its default
				// text; the label is hidden when that text is empty.
				String text = layout.getLabelText(pParent);
				
				if (text == null)
				{
					text = layout.getDefaultText(pParent);
				}
				
				additionalLabel.setText(text);
				additionalLabel.setVisible(!StringUtil.isEmpty(additionalLabel.getText()));
				
				// Re-applies the current horizontal gap to the layout before the anchors are
				// changed.
				layout.setHorizontalGap(layout.getHorizontalGap());
				
				// The label end anchors of the left and top anchors auto-size only when the layout
				// shows a label on that anchor in the matching label position, and their positions
				// are reset to 0.
				UIAnchor leftAnchor = ((UIConstraints)pConstraints).getLeftAnchor();
	        	
				IAnchor labelEndAnchor = leftAnchor.getLabelEndAnchor();
				
				if (labelEndAnchor != null)
				{
					labelEndAnchor.setAutoSize(layout.isLabelVisibleOnAnchor(leftAnchor) && layout.getCurrentLabelPosition() == LabelPosition.Left);
					labelEndAnchor.setPosition(0);
				}
				
				UIAnchor topAnchor = ((UIConstraints)pConstraints).getTopAnchor();
				IAnchor labelEndAnchor2 = topAnchor.getLabelEndAnchor();
				if (labelEndAnchor2 != null)
				{
					labelEndAnchor2.setAutoSize(layout.isLabelVisibleOnAnchor(topAnchor) && layout.getCurrentLabelPosition() == LabelPosition.Top);
					labelEndAnchor2.setPosition(0);
				}
				
				// When the component has label constraints, the label gap is applied to whichever
				// anchor joins label and component, the label's free side auto-sizes while the
				// label is visible, and then the label is added with those constraints.
				IConstraints labelConstraints = layout.getLabelConstraints((UIConstraints)pConstraints);

				if (labelConstraints != null)
				{
					Constraint labelComponentConstr = (Constraint)labelConstraints.getResource();
					
					if (layout.getCurrentLabelPosition() == LabelPosition.Left)
					{
						// If the label's right anchor is tied to its own left anchor, the
						// component's left anchor gets the label gap; otherwise the label's right
						// anchor is pulled in by the gap.
						if (labelComponentConstr.getRightAnchor().getRelatedAnchor() == labelComponentConstr.getLeftAnchor())
						{
							((Constraint)compConstraints).getLeftAnchor().setPosition(layout.getHorizontalLabelGap());
							
							if (additionalLabel.isVisible())
							{
								labelComponentConstr.getRightAnchor().setAutoSize(true);
							}
						}
						else
						{
							labelComponentConstr.getRightAnchor().setPosition(-layout.getHorizontalLabelGap());
							
							if (additionalLabel.isVisible())
							{
								labelComponentConstr.getLeftAnchor().setAutoSize(true);
							}
						}
					}
					else if (layout.getCurrentLabelPosition() == LabelPosition.Top)
					{
						// The top position mirrors the left case with the vertical gap and the top
						// and bottom anchors.
						if (labelComponentConstr.getBottomAnchor().getRelatedAnchor() == labelComponentConstr.getTopAnchor())
						{
							((Constraint)compConstraints).getTopAnchor().setPosition(layout.getVerticalLabelGap());
							 
							if (additionalLabel.isVisible())
							{
								labelComponentConstr.getBottomAnchor().setAutoSize(true);
							}
						}
						else
						{
							labelComponentConstr.getBottomAnchor().setPosition(-layout.getVerticalLabelGap());
							
							if (additionalLabel.isVisible())
							{
								labelComponentConstr.getTopAnchor().setAutoSize(true);
							}
						}
					}
						
					container.add(additionalLabel, labelComponentConstr);
					
					additionalLabel.invalidate();
				}
			}
			
			// Both container and ghost are invalidated so the validate at the end lays them out.
			container.invalidate();
			ghostPanel.invalidate();
		}
		catch (Exception e)
		{
			// A failure while inserting is printed and the validate below still runs.
			e.printStackTrace();
		}
		
		validate();
	}
	
	/**
	 * Removes the ghost and its label from whichever containers hold them now; either may already
	 * be detached, and the label stays cached for the next showGhostComponent.
	 */
	@Override
	public void hideGhostComponent()
	{
		Container container = ghostPanel.getParent();
		
		if (container != null)
		{
			container.remove(ghostPanel);
		}
		
		JComponent additionalComponent = (JComponent)ghostPanel.getClientProperty("additionalComponent");
		
		if (additionalComponent != null)
		{
			container = additionalComponent.getParent();
			
			if (container != null)
			{
				container.remove(additionalComponent);
			}
		}
		
		validate();
	}
	
	/**
	 * The bounds are relative to the ghost's current parent, as its layout set them.
	 */
	@Override
	public IRectangle getGhostComponentBounds()
	{
		Rectangle bounds = ghostPanel.getBounds();
		
		return new UIRectangle(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/**
	 * Gets the UI deign panel.
	 * 
	 * @return the ui deign panel
	 */
	@Override
	public UIDesignPanel getUIDesignPanel()
	{
		return uiDesignPanel;
	}

	/**
	 * Sets the ui design panel.
	 * 
	 * @param pUIDesignPanel the ui deign panel
	 */
	@Override
	public void setUIDesignPanel(UIDesignPanel pUIDesignPanel)
	{
		// The button actions are cleared before new listeners are added, so setting a panel again
		// leaves no listeners of the previous one; each button then calls the named method on the
		// new panel.
		uiDesignPanel = pUIDesignPanel;

		deleteButton.eventAction().removeAllListeners();			
		mobileButton.eventAction().removeAllListeners();			
		sourceButton.eventAction().removeAllListeners();
		customizeButton.eventAction().removeAllListeners();
		
		deleteButton.eventAction().addListener(uiDesignPanel, "deleteComponent");
		mobileButton.eventAction().addListener(uiDesignPanel, "doConfigureMobile");
		sourceButton.eventAction().addListener(uiDesignPanel, "doCallEclipseEvent");
		customizeButton.eventAction().addListener(uiDesignPanel, "doConfigureFullEvent");
		
		// The designer's Swing component is removed from this pane's mouse listeners and added to
		// the glass pane's, where the mouse events arrive in design mode.
		removeMouseListener((SwingComponent)uiDesignPanel.getUIResource());
		
		// listen always
		glassPane.addMouseListener((SwingComponent)uiDesignPanel.getUIResource());
	}
	
	/**
	 * Convenience method which doesn't clear modifiers.
	 * 
	 * @param pComponent
	 *            the component which gets the event
	 * @param pMouseEventID
	 *            the mouse event id
	 * @param pMouseEvent
	 *            the mouse event to convey
	 * @return the converted MouseEvent
	 */
	private MouseEvent dispatchMouseEvent(Component pComponent, int pMouseEventID, MouseEvent pMouseEvent)
	{
		// Forwards with the button modifiers kept.
		return dispatchMouseEventEx(pComponent, pMouseEventID, pMouseEvent, false);
	}

	/**
	 * Helper to convey a mouse event to a targeted component.
	 * 
	 * @param pComponent
	 *            the component which gets the event
	 * @param pMouseEventID
	 *            the mouse event id
	 * @param pMouseEvent
	 *            the mouse event to convey
	 * @param pClearModifiers
	 *            whether the mouse button modifiers should be cleared
	 * @return the converted MouseEvent
	 */
	private MouseEvent dispatchMouseEventEx(Component pComponent, int pMouseEventID, MouseEvent pMouseEvent, boolean pClearModifiers)
	{
		// The designer component is looked up at the stored mouse position, not from pComponent;
		// if it is marked ignoreMouseEvents nothing is sent, and null tells callers the event was
		// not forwarded.
		IComponent iComp = uiDesignPanel.getComponentAt(mouseX, mouseY);
		
		if ((iComp instanceof UIComponent)
				&& Boolean.TRUE.equals(((UIComponent)iComp).getObject("ignoreMouseEvents")))
		{
			// ignore
			return null;
		}
		
		// covered by other component?
		if (isCoveredByOtherComponent(iComp) && pMouseEventID != MouseEvent.MOUSE_DRAGGED && pMouseEventID != MouseEvent.MOUSE_EXITED || pMouseEvent.getButton() == MouseEvent.BUTTON3)
		{
			// Because && binds tighter than ||, a right button event always ends here, and so does
			// any other event except drag and exit when another component covers the spot. The
			// original event is returned unsent, which callers treat like a forwarded one.
			return pMouseEvent;
		}
		
		// convert id
		if (pMouseEventID != pMouseEvent.getID())
		{
			// A new event with the wanted id is built when it differs, with click count 1 and
			// modifiers cleared on request; coordinates stay in glass pane space until converted
			// below.
			pMouseEvent = new MouseEvent(pMouseEvent.getComponent(), pMouseEventID, pMouseEvent.getWhen(), pClearModifiers ? 0 : pMouseEvent.getModifiers(), pMouseEvent.getX(), pMouseEvent.getY(), 1, pMouseEvent.isPopupTrigger());
		}
		
		// when we press on an interactive component, first apply pending property changes
		if (pMouseEventID == MouseEvent.MOUSE_PRESSED || pMouseEventID == MouseEvent.MOUSE_RELEASED || pMouseEventID == MouseEvent.MOUSE_CLICKED)
		{
			// finish pending configurations and update states
			getUIDesignPanel().getDesignPanelListener().finishConfiguration();
		}
		
		// The target is made unfocusable for the dispatch so a forwarded press cannot take focus
		// from the glass pane; the original flag is restored in finally.
		boolean focusable = pComponent.isFocusable();

		if (focusable)
		{
			pComponent.setFocusable(false);
		}
		
		boolean tableEditable = false;
		
		// Tables and trees are made read-only during the dispatch so a forwarded event cannot
		// start editing; their JVxTable or JVxTree is expected as the grandparent, and any other
		// parent makes the cast fail, which is caught and leaves editing as it was.
		if (pComponent instanceof JTable)
		{
			try
			{
				JVxTable table = (JVxTable)pComponent.getParent().getParent();
				
				if (table.isEditable())
				{
					table.setEditable(false);
					
					tableEditable = true;
				}
			}
			catch (Exception e)
			{
				// not a problem
			}
		}
		else if (pComponent instanceof JTree)
		{
			try
			{
				JVxTree tree = (JVxTree)pComponent.getParent().getParent();
				
				if (tree.isEditable())
				{
					tree.setEditable(false);
					
					tableEditable = true;
				}
			}
			catch (Exception e)
			{
				// not a problem
			}
		}
		
		try
		{
			// The event is converted from content panel coordinates, equal to the glass pane ones,
			// into the target's, then dispatched directly to it.
			pMouseEvent = SwingUtilities.convertMouseEvent(contentPanel, pMouseEvent, pComponent);
			pComponent.dispatchEvent(pMouseEvent);
		}
		finally
		{
			if (focusable)
			{
				pComponent.setFocusable(focusable);
			}
			
			if (tableEditable)
			{
				if (pComponent instanceof JTable)
				{
					((JVxTable)pComponent.getParent().getParent()).setEditable(true);
				}
				else if (pComponent instanceof JTree)
				{
					((JVxTree)pComponent.getParent().getParent()).setEditable(true);
				}
			}
		}
		
		// After a press the glass pane asks for focus again, so the designer's keys keep working.
		if (pMouseEventID == MouseEvent.MOUSE_PRESSED)
		{
			// set focus back to panel
			glassPane.requestFocusInWindow();
		}
		
		// The converted event is in the target's coordinates; mousePressed uses them for the
		// internal frame rollover test.
		return pMouseEvent;
	}
	
	/**
	 * Checks if any of the customizer buttons is currently hovered.
	 * 
	 * @return true when a customizer button is hovered
	 */
	private boolean isAnyButtonHovered()
	{
		for (CustomizerButton button : customizerButtons)
		{
			if (button.isHovered())
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks whether an existing component is covered by another component at the last mouse position.
	 * 
	 * @param pComponent the component
	 * @return true when neither the component nor one of its direct children is the component at the mouse position
	 */
	private boolean isCoveredByOtherComponent(IComponent pComponent)
	{
		// Only components the listener knows as existing can be covered; the exact component at
		// the stored mouse position must be the component or one of its direct children, otherwise
		// it counts as covered.
		if (uiDesignPanel.getDesignPanelListener().isExistingComponent(pComponent))
		{
			IComponent atExact = uiDesignPanel.getComponentAtExact(mouseX, mouseY);
			
			return !(pComponent == atExact || atExact.getParent() == pComponent);
		}

		return false;
	}
	
	/**
	 * Checks whether a component can be forwarded.
	 * 
	 * @param pComponent
	 *            the component which is the event target
	 * @param pIComp
	 *            the designer component located at the respective
	 *            position; null if none
	 * @return whether the event target or any of its parents can be forwarded
	 */
	private boolean isForwardableTarget(Component pComponent, IComponent pIComp)
	{
		// The checks run in order and the first matching kind decides; a null component or a
		// designer component marked ignoreMouseEvents is never forwarded.
		if (pComponent == null)
		{
			return false;
		}
		
		// ignore
		if ((pIComp instanceof UIComponent)
				&& Boolean.TRUE.equals(((UIComponent)pIComp).getObject("ignoreMouseEvents")))
		{
			return false;
		}
		
		if ((pComponent instanceof JTabbedPane) || "ScrollableTabPanel".equals(pComponent.getClass().getSimpleName())
				|| "ScrollableTabButton".equals(pComponent.getClass().getSimpleName()))
		{
			return true;
		}
		else if ((pComponent instanceof BasicSplitPaneDivider) || (pComponent.getParent() instanceof BasicSplitPaneDivider))
		{
			return true;
		}
		else if (pComponent.getName() != null && pComponent.getName().endsWith(".Control"))
		{
			// The ".Control" suffix also matches the ".Tab.Control" and "StackPanel.Control"
			// buttons that mouseDragged clicks.
			return true;
		}
		else if (pComponent instanceof JScrollBar || pComponent instanceof BasicArrowButton)
		{
			return true;
		}
		else if (pComponent instanceof JTableHeader)
		{
			// A table header is forwarded only when it belongs to the JVxTable of the currently
			// selected component, so headers of other tables stay with the designer.
			if (uiDesignPanel.getSelectedComponent() instanceof UIComponent 
					&& (((UIComponent)uiDesignPanel.getSelectedComponent()).getUIResource().getResource() instanceof JVxTable)
					&& ((JVxTable)((UIComponent)uiDesignPanel.getSelectedComponent()).getUIResource().getResource()).getJTable().getTableHeader() == pComponent)
			{
				return true;
			}
		}
		// HACK check for maximize, iconify et. all of internal frame titlepane
		else if (pComponent instanceof JButton && pComponent.getParent() != null && (pComponent.getParent() instanceof BasicInternalFrameTitlePane || pComponent.getParent().getClass().getName().indexOf("InternalFrameTitlePane") != -1)) 
		{
			// Title pane buttons of an internal frame pass only with exactly one action listener
			// that is not an iconify action, so iconify buttons are held back.
			if (((JButton)pComponent).getActionListeners().length == 1 && 
				!(((JButton)pComponent).getActionListeners()[0] instanceof BasicInternalFrameTitlePane.IconifyAction) &&
				(((JButton)pComponent).getActionListeners()[0].getClass().getName().indexOf("IconifyAction") == -1))
			{
				return true;
			}
		}
		else
		{
			// AquaInternalFrameUI contains a buggy resize box, so destroy it
			if (fixInternalFrame(pComponent))
			{
				// fixInternalFrame changes the frame while this check runs, and a frame it changed
				// counts as forwardable.
				return true;
			}
			
			if (pComponent instanceof JTable || pComponent instanceof JTree)
			{
				// right click in tables or trees opens popup
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Applies the same internal frame adjustment that isForwardableTarget performs, for a designer
	 * component passed in directly.
	 */
	@Override
	public void configureInternalFrame(IComponent pInternalFrame)
	{
		fixInternalFrame((Component)pInternalFrame.getResource());
	}
	
	/**
	 * Fixes the given internal frame.
	 * 
	 * @param pInternalFrame the internal frame to fix
	 * @return true when frame was fixed
	 */
	private boolean fixInternalFrame(Component pInternalFrame)
	{
		// Only a showing JInternalFrame whose UI class name ends with "AquaInternalFrameUI" is
		// changed: iconifying is turned off and layered pane children whose class names end in
		// "ResizeBox" are removed.
		if (pInternalFrame instanceof JInternalFrame && pInternalFrame.isShowing())
		{
			JInternalFrame frame = (JInternalFrame)pInternalFrame;
			
			if (frame.getUI().getClass().getName().endsWith("AquaInternalFrameUI"))
			{
				// remove buggy resizer
				frame.setIconifiable(false);
				
				// Counting down keeps the indices of children not yet checked valid after a
				// removal.
				for (int i = frame.getLayeredPane().getComponentCount() - 1; i >= 0; i--)
				{
					if (frame.getLayeredPane().getComponent(i).getClass().getName().endsWith("ResizeBox"))
					{
						frame.getLayeredPane().remove(i);
					}
				}
	
				return true;
			}
		}
	
		return false;
	}
	
	/**
	 * Gives other code access to the glass pane, which receives the mouse input in design mode.
	 */
	public JPanel getGlassPane()
	{
		return glassPane;
	}
}
