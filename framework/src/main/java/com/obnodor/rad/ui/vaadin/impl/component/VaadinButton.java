/*
 * Wraps a Vaadin Button, which the base class keeps as the resource field, and maps the button
 * settings onto it through captions, icons, click shortcuts and Valo style classes. A click goes
 * through ActionForwarder to the lazily created action handler, with the modifier keys packed into
 * bits: 1 shift, 2 ctrl, 4 meta, 8 alt. setAccelerator reads the same bit layout back into a
 * Vaadin click shortcut. The default button flag and the accelerator share that one shortcut, and
 * clearing the flag restores the accelerator. Mouse-over and pressed images, margins, gaps and
 * alignments are stored and returned but are not applied to the Vaadin button.
 */
package com.obnodor.rad.ui.vaadin.impl.component;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.server.Resource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.themes.ValoTheme;

import jvx.rad.ui.IInsets;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * The web implementation of {@link IButton}: a Vaadin {@link Button}. A click dispatches an action
 * event with the action command. Positions and images are kept and shown through CSS classes.
 */
public class VaadinButton extends VaadinComponent<Button> implements IButton
{
	/** the style name of buttons without border. */
	public static final String STYLE_BORDERLESS = ValoTheme.BUTTON_BORDERLESS;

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
	private int horizontalAlignment = ALIGN_CENTER;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_CENTER;

	/** whether the border is painted. */
	private boolean borderPainted = true;

	/** whether the border is shown only on mouse over. */
	private boolean borderOnMouseEntered;

	/** whether the button is the default button. */
	private boolean defaultButton;

	/**
	 * Creates a new button.
	 */
	public VaadinButton()
	{
		this(new Button());
	}

	/**
	 * Creates a new button for the given Vaadin button.
	 *
	 * @param pButton the Vaadin button
	 */
	protected VaadinButton(Button pButton)
	{
		super(pButton);

		// The forwarder is registered once here. Clicks are lost only while no action handler
		// exists.
		resource.addClickListener(new ActionForwarder());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return resource.getCaption();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		resource.setCaption(pText);

		// The icon-only style depends on the text, so it is recomputed after every caption change.
		updateIconOnly();
	}

	/**
	 * Gives a button with an image and without text the icon-only style, which shows the image
	 * without the padding of a text, also in a small button.
	 */
	private void updateIconOnly()
	{
		String sText = resource.getCaption();

		// The style is added only when there is an icon and no text. With an image and text "",
		// the style is added; setting text "Save" removes it again.
		resource.setStyleName(ValoTheme.BUTTON_ICON_ONLY, resource.getIcon() != null && (sText == null || sText.length() == 0));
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

		// An image whose resource is not a Vaadin Resource gives no icon, yet it is still kept and
		// returned by getImage.
		resource.setIcon(pImage == null || !(pImage.getResource() instanceof Resource) ? null : (Resource)pImage.getResource());

		updateIconOnly();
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
	 * Sets the accelerator: pressing the key clicks the button.
	 *
	 * @param pKey the key or <code>null</code>
	 */
	public void setAccelerator(Key pKey)
	{
		accelerator = pKey;

		// Any earlier click shortcut is removed first, so the button keeps at most one.
		resource.removeClickShortcut();

		if (pKey != null)
		{
			// The bits match those packed in ActionForwarder. Modifiers 3 give SHIFT and CTRL.
			int iModifiers = pKey.getModifiers();
			// Four slots are enough for all modifiers, and the unused slots are cut off before
			// use.
			int[] modifiers = new int[4];
			int iCount = 0;

			if ((iModifiers & 1) != 0)
			{
				modifiers[iCount++] = com.vaadin.event.ShortcutAction.ModifierKey.SHIFT;
			}

			if ((iModifiers & 2) != 0)
			{
				modifiers[iCount++] = com.vaadin.event.ShortcutAction.ModifierKey.CTRL;
			}

			if ((iModifiers & 4) != 0)
			{
				modifiers[iCount++] = com.vaadin.event.ShortcutAction.ModifierKey.META;
			}

			if ((iModifiers & 8) != 0)
			{
				modifiers[iCount++] = com.vaadin.event.ShortcutAction.ModifierKey.ALT;
			}

			// copyOf trims the array to the modifiers actually found, so with modifiers 3 it
			// passes two entries.
			resource.setClickShortcut(pKey.getKeyCode(), java.util.Arrays.copyOf(modifiers, iCount));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ActionHandler eventAction()
	{
		// The handler is created on first request. Until then ActionForwarder dispatches nothing.
		if (eventAction == null)
		{
			eventAction = new ActionHandler();
		}

		return eventAction;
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
	 * Sets the horizontal text position: text left of the image gets the style class
	 * <code>icon-align-right</code>.
	 *
	 * @param pHorizontalPosition the position
	 */
	public void setHorizontalTextPosition(int pHorizontalPosition)
	{
		horizontalTextPosition = pHorizontalPosition;

		// Both style classes depend on both positions, so they are recomputed together.
		updatePositionStyles();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalTextPosition()
	{
		return verticalTextPosition;
	}

	/**
	 * Sets the vertical text position: text below or above the image gets the style class
	 * <code>icon-align-top</code>.
	 *
	 * @param pVerticalPosition the position
	 */
	public void setVerticalTextPosition(int pVerticalPosition)
	{
		verticalTextPosition = pVerticalPosition;

		updatePositionStyles();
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
	 * Sets whether the border is painted. A button without border gets the borderless style.
	 *
	 * @param pBorderPainted <code>true</code> to paint the border
	 */
	public void setBorderPainted(boolean pBorderPainted)
	{
		borderPainted = pBorderPainted;

		// Only the borderless style class is toggled here. The flag itself is stored for
		// isBorderPainted.
		if (pBorderPainted)
		{
			resource.removeStyleName(STYLE_BORDERLESS);
		}
		else
		{
			resource.addStyleName(STYLE_BORDERLESS);
		}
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

		if (pBorderOnMouseEntered)
		{
			// The class is added for the theme's CSS to match and has no other effect in this
			// class.
			resource.addStyleName("borderonmouseentered");
		}
		else
		{
			resource.removeStyleName("borderonmouseentered");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDefaultButton()
	{
		return defaultButton;
	}

	/**
	 * Sets whether the button is the default button: it gets the primary style and the enter key.
	 *
	 * @param pDefault <code>true</code> for the default button
	 */
	public void setDefaultButton(boolean pDefault)
	{
		defaultButton = pDefault;

		if (pDefault)
		{
			// Enter becomes the click shortcut, in place of any accelerator.
			resource.addStyleName(ValoTheme.BUTTON_PRIMARY);
			resource.setClickShortcut(com.vaadin.event.ShortcutAction.KeyCode.ENTER);
		}
		else
		{
			resource.removeStyleName(ValoTheme.BUTTON_PRIMARY);
			// Turning the flag off restores the stored accelerator's shortcut, or leaves none when
			// no accelerator is set.
			setAccelerator(accelerator);
		}
	}

	/**
	 * Sets the style classes of the text position.
	 */
	private void updatePositionStyles()
	{
		// Text on the left of a vertically centered image gets icon-align-right. The defaults,
		// right and center, give neither class.
		if (horizontalTextPosition == ALIGN_LEFT && verticalTextPosition == ALIGN_CENTER)
		{
			resource.addStyleName(ValoTheme.BUTTON_ICON_ALIGN_RIGHT);
		}
		else
		{
			resource.removeStyleName(ValoTheme.BUTTON_ICON_ALIGN_RIGHT);
		}

		// Text centered horizontally and above or below the image gets icon-align-top. ALIGN_TOP
		// and ALIGN_BOTTOM both give this same class.
		if (verticalTextPosition != ALIGN_CENTER && horizontalTextPosition == ALIGN_CENTER)
		{
			resource.addStyleName(ValoTheme.BUTTON_ICON_ALIGN_TOP);
		}
		else
		{
			resource.removeStyleName(ValoTheme.BUTTON_ICON_ALIGN_TOP);
		}
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * Dispatches button clicks as action events.
	 */
	private final class ActionForwarder implements ClickListener
	{
		/**
		 * {@inheritDoc}
		 */
		public void buttonClick(ClickEvent pEvent)
		{
			// Without a handler the click is ignored, so no event objects are built.
			if (eventAction != null)
			{
				// Shift and alt held together give 1 | 8 = 9.
				int iModifiers = (pEvent.isShiftKey() ? 1 : 0) | (pEvent.isCtrlKey() ? 2 : 0) | (pEvent.isMetaKey() ? 4 : 0) | (pEvent.isAltKey() ? 8 : 0);

				try
				{
					// The event carries the stored action command and the time of dispatch, with
					// the component reported by getEventComponent as its source.
					eventAction.dispatchEvent(new UIActionEvent(getEventComponent(), UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(),
							iModifiers, actionCommand));
				}
				catch (Throwable th)
				{
					// An exception from any action listener goes to ExceptionHandler instead of
					// back into Vaadin's click handling.
					ExceptionHandler.raise(th);
				}
			}
		}

	}	// ActionForwarder

}	// VaadinButton
