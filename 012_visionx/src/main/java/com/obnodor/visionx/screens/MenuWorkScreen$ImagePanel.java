package com.obnodor.visionx.screens;

import com.obnodor.rad.ui.swing.impl.SwingImage;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.ImageChooserWizard;

import javax.swing.ImageIcon;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.layout.IFormLayout;

/** 
 * The Class ImagePanel.
 */
public class MenuWorkScreen$ImagePanel extends UIPanel
{
  
  /** Form layout. */
  private UIFormLayout formLayout = new UIFormLayout();
  
  /** Border layout. */
  private UIBorderLayout borderLayout = new UIBorderLayout();
  
  /** Panel used to paint the border and the background. */
  private UIPanel iconPanel = new UIPanel();

  /** Icon component itself. */
  private UIIcon iconComponent = new UIIcon();
  
  /** Icon name label. */
  private UILabel nameLabel = new UILabel();
  
  /** Icon size label. */
  private UILabel sizeLabel = new UILabel();
  
  /** Choose button. */
  private UIButton chooseButton = new UIButton();
  
  /** Removal button. */
  private UIButton clearButton = new UIButton();
  
  /** The data book currently used for editing the images. */
  private IDataBook dataBook;

  /** The column name for the image source. */
  private String columnName;
  
  /** The icon size. */
  private int iconSize;

  /** the wizard manager for firing the image search window. */
  private WizardManager wizardManager;

  /**
   * Creates a new instance of <code>ImagePanel</code>.
   * 
   * @param wizardManager the wizard manager for the image search
   * @param dataBook the data book of every image
   * @param columnName the name of the image source column
   * @param iconSize size of the icon.
   */
  public MenuWorkScreen$ImagePanel(WizardManager wizardManager, IDataBook dataBook, String columnName, int iconSize)
  {
    this.wizardManager = wizardManager;
    this.dataBook = dataBook;
    this.columnName = columnName;
    this.iconSize = iconSize;
    buildUi();
  }
  
  /**
   * Builds up the UI.
   */
  private void buildUi()
  {
    iconComponent.setPreferredSize(48, 48);
    iconComponent.setHorizontalAlignment(1);
    iconComponent.setVerticalAlignment(1);
    iconComponent.setBackground(UIColor.white);
    
    borderLayout.setMargins(1, 1, 1, 1);

    iconPanel.setLayout(borderLayout);
    iconPanel.setBackground(UIColor.gray);
    iconPanel.add(iconComponent, "Center");
    
    chooseButton.setText("Search...");
    chooseButton.setFocusable(false);
    chooseButton.setBackground(null);
    chooseButton.eventAction().addListener(this, "doChoose");
    
    // easier to see clear button
    clearButton.setMargins(2, 2, 1, 1);
    clearButton.setToolTipText("Clear");
    clearButton.setImage(UIImage.getImage("REMOVE_SMALL"));
    clearButton.setFocusable(false);
    clearButton.setBackground(null);
    clearButton.setBorderOnMouseEntered(true);
    clearButton.eventAction().addListener(this, "doRemove");
    
    // layout the elements in an optimal way
    setBackground(null);
    
    formLayout.setHorizontalAlignment(3);
    formLayout.setMargins(0, 0, 0, 0);
    formLayout.setVerticalGap(0);
    setLayout(formLayout);

    // The icon box spans both rows in column 0, with the name and size labels on the top row and
    // the buttons on the bottom row.
    add(iconPanel, formLayout.getConstraints(0, 0, 0, -1));
    add(nameLabel, formLayout.getLeftAlignedConstraints(1, 0));
    add(sizeLabel, formLayout.getConstraints(2, 0));
    add(chooseButton, formLayout.getLeftAlignedConstraints(1, -1));
    add(clearButton, formLayout.getConstraints(2, -1));
    
    IFormLayout.IConstraints chooseButtonConstraints = 
      (IFormLayout.IConstraints)formLayout.getConstraints(chooseButton);
    IFormLayout.IConstraints clearButtonConstraints = 
      (IFormLayout.IConstraints)formLayout.getConstraints(clearButton);
    
    // The clear button and the size label are anchored to the right edge of their neighbour rather
    // than to a column, so they follow right after it and do not stretch to the panel's edge.
    clearButtonConstraints.setLeftAnchor(formLayout.createAnchor(
        chooseButtonConstraints.getRightAnchor(), formLayout.getHorizontalGap()));
    clearButtonConstraints.setRightAnchor(null);
    
    IFormLayout.IConstraints nameLabelConstraints = 
      (IFormLayout.IConstraints)formLayout.getConstraints(nameLabel);
    IFormLayout.IConstraints sizeLabelConstraints = 
      (IFormLayout.IConstraints)formLayout.getConstraints(sizeLabel);

    sizeLabelConstraints.setLeftAnchor(formLayout.createAnchor(
        nameLabelConstraints.getRightAnchor(), formLayout.getHorizontalGap()));
    sizeLabelConstraints.setRightAnchor(null);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    
    chooseButton.setEnabled(enabled);
    try
    {
      // display the clear button only if there is something to clear
      clearButton.setEnabled(enabled && dataBook.getValueAsString(columnName) != null);
    }
    catch (Exception ex)
    {
    }
    
    nameLabel.setEnabled(enabled);
    sizeLabel.setEnabled(enabled);
    
    if (enabled)
    {
      iconComponent.setBackground(UIColor.white);
    }
    else
    {
      iconComponent.setBackground(UIColor.controlReadOnlyBackground);
    }
  }
  
  /**
   * Searches for an image.
   * 
   * @throws Throwable if the image search fails. 
   */
  public void doChoose() throws Throwable
  {
    WizardFrame wizardFrame = wizardManager.showWizard(ImageChooserWizard.class);
    // The wizard's close is not taken as a reason to restore rows, so the image saved in
    // doStoreImage is kept.
    wizardFrame.setIgnoreRestoreOnClose(true);
    wizardFrame.eventWizardFrameClosed().addListener(this, "doStoreImage");
  }
  
  /**
   * Stores the selected image.
   * 
   * @throws Exception if any exception occurs
   */
  public void doStoreImage() throws Exception
  {
    // Null when the chooser was closed without choosing an image; the stored value is then kept
    // and only the display is refreshed.
    String imageName = (String)wizardManager.getWizardData("IMAGECHOOSER_IMAGE_NAME"); 
    if (imageName != null)
    {
      dataBook.setValue(columnName, imageName);
      dataBook.saveSelectedRow();
    }
    doRefresh();
  }
  
  /**
   * Removes the image reference.
   * 
   * @throws ModelException if the image removal fails
   */
  public void doRemove() throws ModelException
  {
    dataBook.setValue(columnName, null);
    dataBook.saveSelectedRow();
    doRefresh();
  }
  
  /**
   * Refreshes member components for the current image.
   * 
   * @throws ModelException if data cannot be fetched
   */
  public void doRefresh() throws ModelException
  {
    String imageName = dataBook.getValueAsString(columnName);
    boolean showNoImage = false;
    if (imageName == null)
    {
      showNoImage = true;
    }
    else
    {
      UIImage image = UIImage.getImage(imageName);
      if (image != null)
      {
        iconComponent.setImage(new SwingImage(
            image.getImageName(), 
            ImageUtil.getScaledIcon((ImageIcon)image.getResource(), iconSize, iconSize, true)));
        nameLabel.setText(VisionXUtil.formatImageName(image));
        sizeLabel.setText("(" + image.getWidth() + " x " + image.getHeight() + ")");
      }
      else
      {
        showNoImage = true;
      }
    }

    if (showNoImage)
    {
      iconComponent.setImage(null);
      nameLabel.setText("<No Image>");
      sizeLabel.setText(null);
    }
    
    // The clear button is enabled whenever there is a name to clear, even one whose image did not
    // load.
    clearButton.setEnabled(imageName != null);
  }
}
