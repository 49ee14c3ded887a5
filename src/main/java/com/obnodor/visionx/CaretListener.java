/*
 * Replaces the caret of a text component with one that is never visible and never scrolls the
 * view, so changing the text or the caret position does not move the scroll position.
 */
package com.obnodor.visionx;

import java.awt.Rectangle;

import javax.swing.text.DefaultCaret;

/**
 * The {@link CaretListener} is the caret of the read-only licence text in {@link About}. It is
 * never shown and never scrolls the text, so the view stays where the user scrolled it.
 */
class CaretListener extends DefaultCaret
{
	/** the about dialog. */
	final About about;
	
	/**
	 * Creates a new {@link CaretListener}.
	 * 
	 * @param pAbout the about dialog
	 */
	CaretListener(About pAbout)
	{
		about = pAbout;
		
		// NEVER_UPDATE keeps the caret position unchanged when the document changes, so replacing
		// the text does not move it.
		setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
	}
	
	/**
	 * Does not scroll: the caret position of the read-only text is irrelevant for the view.
	 * 
	 * @param pRect the caret bounds
	 */
	@Override
	protected void adjustVisibility(Rectangle pRect)
	{
		// the view is not moved to the caret
	}
	
	/**
	 * The caret is never visible.
	 * 
	 * @return <code>false</code>
	 */
	@Override
	public boolean isVisible()
	{
		return false;
	}
	
}	// CaretListener
