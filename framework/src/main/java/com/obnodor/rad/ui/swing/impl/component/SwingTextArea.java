/*
 * Puts a JTextArea inside a JVxScrollPane: the scroll pane is the resource used for layout and the
 * border, and the area receives the text and settings. Setting text either resets the caret to the
 * start or, with auto scroll, schedules a scroll to the end on the event queue. That scroll can
 * keep the old horizontal position. Column and row changes revalidate because they change the
 * preferred size.
 */
package com.obnodor.rad.ui.swing.impl.component;

import java.awt.Rectangle;

import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import com.obnodor.rad.ui.swing.ext.JVxScrollPane;

import jvx.rad.ui.component.ITextArea;

/**
 * The Swing implementation of {@link ITextArea}: a {@link JTextArea} in a {@link JVxScrollPane}, which is the
 * resource. With auto scroll the view follows the end of the text when it is set.
 */
public class SwingTextArea extends AbstractSwingTextField<JVxScrollPane, JTextArea> implements ITextArea
{
	/** whether the view scrolls to the end of the text when it is set. */
	private boolean autoScroll;

	/** whether the horizontal scroll position is kept when the view scrolls. */
	private boolean keepHorizontalScrollPosition;

	/**
	 * Creates a text area.
	 */
	public SwingTextArea()
	{
		this(new JTextArea());
	}

	/**
	 * Creates a text area for a Swing text area.
	 *
	 * @param pTextArea the text area
	 */
	private SwingTextArea(JTextArea pTextArea)
	{
		super(new JVxScrollPane(pTextArea), pTextArea);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setText(String pText)
	{
		// The horizontal view position is read before the text changes, since replacing the text
		// may move the view.
		int x = resource.getViewport().getViewPosition().x;

		super.setText(pText);

		if (autoScroll)
		{
			// The scroll runs later on the event queue, after the new text has been laid out;
			// otherwise the end position could still be that of the old text.
			SwingUtilities.invokeLater(() -> scrollToEnd(x));
		}
		else
		{
			// Without auto scroll the caret goes to the start, so the view shows the beginning of
			// the text.
			textComponent.setCaretPosition(0);
		}
	}

	/**
	 * Scrolls the view to the end of the text.
	 *
	 * @param pX the horizontal position to keep
	 */
	private void scrollToEnd(int pX)
	{
		try
		{
			int length = textComponent.getDocument().getLength();

			Rectangle rect = textComponent.modelToView2D(length).getBounds();

			JViewport viewport = resource.getViewport();

			// Aligns the last line with the bottom of the viewport. For example, a last line at y
			// 380 with height 20 in a 300 pixel high view gives y 100, and text shorter than the
			// view gives 0.
			int y = Math.max(0, rect.y + rect.height - viewport.getExtentSize().height);
			// When the position is not kept, x moves only if the end lies beyond the view width,
			// e.g. an end at x 50 in a 400 pixel wide view gives 0.
			int x = keepHorizontalScrollPosition ? pX : Math.max(0, rect.x - viewport.getExtentSize().width);

			viewport.setViewPosition(new java.awt.Point(x, y));
		}
		catch (BadLocationException | NullPointerException ex)
		{
			// text changed meanwhile or not laid out yet: nothing to scroll
		}
	}

	/**
	 * Sets whether the view scrolls to the end of the text when it is set.
	 *
	 * @param pAutoScroll <code>true</code> to scroll to the end
	 */
	public void setAutoScroll(boolean pAutoScroll)
	{
		autoScroll = pAutoScroll;
	}

	/**
	 * Whether the view scrolls to the end of the text when it is set.
	 *
	 * @return <code>true</code> if it scrolls to the end
	 */
	public boolean isAutoScroll()
	{
		return autoScroll;
	}

	/**
	 * Sets whether the horizontal scroll position is kept when the view scrolls to the end.
	 *
	 * @param pKeep <code>true</code> to keep it
	 */
	public void setKeepHorizontalScrollPosition(boolean pKeep)
	{
		keepHorizontalScrollPosition = pKeep;
	}

	/**
	 * Whether the horizontal scroll position is kept when the view scrolls to the end.
	 *
	 * @return <code>true</code> if it is kept
	 */
	public boolean isKeepHorizontalScrollPosition()
	{
		return keepHorizontalScrollPosition;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumns()
	{
		return textComponent.getColumns();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumns(int pColumns)
	{
		textComponent.setColumns(pColumns);
		revalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRows()
	{
		return textComponent.getRows();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRows(int pRows)
	{
		textComponent.setRows(pRows);
		revalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isWordWrap()
	{
		return textComponent.getLineWrap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setWordWrap(boolean pWordWrap)
	{
		textComponent.setLineWrap(pWordWrap);
		// Wrapping breaks at word boundaries, not mid-word, whenever it is on.
		textComponent.setWrapStyleWord(pWordWrap);
	}
}
