package com.obnodor.visionx;

import com.obnodor.visionx.api.embed.IOptionButton;

import java.util.Comparator;

/**
 * {@link IOptionButton} comparator to sort them by their {@link IOptionButton#getSortOrder()} attribute.
 * 
 * @see IOptionButton#getSortOrder()
 */
class OptionButtonComparator implements Comparator
{

	/**
	 * The embedded application this comparator works for.
	 */
	final EmbeddedApplication application;

	/**
	 * Creates a new {@link OptionButtonComparator}.
	 * 
	 * @param application_p the embedded application this comparator works for
	 */
	OptionButtonComparator(EmbeddedApplication application_p)
	{
		application = application_p;
	}

	/**
	 * Compares two option buttons.
	 * 
	 * @param optionButton1_p the first option button
	 * @param optionButton2_p the second option button
	 * @return <ul><li/><code>-1</code> if the first button is first<li/><code>0</code> if both buttons have same rank<li/><code>1</code> if the second button is first</ul>
	 * @see IOptionButton#getSortOrder()
	 */
	public int compareOptionButtons(IOptionButton optionButton1_p, IOptionButton optionButton2_p)
	{
		int sortOrder1 = optionButton1_p.getSortOrder();
		int sortOrder2 = optionButton2_p.getSortOrder();

		// Explicit comparison rather than subtraction, so sort orders of opposite sign near the
		// int limits cannot overflow into a wrong sign.
		if (sortOrder1 == sortOrder2)
		{
			// Equal sort orders give 0, so a stable sort keeps their insertion order.
			return 0;
		}
		else if (sortOrder1 < sortOrder2)
		{
			return -1;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int compare(Object a_p, Object b_p)
	{
		// Raw Comparator: a non-IOptionButton argument throws ClassCastException.
		return compareOptionButtons((IOptionButton)a_p, (IOptionButton)b_p);
	}
	
}
