/*
 * Lets the designer pick or remove the edit image of a ComboBoxEditor through an embedded
 * ImageChooser, which reports user actions back through imageChanged and imageRemoved.
 * updateCustomizer copies the component's current image into the chooser. When called with aSave
 * true, it also records that image as the restore point that restoreComponent writes back. The
 * chooser is enabled only while the combo box shows its edit button. ComboBoxCustomizer refreshes
 * this customizer after toggling that flag, so the enabled state follows the check box.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.ComboBoxEditor;
import com.obnodor.visionx.designer.customizer.component.IImageChooserListener;
import com.obnodor.visionx.designer.customizer.component.ImageChooser;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.ILayout;

/**
 * The {@link ComboBoxImageCustomizer} customizes a {@link ComboBoxEditor} component.
 */
public class ComboBoxImageCustomizer extends AbstractCustomizer implements IImageChooserListener
{
    /** the layout */
    private UIFormLayout layout = new UIFormLayout();
    
    /** the edit image chooser */ 
    private ImageChooser imageChooser;
    
    /** the initial edit image */
    private IImage savedImage;
        
    /**
     * Creates a new {@link ComboBoxImageCustomizer}.
     * 
     * @param wizardManager the wizard manager
     */
    public ComboBoxImageCustomizer(WizardManager wizardManager)
    {
        // Same as the two-argument constructor with dropdownImage set to true.
        this(wizardManager, true);
    }

    /**
     * Creates a new {@link ComboBoxImageCustomizer}.
     * 
     * @param wizardManager the wizard manager
     * @param dropdownImage currently not used
     */
    public ComboBoxImageCustomizer(WizardManager wizardManager, boolean dropdownImage)
    {
        super(wizardManager);

        // The chooser gets this customizer as its listener, so picks and removals arrive through
        // imageChanged and imageRemoved.
        imageChooser = new ImageChooser(wizardManager, this);
        
        layout.setMargins(0, 0, 0, 0);
        layout.setVerticalGap(0);

        setLayout(layout);
        setBackground(null);
        
        // The constraints span from column 0 to the last column (-1) of the first row, so the
        // chooser takes the full width.
        add(imageChooser, layout.getConstraints(0, 0, -1, 0));
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    protected void restoreComponent()
    {
        ComboBoxEditor comboBox = (ComboBoxEditor)getComponent();
        
        // Writes back the image captured by the last updateCustomizer(true) call.
        comboBox.setEditImage(savedImage);
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    protected void updateCustomizer(boolean aSave)
    {
        ComboBoxEditor comboBox = (ComboBoxEditor)getComponent();
        
        IImage image = comboBox.getEditImage();

        // Only a saving refresh moves the restore point. Refreshes caused by edits pass false, so
        // the image from before customizing survives them.
        if (aSave)
        {
            savedImage = image;
        }
        
        imageChooser.setSelectedImage(image);
        
        // Recomputed on every refresh because it depends on the edit button flag, which another
        // customizer changes.
        updateImageChooserEnabled();
    }

    /**
     * {@inheritDoc} 
     */
    public void imageChanged(IImage aImage) throws Throwable
    {
        IComponent component = getComponent();
                
        ((ComboBoxEditor)component).setEditImage(aImage);
        
        notifyComponentChanged();
        
        // If the component does not return the very instance just set, the chooser is reloaded
        // from the component so it shows the stored image rather than the raw pick.
        if (((ComboBoxEditor)component).getEditImage() != aImage)
        {
            updateCustomizer(false);
        }
    }
    
    /**
     * {@inheritDoc} 
     */
    public void imageRemoved() throws Throwable
    {
        IComponent component = getComponent();
        
        ((ComboBoxEditor)component).setEditImage(null);
        
        notifyComponentChanged();
        
        // A non-null image after setting null means the component kept some image, so the chooser
        // is reloaded to match it.
        if (((ComboBoxEditor)component).getEditImage() != null)
        {
            updateCustomizer(false);
        }
    }
    
    /**
     * Updates the enabled state of the {@link ImageChooser}.
     */
    private void updateImageChooserEnabled()
    {
        ComboBoxEditor comboBox = (ComboBoxEditor)getComponent();
        
        // Without a visible edit button the edit image has no effect, so the chooser is disabled.
        boolean editButtonVisible = comboBox.isEditButtonVisible();
        
        imageChooser.setEnabled(editButtonVisible);
    }
}	// ComboBoxImageCustomizer
