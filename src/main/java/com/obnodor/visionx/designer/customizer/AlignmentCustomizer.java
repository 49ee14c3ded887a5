package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.mobile.SignaturePad;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.container.IGroupPanel;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.event.UIActionEvent;

/**
 * An alignment customizer for {@link IAlignmentConstants}.
 *
 */
public class AlignmentCustomizer extends AbstractCustomizer
                                 
{
    
    /** the constant of icon align left. */
    public static final String ICON_ALIGN_LEFT     = "/com/obnodor/visionx/designer/images/align_left.png";
    
    /** the constant of icon align hcenter. */
    public static final String ICON_ALIGN_HCENTER  = "/com/obnodor/visionx/designer/images/align_hcenter.png";
    
    /** the constant of icon align hright. */
    public static final String ICON_ALIGN_RIGHT    = "/com/obnodor/visionx/designer/images/align_right.png";
    
    /** the constant of icon align hjustify. */
    public static final String ICON_ALIGN_HJUSTIFY = "/com/obnodor/visionx/designer/images/align_hjustify.png";
    
    /** the constant of icon align top. */
    public static final String ICON_ALIGN_TOP      = "/com/obnodor/visionx/designer/images/align_top.png";
    
    /** the constant of icon align vcenter. */
    public static final String ICON_ALIGN_VCENTER  = "/com/obnodor/visionx/designer/images/align_vcenter.png";
    
    /** the constant of icon align bottom. */
    public static final String ICON_ALIGN_BOTTOM   = "/com/obnodor/visionx/designer/images/align_bottom.png";

    /** the constant of icon align vjustify. */
    public static final String ICON_ALIGN_VJUSTIFY   = "/com/obnodor/visionx/designer/images/align_vjustify.png";
    
    /** the layout of panel. */
    private UIFormLayout layout;
    
    /** the left button. */
    private UIToggleButton leftButton;
    
    /** the center button. */
    private UIToggleButton centerButton;
    
    /** the right button. */
    private UIToggleButton rightButton;
    
    /** the horizontal stretch button. */
    private UIToggleButton horizontalStretchButton;
    
    /** the top button. */
    private UIToggleButton topButton;
    
    /** the middle button. */
    private UIToggleButton middleButton;
    
    /** the bottom button. */
    private UIToggleButton bottomButton;
    
    /** the vertical stretch button. */
    private UIToggleButton verticalStretchButton;
    
    /** stored horizontal alignment. */
    private int originalHorizontalAlignment;

    /** stored vertical alignment. */
    private int originalVerticalAlignment;
    
    /** to control updating. */
    private boolean updating = false;

    /**
     * Creates a new instance of <code>AlignmentCustomizer</code>.
     * 
     * @param pManager the manager of Wizard.
     */
    public AlignmentCustomizer(WizardManager pManager) {
        // A null mode shows all eight buttons, including both stretch buttons.
        this(pManager, null);
    }

    /**
     * Creates a new instance of <code>AlignmentCustomizer</code>.
     * 
     * @param pManager the manager of Wizard.
     * @param pMode the mode of buttons.
     */
    public AlignmentCustomizer(WizardManager pManager, AlignmentCustomizer.ConfigurationMode pMode) {
        super(pManager);
        
        leftButton = new UIToggleButton();
        centerButton = new UIToggleButton();
        rightButton = new UIToggleButton();
        horizontalStretchButton = new UIToggleButton();
        topButton = new UIToggleButton();
        middleButton = new UIToggleButton();
        bottomButton = new UIToggleButton();
        verticalStretchButton = new UIToggleButton();
        
        this.configureButton(leftButton,   "Left",    ICON_ALIGN_LEFT);
        this.configureButton(centerButton, "Center",  ICON_ALIGN_HCENTER);
        this.configureButton(rightButton,  "Right",   ICON_ALIGN_RIGHT);
        this.configureButton(horizontalStretchButton,  "Stretch", ICON_ALIGN_HJUSTIFY);
        this.configureButton(topButton,    "Top",     ICON_ALIGN_TOP);
        this.configureButton(middleButton, "Middle",  ICON_ALIGN_VCENTER);
        this.configureButton(bottomButton, "Bottom",  ICON_ALIGN_BOTTOM);
        this.configureButton(verticalStretchButton,  "Stretch", ICON_ALIGN_VJUSTIFY);

        layout = new UIFormLayout();
        layout.setMargins(0, 0, 0, 0);
        // A gap of -1 while adding makes neighbouring buttons overlap by one pixel so their
        // borders merge into one strip.
        layout.setHorizontalGap(-1);
        
        setLayout(layout);
        setBackground(null);
        
        // Null and HorizontalConfiguration both add the horizontal row; only VerticalConfiguration
        // skips it.
        if (pMode != AlignmentCustomizer.ConfigurationMode.VerticalConfiguration)
        {
            add(leftButton,   layout.getConstraints(0, 0));
            add(centerButton, layout.getConstraints(1, 0));
            add(rightButton,  layout.getConstraints(2, 0));
            
            if (pMode == null)
            {
                // The stretch buttons are only placed when no mode is given, so a mode limits the
                // row to three buttons per axis.
                add(horizontalStretchButton,  layout.getConstraints(3, 0));
            }
        }
        
        if (pMode != AlignmentCustomizer.ConfigurationMode.HorizontalConfiguration)
        {
            // Negative column indices anchor the vertical buttons from the right edge, so they sit
            // after the horizontal ones without fixed column numbers.
            add(topButton,    layout.getConstraints(-4, 0));
            add(middleButton, layout.getConstraints(-3, 0));
            add(bottomButton, layout.getConstraints(-2, 0));

            if (pMode == null)
            {
                add(verticalStretchButton,  layout.getConstraints(-1, 0));
            }
        }

        // The gap is set back to 1 after all buttons are added; only the placement above uses the
        // overlapping gap.
        layout.setHorizontalGap(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void restoreComponent() {
        IComponent component = getComponent();
        ((IAlignmentConstants)component).setHorizontalAlignment(originalHorizontalAlignment);
        ((IAlignmentConstants)component).setVerticalAlignment(originalVerticalAlignment);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateCustomizer(boolean pStoreOriginal) {
        IComponent component = getComponent();
        
        // Containers are rejected unless they are group panels, and signature pads are rejected
        // even though they carry alignment constants.
        boolean alignable = component instanceof IAlignmentConstants
                  && (!(component instanceof IContainer) || component instanceof IGroupPanel) && !(component instanceof SignaturePad);
        
        if (!alignable) {
            throw new IllegalArgumentException("Component is not alignable!");
        }
        
        // Set while buttons are reselected so the action handler ignores the events this causes
        // and does not write back to the component.
        updating = true;
        
        // always allow stretching images
        boolean allowStretching = component instanceof UIIcon;
        // An editor may stretch only when its column's cell editor is an image viewer; any failure
        // while resolving the column leaves stretching off.
        if (!allowStretching && component instanceof IEditor) {
        	try {
	        	final IEditor editor = (IEditor)component;
	        	if (editor.getDataRow() != null && editor.getColumnName() != null) {
	        		allowStretching = editor.getDataRow().getRowDefinition().getColumnDefinition(editor.getColumnName()).getDataType()
	        				.getCellEditor() instanceof IImageViewer;
	        	}
        	} catch (Exception e) {
        		// ignore
        	}
        }
        horizontalStretchButton.setVisible(allowStretching);
        verticalStretchButton.setVisible(allowStretching);
        // middle is not allowed for group panels
        middleButton.setVisible(!(component instanceof IGroupPanel));
        
        // Stays -1 when nothing matches, leaving every horizontal button unselected.
        int horizontalAlignment = -1;
        
        if (alignable) {
            horizontalAlignment = ((IAlignmentConstants)component).getHorizontalAlignment();
        }
        
        if (pStoreOriginal) {
            originalHorizontalAlignment = horizontalAlignment;
        }
        
        // Alignment values map to buttons in order: 0 left, 1 center, 2 right, 3 stretch.
        leftButton.setSelected(horizontalAlignment == IAlignmentConstants.ALIGN_LEFT);
        centerButton.setSelected(horizontalAlignment == IAlignmentConstants.ALIGN_CENTER);
        rightButton.setSelected(horizontalAlignment == IAlignmentConstants.ALIGN_RIGHT);
        horizontalStretchButton.setSelected(horizontalAlignment == IAlignmentConstants.ALIGN_STRETCH);
        
        int verticalAlignment = -1;
        
        if (alignable) {
            verticalAlignment = ((IAlignmentConstants)component).getVerticalAlignment();
        }
        
        if (pStoreOriginal) {
            originalVerticalAlignment = verticalAlignment;
        }
        
        // Vertical values use the same order: 0 top, 1 middle, 2 bottom, 3 stretch.
        topButton.setSelected(verticalAlignment == IAlignmentConstants.ALIGN_TOP);
        middleButton.setSelected(verticalAlignment == IAlignmentConstants.ALIGN_CENTER);
        bottomButton.setSelected(verticalAlignment == IAlignmentConstants.ALIGN_BOTTOM);
        verticalStretchButton.setSelected(verticalAlignment == IAlignmentConstants.ALIGN_STRETCH);

        updating = false;
    }
    
    /**
     * Returns the button's index of given button.
     * 
     * @param pButton the given button.
     * @return the button's index of given button.
     */
    public Integer getAlignmentForButton(IComponent pButton) {
        // The index is the order in which buttons were added; for the full layout, 0 to 3 are
        // horizontal and 4 to 7 vertical.
        return indexOf(pButton);
    }
    
    /**
     * Returns the selected alignment.
     * 
     * @return the selected alignment.
     */
    public Integer getSelectedAlignment() {
        // Horizontal selection wins over vertical, and stretch buttons are never reported, so a
        // stretch selection yields null.
        if (leftButton.isSelected()) {
            return 0;
        } else if (centerButton.isSelected()) {
            return 1;
        } else if (rightButton.isSelected()) {
            return 2;
        } else if (topButton.isSelected()) {
                return 0;
        } else if (middleButton.isSelected()) {
            return 1;
        } else if (bottomButton.isSelected()) {
            return 2;
        }
        
        return null;
    }

    /**
     * Sets the selected alignment.
     * 
     * @param pValue the given alignment.
     */
    public void setSelectedAlignment(Integer pValue) {
        // Null clears every button; one value selects the matching button on both axes at once.
        int idx = pValue == null ? -1 : pValue.intValue();
    
        leftButton.setSelected(idx == IAlignmentConstants.ALIGN_LEFT);
        centerButton.setSelected(idx == IAlignmentConstants.ALIGN_CENTER);
        rightButton.setSelected(idx == IAlignmentConstants.ALIGN_RIGHT);
        topButton.setSelected(idx == IAlignmentConstants.ALIGN_TOP);
        middleButton.setSelected(idx == IAlignmentConstants.ALIGN_CENTER);
        bottomButton.setSelected(idx == IAlignmentConstants.ALIGN_BOTTOM);
    }
    
    /**
     * Configures the given button with default configuration.
     * 
     * @param pButton the button for configuration.
     * @param pToolTip the tool tip.
     * @param pImagePath the path of image.
     */
    protected void configureButton(IButton pButton, String pToolTip, String pImagePath) {
        pButton.setBorderOnMouseEntered(true);
        pButton.setToolTipText(pToolTip);
        pButton.setMargins(new UIInsets(2, 2, 2, 2));
        pButton.setImage(UIImage.getImage(pImagePath));
        pButton.setFocusable(false);
        
        // Each button fires doAlignComponent, which identifies the pressed button by its index in
        // this panel.
        pButton.eventAction().addListener(this, "doAlignComponent");
    }
    
    /**
     * Aligns the component with given event.
     * 
     * @param pEvent the action event.
     * @throws Throwable if contain errors.
     */
    public void doAlignComponent(UIActionEvent pEvent) throws Throwable {
        // Events caused by updateCustomizer reselecting buttons are ignored here.
        if (!updating) {
            try {
                IComponent component = getComponent();
                int buttonIdx = indexOf(pEvent.getSource());
                
                // Indices below 4 are horizontal buttons; the rest are vertical with 4 subtracted,
                // e.g. index 6 gives vertical alignment 2 (bottom). Without the horizontal row
                // the vertical buttons start at 0, so their index is moved up by 4.
                if (indexOf(leftButton) < 0) {
                    buttonIdx += 4;
                }
                if (buttonIdx < 4) {
                    // Pressing the button of the current alignment resets an editor to -1; for
                    // other components nothing changes.
                    if (((IAlignmentConstants)component).getHorizontalAlignment() != buttonIdx) {
                        ((IAlignmentConstants)component).setHorizontalAlignment(buttonIdx);
                        notifyComponentChanged();
                    } else if (component instanceof IEditor) {
                    	// reset to the default alignment
                        ((IAlignmentConstants)component).setHorizontalAlignment(IAlignmentConstants.ALIGN_DEFAULT);
                        notifyComponentChanged();
                    }
                } else {
                    if (((IAlignmentConstants)component).getVerticalAlignment() != (buttonIdx - 4)) {
                        ((IAlignmentConstants)component).setVerticalAlignment(buttonIdx - 4);
                        notifyComponentChanged();
                    } else if (component instanceof IEditor) {
                    	// reset to the default alignment
                        ((IAlignmentConstants)component).setVerticalAlignment(IAlignmentConstants.ALIGN_DEFAULT);
                        notifyComponentChanged();
                    }
                }
            } catch (Exception e) {
            	// ignore error
            }
            
            // Always resyncs the toggle states, because a click toggles the button even when the
            // component was not changed.
            updateCustomizer(false);
        }
    }

	/**
	 * A mode limits the customizer to one axis and also hides the stretch buttons.
	 */
	public enum ConfigurationMode {
		/** only horizontal buttons. */
	    HorizontalConfiguration,
	    /** only vertical buttons. */
	    VerticalConfiguration
	}

}
