/*
 * Edits the image of an IIcon component and its preserve-aspect-ratio flag. An ImageChooser
 * reports picks through imageChanged and imageRemoved, as this class is its IImageChooserListener,
 * and a check box holds the flag. updateCustomizer rejects components that are not IIcon and any
 * Validator, backs up both values when asked and syncs the widgets. restoreComponent writes the
 * backups back.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.Validator;
import com.obnodor.apps.components.web.StyledGroupPanel;
import com.obnodor.visionx.designer.customizer.component.IImageChooserListener;
import com.obnodor.visionx.designer.customizer.component.ImageChooser;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.IIcon;
import jvx.rad.ui.component.IPopupMenuButton;

/**
 * The <code>ImageCustomizer</code> allows to change the image of an {@link IIcon}. 
 */
public class ImageCustomizer extends AbstractCustomizer implements IImageChooserListener
{
    //-----------------------------------------------------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------------------------------------------------
    
    /** set up a default form layout. */
    private UIFormLayout formLayout = new UIFormLayout();

    /** the image chooser. */
    private ImageChooser imageChooser;
    
    /**
     * Hidden for buttons, StyledGroupPanel and popup menu buttons, so there it can only be changed
     * in code.
     */
    private UICheckBox aspectRatioCheckBox = new UICheckBox();
    
    // Original values
    
    private IImage originalImage;
    
    /**
     * Backup of the flag, written back by restoreComponent together with originalImage.
     */
    private boolean originalPreserveAspectRatio;
    
    
    
    
    //-----------------------------------------------------------------------------------------------------------------
    // Initialization
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Creates a new instance of <code>ImageCustomizer</code>.
     * 
     * @param aWizardManager the wizard manager
     */
    public ImageCustomizer(WizardManager aWizardManager)
    {
        super(aWizardManager);
        
        // The actual chooser.
        imageChooser = new ImageChooser(aWizardManager, this);
        
        aspectRatioCheckBox.setText("Preserve Aspect Ratio");
        aspectRatioCheckBox.eventAction().addListener(this, "doPreserveAspectRatio");
        
        formLayout.setMargins(0, 0, 0, 0);
        formLayout.setVerticalGap(0);
        
        setLayout(formLayout);
        
        setBackground(null);
        
        add(imageChooser, formLayout.getConstraints(0, 0, -1, 0));
        add(aspectRatioCheckBox, formLayout.getConstraints(0, 1, -1, 1));
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Overridden methods
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    protected void restoreComponent()
    {
        IIcon component = (IIcon)getComponent();
        
        component.setImage(originalImage);
        component.setPreserveAspectRatio(originalPreserveAspectRatio);
    }    
    
    /**
     * {@inheritDoc}
     */
    protected void updateCustomizer(boolean aAdjustBackup)
    {
        IComponent component = getComponent();

        // Unsupported components are rejected with an IllegalArgumentException.
        if (!(component instanceof IIcon))
        {
            throw new IllegalArgumentException("Image can only be set on IIcon (class = " + component.getClass().getName() + ")");
        }
        
        if (component instanceof Validator)
        {
            throw new IllegalArgumentException("Hide customizer for Validators!");
        }
        
        IImage image = ((IIcon)component).getImage();
        
        if (aAdjustBackup)
        {
            originalImage = image;
            originalPreserveAspectRatio = ((IIcon)component).isPreserveAspectRatio();
        }
        
        aspectRatioCheckBox.setVisible(!(component instanceof IButton)
                                        && !(component instanceof StyledGroupPanel)
                                        && !(component instanceof IPopupMenuButton));

        // Event dispatch is off while the check box is synced, so setting its state here does not
        // run doPreserveAspectRatio or report a change.
        aspectRatioCheckBox.eventAction().setDispatchEventsEnabled(false);
        aspectRatioCheckBox.setSelected(((IIcon)component).isPreserveAspectRatio());
        aspectRatioCheckBox.eventAction().setDispatchEventsEnabled(true);
        
        imageChooser.setSelectedImage(image);
    }
    
    /**
     * Sets the chosen image and reports the change. If the component then returns a different
     * image object than the one passed, the widgets are reloaded from the component without
     * touching the backups.
     */
    public void imageChanged(IImage aImage) throws Throwable
    {
        IComponent component = getComponent();

        ((IIcon)component).setImage(aImage);
        notifyComponentChanged();
        
        if (((IIcon)component).getImage() != aImage)
        {
            updateCustomizer(false);
        }
    }
    
    /**
     * Clears the image and reports the change. If the component still returns an image afterwards,
     * the widgets are reloaded from it without touching the backups.
     */
    public void imageRemoved() throws Throwable
    {
        IComponent component = getComponent();

        ((IIcon)component).setImage(null);
        notifyComponentChanged();
        
        if (((IIcon)component).getImage() != null)
        {
            updateCustomizer(false);
        }
    }
    
    /**
     * Copies the check box state to the icon. This runs only on user clicks, because
     * updateCustomizer turns dispatch off while syncing.
     */
    public void doPreserveAspectRatio()
    {
        ((IIcon)getComponent()).setPreserveAspectRatio(aspectRatioCheckBox.isSelected());
        notifyComponentChanged();
    }
}
