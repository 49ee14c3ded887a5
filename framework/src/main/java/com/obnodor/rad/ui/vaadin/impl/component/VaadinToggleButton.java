/*
 * A button that flips its selection on every click. The state lives in the private ToggleButton
 * subclass of the Vaadin button, which flips it and sets the jvxselected class before the click
 * listeners run. Listeners therefore already see the new state. isSelected and setSelected just
 * reach into that subclass.
 */
package com.obnodor.rad.ui.vaadin.impl.component;

import com.vaadin.shared.MouseEventDetails;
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

	/**
	 * Creates a new toggle button.
	 */
	public VaadinToggleButton()
	{
		// The resource is this subclass, which is why the accessors below can cast it.
		super(new ToggleButton());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSelected()
	{
		return ((ToggleButton)resource).selected;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelected(boolean pSelected)
	{
		((ToggleButton)resource).setSelected(pSelected);
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * A Vaadin button that switches its selection before its click listeners run.
	 */
	private static final class ToggleButton extends Button
	{
		/** whether the button is selected. */
		private boolean selected;

		/**
		 * Sets the selection and its CSS class.
		 *
		 * @param pSelected <code>true</code> if selected
		 */
		private void setSelected(boolean pSelected)
		{
			selected = pSelected;

			// Adds the class when pSelected is true and removes it otherwise, keeping the CSS and
			// the field in step.
			setStyleName(STYLE_SELECTED, pSelected);
		}

		/**
		 * Switches the selection, then runs the click listeners.
		 */
		@Override
		protected void fireClick()
		{
			// Flipping first means an action handler reading isSelected sees the value after the
			// click.
			setSelected(!selected);

			super.fireClick();
		}

		/**
		 * Switches the selection, then runs the click listeners.
		 *
		 * @param pDetails the mouse details
		 */
		@Override
		protected void fireClick(MouseEventDetails pDetails)
		{
			// Same order for clicks that arrive with mouse details.
			setSelected(!selected);

			super.fireClick(pDetails);
		}

	}	// ToggleButton

}	// VaadinToggleButton
