package com.obnodor.visionx.components.overlay;

import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.components.AbstractOverlay;
import com.obnodor.visionx.components.overlay.paint.RoundPatch.ColorSchema;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;

import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jvx.rad.application.IApplication;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.container.UICustomContainer;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.ILayout;
import jvx.rad.util.CallableHandler;

/**
 * Small "?" tab drawn near the right edge of the desktop pane. Hovering its hit area starts a
 * slide-in animation and leaving starts a slide-out. Everything is built only in a desktop
 * environment; otherwise the panels stay null.
 */
public class OverlayControls extends AbstractOverlay
{

	/** The event handler for a clicked patch. */
	CallableHandler patchClickedHandler;

	/**
	 * Created lazily by eventHide(); dispatch is skipped while null.
	 */
	private CallableHandler hideHandler;
	
	/**
	 * Created lazily by eventShow(); dispatch is skipped while null.
	 */
	private CallableHandler showHandler;
	
	/** The App */
	private IApplication application;
	
	/** The top level panel */
	JPanel overlayPanel;
	
	/** The panel that contains the marker to run the overlay */
	JPanel markerPanel;

	/** Click listener. */
	private MouseListener clickListener;

	/** Mouse motion listener. */
	private MouseMotionListener moveListener;
	
	/** Container for the icon */
	private UICustomContainer iconContainer;
	
	/** The main desktop pane. */
	private JDesktopPane desktopPane;
	
	/** The marker tab hit area */
	Area hitArea;

	/** The margin around the icon. */
	int margin = 18;
	
	/** The icon size. */
	int iconSize = 33;

	/** The Y-Offset. */
	int yOffset = 0;
	
	/** The total height. */
	private int height = 57;

	/** Indicates if the overlay is currently visible */
	private boolean visible = false;
	
	/** Indicates if the overlay is enabled. */
	boolean enabled = true;
	
	/** Indicates if patch has been hovered. */
	boolean hovered = false;

	/** Indicates if patch has been unhovered. */
	boolean unhovered = false;

	/** Indicates if a patch-clicked event is pending. */
	boolean patchClickedPending = false;

	/** Indicates that desktop environment has been detected. */
	private boolean desktopEnvironment;	
		
	public OverlayControls(final IApplication application)
	{
		this.application = application;
		// Only a desktop environment gets panels, listeners and the icon. Elsewhere setVisible
		// only toggles the flag and fires handlers.
		this.desktopEnvironment = ((UILauncher)this.application.getLauncher()).isDesktopEnvironment();		
		if (desktopEnvironment)
		{
			this.desktopPane = getDesktopPane(application);

			markerPanel = new OverlayShadowPanel(this);
			markerPanel.setOpaque(false);

			moveListener = new ControlsMouseMotionListener(this); 
			clickListener = new ControlsMouseListener(this);
			
			markerPanel.addMouseMotionListener(moveListener);
			markerPanel.addMouseListener(clickListener);			
			
			overlayPanel = new OverlayControlsPanel(this, null);
			overlayPanel.putClientProperty("_ignore_", Boolean.TRUE);				
			overlayPanel.putClientProperty("_modal_glass_visionx_", Boolean.TRUE);
			overlayPanel.setOpaque(false);			
			overlayPanel.add(markerPanel);
			
			UIFormLayout layout = new UIFormLayout();
			layout.setHorizontalAlignment(SwingConstants.CENTER);
			layout.setVerticalAlignment(SwingConstants.TOP);
			layout.setMargins(2, 8, 2, 2);
	
			TextMarker marker = new TextMarker("?");
			marker.setColorSchema(ColorSchema.Blue);
			
			UIIcon icon = new UIIcon(marker.createImage());
			
			this.iconContainer = new UICustomContainer(markerPanel);
			this.iconContainer.setLayout((ILayout)layout);
			this.iconContainer.add(icon, layout.getConstraints(0, 0));
			this.iconContainer.addNotify();
		}
					
	}
	
	@Override
	protected void resize(Rectangle rc)
	{
		// The overlay fills the desktop pane in its own coordinates, so the origin is always reset
		// to (0, 0).
		rc.x = 0;
		rc.y = 0;
		
		overlayPanel.setBounds(rc);
		overlayPanel.invalidate();
		overlayPanel.validate();
		overlayPanel.repaint();
		
		updateBounds(rc);
	}

	/**
	 * The bounds need to be calculated dynamically.
	 * 
	 * @param rc the bounding rectangle
	 */
	private void updateBounds(Rectangle rc)
	{
		// The tab moves down 30 px while no current application is set, otherwise it sits at the
		// top.
		yOffset = ((VisionX)application).getCurrentApplication() == null ? 30 : 0;
		// The tab starts margin px inside the right edge and is margin + iconSize + margin wide,
		// for example 18 + 33 + 18 = 69 px.
		markerPanel.setBounds(new Rectangle(rc.width - margin, yOffset, margin + iconSize + margin, height));
	}
	
	/**
	 * Edge-triggered: the animation starts once on entering hitArea and once on leaving it. The
	 * hovered and unhovered flags stop repeats on every mouse move.
	 */
	void handleHover(Point point)
	{
		if (enabled)
		{
			if (hitArea != null)
			{
				if (point != null && hitArea.contains(point))
				{
					markerPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					
					if (!hovered)
					{
						unhovered = false;
						hovered = true;
						
						firePatchClicked();
					}
				}
				else if (hovered)
				{
					markerPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					
					if (!unhovered)
					{
						hovered = false;
						unhovered = true;
						patchClickedPending = false;
						
						fireHide();
					}
				}
			}
		}
		else
		{
			// While disabled, all hover state is cleared, so the next enable starts from not
			// hovered.
			hovered = false;
			unhovered = false;
			patchClickedPending = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVisible(final boolean visible)
	{
		if (visible != this.visible)
		{
			this.visible = visible;

			JLayeredPane layeredPane = this.desktopPane;

			if (visible)
			{
				if (desktopEnvironment)
				{
					hovered = false;
					unhovered = false;
					patchClickedPending = false;
					
					Rectangle rc = layeredPane.getBounds();
					rc.x = 0;
					rc.y = 0;
					overlayPanel.setBounds(rc);
					// Hidden while the bounds are updated, then shown again, so it is not drawn at
					// a stale position.
					markerPanel.setVisible(false);
					layeredPane.add(overlayPanel, JLayeredPane.MODAL_LAYER);			
					layeredPane.addComponentListener(this);
					iconContainer.setTranslation(application.getLauncher().getTranslation());
					updateBounds(rc);
					markerPanel.setVisible(true);
					markerPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					markerPanel.invalidate();
					markerPanel.validate();
					markerPanel.repaint();
				}
				if (showHandler != null)
				{
					showHandler.dispatchEvent(this);
				}
			}
			else
			{
				if (desktopEnvironment)
				{
					patchClickedPending = false;
					
					layeredPane.removeComponentListener(this);
					layeredPane.remove(overlayPanel);
					layeredPane.repaint();
				}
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
	 * Enables or disables the overlay.
	 * 
	 * @param enabled <tt>true</tt> to enable the overlay, <tt>false</tt> to disable it.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		
		if (markerPanel != null)
		{
			// Listeners are always removed first so enabling twice never registers them twice.
			markerPanel.removeMouseListener(clickListener);
			markerPanel.removeMouseMotionListener(moveListener);

			if (enabled)
			{
				markerPanel.addMouseListener(clickListener);
				markerPanel.addMouseMotionListener(moveListener);
			}
		}
	}
	
	/**
	 * Gets whether the overlay is enabled or not.
	 * 
	 * @return <code>true</code> if enabled, <code>false</code> otherwise.
	 */
	public boolean isEnabled()
	{
		return this.enabled;
	}

	/**
	 * Fire patch-clicked event.
	 */
	private void firePatchClicked()
	{
		// The animation runs on its own thread, one per hover.
		new Thread(new SlideInAnimation(this)).start();
	}

	/**
	 * Hide the overlay.
	 */
	private void fireHide()
	{
		new Thread(new SlideOutAnimation(this)).start();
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
			hideHandler = new CallableHandler(new Class[] {OverlayControls.class});
		}
		
		return hideHandler;
	}
	
	/**
	 * Adds an show handler to the overlay component.
	 * 
	 * @return the CallableHandler representing the actions.
	 */
	public CallableHandler eventShow()
	{
		if (showHandler == null)
		{
			showHandler = new CallableHandler(new Class[] {OverlayControls.class});
		}
		
		return showHandler;
	}
	
	/**
	 * Adds a patch-click handler to the overlay component.
	 * 
	 * @return the CallableHandler representing the actions.
	 */
	public CallableHandler eventPatchClicked()
	{
		if (patchClickedHandler == null)
		{
			// Listeners take no arguments.
			patchClickedHandler = new CallableHandler(new Class[] { });
		}
		
		return patchClickedHandler;
	}	
	
}
