package com.obnodor.visionx.components.overlay;

import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout;
import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout.Anchor;
import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout.Constraint;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.util.type.ImageUtil.ImageFormat;
import com.obnodor.visionx.components.AbstractOverlay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import jvx.rad.application.IApplication;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.mouse.IMouseEnteredListener;
import jvx.rad.ui.event.type.mouse.IMouseExitedListener;
import jvx.rad.util.CallableHandler;

/**
 * Overlay that dims the root pane and shows a sidebar of paged content components plus
 * per-component markers; it listens for mouse enter/exit on its own buttons to switch the cursor.
 */
public class OverlayContent extends AbstractOverlay implements IMouseEnteredListener, IMouseExitedListener
{
	
	/**
	 * The positions the content sidebar can be placed.
	 */
	public enum Position
	{
		
		/** Left position */
		Left,
		
		/** Center position */
		Center,
		
		/** Right position */
		Right;
		
	}
	
	/** Mask/Shadow color */
	final static Color maskColor = Color.BLACK;

	/**
	 * Created lazily by eventHide(); null until a listener is wanted, so dispatch is skipped.
	 */
	private CallableHandler hideHandler;
	
	/**
	 * Created lazily by eventShow(); null until a listener is wanted, so dispatch is skipped.
	 */
	private CallableHandler showHandler;
	
	/** The App */
	IApplication application;
	
	/** The layout of the top level panel */
	private JVxFormLayout formLayout;
	
	/** The top level panel */
	JPanel overlayPanel; 

	/** The shell */
	RootPaneContainer rootPane;
	
	/** The component currently over with the mouse pointer */
	Component targetComponent;
	
	/** The component last pushed by the mouse button */
	Component sourceComponent;
	
	/** The component currently moving with the mouse */
	Component movingComponent;
	
	/** The component currently dragging by the mouse */
	Component dragComponent;
	
	/** The inner content panel */
	UIPanel innerPanel;
	
	/** Contains a close button */
	private UIPanel closePanel;
	
	/** Contains the navigation buttons */
	private UIPanel navigationPanel;
	
	/** Glass panel showing the mask around targetComponent */
	UIPanel glassPanel;
	
	/** The go to previous content button */
	private UIButton previousButton;
	
	/** The go to next content button */
	private UIButton nextButton;

	/** The content components */
	private List<UIComponent> contents;

	/** The current mask area */
	Area maskArea; 

	/** The markers managed by the overlay */
	HashMap<IComponent, IMarker> markers;

	/** The marker's click areas **/
	HashMap<IMarker, Area> markerAreas = new HashMap<>();
	
	/** The sidebar position */
	OverlayContent.Position position = OverlayContent.Position.Right;
	
	/** The current content component */
	int contentIndex;
	
	/** The area padding aroung the extends of a marker's text */
	int areaPadding = 3;
	
	/** The current animation opacity */
	float opacity = 0;
	
	/** Indicates if the overlay is closing */
	boolean closing;
	
	/** Indicates if the overlay is currently visible */
	private boolean visible = false;
	
	/** Indicates if the markers should draw their mask */
	boolean markerMaskVisible;

	/**
	 * Builds the overlay panel with the glass panel filling it and the inner sidebar placed by
	 * setPosition; nothing is added to the layered pane until setVisible(true).
	 */
	public OverlayContent(IApplication app)
	{
		this.application = app;
		this.rootPane = super.getRootPane(app);
		this.overlayPanel = new OverlayPanel(this);
		this.overlayPanel.addKeyListener(new EscapeKeyListener(this));
		// Client properties that mark this panel as an overlay glass for other code inspecting the
		// component tree.
		this.overlayPanel.putClientProperty("_ignore_", Boolean.TRUE);
		this.overlayPanel.putClientProperty("_modal_glass_visionx_", Boolean.TRUE);
		this.overlayPanel.setOpaque(false);

		UIBorderLayout borderLayout = new UIBorderLayout();
		borderLayout.setVerticalGap(10);
		borderLayout.setMargins(10, 10, 10, 10);
		
		innerPanel = new UIPanel(borderLayout);
		innerPanel.setBackground(null);
		// A minimum width of 200 keeps the sidebar usable when a content component reports a
		// smaller preferred width.
		innerPanel.setMinimumSize(200, 0);
		((Component)innerPanel.getResource()).addMouseListener(new OverlayMouseAdapter(this));
		((Component)innerPanel.getResource()).addMouseMotionListener(new OverlayMouseMotionAdapter(this));
		((Component)innerPanel.getResource()).addKeyListener(new OverlayKeyAdapter(this));
		
		UIFormLayout navigationLayout = new UIFormLayout();
		navigationLayout.setMargins(0,0,0,0);
		
		UIFormLayout closeLayout = new UIFormLayout();
		closeLayout.setMargins(0,0,0,0);
		
		UIButton previousButton = createButton("Previous", "/com/obnodor/visionx/components/images/overlay/previous.png", "doPrevious");
		UIButton nextButton = createButton("Next", "/com/obnodor/visionx/components/images/overlay/next.png", "doNext");
		
		this.previousButton = previousButton;
		this.nextButton = nextButton;
		
		closePanel = new UIPanel(closeLayout);
		closePanel.setBackground(null);
		closePanel.add(createButton("Close", "/com/obnodor/visionx/components/images/overlay/close.png", "doClose"), closeLayout.getConstraints(-1, 0));

		navigationPanel = new UIPanel(navigationLayout);
		navigationPanel.setBackground(null);
		navigationPanel.add(previousButton, navigationLayout.getConstraints(0, 0));
		navigationPanel.add(nextButton, navigationLayout.getConstraints(-1, 0));

		innerPanel.add(closePanel, BorderLayout.NORTH);
		innerPanel.add(navigationPanel, BorderLayout.SOUTH);
		
		glassPanel = new UIPanel(null);
		glassPanel.setBackground(null);
		((Component)glassPanel.getResource()).addMouseMotionListener(new OverlayMouseMotionHandler(this));
		((Component)glassPanel.getResource()).addMouseListener(new OverlayMouseHandler(this));
		
		formLayout = new JVxFormLayout();
		formLayout.setMargins(new Insets(0,0,0,0));
		overlayPanel.setLayout(formLayout);
		// Constraint (0, 0, -1, -1) anchors the glass panel to all four edges, so it always covers
		// the whole overlay.
		overlayPanel.add((JPanel)glassPanel.getResource(), formLayout.createConstraint(0, 0, -1, -1));
		
		// addNotify attaches the generic UI wrappers to their Swing resources, which were added
		// directly with add and not through a parent UIPanel.
		glassPanel.addNotify();
		innerPanel.addNotify();
		
		// Must run after formLayout exists, because setPosition builds the sidebar constraint from
		// it.
		setPosition(position);
	}
	
	@Override
	protected void resize(Rectangle rc)
	{
		this.overlayPanel.setBounds(rc);
		this.overlayPanel.invalidate();
		this.overlayPanel.validate();
		this.overlayPanel.repaint();
	}
	
	/*==============================================
	 * CURSOR HANDLING
	 *==============================================*/	
	
	@Override
	public void mouseEntered(final UIMouseEvent e)
	{
		if (e.getSource().isEnabled())
		{
			overlayPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		
	}	

	@Override
	public void mouseExited(final UIMouseEvent e)
	{
		this.resetCursor();
	}	
		
	/*==============================================
	 * PRIVATE METHODS
	 *==============================================*/

	private UIButton createButton(final String toolTipText, final String iconResource, final String methodName)
	{
		UIButton button = new UIButton();
		button.eventAction().addListener(this, methodName);
		button.setImage(UIImage.getImage(iconResource));
		// Over and pressed icons come from a sibling file: "close.png" becomes "close_over.png".
		// Every '.' is replaced, so a path with another dot earlier would be changed there too.
		button.setMouseOverImage(UIImage.getImage(iconResource.replace(".", "_over.")));
		button.setPressedImage(UIImage.getImage(iconResource.replace(".", "_over.")));
		button.setToolTipText(toolTipText);
		button.setMinimumSize(32, 32);
		button.setMargins(2,4,2,4);
		button.setBackground(null);
		button.setBorderPainted(false);
		// Not focusable, so the overlay panel keeps focus and the Escape key listener keeps
		// working.
		button.setFocusable(false);
		button.eventMouseEntered().addListener(this);
		button.eventMouseExited().addListener(this);
		
		return button;
	}
	
	/*==============================================
	 * OVERRIDDEN METHODS
	 *==============================================*/

	/**
	 * {@inheritDoc}
	 */
	public void setVisible(final boolean visible)
	{
		// Repeated calls with the same value do nothing, so show and hide handlers fire once per
		// real change.
		if (visible != this.visible)
		{
			this.visible = visible;

			JLayeredPane layeredPane = rootPane.getLayeredPane();
			
			// The content area is reset on both show and hide, so each show starts at the first
			// content page.
			clearContentArea();
			contentIndex = 0;
			if (contents != null)
			{
				innerPanel.add(contents.get(contentIndex), BorderLayout.CENTER);
			}
			
			if (visible)
			{
				markerAreas.clear();
				closing = false;
				opacity = 0;
				Rectangle rc = rootPane.getContentPane().getBounds();
				overlayPanel.setBounds(rc);
				// Added at index 0 of MODAL_LAYER so it lies above the other components on that
				// layer.
				layeredPane.add(overlayPanel, JLayeredPane.MODAL_LAYER, 0);
				// Listens to content pane resizes so resize() keeps the overlay matching the
				// content pane bounds; removed again on hide.
				rootPane.getContentPane().addComponentListener(this);
				innerPanel.setTranslation(application.getLauncher().getTranslation());
				updateNavigation();
				resetCursor();
				movingComponent = null;
				targetComponent = null;
				sourceComponent = null;
				dragComponent = null;
				overlayPanel.requestFocus();
				if (showHandler != null)
				{
					// Fires after the overlay is in the layered pane and state is reset, so
					// handlers see a ready overlay.
					showHandler.dispatchEvent(this);
				}
			}
			else
			{
				rootPane.getContentPane().removeComponentListener(this);
				layeredPane.remove(overlayPanel);
				layeredPane.repaint();
				if (hideHandler != null)
				{
					hideHandler.dispatchEvent(this);
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isVisible()
	{
		return this.visible;
	}
	
	/**
	 * @param position the position of the sidebar
	 */
	public void setPosition(Position position)
	{
		this.position = position;
		if (this.position == Position.Right)
		{
			// Right: column -1 anchors the sidebar to the right edge.
			overlayPanel.add((JPanel)innerPanel.getResource(), formLayout.createConstraint(-1, 0, -1, -1), 0);
		}
		else if (this.position == Position.Left)
		{
			// Left: position.ordinal() is 0 here, giving a constraint from the left edge to column
			// 0.
			overlayPanel.add((JPanel)innerPanel.getResource(), formLayout.createConstraint(position.ordinal(), 0, 0, -1), 0);
		}
		else
		{
			// Center: copying the edge anchors into new Anchor objects lets the layout center the
			// sidebar between them rather than stretching it.
			Constraint constraint = formLayout.createConstraint(0, 0, -1, -1);
			constraint.setLeftAnchor(new Anchor(constraint.getLeftAnchor()));
			constraint.setRightAnchor(new Anchor(constraint.getRightAnchor()));
			overlayPanel.add((JPanel)innerPanel.getResource(), constraint, 0);
		}
	}
	
	/*==============================================
	 * PUBLIC METHODS
	 *==============================================*/
	
	private void clearContentArea()
	{
		// Iterates backwards because removal shifts later indices. The close and navigation panels
		// are kept; only the center content goes.
		for (int i = innerPanel.getComponentCount()-1;i>=0;i--)
		{
			UIComponent component = innerPanel.getComponent(i);
			if (component != closePanel && component != navigationPanel)
			{
				innerPanel.remove(component);
			}
		}
	}
	
	/**
	 * Clears the current markers.
	 */
	private void clearMarkers()
	{
		if (this.markers != null)
		{
			this.markers = null;
		}
	}

	/**
	 * Clears the contents and markers.
	 */
	public void clear()
	{
		if (this.contents != null)
		{
			this.contents = null;
			clearContentArea();
		}
		clearMarkers();
	}
	
	/**
	 * Adds a content component.
	 */
	public void addContent(UIComponent component)
	{
		if (contents == null)
		{
			contents = new ArrayUtil<>();
		}
		contents.add(component);
	}

	/**
	 * Removes a content component.
	 */
	public void removeContent(UIComponent component)
	{
		if (contents != null)
		{
			contents.remove(component);
			if (contents.size() == 0)
			{
				contents = null;
			}
		}
	}
	
	/**
	 * Applies a marker to the component.
	 * 
	 * @param component the component
	 * @param marker the marker
	 */
	public void setMarker(final IComponent component, final IMarker marker)
	{
		if (component != null)
		{
			if (this.markers == null)
			{
				this.markers = new HashMap<>();
			}
			if (marker != null)
			{
				if (component instanceof IButton)
				{
					((JComponent)component.getResource()).putClientProperty("jvx.isSuperShowing", "true");
				}
				this.markers.put(component, marker);
			}
			else
			{
				this.markers.remove(component);
				// Here marker is always null, so this removes the entry for a null key, not the
				// area of the component's old marker.
				this.markerAreas.remove(marker);
				if (this.markers.isEmpty())
				{
					// markers goes back to null when empty, so readers must check for null, as
					// getMarker does.
					this.markers = null;
				}
			}
		}
	}
	
	/**
	 * Gets the marker for a component.
	 * 
	 * @param component the component
	 * @return the marker
	 */
	public IMarker getMarker(final IComponent component)
	{
		if (this.markers == null)
		{
			return null;
		}
		return this.markers.get(component);
	}

	private void updateNavigation()
	{
		// Navigation is shown only for more than one page. Previous is enabled only after the
		// first page, next only before the last.
		navigationPanel.setVisible(contents != null && contents.size() > 1);
		previousButton.setEnabled(contentIndex > 0);
		nextButton.setEnabled((contents != null) && (contentIndex < (contents.size()-1)));
	}
	
	/**
	 * Create a image based on the current content.
	 * 
	 * @param width the width
	 * @param height the height
	 * @return the image
	 */
	public Image createImage(final int width, final int height)
	{
		// Captures the whole root pane at its current size, then scales to width x height; the
		// last argument of getScaledImage is passed as true.
		BufferedImage image = new BufferedImage(rootPane.getRootPane().getWidth(), rootPane.getRootPane().getHeight(), BufferedImage.TYPE_INT_ARGB);
		rootPane.getRootPane().validate();
		rootPane.getRootPane().paint(image.getGraphics());
		return ImageUtil.getScaledImage(image, width, height, true);
	}

	/**
	 * Saves the current content to an output stream.
	 * 
	 * @param out the output stream
	 * @param width the target width
	 * @param height the target height
	 * @throws IOException if something is wrong
	 * @see ImageUtil#save(Image, com.obnodor.util.type.ImageUtil.ImageFormat, OutputStream).
	 */
	public void saveImage(final OutputStream out, final int width, final int height) throws IOException
	{
		ImageUtil.save(createImage(width, height), ImageFormat.PNG, out);
	}
	
	/*==============================================
	 * INTERNAL EVENT HANDLER
	 *==============================================*/
	
	/**
	 * Internal event handler for the close button.
	 */
	public void doClose()
	{
		// The closing flag stops repeated clicks from starting several fade-out threads;
		// setVisible(true) resets it.
		if (!closing)
		{
			closing = true;
			resetCursor();
			new Thread(new FadeOutTask(this)).start();
		}
	}
	
	/**
	 * Internal event handler.
	 */
	public void doPrevious()
	{
		if (contents != null)
		{
			innerPanel.remove(contents.get(contentIndex));
			// Clamped at 0, so calling this on the first page only re-adds the same content.
			contentIndex--;
			if (contentIndex < 0)
			{
				contentIndex = 0;
			}
			innerPanel.add(contents.get(contentIndex), BorderLayout.CENTER);
			updateNavigation();
			// When the button becomes disabled under the pointer, no exit event follows, so the
			// hand cursor is reset here.
			if (!previousButton.isEnabled())
			{
				resetCursor();
			}
			overlayPanel.repaint();
		}
	}
	
	/**
	 * Internal event handler.
	 */
	public void doNext()
	{
		if (contents != null)
		{
			innerPanel.remove(contents.get(contentIndex));
			// Clamped at the last index, so calling this on the last page only re-adds the same
			// content.
			contentIndex++;
			if (contentIndex == contents.size())
			{
				contentIndex = contents.size()-1;
			}
			innerPanel.add(contents.get(contentIndex), BorderLayout.CENTER);
			updateNavigation();
			if (!nextButton.isEnabled())
			{
				resetCursor();
			}
			overlayPanel.repaint();
		}
	}

	/*==============================================
	 * PACKAGE METHODS
	 *==============================================*/

	/**
	 * Resets the cursor.
	 */
	final void resetCursor()
	{
		overlayPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Sets whether the markers should draw their mask or not. 
	 * 
	 * @param visible <code>true</code> to show the mask, <code>false</code> otherwise
	 */
	public void setMarkerMaskVisible(final boolean visible)
	{
		markerMaskVisible = visible;
	}

	/**
	 * Gets whether the markers should draw their mask or not.
	 * 
	 * @return <code>true</code> if the mask should be visible, <code>false</code> otherwise
	 */
	public boolean isMarkerMaskVisible()
	{
		return markerMaskVisible;
	}

	/**
	 * Dispatches a mouse event.
	 * 
	 * @param target the target
	 * @param id the id
	 * @param event the original mouse event
	 */
	void dispatchMouseEvent(Component target, int id, MouseEvent event)
	{
		// Copies the event with the given id, then converts its coordinates from the glass panel,
		// which lies on the content pane, to target (from the content pane, which stays in the
		// window when the overlay closed), so the target gets the event as if sent to it directly.
		MouseEvent motionEvent = new MouseEvent((Component)event.getSource(), id, event.getWhen(), event.getModifiers(), event.getX(), event.getY(), event.getXOnScreen(), event.getYOnScreen(), event.getClickCount(), event.isPopupTrigger(), event.getButton());
		target.dispatchEvent(SwingUtilities.convertMouseEvent(rootPane.getContentPane(), motionEvent, target));
	}
	
	/**
	 * Adds an hide handler to the overlay component.
	 * 
	 * @return the CallableHandler representing the actions.
	 */
	public CallableHandler eventHide()
	{
		if (hideHandler == null)
		{
			// Listeners receive this OverlayContent as the only argument.
			hideHandler = new CallableHandler(new Class[] {OverlayContent.class});
		}
		
		return hideHandler;
	}
	
	/**
	 * Adds a show handler to the overlay component.
	 * 
	 * @return the CallableHandler representing the actions.
	 */
	public CallableHandler eventShow()
	{
		if (showHandler == null)
		{
			showHandler = new CallableHandler(new Class[] {OverlayContent.class});
		}
		
		return showHandler;
	}	
	
	public int getAreaPadding()
	{
		return areaPadding;
	}
	
}
