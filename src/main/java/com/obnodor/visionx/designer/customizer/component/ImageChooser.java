package com.obnodor.visionx.designer.customizer.component;

import java.awt.BorderLayout;
import java.awt.Font;

import com.obnodor.rad.ui.swing.impl.SwingImage;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.ImageChooserWizard;

import javax.swing.ImageIcon;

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
import jvx.rad.ui.IImage;

/**
 * The <code>ImageChooser</code> is a component which allows to choose images using a wizard.
 * These images may be used for example in {@link UIComponent}s.
 */

public class ImageChooser extends UIPanel
{

	// =========================================================================
	// Private Members
	// =========================================================================

	private WizardManager wizardManager;

	/**
	 * This may be null, and then no notifications are sent (see notifyImageChanged and
	 * notifyImageRemoved).
	 */
	private IImageChooserListener listener;

	private UIFormLayout layout = new UIFormLayout();

	private UIBorderLayout previewLayout = new UIBorderLayout();

	private UIPanel previewPanel = new UIPanel();

	private UIIcon previewIcon = new UIIcon();

	private UILabel nameLabel = new UILabel();

	private UILabel sizeLabel = new UILabel();

	private UIButton chooseButton = new UIButton();

	private UIButton removeButton = new UIButton();

	private IImage initialImage;

	// =========================================================================
	// Constructor
	// =========================================================================

	/**
	 * Constructor of this class without listener.
	 * 
	 * @param pWizardManager the wizard manager
	 */
	protected ImageChooser(WizardManager pWizardManager)
	{
		this(pWizardManager, null);
	}

	/**
	 * Constructor of this class.
	 * 
	 * @param pWizardManager the wizard manager
	 * @param pListener the listener to notify
	 */
	public ImageChooser(WizardManager pWizardManager, IImageChooserListener pListener)
	{
		wizardManager = pWizardManager;
		listener = pListener;

		// The size text uses a 9-point plain variant of the default font, so it looks secondary to
		// the name.
		sizeLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.PLAIN, 9));

		previewIcon.setPreferredSize(64, 64);
		previewIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		previewIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		previewIcon.setBackground(UIColor.white);

		// Width is capped at 50, so long image names do not widen the chooser.
		nameLabel.setMaximumSize(50, Integer.MAX_VALUE);

		// A 1-pixel margin lets the gray panel background show as a border around the white icon.
		previewLayout.setMargins(1, 1, 1, 1);
		previewPanel.setLayout(previewLayout);
		previewPanel.setBackground(UIColor.gray);
		previewPanel.add(previewIcon, BorderLayout.CENTER);

		chooseButton.setText("Search...");
		chooseButton.setFocusable(false);
		chooseButton.setBackground(null);
		chooseButton.setMinimumSize(90, 0);
		chooseButton.eventAction().addListener(this, "doChoose");

		removeButton.setMargins(2, 2, 1, 1);
		removeButton.setToolTipText("Clear");
		removeButton.setImage(UIImage.getImage("REMOVE_SMALL"));
		removeButton.setFocusable(false);
		removeButton.setBackground(null);
		removeButton.setBorderOnMouseEntered(true);
		removeButton.eventAction().addListener(this, "doRemove");

		layout.setMargins(0, 0, 0, 0);
		layout.setVerticalGap(0);
		// The right anchor of the second-to-last column is set 2 pixels from the right edge, which
		// leaves room between the Search button and the remove button.
		layout.getColumnRightAnchor(-2).setPosition(-2);

		setLayout(layout);
		setBackground(null);

		// The preview spans from the first row to the second-to-last row. The Search and Clear
		// buttons sit in that row, to the right of the preview.
		add(previewPanel, layout.getConstraints(0, 0, 0, -2));
		add(nameLabel, layout.getConstraints(1, 0, -1, 0));
		add(sizeLabel, layout.getConstraints(1, 1, -1, 1));
		add(chooseButton, layout.getConstraints(1, -2, -2, -2));
		add(removeButton, layout.getConstraints(-1, -2));
	}

	// =========================================================================
	// Overwritten methods
	// =========================================================================

	@Override
	public void setEnabled(boolean pEnabled)
	{
		super.setEnabled(pEnabled);

		chooseButton.setEnabled(pEnabled);
		// Remove stays disabled while no image is selected, even when the chooser itself is
		// enabled.
		removeButton.setEnabled(pEnabled && getSelectedImage() != null);
		nameLabel.setEnabled(pEnabled);
		sizeLabel.setEnabled(pEnabled);
	}

	// =========================================================================
	// Public methods
	// =========================================================================

	/**
	 * Gets the <code>WizardManager</code> of this <code>ImageChooser</code>.
	 * 
	 * @return the <code>WizardManager</code>
	 */
	public WizardManager getWizardManager()
	{
		return wizardManager;
	}

	/**
	 * Sets the default image of this <code>ImageChooser</code>.
	 * 
	 * @param pImage the image
	 */
	public void setInitialImage(IImage pImage)
	{
		initialImage = pImage;
	}

	/**
	 * Gets the <code>IImage</code> that has been set via {@link #setInitialImage(IImage)}.
	 * 
	 * @return the <code>IImage</code>
	 */
	public IImage getInitialImage()
	{
		return initialImage;
	}

	/**
	 * Gets the <code>IImage</code> that is shown in this <code>ImageChooser</code>.
	 * 
	 * @return the <code>IImage</code>
	 */
	public IImage getSelectedImage()
	{
		return previewIcon.getImage();
	}

	/**
	 * Sets the <code>IImage</code> to show in this <code>ImageChooser</code>.
	 * 
	 * @param pImage the <code>IImage</code>
	 */
	public void setSelectedImage(IImage pImage)
	{
		// The remove button follows both the enabled state and whether there is an image, matching
		// setEnabled.
		removeButton.setEnabled(isEnabled() && pImage != null);

		if (pImage == null)
		{
			previewIcon.setImage(null);
			nameLabel.setText("<No Image>");
			// A single space keeps the size label at its text height when no image is shown.
			sizeLabel.setText(" ");
		}
		else
		{
			// The image is scaled to fit the 64x64 preview. It is wrapped again under its original
			// name, so getSelectedImage returns the scaled copy, not pImage.
			previewIcon.setImage(new SwingImage(pImage.getImageName(),
					ImageUtil.getScaledIcon((ImageIcon)pImage.getResource(), 64, 64, true)));
			if (pImage.getImageName() == null)
			{
				nameLabel.setText("<unknown>");
			}
			else
			{
				// The name is formatted through a cast to UIImage, which requires the image to be
				// a UIImage whenever it has a name.
				nameLabel.setText(VisionXUtil.formatImageName((UIImage)pImage));
			}
			sizeLabel.setText("(" + pImage.getWidth() + " x " + pImage.getHeight() + ")");
		}
	}

	// =========================================================================
	// Event-Handlers
	// =========================================================================

	/**
	 * Choose an image using a wizard.
	 * 
	 * @throws Throwable if do-method throws an exception
	 */
	public void doChoose() throws Throwable
	{
		// The wizard is opened non-modally. The result is read when its frame closes, not when
		// this method returns.
		wizardManager.showWizard(ImageChooserWizard.class, false).eventWizardFrameClosed().addListener(this, "doChangeImage");
	}

	/**
	 * Changes (or keeps) the selected image.
	 * 
	 * @throws Throwable if do-method throws an exception
	 */
	public void doChangeImage() throws Throwable
	{
		IImage lImage = (IImage)wizardManager.getWizardData("IMAGECHOOSER_IMAGE");

		// A null result, for example after the wizard was cancelled, keeps the current image and
		// sends no notification.
		if (lImage != null)
		{
			setSelectedImage(lImage);

			notifyImageChanged(lImage);
		}
	}

	/**
	 * Removes the selected image.
	 * 
	 * @throws Throwable if do-method throws an exception
	 */
	public void doRemove() throws Throwable
	{
		// The preview is cleared before the listener is told, so the listener already sees no
		// selected image.
		setSelectedImage(null);
		notifyImageRemoved();
	}

	// =========================================================================
	// Internal
	// =========================================================================

	/**
	 * Notifies the <code>IImageChooserListener</code>.
	 * 
	 * @param pImage the selected image
	 * @throws Throwable if do-method throws an exception
	 */
	protected void notifyImageChanged(IImage pImage) throws Throwable
	{
		if (listener != null)
		{
			listener.imageChanged(pImage);
		}
	}

	/**
	 * Notifies the <code>IImageChooserListener</code> that an image has been removed.
	 * 
	 * @throws Throwable if do-method throws an exception
	 */
	protected void notifyImageRemoved() throws Throwable
	{
		if (listener != null)
		{
			listener.imageRemoved();
		}
	}

}
