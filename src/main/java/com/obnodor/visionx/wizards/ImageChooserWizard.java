package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.customizer.ImageChooserPage;

import jvx.rad.genui.UIImage;

/**
 * The {@link ImageChooserWizard} is a simple {@link Wizard} which gives an overview of
 * all existing images and allows upload of new images.
 */
public class ImageChooserWizard extends Wizard
{
    
    /**
     * The image chooser page.
     */
    private ImageChooserPage chooserPage;
    
    /**
     * Creates a new instance of {@link ImageChooserWizard}.
     * 
     * @param pWizardManager the wizard manager
     */
    public ImageChooserWizard(WizardManager pWizardManager)
    {
        super(pWizardManager);
        
        setTitle("Choose Image");
        setDescription("Choose an existing image or upload a new image for your application.");
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/image.png"));
        
        chooserPage = new ImageChooserPage(this);
        addWizardPage(chooserPage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        super.startWizard();

        // The legend is hidden because the wizard consists of a single page.
        getWizardFrame().setLegendVisible(false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void finishWizard() throws Throwable
    {
        super.finishWizard();
        
        // Resources are updated before the selection is published, so the stored image and name
        // refer to uploaded content.
        chooserPage.processResourceUpdate();
        setWizardData("IMAGECHOOSER_IMAGE", chooserPage.getSelectedImage());
        setWizardData("IMAGECHOOSER_IMAGE_NAME", chooserPage.getSelectedImageName());
    }

}   // ImageChooserWizard
