/*
 * Reports a change to a tab in a tabset with two indexes next to the base event data. The id says
 * whether a tab was activated, deactivated, closed or moved, and so how the two indexes are read.
 */
package jvx.rad.ui.event;

import jvx.rad.ui.IComponent;

/**
 * The <code>UITabsetEvent</code> tells that a tab of a tabset was activated, deactivated, closed or moved.
 * It holds the old and the new index of the tab.
 */
public class UITabsetEvent extends UIEvent
{
	/** The id of a closed tab. */
	public static final int TABSET_CLOSED = 700;

	/** The id of a moved tab. */
	public static final int TABSET_MOVED = 701;

	/** The id of an activated tab. */
	public static final int TABSET_ACTIVATED = 702;

	/** The id of a deactivated tab. */
	public static final int TABSET_DEACTIVATED = 703;

	/** The serialization version. */
	private static final long serialVersionUID = 1L;

	/** The index before the change. */
	private int oldIndex;

	/** The index after the change. */
	private int newIndex;

	/**
	 * Creates a new instance of <code>UITabsetEvent</code>.
	 * 
	 * @param pSource the tabset that fired the event
	 * @param pId the event id, one of the <code>TABSET_*</code> constants
	 * @param pWhen the time when the event occurred
	 * @param pModifiers the modifier keys that were down
	 * @param pOldIndex the index before the change
	 * @param pNewIndex the index after the change
	 */
	public UITabsetEvent(IComponent pSource, int pId, long pWhen, int pModifiers, int pOldIndex, int pNewIndex)
	{
		super(pSource, pId, pWhen, pModifiers);

		// Both indexes are stored unchecked; neither is tested against the tab count or the id.
		oldIndex = pOldIndex;
		newIndex = pNewIndex;
	}

	/**
	 * Gets the index before the change (the previously selected tab or the old position of a moved tab).
	 * 
	 * @return the old index
	 */
	public int getOldIndex()
	{
		// For a tab moved from position 2 to 0, this returns 2 and getNewIndex returns 0.
		return oldIndex;
	}

	/**
	 * Gets the index after the change (the selected tab or the new position of a moved tab).
	 * 
	 * @return the new index
	 */
	public int getNewIndex()
	{
		return newIndex;
	}
}
