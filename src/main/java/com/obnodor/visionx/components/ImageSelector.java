package com.obnodor.visionx.components;

import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.ImageChooserWizard;

import java.awt.BorderLayout;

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
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IImage;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * Provides a simple, light-weight image selector widget that can be placed
 * in any application.
 */
public final class ImageSelector extends UIPanel
{
	/** Defines the placeholder image for a not existing image. */
	private final static UIImage placeholderImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/app_placeholder_noframe.png");
	/** Defines the small placeholder image for a not existing image. */
	private final static UIImage smallPlaceholderImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/app_placeholder_noframe_small.png");

	/** WizardManager showing sub wizard, this needs to be present, but may be null if no wizards may
	 * appear. */
	private WizardManager wizardManager;
	
	/** The layout manager. */
	private UIFormLayout layout = new UIFormLayout();
	
	/** Button used to clear image to placeholder. */
	private UIButton clearButton;
	
	/** Button used to open image selection dialog. */
	private UIButton searchButton;
	
	/** The data book. */
	private IDataBook dataBook;
	
	/** The control used to load and display the image and the background color. */
	private UIIcon imageIcon;
	
	/** The actually selected image name. */
	private UILabel nameLabel;
	
	/** The size of the image. */
	private UILabel sizeLabel;
	
	/** The column containing the image name. */
	private String imageColumn;
	
	/** The row index for the image selector, -1 is a pseudo row holding the actual,
	 * current row. */
	private int row = -1;
	
	/** The size in which the image will be displayed in the imageIcon control. */
	private int imageSize;
	
	/**
	 * Creates a new ImageSelector used to select an image for the
	 * selected row of the databook.
	 * 
	 * @param wizardManager
	 * 			The wizard manager used to display the content wizard
	 * @param imageSize
	 * 			The pixel size in which the image will appear
	 * @param dataBook
	 * 			The databook with which this selector will work
	 * @param imageColumn
	 * 			The name of the columns used to indicate the image name
	 * @throws ModelException
	 * 			Any exceptions that may occur
	 */
	public ImageSelector(WizardManager wizardManager, int imageSize, IDataBook dataBook, String imageColumn) throws ModelException
	{
		// This constructor follows the selected row, so it listens for row selection; the
		// fixed-row constructor does not.
		this.dataBook = dataBook;
		this.imageSize = imageSize;
		this.imageColumn = imageColumn;
		this.wizardManager = wizardManager;
		
		buildUI();
		
		this.dataBook.eventAfterRowSelected().addListener(this, "doRefresh");
	}

	/**
	 * Creates a new ImageSelector used to select an image for the
	 * given row of the databook.
	 * 
	 * @param wizardManager
	 * 			The wizard manager used to display the content wizard
	 * @param imageSize
	 * 			The pixel size in which the image will appear
	 * @param dataBook
	 * 			The databook with which this selector will work
	 * @param row
	 * 			The row for which this selector is working
	 * @param imageColumn
	 * 			The name of the columns used to indicate the image name
	 * @throws ModelException
	 * 			Any exceptions that may occur
	 */
	public ImageSelector(WizardManager wizardManager, int imageSize, IDataBook dataBook, int row, String imageColumn) throws ModelException
	{
		this.dataBook = dataBook;
		// A row of 0 or above pins the selector to that row; -1 means the current selected row.
		this.row = row;
		this.imageSize = imageSize;
		this.imageColumn = imageColumn;
		this.wizardManager = wizardManager;
		
		buildUI();
	}
	
	/**
	 * Inits the ui.
	 */
	private void buildUI() throws ModelException
	{
		this.imageIcon = new UIIcon();
		this.imageIcon.setBackground(VisionXUtil.COLOR_APP_THUMBNAIL_BACKGROUND);
		this.imageIcon.setPreferredSize(this.imageSize, this.imageSize);
		this.imageIcon.setSize(this.imageSize, this.imageSize);
		this.imageIcon.setMinimumSize(this.imageSize, this.imageSize);
		
		UIBorderLayout borderLayout = new UIBorderLayout();
		borderLayout.setMargins(1, 1, 1, 1);
		UIPanel framePanel = new UIPanel();
		framePanel.setBackground(new UIColor(151,167,177));
		framePanel.setLayout(borderLayout);
		framePanel.add(this.imageIcon, BorderLayout.CENTER);
		
		this.nameLabel = new UILabel("<No Image>");
		this.sizeLabel = new UILabel("   ");

		this.searchButton = new UIButton("Search...");
		searchButton.setBackground(null);
        searchButton.eventAction().addListener(this, "doSelectImage");
		
		this.clearButton = new UIButton("");
		this.clearButton.eventAction().addListener(this, "doClearImage");
		this.clearButton.setBackground(null);
		this.clearButton.setBorderOnMouseEntered(true);
		this.clearButton.setFocusable(false);
		this.clearButton.setImage(UIImage.getImage("REMOVE_SMALL"));
		this.clearButton.setMargins(2, 2, 1, 1);
		this.clearButton.setToolTipText("Clear");

		// The anchor configuration fixes the right anchor of the first column and bottom anchor at
		// imageSize, so the frame is always a square of that size; for 64 both are 64.
		this.layout.setAnchorConfiguration("r0=" + this.imageSize + ",b2=" + this.imageSize);
		this.layout.setMargins(0, 0, 0, 0);
		
		setLayout(this.layout);
		
		// Set base layout
		add(framePanel,				this.layout.getConstraints(0, 0, 0, -2));
		add(this.searchButton,		this.layout.getConstraints(1, -2, 1, -2));
		add(this.clearButton,		this.layout.getConstraints(2, -2, 2, -2));
		
		// Set visibilities and actual layout
		setEditable(true);
		
		// Enforce initial reload of name/size and image
		doRefresh();
	}
	
	/**
	 * Determine whether this component it editable, in case not, the buttons will
	 * not be visible.
	 * 
	 * @return
	 * 			false if this selector is readonly
	 */
	public boolean isEditable()
	{
		// Editability is read from the search button's visibility; no separate flag is kept.
		return this.searchButton.isVisible();
	}
	
	/**
	 * Returns the image background of this component.
	 * 
	 * @return
	 * 			The background
	 */
	public IColor getImageBackground()
	{
		return this.imageIcon.getBackground();
	}
	
	/**
	 * Set this component editable, in case it will be set
	 * a not editable component, the buttons will be only
	 * invisible.
	 * 
	 * @param editable
	 * 			false if this seletor should be readonly
	 */
	public void setEditable(boolean editable)
	{
		this.searchButton.setVisible(editable);
		this.clearButton.setVisible(editable);

		// Position the name and size labels
		if (!editable)
		{
			// Each call re-adds the labels, which replaces their earlier constraints, so
			// setEditable can be called repeatedly.
			add(this.nameLabel, layout.getConstraints(1, 0, -1, 0));
			add(this.sizeLabel, layout.getTopAlignedConstraints(1, 1, -1, -2));
		}
		else
		if (this.imageSize < 80)
		{
			add(this.nameLabel, layout.getLeftAlignedConstraints(1, 0));

			IConstraints nameConstraints = layout.getConstraints(this.nameLabel);
			
			add(this.sizeLabel, layout.getConstraints(nameConstraints.getTopAnchor(), 
													  layout.createAnchor(nameConstraints.getRightAnchor(), layout.getHorizontalGap()), 
													  nameConstraints.getBottomAnchor(), 
													  layout.getRightMarginAnchor()));
		}
		else
		{
			add(this.nameLabel, layout.getConstraints(1, 0, -1, 0));
			add(this.sizeLabel, layout.getTopAlignedConstraints(1, 1, -1, -2));
		}
	}
	
	/**
	 * Set the background surrounding the image.
	 * 
	 * @param imageBackground
	 * 			Color for image background, null defaults to default color
	 */
	public void setImageBackground(IColor imageBackground)
	{
		if (imageBackground == null)
		{
			this.imageIcon.setBackground(VisionXUtil.COLOR_APP_THUMBNAIL_BACKGROUND);
		}
		else
		{
			this.imageIcon.setBackground(imageBackground);
		}
	}
	
	/**
	 * Displays the given image.
	 * 
	 * @param image
	 *            to be displayed , null for placeholder
	 * @param store
	 *            whether the image name should be written to the databook
	 * @throws ModelException
	 *             If anything fails
	 */
	private void showImage(IImage image, boolean store) throws ModelException
	{
		if (image != null)
		{
			this.imageIcon.setImage(image);
			this.nameLabel.setText(VisionXUtil.formatImageName(image));

			this.sizeLabel.setText("(" + image.getWidth() + " x " + image.getHeight() + ")");

			// Images larger than the icon are aligned with 3, smaller ones with 1; both axes are
			// checked separately.
			if (image.getWidth() > this.imageIcon.getSize().getWidth())
			{
				this.imageIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
			}
			else
			{
				this.imageIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			}

			if (image.getHeight() > this.imageIcon.getSize().getHeight())
			{
				this.imageIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
			}
			else
			{
				this.imageIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
			}

			// Writing selects this selector's row first when it is pinned to one, so the value
			// goes to the right row.
			if (store)
			{
				if (this.row >= 0)
				{
					this.dataBook.setSelectedRow(this.row);
				}
				
				this.dataBook.setValue(this.imageColumn, image.getImageName());
			}
		}
		else
		{
			// Below 80 pixels the small placeholder is used; hasImage treats either placeholder as
			// no image.
			if (this.imageSize < 80)
			{
				this.imageIcon.setImage(smallPlaceholderImage);
			}
			else
			{
				this.imageIcon.setImage(placeholderImage);
			}

			this.nameLabel.setText("<No Image>");
			this.sizeLabel.setText("   ");
			
			this.imageIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			this.imageIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);

			if (store)
			{
				if (this.row >= 0)
				{
					this.dataBook.setSelectedRow(this.row);
				}
				
				this.dataBook.setValue(this.imageColumn, null);
			}
		}
	}

	/**
	 * Whether the selector currently holds an image that is not the placeholder image.
	 * 
	 * @return true if placeholder not set
	 */
	public boolean hasImage()
	{
		IImage image = this.imageIcon.getImage();
		
		// Compared by identity: only the two shared placeholder instances count as no image.
		return image != null && image != placeholderImage && image != smallPlaceholderImage;
	}

	/**
	 * Resets the current image to the placeholder and clears the
	 * image name in the current row.
	 * 
	 */
	public void doClearImage() throws ModelException
	{
		showImage(null, true);
	}

	/**
	 * Update currently shown image from the selected row or from the configured row. Shows the placeholder
	 * if no image name is set.
	 *
	 */
	public void doRefresh() throws ModelException
	{
		// With no selected row and no pinned row, the placeholder is shown; the code below still
		// runs after this.
		if (this.dataBook.getSelectedRow() < 0 && this.row < 0)
		{
			showImage(null, false);
		}
		
		if (this.row >= 0)
		{
			// Refreshing a pinned selector changes the databook's selected row as a side effect.
			this.dataBook.setSelectedRow(this.row);
		}
		
		String imageName = this.dataBook.getValueAsString(this.imageColumn);
		
		// Null and empty names both show the placeholder; refresh never writes to the databook.
		if (!StringUtil.isEmpty(imageName))
		{
			showImage(UIImage.getImage(imageName), false);
		}
		else
		{
			showImage(null, false);
		}
	}
	
	/**
	 * Opens an image wizard.
	 *
	 * @throws Throwable
	 *             If anything fails
	 */
	public void doSelectImage() throws Throwable
	{
		WizardFrame imageChooser = this.wizardManager.showWizard(ImageChooserWizard.class);
		// The listener reads the chosen image from the wizard data once the frame closes.
		imageChooser.setIgnoreRestoreOnClose(true);
		imageChooser.eventWizardFrameClosed().addListener(this, "doStoreImage");
	}

	/**
	 * Get image chosen by the image wizard and updates the displayed image.
	 *
	 * @throws ModelException
	 *             If updating the image name fails
	 */
	public void doStoreImage() throws ModelException 
	{
		UIImage image = (UIImage)this.wizardManager.getWizardData("IMAGECHOOSER_IMAGE");
		

		// Closing the wizard without a choice leaves the image and the stored value unchanged.
		if (image != null)
		{
			this.showImage(image, true);
		}
	}
}
