package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.mobile.SignaturePad;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.ColorChooserWizard;

import java.util.HashMap;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IFrame;

/**
 * This is the ColorCustomizer. Allows to select a color for background and foreground color of a component
 * simply by clicking on a button. This button gets a corresponding background color, so the color is visible at a glance.
 */
public class ColorCustomizer extends AbstractCustomizer
{
	/** a transparent image */
	private static final UIImage transparentBackgroundImage = UIImage.getImage("/com/obnodor/visionx/designer/images/transback.png");

	/** colors panel's layout */
	private UIFormLayout layout = new UIFormLayout();
	/** color panels */
	private UIPanel foregroundPanel = new UIPanel(), backgroundPanel = new UIPanel();
	/** color images */
	private UIIcon backgroundIcon = new UIIcon(), foregroundIcon = new UIIcon();
	/** buttons */
	private UIButton backgroundButton = new UIButton(), foregroundButton = new UIButton();
	/** clear buttons */
	private UIButton clearBackgroundButton = new UIButton(), clearForegroundButton = new UIButton();

	/** the saved foreground and background colors, which get restored when this customizer gets invisible */
	private IColor savedForeground, savedBackground;


	/**
	 * Creates a new instance of ColorCustomizer.
	 * 
	 * @param pWizardManager the wizard manager
	 */
	public ColorCustomizer(WizardManager pWizardManager)
	{
		// Shows both foreground and background controls.
		this(pWizardManager, false);
	}

	/**
	 * Creates a new instance of ColorCustomizer.
	 *
	 * @param pWizardManager the wizard manager
	 * @param pOnlyForeground flag to configure customizer for color with only one color panel 
	 */
	public ColorCustomizer(WizardManager pWizardManager, boolean pOnlyForeground)
	{
		super(pWizardManager);

		UIBorderLayout layoutForeground = new UIBorderLayout();
		layoutForeground.setMargins(1, 1, 1, 1);
		foregroundPanel.setLayout((ILayout)layoutForeground);
		foregroundPanel.setBackground(UIColor.gray); 
		foregroundIcon.eventMouseClicked().addListener(this, "doShowForeground");
		VisionXUtil.setShowHandCursorOnMouseOver(foregroundIcon);
		foregroundPanel.add(foregroundIcon, "Center");

		if (pOnlyForeground)
		{
			// With only one colour row the panel is one pixel smaller than in the two-row layout.
			foregroundPanel.setPreferredSize(25, 25);
			foregroundButton.setText("Color...");
		}
		else
		{
			foregroundPanel.setPreferredSize(26, 26);
			foregroundButton.setText("Foreground...");			
		}
		foregroundButton.setBackground(null);
		foregroundButton.setMargins(1, 5, 1, 5);
		foregroundButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		foregroundButton.setBorderOnMouseEntered(true);
		foregroundButton.setFocusable(false);
		foregroundButton.eventAction().addListener(this, "doShowForeground");

		clearForegroundButton.setMargins(2, 2, 1, 1);
		clearForegroundButton.setToolTipText("Reset");
		clearForegroundButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
		clearForegroundButton.setFocusable(false);
		clearForegroundButton.setBackground(null);
		clearForegroundButton.setBorderOnMouseEntered(true);
		clearForegroundButton.eventAction().addListener(this, "doClearForeground");
		
		// Column 0 holds the colour swatch, column 1 the chooser button, column 2 the reset
		// button. Row 0 is foreground, row 1 background.
		layout.setMargins(0, 0, 0, 0);
		layout.setVerticalGap(4);
		layout.setHorizontalGap(2);

		setLayout((ILayout)layout);
		setBackground(null);
	
		add(foregroundPanel, layout.getConstraints(0, 0));
		add(foregroundButton, layout.getVCenterConstraints(1, 0));
		add(clearForegroundButton, layout.getVCenterConstraints(2, 0));

		if (!pOnlyForeground)
		{
			UIBorderLayout layoutBackground = new UIBorderLayout();
			layoutBackground.setMargins(1, 1, 1, 1);
			backgroundPanel.setLayout((ILayout)layoutBackground);
			backgroundPanel.setBackground(UIColor.gray); 
			backgroundPanel.setPreferredSize(26, 26);
			backgroundIcon.eventMouseClicked().addListener(this, "doShowBackground");
			VisionXUtil.setShowHandCursorOnMouseOver(backgroundIcon);
			backgroundPanel.add(backgroundIcon, "Center");

			backgroundButton.setText("Background...");
			backgroundButton.setBackground(null);
			backgroundButton.setMargins(1, 5, 1, 5);
			backgroundButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
			backgroundButton.setBorderOnMouseEntered(true);
			backgroundButton.setFocusable(false);
			backgroundButton.eventAction().addListener(this, "doShowBackground");
	
			clearBackgroundButton.setMargins(2, 2, 1, 1);
			clearBackgroundButton.setToolTipText("Clear");
			clearBackgroundButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset_red.png"));
			clearBackgroundButton.setFocusable(false);
			clearBackgroundButton.setBackground(null);
			clearBackgroundButton.setBorderOnMouseEntered(true);
			clearBackgroundButton.eventAction().addListener(this, "doClearBackground");
		
			add(backgroundPanel, layout.getConstraints(0, 1));
			add(backgroundButton, layout.getVCenterConstraints(1, 1));
			add(clearBackgroundButton, layout.getVCenterConstraints(2, 1));
		}
	}

	/**
	 * Restores the component foreground and background colors, if this customizer gets invisible.
	 *
	 */
	@Override
	protected void restoreComponent()
	{
		IComponent iComponent = getComponent();
		iComponent.setForeground(savedForeground);
		iComponent.setBackground(savedBackground);
	}
	
	/**
	 * Updates the button background color.
	 * 
	 * @param pFirstTime indicates, if customizer is called the first time
	 */
	@Override
	protected void updateCustomizer(boolean pFirstTime)
	{
		IComponent iComponent = getComponent();
		if (iComponent instanceof IFrame)
		{
			throw new IllegalArgumentException("Cannot set color on frame!");
		}
		if (iComponent instanceof SignaturePad)
		{
			throw new IllegalArgumentException("Cannot set color on SignaturePad!");
		}
		if (pFirstTime)
		{
			// A colour that is not explicitly set is saved as null. Restoring then resets it to
			// the default instead of fixing an inherited colour.
			savedForeground = iComponent.isForegroundSet() ? iComponent.getForeground() : null;
			savedBackground = iComponent.isBackgroundSet() ? iComponent.getBackground() : null;
		}
		// An unset background shows the transparent pattern instead of a colour.
		if (iComponent.isBackgroundSet())
		{
			backgroundIcon.setImage(null);
			backgroundIcon.setBackground(iComponent.getBackground());
		}
		else
		{
			backgroundIcon.setImage(transparentBackgroundImage);
			backgroundIcon.setBackground(null);
		}
		foregroundIcon.setBackground(iComponent.getForeground());

		// Always true, so row 1 always starts 4 pixels below row 0.
		boolean foregroundColorVisible = true;

		foregroundPanel.setVisible(foregroundColorVisible);
		foregroundButton.setVisible(foregroundColorVisible);
		clearForegroundButton.setVisible(foregroundColorVisible);
		if (foregroundColorVisible)
		{
			layout.getRowTopAnchor(1).setPosition(4);
		}
		else
		{
			layout.getRowTopAnchor(1).setPosition(0);
		}
	}

	/**
	 * Gets the images foreground color.
	 * 
	 * @return The color or null if the icon has no foreground color.
	 */
	public IColor getIconForegroundColor()
	{
		if (foregroundIcon.isBackgroundSet())
		{
			return foregroundIcon.getBackground();
		}
		return null;
	}
	
	/**
	 * Sets the images foreground color.
	 * 
	 * @param pColor Color or null, if no foreground color should be set.
	 */
	public void setIconForegroundColor(IColor pColor)
	{
		if (pColor == null)
		{
			foregroundIcon.setImage(transparentBackgroundImage);
			foregroundIcon.setBackground(null);
		}
		else
		{
			foregroundIcon.setImage(null);
			foregroundIcon.setBackground(pColor);			
		}
	}
	
	/**
	 * Opens the colorchooser wizard.
	 * 
	 * @throws Throwable if colorchooser wizard could not be opened.
	 * @see {@link ColorChooserWizard}
	 */
	public void doShowBackground() throws Throwable
	{
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("COLORCHOOSER_COLOR", getComponent().getBackground());

		getWizardManager().showWizard(ColorChooserWizard.class, params, false).eventWizardFrameClosed().addListener(this, "doChangeBackground");
	}

	/**
	 * Opens the colorchooser wizard.
	 * 
	 * @throws Throwable if colorchooser wizard could not be opened.
	 * @see {@link ColorChooserWizard}
	 */
	public void doShowForeground() throws Throwable
	{
		HashMap<String, Object> params = new HashMap<String, Object>();

		// Chooses the starting colour for the chooser: the component's foreground or the swatch
		// colour.
		if (backgroundButton.isNotified())
		{
			params.put("COLORCHOOSER_COLOR", getComponent().getForeground());
		}
		else
		{
			params.put("COLORCHOOSER_COLOR", getIconForegroundColor());			
		}
		getWizardManager().showWizard(ColorChooserWizard.class, params, false).eventWizardFrameClosed().addListener(this, "doChangeForeground");		
	}

	/**
	 * Changes the background color of the component, if colorchooser wizard returns change action.
	 */
	public void doChangeBackground()
	{
		IColor iColor = (IColor)getWizardManager().getWizardData("COLORCHOOSER_COLOR");
		
		// A null result means the chooser was closed without a colour, and nothing changes.
		if (iColor != null)
		{
	    	getComponent().setBackground(iColor);
	    	// Refreshes the swatches without retaking the saved colours.
	    	updateCustomizer(false);
	
			notifyComponentChanged();
		}
	}

	/**
	 * Changes the foreground color of the component, if colorchooser wizard returns change action.
	 * 
	 * @throws Throwable if the foreground color could not be changed
	 */
	public void doChangeForeground() throws Throwable
	{
		IColor iColor = (IColor)getWizardManager().getWizardData("COLORCHOOSER_COLOR");

		if (iColor != null)
		{
	    	getComponent().setForeground(iColor);
	    	updateCustomizer(false);
	
			notifyComponentChanged();
		}
	}

	/**
	 * Clears the background color of the component.
	 */
	public void doClearBackground()
	{
    	getComponent().setBackground(null);
    	updateCustomizer(false);
    	
		notifyComponentChanged();
	}

	/**
	 * Clears the foreground color of the component. The default foreground of a new instance
	 * of the component class is used; if it could not be determined, the color is set to null.
	 * 
	 * @throws Throwable if the foreground color could not be changed
	 * @see {@link Class#newInstance()}
	 */
	@SuppressWarnings("unchecked")
	public void doClearForeground() throws Throwable
	{
		IColor fg = null;
		try
		{
			// The default foreground is read from a fresh instance of the same class. This needs a
			// public no-argument constructor; otherwise the exception leaves the colour null.
			IComponent test = ((Class<IComponent>)getComponent().getClass()).newInstance();
			if (test.isForegroundSet())
			{
				fg = test.getForeground();
			}
		}
		catch (Exception ex)
		{
			// no default foreground available, null is used
		}
		
    	getComponent().setForeground(fg);
    	updateCustomizer(false);
    	
		notifyComponentChanged();
	}

}
