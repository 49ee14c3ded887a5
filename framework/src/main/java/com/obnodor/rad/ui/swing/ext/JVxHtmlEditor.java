/*
 * Wraps an editable JEditorPane that uses the HTML editor kit in a scroll pane. Text goes in and
 * out as HTML markup through the pane, which getEditorPane also exposes for direct use.
 */
package com.obnodor.rad.ui.swing.ext;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;

/**
 * An editor for HTML text: an editable HTML editor pane in a scroll pane.
 */
public class JVxHtmlEditor extends JPanel
{
	/** the editor pane. */
	private final JEditorPane editorPane;

	/**
	 * Creates an empty HTML editor.
	 */
	public JVxHtmlEditor()
	{
		super(new BorderLayout());

		editorPane = new JEditorPane();
		editorPane.setEditorKit(new HTMLEditorKit());
		// The content type is set after the kit, so the pane keeps the HTML kit for HTML text.
		editorPane.setContentType("text/html");

		add(new JScrollPane(editorPane), BorderLayout.CENTER);
	}

	/**
	 * Sets the HTML text.
	 *
	 * @param pText the text
	 */
	public void setText(String pText)
	{
		// Null clears the editor.
		editorPane.setText(pText == null ? "" : pText);
		// Moves the caret to the start, so the scroll pane shows the top of the new text.
		editorPane.setCaretPosition(0);
	}

	/**
	 * Gets the HTML text.
	 *
	 * @return the text
	 */
	public String getText()
	{
		return editorPane.getText();
	}

	/**
	 * Sets whether the text can be edited.
	 *
	 * @param pEditable <code>true</code> if editable
	 */
	public void setEditable(boolean pEditable)
	{
		editorPane.setEditable(pEditable);
	}

	/**
	 * Whether the text can be edited.
	 *
	 * @return <code>true</code> if editable
	 */
	public boolean isEditable()
	{
		return editorPane.isEditable();
	}

	/**
	 * Gets the editor pane.
	 *
	 * @return the editor pane
	 */
	public JEditorPane getEditorPane()
	{
		return editorPane;
	}
}
