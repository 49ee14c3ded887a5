package com.obnodor.visionx.wizards.app;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import javax.swing.JScrollPane;
import javax.swing.JTextField;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.event.UIMouseEvent;

/**
 * The <code>DefaultStylingPage</code> is responsible for choosing a special background image for the application.
 */
public class DefaultStylingPage extends WizardPage
{
        
    /** The {@link UIFlowLayout} used to position the images. */
    private UIFlowLayout             flowLayout                 = new UIFlowLayout();
    /** The panel holding the images. */
    private UIScrollPanel            imagePanel                 = new UIScrollPanel();
    /** A reference to the selected preview panel. */
    private IContainer               selectedPreview            = null;
    /** The check box signaling that a background image should be attached the application. */
    private UICheckBox               specialImageCheckBox       = new UICheckBox("Special background image");
    
    /** The {@link IDataBook} holding the background images. */
    private IDataBook                backgroundImagesBook;

    
    //****************************************************************************************************
    //* Constructors                                                                                     *
    //****************************************************************************************************

    /**
     * Creates a new instance of <code>DefaultStylingPage</code>.
     * 
     * @param wizardFrame The {@link Wizard} holding this page.
     * @throws Exception If the {@link IDataBook}s could not be retrieved or the {@link UIFlowLayout} could not be applied.
     */
    public DefaultStylingPage(Wizard wizardFrame) throws Exception
    {
        super(wizardFrame);
        setName("Customize style");
        
        // Filled in refreshImages, once each time the page is activated.
        backgroundImagesBook = getWizardManager().getDataBook("backgroundImages");
        
        specialImageCheckBox.eventAction().addListener(this, "doSpecialBackgroundImage");
        
        // Gives the scroll pane the border of a text field.
        if (imagePanel.getResource() instanceof JScrollPane)
        {
            JTextField field = new JTextField();
            ((JScrollPane)imagePanel.getResource()).setBorder(field.getBorder());
        }
        
        flowLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
        flowLayout.setVerticalAlignment(UIFlowLayout.ALIGN_TOP);
        flowLayout.setComponentAlignment(UIFlowLayout.ALIGN_STRETCH);
        flowLayout.setHorizontalGap(0);
        flowLayout.setVerticalGap(0);
        // Previews wrap into rows inside the fixed preferred size of the panel.
        flowLayout.setAutoWrap(true);
        flowLayout.setMargins(1, 1, 1, 1);
        imagePanel.setLayout((ILayout)flowLayout);
        imagePanel.setBackground(UIColor.white);
        imagePanel.setPreferredSize(380, 218);
        
        UIFormLayout formLayout = new UIFormLayout();
        formLayout.setMargins(10, 10, 10, 10);
        formLayout.setVerticalGap(3);
        setLayout((ILayout)formLayout);
        
        add(specialImageCheckBox, formLayout.getConstraints(0, 0, -1, 0));
        add(imagePanel, formLayout.getConstraints(0, 1, -1, -1));
        
        setPreferredSize(new UIDimension(430, 200));
    }
    
    
    
    //****************************************************************************************************
    //* Event handler                                                                                    *
    //****************************************************************************************************
    
    /**
     * @see com.obnodor.visionx.wizard.WizardPage#activatePage()
     */
    public void activatePage() throws ModelException
    {
        refreshImages();
    }
    
    /**
     * Initializes this page. Deselects the special background image option and the image preview.
     */
    public void init()
    {
        // The page always starts with no special image. The deselection is applied to the previews
        // directly.
        specialImageCheckBox.setSelected(false);
        
        doSpecialBackgroundImage();
    }
    
    /**
     * Refreshes the specific images' previews.
     * 
     * @throws ModelException If the {@link IDataBook} containing the images is not accessible or closed.
     */
    public void refreshImages() throws ModelException
    {
        // Previews are rebuilt on every refresh. The old panels are dropped, so the selection is
        // looked up again by panel name.
        imagePanel.removeAll();
        backgroundImagesBook.fetchAll();
        
        boolean bPreviewFound = false;
        
        for (int i = 0; i < backgroundImagesBook.getRowCount(); i++)
        {
            IContainer preview = (IContainer)createImagePreview(backgroundImagesBook.getDataRow(i));
            imagePanel.add(preview);
            
            // Panel names are image FILENAMEs. The first preview with the same name becomes the
            // selection again.
            if (!bPreviewFound && selectedPreview != null && selectedPreview.getName().equals(preview.getName()))
            {
                // The new panel is assigned before setSelectedPreview runs, so the removed old
                // panel is never recolored.
                selectedPreview = preview;
                setSelectedPreview(preview);
                bPreviewFound = true;
            }
        }
        
        // The previously selected image is no longer available.
        if (!bPreviewFound)
        {
            selectedPreview = null;
        }
    }
    
    /**
     * Creates a graphical representation containing a thumbnail of the given image.
     * 
     * @param dataRow The {@link IDataRow} holding the image of the preview.
     * @return A preview panel showing the specific image.
     * @throws ModelException If the dataRow cannot be accessed or is closed.
     */
    public IComponent createImagePreview(IDataRow dataRow) throws ModelException
    {
        // Create preview icon.
        UIIcon previewIcon = new UIIcon();
        previewIcon.setPreferredSize(120, 100);
        previewIcon.setHorizontalAlignment(UIIcon.ALIGN_CENTER);
        previewIcon.setVerticalAlignment(UIIcon.ALIGN_CENTER);
        previewIcon.setBackground(null);
        // THUMBNAIL is read as raw image bytes.
        previewIcon.setImage(new UIImage((byte[])dataRow.getValue("THUMBNAIL")));
        
        // Create preview label.
        UILabel previewLabel = new UILabel();
        previewLabel.setHorizontalAlignment(UILabel.ALIGN_CENTER);
        previewLabel.setText(dataRow.getValueAsString("TITLE"));
        previewLabel.setPreferredSize(80, 20);
        previewLabel.setToolTipText(previewLabel.getText());
        // New previews follow the current enabled state of the image panel, so a refresh keeps the
        // check box's state.
        previewLabel.setEnabled(imagePanel.isEnabled());
        
        UIFormLayout formLayout = new UIFormLayout();
        formLayout.setMargins(4, 4, 4, 4);
        formLayout.setVerticalGap(3);
        
        UIPanel previewPanel = new UIPanel();
        // The panel name carries the FILENAME. getSelectedImageName, processConfigure and
        // processInstall use it.
        previewPanel.setName(dataRow.getValueAsString("FILENAME"));
        previewPanel.setLayout((ILayout)formLayout);
        previewPanel.setBackground(null);
        
        // Spacers
        previewPanel.add(createSpacer(), formLayout.getConstraints(formLayout.getTopAnchor(), formLayout.getLeftAnchor(), null, formLayout.getRightAnchor()));
        // Children 0 to 3 are 1x1 spacers along the top, bottom, left and right edges. Coloring
        // them draws a frame, which setPreviewColor uses to mark the selection.
        previewPanel.add(createSpacer(), formLayout.getConstraints(null, formLayout.getLeftAnchor(), formLayout.getBottomAnchor(), formLayout.getRightAnchor()));
        previewPanel.add(createSpacer(), formLayout.getConstraints(formLayout.getTopAnchor(), formLayout.getLeftAnchor(), formLayout.getBottomAnchor(), null));
        previewPanel.add(createSpacer(), formLayout.getConstraints(formLayout.getTopAnchor(), null, formLayout.getBottomAnchor(), formLayout.getRightAnchor()));
        
        // The icon is child 4 and fills every row but the last. The label is child 5 in the last
        // row. setPreviewsEnabled relies on index 5.
        previewPanel.add(previewIcon, formLayout.getConstraints(0, 0, -1, -2));
        previewPanel.add(previewLabel, formLayout.getConstraints(0, -1, -1, -1));
        previewPanel.eventMouseEntered().addListener(this, "doHighlight");
        previewPanel.eventMouseExited().addListener(this, "doHighlight");
        // The label covers part of the panel, so it also gets the enter and exit listeners.
        // doHighlight maps it to its parent panel.
        previewLabel.eventMouseEntered().addListener(this, "doHighlight");
        previewLabel.eventMouseExited().addListener(this, "doHighlight");
        previewPanel.eventMousePressed().addListener(this, "doSelect");
        
        return previewPanel;
    }
    
    /**
     * Returns the name of the image for which the style should be installed. 
     * 
     * @return The name of the image. 
     */
    public String getSelectedImageName()
    {
        if (selectedPreview == null)
        {
            return null;
        }
        else
        {
            return selectedPreview.getName();
        }
    }
    
    /**
     * Set appearance of preview panel when mouse is moved over it.
     * 
     * @param mouseEvent The {@link UIMouseEvent}.
     */
    public void doHighlight(UIMouseEvent mouseEvent)
    {
        boolean highlight = mouseEvent.getId() == UIMouseEvent.MOUSE_ENTERED;
        // The source is either the preview panel or its label, whose parent is the panel.
        IContainer previewPanel = mouseEvent.getSource() instanceof IContainer ? (IContainer)mouseEvent.getSource() : mouseEvent.getSource().getParent();
        
        if (highlight)
        {
            // Highlighting changes the panel background, while selection colors only the spacers,
            // so both can show at once.
            previewPanel.setBackground(UIColor.lightGray);
        }
        else
        {
            previewPanel.setBackground(null);
        }
    }
    
    /**
     * Helper method that creates a spacer which fills the space around a {@link UIIcon} and a {@link UILabel} in a component holding both.
     * 
     * @return A {@link UIPanel} that can be stretched to any bounds without visible effect.
     */
    private IComponent createSpacer()
    {
        UIPanel spacer = new UIPanel(null);
        spacer.setBackground(null);
        spacer.setPreferredSize(1, 1);
        return spacer;
    }
    
    /**
     * Colorizes the background of the spacers of the given preview panel.
     * 
     * @param preview The preview panel to be colorized.
     * @param color The color the preview panel is colorized with.
     */
    private void setPreviewColor(IContainer preview, IColor color)
    {
        // Indexes 0 to 3 are the four edge spacers added first in createImagePreview.
        preview.getComponent(0).setBackground(color);
        preview.getComponent(1).setBackground(color);
        preview.getComponent(2).setBackground(color);
        preview.getComponent(3).setBackground(color);
    }
    
    /**
     * Returns whether a specific image has been chosen for the application.
     * 
     * @return <code>true</code> if a specific background image has been chosen, false otherwise.
     */
    public boolean isCustomStyle()
    {
        return specialImageCheckBox.isSelected() && selectedPreview != null;
    }
    
    /**
     * Enables/disables the <code>imagePanel</code> and the label component of every preview.
     * 
     * @param enabled <code>true</code> to enable the image panel as well as the label of every preview, <code>false</code> to disable them.
     */
    private void setPreviewsEnabled(boolean enabled)
    {
        imagePanel.setEnabled(enabled);
        
        int count = imagePanel.getComponentCount();
        
        for (int i = 0; i < count; i++)
        {
            ((UIContainer)imagePanel.getComponent(i)).getComponent(5).setEnabled(enabled);
        }
    }
    
    /**
     * Helper method making the specified preview panel the selected preview panel. The previous selection is uncolored
     * and the new one is grayed.
     * 
     * @param preview The preview panel that will function as the selected preview panel.
     */
    private void setSelectedPreview(IComponent preview)
    {
        if (selectedPreview != null)
        {
            setPreviewColor(selectedPreview, null);
        }
        
        // A null preview clears the selection without coloring anything.
        selectedPreview = (UIPanel)preview;
        
        if (selectedPreview != null)
        {
            setPreviewColor(selectedPreview, UIColor.gray);
        }
    }
    
    /**
     * Grays the preview panel that is the source of <code>event</code>, making it the currently selected image.
     * Selecting the already selected image finishes the wizard.
     * 
     * @param event The {@link UIMouseEvent}.
     * @throws Throwable If finishing the wizard fails.
     */
    public void doSelect(UIMouseEvent event) throws Throwable
    {
        // Clicking an image also turns on the special image option.
        setPreviewsEnabled(true);
        specialImageCheckBox.setSelected(true);
        
        if (imagePanel.isEnabled())
        {
            IContainer oldSelection = selectedPreview;
            
            setSelectedPreview(event.getSource());
            
            // Clicking the already selected preview a second time finishes the wizard.
            if (oldSelection == selectedPreview)
            {
                getWizardFrame().finishWizard();
            }
        }
    }
    
    /**
     * Enables/disables the previews depending on the check box. Clears the selected preview if the check box is deselected.
     */
    public void doSpecialBackgroundImage()
    {
        boolean bSpecialBackgroundImage = specialImageCheckBox.isSelected();
        
        // Unchecking the box removes the frame and clears the selection, so isCustomStyle becomes
        // false.
        if (!bSpecialBackgroundImage && selectedPreview != null)
        {
            setPreviewColor(selectedPreview, null);
            selectedPreview = null;
        }
        
        setPreviewsEnabled(bSpecialBackgroundImage);
    }
    
    /**
     * Changes the <code>BACKGROUND</code> column of the <code>applications</code> data book to the currently selected image.
     * 
     * @throws Exception If the <code>applications</code> data book cannot be accessed.
     */
    public void processConfigure() throws Exception
    {
        IDataBook applicationsBook = getDataBook("applications");
        // The selected FILENAME is stored with a "?/" prefix; for example "x.png" becomes
        // "?/x.png".
        applicationsBook.setValue("BACKGROUND" , "?/" + getSelectedImageName());
    }
    
    /**
     * Copies the selected background image to the created application.
     * 
     * @throws Throwable If calling <code>copy</code> of the object <code>backgroundImages</code> fails.
     */
    public void processInstall() throws Throwable
    {
        // The server object backgroundImages is asked to copy the selected image into the
        // application with this ID.
        getWizardManager().getVisionX().getConnection().call("backgroundImages", "copy", new Object[]{getDataBook("applications").getValue("ID"), getSelectedImageName()});
    }

}
