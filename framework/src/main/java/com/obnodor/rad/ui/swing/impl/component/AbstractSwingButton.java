/*
 * Adapts a Swing AbstractButton to the IButton interface: most properties pass straight to the
 * wrapped button, while images, accelerator, default flag and the action handler are also kept in
 * fields. Each Swing action event is turned into a UIActionEvent and dispatched to the lazily
 * created action handler. The accelerator is bound in the window-wide input map and clicks the
 * button. The default-button flag is applied again whenever the button's parent changes, because
 * the root pane is only known once the button sits in a window.
 */
package com.obnodor.rad.ui.swing.impl.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.obnodor.rad.ui.swing.ext.JVxButton;
import com.obnodor.rad.ui.swing.impl.SwingComponent;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.event.UIActionEvent;

/**
 * The base of the Swing buttons: text, images, accelerator and the action event.
 *
 * @param <C> the type of the Swing button
 */
public abstract class AbstractSwingButton<C extends AbstractButton> extends SwingComponent<C> implements IButton
{
	/** the key of the accelerator action. */
	private static final String ACCELERATOR_ACTION = "jvx.rad.ui.accelerator";

	/** the action handler. */
	private ActionHandler eventAction;

	/** the accelerator. */
	private Key accelerator;

	/** the image. */
	private IImage image;

	/** the mouse over image. */
	private IImage mouseOverImage;

	/** the pressed image. */
	private IImage pressedImage;

	/** whether the aspect ratio of the image is kept. */
	private boolean preserveAspectRatio = true;

	/** whether the border is painted only while the mouse is over the button (for other than JVxButton). */
	private boolean borderOnMouseEntered;

	/** whether this is the default button of its window. */
	private boolean defaultButton;

	/**
	 * Creates a button for a Swing button.
	 *
	 * @param pButton the Swing button
	 */
	protected AbstractSwingButton(C pButton)
	{
		super(pButton);

		pButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent pEvent)
			{
				// eventAction is passed as it stands, which is null until eventAction() is first
				// called.
				dispatch(eventAction, new UIActionEvent(getSourceForEvents(), UIActionEvent.ACTION_PERFORMED, pEvent.getWhen(),
														getModifiersOf(pEvent), pEvent.getActionCommand()));
			}
		});

		pButton.addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent pEvent)
			{
				// Only parent changes matter: a button that gets its flag before being placed in a
				// window has no root pane when setDefaultButton runs, so the flag is applied again
				// here.
				if ((pEvent.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
				{
					updateDefaultButton();
				}
			}
		});
	}

	/**
	 * Gets the modifiers of an action event.
	 *
	 * @param pEvent the event
	 * @return the modifiers
	 */
	private static int getModifiersOf(ActionEvent pEvent)
	{
		return pEvent.getModifiers();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return resource.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		resource.setText(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getActionCommand()
	{
		return resource.getActionCommand();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setActionCommand(String pActionCommand)
	{
		resource.setActionCommand(pActionCommand);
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
		// The old key stroke is removed before the new key is stored, so replacing or clearing an
		// accelerator leaves no stale binding in the input map.
		if (accelerator != null)
		{
			KeyStroke old = SwingUtil.toKeyStroke(accelerator);

			resource.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(old);
		}

		accelerator = pKey;

		if (pKey != null)
		{
			// The key stroke is mapped to a fixed action name, and the action map entry under that
			// name is replaced on every call.
			resource.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(SwingUtil.toKeyStroke(pKey), ACCELERATOR_ACTION);
			resource.getActionMap().put(ACCELERATOR_ACTION, new AbstractAction()
			{
				public void actionPerformed(ActionEvent pEvent)
				{
					// WHEN_IN_FOCUSED_WINDOW fires even when the button lacks focus, so disabled
					// or hidden buttons are skipped; doClick(0) clicks without the pressed delay
					// and fires the normal action listeners.
					if (resource.isEnabled() && resource.isShowing())
					{
						resource.doClick(0);
					}
				}
			});
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ActionHandler eventAction()
	{
		// Created on first request and kept, so all callers share one handler.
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
		resource.setIcon(SwingUtil.toIcon(pImage));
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
		// Rollover must be enabled for the rollover icon to show; it stays enabled even when the
		// image is cleared.
		resource.setRolloverEnabled(true);
		resource.setRolloverIcon(SwingUtil.toIcon(pImage));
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
		resource.setPressedIcon(SwingUtil.toIcon(pImage));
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
		// Only stored here; the image setters in this class do not use it when they set icons.
		preserveAspectRatio = pPreserveAspectRatio;
	}

	/**
	 * {@inheritDoc}
	 */
	public IInsets getMargins()
	{
		return SwingUtil.fromInsets(resource.getMargin());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMargins(IInsets pMargins)
	{
		resource.setMargin(SwingUtil.toInsets(pMargins));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getImageTextGap()
	{
		return resource.getIconTextGap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImageTextGap(int pImageTextGap)
	{
		resource.setIconTextGap(pImageTextGap);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalTextPosition()
	{
		return SwingUtil.fromSwingTextPosition(resource.getHorizontalTextPosition(), true);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalTextPosition(int pHorizontalPosition)
	{
		resource.setHorizontalTextPosition(SwingUtil.toSwingTextPosition(pHorizontalPosition, true));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalTextPosition()
	{
		return SwingUtil.fromSwingTextPosition(resource.getVerticalTextPosition(), false);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalTextPosition(int pVerticalPosition)
	{
		resource.setVerticalTextPosition(SwingUtil.toSwingTextPosition(pVerticalPosition, false));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return SwingUtil.fromSwingHorizontal(resource.getHorizontalAlignment());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		// ALIGN_DEFAULT maps to centered, the usual alignment of a Swing button, instead of going
		// through the converter.
		resource.setHorizontalAlignment(pHorizontalAlignment == ALIGN_DEFAULT ? javax.swing.SwingConstants.CENTER
																		   : SwingUtil.toSwingHorizontal(pHorizontalAlignment));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return SwingUtil.fromSwingVertical(resource.getVerticalAlignment());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		resource.setVerticalAlignment(SwingUtil.toSwingVertical(pVerticalAlignment));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderPainted()
	{
		return resource.isBorderPainted();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderPainted(boolean pBorderPainted)
	{
		resource.setBorderPainted(pBorderPainted);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderOnMouseEntered()
	{
		// JVxButton keeps its own flag; the field is used only for other buttons.
		if (resource instanceof JVxButton)
		{
			return ((JVxButton)resource).isBorderOnMouseEntered();
		}

		return borderOnMouseEntered;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderOnMouseEntered(boolean pBorderOnMouseEntered)
	{
		if (resource instanceof JVxButton)
		{
			((JVxButton)resource).setBorderOnMouseEntered(pBorderOnMouseEntered);
		}
		else
		{
			borderOnMouseEntered = pBorderOnMouseEntered;
			// For other buttons the effect is emulated: border and fill start off, and a model
			// listener turns both on while the button is rolled over, pressed or selected.
			resource.setRolloverEnabled(true);
			resource.setBorderPainted(!pBorderOnMouseEntered);
			resource.setContentAreaFilled(!pBorderOnMouseEntered);

			if (pBorderOnMouseEntered)
			{
				// The listener reads the field on each model change, so after the flag is set back
				// to false it leaves border and fill as the setter left them.
				resource.getModel().addChangeListener(pEvent ->
				{
					if (borderOnMouseEntered)
					{
						boolean over = resource.getModel().isRollover() || resource.getModel().isPressed() || resource.isSelected();

						resource.setBorderPainted(over);
						resource.setContentAreaFilled(over);
					}
				});
			}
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
	 * {@inheritDoc}
	 */
	public void setDefaultButton(boolean pDefault)
	{
		defaultButton = pDefault;
		// Applied at once if the button already has a root pane; otherwise the hierarchy listener
		// applies it later.
		updateDefaultButton();
	}

	/**
	 * Makes the button the default button of its root pane, or removes it.
	 */
	private void updateDefaultButton()
	{
		if (resource instanceof JButton)
		{
			// getRootPane returns null while the button is not in a window, in which case nothing
			// changes.
			JRootPane root = SwingUtilities.getRootPane(resource);

			if (root != null)
			{
				if (defaultButton)
				{
					root.setDefaultButton((JButton)resource);
				}
				else if (root.getDefaultButton() == resource)
				{
					root.setDefaultButton(null);
				}
			}
		}
	}
}
