package com.obnodor.visionx.designer.customizer;

import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.application.genui.responsive.IResponsiveComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;

/**
 * Class for customizer.
 */
public class ResponsiveComponentCustomizer extends AbstractCustomizer
{

	/** the panels forms layout manager. */
	private UIFormLayout formLayout = new UIFormLayout();
	/** Check box to toggle the responsive layout. */
	private UICheckBox responsiveCheckBox = new UICheckBox();
	/** Button to reset responsiveness. */
	private UIButton clearButton = new UIButton();
	
	/** The own copy of the responsive attribute. */
	private Boolean savedResponsive;
	
	/** 
	 * Creates a new {@link ResponsiveComponentCustomizer}.
	 * @param pcmWizard wizard manager customizer was started by. 
	 */
	public ResponsiveComponentCustomizer(WizardManager pcmWizard)
	{
		super(pcmWizard);
		
		// Boolean Values
		//---------------------------------------------------------------------
		responsiveCheckBox.setText("Responsive Layout");
		responsiveCheckBox.eventAction().addListener(this, "doSetResponsive");
		
		clearButton.setMargins(2, 2, 1, 1);
		clearButton.setToolTipText("Clear");
		UIImage clearButtonIcon = UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png");
		clearButton.setImage(clearButtonIcon);
		clearButton.setFocusable(false);
		clearButton.setBackground(null);
		clearButton.setBorderOnMouseEntered(true);
		clearButton.eventAction().addListener(this, "doClearResponsive");
		
		// The Form Layout
		formLayout.setMargins(0, 0, 0, 0);
		
		setLayout(formLayout);
		setBackground(null);
		add(responsiveCheckBox, formLayout.getConstraints(0, 0, -2, 0));
		add(clearButton, formLayout.getConstraints(-1, 0));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		// savedResponsive may be null, meaning the flag was never set explicitly; passing null
		// restores that unset state.
		IResponsiveComponent responsiveComponent = (IResponsiveComponent)getComponent();
		responsiveComponent.setResponsive(savedResponsive);
	}
	
	/**
	 * Set the ValueComponents to the new Values.
	 * @param isNewComponent if the the given component is new. 
	 */
	@Override
	protected void updateCustomizer(boolean isNewComponent)
	{
		// Get The Designer's Component
		IResponsiveComponent responsiveComponent = (IResponsiveComponent)getComponent();
		
		Boolean responsive = responsiveComponent.isResponsive();
		 
		// When no explicit value is set, the check box shows true and null is stored, so
		// cancelling returns to unset rather than fixing it to the current value.
		if (responsiveComponent.isResponsiveSet())
		{
			responsiveCheckBox.setSelected(responsive);
		}
		else
		{
			responsiveCheckBox.setSelected(true);
			responsive = null;
		}
		
		// Save Old State
		if (isNewComponent)
		{
			savedResponsive = responsive;
		}
	}
	
	/**
	 * Sets the responsive flag.
	 * 
	 * @throws Exception if any error occurred.
	 */
	public void doSetResponsive() throws Exception
	{
		IResponsiveComponent responsiveComponent = (IResponsiveComponent)getComponent();
		responsiveComponent.setResponsive(responsiveCheckBox.isSelected());
		
		notifyComponentChanged();
	}

	/**
	 * Clears the responsive flag.
	 * 
	 * @throws Exception if any error occurred.
	 */
	public void doClearResponsive() throws Exception
	{
		IResponsiveComponent responsiveComponent = (IResponsiveComponent)getComponent();
		// Null removes the explicit setting; the check box shows true, the same as in
		// updateCustomizer for an unset flag.
		responsiveComponent.setResponsive(null);
		responsiveCheckBox.setSelected(true);
		
		notifyComponentChanged();
	}
	
}
