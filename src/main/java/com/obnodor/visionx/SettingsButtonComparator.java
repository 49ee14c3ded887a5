package com.obnodor.visionx;

import com.obnodor.visionx.api.embed.ISettingsButton;

import java.util.Comparator;

/**
 * {@link ISettingsButton} comparator to sort them by their {@link ISettingsButton#getSortOrder()} attribute.
 * 
 * @see ISettingsButton#getSortOrder()
 */
class SettingsButtonComparator implements Comparator
{

	/**
	 * The embedded application this comparator works for.
	 */
	final EmbeddedApplication application;

	/**
	 * Creates a new {@link SettingsButtonComparator}.
	 * 
	 * @param application_p the embedded application this comparator works for
	 */
	SettingsButtonComparator(EmbeddedApplication application_p)
	{
		application = application_p;
	}

	/**
	 * Compares two settings buttons.
	 * 
	 * @param settingsButton1_p the first settings button
	 * @param settingsButton2_p the second settings button
	 * @return <ul><li/><code>-1</code> if the first button is first<li/><code>0</code> if both buttons have same rank<li/><code>1</code> if the second button is first</ul>
	 * @see ISettingsButton#getSortOrder()
	 */
	public int compareSettingsButtons(ISettingsButton settingsButton1_p, ISettingsButton settingsButton2_p)
	{
		int sortOrder1 = settingsButton1_p.getSortOrder();
		int sortOrder2 = settingsButton2_p.getSortOrder();
			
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
		// Raw Comparator: a non-ISettingsButton argument throws ClassCastException.
		return compareSettingsButtons((ISettingsButton)a_p, (ISettingsButton)b_p);
	}
	
}
