/*
 * Wraps a Vaadin check box behind the ICheckBox interface. The constructor registers one
 * value-change listener that turns user clicks into action events. Those events go through a
 * handler that eventAction creates lazily, and they carry whatever actionCommand holds at that
 * moment. Text, selection and image go straight to the Vaadin check box. The other button
 * properties (mouse-over and pressed images, accelerator, margins, alignments, gap, border and
 * default flags) are held in fields of this class and returned unchanged by their getters.
 */
package com.obnodor.rad.ui.vaadin.impl.component;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.server.Resource;
import com.vaadin.ui.CheckBox;

import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.component.ICheckBox;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * The Vaadin implementation of {@link ICheckBox}: a Vaadin {@link CheckBox}. A change of the value by the
 * user dispatches an action event with the action command. The caption is the text, the image its icon.
 */
public class VaadinCheckBox extends VaadinComponent<CheckBox> implements ICheckBox
{
	/** the action handler. */
	private ActionHandler eventAction;
	/** the image. */
	private IImage image;
	/** the mouse over image. */
	private IImage mouseOverImage;
	/** the pressed image. */
	private IImage pressedImage;
	/** the action command. */
	private String actionCommand;
	/** the accelerator. */
	private Key accelerator;
	/** the margins. */
	private IInsets margins;
	/** whether the image keeps its aspect ratio. */
	private boolean preserveAspectRatio = true;
	/** the gap between image and text. */
	private int imageTextGap = 4;
	/** the horizontal text position. */
	private int horizontalTextPosition = ALIGN_RIGHT;
	/** the vertical text position. */
	private int verticalTextPosition = ALIGN_CENTER;
	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_LEFT;
	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_CENTER;
	/** whether the border is painted. */
	private boolean borderPainted;
	/** whether the border is shown only on mouse over. */
	private boolean borderOnMouseEntered;
	/** whether the box is the default button. */
	private boolean defaultButton;
	/**
	 * Creates a new check box.
	 */
	public VaadinCheckBox()
	{
		super(new CheckBox());

		// Registered once per instance; the radio button subclass inherits it, because its
		// constructor runs this one first.
		resource.addValueChangeListener(pEvent ->
		{
			// Only changes the user makes in the browser count, so setSelected from code never
			// dispatches an action. If no handler has been requested through eventAction yet, the
			// change is dropped as well.
			if (pEvent.isUserOriginated() && eventAction != null)
			{
				try
				{
					// The command is read when the event is built, so a later setActionCommand
					// applies to the following clicks.
					eventAction.dispatchEvent(new UIActionEvent(getEventComponent(), UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, actionCommand));
				}
				catch (Throwable th)
				{
					// A failing listener is passed to ExceptionHandler.raise instead of being
					// thrown directly out of the value-change lambda.
					ExceptionHandler.raise(th);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		// The text is the Vaadin caption shown next to the box.
		return resource.getCaption();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		resource.setCaption(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSelected()
	{
		// A null value counts as not selected, because only Boolean.TRUE compares equal.
		return Boolean.TRUE.equals(resource.getValue());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelected(boolean pSelected)
	{
		// This change is not user-originated, so the listener from the constructor sends no action
		// event.
		resource.setValue(Boolean.valueOf(pSelected));
	}

	/**
	 * {@inheritDoc}
	 */
	public ActionHandler eventAction()
	{
		// Created on first request; until then value changes dispatch nothing. Later calls return
		// the same handler, so listeners accumulate on it.
		if (eventAction == null)
		{
			eventAction = new ActionHandler();
		}

		return eventAction;
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getImage()
	{
		return image;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImage(IImage pImage)
	{
		image = pImage;

		// Only an image whose resource is a Vaadin Resource becomes the icon; null or any other
		// resource clears the icon. The field still keeps pImage, so getImage returns exactly what
		// was passed.
		resource.setIcon(pImage == null || !(pImage.getResource() instanceof Resource) ? null : (Resource)pImage.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getMouseOverImage()
	{
		return mouseOverImage;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMouseOverImage(IImage pImage)
	{
		mouseOverImage = pImage;
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getPressedImage()
	{
		return pressedImage;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPressedImage(IImage pImage)
	{
		pressedImage = pImage;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getActionCommand()
	{
		return actionCommand;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setActionCommand(String pActionCommand)
	{
		// Read by the value-change listener each time it fires, not copied anywhere else.
		actionCommand = pActionCommand;
	}

	/**
	 * {@inheritDoc}
	 */
	public Key getAccelerator()
	{
		return accelerator;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAccelerator(Key pKey)
	{
		accelerator = pKey;
	}

	/**
	 * {@inheritDoc}
	 */
	public IInsets getMargins()
	{
		return margins;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMargins(IInsets pMargins)
	{
		margins = pMargins;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPreserveAspectRatio()
	{
		return preserveAspectRatio;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPreserveAspectRatio(boolean pPreserveAspectRatio)
	{
		preserveAspectRatio = pPreserveAspectRatio;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getImageTextGap()
	{
		return imageTextGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImageTextGap(int pImageTextGap)
	{
		imageTextGap = pImageTextGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalTextPosition()
	{
		return horizontalTextPosition;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalTextPosition(int pHorizontalPosition)
	{
		horizontalTextPosition = pHorizontalPosition;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalTextPosition()
	{
		return verticalTextPosition;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalTextPosition(int pVerticalPosition)
	{
		verticalTextPosition = pVerticalPosition;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		horizontalAlignment = pHorizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		verticalAlignment = pVerticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderPainted()
	{
		return borderPainted;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderPainted(boolean pBorderPainted)
	{
		borderPainted = pBorderPainted;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderOnMouseEntered()
	{
		return borderOnMouseEntered;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderOnMouseEntered(boolean pBorderOnMouseEntered)
	{
		borderOnMouseEntered = pBorderOnMouseEntered;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDefaultButton()
	{
		return defaultButton;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDefaultButton(boolean pDefault)
	{
		defaultButton = pDefault;
	}

}	// VaadinCheckBox
