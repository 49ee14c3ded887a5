package com.obnodor.visionx.wizards.mobile;

import java.util.Comparator;

import jvx.rad.genui.component.UIButton;

/**
 * Compares buttons by their text.
 * 
 */
final class ButtonTextComparator implements Comparator
{

	/**
	 * Compares the text of both buttons.
	 * 
	 * @param pButton1 the first button.
	 * @param pButton2 the other button.
	 * @return less than 0 when the text of button 1 sorts before the text of button 2,
	 * 			0 when both are equal, more than 0 otherwise
	 */
	public int compareByText(UIButton pButton1, UIButton pButton2)
	{
		// Assumes both texts are non-null; a null text throws a NullPointerException.
		return pButton1.getText().compareTo(pButton2.getText());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compare(Object pObject1, Object pObject2)
	{
		// The raw Comparator casts its arguments, so only UIButtons may be compared.
		return this.compareByText((UIButton)pObject1, (UIButton)pObject2);
	}
}
