/*
 * Chooses the header image of the styled work screen shown in the designed frame, using an
 * ImageChooser. updateCustomizer resolves the screen as the current ProjX application's content
 * for the frame and remembers the first image for restoreComponent. The chooser callbacks set or
 * clear the image and report the change. If the screen then holds a different image than
 * requested, the customizer refreshes from the screen so the chooser shows the image that actually
 * applies.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.IStyledWorkScreen;
import com.obnodor.visionx.designer.customizer.component.IImageChooserListener;
import com.obnodor.visionx.designer.customizer.component.ImageChooser;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.IFrame;

public class StyledWorkScreenImageCustomizer extends AbstractCustomizer implements IImageChooserListener
{

	private UIFormLayout uiFormLayout = new UIFormLayout();
		
	/**
	 * Also holds the initial image that restoreComponent writes back.
	 */
	private ImageChooser imageChooser;
	
	private IStyledWorkScreen screen;
	
	public StyledWorkScreenImageCustomizer(WizardManager wm)
	{
		super(wm);

		imageChooser = new ImageChooser(wm, this);
		
		uiFormLayout.setMargins(0, 0, 0, 0);
		setLayout(uiFormLayout);
		setBackground(null);
		
		add(imageChooser, uiFormLayout.getConstraints(0, 0, -1, 0));
	}

	@Override
	protected void restoreComponent()
	{
		screen.setHeaderImage(imageChooser.getInitialImage());
	}

	@Override
	protected void updateCustomizer(boolean pbInitial)
	{
		IComponent component = getComponent();
		if (component instanceof IFrame == false)
		{
			throw new IllegalArgumentException("Only IFrame is supported!");
		}

		// The screen object is looked up from the running application for this frame.
		screen = (IStyledWorkScreen)((ProjX)getWizardManager().getVisionX()
			.getCurrentApplication().getApplication())
			.getContent((IFrame)component);

		IImage image = screen.getHeaderImage();

		if (pbInitial)
		{
			//Remember the first image for restoreComponent.
			imageChooser.setInitialImage(image);
		}
		
		imageChooser.setSelectedImage(image);
	}
	
	@Override
	public void imageChanged(IImage piImage) throws Throwable
	{
		screen.setHeaderImage(piImage);
		
		notifyComponentChanged();
		
		// Compared by reference: if the screen kept a different object, the chooser is refreshed
		// to show it.
		if (screen.getHeaderImage() != piImage)
		{
			updateCustomizer(false);
		}
	}

	@Override
	public void imageRemoved() throws Throwable
	{
		screen.setHeaderImage(null);
		
		notifyComponentChanged();
		
		// If the screen still reports an image after removal, the chooser is refreshed to match.
		if (screen.getHeaderImage() != null)
		{
			updateCustomizer(false);
		}
	}
	
}
