package com.obnodor.rad.ui.vaadin.impl.component;

import com.vaadin.ui.Button;

import jvx.rad.ui.component.IToggleButton;

/**
 * The Vaadin implementation of {@link IToggleButton}: a Vaadin {@link Button} that switches its selection
 * with each click before the action is dispatched. A selected button has the CSS class
 * <code>jvxselected</code>.
 */
public class VaadinToggleButton extends VaadinButton implements IToggleButton
{
	/** the style name of a selected button. */
	public static final String STYLE_SELECTED = "jvxselected";

	/** whether the button is selected. */
	private boolean selected;

	/**
	 * Creates a new toggle button.
	 */
	public VaadinToggleButton()
	{
		super(new Button());

		resource.addClickListener(pEvent -> setSelected(!selected));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelected(boolean pSelected)
	{
		selected = pSelected;

		if (pSelected)
		{
			resource.addStyleName(STYLE_SELECTED);
		}
		else
		{
			resource.removeStyleName(STYLE_SELECTED);
		}
	}

}	// VaadinToggleButton
