package com.obnodor.visionx.components;

import com.obnodor.rad.ui.swing.ext.layout.JVxFormLayout;
import com.obnodor.util.type.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import jvx.rad.application.IApplication;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.util.TranslationMap;

/**
 * This class represents a modal, light-weighted UI component which displays content with an overlay.
 * The light box is shown in the center of the main window and covers it.
 * The LightBox may contain only one component, but it can be made up of several sub-components.
 * The light box is closed with its close button or with ESC.
 */
public class LightBox implements ComponentListener, KeyListener, MouseListener, MouseMotionListener
{

	/** the overlay color. */
	static final Color overlayColor = Color.BLACK;

	/** the application. */
	private IApplication application;

	/** the overlay panel. */
	private JPanel overlayPanel;

	/** the main window. */
	private RootPaneContainer rootPane;

	/** the close button. */
	private UIButton closeButton;

	/** the layout for the main panel. */
	private UIBorderLayout borderLayout;

	/** the layout for the header panel. */
	private UIFormLayout formLayout;

	/** the main panel. */
	private UIPanel mainPanel;

	/** the header panel. */
	private UIPanel headerPanel;

	/** the LightBox title */
	private UILabel titleLabel;

	/** the composite for drawing. */
	Composite composite;

	/** the content. */
	private IComponent content;
	
	/**
	 * Tracks whether the overlay is attached to the layered pane; setVisible returns early when
	 * the state does not change, so the component listener is never added or removed twice.
	 */
	boolean visible = false;

	/**
	 * Creates a new instance of <code>LightBox</code>. It will form automatically.
	 * All necessary components and decor is created on this level.
	 */
	public LightBox()
	{
		// first the central modal overlay
		overlayPanel = new LightBoxPanel(this);
		// The overlay is transparent to Swing so that LightBoxPanel can paint the tinted overlay
		// itself and the window beneath stays visible.
		overlayPanel.setOpaque(false);
		
		// The mouse listeners are empty, but registering them makes the overlay consume mouse
		// events so that components below the modal layer cannot be clicked.
		overlayPanel.addMouseListener(this);
		overlayPanel.addMouseMotionListener(this);
		// Key events reach this listener only while the overlay has focus, which is why setVisible
		// requests focus after adding it.
		overlayPanel.addKeyListener(this);		
		
		// now the cancel button which is necessary for all light boxes
		closeButton = createButton("/com/obnodor/visionx/components/images/lightbox/close.png",
				"/com/obnodor/visionx/components/images/lightbox/close_over.png", "doCancel");
		closeButton.setToolTipText("Back");
		
		// the main panel contains the header panel, the content and the footer panel
		borderLayout = new UIBorderLayout();
		mainPanel = new UIPanel(borderLayout);
		mainPanel.setBackground(UIColor.white);

		// now the header panel that contains an info image and the title
		// by default we place here a title label that contains the title
		formLayout = new UIFormLayout();
		formLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		headerPanel = new UIPanel(formLayout);
		headerPanel.setBackground(null);
		
		UIIcon l = new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/lightbox/info.png"));
		l.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		
		titleLabel = new UILabel();
		titleLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD, 14));
		titleLabel.setForeground(UIColor.darkGray);
		
		UIIcon sepA = new UIIcon(UIImage.getImage("/com/obnodor/visionx/designer/images/dot.png"));
		sepA.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		
		headerPanel.add(l, formLayout.getConstraints(0, 0));
		headerPanel.add(titleLabel, formLayout.getVCenterConstraints(1, 0, -1, 0));
		// The separator is anchored 2 pixels above the header's bottom edge and spans the full
		// width, so it draws a line under the title.
		headerPanel.add(sepA, formLayout.getConstraints(null, formLayout.getLeftAnchor(), 
				formLayout.createAnchor(formLayout.getBottomAnchor(), -2), formLayout.getRightAnchor()));

		// now create a footer panel that will be used as a bottom bar
		UIFormLayout footerLayout = new UIFormLayout();
		footerLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
		UIPanel footerPanel = new UIPanel(footerLayout);
		footerPanel.setBackground(null);
		
		UIIcon sepB = new UIIcon(UIImage.getImage("/com/obnodor/visionx/designer/images/dot.png"));
		sepB.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);

		// The footer separator sits 2 pixels below the footer's top edge, mirroring the header
		// line above the close button.
		footerPanel.add(sepB, footerLayout.getConstraints(footerLayout.createAnchor(footerLayout.getTopAnchor(), 2), footerLayout.getLeftAnchor(), null, footerLayout.getRightAnchor()));
		footerPanel.add(closeButton, footerLayout.getConstraints(-1, 0));
		
		// default handling of the box
		mainPanel.add(headerPanel, "North");
		mainPanel.add(footerPanel, "South");
		
		JVxFormLayout layout = new JVxFormLayout();
		layout.setMargins(new Insets(10,10,10,10));
		layout.setHorizontalAlignment(JVxFormLayout.ALIGN_LEFT);
		layout.setVerticalAlignment(JVxFormLayout.ALIGN_LEFT);
		overlayPanel.setLayout(layout);
		
		// The Swing resource of the main panel is added directly because the overlay is a plain
		// JPanel rather than a UI wrapper; alignment 0 on both axes centers the box inside the 10
		// pixel margins.
		overlayPanel.add((JComponent)mainPanel.getResource(), layout.createConstraint(0, 0));
		
	}

	/**
	 * Create a customized button for the light box bottom area. Can be used to distinguish between
	 * different image type buttons.
	 * 
	 * @param imagePath the path of the default image
	 * @param mouseOverImagePath the path of the image that should be used as MouseOver image
	 * @param actionName the button name for the event mapping
	 * @return the created button object
	 */
	private UIButton createButton(String imagePath, String mouseOverImagePath, String actionName)
	{
		UIButton button = new UIButton();
		// The action is bound by method name, so a public method with exactly this name must exist
		// on LightBox, for example doCancel.
		button.eventAction().addListener(this, actionName);
		button.setImage(UIImage.getImage(imagePath));
		
		if (mouseOverImagePath != null)
		{
			button.setMouseOverImage(UIImage.getImage(mouseOverImagePath));	
		}
		
		button.setMargins(2, 2, 2, 2);
		button.setMinimumSize(30, 30);
		button.setBorderOnMouseEntered(true);
		button.setBackground(null);
		// The button cannot take focus, which keeps focus on the overlay so that ESC still closes
		// the box.
		button.setFocusable(false);
		
		return button;
	}

	public void componentHidden(ComponentEvent event)
	{
	}

	public void componentMoved(ComponentEvent event)
	{
	}

	/**
	 * Adjustment to the window size.
	 * 
	 * @param event the component event
	 */
	public void componentResized(ComponentEvent event)
	{
		// The bounds of the resized layered pane are copied so that the overlay keeps covering the
		// whole window.
		Rectangle bounds = event.getComponent().getBounds();
		overlayPanel.setBounds(bounds);
		overlayPanel.repaint();
	}

	public void componentShown(ComponentEvent event)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseDragged(MouseEvent e)
	{
	}

	public void mouseMoved(MouseEvent e)
	{
	}
	
	/**
	 * ESC pressed.
	 * 
	 * @param e the KeyEvent
	 */
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			doCancel();
		}
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}	

	/**
	 * Attaches the LightBox to the application.
	 * It is defined at which location the LightBox should be shown.
	 * 
	 * @param application the application
	 */
	public void setApplication(IApplication application)
	{
		// Any box that is already shown is hidden against the old root pane before the root pane
		// is replaced, so the overlay and listener are not left behind on it.
		setVisible(false);
		
		this.application = application;
		
		// This walks up to the outermost RootPaneContainer rather than the nearest one, because p
		// is overwritten at every match until the top of the hierarchy.
		Component c = (Component)this.application.getResource();
		RootPaneContainer p = null;
		while (c != null)
		{
			if (c instanceof RootPaneContainer)
			{
				p = (RootPaneContainer)c;
			}
			c = c.getParent();
		}
		rootPane = p;
		
		if (rootPane == null)
		{
			throw new RuntimeException("RootPaneContainer was not found!");
		}
	}
	
	/**
	 * Sets the translation for lightbox components.
	 * 
	 * @param translation the translation to apply
	 */
	public void setTranslation(TranslationMap translation)
	{
		closeButton.setTranslation(translation);
		closeButton.updateTranslation();
	}

	/**
	 * Sets the visibility of the LightBox.
	 * 
	 * @param visible true if the box should be shown, false if not
	 */
	public void setVisible(boolean visible)
	{
		if (this.visible == visible)
		{
			return;
		}
		
		// Showing or hiding requires setApplication to have been called first; otherwise this
		// throws.
		if (rootPane == null)
		{
			throw new RuntimeException("RootPaneContainer was not found!");
		}
		
		this.visible = visible;
		JLayeredPane l = rootPane.getLayeredPane();
		if (visible)
		{
			Rectangle bounds = l.getBounds();
			
			overlayPanel.setBounds(bounds);
			
			// The modal layer places the overlay above the default and palette layers of the
			// window.
			l.add(overlayPanel, JLayeredPane.MODAL_LAYER);
			// The listener is added only while the box is visible and removed again on hide, so
			// resize tracking stops once the box is closed.
			l.addComponentListener(this);
			overlayPanel.requestFocus();
		}
		else
		{
			l.removeComponentListener(this);
			l.remove(overlayPanel);
			// The area is repainted because removing the component alone leaves the overlay pixels
			// on screen.
			l.repaint();
		}
	}
	
	
	/**
	 * Sets the title of the LightBox.
	 * 
	 * @param title the title as string
	 */
	public void setTitle(String title)
	{
		titleLabel.setText(title);
		if (StringUtil.isEmpty(title))
		{
			// A null or empty title hides the whole header, including the info icon and the
			// separator.
			headerPanel.setVisible(false);
		}
		else
		{
			headerPanel.setVisible(true);
		}
	}
	
	/**
	 * Returns the title text of the LightBox.
	 * 
	 * @return the title text
	 */
	public String getTitle()
	{
		return titleLabel.getText();
	}
	
	/**
	 * Sets the content for the LightBox.
	 * 
	 * @param content the content
	 */
	public void setContent(IComponent content)
	{
		if (this.content != null)
		{
			mainPanel.remove(this.content);
		}
		
		this.content = content;
		
		// The content is placed in the border layout's center; a later call replaces the previous
		// content in the same position.
		mainPanel.add(this.content, "Center");
	}
	
	/**
	 * Returns the content for the LightBox.
	 * 
	 * @return the content
	 */
	public IComponent getContent()
	{
		return content;
	}

	public void doCancel()
	{
		setVisible(false);
	}

}
